package com.pelviza.workbench.mci.core;

import com.pelviza.serial.ports.SerialConnectionParams;
import com.pelviza.serial.ports.utils.COMPortUtils;
import com.pelviza.workbench.x3.core.X3DataRouter;

import java.util.ArrayList;
import java.util.Iterator;

public class MCIFinder {
	private static final String IS_MCI_COMMAND = "AT&MCI?";

	public ArrayList<String> getConnectedMCIDevicesList() {
		// Not implemented.
		return null;
	}

	public String[] getConnectedMCIDevices() {
		// Not implemented.
		return null;
	}

	public ArrayList<String> getConnectedMCIDevicesList(ArrayList<String> blackList) {
		// Not implemented.
		return null;
	}

	public String[] getConnectedMCIDevices(ArrayList<String> blackList) {
		// Not implemented.
		return null;
	}

	public static boolean isMCIDevice(String port) {
		if (port == null) {
			return false;
		}

		boolean isMCI = false;

		SerialConnectionParams commonSCP = COMPortUtils.getConnectionParams(port);
		// Removal works on this copy, so the shared default list stays untouched.
		ArrayList<SerialConnectionParams> auxSCPList = new ArrayList<SerialConnectionParams>(COMPortUtils.getDefaultConnectionParamsList());
		// The port's current settings are tried first, so they are taken out of the defaults to
		// avoid scanning them twice.
		if (auxSCPList.contains(commonSCP)) {
			auxSCPList.remove(commonSCP);
		}

		Iterator<SerialConnectionParams> paramsIterator = auxSCPList.iterator();
		SerialConnectionParams param = commonSCP;
		// Scans with each setting in turn and stops at the first match; once the defaults run out,
		// the last result is returned.
		do {
			isMCI = scanCOMPort(port, param);
			if (!isMCI && paramsIterator.hasNext())
				param = paramsIterator.next();
			else if (!paramsIterator.hasNext())
				break;
		}while(!isMCI);

		return isMCI;
	}

	// Check whether the device is a MCI device or not.
	// Send AT&MCI? command and check the AT response.

	public static boolean isMCIDevice(X3DataRouter dr) {
		if (dr == null) {
			return false;
		}

		// Check if we have a connection...
		if (!dr.isConnected(true)) {
			// If not, try to connect...
			if (!dr.connect(true)) {
				// Could not connect.
				return false;
			}
		}

		// We have a connection so we can check if it is a MCI device.
		String atResponse = dr.sendRAWATCommand(IS_MCI_COMMAND, true);

		// Any non-null reply counts as MCI; its bytes are not inspected.
		if (atResponse  != null) {
			// We get a response, so we have a MCI device.
			return true;
		} else {
			return false;
		}
	}

	public static String scanUSBPort(String sPort) {
		// Not implemented.
		return null;
	}

	protected static boolean scanCOMPort(String port, SerialConnectionParams param) {
		// Not implemented; every port is reported as an MCI device.
		return true;
	}
}
