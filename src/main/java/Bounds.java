/**
 * A sprite's frame size and draw position, whose fields subclasses read and write directly.
 */
public class Bounds
{
    protected int frameHeight = 0, frameWidth = 0, drawX = 0, drawY = 0;

    protected Bounds()
    {
    }

    public final int getFrameWidth()
    {
        return frameWidth;
    }
    public final void setPosition( int drawX, int drawY )
    {
        this.drawX = drawX;
        this.drawY = drawY;
    }
}
