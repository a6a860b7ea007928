package com.pelviza.device.core.model;

import com.pelviza.device.DevicePlugin;
import com.pelviza.device.core.DeviceException;
import com.pelviza.serial.ports.utils.COMPortUtils;
import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.x3.X3Plugin;
import com.pelviza.workbench.x3.core.X3DataRouter;

import java.net.URL;
import java.util.Hashtable;

/**
 * A device on a serial or USB port, reached through the X3 plug-in's data router. Its MAC address
 * and firmware version come from the device_info group the device gives over RCI, read when the
 * device is found and again on refresh.
 */
public class CWCDevice implements IDevice {

	private final String comPort;
	private final String deviceType;
	private AbstractRCICommandGroup deviceInfo;

	/**
	 * @param comPort The port the device is on.
	 * @param deviceType The product name the device gave.
	 */
	public CWCDevice(String comPort, String deviceType) {
		this.comPort = comPort;
		this.deviceType = deviceType;
		getInfo("mac", true); //$NON-NLS-1$
	}

	public String getComPort() {
		return comPort;
	}

	private X3DataRouter getRouter() throws DeviceException {
		X3DataRouter router = X3Plugin.getX3RouterManager().getX3Router(comPort, COMPortUtils.USB_SERIAL_PARAMS);
		if (router == null)
			throw new DeviceException("Port " + comPort + " is not available"); //$NON-NLS-1$ //$NON-NLS-2$
		return router;
	}

	/**
	 * @return The value of the given device_info field, {@code null} if the device did not give it.
	 */
	private String getInfo(String field, boolean refresh) {
		try {
			Hashtable<String, AbstractRCICommandGroup> groups = refresh ? getRouter().getDeviceInfoRequest(4) : null;
			if (groups != null)
				deviceInfo = groups.get("device_info"); //$NON-NLS-1$
		} catch (DeviceException e) {
			// Keep what was read before.
		}
		RCICommand command = deviceInfo == null ? null : deviceInfo.getCommand(field);
		return command == null ? null : command.getValue();
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public int getConnectionType() {
		return CONNECTION_SERIAL;
	}

	@Override
	public boolean isConnected() {
		return true;
	}

	@Override
	public String getDeviceInfo() {
		return deviceType + "@" + comPort; //$NON-NLS-1$
	}

	@Override
	public String getIp(boolean refresh) {
		return null;
	}

	@Override
	public String getMacAddress(boolean refresh) {
		return getInfo("mac", refresh); //$NON-NLS-1$
	}

	@Override
	public String getDeviceDescription(boolean refresh) {
		return comPort;
	}

	@Override
	public String getDeviceType(boolean refresh, int timeout) {
		return deviceType;
	}

	@Override
	public String getDeviceID(boolean refresh) {
		String mac = getMacAddress(refresh);
		return mac == null ? null : DevicePlugin.formatID(mac.replace(":", ""), false); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public String getFirmwareVersion(boolean refresh) {
		return getInfo("firmwareversion", refresh); //$NON-NLS-1$
	}

	@Override
	public URL getImageURL() {
		return null;
	}

	@Override
	public int getRebootTimeout() {
		return 0;
	}

	@Override
	public boolean reboot(int timeout) throws DeviceException {
		X3DataRouter router = getRouter();
		if (!router.reboot(timeout))
			throw new DeviceException(router.getErrorMessage());
		return true;
	}

	@Override
	public boolean usesDHCP(boolean refresh) {
		return false;
	}

	@Override
	public Hashtable<String, AbstractRCICommandGroup> getiDigiConfiguration(int timeout) throws DeviceException {
		X3DataRouter router = getRouter();
		Hashtable<String, AbstractRCICommandGroup> groups = router.getiDigiConfiguration(timeout);
		if (groups == null)
			throw new DeviceException(router.getErrorMessage());
		return groups;
	}

	@Override
	public boolean setiDigiConfiguration(boolean enabled, String server, String connectionType, int reconnectTimeout,
			int index, int timeout) throws DeviceException {
		X3DataRouter router = getRouter();
		if (!router.setiDigiConfiguration(enabled, server, connectionType, reconnectTimeout, index, timeout))
			throw new DeviceException(router.getErrorMessage());
		return true;
	}
}
