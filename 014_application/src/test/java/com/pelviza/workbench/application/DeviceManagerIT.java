package com.pelviza.workbench.application;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The Device Manager in the running workbench. */
class DeviceManagerIT {

	@Test
	void createsEditsAppliesRevertsAndDeletesConfigurations() throws Exception {
		WorkbenchRun.assertPassed(WorkbenchRun.run("DeviceManagerCheck", List.of()), "DeviceManagerCheck");
	}
}
