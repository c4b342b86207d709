/*
 * Checks that settings outlive a quit by running the game with a file-backed record store in a
 * temporary home, changing settings, and quitting from the menu. It then starts a second JVM on
 * this class's main with the same home and classpath. That run prints one "state" line after it
 * launches, and the test compares the line with the expected settings.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

/** Quit from the menu, and the settings come back on the next start (a second JVM, same store). */
public class RestartTest {
    @Test
    public void quitSavesAndTheNextStartRestoresTheSettings() throws Exception {
        File home = Files.createTempDirectory(new File("target").toPath(), "home").toFile();
        // Both this run and the child are pointed at the same temporary home so they share one
        // file store.
        System.setProperty("user.home", home.getPath());
        Game.launch("--rms", "file");
        Game.choose(60, 1);
        Game.leave(Game.SOFT_R);
        Game.leave(Game.FIRE);
        Game.choose(6);
        Game.select(Game.ANY, 202);
        Game.pressUntil(Game.FIRE, () -> !GameProgress.getInstance().vibrationEnabled);
        Game.choose(79);
        Game.choose(80, 1);
        Game.mainMenu();
        Game.choose(13);
        // The quit question shows labels[7], and soft left confirms it.
        assertEquals(AlpineMain.labels[7], Game.text(Game.list().getChild(0)));
        Game.press(Game.SOFT_L);
        Game.waitFor("the MIDlet to end", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof AlpineMain), 5000);
        assertFalse(Context.running);

        // The child runs headless on the same classpath and home. Its stderr is merged into
        // stdout, so reading stdout alone drains all of its output.
        Process next = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), "RestartTest").redirectErrorStream(true).start();
        String state = null;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(next.getInputStream(), "UTF-8"))) {
            // Only the last line starting with "state " is kept, and any other output is skipped.
            for (String line; (line = out.readLine()) != null;)
                if (line.startsWith("state "))
                    state = line;
        }
        // Expected: sound off, language 1, vibration off, scheme 1, the label "Optionen", and the
        // first form animating.
        assertEquals("state false 1 false 1 Optionen true", state);
    }

    /** The next start: prints what it restored once its first form shows. */
    public static void main(String[] args) {
        Game.launch("--rms", "file");
        GameProgress p = GameProgress.getInstance();
        System.out.println("state " + p.soundEnabled + " " + p.language + " " + p.vibrationEnabled + " " + p.controlScheme + " "
                + AlpineMain.labels[12] + " " + ((SoftKeyScreen) FormScreen.current).animating);
        // Exits at once so the child's threads can't keep the process, and the parent's read loop,
        // waiting.
        System.exit(0);
    }
}
