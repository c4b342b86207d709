/*
 * Drives the options menu of the running game by keys and taps, then checks both the shared
 * GameProgress fields and the widgets and labels that show them. Each test reaches its option
 * through option(), which starts from the main menu, so a test does not depend on which screen the
 * last one left open. The progress object is shared by every test and is not restored between
 * them. The sound and volume tests expect sound to be off when they begin, and the toggle test
 * turns it off again before it ends.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each option, with the rules of the widgets they rest on. */
public class OptionsTest {
    /**
     * The progress singleton, fetched once after the game starts. Tests read and write its fields
     * directly.
     */
    static GameProgress p;

    @BeforeClass
    public static void start() {
        Game.start();
        p = GameProgress.getInstance();
    }

    /**
     * Each call starts again from the main menu, so one test can open several options in turn. The
     * widget returned is whatever child of the current list is selected once the select call
     * returns.
     */
    static Widget option(int posY, int posX) {
        Game.mainMenu();
        Game.choose(6);
        Game.select(posY, posX);
        return Game.list().getChild(Game.list().selectedIndex);
    }

    @Test
    public void nameGiveAllUnlocksAllCupsAndRaces() {
        option(22, -1);
        Game.leave(Game.FIRE);
        Widget picker = Game.list().getChild(0);
        // Clear is pressed until the picker is empty rather than a fixed number of times: on a
        // fresh entry the first clear wipes the whole name.
        Game.pressUntil(Game.CLEAR, () -> Game.name(picker).isEmpty());
        Game.type("GIVEALL");
        Game.leave(Game.SOFT_R);
        assertEquals(AlpineMain.labels[12], Game.title());
        // The code name is kept as the default name as well as unlocking progress: 4 cups won and
        // race 6 unlocked.
        assertEquals("GIVEALL", p.defaultName[0]);
        assertEquals(4, p.cupsWon);
        assertEquals(6, p.lastUnlockedRace);
    }

    @Test
    public void soundAndVibrationToggle() {
        Widget sound = option(Game.ANY, 200);
        // A toggle's posY shows its state, 0 for off and 1 for on, and the asserts after each
        // switch check that it follows the flag.
        assertEquals(0, sound.getPosY());
        Game.pressUntil(Game.FIRE, () -> p.soundEnabled);
        assertEquals(1, sound.getPosY());
        // Switched off again so that the volume test finds sound off.
        Game.pressUntil(Game.FIRE, () -> !p.soundEnabled);
        Widget vibration = option(Game.ANY, 202);
        assertEquals(1, vibration.getPosY());
        // Vibration starts on (posY 1) here and is left off afterwards.
        Game.pressUntil(Game.FIRE, () -> !p.vibrationEnabled);
        assertEquals(0, vibration.getPosY());
    }

    @Test
    public void volumeStepsWithinItsRangeAndWraps() {
        Widget volume = option(Game.ANY, 201);
        // sound is off, so the volume shows 0 and left stays there
        assertEquals(0, volume.getPosY());
        int before = p.volume;
        // A fixed sleep is used here because the expected result is no change, so there is nothing
        // to wait for.
        Game.press(Game.LEFT);
        Game.sleep(200);
        assertEquals(0, volume.getPosY());
        assertEquals(before, p.volume);
        for (int v = 1; v <= 5; v++) {
            // The lambda can't capture v because v changes, so each step copies it into an
            // effectively final local.
            int want = v;
            Game.pressUntil(Game.RIGHT, () -> p.volume == want);
        }
        // Right at 5 leaves both the value and the widget at 5, which is the upper bound.
        Game.press(Game.RIGHT);
        Game.sleep(200);
        assertEquals(5, volume.getPosY());
        // Fire on the volume moves it off 5, and the next asserts show it lands on 0 and the
        // widget follows.
        Game.pressUntil(Game.FIRE, () -> p.volume != 5);
        assertEquals(0, p.volume);
        assertEquals(0, volume.getPosY());
    }

    @Test
    public void languageSwitchesTheLabels() {
        option(14, -1);
        Game.leave(Game.FIRE);
        // Picking language 1 reloads the labels, so labels[12] reads "Optionen" and the title
        // follows it.
        Game.choose(61, 1);
        assertEquals(1, p.language);
        assertEquals("Optionen", AlpineMain.labels[12]);
        assertEquals(AlpineMain.labels[12], Game.title());
        // the cursor starts on the language in use
        option(14, -1);
        Game.leave(Game.FIRE);
        assertEquals(1, Game.list().selectedIndex);
        // Switched back to language 0 so later tests see the "Options" labels.
        Game.choose(61, 0);
        assertEquals(0, p.language);
        assertEquals("Options", AlpineMain.labels[12]);
    }

