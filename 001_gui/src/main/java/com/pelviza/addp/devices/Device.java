package com.pelviza.addp.devices;

import com.pelviza.addp.net.message.AddpMessage;
import com.pelviza.addp.net.message.AddpMessageData;
import com.pelviza.addp.net.message.DataType;

import java.nio.charset.StandardCharsets;

/**
 * A device as its ADDP discovery reply describes it.
 */
public class Device {

	private final AddpMessageData data;

	/**
	 * Creates the device that sent the given reply (an empty message gives a device with no
	 * fields).
	 * 
	 * @param message The device's reply.
	 */
	public Device(AddpMessage message) {
		this.data = message.getData();
	}

	private byte[] field(DataType dataType) {
		return data == null ? null : data.getData(dataType);
	}

	private String text(DataType dataType) {
		byte[] value = field(dataType);
		return value == null ? null : new String(value, StandardCharsets.UTF_8);
	}

	/**
	 * Returns the device name.
	 * 
	 * @return The name, {@code null} if unknown.
	 */
	public String getName() {
		return text(DataType.DEVICENAME);
	}

	/**
	 * Returns the hardware (product) name.
	 * 
	 * @return The hardware, {@code null} if unknown.
	 */
	public String getHardware() {
		return text(DataType.HARDWARE);
	}

	/**
	 * Returns the MAC address.
	 * 
	 * @return The MAC address, {@code null} if unknown.
	 */
	public MacAddress getMacAddress() {
		byte[] mac = field(DataType.MACADDRESS);
		return mac == null ? null : new MacAddress(mac);
	}

	/**
	 * Returns the IP address.
	 * 
	 * @return The IP address, {@code null} if unknown.
	 */
	public IpAddress getIpAddress() {
		byte[] ip = field(DataType.IPADDRESS);
		return ip == null ? null : new IpAddress(ip);
	}

	/**
	 * Returns the device type (its hardware name).
	 * 
	 * @return The device type.
	 */
	public String getDeviceType() {
		return getHardware();
	}

	/**
	 * Returns the cloud device ID made from the MAC address.
	 * 
	 * @return The device ID, {@code null} if the MAC address is unknown.
	 */
	public String getDeviceId() {
		MacAddress mac = getMacAddress();
		return mac == null ? null : formatDeviceId(mac.getHwaddress());
	}

	/**
	 * Returns the cloud device ID of a MAC address: "00000000-00000000-" followed by the first three
	 * bytes, "FF-FF" and the last three, e.g. 00:40:9D:12:34:56 gives
	 * "00000000-00000000-00409DFF-FF123456".
	 * 
	 * @param mac The 6 MAC bytes.
	 * @return The device ID.
	 */
	public static String formatDeviceId(byte[] mac) {
		StringBuilder hex = new StringBuilder();
		for (byte b : mac)
			hex.append(String.format("%02X", b & 0xff)); //$NON-NLS-1$
		return "00000000-00000000-" + hex.substring(0, 6) + "FF-FF" + hex.substring(6, 12); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
