/*
 * Checks the ADDP encoding end to end: messages are built field by field with AddpMessageData,
 * encoded with toByteArray and decoded again with parseRawAddpMessage. Requests are checked byte
 * by byte against their fixed layout, replies through the Device view of their tag, length, value
 * fields, and corrupted copies of an encoded request must raise MalformedAddpMessage.
 */
package com.pelviza.addp.net.message;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelviza.addp.devices.Device;
import com.pelviza.addp.devices.MagicCookie;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The ADDP wire rules: request layouts, reply fields, the header and malformed packets.
 */
class AddpMessageTest {

	/**
	 * Shared by requests and replies; its bytes also give the device ID expected in the reply
	 * test.
	 */
	private static final byte[] MAC = { 0x00, 0x40, (byte) 0x9D, 0x12, 0x34, 0x56 };

	/**
	 * The length bytes are taken from the string lengths, because decoding sizes EDP_URL and
	 * PASSWORD from the one-byte field just before each in the layout.
	 */
	private static AddpMessage edpRequest(String url, String password) throws MalformedAddpMessage {
		AddpMessage request = new AddpMessage();
		request.setType(MessageType.EDP);
		AddpMessageData data = new AddpMessageData(MessageType.EDP);
		data.setData(DataType.EDP_ENABLED, new byte[] { 1 });
		data.setData(DataType.EDP_URL_LEN, new byte[] { (byte) url.length() });
		data.setData(DataType.EDP_URL, url.getBytes());
		data.setData(DataType.MACADDRESS, MAC);
		data.setData(DataType.PASSWORDLEN, new byte[] { (byte) password.length() });
		data.setData(DataType.PASSWORD, password.getBytes());
		request.setData(data);
		request.setMCookie(MagicCookie.NETSILICON);
		return request;
	}

	@Test
	void requestIsItsFieldsInOrderAndParsesBack() throws Exception {
		byte[] raw = edpRequest("en://host", "pw").toByteArray();
		// header: cookie, opcode, payload length
		assertArrayEquals("DVKT".getBytes(), Arrays.copyOf(raw, 4));
		// Opcode and payload length are big-endian shorts at offsets 4 and 6, after the 4 cookie
		// bytes.
		assertEquals(MessageType.EDP.intValue(), ((raw[4] & 0xff) << 8) | (raw[5] & 0xff));
		assertEquals(raw.length - 8, ((raw[6] & 0xff) << 8) | (raw[7] & 0xff));
		byte[] payload = Arrays.copyOfRange(raw, 8, raw.length);
		assertEquals(1, payload[0]);
		assertEquals(9, payload[1]);
		assertEquals("en://host", new String(payload, 2, 9));
		assertArrayEquals(MAC, Arrays.copyOfRange(payload, 11, 17));
		assertEquals(2, payload[17]);
		assertEquals("pw", new String(payload, 18, 2));

		// Decoding reads 9 URL bytes and 2 password bytes from the length fields, so the values
		// come back unchanged.
		AddpMessage parsed = AddpMessage.parseRawAddpMessage(raw);
		assertEquals(MagicCookie.NETSILICON, parsed.getMCookie());
		assertEquals(MessageType.EDP, parsed.getType());
		assertArrayEquals("en://host".getBytes(), parsed.getData().getData(DataType.EDP_URL));
		assertArrayEquals("pw".getBytes(), parsed.getData().getData(DataType.PASSWORD));
	}

	@Test
	void replyFieldsDescribeTheDevice() throws Exception {
		AddpMessage reply = new AddpMessage();
		// CONF_REPLY has no layout, so its fields are written as tag, length, value and any tagged
		// field is accepted, RESULTMSG included.
		reply.setType(MessageType.CONF_REPLY);
		AddpMessageData data = new AddpMessageData(MessageType.CONF_REPLY);
		data.setData(DataType.MACADDRESS, MAC);
		data.setData(DataType.IPADDRESS, new byte[] { 127, 0, 0, 1 });
		data.setData(DataType.HARDWARE, "ConnectPort X4".getBytes());
		data.setData(DataType.RESULTMSG, "Authentication Failure".getBytes(StandardCharsets.UTF_8));
		reply.setData(data);

		AddpMessage parsed = AddpMessage.parseRawAddpMessage(reply.toByteArray());
		Device device = parsed.getDevice();
		assertEquals("00:40:9D:12:34:56", device.getMacAddress().toString());
		assertEquals("127.0.0.1", device.getIpAddress().toString());
		assertEquals("ConnectPort X4", device.getDeviceType());
		// The MAC in hex is 00409D123456; it is split after 00409D and FF-FF is put between the
		// halves.
		assertEquals("00000000-00000000-00409DFF-FF123456", device.getDeviceId());
		assertEquals("Authentication Failure", parsed.getMessage());
	}

	@Test
	void fieldsOutsideTheLayoutOrOfWrongSizeAreRefused() {
		AddpMessageData reboot = new AddpMessageData(MessageType.REBOOT);
		// REBOOT's layout has no EDP_URL, and MACADDRESS must be exactly 6 bytes.
		assertThrows(MalformedAddpMessage.class, () -> reboot.setData(DataType.EDP_URL, new byte[1]));
		assertThrows(MalformedAddpMessage.class, () -> reboot.setData(DataType.MACADDRESS, new byte[5]));
		AddpMessageData reply = new AddpMessageData(MessageType.CONF_REPLY);
		// PASSWORD has tag -1, so a message without a layout refuses it.
		assertThrows(MalformedAddpMessage.class, () -> reply.setData(DataType.PASSWORD, new byte[1]));
	}

	@Test
	void malformedPacketsAreRefused() throws Exception {
		byte[] raw = edpRequest("en://host", "pw").toByteArray();
		// shorter than the header, unknown cookie, unknown opcode
		assertThrows(MalformedAddpMessage.class, () -> AddpMessage.parseRawAddpMessage(Arrays.copyOf(raw, 5)));
		byte[] cookie = raw.clone();
		cookie[0] = 'X';
		assertThrows(MalformedAddpMessage.class, () -> AddpMessage.parseRawAddpMessage(cookie));
		byte[] opcode = raw.clone();
		// The opcode becomes 0x007F, which matches no MessageType.
		opcode[5] = 0x7f;
		assertThrows(MalformedAddpMessage.class, () -> AddpMessage.parseRawAddpMessage(opcode));
		// payload length that does not match, and a request whose lengths run past its end
		assertThrows(MalformedAddpMessage.class, () -> AddpMessage.parseRawAddpMessage(Arrays.copyOf(raw, raw.length - 1)));
		byte[] urlLength = raw.clone();
		// Byte 9 is the URL length; at 100 the URL would run past the 20 byte payload.
		urlLength[9] = 100;
		assertThrows(MalformedAddpMessage.class, () -> AddpMessage.parseRawAddpMessage(urlLength));
		// a reply field running past the packet
		byte[] reply = { 'D', 'I', 'G', 'I', 0, 2, 0, 3, 0x01, 6, 0 };
		// The header declares 3 payload bytes, but the MAC field's length byte claims 6 value
		// bytes after its 2 byte header, so the field runs past the packet.
		assertThrows(MalformedAddpMessage.class, () -> AddpMessage.parseRawAddpMessage(reply));
	}
}
