import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Joins the MIDlet to the host: the canvas, the loop that drives the shown Screen, the keys and
 * the pointer, and the languages with their label tables. One instance serves as loader, display
 * and canvas.
 */
public final class Context extends Canvas implements Runnable, CommandListener
{
    public static Context loader, display, canvas;

    /**
     * One entry per language: the select word, the word for "Language" and the language's name.
     */
    public static String[] selectWords, languageWords, languageNames;

    public static boolean running = false;
    public static Display midletDisplay = null;
    public static int screenWidth = 0;

    /**
     * The bits of the keys held down, as keyBits gives them.
     */
    public static int keyState = 0;
    public static int fps = 0;

    private MIDlet midlet = null;
    private Screen screen = null, pendingScreen = null;
    private boolean screenPending = false, refreshPending = false;
    private Image buffer = null;
    private Command menuCommand = null;

    public Context()
    {
        // All three handles name this one canvas; each new Context takes them over.
        loader = display = canvas = this;
        setFullScreenMode(true);
        setCommandListener(this);
        // SoundPlayer.loadSound opens its resources through this instance.
        new SoundPlayer();
    }

    /**
     * Reads /lang.txt: a line per language, "name|word for Language|select word".
     */
    public final void init()
    {
        String[] lines = readLines("/lang.txt");
        selectWords = new String[lines.length];
        languageWords = new String[lines.length];
        languageNames = new String[lines.length];
        for (int i = 0; i < lines.length; i++)
        {
            // Each line needs two bars: "a|b|c" gives name "a", word "b" and select word "c"; with
            // fewer bars indexOf gives -1 and substring throws.
            int firstBar = lines[i].indexOf('|'), secondBar = lines[i].indexOf('|', firstBar + 1);
            languageNames[i] = lines[i].substring(0, firstBar);
            languageWords[i] = lines[i].substring(firstBar + 1, secondBar);
            selectWords[i] = lines[i].substring(secondBar + 1);
        }
    }

    /**
     * The 157 labels of a language, read from /lang<language>.txt, a line each.
     */
    public final String[] loadLabels(int language)
    {
        String[] labels = new String[157];
        String[] lines = readLines("/lang" + language + ".txt");
        for (int i = 0; i < labels.length; i++)
            labels[i] = i < lines.length ? lines[i] : "";
        return labels;
    }

