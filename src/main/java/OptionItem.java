/*
 * Draws and handles a single menu entry: a small icon drawn with fill calls, chosen by kind,
 * followed by a text label. It also holds a value in posY, which kind 3 toggles between 0 and 1
 * and kind 4 steps between 0 and maxSteps, telling an attached listener. Colours, the text origin,
 * the widest entry and the text anchor are static, so setColors and each setSize call change how
 * every OptionItem is placed and painted. Calling setColors and then setSize on every item in turn
 * makes the icons and labels of all items line up in one centred column.
 */
import javax.microedition.lcdui.Graphics;

public final class OptionItem extends Widget {
    /**
     * All colours and text-layout fields are static and shared by every instance; the shade
     * colours are derived from the background colours in setColors.
     */
    private static int borderColor = 0;
    private static int selectedBg = 16777215;
    private static int normalBg = 14548797;
    private static int selectedShade = 12105897;
    private static int normalShade = 10401836;
    /**
     * Shared x origin of the icon-plus-label column. Each setSize call recomputes it, so the last
     * call decides where every item paints.
     */
    private static int textX = 0;
    /**
     * Widest icon + space + label measured by any setSize call since setColors last reset it.
     */
    private static int maxTextWidth = 0;
    private int kind = 0;
    private String text = null;
    /**
     * Text anchor for drawString, also read by setSize to choose the left or right layout.
     */
    private static int anchor = 0;
    private Font font = null;
    private Font unfocusedFont = null;
    private Rect labelRect = null;
    private Rect iconRect = null;
    /**
     * Number of level steps for kind 4; cut to 3 when the icon is 7 pixels wide or less.
     */
    private int maxSteps = 5;

    public OptionItem(int x, int y, int kind, String text, Font font,
            Font unfocusedFont) {
        super(x, y);
        this.kind = kind;
        this.text = text;
        this.font = font;
        this.unfocusedFont = unfocusedFont;
        super.focusable = true;
    }

    public static final void setColors(int unusedA, int selected, int normal,
            int unusedB) {
        borderColor = 0;
        selectedBg = selected;
        normalBg = normal;
        // Each shade is the matching background darkened by ImageUtil.darkenColor with 70.
        selectedShade = ImageUtil.darkenColor(selectedBg, 70);
        normalShade = ImageUtil.darkenColor(normalBg, 70);
        textX = 0;
        maxTextWidth = 0;
        // 17 is Graphics.TOP | HCENTER. Its HCENTER bit makes the next setSize pick the
        // left-aligned layout. Before setColors has been called, anchor is 0, so setSize takes the
        // right-aligned branch instead.
        anchor = 17;
    }

    public final void setFocused(boolean focused) {
        super.setFocused(focused);
        // The overridden setState below turns both of these requests into 2 when the style's layer
        // type is 2, and into 3 otherwise.
        if (style != null && style.getLayerType() == 2) {
            setState(2);
            return;
        }
        setState(3);
    }

