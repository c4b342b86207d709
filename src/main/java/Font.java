import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font: one strip image with every glyph side by side, read from a .bff by FontLoader.
 * A glyph's part of the strip is its advance wide plus padding on each side, for the outline, so
 * neighbouring glyphs overlap by twice the padding. Characters that the font lacks, and every
 * character above 255, are measured like '?' and drawn as nothing.
 */
public final class Font
{
    int height = 0;
    int lineHeight = 0;
    int ascent = 0;
    int descent = 0;
    int topMargin = 0;
    int iconInset = 0;
    int padding = 0;
    int spacing = 0;

    Image image = null;

    /**
     * Indexed by character code: the glyph's left edge in the strip, -1 if the font lacks it.
     */
    short[] glyphX = new short[256];

    /**
     * Indexed by character code: the glyph's width in the strip, its advance plus twice the
     * padding.
     */
    byte[] glyphWidth = new byte[256];

    /**
     * The line pitch, and the height of the strip: TextUtil and the lists step lines by it.
     */
    public int getHeight()
    {
        return height;
    }

    /**
     * The row pitch of a grid of single glyphs (CharPickerItem).
     */
    public int getLineHeight()
    {
        return lineHeight;
    }

    /**
     * Ascent + descent is the height, so boxes sized from them (MarqueeLabel, OptionItem) hold a
     * whole line. The split puts SoftKeyScreen's soft keys, drawn descent below the bar's padding,
     * near the middle of their bar.
     */
    public int getAscent()
    {
        return ascent;
    }

    public int getDescent()
    {
        return descent;
    }

    /**
     * Room OptionItem leaves above its text.
     */
    public int getTopMargin()
    {
        return topMargin;
    }

    /**
     * OptionItem's icon spans iconInset to ascent below the row's top, the rows of the capitals
     * and their outline in text drawn topMargin below it.
     */
    public int getIconInset()
    {
        return iconInset;
    }

    /**
     * The outline beyond the advances on each side of a string, counted once on each side of
     * every stringWidth.
     */
    public int getPadding()
    {
        return padding;
    }

    /**
     * How far two strings drawn edge to edge must overlap to look like one string (twice the
     * padding).
     */
    public int getSpacing()
    {
        return spacing;
    }

    public int stringWidth(String s)
    {
        // Padding 2 with strip widths 10 and 8 gives 4 + 6 + 4 = 14; an empty string measures
        // twice the padding.
        int width = padding + padding;
        for (int i = 0; i < s.length(); i++)
        {
            // The mask reads widths up to 255 from the signed byte.
            width += (glyphWidth[glyph(s.charAt(i))] & 0xFF) - padding - padding;
        }
        return width;
    }

    /**
     * Anchors are done by hand as ImageUtil.drawPatch does them (0 is TOP|LEFT): RIGHT and HCENTER
     * move x left by the string width or half of it, BOTTOM and VCENTER move y up by the height or
     * half of it. The last argument is unused.
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor, int unused)
    {
        if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= stringWidth(s);
        }
        else if ((anchor & Graphics.HCENTER) != 0)
        {
            // Integer halving: a 15-wide string moves 7 left.
            x -= stringWidth(s) / 2;
        }

        if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= height;
        }
        else if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= height / 2;
        }

        for (int i = 0; i < s.length(); i++)
        {
            int c = glyph(s.charAt(i));
            int width = glyphWidth[c] & 0xFF;
            // In an empty Font every width is 0, so its image, null there, is never drawn.
            if (glyphX[c] >= 0 && width > 0)
            {
                // The whole strip height is drawn, so y is the glyph's top.
                ImageUtil.drawPatch(g, image, glyphX[c], 0, width, image.getHeight(), x, y, 0);
            }
            // The pen moves by the advance only, so this glyph's outline and the next one overlap
            // by twice the padding.
            x += width - padding - padding;
        }
    }

    /**
     * Character 0 is never in the font, so it stands for every character above 255.
     */
    private static int glyph(char c)
    {
        return c < 256 ? c : 0;
    }
}
