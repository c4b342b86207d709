/*
 * Runs real races on the game loop and checks the finish against the high score table, the pause
 * menu's resume and restart, and the track flags a session builds from a resource file. The flags
 * are checked against a reader written in the test itself. Setup starts the game once and calls
 * arrowKeys before any race. Tests move a RaceSession on with Game.next, poll its phase where they
 * must wait, and read its private fields through Game.get.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** A single race to the finish, pause with resume and restart, and the track reader. */
public class RaceTest {
    @BeforeClass
    public static void start() {
        Game.start();
        Game.arrowKeys();
    }

    @Test
    public void singleRaceEndsInTheHighScoreTable() {
        GameProgress p = GameProgress.getInstance();
        long[] times = p.highScoreTimes[1];
        String[] names = p.highScoreNames[1];
        // five times nobody beats and five anybody beats: the finish takes the sixth place
        for (int i = 0; i < 10; i++)
            times[i] = i < 5 ? 1000 + i : 900000 + i;
        // Copies taken before the race so the shifted table can be compared entry by entry.
        long[] oldTimes = times.clone();
        String[] oldNames = names.clone();
        long[] oldSplits = p.levelTimes[1].clone();
        RaceSession r = Game.singleRace(209);
        Game.ski(r);
        Game.waitFor("the result", () -> r.phase == 6, 10000);
        long[] laps = (long[]) Game.get(r, "lapTimes");
        // The last entry of lapTimes is the finishing time.
        long time = laps[laps.length - 1];
        assertTrue(time > 10000);
        for (int i = 0; i < 10; i++) {
            // Rows below 5 stay, row 5 takes the new time, and each later row takes the old row
            // above it, so the old tenth entry drops out.
            assertEquals(i < 5 ? oldTimes[i] : i == 5 ? time : oldTimes[i - 1], times[i]);
            assertEquals(i < 5 ? oldNames[i] : i == 5 ? p.defaultName[0] : oldNames[i - 1], names[i]);
        }
        assertArrayEquals("only a first place keeps its splits", oldSplits, p.levelTimes[1]);
        // The result text is label 118 with its three tags filled. The rank is one-based, so index
        // 5 shows as "6".
        assertEquals(Game.filled(118, "$player$", p.defaultName[0], "$time$", RaceSession.formatTime(time, false, true), "$rank$", "6"), Game.raceText(r));
        Game.next(r, 7);
        Game.next(r, 10);
        assertTrue(Game.raceText(r).startsWith(AlpineMain.labels[109]));
        // Quitting returns to the menu titled labels[41].
        Game.quitRace(r);
        assertEquals(AlpineMain.labels[41], Game.title());
    }

    @Test
    public void pauseThenResumeOrRestart() {
        RaceSession r = Game.singleRace(209);
        Game.next(r, 14);
        Game.next(r, 1);
        Game.next(r, 2);
        // the right soft key during the countdown pauses: the main menu offers resume and restart
        Game.pause();
        assertEquals(AlpineMain.labels[41], Game.title());
        // Row 0 of the pause menu is entry 30 (resume) and row 1 is entry 29 (restart).
        assertEquals(0, Game.row(30, Game.ANY));
        assertEquals(1, Game.row(29, Game.ANY));
        Game.choose(30);
        // Resume shows the same session again, still in phase 2.
        assertSame(r, Game.shown());
        assertEquals(2, r.phase);
        Game.next(r, 3);
        Game.sleep(1000);
        // in the race the Menu command pauses too, and the clock stands still while paused
        javax.microedition.lcdui.Command menu = (javax.microedition.lcdui.Command) Game.get(Context.canvas, "menuCommand");
        assertEquals(AlpineMain.labels[41], menu.getLabel());
        Context.canvas.commandAction(menu, Context.canvas);
        Game.waitFor("the menu", Game::ready, 5000);
        long clock = (Long) Game.get(r, "raceClock");
        // About a second of racing has passed, so the clock is past 500. Half a second later it
        // has not moved while the menu is up.
        assertTrue(clock > 500);
        Game.sleep(500);
        assertEquals(clock, Game.get(r, "raceClock"));
        Game.choose(29);
        assertSame(r, Game.shown());
        // Restart reuses the same session object and sets it back to phase 14 with the clock at
        // -5000.
        assertEquals(14, r.phase);
        assertEquals(-5000L, Game.get(r, "raceClock"));
        Game.next(r, 1);
        Game.next(r, 2);
        // The test ends paused so no race keeps running into the next test.
        Game.pause();
    }

    @Test
    public void trackReaderKeepsHeightsFlagsPaddingAndZones() throws Exception {
        RaceSession r = Game.singleRace(206);
        Game.next(r, 14);
        // Reads the file the same way the session should: a checkpoint count and the checkpoints,
        // a segment count, and a starting height.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/mike_easy.dat"));
        int[] checkpoints = new int[in.readInt()];
        for (int i = 0; i < checkpoints.length; i++)
            checkpoints[i] = in.readInt();
        int count = in.readInt();
        int[] f = r.trackFlags;
        // The session adds 60 segments past the file's count.
        assertEquals(count + 60, f.length);
        int height = in.readInt(), gates = 0;
        for (int i = 0; i < count; i++) {
            int high = 0;
            if (i > 0) {
                // The low 7 bits minus 20 give the height change, and a set top bit means a gate
                // byte follows. For example, 0x95 gives 21 - 20 = +1 and then reads one more byte.
                int delta = in.readByte();
                if ((delta & 0x80) != 0)
                    high = in.readByte();
                height += (delta & 0x7f) - 20;
            }
            // Each flag word holds the height in its low 16 bits and the gate's low nibble in bits
            // 16 to 19.
            assertEquals("height " + i, height, f[i] & 0xffff);
            assertEquals("gate " + i, high & 0xf, f[i] >> 16 & 0xf);
            // Checkpoints count 20 per segment. With a first checkpoint of 100, segments 0 to 8
            // are run-up. Segments more than 10 before the last checkpoint's segment are run-out.
            // Both kinds carry bit 0x2000000.
            boolean ends = i <= checkpoints[0] / 20 + 3 || i > checkpoints[checkpoints.length - 1] / 20 - 10;
            assertEquals("run-up and run-out " + i, ends, (f[i] & 0x2000000) != 0);
            // on a downhill the segment before a gate carries the side it wants
            if ((high & 0xf) != 0) {
                gates++;
                // Gate bits 1 or 4 (mask 5) ask for 0x800000 on the segment before the gate, and
                // any other gate asks for 0x1000000.
                int want = (high & 5) != 0 ? 0x800000 : 0x1000000;
                assertEquals("approach " + i, want, f[i - 1] & want);
            }
        }
        assertTrue(gates > 2);
        // Every padding segment copies the last real segment.
        for (int i = count; i < f.length; i++)
            assertEquals("padding " + i, f[count - 1], f[i]);
        Game.next(r, 1);
        Game.next(r, 2);
        Game.pause();
        // a respawn beside a gate sets off at full speed the way that gate wants
        PhysicsRig car = (PhysicsRig) Game.get(r, "car");
        int gate = 0;
        // 0xa0000 is gate bits 2 and 8 shifted into bits 17 and 19. The scan stops at the first
        // segment with either bit.
        while ((f[gate] & 0xa0000) == 0)
            gate++;
        car.reset(gate * 20, 0L, false);
        // The expected values are -1 and -12 times 65536.
        assertEquals(-65536L, car.facing);
        assertEquals(-12 * 65536L, car.velocityX);
    }
}
