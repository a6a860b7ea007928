package com.pelviza.workbench.application;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The monitoring view, the register view and the flasher of the examples bundle, with
 * the gdb remote target stand-in (stubs/devices) as the device that gdb drives; the flashed image
 * must land in the stand-in's flash.
 */
class UiIT {

	@Test
	void monitoringRegistersAndFlasher() throws Exception {
		Path log = Files.createTempFile("gdb-target", ".log"); //$NON-NLS-1$ //$NON-NLS-2$
		Process target = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-cp", //$NON-NLS-1$ //$NON-NLS-2$
				System.getProperty("java.class.path"), "com.pelviza.stubs.gdb.GdbRemoteTarget", "0") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.redirectErrorStream(true).redirectOutput(log.toFile()).start();
		String output;
		try {
			while (!Files.readString(log).contains("\n")) //$NON-NLS-1$
				Thread.sleep(100);
			String port = Files.readString(log).trim().replace("LISTENING ", ""); //$NON-NLS-1$ //$NON-NLS-2$
			output = WorkbenchRun.run("MonitoringCheck,RegisterCheck,FlasherCheck", //$NON-NLS-1$
					List.of("-Dpelviza.gdb.target=127.0.0.1:" + port)); //$NON-NLS-1$
		} finally {
			target.destroy();
		}
		WorkbenchRun.assertPassed(output, "MonitoringCheck", "RegisterCheck", "FlasherCheck"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String flashed = output.substring(output.indexOf("PELVIZA-FLASHED ") + 8).lines().findFirst().get(); //$NON-NLS-1$
		assertTrue(Files.readString(log).contains(flashed), flashed + " not in the target's log:\n" + Files.readString(log)); //$NON-NLS-1$
	}
}
