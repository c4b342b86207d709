/*
 * Tests the rules under the game's screens directly: saving and loading progress, time formatting,
 * template filling, text wrapping, list scrolling and taps, soft-key screens, frame panels, stream
 * skipping, and font tinting. The game is launched once first. Private members are reached by
 * reflection, through Game.get or through the helpers load and fill. Small widgets of fixed height
 * are built with item and list to set up exact layouts.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the jobs: the store, times, templates, text wrapping, the font colours, the
 * widget kit's lists, screens and frames, and skipping in a stream.
 */
public class RulesTest {
    @BeforeClass
    public static void launch() {
        Game.launch();
    }

    /** What the next start reads from the store. */
    static GameProgress load() throws Exception {
        // The private no-argument constructor builds a fresh object that reads the store, without
        // replacing the shared instance.
        Constructor<GameProgress> c = GameProgress.class.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    @Test
    public void gameProgressSavesLoadsAndResets() throws Exception {
        GameProgress p = GameProgress.getInstance();
        p.soundEnabled = false;
        p.volume = 2;
        p.language = 1;
        p.vibrationEnabled = false;
        p.nameEntryPending = false;
        p.playerNames[2] = "CAROL";
        p.levelTimes[3][2] = 1234;
        p.launchCount = 7;
        p.playTime = 99;
        p.lastUnlockedRace = 5;
        p.cupsWon = 2;
        p.highScoreNames[9][9] = "ZED";
        p.highScoreTimes[9][9] = 4242;
        p.defaultName[0] = "DORA";
        p.hintsEnabled = false;
        p.controlScheme = 1;
        p.save();
        GameProgress q = load();
        // The scalar fields are joined into one string per object, so a single assert compares
        // them all.
        assertEquals("" + p.soundEnabled + p.volume + p.language + p.vibrationEnabled + p.nameEntryPending + p.launchCount + p.playTime
                + p.lastUnlockedRace + p.cupsWon + p.defaultName[0] + p.hintsEnabled + p.controlScheme,
                "" + q.soundEnabled + q.volume + q.language + q.vibrationEnabled + q.nameEntryPending + q.launchCount + q.playTime
                + q.lastUnlockedRace + q.cupsWon + q.defaultName[0] + q.hintsEnabled + q.controlScheme);
        assertArrayEquals(p.playerNames, q.playerNames);
        assertArrayEquals(p.levelTimes, q.levelTimes);
        assertArrayEquals(p.highScoreNames, q.highScoreNames);
        assertArrayEquals(p.highScoreTimes, q.highScoreTimes);
        RecordStore rs = RecordStore.openRecordStore("ALPINESTORE", false);
        // Saving writes over record 1 rather than adding a record.
        assertEquals("one record, written over", 1, rs.getNumRecords());
        // a damaged record gives the defaults, which are saved at once
        rs.setRecord(1, new byte[] {1, 0, 0}, 0, 3);
        rs.closeRecordStore();
        GameProgress d = load();
        assertEquals("" + 1 + 0 + 3 + "PLAYER" + true + true, "" + d.lastUnlockedRace + d.cupsWon + d.controlScheme + d.defaultName[0] + d.nameEntryPending + d.hintsEnabled);
        // For each of the 11 tables: the number of splits and the default top time.
        int[] splits = {5, 4, 5, 4, 5, 4, 2, 2, 2, 2, 6};
        long[] tops = {60000, 40000, 72000, 38000, 72000, 33000, 100005, 110005, 105005, 315005, 128260};
        for (int s = 0; s < 11; s++) {
            assertEquals(splits[s], d.levelTimes[s].length);
            assertEquals(tops[s], d.highScoreTimes[s][0]);
            // Only tables 0 to 5 and 10 keep their top time as their last split.
            if (s < 6 || s == 10)
                assertEquals(tops[s], d.levelTimes[s][splits[s] - 1]);
            assertEquals("ten different names", 10, new HashSet<>(Arrays.asList(d.highScoreNames[s])).size());
            for (int i = 1; i < 10; i++)
                assertTrue("slower down the table", d.highScoreTimes[s][i] > d.highScoreTimes[s][i - 1]);
        }
        // A second load gives the same times, which shows the defaults were written back when the
        // damaged record was read.
        assertArrayEquals(d.highScoreTimes, load().highScoreTimes);
    }

    @Test
    public void formatTime() {
        // Hundredths are cut, not rounded: 99 ms is 0.099 s and shows as 0.09, and 599999 ms shows
        // as 9:59.99.
        assertEquals("0.09", RaceSession.formatTime(99, false, false));
        assertEquals("5.23", RaceSession.formatTime(5230, false, false));
        // The third argument forces the minutes, while 65230 ms shows them anyway because it is
        // past a minute.
        assertEquals("0:05.23", RaceSession.formatTime(5230, false, true));
        assertEquals("12.00", RaceSession.formatTime(12000, false, false));
        assertEquals("1:05.23", RaceSession.formatTime(65230, false, false));
        assertEquals("9:59.99", RaceSession.formatTime(599999, false, true));
        assertEquals("12:34.32", RaceSession.formatTime(754320, false, false));
        // Minutes have no cap: 6000000 ms shows as 100 minutes.
        assertEquals("100:00.00", RaceSession.formatTime(6000000, false, false));
    }

    static String fill(String in, String... tagsThenTexts) throws Exception {
        Method m = RaceSession.class.getDeclaredMethod("fillTemplate", String.class, String[].class, String[].class);
        m.setAccessible(true);
        // The first half of the arguments are tags and the second half are texts. For example,
        // (in, "$a$", "$b$", "X", "Y") maps $a$ to X and $b$ to Y.
        int n = tagsThenTexts.length / 2;
        return (String) m.invoke(null, in, Arrays.copyOf(tagsThenTexts, n), Arrays.copyOfRange(tagsThenTexts, n, 2 * n));
    }

    @Test
    public void fillTemplate() throws Exception {
        assertEquals("Hi ANN, 1.00!", fill("Hi $player$, $time$!", "$player$", "$time$", "ANN", "1.00"));
        assertEquals("$x$ and ANN costs 5$", fill("$x$ and $player$ costs 5$", "$player$", "ANN"));
        // the closing $ of an unknown tag may open the next one
        assertEquals("$xANN", fill("$x$player$", "$player$", "ANN"));
        // a text put in is scanned again after its first character
        assertEquals("<A Wengen race>", fill("<$introtext$>", "$introtext$", "$track$", "A $track$ race", "Wengen"));
        // The inserted "$track$" starts with its own "$", so the scan goes on from "track$" and
        // finds no tag.
        assertEquals("$track$", fill("$a$", "$a$", "$track$", "$track$", "X"));
    }

    @Test
    public void wrapText() {
        Font f = AlpineMain.normalFont;
        // The third entry of the bounds is the width. "one two" plus padding on both sides fits
        // exactly, so "three" goes onto the next line.
        int w = f.stringWidth("one two") + 2 * f.getPadding();
        assertArrayEquals(new String[] {"one two", "three", "four"}, TextUtil.wrapText(f, "one two three four", new int[] {0, 0, w, 0}, 0));
        assertArrayEquals(new String[] {"aa", "", "bb cc"}, TextUtil.wrapText(f, "aa\u00ac\u00acbb cc", new int[] {0, 0, 500, 0}, 0));
        String[] cut = TextUtil.wrapText(f, "ab WWWWWWWWWWWW", new int[] {0, 0, f.stringWidth("WWWW"), 0}, 0);
        assertEquals("ab", cut[0]);
        // A word too long for the line is split across lines, and no piece is wider than the
        // width.
        assertEquals("WWWWWWWWWWWW", String.join("", Arrays.copyOfRange(cut, 1, cut.length)));
        for (String line : cut)
            assertTrue(line, f.stringWidth(line) <= f.stringWidth("WWWW"));
        // a letter wider than the line stands alone on it
        assertArrayEquals(new String[] {"W", "W", "W"}, TextUtil.wrapText(f, "WWW", new int[] {0, 0, f.stringWidth("W") - 1, 0}, 0));
        try {
            // A width of zero is refused with IllegalArgumentException.
            TextUtil.wrapText(f, "x", new int[] {0, 0, 0, 0}, 0);
            fail("no width");
        } catch (IllegalArgumentException e) {
        }
    }

    /** A plain widget of the given height, for the list and screen rules. */
    static Widget item(int height, boolean focusable) {
        // setSize keeps the fixed height and ignores the one asked for, so rows get exact heights.
        Widget w = new Widget(-1, -1) {
            public void setSize(int width, int h) {
                bounds.width = width;
                bounds.height = height;
            }
        };
        w.focusable = focusable;
        return w;
    }

    static ScrollList list(int... heights) {
        ScrollList list = new ScrollList(-1, -1, true, true);
        for (int h : heights)
            list.addChild(item(Math.abs(h), h > 0), 100);
        list.setSize(100, 50);
        return list;
    }

    @Test
    public void scrollListStepsAndTapsToItemsOutOfView() {
        Graphics g = Image.createImage(100, 50).getGraphics();
        // rows of 20, -40, 20, -5, 60 and -100 pixels (negative: not focusable) in a view of 50:
        // the second step scrolls 30 more and so reaches the row of 60, 55 pixels below the view
        ScrollList list = list(20, -40, 20, -5, 60, -100);
        // Paint runs after each key before the state is read, as it would between key presses in
        // the game.
        list.onKeyPress(0x40, -2);
        list.paint(g);
        assertEquals(2, list.selectedIndex);
        list.onKeyPress(0x40, -2);
        list.paint(g);
        assertEquals(4, list.selectedIndex);
        assertEquals(60, Game.get(list, "scrollOffset"));
        // a tap on a row taller than the view, scrolled past its top, lines up its bottom
        list = list(20, 100, 20);
        // Rows start at 0, 20 and 120. After scrolling 90, a tap at y 10 hits row 1 (20 to 120),
        // and the list scrolls to 120 - 50 = 70 so the row's bottom meets the view's bottom.
        list.moveSelection(90);
        list.paint(g);
        list.onPointerPress(50, 10);
        list.onPointerRelease(50, 10);
        assertEquals(1, list.selectedIndex);
        assertEquals(70, Game.get(list, "scrollOffset"));
    }

    @Test
    public void softKeyScreenStepsWithoutAListener() {
        SoftKeyScreen s = new SoftKeyScreen(-1, -1, "T", AlpineMain.highlightFont, null);
        s.addChild(item(10, true), 0);
        s.addChild(item(10, true), 0);
        // With no listener the key still moves the selection and returns 0.
        assertEquals(0, s.onKeyPress(0x40, -2));
        assertEquals(1, s.selectedIndex);
        // nor does a key on an intro past its prompt
        s.animating = true;
        s.setSize(176, 208);
        // After 3000 ms of update, a key on the animating screen still returns 0.
        s.update(3000, 0);
        assertEquals(0, s.onKeyPress(0x40, -2));
    }

    @Test
    public void framePanelsKeepTheirOwnSlices() {
        Image a = Image.createImage(20, 20);
        Graphics ga = a.getGraphics();
        ga.setColor(0xff0000);
        ga.fillRect(0, 0, 20, 20);
        ga.setColor(0x0000ff);
        // A red image with a blue strip at x 15 to 19, so the right edge of the frame comes out
        // blue.
        ga.fillRect(15, 0, 5, 20);
        FramePanel first = new FramePanel(null, a, 5, 3);
        // A second panel from another image is built only to check that building it doesn't change
        // what the first one paints.
        new FramePanel(null, Image.createImage(12, 12), 5, 3);
        Image out = Image.createImage(40, 40);
        first.paint(out.getGraphics(), 0, 0, 40, 40, 0, false);
        int[] px = new int[1];
        out.getRGB(px, 0, 1, 39, 0, 1, 1);
        assertEquals("the top right corner from its own image", 0x0000ff, px[0] & 0xffffff);
    }

    /**
     * The timeout stops the test if skipping loops at the end of the stream.
     */
    @Test(timeout = 5000)
    public void skipFullyStopsAtTheEndOfTheStream() throws Exception {
        // Asked to skip 10 from a 3-byte stream, it returns the 3 it could skip.
        assertEquals(3, StreamUtil.skipFully(new ByteArrayInputStream(new byte[3]), 10));
    }

    static HashSet<Integer> colours(Font font) {
        Image img = Image.createImage(40, 20);
        Graphics g = img.getGraphics();
        g.setColor(0x0000ff);
        g.fillRect(0, 0, 40, 20);
        font.drawString(g, "W", 2, 2, 0, 0);
        // 800 is 40 by 20, so every pixel of the image is read.
        int[] px = new int[800];
        img.getRGB(px, 0, 40, 0, 0, 40, 20);
        HashSet<Integer> set = new HashSet<>();
        for (int c : px)
            set.add(c & 0xffffff);
        return set;
    }

    @Test
    public void fontTintColoursTheGlyphs() {
        HashSet<Integer> plain = colours(AlpineMain.mediumFont), tinted = colours(AlpineMain.highlightFont);
        assertTrue(plain.size() > 2);
        assertFalse(plain.contains(0xffdd1f));
        // face and outline in the tint's colours, and the space around the glyph left as it was
        assertTrue(tinted.contains(0xffdd1f));
        assertTrue(tinted.contains(0x992902));
        assertTrue(tinted.contains(0x0000ff));
        for (int c : tinted)
            if (c != 0x0000ff)
                assertTrue(Integer.toHexString(c), (c >> 16) >= 0x99 && (c >> 8 & 0xff) >= 0x29 && (c & 0xff) <= 0x1f);
    }
}
