/*
 * Two players enter names, race the same track one after the other, and end up in the results and
 * high score table in order of time. The table is seeded first: rows 0 to 7 hold 1000 to 1007,
 * which no one beats, and rows 8 and 9 hold 900008 and 900009, which either finish beats. Both
 * finishes therefore land in rows 8 and 9. The race stages are stepped with Game.next, and the
 * test polls the phase while each player skis.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TwoPlayerTest {
    @Test
    public void twoPlayersRaceUnderTheirNames() {
        Game.start();
        Game.arrowKeys();
        GameProgress p = GameProgress.getInstance();
        long[] times = p.highScoreTimes[1];
        for (int i = 0; i < 10; i++)
            times[i] = i < 8 ? 1000 + i : 900000 + i;
        Game.mainMenu();
        Game.choose(41);
        Game.choose(55);
        Game.choose(62);
        Game.type("AB");
        Game.leave(Game.SOFT_R);
        Game.choose(63);
        Game.type("NO");
        Game.leave(Game.SOFT_R);
        // The list row for entry 62 shows the first name typed.
        assertEquals("AB", Game.text(Game.list().getChild(Game.row(62, Game.ANY))));
        Game.choose(43);
        Game.choose(44);
        Game.choose(25, 209);
        RaceSession r = (RaceSession) Game.shown();
        long[] t = new long[2];
        String[] names = {"AB", "NO"};
        Game.next(r, 14);
        for (int i = 0; i < 2; i++) {
            Game.next(r, 1);
            // Each run's text names the player about to ski.
            assertTrue(Game.raceText(r).contains(names[i]));
            Game.ski(r);
            Game.waitFor("the result", () -> r.phase == 6, 10000);
            long[] laps = (long[]) Game.get(r, "lapTimes");
            // Each player's time is the last entry of lapTimes.
            t[i] = laps[laps.length - 1];
            Game.next(r, 7);
        }
        Game.next(r, 12);
        // Index of the faster player. On a tie the first player counts as faster.
        int a = t[0] <= t[1] ? 0 : 1;
        String text = Game.raceText(r);
        // The results list "1. NAME time" for the faster player, then "2." for the other.
        int first = text.indexOf("1. " + names[a] + " " + RaceSession.formatTime(t[a], false, true));
        assertTrue(text, text.startsWith(AlpineMain.labels[131]) && first > 0
                && text.indexOf("2. " + names[1 - a] + " " + RaceSession.formatTime(t[1 - a], false, true)) > first);
        // The faster time takes row 8 and the slower row 9, since both beat only the seeded 900008
        // and 900009.
        assertEquals(names[a], p.highScoreNames[1][8]);
        assertEquals(names[1 - a], p.highScoreNames[1][9]);
        assertEquals(t[a], times[8]);
        assertEquals(t[1 - a], times[9]);
        Game.next(r, 10);
        Game.quitRace(r);
    }
}
