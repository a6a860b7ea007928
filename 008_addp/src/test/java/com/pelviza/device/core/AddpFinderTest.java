package com.pelviza.device.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.addp.net.AddpClient;
import com.pelviza.addp.net.message.MessageType;
import com.pelviza.device.DevicePlugin;
import com.pelviza.device.core.model.AddpDevice;
import com.pelviza.device.core.model.RCIDevice;
import com.pelviza.stubs.addp.AddpStandIn;
import com.pelviza.workbench.addp.PrivilegedTaskPerformerESP;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * LAN discovery, restart and the ADDP cloud settings against the ADDP device stand-in on loopback.
 */
class AddpFinderTest {

	@TempDir
	static Path folder;
	static AddpStandIn standIn;
	static List<AddpStandIn.Device> devices;

	@BeforeAll
	static void start() throws Exception {
		devices = AddpStandIn.twoDevices(folder);
		standIn = new AddpStandIn(0, devices);
		System.setProperty(AddpClient.GROUP_PROPERTY, "127.0.0.1");
		System.setProperty(AddpClient.PORT_PROPERTY, String.valueOf(standIn.getPort()));
	}

	@AfterAll
	static void stop() {
		standIn.close();
	}

	private static List<AddpDevice> discover() {
		ArrayList<AddpDevice> found = DevicePlugin.getAddpFinder().discoverAddpDevices(true);
		found.sort(Comparator.comparing(d -> d.getMacAddress(false)));
		return found;
	}

	/** Both devices answer with their network, product and firmware. */
	@Test
	void discoversBothDevices() {
		List<AddpDevice> found = discover();
		assertEquals(2, found.size());
		AddpDevice first = found.get(0);
		assertEquals("00:40:9D:5A:10:01", first.getMacAddress(false));
		assertEquals("127.0.0.1", first.getIp(false));
		assertEquals("255.255.255.0", first.getSubnetMask(false));
		assertEquals("127.0.0.1", first.getGateway(false));
		assertEquals("2.17.0", first.getFirmwareVersion(false));
		assertEquals("Pelviza Gateway X4", first.getDeviceType(false, 1));
		assertEquals("00000000-00000000-00409DFF-FF5A1001", first.getDeviceID(false));
		assertTrue(first.usesDHCP(false));
		assertEquals("127.0.0.2", found.get(1).getIp(false));
		assertFalse(found.get(1).usesDHCP(false));
	}

	/** Restart over ADDP needs the device password; a wrong one gives the device's message. */
	@Test
	void restartsWithThePassword() throws Exception {
		AddpDevice first = discover().get(0);
		first.setPassword("wrong");
		DeviceException refused = assertThrows(DeviceException.class, () -> first.reboot(1));
		assertTrue(refused.getMessage().contains("Authentication Failure"));
		first.setPassword("dbps");
		int before = devices.get(0).getReboots();
		assertTrue(first.reboot(1));
		assertEquals(before + 1, devices.get(0).getReboots());
	}

	/** The challenge device takes only the password hashed with its current challenge. */
	@Test
	void challengeDeviceTakesTheHashedPassword() throws Exception {
		AddpDevice second = discover().get(1);
		second.setPassword("secret");
		assertThrows(DeviceException.class, () -> second.reboot(1));
		second.refreshAddpDevice(1);
		Method encrypt = PrivilegedTaskPerformerESP.class.getDeclaredMethod("encryptPassword", String.class, byte[].class,
				short.class, byte[].class);
		encrypt.setAccessible(true);
		byte[] hashed = (byte[]) encrypt.invoke(new PrivilegedTaskPerformerESP(null, null, MessageType.REBOOT), "secret", second.getChallenge(), (short) MessageType.REBOOT.intValue(),
				second.getMacAddr().getHwaddress());
		second.setPassword(new String(hashed, StandardCharsets.ISO_8859_1));
		int before = devices.get(1).getReboots();
		assertTrue(second.reboot(1));
		assertEquals(before + 1, devices.get(1).getReboots());
		// the challenge changed, so the same hash is refused
		assertThrows(DeviceException.class, () -> second.reboot(1));
	}

	/** A device without RCI takes its cloud server over ADDP (EDP), seen by its settings. */
	@Test
	void cloudServerOverAddpWhenRciRefuses() throws Exception {
		AddpDevice first = discover().get(0);
		first.setPassword("dbps");
		// no RCI service listens on the device's RCI port, so the device is configured through EDP
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty(RCIDevice.RCI_PORT_PROPERTY, String.valueOf(closed.getLocalPort()));
		}
		assertTrue(first.setiDigiConfiguration(true, "en://cloud.test", "client", 10, 1, 1));
		String settings = devices.get(0).getRci().reply("<query_setting><mgmtconnection/></query_setting>");
		assertTrue(settings.contains("<serverAddress>en://cloud.test</serverAddress>"), settings);
		assertTrue(settings.contains("<connectionEnabled>on</connectionEnabled>"), settings);
	}

	/** Device IDs from a MAC or an IMEI. */
	@Test
	void formatsDeviceIds() {
		assertEquals("00000000-00000000-00409DFF-FF123456", DevicePlugin.formatID("00409D123456", false));
		assertEquals("00010000-00000000-01234567-89012345", DevicePlugin.formatID("123456789012345", true));
	}
}
