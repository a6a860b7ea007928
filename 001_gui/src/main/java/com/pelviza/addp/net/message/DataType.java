package com.pelviza.addp.net.message;

/**
 * ADDP fields. Reply fields carry their tag; request fields are placed by position, with a fixed
 * size or, for a variable one, the length given by the 1 byte field before it.
 */
public enum DataType {
	MACADDRESS(0x01, 6),
	IPADDRESS(0x02, 4),
	SUBNETMASK(0x03, 4),
	HARDWARE(0x06, -1),
	FIRMWARE(0x08, -1),
	RESULTMSG(0x09, -1),
	RESULTFLAG(0x0A, 1),
	GATEWAY(0x0B, 4),
	DEVICENAME(0x0D, -1),
	DHCP(0x10, 1),
	PORTCOUNT(0x12, 1),
	CHALLENGE(0x1A, -1),
	// request fields
	PASSWORDLEN(-1, 1),
	PASSWORD(-1, -1),
	EDP_ENABLED(-1, 1),
	EDP_URL_LEN(-1, 1),
	EDP_URL(-1, -1);

	private final int tag;
	private final int size;

	private DataType(int tag, int size) {
		this.tag = tag;
		this.size = size;
	}

	/**
	 * Returns the tag of this field in a reply.
	 * 
	 * @return The tag, -1 for a request-only field.
	 */
	public int getTag() {
		return tag;
	}

	/**
	 * Returns the fixed size of this field.
	 * 
	 * @return The size in bytes, -1 if it varies.
	 */
	public int getSize() {
		return size;
	}

	/**
	 * Returns the reply field with the given tag.
	 * 
	 * @param tag The tag.
	 * @return The field, {@code null} if the tag is unknown.
	 */
	public static DataType fromTag(int tag) {
		for (DataType type : values()) {
			if (type.tag == tag && tag >= 0)
				return type;
		}
		return null;
	}
}
