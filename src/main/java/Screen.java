/*
 * Contract between the display and a full-screen view: it is resized, shown, updated each frame
 * with elapsed and current time, painted, and fed key and pointer press, drag and release events.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen {
    public abstract void resize(int width, int height);

    public abstract void onShow();

    public abstract boolean needsRepaint();

    public abstract void updateScreen(long dt, long now);

    public abstract void paintScreen(Graphics g);

    public abstract void keyPressed(int keyBits, int keyCode);

    public abstract void requestRepaint();

    public abstract void onPress(int x, int y);

    public abstract void onDrag(int x, int y);

    public abstract void onRelease(int x, int y);
}
