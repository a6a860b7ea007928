/*
 * Drives SCIHandler against an in-process CloudServer that holds one RciDevice under a fixed
 * device ID. It checks device listing, settings, file transfer, a request addressed by device and
 * group, and a rejected login. Each test starts a fresh device and cloud server and closes the
 * server afterwards. Unlike RCIHandler, these calls name the target device by ID, except where the
 * IDs are given to the constructor.
 */
package com.pelviza.workbench.rci;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.pelviza.stubs.cloud.CloudServer;
import com.pelviza.workbench.rci.model.IDigiDevice;
import com.pelviza.workbench.rci.model.RemoteFile;
import com.pelviza.workbench.rci.sci.SCIHandler;

/**
 * The cloud (device list and SCI over HTTPS) against the cloud stand-in holding one
 * device stand-in.
 */
class SCIHandlerTest {

	/**
	 * The ID under which the cloud server maps the test device; every call aimed at one device
	 * passes it.
	 */
	private static final String ID = "00000000-00000000-00409DFF-FF5A1001";

	private RciTestDevice device;
	private CloudServer cloud;
	private String host;

	@BeforeEach
	void start() throws Exception {
		device = new RciTestDevice();
		// Port 0 lets the system pick a free port; the cloud accepts only the user and pass given
		// here.
		cloud = CloudServer.start("127.0.0.1", 0, "user", "pass", Map.of(ID, device.device));
		host = "127.0.0.1:" + cloud.getPort();
	}

	@AfterEach
	void stop() {
		cloud.close();
	}

	@Test
	void listsDevicesAndSendsRciRequestsThroughSci() {
		// The fourth and fifth constructor arguments are null here, and each call passes ID
		// explicitly.
		SCIHandler handler = new SCIHandler(host, "user", "pass", null, null);
		ArrayList<IDigiDevice> devices = handler.discoveriDigiDevices(5);
		assertEquals(ID, devices.get(0).getID());
		assertEquals("Pelviza Gateway X4", devices.get(0).getProduct());

		assertEquals("Pelviza Gateway X4", handler.getDeviceType(5, ID));
		// Setters are checked by reading back through the cloud, which reaches the same device.
		assertTrue(handler.setNetworkConfiguration(false, "10.0.0.9", "255.0.0.0", "10.0.0.1", 5, ID));
		assertEquals("10.0.0.9", handler.getNetworkConfiguration(5, ID).get("boot").getCommand("ip").getValue());
		assertTrue(handler.setiDigiConfiguration(true, "cloud.test", "client", 30, 1, 5, ID));
		assertTrue(handler.setAutoStartScript(1, true, "dia.py", null, 5, ID));
		assertEquals("dia.py", handler.getAutoStartScript(1, 5, ID));
		assertEquals("on", handler.getPythonAutostartEnabled(1, 5, ID));
		// The reboot is checked on the device's counter, since it leaves nothing to read back.
		assertTrue(handler.rebootDevice(5, ID));
		assertEquals(1, device.device.getReboots());
	}

	@Test
	void listsGetsPutsAndRemovesFiles() throws Exception {
		SCIHandler handler = new SCIHandler(host, "user", "pass", null, null);
		File local = File.createTempFile("main", ".py");
		Files.writeString(local.toPath(), "print('cloud')\n");
		assertTrue(handler.uploadFile(local, "/WEB/python/main.py", 5, ID));
		// 15 is the byte length of print('cloud') plus its newline; entries are keyed by bare file
		// name.
		assertEquals(15, ((RemoteFile) handler.getFileList("/WEB/python", 5, ID).get("main.py")).getSize());
		File copy = File.createTempFile("copy", ".py");
		assertTrue(handler.getFile("/WEB/python/main.py", copy, 5, ID));
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(copy.toPath()));
		assertTrue(handler.removeFile("/WEB/python/main.py", 5, ID));
		assertFalse(handler.getFileList("/WEB/python", 5, ID).containsKey("main.py"));
		// the XBee firmware goes to /WEB/mesh/<name>, is applied and removed again
		assertTrue(handler.updateXBeeFirmware(local, 5, ID), handler.getErrorMessage());
	}

	@Test
	void requestsToDevicesAndGroupsAreWellFormed() {
		// Here the ID array goes to the constructor and a group is added. getDeviceType(5) then
		// takes no ID and returns a list, whose first entry must carry the device's product.
		SCIHandler handler = new SCIHandler(host, "user", "pass", new String[] { ID }, null);
		handler.addGroup("sensors");
		assertEquals("Pelviza Gateway X4", handler.getDeviceType(5).get(0).getProduct());
	}

	@Test
	void aRebootThatCannotBeSentFails() {
		// With a wrong password the reboot returns false and the device's counter stays at zero,
		// so no request reached the device.
		SCIHandler intruder = new SCIHandler(host, "user", "wrong", null, null);
		assertFalse(intruder.rebootDevice(5, ID));
		assertEquals(0, device.device.getReboots());
	}
}
