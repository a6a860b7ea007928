/*
 * Encodes a 300-byte STDOUT frame and checks its six-byte header and four-byte frame check against
 * values computed here. It then parses the frame back, and flips one header byte and then one
 * payload byte to see which error each check reports. An end-of-stream frame is shown to be header
 * only and still valid.
 */
package com.pelviza.workbench.mci;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.workbench.mci.core.MCIFrame;
import com.pelviza.workbench.mci.core.STDIOMCIFrame;
import com.pelviza.workbench.mci.utils.ChecksumUtils;

import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;

/**
 * The frame rules: length big-endian, CRC-8 header check over bytes 0-4, CRC-32 frame check of the
 * payload least significant byte first, and the checks that catch a changed byte.
 */
class MCIFrameTest {

	@Test
	void headerAndFrameChecks() {
		// CRC-8 (polynomial 0x07, initial 0) of "123456789" is 0xF4.
		assertEquals((byte)0xF4, ChecksumUtils.getCRC8Checksum("123456789".getBytes()));

		// Values 0 to 299 wrap when cast, so the payload holds every byte value.
		byte[] payload = new byte[300];
		for (int i = 0; i < payload.length; i++)
			payload[i] = (byte)i;
		byte[] bytes = new STDIOMCIFrame(200, STDIOMCIFrame.STDOUT_COMMAND, payload).generateFrameByteArray();
		assertEquals(6 + 300 + 4, bytes.length);
		// 300 is 0x012C, so the length takes two bytes, high byte first.
		assertArrayEquals(new byte[] {0x01, 0x2C, (byte)200, MCIFrame.STDIO_CHANNEL, 1}, java.util.Arrays.copyOf(bytes, 5));
		assertEquals(ChecksumUtils.getCRC8Checksum(java.util.Arrays.copyOf(bytes, 5)), bytes[5]);
		CRC32 crc = new CRC32();
		crc.update(payload);
		long v = crc.getValue();
		assertArrayEquals(new byte[] {(byte)v, (byte)(v >>> 8), (byte)(v >>> 16), (byte)(v >>> 24)},
				java.util.Arrays.copyOfRange(bytes, 306, 310));

		MCIFrame parsed = new MCIFrame(bytes);
		assertTrue(parsed.isValid());
		// Reading 200 back rather than -56 shows that the sequence byte is taken as unsigned.
		assertEquals(200, parsed.getSeq());

		byte[] badHeader = bytes.clone();
		// Changing byte 4 breaks the CRC-8 in byte 5, and the header error is the one reported.
		badHeader[4] = 2;
		MCIFrame frame = new MCIFrame(badHeader);
		assertFalse(frame.isValid());
		assertEquals("Frame Header Error Check is not correct.", frame.getErrorMessage());

		byte[] badPayload = bytes.clone();
		// Byte 100 is payload byte 94, so the header passes and only the CRC-32 fails.
		badPayload[100] ^= 0x10;
		frame = new MCIFrame(badPayload);
		assertFalse(frame.isValid());
		assertEquals("Frame Check Sequence is not correct.", frame.getErrorMessage());
	}

	@Test
	void endOfStreamFrameHasNoFrameCheck() {
		MCIFrame eos = MCIFrame.newEOSFrame(MCIFrame.FILE_CHANNEL, 7);
		byte[] bytes = eos.generateFrameByteArray();
		// A zero length leaves just the header, with no payload and no frame check.
		assertEquals(6, bytes.length);
		MCIFrame parsed = new MCIFrame(bytes);
		assertTrue(parsed.isEOSFrame());
		assertTrue(parsed.isValid());
		assertEquals(MCIFrame.FILE_CHANNEL, parsed.getChannel());
	}
}
