package com.pelviza.workbench.x3.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

/**
 * A pseudo-terminal (socat) whose far end the test plays: each command line the host sends is
 * handed to a function, whose text (if not null) is written back as it is.
 */
class ScriptedPort implements AutoCloseable {

	private final Process socat;
	private final InputStream holder;

	ScriptedPort(Path link, Function<String, String> device) throws Exception {
		socat = new ProcessBuilder("socat", "PTY,link=" + link + ",raw,echo=0", "STDIO").start();
		for (int i = 0; i < 250 && !Files.exists(link); i++)
			Thread.sleep(20);
		holder = new FileInputStream(link.toFile());
		Thread reader = new Thread(() -> {
			InputStream in = socat.getInputStream();
			OutputStream out = socat.getOutputStream();
			StringBuilder line = new StringBuilder();
			try {
				for (int c; (c = in.read()) >= 0;) {
					if (c != '\r') {
						line.append((char) c);
						continue;
					}
					String answer = device.apply(line.toString().trim());
					line.setLength(0);
					if (answer != null) {
						out.write(answer.getBytes(StandardCharsets.ISO_8859_1));
						out.flush();
					}
				}
			} catch (IOException e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	@Override
	public void close() throws IOException {
		socat.destroy();
		holder.close();
	}
}
