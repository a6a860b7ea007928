package com.pelviza.addp.devices;

/**
 * A device's 6 byte hardware address, shown as "00:40:9D:12:34:56".
 */
public class MacAddress {

	private final byte[] hwaddress;

	/**
	 * Creates a MAC address from its 6 bytes.
	 * 
	 * @param hwaddress The address bytes.
	 */
	public MacAddress(byte[] hwaddress) {
		if (hwaddress == null || hwaddress.length != 6)
			throw new IllegalArgumentException("A MAC address has 6 bytes"); //$NON-NLS-1$
		this.hwaddress = hwaddress.clone();
	}

	/**
	 * Returns the 6 bytes of this address.
	 * 
	 * @return The address bytes.
	 */
	public byte[] getHwaddress() {
		return hwaddress.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hwaddress.length; i++) {
			if (i > 0)
				sb.append(':');
			sb.append(String.format("%02X", hwaddress[i] & 0xff)); //$NON-NLS-1$
		}
		return sb.toString();
	}
}
