/*
 * Groups static helpers for LCDUI drawing, RGB colour arithmetic and in-place editing of PNG
 * bytes. drawPatch and drawRotated copy a rectangle of an image or ARGB array to a Graphics, and
 * drawRotated rotates and scales it by 16.16 fixed-point inverse mapping. The PNG helpers use
 * findChunk to locate the PLTE or tRNS chunk by walking chunk headers after the signature. They
 * then read or rewrite that chunk's data and recompute its CRC where bytes change.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  Static util functions for Images
 */
public final class ImageUtil
{

    /**
     * Four-byte chunk type names that findChunk compares byte by byte; the static block fills them
     * in.
     */
    private static byte[] trnsType;

    private static byte[] plteType;

    public static final void drawPatch(Graphics g, Image img, int patch_x, int patch_y, int patch_w, int patch_h, int x,
	    int y, int alignment)
    {
	// Empty or negative patches draw nothing, which lets callers pass a trimmed tile of zero
	// width.
	if ((patch_w <= 0) || (patch_h <= 0))
	{
	    return;
	}
	try
	{

	    // TOP|LEFT needs no shift, like 0.
	    if ((alignment == 0) || (alignment == (Graphics.TOP | Graphics.LEFT)))
	    {
		// standardalignment
	    }
	    else
	    {
		// RIGHT and HCENTER shift x left; BOTTOM and VCENTER shift y up.
		if ((alignment & Graphics.RIGHT) != 0)
		{
		    x -= patch_w;
		}
		else if ((alignment & Graphics.HCENTER) != 0)
		{
		    x -= patch_w / 2;
		}

		if ((alignment & Graphics.BOTTOM) != 0)
		{
		    y -= patch_h;
		}
		else if ((alignment & Graphics.VCENTER) != 0)
		{
		    y -= patch_h / 2;
		}
	    }

	    // Transform 0 copies the region unrotated, and anchor 0 places it with its top-left at the
	    // shifted x, y.
	    g.drawRegion(img, patch_x, patch_y, patch_w, patch_h, 0, x, y, 0);
	}

	catch (IllegalArgumentException e)
	{
	    // The rethrown message carries the image size and the requested region, and it takes the
	    // place of the caught exception.
	    throw new IllegalArgumentException("GU " + img.getWidth() + "x" + img.getHeight() + " " + patch_x + ":" + patch_y
		    + " " + patch_w + "x" + patch_h);
	}
    }

    /**
     * Returns the offset of the first chunk whose type matches name, or -1; the offset points at
     * the chunk's 4-byte big-endian length field. Scanning starts at 8 to skip the PNG signature.
     * Each chunk spans 4 length bytes, 4 type bytes, len data bytes and 4 CRC bytes, hence the
     * step of len + 12.
     */
    private static int findChunk(byte[] data, byte[] name)
    {
	boolean match = false;
	int i = 8;
	int len = 0, off;
	while (i + 8 < data.length)
	{
	    off = i;
	    len = ((data[off++] & 0xFF) << 24 | (data[off++] & 0xFF) << 16 | (data[off++] & 0xFF) << 8 | (data[off++] & 0xFF));
	    match = true;
	    // the chunk type follows the 4 length bytes
	    for (int j = 0, off2 = off; match && j < name.length; j++, off2++)
	    {
		match = match ? data[off2] == name[j] : false;
	    }
	    if (match)
	    {
		return i;
	    }

	    i += len + 12;
	}

	return -1;
    }

    public static final int[] readPalette(byte[] img)
    {
	// Entries are packed as 0xRRGGBB from consecutive byte triples, so a PLTE length of 6 yields 2
	// entries. Returns null when the chunk is absent.
	int chunkPos = findChunk(img, ImageUtil.plteType);
	if (chunkPos < 0)
	{
	    return null;
	}

	int off = chunkPos;
	int length = (img[off++] & 0xFF) << 24 | (img[off++] & 0xFF) << 16 | (img[off++] & 0xFF) << 8 | (img[off++] & 0xFF);
	int[] result = new int[length / 3];
	off = chunkPos + 8;
	for (int i = 0; i < result.length; i++)
	{
	    result[i] = (img[off++] & 0xFF) << 16 | (img[off++] & 0xFF) << 8 | (img[off++] & 0xFF);
	}

	return result;
    }

