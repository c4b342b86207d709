import java.io.IOException;
import java.io.InputStream;

public final class StreamUtil
{
    public static void readFully( final InputStream is, final byte[] buffer ) throws IOException
    {
        final int len = buffer.length;
        // Stops when the buffer is full or at end of stream. An early end leaves the rest of the
        // buffer unchanged and is not reported.
        for( int n = 0, r; n != len && ( r = is.read( buffer, n, len - n ) ) >= 0; n += r )
        {
        }
    }

    public static long skipFully( final InputStream is, long amount ) throws IOException
    {
        long skipped = 0;
        // A skip of 0 is checked with a read: at the end of the stream the loop stops, and what
        // was skipped is returned.
        while( skipped < amount )
        {
            final long n = is.skip( amount - skipped );
            if( n <= 0 && is.read() < 0 )
                break;
            skipped += n > 0 ? n : 1;
        }

        return skipped;
    }
}
