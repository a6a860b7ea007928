package com.pelviza.stubs;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * The device end of a serial line for the device stand-ins: a pseudo-terminal made by Debian's
 * socat, whose other end is the link the host opens as its serial port.
 */
public final class PseudoTerminal implements Closeable {

	/** What the host writes to its port. */
	public final InputStream in;
	/** What the host reads from its port. */
	public final OutputStream out;
	private final Process socat;
	private final InputStream holder;

	/**
	 * @param port the link to create for the host.
	 * @throws IOException if socat cannot be started.
	 */
	public PseudoTerminal(Path port) throws IOException {
		Files.deleteIfExists(port);
		socat = new ProcessBuilder("socat", "PTY,link=" + port.toAbsolutePath() + ",raw,echo=0", "STDIO")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		in = socat.getInputStream();
		out = socat.getOutputStream();
		long deadline = System.currentTimeMillis() + 5000;
		while (!Files.exists(port) && System.currentTimeMillis() < deadline) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (!Files.exists(port))
			throw new IOException("socat did not create " + port);
		// An open descriptor keeps the pseudo-terminal alive while the host closes and reopens it.
		holder = new FileInputStream(port.toFile());
	}

	/** Ends socat and waits for it, so that its link is gone when this returns. */
	@Override
	public void close() {
		socat.destroy();
		try {
			holder.close();
			socat.waitFor(5, TimeUnit.SECONDS);
		} catch (IOException e) {
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