    public static final boolean writePalette(int[] newpal, byte[] img)
    {
	int chunkPos = findChunk(img, ImageUtil.plteType);
	if (chunkPos < 0)
	{
	    return false;
	}

	int off = chunkPos;
	int length = (img[off++] & 0xFF) << 24 | (img[off++] & 0xFF) << 16 | (img[off++] & 0xFF) << 8 | (img[off++] & 0xFF);
	// The new palette must have exactly as many entries as the chunk, because bytes are
	// overwritten in place and the chunk is not resized.
	if (newpal.length != length / 3)
	{
	    return false;
	}
	off = chunkPos + 8;
	for (int i = 0; i < newpal.length; i++)
	{
	    img[off++] = (byte) (newpal[i] >>> 16);
	    img[off++] = (byte) (newpal[i] >>> 8);
	    img[off++] = (byte) (newpal[i]);
	}

	// The PNG chunk CRC covers the type and data bytes, so it starts after the length field, spans
	// length + 4 bytes and is stored right after the data. Signed and unsigned shifts give the
	// same low byte once cast.
	int crc = Crc32.crc32(img, chunkPos + 4, length + 4);
	off = chunkPos + 8 + length;
	img[off++] = (byte) (crc >>> 24);
	img[off++] = (byte) (crc >> 16);
	img[off++] = (byte) (crc >> 8);
	img[off] = (byte) (crc);

	return true;
    }

    /**
     * Palette entries whose alpha byte is 0 are made unique so the tRNS alpha hits only that index;
     * alpha becomes the new tRNS data.
     */
    public static final byte[] replacePalette(byte[] img, byte[] alpha)
    {

	// img must contain a PLTE chunk, and alpha must be no longer than the palette, because
	// palette[i] is read for each alpha index.
	int[] palette = ImageUtil.readPalette(img);
	int i, j, paletteColor;
	boolean foundflag = false;

	// A fully transparent entry that equals another entry's colour is decremented until no other
	// entry matches, wrapping from 0 to 0xFFFFFF. Setting j = -1 restarts the scan after each
	// change. Example: a palette of 0x10, 0x10, 0x0F with alpha[0] == 0 turns entry 0 into 0x0F,
	// then 0x0E.
	for (i = 0; i < alpha.length; i++)
	{
	    if (alpha[i] == 0)
	    {
		paletteColor = palette[i];
		for (j = 0; j < palette.length; j++)
		{
		    if (j != i)
		    {
			if (paletteColor == palette[j])
			{
			    foundflag = true;
			    paletteColor--;
			    if (paletteColor < 0)
			    {
				paletteColor = 0xFFFFFF;
			    }
			    palette[i] = paletteColor;
			    j = -1;
			}
		    }
		}
	    }
	}

	if (foundflag)
	{
	    // img is modified in place here, so its palette stays changed even if no tRNS chunk is
	    // found below and null is returned.
	    ImageUtil.writePalette(palette, img);
	}

	int chunkPos = ImageUtil.findChunk(img, ImageUtil.trnsType);
	if (chunkPos < 0)
	{
	    return null;
	}

	int off = chunkPos;
	int oldlen = (img[off++] & 0xFF) << 24 | (img[off++] & 0xFF) << 16 | (img[off++] & 0xFF) << 8 | (img[off++] & 0xFF);
	// The result grows or shrinks by the change in tRNS length; an old length of 2 with 4 alpha
	// bytes makes it 2 bytes longer. Everything up to the old chunk's data is copied, then the
	// length, data and CRC are rewritten.
	byte[] result = new byte[img.length + (alpha.length - oldlen)];
	System.arraycopy(img, 0, result, 0, chunkPos + 8);

	result[chunkPos] = (byte) (alpha.length >>> 24);
	result[chunkPos + 1] = (byte) (alpha.length >>> 16);
	result[chunkPos + 2] = (byte) (alpha.length >>> 8);
	result[chunkPos + 3] = (byte) alpha.length;

	for (i = 0; i < alpha.length; i++)
	{
	    result[chunkPos + 8 + i] = alpha[i];
	}

	int crc = Crc32.crc32(result, chunkPos + 4, 4 + alpha.length);
	int newCrcPos = chunkPos + 8 + alpha.length;

	result[newCrcPos] = (byte) (crc >>> 24);
	result[newCrcPos + 1] = (byte) (crc >>> 16);
	result[newCrcPos + 2] = (byte) (crc >>> 8);
	result[newCrcPos + 3] = (byte) crc;

	// Copies every byte after the old chunk's CRC, which is the remaining chunks, behind the new
	// CRC.
	System.arraycopy(img, chunkPos + 8 + oldlen + 4, result, newCrcPos + 4, img.length - (chunkPos + 8 + oldlen + 4));

	return result;
    }

    public static final byte[] readTransparency(byte[] img)
    {
	int chunkPos = ImageUtil.findChunk(img, ImageUtil.trnsType);
	if (chunkPos < 0)
	{
	    return null;
	}

	int off = chunkPos;
	int length = (img[off++] & 0xFF) << 24 | (img[off++] & 0xFF) << 16 | (img[off++] & 0xFF) << 8 | (img[off++] & 0xFF);

	// Returns a copy of the tRNS data bytes, or null when there is no such chunk.
	byte[] result = new byte[length];
	System.arraycopy(img, chunkPos + 8, result, 0, length);

	return result;
    }