    public final void paint(Graphics g) {
        super.paint(g);
        // Nothing is drawn when clipTo reports false; setState still runs afterwards.
        if (super.clipBounds.clipTo(g, null, true)) {
            int border = borderColor;
            int bg = super.focused ? selectedBg : normalBg;
            int shade = super.focused ? selectedShade : normalShade;

            // Kind chooses the icon; any kind outside 1 to 6 draws only the label.
            switch (kind) {
                case 1:
                    // Icons taller than 9 pixels use a fixed 8 × 10 pixel pattern, centred
                    // horizontally and placed at the bottom of iconRect. Smaller icons are drawn
                    // by scaling to iconRect.width.
                    if (iconRect.height > 9) {
                        int ix = textX + iconRect.x + (iconRect.width - 8) / 2;
                        int iy = iconRect.y + iconRect.height - 10;
                        g.setColor(border);
                        g.fillRect(ix + 3, iy, 2, 1);
                        g.fillRect(ix + 2, iy + 1, 4, 5);
                        g.fillRect(ix + 1, iy + 2, 6, 2);
                        g.fillRect(ix + 1, iy + 6, 6, 2);
                        g.fillRect(ix, iy + 8, 8, 2);
                        g.setColor(shade);
                        g.fillRect(ix + 2, iy + 2, 4, 2);
                        g.fillRect(ix + 3, iy + 1, 2, 4);
                        g.fillRect(ix + 2, iy + 6, 4, 2);
                        g.fillRect(ix + 1, iy + 8, 6, 1);
                        g.setColor(bg);
                        g.fillRect(ix + 3, iy + 2, 2, 2);
                        g.fillRect(ix + 3, iy + 7, 2, 1);
                    } else {
                        int size = iconRect.width;
                        int ix = textX + (iconRect.width - size) / 2 + iconRect.x;
                        int iy = (iconRect.height - size) / 2 + iconRect.y;
                        g.setColor(border);
                        // The three overlapping rectangles outline a square with its corner pixels
                        // cut away; the same shape is used for kind 3.
                        g.drawRect(ix + 1, iy + 1, size - 3, size - 3);
                        g.drawRect(ix + 2, iy, size - 5, size - 1);
                        g.drawRect(ix, iy + 2, size - 1, size - 5);
                        g.setColor(bg);
                        g.fillRect(ix + 2, iy + 1, size - 4, size - 2);
                        g.fillRect(ix + 1, iy + 2, size - 2, size - 4);
                        g.setColor(border);
                        g.fillRect(ix + 2, iy + 2, 1, 2);
                        g.fillRect(ix + 4, iy + 2, 1, 2);
                        g.fillRect(ix + 3, iy + 4, 1, 1);
                    }
                    break;
                case 2: {
                    // Three cells side by side, with the middle one raised one pixel and filled
                    // with the background colour. E.g. width 10 gives cell 3 and span 9, offset
                    // (10 - 9) / 2 = 0.
                    int cell = iconRect.width / 3;
                    int span = cell * 3;
                    int ox = textX + (iconRect.width - span) / 2 + iconRect.x;
                    int oy = (iconRect.height - span) / 2 + iconRect.y;
                    g.setColor(border);
                    g.drawRect(ox, oy + 1, 0, span - 1);
                    g.drawRect(ox, oy + 1, cell - 1, cell * 2 - 1);
                    g.drawRect(ox + cell, oy, cell - 1, cell * 2 - 1);
                    g.drawRect(ox + cell * 2, oy + 1, cell - 1, cell * 2 - 1);
                    g.setColor(shade);
                    g.fillRect(ox + 1, oy + 2, cell - 1, cell * 2 - 2);
                    g.fillRect(ox + cell * 2, oy + 2, cell - 1, cell * 2 - 2);
                    g.setColor(bg);
                    g.fillRect(ox + cell, oy + 1, cell, cell * 2 - 2);
                    break;
                }
                case 3: {
                    int size = iconRect.width;
                    int ix = textX + (iconRect.width - size) / 2 + iconRect.x;
                    int iy = (iconRect.height - size) / 2 + iconRect.y;
                    g.setColor(border);
                    g.drawRect(ix + 1, iy + 1, size - 3, size - 3);
                    g.drawRect(ix + 2, iy, size - 5, size - 1);
                    g.drawRect(ix, iy + 2, size - 1, size - 5);
                    g.setColor(shade);
                    g.fillRect(ix + 2, iy + 1, size - 4, size - 2);
                    g.fillRect(ix + 1, iy + 2, size - 2, size - 4);
                    g.setColor(bg);
                    g.fillRect(ix + 2, iy + 2, size - 4, size - 4);
                    // The mark is drawn only while posY is non-zero.
                    if (super.posY > 0) {
                        // Check mark: two pixels going down, then two going up
                        g.setColor(border);
                        int inner = size - 4;
                        int pad = (size - inner) / 2;
                        int x0;
                        int dy;
                        int x1;
                        int x2;
                        int y;

                        // For size 10: inner 6, pad 2, x0 = 2 + 1 = 3. Pixels are drawn at columns
                        // 3 and 4 stepping one row down, then at columns 5 and 6 stepping one row
                        // up from the middle row.
                        if (inner > 3) {
                            x0 = pad + (inner - 4) / 2;
                            dy = 0;
                            x1 = ix + x0;
                            x2 = ix + x0 + 1;

                            for (y = iy + pad + inner / 2; x1 <= x2; dy++) {
                                g.fillRect(x1, y + dy, 1, 1);
                                x1++;
                            }

                            dy = 0;
                            x1 = ix + x0 + 2;
                            x2 = ix + x0 + 3;

                            for (y = iy + pad + inner / 2; x1 <= x2; dy--) {
                                g.fillRect(x1, y + dy, 1, 1);
                                x1++;
                            }
                        } else {
                            // Boxes with an inner area of 3 or less get a 3-pixel horizontal and a
                            // 3-pixel vertical line instead.
                            g.fillRect(ix + pad, iy + pad + inner / 2, 3, 1);
                            g.fillRect(ix + pad + inner / 2, iy + pad, 1, 3);
                        }
                    }
                    break;
                }
                case 4: {
                    int step;
                    // For example, width 10, height 10 and maxSteps 5 give step 2, bar width 1 and
                    // stepH (10 - 3) / 4 = 1, so bar s is 3 + s pixels tall and all bars stand on
                    // the same bottom line.
                    int barW = (step = iconRect.width / maxSteps) > 1 ? step - 1 : 1;
                    int stepH = (iconRect.height - 3) / (maxSteps - 1);
                    int x0 = textX + iconRect.x
                            + (iconRect.width - (maxSteps * step + 1)) / 2;
                    int bottom = iconRect.y + iconRect.height;

                    // Level 0 shows only a filled square of side step + 1 at the bottom left.
                    if (super.posY == 0) {
                        g.setColor(border);
                        g.fillRect(x0, bottom - step - 1, step + 1, step + 1);
                    } else {
                        // One outlined and filled bar is drawn for each level up to posY.
                        for (int s = 0; s < super.posY; s++) {
                            g.setColor(border);
                            g.drawRect(x0 + s * step, bottom - 3 - s * stepH,
                                    barW + 1, 3 + s * stepH - 1);
                            if (s < super.posY) {
                                g.setColor(bg);
                            } else {
                                g.setColor(shade);
                            }
                            g.fillRect(x0 + s * step + 1, bottom - 3 - s * stepH + 1,
                                    barW, 3 + s * stepH - 2);
                        }
                    }
                    break;
                }
                case 5: {
                    int oddH;
                    // Height is rounded down to an odd value. For height 10: oddH 9 and count 7,
                    // so bars 1, 3, 5, 7 and 9 pixels tall are drawn centred in columns 0 to 4,
                    // and a 2-pixel column follows.
                    int count = ((oddH = iconRect.height % 2 == 0 ? iconRect.height - 1
                            : iconRect.height) - 1) / 2 + 3;
                    int x0 = textX + iconRect.x + (iconRect.width - count) / 2;
                    int top = iconRect.y + iconRect.height - oddH;
                    int bar = 0;

                    for (int s = 0; s < count - 2; s++) {
                        bar = 1 + s * 2;
                        g.setColor(border);
                        g.fillRect(x0 + s, top + (oddH - bar) / 2, 1, bar);
                        g.setColor(shade);
                        g.fillRect(x0 + s, top + (oddH - bar) / 2 + 1, 1, bar - 2);
                        g.setColor(bg);
                        // For the shortest bars these inner heights are zero or negative, and
                        // Graphics draws nothing for them.
                        g.fillRect(x0 + s, top + (oddH - bar) / 2 + 2, 1, bar - 4);
                    }

                    // bar still holds the tallest height from the loop, so the closing column
                    // matches the last bar.
                    g.setColor(border);
                    g.fillRect(x0 + count - 2, top, 2, bar);
                    g.setColor(shade);
                    g.fillRect(x0 + count - 2, top + 1, 1, bar - 2);
                    break;
                }
                case 6:
                    // Kind 6 uses the same two size cases as kind 1, with different pixel
                    // patterns.
                    if (iconRect.height > 9) {
                        int ix = textX + iconRect.x + (iconRect.width - 8) / 2;
                        int iy = iconRect.y + iconRect.height - 10;
                        g.setColor(border);
                        g.fillRect(ix + 3, iy, 2, 7);
                        g.fillRect(ix + 2, iy + 1, 4, 4);
                        g.fillRect(ix + 1, iy + 2, 6, 2);
                        g.fillRect(ix + 1, iy + 7, 6, 1);
                        g.fillRect(ix, iy + 8, 8, 2);
                        g.setColor(shade);
                        g.fillRect(ix + 2, iy + 2, 4, 2);
                        g.fillRect(ix + 3, iy + 1, 2, 4);
                        g.fillRect(ix + 1, iy + 8, 6, 1);
                        g.setColor(bg);
                        g.fillRect(ix + 3, iy + 2, 2, 2);
                    } else {
                        int size = iconRect.width;
                        int ix = textX + (iconRect.width - size) / 2 + iconRect.x;
                        int iy = (iconRect.height - size) / 2 + iconRect.y;
                        g.setColor(border);
                        g.drawRect(ix + size / 2 - 1, iy, size / 2 - 2, size / 2);
                        g.drawRect(ix + size / 2 - 2, iy + 1, size / 2, size / 2 - 2);
                        g.fillRect(ix + 2, iy + size - 3, 1, 1);
                        g.fillRect(ix + 1, iy + size - 2, size - 3, 1);
                        g.fillRect(ix, iy + size - 1, size - 1, 1);
                        g.setColor(shade);
                        g.fillRect(ix + size / 2 - 1, iy + 1, size / 2 - 1, size / 2 - 1);
                        g.setColor(bg);
                        g.fillRect(ix + size / 2 - 1, iy + 1, size / 2 - 2, size / 2 - 2);
                    }
                    break;
            }

            // When unfocusedFont is given, it is used only while the item is not focused.
            if (!super.focused && unfocusedFont != null) {
                // The label starts textX + labelRect.x from the left and is placed below the
                // font's top margin, using the shared anchor.
                unfocusedFont.drawString(g, text, textX + labelRect.x,
                        labelRect.y + unfocusedFont.getTopMargin(), anchor, 0);
            } else {
                font.drawString(g, text, textX + labelRect.x, labelRect.y + font.getTopMargin(), anchor, 0);
            }
        }

        // Under the override below, this request becomes state 3 unless the style's layer type is
        // 2.
        setState(0);
    }

