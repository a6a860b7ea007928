package com.pelviza.workbench.tests;

import static com.pelviza.workbench.tests.CheckRunner.check;

import java.io.File;
import java.net.ServerSocket;

import com.pelviza.workbench.rci.RCIHandler;
import com.pelviza.workbench.rci.RCIPlugin;

/**
 * J24-J26 in the workbench: the RCI plug-in starts on first use, its working directory lies in its
 * state location, and a request is written there and sent (to a closed loopback port, so the
 * handler reports the refused connection rather than a temp file failure).
 */
public class RciCheck implements Runnable {

	public void run() {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		RCIHandler handler = new RCIHandler("127.0.0.1:" + port, "admin", "admin"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		check(handler.getDeviceSettings(2) == null, "settings from a closed port"); //$NON-NLS-1$
		check(handler.getErrorMessage().startsWith("Error reading device settings > ERROR: Connection refused"), //$NON-NLS-1$
				handler.getErrorMessage());
		String directory = RCIPlugin.getDefault().getWorkingDirectory();
		check(directory.startsWith(RCIPlugin.getDefault().getStateLocation().toString()) && new File(directory).isDirectory(),
				"working directory " + directory); //$NON-NLS-1$
	}
}