    public static final int darkenColor(int rgb, int amount)
    {

	amount = 70;
	int r = ((rgb >> 16) & 0xFF) * amount / 100;
	int g = ((rgb >> 8) & 0xFF) * amount / 100;
	int b = (rgb & 0xFF) * amount / 100;

	return ((r << 16) + (g << 8) + b);
    }

    public static final int blendColor(int color1, int color2, int amount)
    {
	if (amount < 0)
	{
	    amount = 0;
	}
	if (amount > 100)
	{
	    amount = 100;
	}

	// amount is the percentage taken from color1, clamped to 0..100. For red values 200 and 100 at
	// amount 25, the result is (200*25 + 100*75) / 100 = 125.
	int r = (((color1 >> 16) & 0xFF) * amount + ((color2 >> 16) & 0xFF) * (100 - amount)) / 100;
	int g = (((color1 >> 8) & 0xFF) * amount + ((color2 >> 8) & 0xFF) * (100 - amount)) / 100;
	int b = ((color1 & 0xFF) * amount + (color2 & 0xFF) * (100 - amount)) / 100;

	return ((r << 16) + (g << 8) + b);
    }

    static
    {
	ImageUtil.trnsType = new byte[] { (byte) 't', (byte) 'R', (byte) 'N', (byte) 'S' };
	ImageUtil.plteType = new byte[] { (byte) 'P', (byte) 'L', (byte) 'T', (byte) 'E' };
    }

    public static final void drawGradient(Graphics g, int x, int y, int width, int height, int topColor, int bottomColor,
	    int bandHeight, int unused)
    {
	int r1 = 0;
	int g1 = 0;
	int b1 = 0;

	int r2 = 0;
	int g2 = 0;
	int b2 = 0;

	r1 = 0x12;
	g1 = 0x34;
	b1 = 0xFF;

	r2 = 0x9A;
	g2 = 0xBC;
	b2 = 0xFF;

	int viewport = height;
	int steps = 2;

	// Fills rows in bands of 2 pixels, interpolating each colour linearly from r1,g1,b1 toward
	// r2,g2,b2 by step / viewport. A height of 0 skips the loop and with it the division.
	for (int step = 0; step < viewport; step += steps)
	{
	    // step-eigenschaften berechnen
	    // und zeichnen:
	    int r = ((step * r2 + (viewport - step) * r1) / viewport);
	    int gg = ((step * g2 + (viewport - step) * g1) / viewport);
	    int b = ((step * b2 + (viewport - step) * b1) / viewport);

	    g.setColor(r << 16 | gg << 8 | b);
	    // The final band is cut to the remaining rows. A height of 5 gives bands at 0 and 2 of 2
	    // rows each and one at 4 of 1 row.
	    if (step + steps <= viewport)
	    {
		// normaler step
		g.fillRect(0, step, width, steps);
	    }
	    else
	    {
		// bei nicht genau teilbaren steps
		// existiert am ende ein rest
		g.fillRect(0, step, width, viewport - step);
	    }
	}

    }

    /**
     * Returns {{width, height}, pixels}, with the pixels in ARGB, row by row, using the image
     * width as scan length.
     */
    public static int[][] loadPixels(InputStream inpStream) throws IOException
    {
	Image img = Image.createImage(inpStream);

	int[] rgba = new int[img.getWidth() * img.getHeight()];
	img.getRGB(rgba, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());

	return new int[][] { { img.getWidth(), img.getHeight() }, rgba };
    }

