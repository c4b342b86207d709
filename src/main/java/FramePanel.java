/*
 * Draws a component's content inset by a 3-pixel border, then frames it with eight slices of one
 * image: four 5-pixel corners stamped at the panel's corners and four edge strips repeated along
 * the sides. The constructor computes the slice rectangles once from the image size, and paint
 * reuses them on every call, trimming the last edge tile to fit.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * class that draws a Panel with a Border around it
 */
public final class FramePanel extends Component
{

    private Image image = null;

    /**
     * The nine-slice rectangles of this panel's own image.
     */
    private Rect[] borderSlices = null;

    /**
     * Inset in pixels between the panel's outer bounds and the area passed to super.paint; the
     * constructor fixes it at 3.
     */
    private int border;

    public FramePanel(Component parent, Image img, int id, int alignment)
    {

	super(parent);
	this.image = img;

	this.border = 3;

	int imgw = image.getWidth();
	int imgh = image.getHeight();

	// The corners are 5x5 and the strips span what lies between them. The image must be more than
	// 10 pixels in each direction for the strips to be non-empty, because paint divides by their
	// sizes.
	borderSlices = new Rect[] { new Rect(0, 0, 5, 5), // top-left
		new Rect(5, 0, imgw - 10, 5), // top-x
		new Rect(imgw - 5, 0, 5, 5), // top-right
		new Rect(0, 5, 5, imgh - 10), // y-left
		new Rect(imgw - 5, 5, 5, imgh - 10), // y-right
		new Rect(0, imgh - 5, 5, 5), // bottom-left
		new Rect(5, imgh - 5, imgw - 10, 5), // bottom-x
		new Rect(imgw - 5, imgh - 5, 5, 5) // bottom-right
	};

    }

    public final int getLayerType()
    {
	return ((inner != null) ? inner.getLayerType() : 2);
    }

    public final void paint(Graphics g, int x, int y, int width, int height, int region, boolean focused)
    {

	// The clip uses the size as passed, because it is set before the minimums below can enlarge
	// it.
	g.setClip(x, y, width, height);

	int minwidth = 13;
	int minheight = 14;

	if (width < minwidth)
	{
	    width = minwidth;
	}
	if (height < minheight)
	{
	    height = minheight;
	}

	// Content is painted first, so the border slices drawn afterwards overlap anything it draws in
	// the outer pixels.
	super.paint(g, x + this.border, y + this.border, width - this.border - this.border, height - this.border
		- this.border, region, focused);

	Rect tilerect;

	tilerect = this.borderSlices[0];
	ImageUtil
		.drawPatch(g, this.image, tilerect.x, tilerect.y, tilerect.width, tilerect.height, x, y, Graphics.TOP | Graphics.LEFT);

	tilerect = this.borderSlices[2];
	// RIGHT and BOTTOM anchors make drawPatch shift the patch back by its own size, so x + width
	// becomes the corner's right edge.
	ImageUtil.drawPatch(g, this.image, tilerect.x, tilerect.y, tilerect.width, tilerect.height, x + width, y, Graphics.TOP
		| Graphics.RIGHT);

	tilerect = this.borderSlices[5];
	ImageUtil.drawPatch(g, this.image, tilerect.x, tilerect.y, tilerect.width, tilerect.height, x, y + height,
		Graphics.BOTTOM | Graphics.LEFT);

	tilerect = this.borderSlices[7];
	ImageUtil.drawPatch(g, this.image, tilerect.x, tilerect.y, tilerect.width, tilerect.height, x + width, y + height,
		Graphics.BOTTOM | Graphics.RIGHT);

	// The number of top and bottom tiles is the ceiling of the gap over the strip width. Example:
	// with strip width 10 and width 33, edgeLength is 23, giving 3 tiles at x+5, x+15 and x+25,
	// and the last is cut to 23 - 20 = 3 pixels.
	int edgeLength = width - this.borderSlices[0].width - this.borderSlices[2].width;
	int ntiles;
	if (edgeLength % this.borderSlices[1].width != 0)
	{
	    ntiles = edgeLength / this.borderSlices[1].width + 1;
	}
	else
	{
	    ntiles = edgeLength / this.borderSlices[1].width;
	}

	int tilewidth = 0;
	int drawx = 0;

	for (int i = 0; i < ntiles; i++)
	{
	    tilewidth = this.borderSlices[1].width;
	    drawx = x + this.borderSlices[0].width + i * tilewidth;
	    if (i == ntiles - 1)
	    {
		tilewidth = edgeLength - (drawx - x - this.borderSlices[0].width);
	    }

	    tilerect = this.borderSlices[1];
	    ImageUtil.drawPatch(g, this.image, tilerect.x, tilerect.y, tilewidth, tilerect.height, drawx, y, Graphics.TOP
		    | Graphics.LEFT);

	    tilerect = this.borderSlices[6];
	    ImageUtil.drawPatch(g, this.image, tilerect.x, tilerect.y, tilewidth, tilerect.height, drawx, y + height,
		    Graphics.BOTTOM | Graphics.LEFT);
	}

	// Tiles the left and right sides the same way, using the side strip height as the tile size.
	edgeLength = height - this.borderSlices[0].height - this.borderSlices[5].height;
	if (edgeLength % this.borderSlices[3].height != 0)
	{
	    ntiles = edgeLength / this.borderSlices[3].height + 1;
	}
	else
	{
	    ntiles = edgeLength / this.borderSlices[3].height;
	}
	int tileheight = 0;
	int drawy = 0;

	for (int i = 0; i < ntiles; i++)
	{
	    tileheight = this.borderSlices[3].height;
	    drawy = y + this.borderSlices[0].height + i * tileheight;
	    if (i == ntiles - 1)
	    {
		tileheight = edgeLength - (drawy - y - this.borderSlices[0].height);
	    }

	    tilerect = this.borderSlices[3];
	    ImageUtil.drawPatch(g, this.image, tilerect.x, tilerect.y, tilerect.width, tileheight, x, drawy, Graphics.TOP
		    | Graphics.LEFT);

	    tilerect = this.borderSlices[4];
	    ImageUtil.drawPatch(g, this.image, tilerect.x, tilerect.y, tilerect.width, tileheight, x + width, drawy, Graphics.TOP
		    | Graphics.RIGHT);

	}

    }

}
