/*
 * Opens a named record store, creating it when missing, and returns its newest record as a data
 * stream.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreReader
{
    public static DataInputStream openRecordInput( String name )
    {
        RecordStore recordStore = null;
        DataInputStream inputStream = null;
        try
        {
            recordStore = RecordStore.openRecordStore( name, true );
            // A store with no records gets one empty record, no stream is made, and the caller
            // gets null.
            if( recordStore.getNumRecords() == 0 )
            {
                recordStore.addRecord( null, 0, 0 );
            }
            else
            {
                // Reads the record whose id equals the record count; the bytes are already in
                // memory, so the stream stays readable after the store is closed below.
                byte[] bytes = recordStore.getRecord( recordStore.getNumRecords() );
                ByteArrayInputStream byteInput = new ByteArrayInputStream( bytes );
                inputStream = new DataInputStream( byteInput );
            }
        }
        catch( Exception e )
        {
        }
        finally
        {
            if( recordStore != null )
            {
                try
                {
                    recordStore.closeRecordStore();
                }
                catch( RecordStoreException e )
                {
                }
            }

        }
        // Any exception leaves this null, so null means an empty store or a failure.
        return inputStream;
    }
}
