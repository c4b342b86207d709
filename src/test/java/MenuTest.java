/*
 * Walks a fresh game's first launch and its menus through the real program. Only a_ launches the
 * MIDlet. The name-ascending order runs it before helpScreens, highScoreTables, keyBits and
 * scrollListWrapsAround, and this is what lets those tests work on the running game.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first launch, then the menus a fresh game shows. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @Test
    public void a_firstLaunchPicksLanguageAndSoundThenShowsIntroAndMainMenu() {
        Game.launch();
        // Before a language is picked, the title comes from the first line of lang.txt and the
        // labels are not yet loaded.
        assertEquals(Context.languageWords[0], Game.title());
        assertEquals("Deutsch", Game.text(Game.list().getChild(1)));
        assertNull("labels wait for the language", AlpineMain.labels);
        Game.choose(60, 0);
        assertEquals(0, GameProgress.getInstance().language);
        assertEquals(AlpineMain.labels[21], Game.title());
        assertArrayEquals(new String[] {"Yes", "No"}, Game.soft());
        Game.leave(Game.SOFT_L);
        assertTrue(GameProgress.getInstance().soundEnabled);
        assertTrue(((SoftKeyScreen) FormScreen.current).animating);
        FormScreen intro = FormScreen.current;
        // While the intro animates, a fire press in the first 500 ms leaves it shown; the later
        // leave gets past it.
        Game.press(Game.FIRE);
        Game.sleep(500);
        assertSame("the intro takes no key at first", intro, FormScreen.current);
        Game.leave(Game.FIRE);
        assertEquals("Main menu", Game.title());
        // The main menu's first five rows, by the form each leads to.
        int[] rows = {41, 5, 6, 7, 13};
        for (int i = 0; i < rows.length; i++)
            assertEquals(rows[i], Game.list().getChild(i).getPosY());
    }

    @Test
    public void helpScreens() {
        Game.mainMenu();
        Game.choose(7);
        // each page: the form, its title and the first text it shows
        int[][] pages = {{8, 13, 32}, {9, 25, 26}, {73, 31, 75}, {10, 14, -1}};
        for (int[] page : pages) {
            Game.choose(page[0]);
            assertEquals(AlpineMain.labels[page[1]], Game.title());
            String text = Game.text(Game.list().getChild(0));
            // A -1 in a page checks the text's start and end instead of a label prefix.
            if (page[2] >= 0)
                assertTrue(text, text.startsWith(AlpineMain.labels[page[2]]));
            else
                assertTrue(text, text.startsWith("Alpine\u00acV 1.0.0\u00ac") && text.endsWith(AlpineMain.labels[33]));
            // On page 9 the labels sit at the odd children 1, 3, 5 and 7; for example, i = 2
            // checks child 5 against label 45.
            if (page[0] == 9)
                for (int i = 0; i < 4; i++)
                    assertEquals(AlpineMain.labels[new int[] {42, 44, 45, 43}[i]], Game.text(Game.list().getChild(2 * i + 1)));
            Game.leave(Game.SOFT_R);
            assertEquals(AlpineMain.labels[13], Game.title());
        }
    }

    /**
     * The list holds first children before ten rows of rank, name and time; first = 3 means 13
     * children, with rows 3 to 12.
     */
    static void checkTable(int slot, int first) {
        ContainerWidget list = Game.list();
        assertEquals(first + 10, list.children.size());
        for (int i = 0; i < 10; i++) {
            ContainerWidget row = (ContainerWidget) list.getChild(first + i);
            assertEquals("" + (i + 1), Game.text(row.getChild(0)));
            assertEquals(GameProgress.getInstance().highScoreNames[slot][i], Game.text(row.getChild(1)));
            assertEquals(RaceSession.formatTime(GameProgress.getInstance().highScoreTimes[slot][i], false, false), Game.text(row.getChild(2)));
        }
    }

    @Test
    public void highScoreTables() {
        Game.mainMenu();
        Game.choose(5);
        assertEquals(-1, Game.row(72, Game.ANY));
        Game.choose(53);
        // In a fresh game no row leads to form 52 with item 2013, while 2012 is there and opens
        // table 6.
        assertEquals(-1, Game.row(52, 2013));
        Game.choose(52, 2012);
        assertEquals(AlpineMain.labels[76], Game.text(Game.list().getChild(1)));
        checkTable(6, 3);
        assertEquals("1:40.00", Game.text(((ContainerWidget) Game.list().getChild(3)).getChild(2)));
        Game.leave(Game.SOFT_R);
        assertTrue(Game.row(52, 2012) >= 0);
        Game.leave(Game.SOFT_R);
        Game.choose(50);
        Game.choose(52, 209);
        assertEquals(AlpineMain.labels[136], Game.text(Game.list().getChild(1)));
        checkTable(1, 3);
        Game.leave(Game.SOFT_R);
        assertTrue(Game.row(52, 209) >= 0);
    }

    @Test
    public void scrollListWrapsAround() {
        Game.mainMenu();
        ContainerWidget menu = Game.list();
        // Up from the top wraps to the last of the five rows, and down from there wraps back to
        // row 0.
        Game.pressUntil(Game.UP, () -> menu.selectedIndex == 4);
        Game.pressUntil(Game.DOWN, () -> menu.selectedIndex == 0);
        // a text taller than its box scrolls by steps, and wraps at either end
        Game.choose(7);
        Game.choose(73);
        ScrollList text = (ScrollList) Game.list();
        // The largest scroll offset; it must be over 30, so that one step of 30 down from 0 is not
        // also the end.
        int end = (Integer) Game.get(text, "contentHeight") - ((Rect) Game.get(text, "viewport")).height;
        assertTrue(end > 30);
        Game.pressUntil(Game.UP, () -> (Integer) Game.get(text, "scrollOffset") == end);
        Game.pressUntil(Game.DOWN, () -> (Integer) Game.get(text, "scrollOffset") == 0);
        Game.pressUntil(Game.DOWN, () -> (Integer) Game.get(text, "scrollOffset") == 30);
    }

    @Test
    public void keyBits() {
        int[] codes = {-1, -2, -3, -4, -5, -6, -7, -8};
        int[] bits = {0x2, 0x40, 0x4, 0x20, 0x100, 0x2000, 0x4000, 0x8000};
        for (int i = 0; i < codes.length; i++) {
            // Starting from all bits set, a release clears just the key's bits: DOWN (-2) is game
            // action 6, so only 0x40 goes.
            Context.keyState = -1;
            Context.canvas.keyReleased(codes[i]);
            assertEquals("key " + codes[i], ~bits[i], Context.keyState);
        }
        for (int n = 1; n <= 6; n++) {
            Context.keyState = -1;
            Context.canvas.keyReleased('0' + n);
            assertEquals("key " + n, 0, Context.keyState & 0x8000 << n);
            // A number key may also map to a game action, so besides its own bit only bits inside
            // 0x1ffe may be cleared.
            assertEquals(-1, Context.keyState | 0x8000 << n | 0x1ffe);
        }
        Context.keyState = 0;
        Game.mainMenu();
        Context.canvas.keyPressed(Game.DOWN);
        assertEquals(0x40, Context.keyState);
        Context.canvas.keyReleased(Game.DOWN);
        assertEquals(0, Context.keyState);
    }
}
