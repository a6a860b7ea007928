package com.pelviza.addp.devices;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The 4 bytes that open every ADDP packet; a device answers the requests sent with its own cookie.
 */
public enum MagicCookie {
	DIGI("DIGI"), //$NON-NLS-1$
	NETSILICON("DVKT"); //$NON-NLS-1$

	private final byte[] bytes;

	private MagicCookie(String text) {
		this.bytes = text.getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * Returns the 4 bytes of this cookie.
	 * 
	 * @return The cookie bytes.
	 */
	public byte[] getBytes() {
		return bytes.clone();
	}

	/**
	 * Returns the cookie whose bytes open the given packet.
	 * 
	 * @param packet The raw packet.
	 * @return The cookie, {@code null} if the packet starts with none.
	 */
	public static MagicCookie fromPacket(byte[] packet) {
		for (MagicCookie cookie : values()) {
			if (packet.length >= 4 && Arrays.equals(cookie.bytes, Arrays.copyOf(packet, 4)))
				return cookie;
		}
		return null;
	}
}
