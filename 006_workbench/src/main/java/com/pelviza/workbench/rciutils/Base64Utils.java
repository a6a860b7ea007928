package com.pelviza.workbench.rciutils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 encoding of the Basic authentication credentials sent to the cloud server, handed on to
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
}