    private String[] readLines(String name)
    {
        Vector lines = new Vector();
        try
        {
            InputStream in = getClass().getResourceAsStream(name);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            for (int c; (c = reader.read()) >= 0;)
            {
                if (c == '\n')
                {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                else if (c != '\r')
                    line.append((char) c);
            }
            // A last line without a newline is kept; a file ending in '\n' adds no empty line.
            if (line.length() > 0)
                lines.addElement(line.toString());
            reader.close();
        }
        catch (IOException e)
        {
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Shows the canvas; the first call starts the loop.
     */
    public final void start(MIDlet m)
    {
        // Only the first call starts the loop thread; later calls just show the canvas again.
        if (midletDisplay == null)
        {
            midlet = m;
            midletDisplay = Display.getDisplay(m);
            running = true;
            new Thread(this).start();
        }
        midletDisplay.setCurrent(this);
    }

    public final void showRace(RaceSession race)
    {
        setScreen(race);
    }

    public final void showScreen(SoftKeyScreen form)
    {
        // current changes now, but the shown screen changes only on the loop's next pass;
        // Game.ready waits until both agree.
        FormScreen.current = form;
        setScreen(form);
    }

    /**
     * Only records the request: the loop takes the screen before its next frame.
     */
    public final void setScreen(Screen s)
    {
        pendingScreen = s;
        screenPending = true;
    }

    public final void refresh()
    {
        refreshPending = true;
    }

    public final void run()
    {
        long last = System.currentTimeMillis(), second = last;
        int frames = 0;
        while (running)
        {
            long now = System.currentTimeMillis();
            // The buffer is made on the first pass and remade whenever the canvas size differs
            // from it.
            boolean resized = buffer == null || buffer.getWidth() != getWidth() || buffer.getHeight() != getHeight();
            if (resized)
            {
                buffer = Image.createImage(getWidth(), getHeight());
                screenWidth = getWidth();
            }
            if (screenPending)
            {
                // The flag is cleared before the screen is taken, so a setScreen made during
                // onShow is kept for the next pass.
                screenPending = false;
                screen = pendingScreen;
                // The race's Menu command belongs to the race alone.
                if (!(screen instanceof RaceSession) && menuCommand != null)
                    removeCommand(menuCommand);
                if (screen != null)
                {
                    screen.resize(getWidth(), getHeight());
                    screen.onShow();
                    screen.requestRepaint();
                    refreshPending = true;
                }
            }
            else if (resized && screen != null)
                screen.resize(getWidth(), getHeight());
            Screen s = screen;
            if (s != null)
            {
                s.updateScreen(now - last, now);
                if (refreshPending || s.needsRepaint())
                {
                    refreshPending = false;
                    s.paintScreen(buffer.getGraphics());
                    frames++;
                    repaint();
                    // serviceRepaints waits until the canvas has copied the buffer, so the buffer
                    // is not drawn over while it is being shown.
                    serviceRepaints();
                }
            }
            last = now;
            // fps counts painted frames in the last second, not loop passes.
            if (now - second >= 1000)
            {
                fps = frames;
                frames = 0;
                second = now;
            }
            // Aims at a 30 ms pass but always sleeps at least 5 ms: a 10 ms pass sleeps 20, a 28
            // ms one sleeps 5.
            long wait = 30 - (System.currentTimeMillis() - now);
            try
            {
                Thread.sleep(wait > 5 ? wait : 5);
            }
            catch (InterruptedException e)
            {
            }
        }
        midlet.notifyDestroyed();
    }

    protected final void paint(Graphics g)
    {
        if (buffer != null)
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The race adds a new Menu command each time it shows; the one before is dropped.
     */
    public final void addCommand(Command c)
    {
        if (menuCommand != null)
            removeCommand(menuCommand);
        menuCommand = c;
        super.addCommand(c);
    }

    /**
     * The Menu command acts as the right soft key.
     */
    public final void commandAction(Command c, Displayable d)
    {
        // Only the screen hears it; keyState is left untouched, as no release follows.
        if (screen != null)
            screen.keyPressed(0x4000, -7);
    }

    /**
     * 1 << game action for the arrows and fire, 0x2000 / 0x4000 / 0x8000 for the left and right
     * soft keys and clear, and 0x8000 << n for the number keys 1 to 6.
     */
    private int keyBits(int keyCode)
    {
        switch (keyCode)
        {
            // These codes return before getGameAction, so the soft keys and clear never carry an
            // action bit too.
            case -6:
                return 0x2000;
            case -7:
                return 0x4000;
            case -8:
                return 0x8000;
        }
        int bits = 0;
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM6)
            bits = 0x8000 << (keyCode - KEY_NUM0);
        try
        {
            int action = getGameAction(keyCode);
            if (action != 0)
                bits |= 1 << action;
        }
        catch (IllegalArgumentException e)
        {
        }
        return bits;
    }

    protected final void keyPressed(int keyCode)
    {
        int bits = keyBits(keyCode);
        // Bits are ORed in, so several held keys show at once; a release clears only its own key's
        // bits.
        keyState |= bits;
        if (screen != null)
            screen.keyPressed(bits, keyCode);
    }

    protected final void keyReleased(int keyCode)
    {
        keyState &= ~keyBits(keyCode);
    }

    protected final void pointerPressed(int x, int y)
    {
        if (screen != null)
            screen.onPress(x, y);
    }

    protected final void pointerDragged(int x, int y)
    {
        if (screen != null)
            screen.onDrag(x, y);
    }

    protected final void pointerReleased(int x, int y)
    {
        if (screen != null)
            screen.onRelease(x, y);
    }
}
