/*
 * Tests a TFTP server by acting as its client over raw UDP on loopback, reading and writing the
 * datagrams by hand. Each test gets a fresh server in start, bound to a free port and serving the
 * temporary folder, and stop closes it afterwards. The port field is shared with send, which
 * addresses every request to that server. The log list gathers each message the server reports,
 * and tests check it for expected entries.
 */
package com.pelviza.workbench.ui.views.tftpserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The TFTP server serves the files of its folder to a TFTP client on loopback.
 */
class TFTPServerTest {

	@TempDir
	Path dir;

	/**
	 * A Vector, whose methods are synchronized, because the server may log from another thread
	 * while the test reads the list.
	 */
	private final List<Object> log = new Vector<Object>();
	private TFTPServer server;
	private int port;

	@BeforeEach
	void start() throws Exception {
		// Binding to port 0 lets the system pick a free port; the socket is closed at once so the
		// server can bind that same number.
		try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		server = TFTPServer.startServer(port, dir.toFile(), new IMessageLog() {
			public void log(Object message) {
				log.add(message);
			}

			public void refresh() {
			}
		});
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	@Test
	void clientReadsExactBytes() throws Exception {
		// A partial last block, and two full blocks that end with an empty third one.
		for (int size : new int[] { 1300, 1024 }) {
			// 1300 bytes go out as blocks of 512, 512 and 276 bytes; 1024 bytes go out as two full
			// blocks, then a data packet with no payload to mark the end.
			byte[] content = new byte[size];
			// Seeding with the size makes the content the same on every run.
			new Random(size).nextBytes(content);
			Files.write(dir.resolve(size + ".bin"), content);
			assertArrayEquals(content, read(size + ".bin"));
			assertTrue(log.contains("Sending file: " + size + ".bin"), log.toString());
			assertTrue(log.contains("Send complete: " + size + ".bin"), log.toString());
		}
	}

	@Test
	@org.junit.jupiter.api.Timeout(value = 120, threadMode = org.junit.jupiter.api.Timeout.ThreadMode.SEPARATE_THREAD)
	void blockNumbersGoOnPastTheSixteenBitLimit() throws Exception {
		// 65536 full blocks and a partial one: block 65536 goes out as 0, then 1 for the rest
		byte[] content = new byte[65536 * 512 + 100];
		new Random(1).nextBytes(content);
		Files.write(dir.resolve("big.bin"), content);
		assertArrayEquals(content, read("big.bin"));
	}

	/** Reads a file as a TFTP client does, acknowledging each block. */
	private byte[] read(String name) throws Exception {
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// A receive throws SocketTimeoutException after 3 seconds, so a silent server fails
			// the test instead of hanging it.
			client.setSoTimeout(3000);
			// A read request: opcode 1 in two bytes, the file name, a zero byte, the mode "octet"
			// and a closing zero byte.
			send(client, ("\0\1" + name + "\0octet\0").getBytes(StandardCharsets.US_ASCII));
			// 516 is the 4-byte header plus the most data a block carries, 512 bytes.
			DatagramPacket data = new DatagramPacket(new byte[516], 516);
			do {
				client.receive(data);
				// The second byte is the low byte of the opcode; 3 marks a data packet.
				assertEquals(3, data.getData()[1]);
				// Skips the opcode and the block number to keep only the data.
				received.write(data.getData(), 4, data.getLength() - 4);
				// Acknowledgement: opcode 4 followed by the two block-number bytes of the packet
				// just received.
				send(client, new byte[] { 0, 4, data.getData()[2], data.getData()[3] });
			} while (data.getLength() == 516);
		}
		return received.toByteArray();
	}

	@Test
	void unansweredBlockIsSentAgain() throws Exception {
		Files.write(dir.resolve("a.txt"), "hello".getBytes(StandardCharsets.US_ASCII));
		try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			client.setSoTimeout(3000);
			send(client, "\0\1a.txt\0octet\0".getBytes(StandardCharsets.US_ASCII));
			DatagramPacket first = new DatagramPacket(new byte[516], 516);
			client.receive(first);
			// No acknowledgement: the same block comes again after the timeout.
			DatagramPacket again = new DatagramPacket(new byte[516], 516);
			client.receive(again);
			// 4 header bytes plus the 5 bytes of "hello".
			assertEquals(9, again.getLength());
			assertEquals(1, again.getData()[3]);
			assertEquals("hello", new String(again.getData(), 4, 5, StandardCharsets.US_ASCII));
		}
	}

	@Test
	void unansweredTransferIsGivenUp() throws Exception {
		try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			client.setSoTimeout(1000);
			InetAddress ip = client.getLocalAddress();
			// The server keeps open transfers under the client's host address followed by its
			// port, so the entry removed later is found under this key.
			String key = ip.getHostAddress() + client.getLocalPort();
			// Registers an open file under the key, as if a transfer to this client were in
			// progress.
			server.getFileInput().put(key, new RandomAccessFile(Files.createFile(dir.resolve("b")).toFile(), "r"));
			byte[] block = { 0, 3, 0, 1 };
			new Timeout(server, 20, ip, client.getLocalPort(), new DatagramPacket(block, 4, ip, client.getLocalPort())).run();
			int sends = 0;
			try {
				while (true) {
					// Counts every copy of the block until none arrives for a second.
					client.receive(new DatagramPacket(new byte[516], 516));
					sends++;
				}
			} catch (SocketTimeoutException e) {
				// all sends received
			}
			// The block is sent five times in all before the transfer is dropped along with its
			// open file.
			assertEquals(5, sends);
			assertFalse(server.getFileInput().containsKey(key));
		}
	}

	@Test
	void missingFileIsLogged() throws Exception {
		// The folder holds a file, but not the requested one.
		new File(dir.toFile(), "other").createNewFile();
		try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			send(client, "\0\1none\0octet\0".getBytes(StandardCharsets.US_ASCII));
		}
		// The request gets no reply here; waits up to 50 × 20 ms = 1 second for the server's log
		// message.
		for (int i = 0; i < 50 && !log.contains("none not found"); i++)
			Thread.sleep(20);
		assertTrue(log.contains("none not found"), log.toString());
	}

	private void send(DatagramSocket client, byte[] packet) throws Exception {
		client.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), port));
	}
}
