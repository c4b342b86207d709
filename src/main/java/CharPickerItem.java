/*
 * Lets the player spell a name by moving a cursor over a 13-column letter grid, with a caption
 * above showing prefixText and the name so far, and a footer row below showing label. The name is
 * an element of a string array held by GameProgress, and every edit writes straight back into
 * values[slot]. setSize lays out the caption, grid and footer rectangles and sets charWidth, so it
 * must run before paint or onPointerPress. update advances the blink counter, paint draws the
 * three sections, and key or pointer input moves the cursor and appends or removes letters.
 */
import javax.microedition.lcdui.Graphics;

public final class CharPickerItem extends Widget {
    /**
     * Number of letter rows; cursorRow equal to rowCount means the cursor is on the footer row.
     * This and charWidth are static, so all instances share them and the last setSize call decides
     * charWidth.
     */
    private static int rowCount = 2;
    private static int charWidth = 0;
    private String label;
    private Font font;
    private int cursorCol = 0;
    private int cursorRow = 0;
    /**
     * When true, the next edit key empties the stored name before the letter is appended or
     * removed, so the first keystroke replaces the existing name instead of extending it.
     */
    public boolean freshEntry;
    private int slot;
    private String prefixText;
    private String[] values;
    private Rect captionRect;
    private Rect gridRect;
    private Rect footerRect;
    private int padding;
    /**
     * Sum of every elapsed value passed to update; paint tests one of its bits to blink the
     * cursor.
     */
    private long blinkTicks = 0L;
    private Font selectedFont;
    private Font normalFont;

    public CharPickerItem(int unused, int y, Font font, String prefixText,
            int slot, String label, int unusedFlag, Font selectedFont, Font normalFont) {
        super(-1, y);
        this.label = label;
        this.prefixText = prefixText;
        this.font = font;
        this.padding = 1;
        this.selectedFont = selectedFont;
        this.normalFont = normalFont;
        super.focusable = true;

        // A negative slot edits index 0 of the default-name array instead of a player-name entry.
        if (slot < 0) {
            this.slot = 0;
            values = GameProgress.getInstance().defaultName;
        } else {
            this.slot = slot;
            values = GameProgress.getInstance().playerNames;
        }
    }

    public final void update(long elapsed, long now) {
        super.update(elapsed, now);
        blinkTicks += elapsed;
        // Requests a repaint on every update so the blinking cursor keeps changing.
        setState(2);
    }

