/*
 * Draws one frame of an animated sprite from a pixel array, rotated and scaled at paint time. The
 * constructor lets the superclass read the frame descriptor, loads the pixels and grows a scratch
 * buffer to fit the largest frame at the maximum scale. setRotation and setScale only store
 * values. paint reads them, unpacks the current frame's source position and anchor, and passes all
 * of it to ImageUtil.drawRotated.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class AnimatedFrames extends AnimatedSprite
{
    private int[][] imageData;
    /**
     * Static, so all instances share one buffer; it only grows, to the largest size any
     * constructor needed.
     */
    private static int[] scratchBuffer = new int[ 0 ];
    private int imageWidth;
    private long rotation, scaleX = 65536L, scaleY = 65536L, max = 65536L;

    public AnimatedFrames( InputStream data, InputStream descriptor, long maxScale ) throws IOException
    {
        super( null, descriptor );
        max = maxScale;
        // Runs after max is set, so a maxScale below 1.0 in 16.16 clamps the starting scale down
        // to it.
        setScale( 65536L, 65536L );
        try
        {
            this.imageData = ImageUtil.loadPixels( data );
            imageWidth = imageData[ 0 ][ 0 ];
            int maxSqrd = 0;
            for( int i = 0; i < this.frames.length; i++ )
            {
                int dx = frames[ i ][ 2 ];
                int dy = frames[ i ][ 3 ];
                int sqrd = dx * dx + dy * dy;
                if( sqrd > maxSqrd )
                    maxSqrd = sqrd;
            }
            // scratch buffer must hold the largest frame at maximum scale
            long unit = FixedMath.sqrt( ( long ) maxSqrd << 16 );
            long size = ( ( max * unit ) >> 16 );
            // Integer part plus a margin of 3; with unit = 50 << 16 and max = 2 << 16, size is 100
            // << 16 and dim is 103.
            int dim = ( ( int ) size >> 16 ) + 3;
            if( ( dim * dim ) > scratchBuffer.length )
            {
                scratchBuffer = new int[ dim * dim ];
            }
        }
        catch( IllegalArgumentException iae )
        {
            throw iae;
        }
        catch( IOException ioe )
        {
            throw ioe;
        }
    }

    public final void paintFrame( Graphics g )
    {
        paint( g );
    }

    public final void setRotation( long value )
    {
        rotation = value;
    }

    public final void setScale( long newScaleX, long newScaleY )
    {
        // Only an upper clamp; values at or below max are stored as given.
        if( newScaleX > max )
            newScaleX = max;
        if( newScaleY > max )
            newScaleY = max;
        scaleX = newScaleX;
        scaleY = newScaleY;
    }

    public final void paint( Graphics g )
    {
        // The high 32 bits pack x and y as 16 bits each. The low 32 bits pack anchor x in the upper
        // 16 and a signed anchor y in the lower 16.
        long data = packedFrames[ order[ frameIndex ] ];
        int x = ( ( int ) ( data >>> 32 ) ) >>> 16;
        int y = ( ( int ) ( data >>> 32 ) ) & 0xffff;

        // Arithmetic shift, so anchor x is sign-extended like anchor y.
        int anchorX = ( ( int ) data ) >> 16;
        int anchorY = ( short ) ( ( int ) data );

        ImageUtil.drawRotated( g, imageData[ 1 ], imageWidth, x, y, super.frameWidth, super.frameHeight, anchorX, anchorY, super.drawX, super.drawY, rotation, scaleX, scaleY, scratchBuffer );
    }
}
