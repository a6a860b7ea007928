package com.pelviza.workbench.application;

import com.pelviza.stubs.mci.MciDevice;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The MCI plug-in talks to the MCI device stand-in in the running workbench (the jobs are tested in 009_mci). */
class MciIT {

	@TempDir
	Path dir;

	@Test
	void sessionWithTheStandIn() throws Exception {
		Path port = dir.resolve("ttyMCI");
		try (MciDevice device = new MciDevice(port, dir.resolve("fs"))) {
			Files.write(dir.resolve("fs/WEB/python/main.py"), "print(1)\n".getBytes());
			WorkbenchRun.assertPassed(WorkbenchRun.run("MciCheck", List.of("-Dgnu.io.rxtx.SerialPorts=" + port)), "MciCheck");
		}
	}
}
