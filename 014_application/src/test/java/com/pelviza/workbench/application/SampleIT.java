package com.pelviza.workbench.application;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The sample registry in the running workbench. */
class SampleIT {

	@Test
	void listsAndValidatesContributedSamples() throws Exception {
		WorkbenchRun.assertPassed(WorkbenchRun.run("SampleCheck", List.of()), "SampleCheck");
	}
}
