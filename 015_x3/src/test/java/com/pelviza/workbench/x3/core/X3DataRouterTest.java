package com.pelviza.workbench.x3.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.serial.ports.SerialConnectionParams;
import com.pelviza.serial.ports.utils.COMPortUtils;
import com.pelviza.stubs.x3.X3Device;
import com.pelviza.workbench.x3.X3Plugin;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The X3 router and finder against the X3 stand-in on a pseudo-terminal, and against ports the test
 * plays itself.
 */
class X3DataRouterTest {

	@TempDir
	static Path dir;
	static X3Device device;
	static String port, silent, scripted;
	static ScriptedPort silentPeer, scriptedPeer;

	@BeforeAll
	static void start() throws Exception {
		new X3Plugin();
		port = dir.resolve("ttyX3").toString();
		silent = dir.resolve("ttySilent").toString();
		scripted = dir.resolve("ttyScripted").toString();
		device = new X3Device(Path.of(port), dir.resolve("fs"));
		// Returning null writes nothing back, so every command on this port waits for an answer
		// that never comes.
		silentPeer = new ScriptedPort(Path.of(silent), line -> null);
		// Answers with its echo, a python print, the data mode marker and then the result.
		scriptedPeer = new ScriptedPort(Path.of(scripted), line -> line.equals("AT") ? "AT\r\nOK\r\n"
				: line.equals("ATI9") ? "ATI9\r\n<pyPrint>tick</pyPrint>\r\n\6\r\n\"OAT\",\"1.0\",\"T1\",\"P\"\r\nOK\r\n"
				: line.equals("AT&MCI?") ? "0\r\nOK\r\n" : line + "\r\nbad\r\nERR" + "OR\r\n");
		// Each link is put into gnu.io.rxtx.SerialPorts and gnu.io rescans, so these links are
		// listed as serial ports.
		COMPortUtils.addPort(port);
		COMPortUtils.addPort(silent);
		COMPortUtils.addPort(scripted);
	}

	@AfterAll
	static void stop() throws Exception {
		device.close();
		silentPeer.close();
		scriptedPeer.close();
	}

	@Test
	void routerJob() throws Exception {
		// The manager hands out the router for this port; a failed connect shows the router's
		// error message.
		X3DataRouter router = X3Plugin.getX3RouterManager().getX3Router(port, COMPortUtils.USB_SERIAL_PARAMS);
		assertNotNull(router);
		assertTrue(router.connect(false), router.getErrorMessage());
		assertEquals("Pelviza Gateway X4", router.getATI9DeviceType());
		assertEquals("2.17.0", router.sendRAWATCommand("AT+CGMR", false));
		assertEquals("Pelviza Gateway X4", router.getRCIAnswer("<query_state><device_info/></query_state>", 5)
				.get("device_info").getCommand("product").getValue());

		File local = dir.resolve("job.py").toFile();
		// 100 lines of 12 characters make a 1200-byte file, which must arrive byte for byte under
		// fs/WEB/python.
		Files.writeString(local.toPath(), "print('x3')\n".repeat(100));
		assertTrue(router.sendFile(local, 10), router.getErrorMessage());
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(dir.resolve("fs/WEB/python/job.py")));
		File copy = dir.resolve("copy.py").toFile();
		assertTrue(router.getFile("job.py", copy), router.getErrorMessage());
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(copy.toPath()));
		// A file the device does not have gives false, not an exception.
		assertFalse(router.getFile("missing.py", dir.resolve("none.py").toFile()));
		// the XBee firmware goes to /WEB/mesh/<name>
		assertTrue(router.updateXBeeFirmware(local, 10), router.getErrorMessage());
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(dir.resolve("fs/WEB/mesh/job.py")));

		// The reboot may be counted after the call returns, so the loop polls up to 50 times at 20
		// ms, one second at most.
		assertTrue(router.reboot(-1));
		for (int i = 0; i < 50 && device.getReboots() == 0; i++)
			Thread.sleep(20);
		assertEquals(1, device.getReboots());
	}

	@Test
	void finder() {
		assertEquals("Pelviza Gateway X4", X3Finder.scanUSBPort(port));
		SerialConnectionParams unset = new SerialConnectionParams(-1, -1, -1, -1);
		assertTrue(X3Finder.scanCOMPort(port, unset));
		assertNull(X3Finder.getDeviceInCOMPort(silent, unset));
		assertFalse(X3Finder.scanCOMPort(silent, COMPortUtils.USB_SERIAL_PARAMS));
		assertNull(X3Finder.scanUSBPort(dir.resolve("ttyNone").toString()));
	}

	@Test
	void silentPortEndsInTimeout() {
		// The silent port never answers the first command, AT, so connect fails with a timeout
		// message; disconnect is still called after the failed connect.
		X3DataRouter router = new X3DataRouter(silent);
		assertFalse(router.connect(false));
		assertTrue(router.getErrorMessage().startsWith("Timeout while executing command AT"), router.getErrorMessage());
		router.disconnect();
	}

	@Test
	void answersAreStrippedOfEchoPrintsAndDataModeMarker() {
		// For ATI9 the script adds a python print and a control character before the quoted
		// fields, so only a router that drops these gets T1, the third field. Commands outside the
		// script get their echo, a text line and an error line.
		X3DataRouter router = new X3DataRouter(scripted);
		assertTrue(router.connect(false));
		assertEquals("T1", router.getATI9DeviceType());
		// An answer without ':' and ',' is taken whole, and the router is free again afterwards.
		assertEquals("0", router.sendRAWATCommand("AT&MCI?", true));
		assertFalse(router.isBusy());
		// ERROR arrives after the echo and the device's text, which becomes the error message.
		assertFalse(router.sendSoftwareVersionCommand());
		router.disconnect();
	}
}