    public final void setSize(int width, int unused) {
        labelRect = new Rect();
        iconRect = new Rect();
        labelRect.y = theme.top;
        labelRect.width = font.stringWidth(text);
        labelRect.height = font.getTopMargin() + font.getAscent() + font.getDescent();
        iconRect.y = theme.top + font.getIconInset();
        // The icon is square: its side is the font ascent minus the font's icon inset.
        iconRect.height = font.getAscent() - font.getIconInset();
        iconRect.width = iconRect.height;
        if (iconRect.width <= 7) {
            maxSteps = 3;
        }

        bounds.width = width;
        bounds.height = labelRect.height + theme.top + theme.bottom;
        clipBounds = theme.inset(0, 0, bounds.width, bounds.height);

        int spaceW = font.stringWidth(" ");
        int totalW;
        // maxTextWidth only grows, so after every item is sized it holds the widest entry.
        if ((totalW = iconRect.width + spaceW + labelRect.width) > maxTextWidth) {
            maxTextWidth = totalW;
        }

        // In the left layout, the icon starts at 0 and the label follows after one space width.
        // For example, a width of 51 in a clip 100 wide gives textX = left + 24. The right layout
        // mirrors this with negative offsets measured from the right edge.
        if ((anchor & Graphics.LEFT) != 0 || (anchor & Graphics.HCENTER) != 0) {
            anchor = 20;
            iconRect.x = 0;
            labelRect.x = iconRect.width + spaceW;
            textX = theme.left + (clipBounds.width - maxTextWidth) / 2;
        } else {
            anchor = 24;
            iconRect.x = -iconRect.width;
            labelRect.x = -iconRect.width - spaceW;
            textX = clipBounds.width - (clipBounds.width - maxTextWidth) / 2 - theme.right;
        }

        // Kind 4 stores its level in posY. When only three steps fit, the level is brought into 0
        // to 3 here.
        if (kind == 4) {
            // With only three steps, larger levels are rounded to 3, the top step
            int level = super.posY;
            // E.g. 2 and 4 become 3, while 0 and 1 are kept.
            super.posY = maxSteps == 3 && level > 1 ? 3 : level;
        }
    }

