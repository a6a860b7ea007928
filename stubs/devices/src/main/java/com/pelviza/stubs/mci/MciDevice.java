package com.pelviza.stubs.mci;

import com.pelviza.stubs.PseudoTerminal;
import com.pelviza.stubs.rci.RciDevice;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import jonelo.jacksum.algorithm.Crc8;

/**
 * Stand-in for an MCI device on a serial port (the device itself is not rebuilt). It sits behind a
 * pseudo-terminal that socat creates ({@code socat PTY,link=<port>,raw,echo=0 STDIO}); the
 * workbench opens {@code <port>} as its serial port (nrjavaserial sees it when it is named in
 * {@code gnu.io.rxtx.SerialPorts}).
 * <p>
 * In command mode it answers {@code AT} and {@code AT&MCI=<port>,1} with {@code OK}; the latter
 * starts MCI framing: 2-byte length (big-endian), sequence, channel, command, CRC-8 header check,
 * payload, CRC-32 frame check (little-endian), with MFS/ACK/NAK/ENQ/APF on channel 0. A request
 * is frames plus EOS, an answer is frames plus EOS. Each channel is served from what the device
 * stores: a file system in a folder ({@code /WEB/python/a.py} is {@code folder/WEB/python/a.py}),
 * firmware images, VPD, LEDs, debug configuration and the python debug daemon state; RCI requests
 * are answered by {@link RciDevice} on the same folder. A restart request (or a firmware apply,
 * which asks the host to restart it) returns the device to command mode; after a firmware apply it
 * reports the result with an update-apply notification once the next session is up.
 * <p>
 * Start: {@code MciDevice <port link> <folder>}.
 */
public class MciDevice implements Closeable {

	private static final int CONTROL = 0, AT = 1, STDIO = 2, FILE = 3, RCI = 5, SYSTEM = 6, PYDEBUG = 8,
			MAN = 9, UPDATE = 10;
	private static final int MFS = 0, ACK = 1, NAK = 2, ENQ = 3, APF = 4, EOS = 0xFF;
	private static final int SLOTS = 32, MAX_FRAME = 1024, BLOCK = 16 * 1024;
	private static final int NO_ERROR = 0, GENERAL_ERROR = 1, NOT_FOUND = 2, BAD_SIZE = 3;
	private static final String[] ERROR_TABLE = {"0 No error", "1 General error", "2 No such file or directory",
			"3 Size mismatch"};

	private final Path folder;
	private final RciDevice rci;
	private final PseudoTerminal terminal;
	private final Thread reader;

	private boolean mciMode, waitingHostMFS;
	private final StringBuilder line = new StringBuilder();
	private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
	private int expectedSeq, sendSeq, hostMaxFrame = MAX_FRAME;
	private final Map<Integer, byte[]> unacked = new HashMap<Integer, byte[]>();
	private final Map<Integer, List<byte[]>> requests = new HashMap<Integer, List<byte[]>>();
	private final Map<Integer, Integer> requestCommands = new HashMap<Integer, Integer>();

	private final Map<Integer, byte[]> storedImages = new TreeMap<Integer, byte[]>();
	private int firmwareRevision;
	private byte[] applyResult;
	private String vpd = "MCI stand-in VPD";
	private boolean ledsOn, daemonRunning;
	private byte[] debugConfiguration = "mci=0\0file=0\0python=0\0".getBytes(StandardCharsets.US_ASCII);
	private final Map<String, String> registers = new HashMap<String, String>();

