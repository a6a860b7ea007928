package com.pelviza.workbench.application;

import java.util.List;

import org.junit.jupiter.api.Test;

/** J24-J26: the RCI plug-in in the running workbench (the jobs themselves are tested in 011_rci). */
class RciIT {

	@Test
	void rciPluginSendsThroughItsWorkingDirectory() throws Exception {
		WorkbenchRun.assertPassed(WorkbenchRun.run("RciCheck", List.of()), "RciCheck");
	}
}
