package com.pelviza.workbench.tests;

import static com.pelviza.workbench.tests.CheckRunner.check;

import com.pelviza.serial.ports.utils.COMPortUtils;
import com.pelviza.workbench.x3.X3Plugin;
import com.pelviza.workbench.x3.core.X3Finder;

/**
 * In the workbench: the serial library's native part loads in the X3 plug-in, the port named
 * in gnu.io.rxtx.SerialPorts is listed, and X3Finder finds the X3 stand-in on it.
 */
public class X3Check implements Runnable {

	public void run() {
		String port = System.getProperty("gnu.io.rxtx.SerialPorts"); //$NON-NLS-1$
		check(COMPortUtils.getPortsList().contains(port), "ports " + COMPortUtils.getPortsList()); //$NON-NLS-1$
		check("Pelviza Gateway X4".equals(X3Finder.scanUSBPort(port)), "no X3 device on " + port); //$NON-NLS-1$ //$NON-NLS-2$
		check(X3Plugin.getDefault() != null && X3Plugin.getDefault().getBundle() != null, "X3 plug-in not started"); //$NON-NLS-1$
	}
}
