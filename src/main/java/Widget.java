/*
 * Base for on-screen elements: holds position, bounds, an inset clip area, an optional style
 * painted as background, focus flags and a state clamped to 0..3. Containers read that state
 * through getState and reset it after painting, so setState is how a widget asks to be redrawn.
 * Input handlers return 0 when they consume the event and 1 otherwise. Only focusable widgets with
 * a listener report activation.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Widget
{
	public WidgetListener listener = null;

	public Rect bounds = new Rect();
	public Rect clipBounds = null;
	public Component style = null;
	private int state = 0;
	public boolean focusable = false, focused = false;
	public int posX = -1, posY = -1;
	private int index = 0;
	/**
	 * One Insets object shared by all widgets until setTheme replaces it.
	 */
	private static Insets defaultTheme = new Insets();
	public Insets theme = defaultTheme;

	public Widget(int x, int y)
	{
		posX = x;
		posY = y;
	}

	public final int getPosX() { return posX; }
	public final int getPosY() { return posY; }

	public final int getIndex() { return index; }
	public final void setIndex(int idx) { this.index = idx; }

	public final void setListener(WidgetListener l) { listener = l; }
	/**
	 * State becomes the style's layer type, or 3 without a style; setState clamps it.
	 */
	public final void setStyle(Component component) {
		style = component;
		if (style != null) {
			setState(style.getLayerType());
		} else {
			setState(3);
		}
	}
	public final void setTheme(Insets i) { theme = i; }

	public void setState(int s)
	{
		state = s;
		if (state < 0) {
			state = 0;
		}

		if (state > 3) {
			state = 3;
		}
	}

	public final int getState() { return state; }
	public final boolean isFocusable() { return focusable; }
	/**
	 * Ignored on widgets that are not focusable.
	 */
	public void setFocused(boolean focus)
	{
		if (focusable)
			focused = focus;
	}

	public abstract void setSize(int width, int height);

	public void broadcast(int message) {
	}
	
	public void paint(Graphics g)
	{
		if (style != null) {
			style.paint(g, 0, 0, bounds.width, bounds.height, 0, focused);
		}
	}

	public void update(long dt, long gt)
	{
	}

	public int onKeyPress(int keys, int keyCode)
	{
		if (focusable) {
			// Only keys with bit 0x100 or 0x2000 set activate; return 0 means handled, 1 not.
			if (listener != null && ((keys & 0x100) != 0 || (keys & 0x2000) != 0)) {
				listener.onActivated(this);
				return 0;
			}
		}
		
		return 1;
	}

	public int onPointerPress(int x, int y)
	{
		if (focusable && listener != null) {
			listener.onActivated(this);
			return 0;
		}
		
		return 1;
	}

	public int onPointerRelease(int x, int y)
	{
		return 1;
	}
	
	public final void setBoundsX(int x, int width)
	{
		bounds.x = x;
		bounds.y = 0;
	}
	
	public final Rect getBounds()
	{
		return bounds;
	}

	public int onPointerDrag(int x, int y)
	{
		return 1;
	}
	
	/**
	 * Returns true only when this widget is the selection; otherwise drops its focus.
	 */
	public boolean updateSelection(Widget selection)
	{
		if (selection == this) {
			if (!this.focused) {
				setFocused(true);
			}
			return true;
		}
		
		if (this.focused) {
			setFocused(false);
		}
		
		return false;
	}
}