    @Test
    public void controlsChangeOnTheMoveAndExplainEachScheme() {
        option(79, -1);
        Game.leave(Game.FIRE);
        // The scheme is stored as soon as the cursor moves onto row 1, before the picker is left.
        Game.select(80, 1);
        assertEquals(1, p.controlScheme);
        Game.leave(Game.SOFT_R);
        assertEquals(AlpineMain.labels[27], Game.title());
        // Soft right opens a screen titled labels[27] whose first line is labels[44], the text for
        // scheme 1.
        assertEquals(AlpineMain.labels[44], Game.text(Game.list().getChild(0)));
        Game.leave(Game.SOFT_R);
        Game.choose(80, 2);
        assertEquals(2, p.controlScheme);
        assertEquals(AlpineMain.labels[12], Game.title());
        // the cursor starts on the scheme in use, and fire without a move keeps it
        option(79, -1);
        Game.leave(Game.FIRE);
        // The selected row's posX holds the scheme number. It is read before fire leaves the
        // picker.
        int row = Game.list().getChild(Game.list().selectedIndex).getPosX();
        Game.leave(Game.FIRE);
        assertEquals(2, row);
        assertEquals(2, p.controlScheme);
    }

    @Test
    public void resetAsksThenRestoresDefaults() {
        // Non-default values are set first so the reset has something to undo.
        p.cupsWon = 4;
        p.lastUnlockedRace = 6;
        p.controlScheme = 1;
        p.highScoreNames[0][0] = "ZZZ";
        option(15, -1);
        Game.leave(Game.FIRE);
        assertEquals(AlpineMain.labels[24], Game.text(Game.list().getChild(0)));
        // Soft right backs out of the question, and cupsWon still being 4 shows nothing was reset.
        Game.leave(Game.SOFT_R);
        assertEquals(4, p.cupsWon);
        Game.select(15, -1);
        Game.leave(Game.FIRE);
        // Soft left confirms the reset and returns to the options screen.
        Game.leave(Game.SOFT_L);
        assertEquals(AlpineMain.labels[12], Game.title());
        // The defaults the reset restores: no cups, race 1, scheme 3, a top time of 60000 and the
        // name PLAYER.
        assertEquals(0, p.cupsWon);
        assertEquals(1, p.lastUnlockedRace);
        assertEquals(3, p.controlScheme);
        assertEquals(60000, p.highScoreTimes[0][0]);
        assertNotEquals("ZZZ", p.highScoreNames[0][0]);
        assertEquals("PLAYER", p.defaultName[0]);
    }

    /** A pointer press at (x, y) in the widget, given to the canvas in screen coordinates. */
    static void tap(Widget w, int x, int y) {
        FormScreen s = FormScreen.current;
        Widget list = Game.list();
        // Adds the screen's clip origin, the screen theme's inset, the list's bounds, the list
        // theme's inset and the widget's bounds to the widget-local point. This is right only for
        // a widget that is a direct child of the current list.
        Context.canvas.pointerPressed(x + s.clipBounds.x + s.theme.left + list.bounds.x + list.theme.left + w.bounds.x,
                y + s.clipBounds.y + s.theme.top + list.bounds.y + list.theme.top + w.bounds.y);
    }

    @Test
    public void nameEntryClearsOnceCapsAtSevenAndDeletes() {
        Game.mainMenu();
        Game.choose(41);
        Game.choose(55);
        Game.choose(62);
        Widget picker = Game.list().getChild(0);
        // The name picker opens showing the stored player name.
        assertEquals("PLAYER1", Game.name(picker));
        // the first key of a fresh entry clears the old name, later ones delete a letter
        Game.pressUntil(Game.CLEAR, () -> !Game.name(picker).equals("PLAYER1"));
        assertEquals("", Game.name(picker));
        // Clear on an empty name is pressed once more before typing.
        Game.press(Game.CLEAR);
        Game.type("ABCDEFG");
        // With seven letters already in place, an eighth letter replaces the last one instead of
        // extending the name, so ABCDEFG plus H gives ABCDEFH.
        Game.type("H");
        assertEquals("ABCDEFH", Game.name(picker));
        // a tap on the grid's right edge, then one high on the caption, types a letter of the grid
        Rect grid = (Rect) Game.get(picker, "gridRect");
        tap(picker, picker.bounds.width - 1, grid.y + AlpineMain.highlightFont.getLineHeight() + 2);
        // The tap's effect is polled for up to 2000 ms, and only then is the letter it typed
        // checked.
        Game.waitFor("a letter", () -> !Game.name(picker).equals("ABCDEFH"), 2000);
        assertEquals("ABCDEFZ", Game.name(picker));
        tap(picker, grid.x + 2, 0);
        Game.waitFor("a letter", () -> !Game.name(picker).equals("ABCDEFZ"), 2000);
        assertEquals("ABCDEFA", Game.name(picker));
        Game.pressUntil(Game.CLEAR, () -> Game.name(picker).equals("ABCDEF"));
        // up from the top row is the footer, where select deletes too
        Game.pressUntil(Game.UP, () -> (Integer) Game.get(picker, "cursorRow") == 2);
        Game.pressUntil(Game.FIRE, () -> Game.name(picker).equals("ABCDE"));
        Game.leave(Game.SOFT_R);
        // The list row for entry 62 shows the edited name after soft right leaves the picker.
        assertEquals("ABCDE", Game.text(Game.list().getChild(Game.row(62, Game.ANY))));
    }
}
