import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class AnimatedFrames extends AnimatedSprite
{
    private int[][] frames2;
    /**
     * Shared by every instance; it only ever grows.
     */
    private static int[] scratchBuffer = new int[ 0 ];
    private int frameIndex2;
    /**
     * Values are 16.16 fixed point, so 65536 is 1.0.
     */
    private long progress, position = 65536L, target = 65536L, max = 65536L;

    public AnimatedFrames( InputStream data, InputStream descriptor, long maxScale ) throws IOException
    {
        super( null, descriptor );
        max = maxScale;
        setPositionAndTarget( 65536L, 65536L );
        try
        {
            this.frames2 = ImageUtil.loadPixels( data );
            frameIndex2 = frames2[ 0 ][ 0 ];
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

    public final void setProgress( long value )
    {
        progress = value;
    }

    public final void setPositionAndTarget( long currentFactor, long targetFactor )
    {
        if( currentFactor > max )
            currentFactor = max;
        if( targetFactor > max )
            targetFactor = max;
        position = currentFactor;
        target = targetFactor;
    }

    public final void paint( Graphics g )
    {
        // The high 32 bits pack x and y as 16 bits each. The low 32 bits pack width in the upper
        // 16 and a signed height in the lower 16.
        long data = packedFrames[ order[ frameIndex ] ];
        int x = ( ( int ) ( data >>> 32 ) ) >>> 16;
        int y = ( ( int ) ( data >>> 32 ) ) & 0xffff;

        int width = ( ( int ) data ) >> 16;
        int height = ( short ) ( ( int ) data );

        ImageUtil.drawRotated( g, frames2[ 1 ], frameIndex2, x, y, super.y, super.x, width, height, super.width, super.height, progress, position, target, scratchBuffer );
    }
}
