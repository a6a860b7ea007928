package com.pelviza.device.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.device.DevicePlugin;
import com.pelviza.stubs.cloud.CloudServer;
import com.pelviza.stubs.rci.RciDevice;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cloud registration parts that run without the workbench: whether a device is registered in the cloud
 * account and its removal, against the cloud server stand-in on loopback.
 */
class IDigiFinderTest {

	private static final String ID = "00000000-00000000-00409DFF-FF5A1001"; //$NON-NLS-1$

	@TempDir
	Path folder;

	@Test
	void findsAndRemovesRegisteredDevices() throws Exception {
		try (CloudServer cloud = CloudServer.start("127.0.0.1", 0, "user", "secret", Map.of(ID, new RciDevice(folder)))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			IDigiFinder finder = DevicePlugin.getiDigiFinder("127.0.0.1:" + cloud.getPort(), "user", "secret", 10); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertTrue(finder.isRegistered(ID.toLowerCase(), 10));
			assertFalse(finder.isRegistered(DevicePlugin.formatID("00409D5A1002", false), 10)); //$NON-NLS-1$
			assertEquals("", finder.getErrorMessage()); //$NON-NLS-1$

			assertFalse(finder.removeRequest(ID, 10), finder.getErrorMessage());
			assertFalse(finder.isRegistered(ID, 10));
			assertTrue(finder.discoveriDigiDevices(true).isEmpty());
			// removing a device the account does not hold fails with the server's answer
			assertTrue(finder.removeRequest(ID, 10));
			assertTrue(finder.getErrorMessage().contains("404"), finder.getErrorMessage()); //$NON-NLS-1$
		}
	}

	@Test
	void wrongAccountPasswordIsAnError() throws Exception {
		try (CloudServer cloud = CloudServer.start("127.0.0.1", 0, "user", "secret", Map.of(ID, new RciDevice(folder)))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			IDigiFinder finder = DevicePlugin.getiDigiFinder("127.0.0.1:" + cloud.getPort(), "user", "wrong", 10); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertFalse(finder.isRegistered(ID, 10));
			assertFalse(finder.getErrorMessage().isEmpty());
			assertTrue(finder.removeRequest(ID, 10));
		}
	}
}
