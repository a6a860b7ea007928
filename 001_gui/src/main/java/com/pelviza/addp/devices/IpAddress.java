package com.pelviza.addp.devices;

/**
 * An IPv4 address as ADDP carries it (4 bytes), shown in dotted form.
 */
public class IpAddress {

	private final byte[] address;

	/**
	 * Creates an address from its dotted form.
	 * 
	 * @param dotted The address, e.g. "192.168.1.10".
	 * @throws IllegalArgumentException if the text is no dotted IPv4 address.
	 */
	public IpAddress(String dotted) {
		String[] parts = dotted.trim().split("\\."); //$NON-NLS-1$
		if (parts.length != 4)
			throw new IllegalArgumentException("Not an IPv4 address: " + dotted); //$NON-NLS-1$
		address = new byte[4];
		for (int i = 0; i < 4; i++) {
			int value = Integer.parseInt(parts[i]);
			if (value < 0 || value > 255)
				throw new IllegalArgumentException("Not an IPv4 address: " + dotted); //$NON-NLS-1$
			address[i] = (byte) value;
		}
	}

	/**
	 * Creates an address from its 4 bytes.
	 * 
	 * @param address The address bytes.
	 */
	public IpAddress(byte[] address) {
		if (address == null || address.length != 4)
			throw new IllegalArgumentException("An IPv4 address has 4 bytes"); //$NON-NLS-1$
		this.address = address.clone();
	}

	@Override
	public String toString() {
		return (address[0] & 0xff) + "." + (address[1] & 0xff) + "." + (address[2] & 0xff) + "." + (address[3] & 0xff); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
