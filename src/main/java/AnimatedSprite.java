/*
 * Reads a count and then six big-endian ints per frame from a stream, keeps that table, and packs
 * each frame's source position and anchor offsets into one long. An identity play order maps
 * frameIndex to a frame. Changing the index copies that frame's size into the inherited bounds.
 * Painting draws the sheet patch shifted back by the anchor.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each frame is six ints: source x, source y, two values copied into the inherited frameWidth and
 * frameHeight, and two values subtracted from drawX and drawY when painting.
 */
public class AnimatedSprite extends Bounds {
    private Image sheet;
    protected int[][] frames;
    protected int[] order;
    protected int frameIndex;
    private int[] packedHigh;
    private int[] packedLow;
    protected long[] packedFrames;

    public AnimatedSprite(Image sheet, InputStream stream) throws IOException {
        this.sheet = sheet;
        DataInputStream dataStream = new DataInputStream(stream);
        // A negative count throws NegativeArraySizeException, and a stream that ends early throws
        // EOFException.
        int count = dataStream.readInt();
        int[][] frameData = new int[count][6];

        for (int index = 0; index < count; index++) {
            int[] frame = frameData[index];

            for (int j = 0; j < 6; j++) {
                frame[j] = dataStream.readInt();
            }
        }

        frames = frameData;
        // Sets frameIndex to 0 and applies frame 0's size, so a count of zero throws here when it
        // indexes the empty order array.
        resetOrder(null);
        packFrames();
    }

    // Packs each frame as: source x (16 bits), source y (16 bits), anchor x (16 bits), anchor y (16 bits).
    private void packFrames() {
        packedHigh = new int[frames.length];
        packedLow = new int[frames.length];
        packedFrames = new long[frames.length];

        for (int i = 0; i < frames.length; ++i) {
            int[] frame = frames[i];
            packedHigh[i] = frame[0] << 16 | frame[1];
            // Anchor values are masked to 16 bits and paint restores their sign: an anchor x of -3
            // is stored as 0xfffd, and low >> 16 gives back -3.
            packedLow[i] = frame[4] << 16 | frame[5] & 0xffff;
            packedFrames[i] = (long)frame[0] << 48 | (long)frame[1] << 32 | (frame[4] & 0xffffL) << 16 | frame[5] & 65535L;
        }

    }

    public void paint(Graphics graphics) {
        long packed = this.packedFrames[this.order[this.frameIndex]];
        int high = (int)(packed >>> 32);
        int low = (int)packed;
        // Source x is the upper half of high and source y its lower half. (short)low sign-extends
        // anchor y, so -2 stored as 0xfffe makes drawY - (-2), moving the patch 2 pixels down.
        ImageUtil.drawPatch(graphics, this.sheet, high >>> 16, high & 0xffff, super.frameWidth, super.frameHeight, super.drawX - (low >> 16), super.drawY - (short)low, 0);
    }

    public void paintFrame(Graphics graphics) {
        long packed = this.packedFrames[this.order[this.frameIndex]];
        int high = (int)(packed >>> 32);
        int low = (int)packed;
        // Draws exactly as paint does.
        ImageUtil.drawPatch(graphics, this.sheet, high >>> 16, high & 0xffff, super.frameWidth, super.frameHeight, super.drawX - (low >> 16), super.drawY - (short)low, 0);
    }

    private void applyFrameSize() {
        int[] frame = this.frames[this.order[this.frameIndex]];
        super.frameWidth = frame[2];
        super.frameHeight = frame[3];
    }

    public final void setFrameIndex(int index) {
        // Setting the current index again returns early, so the size is not reapplied.
        if (index != frameIndex) {
            if (index >= 0 && index < order.length) {
                frameIndex = index;
                applyFrameSize();
            } else {
                throw new IndexOutOfBoundsException("Index: " + index);
            }
        }
    }

    private void resetOrder(int[] order) {
        this.order = new int[frames.length];

        // The array index on the left is taken before i++ runs, so each slot gets its own index
        // and order becomes 0, 1, 2 and so on.
        for (int i = 0; i < this.order.length; this.order[i] = i++) {
            ;
        }

        frameIndex = 0;
        applyFrameSize();
    }

    public final int[][] getFrames() {
        // Returns the live table: edits change sizes on the next applyFrameSize but not the packed
        // positions that paint uses.
        return frames;
    }
}
