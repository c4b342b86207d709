/**
 *  Class to store the Size of the Insets of a Frame
 */
public final class Insets
{

    public int left = 0;

    public int right = 0;

    public int top = 0;

    public int bottom = 0;

    public Insets()
    {

    }

    /**
     * Arguments are in top, bottom, left, right order.
     */
    public Insets(int t, int b, int l, int r)
    {
	left = l;
	right = r;
	top = t;
	bottom = b;
    }

    /**
     * Only width and height are used; x and y are ignored and the rectangle starts at the inset
     * origin.
     */
    public final Rect inset(int x, int y, int width, int height)
    {
	return new Rect(0 + left, 0 + top, width - left - right, height - top - bottom);
    }
}
