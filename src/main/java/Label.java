/*
 * A non-focusable text widget: setSize wraps the text to the theme's inner width and fits the
 * height to the lines, and paint draws the inherited box, then the lines.
 */
import javax.microedition.lcdui.Graphics;

/**********************************
 *		Label
 **********************************/
public final class Label extends Widget
{
	private String text = null;
	private Font font = null;
	private int alignment = 0;
	private String[] lines = null;

	/**
	 * A text that is not focusable, wrapped to the width it is given; '\u00ac' breaks a line.
	 */
	public Label(int x, int y, String text, Font font, int alignment)
	{
		super(x, y);
		this.text = text;
		this.font = font;
		this.alignment = alignment;
	}

	public final void setSize(int width, int height)
	{
		bounds.width = width;
		clipBounds = theme.inset(0, 0, width, height);
		lines = TextUtil.wrapText(font, text, new int[] { 0, 0, clipBounds.width, 0 }, clipBounds.width);
		// The given height only feeds the inset: 3 lines of a 10-pixel font make 30 here, plus the
		// theme's top and bottom in bounds.
		clipBounds.height = lines.length * font.getHeight();
		bounds.height = clipBounds.height + theme.top + theme.bottom;
	}

	public final void paint(Graphics g)
	{
		super.paint(g);
		TextUtil.drawLines(g, font, lines, 0, clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height, alignment, 0);
	}
}
