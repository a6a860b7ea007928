package jonelo.jacksum.algorithm;

import java.util.zip.CRC32;

/**
 * Replacement for the checksum library's CRC-32, which no registry serves: the members
 * com.pelviza.workbench.mci calls, handing on to java.util.zip.CRC32.
 */
public class Crc32 {

	private final CRC32 crc = new CRC32();

	/**
	 * Starts a new checksum.
	 */
	public void reset() {
		crc.reset();
	}

	/**
	 * Adds the given bytes to the checksum.
	 * 
	 * @param bytes The bytes to add.
	 */
	public void update(byte[] bytes) {
		crc.update(bytes);
	}

	/**
	 * Returns the checksum.
	 * 
	 * @return The 4 bytes of the CRC-32 value, most significant byte first.
	 */
	public byte[] getByteArray() {
		long value = crc.getValue();
		return new byte[] {(byte)(value >>> 24), (byte)(value >>> 16), (byte)(value >>> 8), (byte)value};
	}
}