    public static void drawRotated(Graphics g, int[] rgb, int scansize, int patch_x, int patch_y, int patch_w, int patch_h,
	    int dx, int dy, int x_off, int y_off, long rad, long scalex, long scaley, int[] outRgb)
    {
	// A zero scale would divide by zero below, so nothing is drawn then.
	if ((scalex != 0) && (scaley != 0))
	{
	    long negRad = -rad;
	    // Rotating by -rad maps each target pixel back to its source. The shifts by 16 treat sin,
	    // cos and both scales as 16.16 fixed point.
	    long sin = FixedMath.sin(negRad);
	    long cos = FixedMath.cos(negRad);

	    // source step per target pixel (16.16 fixed point)
	    long sinDivX = (sin << 16) / scalex;
	    long cosDivX = (cos << 16) / scalex;
	    long sinDivY = (sin << 16) / scaley;
	    long cosDivY = (cos << 16) / scaley;

	    long centerx = (long) (dx + patch_x) << 16;
	    long centery = (long) (dy + patch_y) << 16;

	    // Forward scaled terms, used only to project the patch corners and size the output box.
	    long sinScaledX = sin * scalex >> 16;
	    long cosScaledX = cos * scalex >> 16;
	    long sinScaledY = sin * scaley >> 16;
	    long cosScaledY = cos * scaley >> 16;

	    int[] cornerx =
	    { 0, patch_w, 0, patch_w };
	    int[] cornery =
	    { 0, patch_h, patch_h, 0 };

	    int minx = patch_x;
	    int miny = patch_y;
	    int maxx = patch_x + patch_w;
	    int maxy = patch_y + patch_h;

	    // bounding box of the rotated corners
	    int outMinX = 0;
	    int outMaxX = 0;
	    int outMinY = 0;
	    int outMaxY = 0;

	    for (int i = 0; i < 4; i++)
	    {
		int cx = cornerx[i] - dx;
		int cy = cornery[i] - dy;
		int px = ((int) (cosScaledX * cx - sinScaledY * cy) >> 16) + x_off;
		int py = ((int) (cosScaledY * cy + sinScaledX * cx) >> 16) + y_off;

		if (i == 0)
		{
		    outMinX = px;
		    outMaxX = px;
		    outMinY = py;
		    outMaxY = py;
		}
		else
		{
		    if (px > outMaxX)
		    {
			outMaxX = px;
		    }
		    else if (px < outMinX)
		    {
			outMinX = px;
		    }
		    if (py > outMaxY)
		    {
			outMaxY = py;
		    }
		    else if (py < outMinY)
		    {
			outMinY = py;
		    }
		}
	    }

	    // Widens the box by one pixel on each side, so outWidth and outHeight are the corner spans
	    // plus 2.
	    outMinX--;
	    outMinY--;
	    outMaxX++;
	    outMaxY++;

	    long startX = outMinX - x_off;
	    long rowCos = cosDivX * startX;
	    long rowSin = sinDivY * startX;
	    int outWidth = outMaxX - outMinX;
	    int outHeight = outMaxY - outMinY;

	    int index = -1;
	    for (int row = 0; row < outHeight; row++)
	    {
		long ry = row + outMinY - y_off;
		// Source coordinates for the row's first pixel. Each step right then adds cosDivX to x and
		// subtracts sinDivY from y.
		long srcx = rowCos + sinDivX * ry + centerx;
		long srcy = cosDivY * ry - rowSin + centery;

		for (int col = 0; col < outWidth; col++)
		{
		    // index runs row-major through outRgb with outWidth as the row length, which is the
		    // scan length drawRGB gets below.
		    index++;
		    int x = (int) (srcx >> 16);
		    int y;
		    // Target pixels whose source falls outside the patch are left transparent (0); outRgb
		    // must hold outWidth * outHeight ints.
		    outRgb[index] = (x >= minx) && (x < maxx) && ((y = (int) (srcy >> 16)) >= miny) && (y < maxy) ? rgb[y
			    * scansize + x] : 0;
		    srcx += cosDivX;
		    srcy -= sinDivY;
		}
	    }

	    int drawWidth = outWidth;
	    int drawHeight = outHeight;
	    int offset = 0;

	    int translateX = g.getTranslateX();
	    int translateY = g.getTranslateY();
	    int drawX = outMinX + translateX;
	    int drawY = outMinY + translateY;

	    // Boxes lying wholly left of or above the device origin are dropped.
	    if ((drawX <= -drawWidth) || (drawY <= -drawHeight))
	    {
		return;
	    }

	    // Columns and rows before the origin are cut by moving offset into outRgb. Example: drawX
	    // = -3 with width 10 gives offset 3, width 7 and drawX 0, and drawY = -2 then adds 2 *
	    // outWidth.
	    if (drawX < 0)
	    {
		offset = 0 - drawX;
		drawWidth += drawX;
		drawX = 0;
	    }

	    if (drawY < 0)
	    {
		offset -= outWidth * drawY;
		drawHeight += drawY;
		drawY = 0;
	    }

	    // Cut at the right and bottom of the clip too: the host's drawRGB throws for pixels past
	    // the edge of the image it draws into.
	    int clipRight = g.getClipX() + g.getClipWidth() + translateX;
	    int clipBottom = g.getClipY() + g.getClipHeight() + translateY;
	    if (drawX + drawWidth > clipRight)
	    {
		drawWidth = clipRight - drawX;
	    }
	    if (drawY + drawHeight > clipBottom)
	    {
		drawHeight = clipBottom - drawY;
	    }
	    if ((drawWidth <= 0) || (drawHeight <= 0))
	    {
		return;
	    }

	    // drawX and drawY already include the translation, so it is removed for the call and
	    // restored after.
	    g.translate(-translateX, -translateY);
	    g.drawRGB(outRgb, offset, outWidth, drawX, drawY, drawWidth, drawHeight, true);
	    g.translate(translateX, translateY);
	}
    }

}
