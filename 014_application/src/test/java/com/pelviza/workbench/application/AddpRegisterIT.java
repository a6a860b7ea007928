package com.pelviza.workbench.application;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.stubs.addp.AddpStandIn;
import com.pelviza.stubs.cloud.CloudServer;
import com.pelviza.stubs.rci.RciDevice;
import com.pelviza.stubs.rci.RciHttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Registering devices in the cloud from the device discovery dialog in the running workbench,
 * against the ADDP device stand-in (the first device's RCI service wants the password "secret"),
 * and the cloud server stand-in holding one connected device.
 */
class AddpRegisterIT {

	@Test
	void registersAndRemovesDevices() throws Exception {
		Path dir = Files.createTempDirectory("register"); //$NON-NLS-1$
		List<AddpStandIn.Device> devices = AddpStandIn.twoDevices(dir);
		String id = "00000000-00000000-00409DFF-FF5A1003"; //$NON-NLS-1$
		try (AddpStandIn standIn = new AddpStandIn(0, devices);
				RciHttpServer rci = RciHttpServer.start("127.0.0.1", 0, "root", "secret", devices.get(0).getRci()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				CloudServer cloud = CloudServer.start("127.0.0.1", 0, "user", "secret", Map.of(id, new RciDevice(dir.resolve("cloud"))))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			String output = WorkbenchRun.run("AddpRegisterCheck", WorkbenchRun.trustingCloud(dir, "-Dcom.pelviza.addp.group=127.0.0.1", //$NON-NLS-1$ //$NON-NLS-2$
					"-Dcom.pelviza.addp.port=" + standIn.getPort(), "-Dcom.pelviza.device.rci.port=" + rci.getPort(), //$NON-NLS-1$ //$NON-NLS-2$
					"-Dpelviza.cloud=127.0.0.1:" + cloud.getPort(), "-Dpelviza.cloud.device=" + id, //$NON-NLS-1$ //$NON-NLS-2$
					"-Dgnu.io.rxtx.SerialPorts=" + dir.resolve("none"))); //$NON-NLS-1$ //$NON-NLS-2$
			WorkbenchRun.assertPassed(output, "AddpRegisterCheck"); //$NON-NLS-1$
			// each device's cloud connection now points at the cloud server: over RCI, and over EDP
			String server = "<serverAddress>en://127.0.0.1:" + cloud.getPort() + "</serverAddress>"; //$NON-NLS-1$ //$NON-NLS-2$
			for (AddpStandIn.Device device : devices) {
				String settings = device.getRci().reply("<query_setting><mgmtconnection/></query_setting>"); //$NON-NLS-1$
				assertTrue(settings.contains(server) && settings.contains("<connectionEnabled>on</connectionEnabled>"), settings); //$NON-NLS-1$
			}
		}
	}
}
