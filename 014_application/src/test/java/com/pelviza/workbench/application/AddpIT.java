package com.pelviza.workbench.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.stubs.addp.AddpStandIn;
import com.pelviza.stubs.cloud.CloudServer;
import com.pelviza.stubs.rci.RciDevice;
import com.pelviza.stubs.x3.X3Device;
import com.pelviza.stubs.rci.RciHttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The device discovery dialog in the running workbench against the ADDP
 * device stand-in (two devices on loopback; the first with its RCI service over HTTP), the cloud
 * server stand-in and the X3 device stand-in on a pseudo-terminal (it is registered).
 */
class AddpIT {

	@Test
	void discoversConfiguresAndRestartsDevices() throws Exception {
		List<AddpStandIn.Device> devices = AddpStandIn.twoDevices(Files.createTempDirectory("addp")); //$NON-NLS-1$
		try (AddpStandIn standIn = new AddpStandIn(0, devices);
				RciHttpServer rci = RciHttpServer.start("127.0.0.1", 0, "root", "", devices.get(0).getRci())) {
			// no serial ports here: the run scans none of the machine's
			String output = WorkbenchRun.run("AddpCheck", List.of("-Dcom.pelviza.addp.group=127.0.0.1", //$NON-NLS-1$ //$NON-NLS-2$
					"-Dcom.pelviza.addp.port=" + standIn.getPort(), "-Dcom.pelviza.device.rci.port=" + rci.getPort(), //$NON-NLS-1$ //$NON-NLS-2$
					"-Dgnu.io.rxtx.SerialPorts=" + Files.createTempDirectory("noports").resolve("none"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			WorkbenchRun.assertPassed(output, "AddpCheck"); //$NON-NLS-1$
			assertEquals(1, devices.get(0).getReboots());
			assertEquals(1, devices.get(1).getReboots());
			assertTrue(devices.get(0).getRci().reply("<query_setting><boot/></query_setting>").contains("<subnet>255.0.0.0</subnet>"));

			// the cloud account's device and an X3 device on a serial port beside the LAN ones
			String id = "00000000-00000000-00409DFF-FF5A1003"; //$NON-NLS-1$
			Path dir = Files.createTempDirectory("x3").toAbsolutePath(); //$NON-NLS-1$
			Path port = dir.resolve("ttyUSB0"); //$NON-NLS-1$
			RciDevice cloudDevice = new RciDevice(dir.resolve("cloud")); //$NON-NLS-1$
			try (CloudServer cloud = CloudServer.start("127.0.0.1", 0, "user", "secret", Map.of(id, cloudDevice)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					X3Device x3 = new X3Device(port, dir.resolve("x3"))) { //$NON-NLS-1$
				output = WorkbenchRun.run("AddpOtherDevicesCheck", WorkbenchRun.trustingCloud(dir, "-Dcom.pelviza.addp.group=127.0.0.1", //$NON-NLS-1$ //$NON-NLS-2$
						"-Dcom.pelviza.addp.port=" + standIn.getPort(), "-Dpelviza.cloud=127.0.0.1:" + cloud.getPort(), //$NON-NLS-1$ //$NON-NLS-2$
						"-Dpelviza.cloud.device=" + id, "-Dgnu.io.rxtx.SerialPorts=" + port, "-Dpelviza.x3.port=" + port)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				WorkbenchRun.assertPassed(output, "AddpOtherDevicesCheck"); //$NON-NLS-1$
				assertEquals(1, cloudDevice.getReboots());
				assertEquals(1, x3.getReboots());
			}
		}
	}
}
