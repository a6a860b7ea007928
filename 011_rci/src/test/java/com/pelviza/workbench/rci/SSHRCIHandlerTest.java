/*
 * Sends RCI requests through SSHRCIHandler to an RciSshServer on a fixed port and reads each
 * change back. The try-with-resources closes the server even when an assertion fails.
 */
package com.pelviza.workbench.rci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.pelviza.stubs.rci.RciSshServer;

/**
 * The same RCI requests over SSH (the handler connects to port 22, so the stand-in listens on
 * 127.0.0.1:22).
 */
class SSHRCIHandlerTest {

	@Test
	void requestsReachTheDeviceOverSshAndComeBackParsed() throws Exception {
		RciTestDevice device = new RciTestDevice();
		try (RciSshServer server = RciSshServer.start("127.0.0.1", 22, RciTestDevice.USER, RciTestDevice.PASSWORD,
				device.device)) {
			SSHRCIHandler handler = new SSHRCIHandler("127.0.0.1", RciTestDevice.USER, RciTestDevice.PASSWORD);
			assertEquals("Pelviza Gateway X4", handler.getDeviceType(5));
			// The script name holds a single quote, so this checks that the name survives the SSH
			// transport unchanged.
			assertTrue(handler.setAutostartPythonScript(2, true, "it's.py", null, 5));
			assertEquals("it's.py", handler.getPythonAutostartCommand(2, 5));
			assertTrue(handler.setNetworkConfiguration(false, "10.0.0.7", "255.0.0.0", "10.0.0.1", 5));
			// getRCIRequestGroups sends a raw query string and returns the parsed groups, keyed as
			// in the other handlers.
			assertEquals("10.0.0.7", handler.getRCIRequestGroups("<query_setting><boot/></query_setting>", 5)
					.get("boot").getCommand("ip").getValue());
		}
	}
}
