package com.pelviza.workbench.rci.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 encoding of RCI file data and of Basic authentication credentials, handed on to
 * {@link java.util.Base64}.
 */
public class Base64Utils {

	/**
	 * Encodes the UTF-8 bytes of a string.
	 * 
	 * @param text the string to encode.
	 * @param breakLines {@code true} to break the output into MIME lines, {@code false} for one
	 *        line (as an HTTP header needs).
	 * @return the Base64 text.
	 */
	public static String encodeString(String text, boolean breakLines) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		return breakLines ? Base64.getMimeEncoder().encodeToString(bytes) : Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Encodes bytes on one line.
	 * 
	 * @param bytes the bytes to encode.
	 * @return the Base64 text.
	 */
	public static String encodeBytes(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Decodes Base64 text, skipping the line breaks and blanks an XML element may hold.
	 * 
	 * @param text the Base64 text.
	 * @return the decoded bytes.
	 */
	public static byte[] decode(String text) {
		return Base64.getMimeDecoder().decode(text.trim());
	}
}
