/*
 * Single-line text widget that scrolls when its text is wider than the area inside its insets.
 * setSize measures the text, sizes the widget to the text height plus insets, aligns short text
 * and turns scrolling on for long text. update then moves scrollOffset between 0 and the point
 * where the text's right edge meets the clip edge, waiting 300 ms at each end. paint draws the
 * text shifted by scrollOffset. Scrolling runs only while focused or while the label is not
 * focusable.
 */
import javax.microedition.lcdui.Graphics;

/**********************************
 *		MarqueeLabel
 **********************************/
public final class MarqueeLabel extends Widget
{
	private String text = null;
	private Font labelRenderer = null;
	private Font unfocusedFont = null;
	private int alignment = 0;
	private Rect labelBounds = null;
	/**
	 * True only when setSize finds the text wider than the clip area.
	 */
	private boolean scrolling = false;
	private boolean scrollForward = true;
	/**
	 * Starts true so the first scroll waits out a full pause.
	 */
	private boolean paused = true;
	/**
	 * Milliseconds carried between updates, either pause time or the part of a scroll step not yet
	 * used.
	 */
	private long elapsed = 0L;
	/**
	 * Zero or negative; added to the text x position.
	 */
	private int scrollOffset = 0;

	private AnimatedSprite icon = null;
	private int focusedIconFrame = -1;
	private int unfocusedIconFrame = -1;
	private int paddingLeft = 0;
	private int paddingTop = 0;
	private int textTop = 0;
	private int originX = 0;
	private int halfHeight = 0;
	private int lastWidth = 0;
	private int lastHeight = 0;
	private boolean dirty = false;
	
	public MarqueeLabel(int x, int y, String text, Font renderer, int alignment)
	{
		super(x, y);
		this.text = text;
		this.labelRenderer = renderer;
		this.alignment = alignment;
	}
	
	public final void setUnfocusedFont(Font font)
	{
		unfocusedFont = font;
		// Setting an unfocused font makes the label focusable; it draws with that font while
		// unfocused.
		focusable = true;
	}
	
	/**
	 * Marks the label for repaint: state 2 when the style's layer type is 2, otherwise 3.
	 */
	private void updateState()
	{
		if (style != null && style.getLayerType() == 2) {
			setState(2);
		} else {
			setState(3);
		}
	}
	
	public final void setFocused(boolean focus)
	{
		super.setFocused(focus);
		if (focusable) {
			updateState();
		}

		// Any focus change restarts the text from its start.
		elapsed = 0;
		scrollOffset = 0;
	}

	public final void paint(Graphics g)
	{
		super.paint(g);

		// When nothing is visible the scroller resets; with scrollForward false the next step that
		// moves lands at offset 0 and turns forward again.
		if (!clipBounds.clipTo(g, null, true))
		{
			scrollOffset = 0;
			paused = true;
			elapsed = 0L;
			scrollForward = false;
			return;
		}

		if (focused) {
			if (focusedIconFrame >= 0) {
				icon.setFrameIndex(focusedIconFrame);
				icon.setPosition(originX, halfHeight);
				icon.paint(g);
			}
		} else if (unfocusedIconFrame >= 0) {
			icon.setFrameIndex(unfocusedIconFrame);
			icon.setPosition(originX, halfHeight);
			icon.paint(g);
		}

		// clip to focus rectangle
		Rect textClip = new Rect(clipBounds);
		if (textClip.clipTo(g, null, true))
		{
			// draw the text in the focus rect
			if (!focused && unfocusedFont != null) {
				unfocusedFont.drawString(g, text, scrollOffset + labelBounds.x, labelBounds.y + unfocusedFont.getHeight(), Graphics.TOP | Graphics.LEFT, 0);
			} else {
				labelRenderer.drawString(g, text, scrollOffset + labelBounds.x, labelBounds.y + labelRenderer.getHeight(), Graphics.TOP | Graphics.LEFT, 0);
			}
		}
	}

	public final void update(long dt, long gt)
	{
		if (scrolling && (focused || !isFocusable()))
		{
			if (!paused)
			{
				int numScrolls;
				long totalDelta = elapsed + dt;
				// Two pixels per 100 ms. Example: elapsed 30 plus dt 80 gives 110, so 2 pixels,
				// and 10 ms is carried over.
				numScrolls = (int) (2L * totalDelta / 100L);
				elapsed = totalDelta - numScrolls * 100 / 2;

				// Visible width to the right of the icon origin.
				int width = clipBounds.width - 1 - originX;

				// are we currently scrolling forward?
				if (scrollForward)
				{
					// check for the end of the scroll
					scrollOffset -= numScrolls;
					// Stops when the right edge passes the clip edge, e.g. width 92 and text 150
					// clamp the offset at -58.
					if (scrollOffset + labelBounds.width < width)
					{
						scrollForward = false;
						scrollOffset = width - labelBounds.width;

						// pause the scroller
						paused = true;
						elapsed = 0L;
					}
				}
				else
				{
					// check for the end of the scroll
					scrollOffset += numScrolls;
					// Backward travel past the start clamps to 0 and turns forward.
					if (scrollOffset > 0)
					{
						scrollForward = true;
						scrollOffset = 0;

						// pause the scroller
						paused = true;
						elapsed = 0L;
					}
				}

				updateState();
			}
			else
			{
				elapsed += dt;

				// pause between scrolls
				if (elapsed > 300L)
				{
					elapsed = 0L;
					paused = false;
				}
			}
		}
	}

	public final void setSize(int width, int height)
	{
		scrollOffset = 0;
		scrolling = false;
		scrollForward = true;
		paused = true;
		elapsed = 0L;

		// Height is the font height plus ascent plus descent.
		labelBounds = new Rect(theme.left, theme.top, labelRenderer.stringWidth(text), labelRenderer.getHeight() + labelRenderer.getAscent() + labelRenderer.getDescent());

		bounds.width = width;

		if (0 > labelBounds.height)
		{
			bounds.height = 0;
			labelBounds.y = theme.top + (0 - labelBounds.height) / 2;
		}
		else
		{
			bounds.height = labelBounds.height + theme.top + theme.bottom;
			halfHeight = bounds.height / 2;
		}

		clipBounds = theme.inset(0, 0, bounds.width, bounds.height);

		originX = theme.left;

		// Short text is placed by alignment; centred example: clip width 92, text 60 gives x =
		// left + 16. Without HCENTER or RIGHT it stays at theme.left.
		if (labelBounds.width <= clipBounds.width)
		{
			if ((alignment & Graphics.HCENTER) != 0)
			{
				labelBounds.x = theme.left + (clipBounds.width - labelBounds.width) / 2;
			}
			else if ((alignment & Graphics.RIGHT) != 0)
			{
				labelBounds.x = bounds.width - labelBounds.width - theme.right - 1;
			}
		}
		else
		{
			// Text too wide is forced to left alignment and scrolled instead.
			scrolling = true;
			alignment = Graphics.LEFT;
		}
	}
}
