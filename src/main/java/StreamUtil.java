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
        // This loop relies on skip eventually advancing. A stream that keeps returning 0 here
        // would spin forever.
        while( skipped < amount )
            skipped += is.skip( amount - skipped );

        return skipped;
    }
}
