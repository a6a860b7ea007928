package com.pelviza.stubs.x3;

import com.pelviza.stubs.PseudoTerminal;
import com.pelviza.stubs.rci.RciDevice;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for an X3 device on a serial port (the device itself is not rebuilt). It sits behind a
 * pseudo-terminal that socat creates ({@code socat PTY,link=<port>,raw,echo=0 STDIO}); the
 * workbench opens {@code <port>} as its serial port (nrjavaserial sees it when it is named in
 * {@code gnu.io.rxtx.SerialPorts}).
 * <p>
 * It echoes each command line and ends each answer with {@code OK} or {@code ERROR}: {@code AT},
 * {@code ATI9} (the {@code "OAT"} line: firmware version, product, company), {@code AT+CGMR}
 * (firmware version), {@code AT+CFUN=1} (reboot) and {@code AT&usbinterface=N[,param]}: 17 and 3
 * take the size of the next upload, 9 its path, 5 switches to data mode (marker CR LF 0x06 CR LF)
 * for that many bytes and stores them, 18 checks the stored size, 41 gives the MD5 sum of a stored
 * file, 20 answers an RCI request, 22 makes the next {@code AT,"<rci_request>"} an RCI request
 * (file download), 55 takes {@code pause} or {@code go} for python prints (it runs no python),
 * 110 applies the stored firmware {@code /fw/updatefw.dwl} (its first line becomes the firmware
 * version) and reboots. Files live in a folder ({@code /WEB/python/a.py} is
 * {@code folder/WEB/python/a.py}); RCI requests are answered by {@link RciDevice} on the same
 * folder.
 * <p>
 * Start: {@code X3Device <port link> <folder>}.
 */
public class X3Device implements Closeable {

	private static final String OK = "OK\r\n", ERROR = "ERROR\r\n", DATA_MODE = "\r\n\6\r\n";
	private static final Pattern USB_INTERFACE = Pattern.compile("AT&usbinterface=(\\d+)(?:,(.*))?",
			Pattern.CASE_INSENSITIVE);

	private final Path folder;
	private final RciDevice rci;
	private final PseudoTerminal terminal;
	private final Thread reader;

	private final StringBuilder line = new StringBuilder();
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	private long uploadSize = -1;
	private Path uploadPath;
	private boolean dataMode, downloadMode, lineFeedSeen;
	private String firmwareVersion, product, company;
	private int reboots;

