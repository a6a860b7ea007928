package com.pelviza.addp.net.message;

import com.pelviza.addp.devices.Device;
import com.pelviza.addp.devices.MagicCookie;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An ADDP packet: magic cookie (4 bytes) | opcode (2 bytes) | payload length (2 bytes) | payload,
 * numbers in network byte order.
 */
public class AddpMessage {

	/** Size of the header before the payload. */
	public static final int HEADER_LENGTH = 8;

	private MagicCookie mCookie = MagicCookie.DIGI;
	private MessageType type;
	private AddpMessageData data;

	/**
	 * Creates an empty message.
	 */
	public AddpMessage() {
	}

	public void setType(MessageType type) {
		this.type = type;
	}

	public MessageType getType() {
		return type;
	}

	public void setData(AddpMessageData data) {
		this.data = data;
	}

	public AddpMessageData getData() {
		return data;
	}

	public void setMCookie(MagicCookie mCookie) {
		this.mCookie = mCookie;
	}

	public MagicCookie getMCookie() {
		return mCookie;
	}

	/**
	 * Encodes this message.
	 * 
	 * @return The packet bytes.
	 */
	public byte[] toByteArray() {
		byte[] payload = data == null ? new byte[0] : data.toByteArray();
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_LENGTH + payload.length);
		buffer.put(mCookie.getBytes());
		buffer.putShort((short) type.intValue());
		buffer.putShort((short) payload.length);
		buffer.put(payload);
		return buffer.array();
	}

	/**
	 * Decodes a packet.
	 * 
	 * @param raw The packet bytes.
	 * @return The message.
	 * @throws MalformedAddpMessage if the packet is no ADDP message.
	 */
	public static AddpMessage parseRawAddpMessage(byte[] raw) throws MalformedAddpMessage {
		if (raw == null || raw.length < HEADER_LENGTH)
			throw new MalformedAddpMessage("Packet shorter than the ADDP header"); //$NON-NLS-1$
		MagicCookie cookie = MagicCookie.fromPacket(raw);
		if (cookie == null)
			throw new MalformedAddpMessage("Unknown magic cookie"); //$NON-NLS-1$
		ByteBuffer buffer = ByteBuffer.wrap(raw);
		MessageType type = MessageType.fromInt(buffer.getShort(4) & 0xffff);
		if (type == null)
			throw new MalformedAddpMessage("Unknown message type " + (buffer.getShort(4) & 0xffff)); //$NON-NLS-1$
		if ((buffer.getShort(6) & 0xffff) != raw.length - HEADER_LENGTH)
			throw new MalformedAddpMessage("Payload length does not match the packet"); //$NON-NLS-1$
		AddpMessage message = new AddpMessage();
		message.setMCookie(cookie);
		message.setType(type);
		message.setData(AddpMessageData.parse(type, Arrays.copyOfRange(raw, HEADER_LENGTH, raw.length)));
		return message;
	}

	/**
	 * Returns the device that sent this reply.
	 * 
	 * @return The device.
	 */
	public Device getDevice() {
		return new Device(this);
	}

	/**
	 * Returns the payload bytes.
	 * 
	 * @return The payload, {@code null} if the message has none.
	 */
	public byte[] getPayload() {
		return data == null ? null : data.toByteArray();
	}

	/**
	 * Returns the result message of a reply (e.g. "Authentication Failure").
	 * 
	 * @return The result message, {@code null} if the message has none.
	 */
	public String getMessage() {
		byte[] message = data == null ? null : data.getData(DataType.RESULTMSG);
		return message == null ? null : new String(message, StandardCharsets.UTF_8);
	}
}
