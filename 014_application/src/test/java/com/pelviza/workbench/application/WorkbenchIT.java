package com.pelviza.workbench.application;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The start opens the workbench window with the project's advisors; -showperspective and
 * -showactivefile each add to the title, and neither is on by default.
 */
class WorkbenchIT {

	private static String title(String output) {
		int start = output.indexOf("PELVIZA-TITLE [");
		return output.substring(start + 15, output.indexOf(']', start));
	}

	@Test
	void startsWithTheProjectAdvisorsAndNoFlags() throws Exception {
		String output = WorkbenchRun.run("StartCheck", List.of());
		WorkbenchRun.assertPassed(output, "StartCheck");
		assertFalse(title(output).contains("active.txt"), output);
		assertFalse(title(output).contains("Resource"), output);
	}

	@Test
	void flagsShowPerspectiveAndActiveFile() throws Exception {
		String perspective = title(WorkbenchRun.run("StartCheck", List.of(), "-showperspective"));
		assertTrue(perspective.contains("Resource") && !perspective.contains("active.txt"), perspective);
		String file = title(WorkbenchRun.run("StartCheck", List.of(), "-showactivefile"));
		assertTrue(file.contains("active.txt") && !file.contains("Resource"), file);
	}
}
