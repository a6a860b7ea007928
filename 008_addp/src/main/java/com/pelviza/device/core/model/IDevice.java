package com.pelviza.device.core.model;

import com.pelviza.device.core.DeviceException;
import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;

import java.net.URL;
import java.util.Hashtable;

/**
 * A device found by the discovery dialog: on the LAN (ADDP), in the cloud account or on a
 * serial/USB port.
 */
public interface IDevice {

	/** Type of a device found on the LAN through ADDP. */
	public static final int TYPE_ADDP = 2;
	/** Type of a device of the cloud account. */
	public static final int TYPE_CLOUD = 3;
	/** Connection type of a device reached over the network. */
	public static final int CONNECTION_LAN = 0;
	/** Connection type of a device on a serial or USB port. */
	public static final int CONNECTION_SERIAL = 128;

	/**
	 * @return {@link #TYPE_ADDP} or {@link #TYPE_CLOUD} (0 for a serial/USB device).
	 */
	public int getType();

	/**
	 * @return {@link #CONNECTION_LAN} or {@link #CONNECTION_SERIAL}.
	 */
	public int getConnectionType();

	/**
	 * @return Whether the device can be reached.
	 */
	public boolean isConnected();

	/**
	 * @return A short text naming the device (type and address).
	 */
	public String getDeviceInfo();

	/**
	 * @param refresh {@code true} to read the value from the device again.
	 * @return The IP address in dotted form.
	 */
	public String getIp(boolean refresh);

	/**
	 * @param refresh {@code true} to read the value from the device again.
	 * @return The MAC address ("00:40:9D:12:34:56").
	 */
	public String getMacAddress(boolean refresh);

	/**
	 * @param refresh {@code true} to read the value from the device again.
	 * @return The device description (its name).
	 */
	public String getDeviceDescription(boolean refresh);

	/**
	 * @param refresh {@code true} to read the value from the device again.
	 * @param timeout Seconds to wait for the device.
	 * @return The product name.
	 * @throws DeviceException if the device cannot be read.
	 */
	public String getDeviceType(boolean refresh, int timeout) throws DeviceException;

	/**
	 * @param refresh {@code true} to read the value from the device again.
	 * @return The cloud device ID.
	 */
	public String getDeviceID(boolean refresh);

	/**
	 * @param refresh {@code true} to read the value from the device again.
	 * @return The firmware version.
	 */
	public String getFirmwareVersion(boolean refresh);

	/**
	 * @return The URL of the device's picture, {@code null} if it has none.
	 */
	public URL getImageURL();

	/**
	 * @return Seconds a restart takes, 0 if unknown.
	 */
	public int getRebootTimeout();

	/**
	 * Restarts the device.
	 * 
	 * @param timeout Seconds to wait for the device.
	 * @return {@code true} if the device restarts.
	 * @throws DeviceException if the device refused or did not answer.
	 */
	public boolean reboot(int timeout) throws DeviceException;

	/**
	 * @param refresh {@code true} to read the value from the device again.
	 * @return Whether the device takes its address from DHCP.
	 */
	public boolean usesDHCP(boolean refresh);

	/**
	 * Reads the device's cloud connection settings over RCI.
	 * 
	 * @param timeout Seconds to wait for the device.
	 * @return The settings groups by name ("mgmtconnection" or "mgmtconnection index=\"1\"").
	 * @throws DeviceException if the settings cannot be read.
	 */
	public Hashtable<String, AbstractRCICommandGroup> getiDigiConfiguration(int timeout) throws DeviceException;

	/**
	 * Sets the device's cloud connection.
	 * 
	 * @param enabled Whether the connection is enabled.
	 * @param server The server address ("en://host").
	 * @param connectionType The connection type ("client").
	 * @param reconnectTimeout Seconds between reconnections.
	 * @param index The connection index.
	 * @param timeout Seconds to wait for the device.
	 * @return {@code true} if the device took the settings.
	 * @throws DeviceException if the device refused them.
	 */
	public boolean setiDigiConfiguration(boolean enabled, String server, String connectionType, int reconnectTimeout,
			int index, int timeout) throws DeviceException;
}
