package jonelo.jacksum.algorithm;

/**
 * Replacement for the checksum library's CRC-8, which no registry serves: the members
 * com.pelviza.workbench.mci calls. Polynomial 0x07, initial value 0, no reflection, no final XOR.
 */
public class Crc8 {

	private int value;

	/**
	 * Starts a new checksum.
	 */
	public void reset() {
		value = 0;
	}

	/**
	 * Adds the given bytes to the checksum.
	 * 
	 * @param bytes The bytes to add.
	 */
	public void update(byte[] bytes) {
		for (byte b : bytes) {
			value ^= b & 0xFF;
			for (int i = 0; i < 8; i++)
				value = (value & 0x80) != 0 ? ((value << 1) ^ 0x07) & 0xFF : (value << 1) & 0xFF;
		}
	}

	/**
	 * Returns the checksum.
	 * 
	 * @return The one byte of the CRC-8 value.
	 */
	public byte[] getByteArray() {
		return new byte[] {(byte)value};
	}
}
