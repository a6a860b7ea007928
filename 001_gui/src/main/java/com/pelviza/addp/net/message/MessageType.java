package com.pelviza.addp.net.message;

/**
 * ADDP operations (the 2 byte opcode of the header). A request's payload is its fields in the
 * fixed order of {@link #getLayout()}; a reply's payload is a list of tag | length | value fields.
 */
public enum MessageType {
	/** Discovery: MAC (the broadcast MAC asks every device). */
	CONF(0x0001, DataType.MACADDRESS),
	CONF_REPLY(0x0002),
	/** Restart: MAC | password length | password. */
	REBOOT(0x0005, DataType.MACADDRESS, DataType.PASSWORDLEN, DataType.PASSWORD),
	REBOOT_REPLY(0x0006),
	/** Cloud (EDP) connection: enabled | URL length | URL | MAC | password length | password. */
	EDP(0x000D, DataType.EDP_ENABLED, DataType.EDP_URL_LEN, DataType.EDP_URL, DataType.MACADDRESS,
			DataType.PASSWORDLEN, DataType.PASSWORD),
	EDP_REPLY(0x000E);

	private final int value;
	private final DataType[] layout;

	private MessageType(int value, DataType... layout) {
		this.value = value;
		this.layout = layout.length == 0 ? null : layout;
	}

	/**
	 * Returns the opcode of this message type.
	 * 
	 * @return The opcode.
	 */
	public int intValue() {
		return value;
	}

	/**
	 * Returns the fields of a request in their order, {@code null} for a reply.
	 * 
	 * @return The request layout.
	 */
	public DataType[] getLayout() {
		return layout == null ? null : layout.clone();
	}

	/**
	 * Returns the type of the reply to this request (the opcode that follows it).
	 * 
	 * @return The reply type, {@code null} if this is a reply.
	 */
	public MessageType getReply() {
		return layout == null ? null : fromInt(value + 1);
	}

	/**
	 * Returns the message type with the given opcode.
	 * 
	 * @param value The opcode.
	 * @return The type, {@code null} if the opcode is unknown.
	 */
	public static MessageType fromInt(int value) {
		for (MessageType type : values()) {
			if (type.value == value)
				return type;
		}
		return null;
	}
}
