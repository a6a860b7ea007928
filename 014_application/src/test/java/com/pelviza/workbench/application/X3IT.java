package com.pelviza.workbench.application;

import com.pelviza.stubs.x3.X3Device;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The X3 plug-in finds the X3 stand-in in the running workbench (the jobs are tested in 015_x3). */
class X3IT {

	@TempDir
	Path dir;

	@Test
	void finderSeesTheStandIn() throws Exception {
		Path port = dir.resolve("ttyX3");
		try (X3Device device = new X3Device(port, dir.resolve("fs"))) {
			WorkbenchRun.assertPassed(WorkbenchRun.run("X3Check", List.of("-Dgnu.io.rxtx.SerialPorts=" + port)), "X3Check");
		}
	}
}
