package com.pelviza.workbench.x3.core;

import com.pelviza.serial.ports.SerialConnectionParams;
import com.pelviza.serial.ports.utils.COMPortUtils;
import com.pelviza.workbench.x3.Logger;
import com.pelviza.workbench.x3.X3Plugin;

/**
 * The X3 finder class.
 * 
 * <p>
 * Provides methods to look for X3 devices in serial ports.
 * </p>
 */
public class X3Finder {

	/**
	 * Scans the provided USB port looking for an X3 API device.
	 * 
	 * @param port
	 *            Label of the COM port to scan.
	 *            
	 * @return {@code String} that identifies the corresponding X3 device. {@code null} if no X3 device has
	 * 		   been found.
	 * 
	 * @see String
	 */
	public static String scanUSBPort(String port) {
		Logger.log("**** scanUSBPort (port: " + port + ")");
		String deviceType = null;
		if (port == null) {
			Logger.log("PORT " + port + " --> device: null");
			return deviceType;
		}
		// USB scans always use the fixed USB serial parameters, so a router cached for this port
		// with other settings is replaced by the manager.
		SerialConnectionParams params = COMPortUtils.USB_SERIAL_PARAMS;
		deviceType = getDeviceInCOMPort(port, params);
		Logger.log("PORT " + port + " --> device: " + deviceType);
		return deviceType;
	}

	/**
	 * Returns whether a connection can be established with the specified COM port.
	 * 
	 * @param port
	 *            Label of the COM port to check.
	 * @param params
	 *            Serial connection parameters to try to connect with.
	 * 
	 * @return {@code true} if the connection with the given COM port succeeded, {@code false} otherwise.
	 * 
	 * @see SerialConnectionParams
	 */
	public static boolean scanCOMPort(String port, SerialConnectionParams params) {
		Logger.log("**** scanCOMPort (port: " + port + ", params: " + params + ")");
		if (port == null) {
			// Trying to connect with an invalid port. Print a message and exit.
			Logger.log("PORT " + port + " --> connected: false");
			return false;
		}

		X3DataRouter myRouter;
		// A value of -1 in any field means "not set". The whole parameter set then falls back to
		// the USB defaults, not just the unset field.
		if (params.baudrate == -1 || params.dataBits == -1 || params.stopBits == -1 || params.parity == -1) {
			myRouter = X3Plugin.getX3RouterManager().getX3Router(port, COMPortUtils.USB_SERIAL_PARAMS);
		} else {
			myRouter = X3Plugin.getX3RouterManager().getX3Router(port, params.baudrate, params.dataBits,
					params.stopBits, params.parity);
		}
		if (myRouter == null) {
			Logger.log("PORT " + port + " --> connected: false");
			return false;
		}
		// Disconnect only after a successful connect. A failed attempt leaves the router as the
		// manager returned it.
		boolean connected = myRouter.connect(false);
		if (connected)
			myRouter.disconnectIfPossible();
		Logger.log("PORT " + port + " --> connected: " + connected);
		return connected;
	}

	/**
	 * Looks for an X3 device in the given COM port using the given serial connection parameters.
	 * 
	 * <p>
	 * If any of the given parameters is not set, the default USB serial parameters are used.
	 * </p>
	 * 
	 * @param port
	 *            Label of the COM port to check.
	 * @param params
	 *            Serial connection parameters to try to connect with.
	 * 
	 * @return {@code String} identifying the device in the COM port. {@code null} otherwise.
	 * 
	 * @see SerialConnectionParams
	 * @see String
	 */
	public static String getDeviceInCOMPort(String port, SerialConnectionParams params) {
		Logger.log("**** getDeviceInCOMPort (port: " + port + ", params: " + params + ")");
		// Null is returned for a null port, a port the manager rejects, and a failed connection
		// alike.
		String deviceType = null;
		if (port == null) {
			// Trying to get device of an invalid port. Print a message and exit.
			Logger.log("PORT " + port + " --> device: null");
			return deviceType;
		}

		X3DataRouter myRouter;
		if (params.baudrate == -1 || params.dataBits == -1 || params.stopBits == -1 || params.parity == -1) {
			myRouter = X3Plugin.getX3RouterManager().getX3Router(port, COMPortUtils.USB_SERIAL_PARAMS);
		} else {
			myRouter = X3Plugin.getX3RouterManager().getX3Router(port, params.baudrate, params.dataBits,
					params.stopBits, params.parity);
		}
		if (myRouter == null) {
			Logger.log("PORT " + port + " --> device: null");
			return deviceType;
		}

		boolean connected = myRouter.connect(false);
		// Both the connect result and a fresh connection check must hold before the device is
		// queried.
		if (connected && myRouter.isConnected(false)) {
			// The device type is read while the link is still open, and only then is the
			// connection released.
			deviceType = myRouter.getDeviceType(4);
			myRouter.disconnectIfPossible();
		}
		Logger.log("PORT " + port + " --> device: " + deviceType);
		return deviceType;
	}
}
