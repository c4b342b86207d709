/*
 * Plays one cup through in a single MIDlet. The first test seeds the high-score tables so that the
 * cup's first race takes first place, the second places nowhere and the total ranks third, then
 * checks the tables, the texts and the unlocks. The second test relies on the cup won there to
 * find the bonus track open. The name-ascending order keeps a_ before b_, and @BeforeClass starts
 * the game and picks the arrow keys once for both.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A cup to its end, then the bonus track it unlocks. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CupTest {
    @BeforeClass
    public static void start() {
        Game.start();
        Game.arrowKeys();
    }

    @Test
    public void a_cupRanksItsTotalAndUnlocksTheNextCup() {
        GameProgress p = GameProgress.getInstance();
        long[][] t = p.highScoreTimes;
        // the first race beats every time, the second none, the cup total all but two
        for (int i = 0; i < 10; i++) {
            t[0][i] = 900000 + i;
            t[1][i] = 1000 + i;
            t[6][i] = i < 2 ? 1000 + i : 900000 + i;
        }
        // Copies of the tables before the races, to check that entries shift down rather than
        // change.
        long[] old0 = t[0].clone(), old1 = t[1].clone(), old6 = t[6].clone();
        String name = p.defaultName[0];
        Game.playMenu();
        Game.choose(47);
        // Before the cup, no row leads to form 49 with item 2013; the last line of this test
        // checks that one does after it.
        assertEquals(-1, Game.row(49, 2013));
        Game.choose(49, 2012);
        RaceSession r = (RaceSession) Game.shown();
        Game.ski(r);
        Game.waitFor("the result", () -> r.phase == 6, 10000);
        long[] laps = ((long[]) Game.get(r, "lapTimes")).clone();
        long first = laps[laps.length - 1];
        assertEquals(first, t[0][0]);
        assertEquals(name, p.highScoreNames[0][0]);
        // A first place pushes each old entry down one slot: old0[0] becomes t[0][1], and old0[9]
        // drops out.
        for (int i = 1; i < 10; i++)
            assertEquals(old0[i - 1], t[0][i]);
        assertArrayEquals("a first place keeps its splits", laps, p.levelTimes[0]);
        Game.next(r, 7);
        Game.next(r, 14);
        assertEquals(1, Game.get(r, "trackIndex"));
        Game.ski(r);
        Game.waitFor("the result", () -> r.phase == 6, 10000);
        laps = (long[]) Game.get(r, "lapTimes");
        long total = first + laps[laps.length - 1];
        assertArrayEquals("no place, no change", old1, t[1]);
        Game.next(r, 7);
        Game.next(r, 8);
        assertEquals(Game.filled(120, "$time$", RaceSession.formatTime(total, false, true), "$rank$", "3"), Game.raceText(r));
        for (int i = 0; i < 10; i++)
            assertEquals(i < 2 ? old6[i] : i == 2 ? total : old6[i - 1], t[6][i]);
        assertEquals(name, p.highScoreNames[6][2]);
        Game.next(r, 9);
        assertEquals(1, p.cupsWon);
        assertEquals(3, p.lastUnlockedRace);
        Game.next(r, 15);
        assertEquals(Game.filled(127, "$cup$", AlpineMain.labels[137]), Game.raceText(r));
        Game.next(r, 18);
        assertEquals(Game.filled(128, "$track$", AlpineMain.labels[55]), Game.raceText(r));
        Game.next(r, 10);
        Game.quitRace(r);
        Game.playMenu();
        Game.choose(47);
        assertTrue(Game.row(49, 2013) >= 0);
    }

    @Test
    public void b_bonusTrackOnceUnlocked() {
        assertEquals(1, GameProgress.getInstance().cupsWon);
        long[][] tables = new long[11][];
        for (int i = 0; i < 11; i++)
            tables[i] = GameProgress.getInstance().highScoreTimes[i].clone();
        Game.playMenu();
        Game.choose(71);
        assertEquals(-1, Game.row(25, 2017));
        Game.choose(25, 2016);
        RaceSession r = (RaceSession) Game.shown();
        Game.next(r, 14);
        Game.next(r, 2);
        Game.ski(r);
        Game.waitFor("the result", () -> r.phase == 19, 10000);
        PhysicsRig car = (PhysicsRig) Game.get(r, "car");
        // The closing text is label 153 with fewer than four crashes, else label 155.
        assertEquals(AlpineMain.labels[car.crashCount < 4 ? 153 : 155], Game.raceText(r));
        assertArrayEquals("a bonus track keeps no times", tables, GameProgress.getInstance().highScoreTimes);
        Game.next(r, 10);
        Game.quitRace(r);
    }
}