    public final void paint(Graphics g) {
        super.paint(g);
        FramePanel ledFrame = AlpineMain.ledFrame;

        // Each section's frame reaches 3 pixels past its rectangle on both sides and 1 pixel above
        // it.
        ledFrame.paint(g, captionRect.x - 3, captionRect.y - 1,
                captionRect.width + 6, captionRect.height + 1, 0, false);
        // The name is drawn just right of the prefix. Bit 512 of blinkTicks toggles the
        // underscore, e.g. totals 0 to 511 show none and 512 to 1023 show one.
        normalFont.drawString(g, prefixText, captionRect.x + padding + 3, captionRect.y + padding,
                Graphics.TOP | Graphics.LEFT, 0);
        // The entered text is followed by a blinking cursor
        selectedFont.drawString(g,
                new StringBuffer().append(values[slot])
                        .append((blinkTicks & 512L) != 0L ? "_" : "").toString(),
                captionRect.x + padding + 3 + normalFont.stringWidth(prefixText),
                captionRect.y + padding, Graphics.TOP | Graphics.LEFT, 0);

        ledFrame.paint(g, gridRect.x - 3, gridRect.y - 1, gridRect.width + 6,
                gridRect.height + 1, 0, false);

        // Every letter is first drawn in the normal style.
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < 13; col++) {
                drawGlyph(g, AlpineMain.normalFont, col, row);
            }
        }

        // The cursor cell is drawn again over the grid in the selected font, so it stands out from
        // the normal-style glyphs; on the footer row the footer label shows it instead.
        if (cursorRow < rowCount) {
            drawGlyph(g, selectedFont, cursorCol, cursorRow);
        }

        ledFrame.paint(g, footerRect.x - 3, footerRect.y - 1, footerRect.width + 6,
                footerRect.height + 1, 0, false);

        if (cursorRow < rowCount) {
            normalFont.drawString(g, label, footerRect.x + footerRect.width / 2,
                    footerRect.y + padding, Graphics.TOP | Graphics.HCENTER, 0);
        } else {
            selectedFont.drawString(g, label, footerRect.x + footerRect.width / 2,
                    footerRect.y + padding, Graphics.TOP | Graphics.HCENTER, 0);
        }

        setState(0);
    }

    public final int onPointerPress(int x, int y) {
        // Maps a pointer position to a grid cell, or to the footer row, kept within the grid's
        // rows and columns. charWidth is set in setSize, so setSize must run before this.
        int row = Math.max(0, Math.min(rowCount, (y - gridRect.y - padding) / font.getLineHeight()));
        // For example, with gridRect.y 20, padding 1 and line height 10, a tap at y 32 gives (32 -
        // 21) / 10 = 1 (second row), and a tap at y 45 gives 2 (the footer).
        int col = Math.max(0, Math.min(12, (x - gridRect.x - padding - 1) / charWidth));
        cursorRow = row;
        cursorCol = col;
        // Passes the select bit to onKeyPress, so a tap on a letter appends it and a tap on the
        // footer removes the last letter.
        onKeyPress(256, 0);
        return 0;
    }

    // Rows 0 and 1 hold the upper-case letters, later rows continue with lower-case ones
    private void drawGlyph(Graphics g, Font glyphFont, int col, int row) {
        // The character code comes from the cell: row 1, column 0 gives 65 + 13 = 'N', and row 2,
        // column 0 gives 71 + 26 = 'a'. Each glyph is centred in its charWidth-wide cell.
        if (row < 2) {
            glyphFont.drawString(g, new String(String.valueOf((char) (col + 65 + row * 13))),
                    gridRect.x + padding + charWidth / 2 + 1 + col * charWidth,
                    gridRect.y + padding + row * font.getLineHeight(), Graphics.TOP | Graphics.HCENTER, 0);
        } else {
            glyphFont.drawString(g, new String(String.valueOf((char) (col + 71 + row * 13))),
                    gridRect.x + padding + charWidth / 2 + 1 + col * charWidth,
                    gridRect.y + padding + row * font.getLineHeight(), Graphics.TOP | Graphics.HCENTER, 0);
        }
    }

    public final void setSize(int width, int height) {
        // For example, with charWidth 6 and padding 1, the width is 78 + 2 + 2 = 82 plus the
        // theme's left and right insets.
        charWidth = font.stringWidth("W");
        bounds.width = 13 * charWidth + 2 * padding + theme.left + theme.right + 2;
        captionRect = new Rect(theme.left, theme.top, bounds.width - theme.left - theme.right,
                font.getLineHeight() + 2 * padding);
        // The caption, grid and footer are stacked top to bottom. The caption and footer are each
        // one line plus padding tall, and the grid is rowCount lines plus padding.
        gridRect = new Rect(theme.left, theme.top + captionRect.height,
                bounds.width - theme.left - theme.right, rowCount * font.getLineHeight() + 2 * padding);
        footerRect = new Rect(theme.left, theme.top + captionRect.height + gridRect.height,
                bounds.width - theme.left - theme.right, font.getLineHeight() + 2 * padding);
        bounds.height = theme.top + captionRect.height + gridRect.height
                + footerRect.height + theme.bottom;
        clipBounds = theme.inset(0, 0, bounds.width, bounds.height);
    }

    public final int onKeyPress(int keys, int unused) {
        int result = 1;
        // Bit 2 moves the cursor up a row and wraps from the top row to the footer; bit 64 below
        // does the reverse. Returning 0 marks a key as handled and 1 as ignored.
        if ((keys & 2) != 0) {
            if (cursorRow > 0) {
                cursorRow--;
            } else {
                cursorRow = rowCount;
            }
            result = 0;
        }

        if ((keys & 64) != 0) {
            if (cursorRow < rowCount) {
                cursorRow++;
            } else {
                cursorRow = 0;
            }
            result = 0;
        }

        // Column moves apply only on letter rows and wrap between 0 and 12.
        if ((keys & 4) != 0 && cursorRow < rowCount) {
            if (cursorCol > 0) {
                cursorCol--;
            } else {
                cursorCol = 12;
            }
            result = 0;
        }

        if ((keys & 32) != 0 && cursorRow < rowCount) {
            if (cursorCol < 12) {
                cursorCol++;
            } else {
                cursorCol = 0;
            }
            result = 0;
        }

        // Any of these three bits edits the name. Bit 32768 always removes a letter, and the
        // others append the cursor's letter or, on the footer, remove one.
        if ((keys & 256) != 0 || (keys & 8192) != 0 || (keys & 32768) != 0) {
            if (freshEntry) {
                freshEntry = false;
                values[slot] = "";
            }

            if (cursorRow < rowCount && (keys & 32768) == 0) {
                // Append the selected letter; at full length the last letter is replaced
                byte[] chars;
                // At seven characters or more the array keeps the same length, so the new letter
                // overwrites the last one; e.g. a seven-letter name with 'B' selected keeps its
                // first six letters and ends in 'B'.
                if (values[slot].length() < 7) {
                    chars = new byte[values[slot].length() + 1];
                } else {
                    chars = new byte[values[slot].length()];
                }
                for (int idx = 0; idx < values[slot].length(); idx++) {
                    chars[idx] = values[slot].getBytes()[idx];
                }
                // Uses the same code as drawGlyph: 65 + column + row × 13, plus 6 on rows past the
                // first two.
                chars[chars.length - 1] = (byte) (65 + cursorCol + cursorRow * 13);
                if (cursorRow > 1) {
                    chars[chars.length - 1] += 6;
                }
                values[slot] = new String(chars);
            } else if (values[slot].length() > 0) {
                byte[] chars = new byte[values[slot].length() - 1];
                for (int idx = 0; idx < values[slot].length() - 1; idx++) {
                    chars[idx] = values[slot].getBytes()[idx];
                }
                values[slot] = new String(chars);
            }
            result = 0;
        }

        setState(2);
        return result;
    }
}
