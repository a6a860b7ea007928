package com.pelviza.device.core.model;

import com.pelviza.addp.client.AddpException;
import com.pelviza.addp.devices.Device;
import com.pelviza.addp.devices.MacAddress;
import com.pelviza.addp.devices.MagicCookie;
import com.pelviza.addp.net.AddpClient;
import com.pelviza.addp.net.message.AddpMessage;
import com.pelviza.addp.net.message.AddpMessageData;
import com.pelviza.addp.net.message.DataType;
import com.pelviza.addp.net.message.MalformedAddpMessage;
import com.pelviza.addp.net.message.MessageType;
import com.pelviza.device.core.DeviceException;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * A device found on the LAN through ADDP. Restart and the ADDP cloud (EDP) settings go over ADDP
 * with the device password; the other settings over RCI.
 * <p>The password is kept as text whose characters are the password bytes (ISO-8859-1), as a
 * password hashed with the device's challenge is no readable text.</p>
 */
public class AddpDevice extends RCIDevice {

	private static final String AUTHENTICATION_FAILURE = "Authentication Failure"; //$NON-NLS-1$

	private AddpMessage discovery;
	private Device device;
	private AddpMessage addpMessage;

	/**
	 * Creates the device that sent the given discovery reply.
	 * 
	 * @param discovery The device's discovery reply.
	 */
	public AddpDevice(AddpMessage discovery) {
		this.discovery = discovery;
		this.device = discovery.getDevice();
	}

	/**
	 * @return The device's reply to the last request, {@code null} before any.
	 */
	public AddpMessage getAddpMessage() {
		return addpMessage;
	}

	/**
	 * Asks the device for its discovery reply again (which brings a new challenge).
	 * 
	 * @param timeout Seconds to wait for the device.
	 * @return The reply, {@code null} if the device did not answer.
	 */
	public AddpMessage refreshAddpDevice(int timeout) {
		try {
			AddpMessage request = new AddpMessage();
			request.setType(MessageType.CONF);
			AddpMessageData data = new AddpMessageData(MessageType.CONF);
			data.setData(DataType.MACADDRESS, getMacAddr().getHwaddress());
			request.setData(data);
			List<AddpMessage> replies = AddpClient.send(request, new MagicCookie[] { getMCookie() }, Math.max(timeout, 1) * 1000, 1);
			if (replies.isEmpty())
				return null;
			discovery = replies.get(0);
			device = discovery.getDevice();
			return discovery;
		} catch (AddpException | MalformedAddpMessage e) {
			return null;
		}
	}

	private byte[] field(DataType dataType) {
		return discovery.getData() == null ? null : discovery.getData().getData(dataType);
	}

