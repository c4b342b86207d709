/** 
 * CRC32 calculator implementation.
 */
public final class Crc32 {
   public static final int crc32(byte[] pdata, int start, int count) {
		byte ch;
		int crc;
		crc = 0xFFFFFFFF;

		for(int i = 0; i < count; i++) {
			ch = pdata[start + i];
			// Feeds each byte in least significant bit first against the reflected polynomial, and
			// inverts the register on return.
			for(int j = 0; j < 8; j++) {
				int bit = (ch ^ crc) & 0x01;
				crc >>>= 1;
				if(bit != 0)
					crc = crc ^ 0xEDB88320;
				ch >>>= 1;
			}
		}
		return ~crc;
	}
}
