package com.pelviza.workbench.mci.utils;

/**
 * This class provides conversions between bytes, integers, strings and their
 * hexadecimal representation. Multi-byte values are big-endian.
 *
 */
public class HexUtils {

	/**
	 * Returns the hexadecimal representation of the given byte array.
	 * 
	 * @param byteArray The byte array to represent.
	 * @return The hexadecimal string, two upper-case digits per byte.
	 */
	public static String byteArrayToHexString(byte[] byteArray) {
		StringBuilder hex = new StringBuilder();
		if (byteArray != null) {
			for (byte b : byteArray)
				hex.append(String.format("%02X", b & 0xFF));
		}
		return hex.toString();
	}

	/**
	 * Returns the unsigned value of the given byte.
	 * 
	 * @param b The byte to convert.
	 * @return The value, from 0 to 255.
	 */
	public static int byteToInt(byte b) {
		return b & 0xFF;
	}

	/**
	 * Returns the 4 bytes of the given integer.
	 * 
	 * @param value The integer to convert.
	 * @return The 4-byte array, most significant byte first.
	 */
	public static byte[] intToByteArray(int value) {
		return new byte[] {(byte)(value >>> 24), (byte)(value >>> 16), (byte)(value >>> 8), (byte)value};
	}

	/**
	 * Returns the 2 bytes of the given short.
	 * 
	 * @param value The short to convert.
	 * @return The 2-byte array, most significant byte first.
	 */
	public static byte[] shortToByteArray(short value) {
		return new byte[] {(byte)(value >>> 8), (byte)value};
	}

	/**
	 * Returns the bytes of the given string.
	 * 
	 * @param value The string to convert.
	 * @return The bytes of the string.
	 */
	public static byte[] stringToByteArray(String value) {
		return value.getBytes();
	}

	/**
	 * Returns the unsigned integer held by the given bytes, most significant
	 * byte first.
	 * 
	 * @param byteArray Zero to four bytes.
	 * @return The integer value; 0 for an empty array.
	 */
	public static int byteArrayToInt(byte[] byteArray) {
		int value = 0;
		for (byte b : byteArray)
			value = (value << 8) | (b & 0xFF);
		return value;
	}

	/**
	 * Returns the string held by the given bytes.
	 * 
	 * @param byteArray The bytes to convert.
	 * @return The string.
	 */
	public static String byteArrayToString(byte[] byteArray) {
		return new String(byteArray);
	}
}
