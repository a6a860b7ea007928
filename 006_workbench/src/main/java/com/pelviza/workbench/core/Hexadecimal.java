package com.pelviza.workbench.core;

/**
 * Conversions between 32-bit values and their unsigned hexadecimal text, without the "0x"
 * prefix, as addresses and words are exchanged with a target.
 */
public class Hexadecimal {

	/**
	 * Returns the unsigned hexadecimal text of a value, e.g. -1 gives "ffffffff".
	 * 
	 * @param value
	 *            The value to convert.
	 * 
	 * @return The hexadecimal text, without prefix.
	 */
	public static String valueOf(int value) {
		return Integer.toHexString(value);
	}

	/**
	 * Parses unsigned 32-bit hexadecimal text, e.g. "A0902074".
	 * 
	 * @param value
	 *            The hexadecimal text, without prefix.
	 * 
	 * @return The value; text above 7FFFFFFF gives a negative int.
	 * 
	 * @throws NumberFormatException
	 *             If the text is no hexadecimal number of at most 32 bits.
	 */
	public static int parseInt(String value) {
		return Integer.parseUnsignedInt(value.trim(), 16);
	}
}
