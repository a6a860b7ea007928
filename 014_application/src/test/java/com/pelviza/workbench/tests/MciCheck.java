package com.pelviza.workbench.tests;

import static com.pelviza.workbench.tests.CheckRunner.check;

import com.pelviza.workbench.mci.MCIPlugin;
import com.pelviza.workbench.mci.core.MCIDevice;

/**
 * In the workbench: the MCI plug-in opens an MCI session with the MCI device stand-in on the
 * port named in gnu.io.rxtx.SerialPorts (checksums from the jacksum bundle, serial ports from the
 * X3 bundle), lists a folder of its file system and closes the session.
 */
public class MciCheck implements Runnable {

	public void run() {
		String port = System.getProperty("gnu.io.rxtx.SerialPorts"); //$NON-NLS-1$
		MCIDevice device = MCIPlugin.getMCIDevice(port, 3);
		check(device.openConnection(), "open " + device.getErrorMessage()); //$NON-NLS-1$
		String[] files = device.listDirectory("/WEB/python", 10); //$NON-NLS-1$
		check(files != null && files.length == 1 && files[0].equals("main.py"), "list " + device.getErrorMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		device.closeConnection();
		check(!device.isConnected(), "still connected"); //$NON-NLS-1$
		check(MCIPlugin.getDefault() != null && MCIPlugin.getDefault().getBundle() != null, "MCI plug-in not started"); //$NON-NLS-1$
	}
}
