import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Drives the real AlpineMain in MicroEmulator: keys go in through the Context's canvas, and what
 * the program shows and keeps is read back. One MIDlet per test JVM.
 */
class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7, CLEAR = -8;

    static void launch(String... extra) {
        // The system class loader lets the test read the same statics the MIDlet runs with.
        String[] args = {"--usesystemclassloader", "--propertiesjad", "target/alpine.jad"};
        String[] all = new String[args.length + extra.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(extra, 0, all, args.length, extra.length);
        all[all.length - 1] = "AlpineMain";
        org.microemu.app.Headless.main(all);
        waitFor("the first form", Game::ready, 10000);
    }

    /** First launch to the main menu: English, sound off, past the intro. */
    static void start() {
        launch();
        // Language 0, then the right soft key, which answers No to sound.
        choose(60, 0);
        leave(SOFT_R);
        leave(FIRE);
    }

    /** Options, Controls: the arrow keys (scheme 0), which ski() steers with. */
    static void arrowKeys() {
        choose(6);
        choose(79);
        choose(80, 0);
    }

    /** A field the program keeps private, where nothing public shows it. */
    static Object get(Object o, String name) {
        // Searches the class and then its superclasses, so an inherited private field is found.
        for (Class c = o.getClass(); c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        throw new RuntimeException("no field " + name);
    }

    /** The Screen the Context's loop drives. */
    static Object shown() { return get(Context.loader, "screen"); }
    /**
     * Ready only once the loop shows the form that was named; until then keys may reach the old
     * screen.
     */
    static boolean ready() { return FormScreen.current != null && shown() == FormScreen.current; }
    static String title() { return (String) get(FormScreen.current, "centerText"); }
    static String text(Object widget) { return (String) get(widget, "text"); }
    static String[] soft() { return new String[] {(String) get(FormScreen.current, "leftLabel"), (String) get(FormScreen.current, "rightLabel")}; }

    static void waitFor(String what, BooleanSupplier c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    static void press(int key) {
        // The release follows at once, so screens that poll keyState never see the key held; ski
        // holds RIGHT by hand.
        Context.canvas.keyPressed(key);
        Context.canvas.keyReleased(key);
    }

    /** Presses the key, again every 400 ms, until c holds: a key may land between two forms. */
    static void pressUntil(int key, BooleanSupplier c) {
        for (int i = 0; i < 15; i++) {
            press(key);
            long end = System.currentTimeMillis() + 400;
            do {
                if (c.getAsBoolean()) return;
                sleep(10);
            } while (System.currentTimeMillis() < end);
        }
        throw new AssertionError("key " + key + " had no effect");
    }

    /** Presses the key until another form is shown and takes keys. */
    static void leave(int key) {
        FormScreen f = FormScreen.current;
        pressUntil(key, () -> FormScreen.current != f);
        // A named form may not be shown yet; wait until it takes keys.
        waitFor("the next form", Game::ready, 5000);
    }

    static ContainerWidget list() {
        FormScreen f = FormScreen.current;
        for (int i = 0; i < f.children.size(); i++)
            if (f.getChild(i) instanceof ContainerWidget) return (ContainerWidget) f.getChild(i);
        throw new AssertionError("no list");
    }

    /** The index of the row leading to form posY with item posX (either may be ANY), -1 if none. */
    static int row(int posY, int posX) {
        ContainerWidget l = list();
        for (int i = 0; i < l.children.size(); i++) {
            Widget w = l.getChild(i);
            if ((posY == ANY || w.getPosY() == posY) && (posX == ANY || w.getPosX() == posX)) return i;
        }
        return -1;
    }

    static final int ANY = Integer.MIN_VALUE;

    static void select(int posY, int posX) {
        ContainerWidget l = list();
        int i = row(posY, posX);
        if (i < 0) throw new AssertionError("no row to form " + posY + " in " + title());
        // Down only, relying on the list wrapping past its end.
        if (l.selectedIndex != i) pressUntil(DOWN, () -> l.selectedIndex == i);
    }

    static void choose(int posY) { choose(posY, ANY); }

    /** Moves down to the row that leads to form posY and selects it with fire. */
    static void choose(int posY, int posX) {
        select(posY, posX);
        FormScreen f = FormScreen.current;
        pressUntil(FIRE, () -> FormScreen.current != f);
        // With no form current, the choice started a race, which must then be the shown screen.
        waitFor("the next screen", () -> FormScreen.current == null ? shown() instanceof RaceSession : ready(), 5000);
    }

    static void mainMenu() {
        while (!AlpineMain.labels[41].equals(title())) leave(SOFT_R);
    }

    /** Types a name in the shown name entry, letter by letter (A-Z). */
    static void type(String name) {
        Widget picker = list().getChild(0);
        for (char ch : name.toCharArray()) {
            // The picker is 13 wide: 'N' is row 1, column 0.
            int row = (ch - 'A') / 13, col = (ch - 'A') % 13;
            while ((Integer) get(picker, "cursorRow") != row) {
                int r = (Integer) get(picker, "cursorRow");
                // Each step waits for the cursor to move, so a lost key is pressed again rather
                // than miscounted.
                pressUntil(DOWN, () -> (Integer) get(picker, "cursorRow") != r);
            }
            while ((Integer) get(picker, "cursorCol") != col) {
                int c = (Integer) get(picker, "cursorCol");
                pressUntil(RIGHT, () -> (Integer) get(picker, "cursorCol") != c);
            }
            String before = name(picker);
            pressUntil(FIRE, () -> !name(picker).equals(before));
        }
    }

    static String name(Widget picker) {
        return ((String[]) get(picker, "values"))[(Integer) get(picker, "slot")];
    }

    /** From the main menu to the game modes for one player, past the name entry on the way. */
    static void playMenu() {
        mainMenu();
        choose(41);
        if (row(68, ANY) >= 0) {
            choose(68);
            leave(SOFT_R);
        } else
            choose(43);
    }

    /** From the main menu, a single race for one player on the given track. */
    static RaceSession singleRace(int track) {
        playMenu();
        choose(44);
        choose(25, track);
        return (RaceSession) shown();
    }

    /** Fire once (past the loading) and the race moves on to the given phase. */
    static void next(RaceSession r, int phase) {
        int before = r.phase;
        // Fire is repeated until the phase changes, since early presses may fall in the loading.
        pressUntil(FIRE, () -> r.phase != before);
        if (r.phase != phase) throw new AssertionError("phase " + before + " went to " + r.phase + ", not " + phase);
    }

    /**
     * Skis from the gate to the finish with the arrow keys (control scheme 0): fire to start,
     * right (tuck) held while on the snow, up or down to face the way the next gate wants.
     */
    static void ski(RaceSession r) {
        while (r.phase != 3) {
            int before = r.phase;
            pressUntil(FIRE, () -> r.phase != before);
        }
        long end = System.currentTimeMillis() + 150000;
        while (r.phase == 3) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no finish");
            PhysicsRig car = (PhysicsRig) get(r, "car");
            // Track flags are kept per 20-pixel segment; the first flagged segment within 100
            // ahead sets need to 1 or -1.
            int seg = car.getCenterXPixels() / 20, need = 0;
            for (int i = seg; i < r.trackFlags.length && i < seg + 100 && need == 0; i++)
                need = (r.trackFlags[i] & 0x50000) != 0 ? 1 : (r.trackFlags[i] & 0xa0000) != 0 ? -1 : 0;
            // Turns only when facing the other way, that is when need and facing differ in sign.
            if (need * car.facing < 0) press(need > 0 ? DOWN : UP);
            // 0x20 is RIGHT's bit, 1 << 5; stepCount <= 0 counts as being on the snow.
            boolean snow = car.stepCount <= 0, held = (Context.keyState & 0x20) != 0;
            // Pressed and released separately, so the tuck stays held across frames.
            if (snow && !held) Context.canvas.keyPressed(RIGHT);
            if (!snow && held) Context.canvas.keyReleased(RIGHT);
            sleep(20);
        }
        // Lets go of the tuck, so keyState is clear for what follows.
        Context.canvas.keyReleased(RIGHT);
    }

    /** The right soft key pauses the race: the main menu shows. */
    static void pause() {
        pressUntil(SOFT_R, () -> FormScreen.current != null);
        waitFor("the menu", Game::ready, 5000);
    }

    /** Leaves the end of a race: "no" to racing again, then the goodbye, back to the main menu. */
    static void quitRace(RaceSession r) {
        // Moves to "no" first, so fire ends the race instead of starting another.
        if ((Boolean) get(r, "selectedContinue")) pressUntil(DOWN, () -> !(Boolean) get(r, "selectedContinue"));
        next(r, 17);
        pressUntil(FIRE, () -> FormScreen.current != null);
        waitFor("the main menu", Game::ready, 5000);
    }

    /** Label i with its $tags$ filled, as raceText gives it back. */
    static String filled(int i, String... tagsAndValues) {
        String s = AlpineMain.labels[i];
        for (int t = 0; t < tagsAndValues.length; t += 2)
            s = s.replace(tagsAndValues[t], tagsAndValues[t + 1]);
        return s.replace('\u00ac', ' ');
    }

    /** The text the race shows now, lines joined by spaces. */
    static String raceText(RaceSession r) {
        return String.join(" ", (String[]) get(r, "introLines"));
    }
}
