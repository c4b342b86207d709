/**
 * A rectangle whose fields subclasses read and write directly.
 */
public class Bounds
{
    protected int x = 0, y = 0, width = 0, height = 0;

    protected Bounds()
    {
    }

    public final int getY()
    {
        return y;
    }
    public final void setSize( int width, int height )
    {
        this.width = width;
        this.height = height;
    }
}
