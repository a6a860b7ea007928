package com.pelviza.device.core;

import com.pelviza.device.core.model.CloudDevice;
import com.pelviza.workbench.rci.model.IDigiDevice;
import com.pelviza.workbench.rci.model.IDigiDeviceDiscoverer;
import com.pelviza.workbench.rciutils.iDigiConnection;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The cloud account's device list (with the RCI plug-in's discoverer) and the registration of
 * devices in it (with the workbench's cloud connection). The server is given without "https://".
 */
public class IDigiFinder extends iDigiConnection {

	private final String server;
	private final String login;
	private final String password;
	private final int timeout;
	private String message = ""; //$NON-NLS-1$

	/**
	 * @param server The cloud server (host name, no protocol).
	 * @param login The account login.
	 * @param password The account password.
	 * @param timeout Seconds to wait for the server.
	 */
	public IDigiFinder(String server, String login, String password, int timeout) {
		super(server, login, password, timeout);
		this.server = server;
		this.login = login;
		this.password = password;
		this.timeout = timeout;
	}

	/**
	 * Lists the account's devices.
	 * 
	 * @param refresh Unused: every call asks the server again.
	 * @return The devices, {@code null} if the server could not be read.
	 */
	public ArrayList<CloudDevice> discoveriDigiDevices(boolean refresh) {
		IDigiDeviceDiscoverer discoverer = new IDigiDeviceDiscoverer(server, login, password, timeout);
		ArrayList<IDigiDevice> found = discoverer.getDevices();
		message = discoverer.getErrorMessage() == null ? "" : discoverer.getErrorMessage(); //$NON-NLS-1$
		if (found == null)
			return null;
		ArrayList<CloudDevice> devices = new ArrayList<CloudDevice>();
		for (IDigiDevice device : found)
			devices.add(new CloudDevice(device, server, login, password));
		return devices;
	}

	@Override
	public boolean isRegistered(String deviceID, int timeout) {
		message = ""; //$NON-NLS-1$
		return super.isRegistered(deviceID, timeout);
	}

	/**
	 * Adds a device to the account.
	 * 
	 * @param xml The DeviceCore document naming the device.
	 * @param timeout Seconds to wait for the server.
	 * @return {@code true} on error.
	 */
	public boolean sendRegisterRequest(String xml, int timeout) {
		Matcher id = Pattern.compile("<devConnectwareId>(.*)</devConnectwareId>").matcher(xml); //$NON-NLS-1$
		return failed(registerDevice(id.find() ? id.group(1) : null, true));
	}

	/**
	 * Removes a device from the account.
	 * 
	 * @param deviceID The device ID.
	 * @param timeout Seconds to wait for the server.
	 * @return {@code true} on error.
	 */
	public boolean removeRequest(String deviceID, int timeout) {
		return failed(registerDevice(deviceID, false));
	}

	private boolean failed(String result) {
		message = result == null ? "" : result; //$NON-NLS-1$
		return result != null;
	}

	@Override
	public String getErrorMessage() {
		return message.length() > 0 || super.getErrorMessage() == null ? message : super.getErrorMessage();
	}
}
