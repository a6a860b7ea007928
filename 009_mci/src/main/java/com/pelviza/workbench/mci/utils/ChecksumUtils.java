package com.pelviza.workbench.mci.utils;

import jonelo.jacksum.algorithm.Crc32;
import jonelo.jacksum.algorithm.Crc8;

/**
 * This class provides utilities to get the checksum of a byte array.
 *
 */
public class ChecksumUtils {
	
	/**
	 * 
	 * Returns the CRC8 checksum of the given byte array.
	 * 
	 * @param byteArray The byte array where the checksum will be calculated.
	 * @return The calculated checksum from the given byte array.
	 */
	public static byte getCRC8Checksum(byte[] byteArray) {
		// A new instance per call keeps calls independent, so no CRC state carries over.
		Crc8 crc8 = new Crc8();
		
		crc8.reset();
		crc8.update(byteArray);
		
		// Only the first byte of the CRC byte array is returned.
		return ((byte)(crc8.getByteArray()[0] & 0xFF));
	}
	
	
	/**
	 * 
	 * Returns the CRC32 checksum of the given byte array.
	 * 
	 * @param byteArray The byte array where the checksum will be calculated.
	 * @return The calculated checksum from the given byte array.
	 */
	public static byte[] getCRC32Checksum(byte[] byteArray) {
		Crc32 crc32 = new Crc32();
		byte[] checksum;
		
		crc32.reset();
		crc32.update(byteArray);
		
		checksum = crc32.getByteArray();
		
		// The four CRC32 bytes come back in reverse order, so b0 b1 b2 b3 becomes b3 b2 b1 b0.
		return ByteArrayUtils.invertArray(checksum);
	}

}
