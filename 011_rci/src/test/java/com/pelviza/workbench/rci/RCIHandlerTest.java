/*
 * Runs RCIHandler against an in-process RciHttpServer that serves a fresh RciDevice for each test.
 * It checks that settings, file and mesh requests read or change that device's state, and that
 * failures show up through getErrorMessage. start builds a new device and server before each test
 * and stop closes the server afterwards, so no state carries from one test to the next.
 */
package com.pelviza.workbench.rci;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.pelviza.stubs.rci.RciHttpServer;
import com.pelviza.workbench.rci.model.DiaDevice;
import com.pelviza.workbench.rci.model.MeshElement;
import com.pelviza.workbench.rci.model.RemoteFile;

/**
 * RCI over HTTP against the device stand-in.
 */
class RCIHandlerTest {

	/**
	 * The tests read device.device's counters and device.folder directly, to check effects that
	 * the handler's own replies would not show.
	 */
	private RciTestDevice device;
	private RciHttpServer server;
	private RCIHandler handler;

	@BeforeEach
	void start() throws Exception {
		device = new RciTestDevice();
		// Port 0 lets the system pick a free port; getPort reads it back so the handler's host
		// string points at it.
		server = RciHttpServer.start("127.0.0.1", 0, RciTestDevice.USER, RciTestDevice.PASSWORD, device.device);
		// The handler takes host and port as one "host:port" string, plus the same credentials the
		// server checks.
		handler = new RCIHandler("127.0.0.1:" + server.getPort(), RciTestDevice.USER, RciTestDevice.PASSWORD);
	}

	@AfterEach
	void stop() {
		server.close();
	}

	@Test
	void readsAndChangesSettingsRebootsAndResets() {
		// These three calls only read. Groups with an index attribute are keyed by name plus that
		// attribute, as in python index="1".
		assertEquals("Pelviza Gateway X4", handler.getDeviceType(5));
		assertTrue(handler.getDeviceState(5).containsKey("device_info"));
		assertTrue(handler.getDeviceSettings(5).containsKey("python index=\"1\""));

		// Each setter is checked by reading the same group back, so a setter that returns true
		// without changing the device fails here.
		assertTrue(handler.setNetworkConfiguration(false, "10.0.0.2", "255.0.0.0", "10.0.0.1", 5));
		assertEquals("10.0.0.2", handler.getNetworkConfiguration(5).get("boot").getCommand("ip").getValue());
		assertTrue(handler.setiDigiConfiguration(true, "cloud.test", "client", 30, 1, 5));
		assertEquals("on", handler.getiDigiConfiguration(5).get("mgmtconnection index=\"1\"")
				.getCommand("connectionEnabled").getValue());
		assertTrue(handler.setAutostartPythonScript(1, true, "dia.py", null, 5));
		assertEquals("dia.py", handler.getPythonAutostartCommand(1, 5));
		assertEquals("on", handler.getPythonAutostartEnabled(1, 5));
		assertTrue(handler.setAutostartPythonTransPortScript(2, true, "python x.py", 5));
		assertEquals("python x.py", handler.getPythonAutostartTransportCommand(2, 5));

		// The reboot is checked on the device's counter, because a reboot leaves no setting to
		// read back.
		assertTrue(handler.rebootDevice(5));
		assertEquals(1, device.device.getReboots());
		assertTrue(handler.setFactoryDefaults(5));
		assertEquals("192.168.1.20", handler.getNetworkConfiguration(5).get("boot").getCommand("ip").getValue());
	}

	@Test
	void listsDownloadsUploadsAndRemovesFiles() throws Exception {
		File local = File.createTempFile("main", ".py");
		Files.writeString(local.toPath(), "print('hi')\n");
		assertTrue(handler.uploadFile(local, 5));
		HashMap<String, Object> files = handler.getFileList(RCIHandler.DEVICE_PYTHON_PATH, 5);
		// 12 is the byte length of print('hi') plus its newline. The list is keyed by bare file
		// name, not by full path.
		assertEquals(12, ((RemoteFile) files.get(local.getName())).getSize());

		File copy = File.createTempFile("copy", ".py");
		assertTrue(handler.getFile("/WEB/python/" + local.getName(), copy, 5));
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(copy.toPath()));

		assertTrue(handler.removeFile("/WEB/python/" + local.getName(), 5));
		assertTrue(handler.getFileList(RCIHandler.DEVICE_PYTHON_PATH, 5).isEmpty());
		// Once the file is removed the download fails and the reason is kept in getErrorMessage;
		// the assertion also prints that message if the text does not match.
		assertFalse(handler.getFile("/WEB/python/" + local.getName(), copy, 5));
		assertTrue(handler.getErrorMessage().contains("File not found"), handler.getErrorMessage());
		// the XBee firmware goes to /WEB/mesh/<name>
		assertTrue(handler.updateXBeeFirmware(local, 5), handler.getErrorMessage());
		assertTrue(Files.isRegularFile(device.folder.resolve("WEB/mesh/" + local.getName())));
	}

	@Test
	void discoversXBeeNodesAndDumpsDiaChannels() {
		// The device answers with two nodes, the first with node id router1.
		ArrayList<MeshElement> nodes = handler.discoverXBeeDevices("2", "10", "1", 5);
		assertEquals(2, nodes.size());
		assertEquals("router1", nodes.get(0).getNodeId());
		HashMap<String, DiaDevice> dump = handler.channelDump("idigi_dia", 5);
		assertEquals("21.5", dump.get("sensor1").getChannel("temperature").getValue());
	}

	@Test
	void wrongCredentialsGiveTheAuthenticationMessage() {
		RCIHandler intruder = new RCIHandler("127.0.0.1:" + server.getPort(), RciTestDevice.USER, "wrong");
		// The server rejects the password, so the read returns null and the message puts the
		// operation's name in front of the authentication text.
		assertNull(intruder.getDeviceSettings(5));
		assertEquals("Error reading device settings > ERROR: Connection requires authentication. User or password not valid.",
				intruder.getErrorMessage());
	}
}