	/**
	 * Creates the pseudo-terminal and starts answering on it.
	 *
	 * @param port the link socat creates to the pseudo-terminal (the host's serial port name).
	 * @param folder the folder that holds the device's file system.
	 * @throws IOException if socat cannot be started.
	 */
	public MciDevice(Path port, Path folder) throws IOException {
		this.folder = folder.toAbsolutePath().normalize();
		this.rci = new RciDevice(this.folder);
		terminal = new PseudoTerminal(port);
		reader = new Thread(this::read, "MCI stand-in");
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Starts the stand-in until the process is stopped.
	 *
	 * @param args the port link and the file system folder.
	 * @throws Exception if it cannot start.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("Usage: MciDevice <port link, e.g. /tmp/mci/ttyMCI> <file system folder>");
			System.exit(2);
		}
		MciDevice device = new MciDevice(Paths.get(args[0]), Paths.get(args[1]));
		System.out.println("MCI device on " + args[0] + ", file system in " + device.folder);
		device.reader.join();
	}

	@Override
	public void close() {
		terminal.close();
	}

	// ---------------------------------------------------------------- input

	private void read() {
		byte[] buffer = new byte[4096];
		try {
			int n;
			while ((n = terminal.in.read(buffer)) > 0) {
				synchronized (this) {
					for (int i = 0; i < n; i++) {
						if (mciMode)
							rx.write(buffer[i]);
						else
							commandChar((char)(buffer[i] & 0xFF));
					}
					if (mciMode)
						parseFrames();
				}
			}
		} catch (IOException e) {
		}
	}

	private void commandChar(char c) {
		if (c != '\r') {
			line.append(c);
			return;
		}
		String text = line.toString().toUpperCase();
		line.setLength(0);
		int at = text.lastIndexOf("AT");
		// Bytes without a command (such as frames the host sent before it saw the device leave MCI
		// mode) are dropped without an answer.
		if (at < 0)
			return;
		text = text.substring(at).trim();
		if (text.matches("AT&MCI=\\d+,1")) {
			writeRaw("OK\r\n".getBytes(StandardCharsets.US_ASCII));
			startMCI();
		} else
			writeRaw(atAnswer(text).getBytes(StandardCharsets.US_ASCII));
	}

	private String atAnswer(String command) {
		if (command.equals("AT"))
			return "OK\r\n";
		if (command.equals("AT&MCI?"))
			return (mciMode ? "1" : "0") + "\r\nOK\r\n";
		// Two-letter registers: "ATxx value" stores, "ATxx" reads.
		if (command.matches("AT[A-Z0-9]{2}( .*)?")) {
			String name = command.substring(2, 4);
			if (command.length() > 4) {
				registers.put(name, command.substring(5));
				return "OK\r\n";
			}
			if (registers.containsKey(name))
				return registers.get(name) + "\r\nOK\r\n";
		}
		return "ERROR\r\n";
	}

	private void startMCI() {
		mciMode = true;
		rx.reset();
		requests.clear();
		requestCommands.clear();
		unacked.clear();
		expectedSeq = 0;
		sendSeq = 0;
		waitingHostMFS = true;
		byte[] mfs = new byte[4];
		ByteBuffer.wrap(mfs).putShort((short)SLOTS).putShort((short)MAX_FRAME);
		writeRaw(frame(0, CONTROL, MFS, mfs));
	}

	private void leaveMCI() {
		mciMode = false;
		rx.reset();
		line.setLength(0);
	}

	private void parseFrames() {
		byte[] data = rx.toByteArray();
		int pos = 0;
		while (mciMode && data.length - pos >= 6) {
			byte[] header = java.util.Arrays.copyOfRange(data, pos, pos + 5);
			if (crc8(header) != data[pos + 5]) {
				// Not a header: slide one byte on.
				pos++;
				continue;
			}
			int len = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
			int size = len == 0 ? 6 : 6 + len + 4;
			if (data.length - pos < size)
				break;
			int seq = data[pos + 2] & 0xFF, channel = data[pos + 3] & 0xFF, command = data[pos + 4] & 0xFF;
			byte[] payload = java.util.Arrays.copyOfRange(data, pos + 6, pos + 6 + len);
			boolean fcsOk = len == 0 || java.util.Arrays.equals(fcs(payload),
					java.util.Arrays.copyOfRange(data, pos + 6 + len, pos + size));
			pos += size;
			if (!fcsOk)
				writeRaw(frame(seq, CONTROL, NAK, null));
			else
				frameReceived(seq, channel, command, payload);
		}
		rx.reset();
		if (mciMode)
			rx.write(data, pos, data.length - pos);
	}

	private void frameReceived(int seq, int channel, int command, byte[] payload) {
		if (channel == CONTROL) {
			switch (command) {
			case MFS:
				ByteBuffer mfs = ByteBuffer.wrap(payload);
				mfs.getShort();
				hostMaxFrame = mfs.getShort() & 0xFFFF;
				if (waitingHostMFS) {
					writeRaw(frame(seq, CONTROL, ACK, null));
					waitingHostMFS = false;
					sessionUp();
				} else
					// The host restarts the session: the device starts its own again.
					startMCI();
				break;
			case ACK:
				unacked.remove(seq);
				break;
			case NAK:
				if (unacked.containsKey(seq))
					writeRaw(unacked.get(seq));
				break;
			case ENQ:
				writeRaw(frame(0, CONTROL, APF, null));
				break;
			}
			return;
		}
		if (((expectedSeq - seq) & 0xFF) < 128 && seq != expectedSeq) {
			// Sent again although it arrived: acknowledged again.
			writeRaw(frame(seq, CONTROL, ACK, null));
			return;
		}
		if (seq != expectedSeq) {
			// A frame is missing: every number up to this one is asked for again.
			for (int s = expectedSeq; s != ((seq + 1) & 0xFF); s = (s + 1) & 0xFF)
				writeRaw(frame(s, CONTROL, NAK, null));
			return;
		}
		writeRaw(frame(seq, CONTROL, ACK, null));
		expectedSeq = (expectedSeq + 1) & 0xFF;
		request(channel, command, payload);
	}

	private void sessionUp() {
		if (applyResult == null)
			return;
		final byte[] result = applyResult;
		applyResult = null;
		// Reported once the host has had time to finish its side of the handshake.
		Thread notifier = new Thread(() -> {
			sleep(500);
			synchronized (MciDevice.this) {
				send(UPDATE, 2, result);
				send(UPDATE, EOS, null);
			}
		});
		notifier.setDaemon(true);
		notifier.start();
	}

	// ---------------------------------------------------------------- requests

	private void request(int channel, int command, byte[] payload) {
		if (channel == STDIO) {
			// Standard input of the running program: echoed to its standard output.
			byte[] echo = java.util.Arrays.copyOf(payload, payload.length + 1);
			send(STDIO, 1, echo);
			return;
		}
		if (channel == AT && command != EOS && finishesMCI(payload)) {
			send(AT, command, "OK\r\n\0".getBytes(StandardCharsets.US_ASCII));
			leaveMCI();
			return;
		}
		if (command != EOS) {
			requests.computeIfAbsent(channel, c -> new ArrayList<byte[]>()).add(payload);
			requestCommands.putIfAbsent(channel, command);
			return;
		}
		List<byte[]> frames = requests.remove(channel);
		Integer requestCommand = requestCommands.remove(channel);
		if (frames == null)
			return;
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (byte[] f : frames)
			joined.write(f, 0, f.length);
		byte[] data = joined.toByteArray();
		int cmd = requestCommand;
		byte[] answer;
		try {
			answer = answer(channel, cmd, data);
		} catch (IOException e) {
			answer = code(GENERAL_ERROR);
		}
		if (answer == null)
			return;
		// The answer is cut into frames of the size the host accepts.
		for (int i = 0; i < answer.length || i == 0; i += hostMaxFrame)
			send(channel, cmd, java.util.Arrays.copyOfRange(answer, i, Math.min(answer.length, i + hostMaxFrame)));
		send(channel, EOS, null);
		if (channel == SYSTEM && cmd == 7)
			reboot();
		if (channel == UPDATE && cmd == 2 && applyResult != null) {
			// The images are applied on restart: the device asks the host to restart it.
			send(SYSTEM, 7, null);
			send(SYSTEM, EOS, null);
		}
	}

	private boolean finishesMCI(byte[] payload) {
		return text(payload).trim().toUpperCase().matches("AT&MCI=\\d+,0");
	}

	private byte[] answer(int channel, int command, byte[] data) throws IOException {
		switch (channel) {
		case AT:
			return (atAnswer(text(data).trim().toUpperCase()) + "\0").getBytes(StandardCharsets.US_ASCII);
		case FILE:
			return file(command, data);
		case RCI:
			return (rci.reply(text(data)) + "\0").getBytes(StandardCharsets.UTF_8);
		case SYSTEM:
			return system(command, data);
		case PYDEBUG:
			if (command == 0 || command == 1) {
				daemonRunning = command == 0;
				return new byte[] {NO_ERROR};
			}
			return new byte[] {(byte)(daemonRunning ? NO_ERROR : GENERAL_ERROR)};
		case MAN:
			if (command == 0)
				return (vpd + "\0").getBytes(StandardCharsets.US_ASCII);
			if (command == 1)
				vpd = text(data);
			else
				ledsOn = command == 2;
			return new byte[] {NO_ERROR};
		case UPDATE:
			return update(command, data);
		default:
			return null;
		}
	}

	private byte[] file(int command, byte[] data) throws IOException {
		switch (command) {
		case 0:
			try (Stream<Path> all = Files.walk(folder)) {
				all.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(folder)).forEach(p -> p.toFile().delete());
			}
			return code(NO_ERROR);
		case 1: {
			Path path = path(text(data));
			if (!Files.isRegularFile(path))
				return ByteBuffer.allocate(8).putInt(NOT_FOUND).putInt(0).array();
			byte[] content = Files.readAllBytes(path);
			ByteArrayOutputStream blocks = new ByteArrayOutputStream();
			for (int i = 0; i < content.length; i += BLOCK) {
				int size = Math.min(BLOCK, content.length - i);
				blocks.write(ByteBuffer.allocate(8).putInt(NO_ERROR).putInt(size).array());
				blocks.write(content, i, size);
			}
			blocks.write(new byte[8]);
			return blocks.toByteArray();
		}
		case 2: {
			int end = indexOfZero(data, 0);
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			Integer error = blocks(data, end + 1, content);
			if (error != NO_ERROR)
				return code(error);
			Path path = path(new String(data, 0, end, StandardCharsets.US_ASCII));
			Files.createDirectories(path.getParent());
			Files.write(path, content.toByteArray());
			return code(NO_ERROR);
		}
		case 3: {
			Path path = path(text(java.util.Arrays.copyOfRange(data, 1, data.length)));
			if (!Files.isRegularFile(path))
				return code(NOT_FOUND);
			byte[] content = Files.readAllBytes(path);
			String hash;
			if (data[0] == 1) {
				try {
					hash = hex(MessageDigest.getInstance("MD5").digest(content));
				} catch (Exception e) {
					return code(GENERAL_ERROR);
				}
			} else {
				CRC32 crc = new CRC32();
				crc.update(content);
				hash = String.format("%08x", crc.getValue());
			}
			return withText(NO_ERROR, hash + "\0");
		}
		case 4: {
			Path path = path(text(data));
			if (!Files.isDirectory(path))
				return code(NOT_FOUND);
			StringBuilder names = new StringBuilder();
			try (Stream<Path> list = Files.list(path)) {
				list.sorted().forEach(p -> names.append(p.getFileName()).append(Files.isDirectory(p) ? "/" : "").append('\0'));
			}
			return withText(NO_ERROR, names + "\0");
		}
		case 5: {
			Path path = path(text(data));
			if (!Files.exists(path))
				return code(NOT_FOUND);
			try (Stream<Path> all = Files.walk(path)) {
				all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
			return code(NO_ERROR);
		}
		case 6: {
			Path path = path(text(data));
			if (!Files.exists(path))
				return code(NOT_FOUND);
			return withText(NO_ERROR, Files.isDirectory(path) ? "d0" : "f" + Files.size(path));
		}
		default:
			return code(GENERAL_ERROR);
		}
	}

	private byte[] system(int command, byte[] data) {
		switch (command) {
		case 0:
			return "MCI 1.0\0".getBytes(StandardCharsets.US_ASCII);
		case 1:
			return (String.join("\0", ERROR_TABLE) + "\0").getBytes(StandardCharsets.US_ASCII);
		case 2:
			return ("stand-in-r" + firmwareRevision + "\0").getBytes(StandardCharsets.US_ASCII);
		case 3:
			// Persistent objects back to factory defaults.
			vpd = "MCI stand-in VPD";
			ledsOn = false;
			registers.clear();
			debugConfiguration = "mci=0\0file=0\0python=0\0".getBytes(StandardCharsets.US_ASCII);
			rci.reply("<set_factory_default/>");
			return code(NO_ERROR);
		case 4: {
			// The program is the first word of the command line; it must be a file of the device.
			String commandLine = text(java.util.Arrays.copyOfRange(data, 1, data.length)).trim();
			String program = commandLine.split(" ")[0];
			Path path = program.startsWith("/") ? path(program) : path("/WEB/python/" + program);
			return code(Files.isRegularFile(path) ? NO_ERROR : NOT_FOUND);
		}
		case 6:
			if (data.length == 0)
				return debugConfiguration;
			debugConfiguration = data;
			return code(NO_ERROR);
		case 7:
			return code(NO_ERROR);
		default:
			return code(GENERAL_ERROR);
		}
	}

	private byte[] update(int command, byte[] data) {
		switch (command) {
		case 0: {
			StringBuilder info = new StringBuilder("version\0" + "1.0." + firmwareRevision);
			for (Map.Entry<Integer, byte[]> image : storedImages.entrySet())
				info.append("\0image" + image.getKey() + "\0" + image.getValue().length);
			byte[] text = (info + "\0").getBytes(StandardCharsets.US_ASCII);
			byte[] answer = new byte[text.length + 1];
			answer[0] = (byte)(1 + storedImages.size());
			System.arraycopy(text, 0, answer, 1, text.length);
			return answer;
		}
		case 1: {
			int index = data[0] & 0xFF;
			int size = ByteBuffer.wrap(data, 1, 4).getInt();
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			int error = blocks(data, 5, content);
			if (error == NO_ERROR && content.size() != size)
				error = BAD_SIZE;
			if (error == NO_ERROR)
				storedImages.put(index, content.toByteArray());
			return code(error);
		}
		case 2:
			if (storedImages.isEmpty())
				return ByteBuffer.allocate(5).put((byte)1).putInt(NOT_FOUND).array();
			// Applied on restart; the result follows as a notification.
			ByteBuffer result = ByteBuffer.allocate(1 + 4 * storedImages.size()).put((byte)storedImages.size());
			applyResult = result.array();
			return new byte[] {0};
		default:
			return code(GENERAL_ERROR);
		}
	}

	/**
	 * Reads size-prefixed blocks from offset on, up to the closing error code and zero size.
	 *
	 * @return the error code the host sent.
	 */
	private int blocks(byte[] data, int offset, ByteArrayOutputStream content) {
		ByteBuffer buffer = ByteBuffer.wrap(data, offset, data.length - offset);
		while (buffer.remaining() > 8) {
			int size = buffer.getInt();
			if (size < 0 || size > buffer.remaining())
				return GENERAL_ERROR;
			content.write(data, buffer.position(), size);
			buffer.position(buffer.position() + size);
		}
		if (buffer.remaining() != 8)
			return GENERAL_ERROR;
		return buffer.getInt();
	}

	private void reboot() {
		if (applyResult != null) {
			firmwareRevision++;
			storedImages.clear();
		}
		leaveMCI();
	}

	// ---------------------------------------------------------------- output

	private void send(int channel, int command, byte[] payload) {
		byte[] frame = frame(sendSeq, channel, command, payload);
		unacked.put(sendSeq, frame);
		sendSeq = (sendSeq + 1) & 0xFF;
		writeRaw(frame);
	}

	private void writeRaw(byte[] bytes) {
		try {
			terminal.out.write(bytes);
			terminal.out.flush();
		} catch (IOException e) {
		}
	}

	private static byte[] frame(int seq, int channel, int command, byte[] payload) {
		int len = payload == null ? 0 : payload.length;
		ByteBuffer frame = ByteBuffer.allocate(len == 0 ? 6 : 6 + len + 4);
		frame.putShort((short)len).put((byte)seq).put((byte)channel).put((byte)command);
		frame.put(crc8(java.util.Arrays.copyOf(frame.array(), 5)));
		if (len > 0)
			frame.put(payload).put(fcs(payload));
		return frame.array();
	}

	private static byte crc8(byte[] header) {
		Crc8 crc = new Crc8();
		crc.update(header);
		return crc.getByteArray()[0];
	}

	/** The CRC-32 of the payload, least significant byte first. */
	private static byte[] fcs(byte[] payload) {
		CRC32 crc = new CRC32();
		crc.update(payload);
		long v = crc.getValue();
		return new byte[] {(byte)v, (byte)(v >>> 8), (byte)(v >>> 16), (byte)(v >>> 24)};
	}

	// ---------------------------------------------------------------- helpers

	private Path path(String devicePath) {
		Path path = folder.resolve(devicePath.replaceFirst("^/+", "")).normalize();
		return path.startsWith(folder) ? path : folder;
	}

	private static byte[] code(int error) {
		return ByteBuffer.allocate(4).putInt(error).array();
	}

	private static byte[] withText(int error, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
		return ByteBuffer.allocate(4 + bytes.length).putInt(error).put(bytes).array();
	}

	private static String text(byte[] data) {
		int end = indexOfZero(data, 0);
		return new String(data, 0, end, StandardCharsets.UTF_8).replace("\r", "");
	}

	private static int indexOfZero(byte[] data, int from) {
		for (int i = from; i < data.length; i++)
			if (data[i] == 0)
				return i;
		return data.length;
	}

	private static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes)
			hex.append(String.format("%02x", b & 0xFF));
		return hex.toString();
	}

	private static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
