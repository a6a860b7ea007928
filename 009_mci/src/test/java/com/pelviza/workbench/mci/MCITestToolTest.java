/*
 * Runs MCITestToolDriver in a second JVM under xvfb-run, against an MciDevice serving a folder as
 * its file system. The test checks the tool's printed output and the files that move each way.
 */
package com.pelviza.workbench.mci;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.stubs.mci.MciDevice;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The MCI test tool in its own JVM under Xvfb against the MCI device stand-in.
 */
class MCITestToolTest {

	@TempDir
	Path dir;

	@Test
	void listsDownloadsAndUploadsFiles() throws Exception {
		Path port = dir.resolve("ttyMCI");
		try (MciDevice device = new MciDevice(port, dir.resolve("fs"))) {
			// These 15 bytes are what the listing must show as "hello.py - 15".
			Files.write(dir.resolve("fs/WEB/python/hello.py"), "print('hello')\n".getBytes());
			Files.createDirectories(dir.resolve("saved"));
			// These 6 bytes are what the listing must show as "up.py - 6" after the upload.
			Path upload = Files.write(dir.resolve("up.py"), "x = 1\n".getBytes());
			// The property points the serial port lookup at the device's port. The driver's
			// arguments are the file to download, the save folder and the file to upload.
			Process tool = new ProcessBuilder("xvfb-run", "-a", "java", "-cp", System.getProperty("java.class.path"),
					"-Dgnu.io.rxtx.SerialPorts=" + port, MCITestToolDriver.class.getName(), "hello.py",
					dir.resolve("saved").toString(), upload.toString()).redirectErrorStream(true).start();
			// Reading to the end of the stream before waitFor keeps the child from blocking on a
			// full pipe.
			String output = new String(tool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(tool.waitFor(60, TimeUnit.SECONDS));
			assertTrue(output.contains("Session opened at " + port), output);
			assertTrue(output.contains("hello.py - 15"), output);
			assertTrue(output.contains("Success Downloading File : hello.py"), output);
			assertTrue(output.contains("Success Uploading File : " + upload), output);
			assertTrue(output.contains("up.py - 6"), output);
			assertTrue(output.contains("Session closed!"), output);
			assertArrayEquals("print('hello')\n".getBytes(), Files.readAllBytes(dir.resolve("saved/hello.py")));
			assertArrayEquals("x = 1\n".getBytes(), Files.readAllBytes(dir.resolve("fs/WEB/python/up.py")));
		}
	}
}