	private String address(DataType dataType) {
		byte[] value = field(dataType);
		try {
			return value == null ? null : InetAddress.getByAddress(value).getHostAddress();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return The challenge for hashed passwords, {@code null} if the device sent none.
	 */
	public byte[] getChallenge() {
		return field(DataType.CHALLENGE);
	}

	public MacAddress getMacAddr() {
		return device.getMacAddress();
	}

	public MagicCookie getMCookie() {
		return discovery.getMCookie();
	}

	public String getSubnetMask(boolean refresh) {
		if (refresh)
			refreshAddpDevice(2);
		return address(DataType.SUBNETMASK);
	}

	public String getGateway(boolean refresh) {
		if (refresh)
			refreshAddpDevice(2);
		return address(DataType.GATEWAY);
	}

	/**
	 * @return The number of serial ports, -1 if unknown.
	 */
	public int getPortCount() {
		byte[] count = field(DataType.PORTCOUNT);
		return count == null ? -1 : count[0] & 0xff;
	}

	@Override
	public int getType() {
		return TYPE_ADDP;
	}

	@Override
	public int getConnectionType() {
		return CONNECTION_LAN;
	}

	@Override
	public boolean isConnected() {
		return true;
	}

	@Override
	public String getDeviceInfo() {
		return getDeviceType(false, 0) + "@" + getIp(false); //$NON-NLS-1$
	}

	@Override
	public String getIp(boolean refresh) {
		if (refresh)
			refreshAddpDevice(2);
		return address(DataType.IPADDRESS);
	}

	@Override
	public String getMacAddress(boolean refresh) {
		if (refresh)
			refreshAddpDevice(2);
		return getMacAddr() == null ? null : getMacAddr().toString();
	}

	@Override
	public String getDeviceDescription(boolean refresh) {
		return device.getName() != null ? device.getName() : device.getHardware();
	}

	@Override
	public String getDeviceType(boolean refresh, int timeout) {
		if (refresh)
			refreshAddpDevice(timeout);
		return device.getDeviceType();
	}

	@Override
	public String getDeviceID(boolean refresh) {
		return device.getDeviceId();
	}

	@Override
	public String getFirmwareVersion(boolean refresh) {
		byte[] firmware = field(DataType.FIRMWARE);
		return firmware == null ? null : new String(firmware, StandardCharsets.UTF_8);
	}

	@Override
	public boolean usesDHCP(boolean refresh) {
		if (refresh)
			refreshAddpDevice(2);
		byte[] dhcp = field(DataType.DHCP);
		return dhcp != null && dhcp[0] != 0;
	}

	/**
	 * Restarts the device over ADDP with the current password.
	 */
	@Override
	public boolean reboot(int timeout) throws DeviceException {
		sendPrivileged(MessageType.REBOOT, new byte[0], timeout);
		return true;
	}

	/**
	 * Sets the cloud connection over RCI, or over ADDP (EDP, with the current password) when RCI
	 * refuses.
	 */
	@Override
	public boolean setiDigiConfiguration(boolean enabled, String server, String connectionType, int reconnectTimeout,
			int index, int timeout) throws DeviceException {
		try {
			return super.setiDigiConfiguration(enabled, server, connectionType, reconnectTimeout, index, timeout);
		} catch (DeviceException e) {
			byte[] url = server.getBytes(StandardCharsets.ISO_8859_1);
			byte[] head = new byte[2 + url.length];
			head[0] = (byte) (enabled ? 1 : 0);
			head[1] = (byte) url.length;
			System.arraycopy(url, 0, head, 2, url.length);
			sendPrivileged(MessageType.EDP, head, timeout);
			return true;
		}
	}

	/**
	 * Sends a request that needs the password: the given leading fields of an EDP request (none
	 * for a restart), the MAC and the password.
	 */
	private void sendPrivileged(MessageType type, byte[] head, int timeout) throws DeviceException {
		try {
			AddpMessage request = new AddpMessage();
			request.setType(type);
			AddpMessageData data = new AddpMessageData(type);
			if (type == MessageType.EDP) {
				data.setData(DataType.EDP_ENABLED, new byte[] { head[0] });
				data.setData(DataType.EDP_URL_LEN, new byte[] { head[1] });
				data.setData(DataType.EDP_URL, Arrays.copyOfRange(head, 2, head.length));
			}
			byte[] pwd = password.getBytes(StandardCharsets.ISO_8859_1);
			data.setData(DataType.MACADDRESS, getMacAddr().getHwaddress());
			data.setData(DataType.PASSWORDLEN, new byte[] { (byte) pwd.length });
			data.setData(DataType.PASSWORD, pwd);
			request.setData(data);
			List<AddpMessage> replies = AddpClient.send(request, new MagicCookie[] { getMCookie() }, Math.max(timeout, 1) * 1000, 1);
			if (replies.isEmpty())
				throw new DeviceException("The device did not answer"); //$NON-NLS-1$
			addpMessage = replies.get(0);
			String message = addpMessage.getMessage();
			if (message != null && message.contains(AUTHENTICATION_FAILURE))
				throw new DeviceException(message);
		} catch (AddpException | MalformedAddpMessage e) {
			throw new DeviceException(e.getMessage());
		}
	}
}
