package com.pelviza.device.core.model;

import com.pelviza.device.core.DeviceException;
import com.pelviza.rci.RciHandler;
import com.pelviza.workbench.rci.RCIHandler;
import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;

import java.net.URL;
import java.util.Hashtable;

/**
 * A device whose settings are read and written over RCI (HTTP, with the device's login).
 * <p>The RCI service is at {@code http://<ip>/UE/rci}; the system property
 * {@value #RCI_PORT_PROPERTY} names another HTTP port, so a run can point it at a device on this
 * machine.</p>
 */
public abstract class RCIDevice implements IDevice {

	public static final String RCI_PORT_PROPERTY = RciHandler.RCI_PORT_PROPERTY;

	protected String login = "root"; //$NON-NLS-1$
	protected String password = ""; //$NON-NLS-1$

	public void setLogin(String login) {
		this.login = login;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return A handler for the device's RCI service with the current login.
	 */
	protected RCIHandler getRCIHandler() {
		String port = System.getProperty(RCI_PORT_PROPERTY);
		return new RCIHandler(getIp(false) + (port == null ? "" : ":" + port), login, password); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public Hashtable<String, AbstractRCICommandGroup> getiDigiConfiguration(int timeout) throws DeviceException {
		RCIHandler handler = getRCIHandler();
		Hashtable<String, AbstractRCICommandGroup> groups = handler.getiDigiConfiguration(timeout);
		if (groups == null)
			throw new DeviceException(handler.getErrorMessage());
		return groups;
	}

	@Override
	public boolean setiDigiConfiguration(boolean enabled, String server, String connectionType, int reconnectTimeout,
			int index, int timeout) throws DeviceException {
		RCIHandler handler = getRCIHandler();
		if (!handler.setiDigiConfiguration(enabled, server, connectionType, reconnectTimeout, index, timeout))
			throw new DeviceException(handler.getErrorMessage());
		return true;
	}

	/**
	 * Sets the device's network settings over RCI.
	 * 
	 * @param dhcp Whether the device takes its address from DHCP.
	 * @param ip The static IP address.
	 * @param subnetMask The subnet mask.
	 * @param gateway The default gateway.
	 * @param timeout Seconds to wait for the device.
	 * @throws DeviceException if the device refused the settings.
	 */
	public void setNetworkConfiguration(boolean dhcp, String ip, String subnetMask, String gateway, int timeout) throws DeviceException {
		RCIHandler handler = getRCIHandler();
		if (!handler.setNetworkConfiguration(dhcp, ip, subnetMask, gateway, timeout))
			throw new DeviceException(handler.getErrorMessage());
	}

	@Override
	public URL getImageURL() {
		return null;
	}

	@Override
	public int getRebootTimeout() {
		return 0;
	}
}