	/**
	 * Creates the pseudo-terminal and starts answering on it.
	 *
	 * @param port the link socat creates to the pseudo-terminal (the host's serial port name).
	 * @param folder the folder that holds the device's file system.
	 * @throws IOException if socat cannot be started.
	 */
	public X3Device(Path port, Path folder) throws IOException {
		this.folder = folder.toAbsolutePath().normalize();
		this.rci = new RciDevice(this.folder);
		String info = rci.reply("<query_state><device_info/></query_state>");
		product = field(info, "product");
		company = field(info, "company");
		firmwareVersion = field(info, "firmwareversion");
		terminal = new PseudoTerminal(port);
		reader = new Thread(this::read, "X3 stand-in");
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
			System.err.println("Usage: X3Device <port link, e.g. /tmp/x3/ttyX3> <file system folder>");
			System.exit(2);
		}
		X3Device device = new X3Device(Paths.get(args[0]), Paths.get(args[1]));
		System.out.println("X3 device on " + args[0] + ", file system in " + device.folder);
		device.reader.join();
	}

	/**
	 * @return how many times the device restarted (reboot command or firmware apply).
	 */
	public synchronized int getReboots() {
		return reboots;
	}

	@Override
	public void close() {
		terminal.close();
	}

	private void read() {
		byte[] buffer = new byte[4096];
		try {
			int n;
			while ((n = terminal.in.read(buffer)) > 0) {
				synchronized (this) {
					for (int i = 0; i < n; i++) {
						if (dataMode)
							dataByte(buffer[i]);
						else
							commandChar((char) (buffer[i] & 0xFF));
					}
				}
			}
		} catch (IOException e) {
		}
	}

	private void dataByte(byte b) {
		// The line feed that ends the command which started data mode is no data.
		if (data.size() == 0 && b == '\n' && !lineFeedSeen) {
			lineFeedSeen = true;
			return;
		}
		data.write(b);
		if (data.size() < uploadSize)
			return;
		dataMode = false;
		try {
			Files.createDirectories(uploadPath.getParent());
			Files.write(uploadPath, data.toByteArray());
			write(OK);
		} catch (IOException e) {
			write(e.getMessage() + "\r\n" + ERROR);
		}
	}

	private void commandChar(char c) {
		if (c == '\n')
			return;
		if (c != '\r') {
			line.append(c);
			return;
		}
		String command = line.toString().trim();
		line.setLength(0);
		if (command.isEmpty())
			return;
		write(command + "\r\n");
		write(answer(command));
	}

	private String answer(String command) {
		String upper = command.toUpperCase();
		if (upper.equals("AT"))
			return OK;
		if (upper.equals("ATI9"))
			return "\"OAT\",\"" + firmwareVersion + "\",\"" + product + "\",\"" + company + "\"\r\n" + OK;
		if (upper.equals("AT+CGMR"))
			return "+CGMR: " + firmwareVersion + "\r\n" + OK;
		if (upper.equals("AT+CFUN=1")) {
			restart();
			return OK;
		}
		if (downloadMode && upper.startsWith("AT,")) {
			downloadMode = false;
			return rci.reply(unquote(command.substring(3))) + "\r\n" + OK;
		}
		Matcher matcher = USB_INTERFACE.matcher(command);
		if (!matcher.matches())
			return "Unknown command\r\n" + ERROR;
		String param = matcher.group(2) == null ? null : unquote(matcher.group(2));
		try {
			return usbInterface(Integer.parseInt(matcher.group(1)), param);
		} catch (IOException | RuntimeException e) {
			return e.getMessage() + "\r\n" + ERROR;
		}
	}

	private String usbInterface(int number, String param) throws IOException {
		switch (number) {
		case 17:
		case 3:
			uploadSize = Long.parseLong(param);
			return OK;
		case 9:
			uploadPath = file(param);
			return OK;
		case 5:
			if (uploadSize <= 0 || uploadPath == null)
				return "No upload prepared\r\n" + ERROR;
			data.reset();
			lineFeedSeen = false;
			dataMode = true;
			return DATA_MODE;
		case 18:
			if (uploadPath == null || !Files.exists(uploadPath) || Files.size(uploadPath) != Long.parseLong(param))
				return "Size mismatch\r\n" + ERROR;
			return OK;
		case 41:
			return md5(Files.readAllBytes(file(param))) + "\r\n" + OK;
		case 20:
			return rci.reply(param) + "\r\n" + OK;
		case 22:
			downloadMode = true;
			return OK;
		case 55:
			return "go".equals(param) || "pause".equals(param) ? OK : ERROR;
		case 110:
			byte[] image = Files.readAllBytes(file("/fw/updatefw.dwl"));
			String first = new String(image, StandardCharsets.ISO_8859_1).split("\r?\n", 2)[0].trim();
			firmwareVersion = first.isEmpty() || first.length() > 40 ? md5(image).substring(0, 8) : first;
			restart();
			return OK;
		default:
			return "Unknown interface " + number + "\r\n" + ERROR;
		}
	}

	private void restart() {
		reboots++;
		dataMode = false;
		downloadMode = false;
		uploadSize = -1;
		uploadPath = null;
	}

	/** Maps a device path onto the folder; paths that leave it are refused. */
	private Path file(String devicePath) throws IOException {
		Path file = folder.resolve(devicePath.replaceFirst("^/+", "")).normalize();
		if (!file.startsWith(folder))
			throw new IOException("Bad path " + devicePath);
		return file;
	}

	private static String unquote(String text) {
		text = text.trim();
		if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\""))
			return text.substring(1, text.length() - 1);
		return text;
	}

	private static String field(String xml, String tag) {
		Matcher matcher = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
		return matcher.find() ? matcher.group(1) : "";
	}

	private static String md5(byte[] content) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void write(String text) {
		try {
			terminal.out.write(text.getBytes(StandardCharsets.ISO_8859_1));
			terminal.out.flush();
		} catch (IOException e) {
		}
	}
}
