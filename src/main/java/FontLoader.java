import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads a Font from a .bff resource. All numbers are big-endian:
 * 8 bytes of metrics (height, line height, ascent, descent, top margin, icon inset, padding,
 * spacing); a 2-byte glyph count, then per glyph its character (2 bytes), its left edge in the
 * strip (2 bytes) and its width in the strip (1 byte); then a 4-byte length and that many bytes of
 * an indexed PNG: the glyph strip, as tall as the height. Its palette has a transparent entry and
 * runs from the outline (black) to the face (white).
 */
public final class FontLoader
{
    /**
     * The font in the PNG's own colours.
     */
    public static Font loadFont(String path)
    {
        return load(path, false, 0, 0);
    }

    /**
     * The font with each palette entry remade as the same mix of outlineColour (for black) and
     * faceColour (for white), so one file gives fonts of any two colours.
     */
    public static Font loadTintedFont(String path, int outlineColour, int faceColour)
    {
        return load(path, true, outlineColour, faceColour);
    }

    /**
     * The fonts are static fields of AlpineMain, so this never throws: a font that cannot be read
     * comes back empty, measuring every string 0 wide and drawing nothing.
     */
    private static Font load(String path, boolean tinted, int outlineColour, int faceColour)
    {
        Font font = new Font();
        try
        {
            DataInputStream in = new DataInputStream(FontLoader.class.getResourceAsStream(path));
            font.height = in.readUnsignedByte();
            font.lineHeight = in.readUnsignedByte();
            font.ascent = in.readUnsignedByte();
            font.descent = in.readUnsignedByte();
            font.topMargin = in.readUnsignedByte();
            font.iconInset = in.readUnsignedByte();
            font.padding = in.readUnsignedByte();
            font.spacing = in.readUnsignedByte();

            short[] glyphX = new short[256];
            byte[] glyphWidth = new byte[256];
            for (int c = 0; c < 256; c++)
            {
                // -1 marks a character the font lacks.
                glyphX[c] = -1;
            }
            int count = in.readUnsignedShort();
            for (int i = 0; i < count; i++)
            {
                // readChar takes two bytes; a code of 256 or more is outside the tables and
                // throws, so an empty font results.
                char c = in.readChar();
                glyphX[c] = in.readShort();
                glyphWidth[c] = in.readByte();
            }
            // Characters the font lacks take the width of '?'.
            for (int c = 0; c < 256; c++)
            {
                if (glyphX[c] < 0)
                {
                    // If '?' is itself missing, every missing character is 0 wide.
                    glyphWidth[c] = glyphWidth['?'];
                }
            }

            // The length prefix sizes the buffer the PNG is read into.
            byte[] png = new byte[in.readInt()];
            StreamUtil.readFully(in, png);
            in.close();

            if (tinted)
            {
                int[] palette = ImageUtil.readPalette(png);
                for (int i = 0; i < palette.length; i++)
                {
                    // The entry's low byte, 0 to 255, becomes a share of 0 to 100: 128 gives 50.
                    palette[i] = ImageUtil.blendColor(faceColour, outlineColour, (palette[i] & 0xFF) * 100 / 255);
                }
                ImageUtil.writePalette(palette, png);
                // The transparent entry may now share its colour with a drawn one; replacePalette
                // gives it a colour of its own again.
                png = ImageUtil.replacePalette(png, ImageUtil.readTransparency(png));
            }

            font.image = Image.createImage(png, 0, png.length);
            // The tables reach the font only once the image exists.
            font.glyphX = glyphX;
            font.glyphWidth = glyphWidth;
            return font;
        }
        catch (Exception e)
        {
            // A fresh Font, not the partly read one: every metric and width is 0.
            return new Font();
        }
    }
}
