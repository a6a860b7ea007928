package com.pelviza.stubs.gdb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Stand-in for a device behind a debug probe, as the flasher reaches it: a gdb remote serial
 * protocol target on 127.0.0.1:PORT (Debian's {@code gdb} connects with {@code target remote}).
 * It keeps the device's memory, serves its own target description (32-bit arm core on Arm
 * machines, i386 core elsewhere, so the host's own gdb accepts it on either), and runs the
 * flasher program's command loop whenever gdb lets the target continue: the 32-byte commands
 * area holds a header ("EMB" hands a command to the target, "ESP" hands control back), the
 * parameters address, the command (id, status, number of parameters) and the answer, all
 * big-endian; the commands read and write a flash of 8 sectors of 64 KiB mapped at
 * {@value #FLASH_BASE}, the first one kept for the boot loader. A continue runs until gdb
 * interrupts (^C). Each flash write prints {@code FLASHED offset size crc32}.
 * <p>
 * {@code java com.pelviza.stubs.gdb.GdbRemoteTarget PORT [COMMANDS_AREA_HEX]} (PORT 0: a free
 * port; it prints {@code LISTENING port}). The commands area defaults to {@value #COMMANDS_AREA},
 * the address of {@code _naDebuggerCommandAreaAddress} in the data bundle's flasher image.
 */
public class GdbRemoteTarget {

	/** Default commands area address. */
	public static final long COMMANDS_AREA = 0x8000;
	/** Where the flash is mapped. */
	public static final long FLASH_BASE = 0x40000000L;
	private static final int SECTOR_SIZE = 0x10000;
	private static final int SECTORS = 8;
	/** Start of the RAM that the allocate command hands out. */
	private static final long HEAP = 0x100000;

	private final Map<Long, byte[]> pages = new HashMap<>();
	private final long commandsArea;
	private final boolean arm = System.getProperty("os.arch").matches("aarch64|arm.*");

	/**
	 * @param commandsArea address of the flasher program's commands area
	 */
	public GdbRemoteTarget(long commandsArea) {
		this.commandsArea = commandsArea;
		write(commandsArea, "ESP".getBytes(StandardCharsets.US_ASCII));
		writeInt(commandsArea + 4, commandsArea + 32);
		write(FLASH_BASE, filled(SECTORS * SECTOR_SIZE));
	}

	public static void main(String[] args) throws IOException {
		long area = args.length > 1 ? Long.parseLong(args[1], 16) : COMMANDS_AREA;
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress())) {
			System.out.println("LISTENING " + server.getLocalPort());
			GdbRemoteTarget target = new GdbRemoteTarget(area);
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> {
					try (socket) {
						target.serve(socket.getInputStream(), socket.getOutputStream());
					} catch (IOException e) {
						System.out.println("session ended: " + e);
					}
				}).start();
			}
		}
	}

	/** Serves one gdb session until it detaches or closes. */
	void serve(InputStream in, OutputStream out) throws IOException {
		boolean running = false;
		int c;
		while ((c = in.read()) != -1) {
			if (c == 3 && running) {
				running = false;
				send(out, "S02");
			} else if (c == '$') {
				ByteArrayOutputStream packet = new ByteArrayOutputStream();
				while ((c = in.read()) != '#' && c != -1)
					packet.write(c);
				in.read();
				in.read();
				out.write('+');
				String reply;
				synchronized (this) {
					reply = handle(packet.toString(StandardCharsets.ISO_8859_1));
				}
				if (reply != null)
					send(out, reply);
				running = reply == null;
				if (packet.size() == 1 && (packet.toByteArray()[0] == 'D' || packet.toByteArray()[0] == 'k'))
					return;
			}
		}
	}

	/** The reply to one packet, null for none (the target runs). */
	String handle(String p) {
		if (p.startsWith("qSupported"))
			return "PacketSize=4000;qXfer:features:read+";
		if (p.startsWith("qXfer:features:read:target.xml:")) {
			String[] range = p.substring(p.lastIndexOf(':') + 1).split(",");
			String xml = targetDescription();
			int offset = Integer.parseInt(range[0], 16);
			int end = Math.min(xml.length(), offset + Integer.parseInt(range[1], 16));
			return (end == xml.length() ? "l" : "m") + xml.substring(Math.min(offset, end), end);
		}
		switch (p.charAt(0)) {
		case '?':
			return "S05";
		case 'g':
			return "00".repeat(registerBytes());
		case 'p':
			return "00".repeat(Integer.parseInt(p.substring(1), 16) >= 16 && !arm && Integer.parseInt(p.substring(1), 16) < 24 ? 10 : 4);
		case 'm': {
			String[] a = p.substring(1).split(",");
			byte[] data = read(Long.parseLong(a[0], 16), Integer.parseInt(a[1], 16));
			StringBuilder hex = new StringBuilder();
			for (byte b : data)
				hex.append(String.format("%02x", b & 0xFF));
			return hex.toString();
		}
		case 'M': {
			String[] a = p.substring(1).split("[,:]");
			byte[] data = new byte[Integer.parseInt(a[1], 16)];
			for (int i = 0; i < data.length; i++)
				data[i] = (byte) Integer.parseInt(a[2].substring(2 * i, 2 * i + 2), 16);
			write(Long.parseLong(a[0], 16), data);
			return "OK";
		}
		case 'c':
			runFlasher();
			return null;
		case 's':
			return "S05";
		case 'H':
		case 'G':
		case 'P':
		case 'D':
			return "OK";
		default:
			return "";
		}
	}

	/** The flasher program's loop: runs the command handed over in the commands area, if any. */
	void runFlasher() {
		byte[] area = read(commandsArea, 32);
		if (!new String(area, 0, 3, StandardCharsets.US_ASCII).equals("EMB"))
			return;
		long params = readInt(commandsArea + 4);
		int id = (int) readInt(commandsArea + 8);
		long[] answer = execute(id, params);
		writeInt(commandsArea + 20, id);
		writeInt(commandsArea + 24, answer == null ? 1 : 0);
		writeInt(commandsArea + 28, answer == null ? 0 : answer.length);
		for (int i = 0; answer != null && i < answer.length; i++)
			writeInt(params + 4 * i, answer[i]);
		write(commandsArea, "ESP".getBytes(StandardCharsets.US_ASCII));
	}

	/** Runs one command; returns its answer parameters, null on an error. */
	private long[] execute(int id, long params) {
		switch (id) {
		case 0: // erase the flash
			for (int s = 1; s < SECTORS; s++)
				write(FLASH_BASE + s * SECTOR_SIZE, filled(SECTOR_SIZE));
			return new long[0];
		case 16: { // flash layout: count, sizes, offsets, erase statuses, lock statuses, image start
			long[] layout = new long[4 * SECTORS + 2];
			layout[0] = SECTORS;
			for (int s = 0; s < SECTORS; s++) {
				layout[1 + s] = SECTOR_SIZE;
				layout[1 + SECTORS + s] = (long) s * SECTOR_SIZE;
				layout[1 + 2 * SECTORS + s] = 1;
				layout[1 + 3 * SECTORS + s] = s == 0 ? 0 : 1;
			}
			layout[1 + 4 * SECTORS] = SECTOR_SIZE;
			return layout;
		}
		case 17:
			return new long[] { SECTORS };
		case 18: // platform 1, processor 1
			return new long[] { 0x01010000L };
		case 32:
		case 49:
			return new long[0];
		case 48: // allocate: data address, size
			return new long[] { HEAP, readInt(params) };
		case 64:
		case 65: { // write: sector, offset, size, data address, options
			long offset = readInt(params + 4);
			int size = (int) readInt(params + 8);
			if (offset < SECTOR_SIZE || offset + size > SECTORS * SECTOR_SIZE)
				return null;
			byte[] data = read(readInt(params + 12), size);
			write(FLASH_BASE + offset, data);
			CRC32 crc = new CRC32();
			crc.update(data);
			System.out.printf("FLASHED %x %d %08x%n", offset, size, crc.getValue());
			return new long[0];
		}
		case 80:
		case 81: { // read: sector, offset, size, data address
			long offset = readInt(params + 4);
			int size = (int) Math.min(readInt(params + 8), SECTORS * SECTOR_SIZE - offset);
			write(readInt(params + 12), read(FLASH_BASE + offset, size));
			return new long[] { size };
		}
		default:
			return null;
		}
	}

	private static byte[] filled(int size) {
		byte[] bytes = new byte[size];
		java.util.Arrays.fill(bytes, (byte) 0xFF);
		return bytes;
	}

	private String targetDescription() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><!DOCTYPE target SYSTEM \"gdb-target.dtd\">"
				+ "<target version=\"1.0\"><architecture>" + (arm ? "arm" : "i386") + "</architecture><feature name=\"org.gnu.gdb."
				+ (arm ? "arm" : "i386") + ".core\">");
		String[] names = arm ? "r0 r1 r2 r3 r4 r5 r6 r7 r8 r9 r10 r11 r12 sp lr pc cpsr".split(" ")
				: ("eax ecx edx ebx esp ebp esi edi eip eflags cs ss ds es fs gs st0 st1 st2 st3 st4 st5 st6 st7 "
						+ "fctrl fstat ftag fiseg fioff foseg fooff fop").split(" ");
		for (String name : names)
			xml.append("<reg name=\"").append(name).append("\" bitsize=\"")
					.append(name.startsWith("st") && name.length() == 3 ? "80\" type=\"i387_ext" : "32\" type=\"int32")
					.append("\"/>");
		return xml.append("</feature></target>").toString();
	}

	private int registerBytes() {
		return arm ? 17 * 4 : 24 * 4 + 8 * 10;
	}

	private void send(OutputStream out, String data) throws IOException {
		int sum = 0;
		for (byte b : data.getBytes(StandardCharsets.ISO_8859_1))
			sum += b & 0xFF;
		out.write(("$" + data + "#" + String.format("%02x", sum & 0xFF)).getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	/** Reads memory; what was never written reads 0. */
	byte[] read(long address, int length) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			byte[] page = pages.get((address + i) >>> 12);
			data[i] = page == null ? 0 : page[(int) ((address + i) & 0xFFF)];
		}
		return data;
	}

	void write(long address, byte[] data) {
		for (int i = 0; i < data.length; i++)
			pages.computeIfAbsent((address + i) >>> 12, k -> new byte[4096])[(int) ((address + i) & 0xFFF)] = data[i];
	}

	private long readInt(long address) {
		byte[] b = read(address, 4);
		return ((b[0] & 0xFFL) << 24) | ((b[1] & 0xFFL) << 16) | ((b[2] & 0xFFL) << 8) | (b[3] & 0xFFL);
	}

	private void writeInt(long address, long value) {
		write(address, new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value });
	}
}
