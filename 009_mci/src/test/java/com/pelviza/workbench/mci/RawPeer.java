package com.pelviza.workbench.mci;

import com.pelviza.workbench.mci.core.ControlMCIFrame;
import com.pelviza.workbench.mci.core.MCIFrame;
import com.pelviza.workbench.mci.core.MCISession;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The far end of a pseudo-terminal (socat) that a test drives byte by byte, to send the session
 * what no well-behaved device sends.
 */
class RawPeer implements Closeable {

	final Path port;
	private final Process socat;
	private final InputStream in;
	private final OutputStream out;
	private final InputStream holder;

	RawPeer(Path dir) throws IOException {
		port = dir.resolve("ttyRAW");
		socat = new ProcessBuilder("socat", "PTY,link=" + port + ",raw,echo=0", "STDIO").start();
		in = socat.getInputStream();
		out = socat.getOutputStream();
		for (int i = 0; i < 250 && !Files.exists(port); i++)
			sleep(20);
		holder = new FileInputStream(port.toFile());
		System.setProperty("gnu.io.rxtx.SerialPorts", port.toString());
	}

	/**
	 * Starts the session on the port and plays the device's side of the AT and MFS handshake.
	 */
	MCISession startSession() throws Exception {
		MCISession session = new MCISession(port.toString(), 3);
		CompletableFuture<Boolean> started = CompletableFuture.supplyAsync(() -> session.start());
		readLine("AT\r");
		write("OK\r\n".getBytes());
		readLine("AT&MCI=3,1\r");
		write("OK\r\n".getBytes());
		write(ControlMCIFrame.newMFSFrame(16, 1024));
		readFrame(); // ACK of the MFS
		readFrame(); // the session's own MFS
		write(ControlMCIFrame.newACKFrame(0));
		if (!started.get(10, TimeUnit.SECONDS))
			throw new IllegalStateException(session.getErrorMessage());
		return session;
	}

	void write(MCIFrame frame) throws IOException {
		write(frame.generateFrameByteArray());
	}

	void write(byte[] bytes) throws IOException {
		out.write(bytes);
		out.flush();
	}

	/** Reads the next frame the session sent. */
	MCIFrame readFrame() throws IOException {
		byte[] header = in.readNBytes(6);
		int len = ((header[0] & 0xFF) << 8) | (header[1] & 0xFF);
		byte[] rest = in.readNBytes(len == 0 ? 0 : len + 4);
		byte[] frame = new byte[6 + rest.length];
		System.arraycopy(header, 0, frame, 0, 6);
		System.arraycopy(rest, 0, frame, 6, rest.length);
		return new MCIFrame(frame);
	}

	/** Reads frames until one that is no ACK. */
	MCIFrame readDataFrame() throws IOException {
		MCIFrame frame;
		do
			frame = readFrame();
		while (MCISession.isACKFrame(frame));
		return frame;
	}

	private void readLine(String expected) throws IOException {
		StringBuilder line = new StringBuilder();
		while (!line.toString().endsWith("\r"))
			line.append((char)in.read());
		if (!line.toString().equals(expected))
			throw new IllegalStateException("Expected " + expected + " but read " + line);
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	@Override
	public void close() throws IOException {
		socat.destroy();
		holder.close();
		// the link is gone once socat has ended
		try {
			socat.waitFor(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