    public final int onKeyPress(int keys, int unused) {
        // Bit 4 lowers and bit 32 raises the level within 0 to maxSteps. Only the first matching
        // bit is acted on. Each change notifies the listener if there is one.
        if (kind == 4) {
            if ((keys & 4) != 0 && super.posY > 0) {
                super.posY--;
                if (super.listener != null) {
                    super.listener.onChanged(this);
                }
                setState(3);
                return 0;
            }

            if ((keys & 32) != 0 && super.posY < maxSteps) {
                super.posY++;
                if (super.listener != null) {
                    super.listener.onChanged(this);
                }
                setState(3);
                return 0;
            }

            if ((keys & 256) != 0 || (keys & 8192) != 0) {
                // Select bits cycle the level and wrap past the top, e.g. with maxSteps 5, level 5
                // becomes 0.
                super.posY = (super.posY + 1) % (maxSteps + 1);
                if (super.listener != null) {
                    super.listener.onChanged(this);
                }
                setState(3);
                return 0;
            }
        } else {
            // Kind 3 toggles posY between 0 and 1, even when no listener is attached.
            if (kind == 3 && ((keys & 256) != 0 || (keys & 8192) != 0)) {
                if (super.posY == 0) {
                    super.posY = 1;
                } else {
                    super.posY = 0;
                }

                if (super.listener != null) {
                    super.listener.onChanged(this);
                }
                setState(2);
                return 0;
            }

            // Any other kind reacts to select bits only by calling onActivated, and only when a
            // listener exists.
            if (((keys & 256) != 0 || (keys & 8192) != 0) && super.listener != null) {
                super.listener.onActivated(this);
                return 0;
            }
        }

        // 1 tells the caller the key was not used.
        return 1;
    }

    public final int onPointerPress(int x, int y) {
        // A tap acts as a select press only when a listener is attached.
        if (super.focusable && super.listener != null) {
            onKeyPress(256, 0);
            return 0;
        }
        return 1;
    }

    public final void setState(int state) {
        // Only two states ever reach Widget: 2 when requested or when the style's layer type is 2,
        // and 3 for every other request.
        if (style != null && style.getLayerType() == 2 || state == 2) {
            super.setState(2);
            return;
        }
        super.setState(3);
    }
}
