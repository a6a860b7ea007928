package com.pelviza.device.core;

import com.pelviza.device.core.model.CWCDevice;
import com.pelviza.serial.ports.utils.COMPortUtils;
import com.pelviza.workbench.x3.core.X3Finder;

import java.util.List;

/**
 * Finds devices on serial and USB ports with the X3 plug-in's finder.
 */
public class CWCFinder {

	/**
	 * @return The USB ports to scan.
	 */
	public static String[] getSelectedUSBPortsToScan() {
		List<String> ports = COMPortUtils.getUSBPortsList();
		return ports == null ? null : ports.toArray(new String[0]);
	}

	/**
	 * @return The serial (UART) ports to scan.
	 */
	public static String[] getSelectedUARTPortsToScan() {
		List<String> ports = COMPortUtils.getUARTPortsList();
		return ports == null ? null : ports.toArray(new String[0]);
	}

	/**
	 * Looks for a device on the given port.
	 * 
	 * @param port The port.
	 * @return The device, {@code null} if none answered.
	 */
	public CWCDevice getCWCDevice(String port) {
		String deviceType = X3Finder.scanUSBPort(port);
		return deviceType == null ? null : new CWCDevice(port, deviceType);
	}
}
