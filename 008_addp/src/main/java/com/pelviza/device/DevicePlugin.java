package com.pelviza.device;

import com.pelviza.device.core.AddpFinder;
import com.pelviza.device.core.CWCFinder;
import com.pelviza.device.core.IDigiFinder;
import com.pelviza.workbench.rciutils.iDigiConnection;

/**
 * Entry point of the device model: the finders for LAN, cloud and serial/USB devices.
 */
public class DevicePlugin {

	private DevicePlugin() {
	}

	/**
	 * @return A finder of the devices on the LAN (ADDP).
	 */
	public static AddpFinder getAddpFinder() {
		return new AddpFinder();
	}

	/**
	 * @param server The cloud server (host name, no protocol).
	 * @param login The account login.
	 * @param password The account password.
	 * @param timeout Seconds to wait for the server.
	 * @return A finder of the account's devices.
	 */
	public static IDigiFinder getiDigiFinder(String server, String login, String password, int timeout) {
		return new IDigiFinder(server, login, password, timeout);
	}

	/**
	 * @return A finder of the devices on serial and USB ports.
	 */
	public static CWCFinder getCWCFinder() {
		return new CWCFinder();
	}

	/**
	 * Formats a MAC address (12 hex digits) or IMEI (15 digits) as a cloud device ID.
	 * 
	 * @param id The MAC or IMEI.
	 * @param imei {@code true} for an IMEI.
	 * @return The device ID.
	 */
	public static String formatID(String id, boolean imei) {
		return iDigiConnection.formatID(id, imei);
	}
}
