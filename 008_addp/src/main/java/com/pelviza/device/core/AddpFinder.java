package com.pelviza.device.core;

import com.pelviza.addp.client.AddpException;
import com.pelviza.addp.devices.MagicCookie;
import com.pelviza.addp.net.AddpClient;
import com.pelviza.addp.net.message.AddpMessage;
import com.pelviza.addp.net.message.AddpMessageData;
import com.pelviza.addp.net.message.DataType;
import com.pelviza.addp.net.message.MalformedAddpMessage;
import com.pelviza.addp.net.message.MessageType;
import com.pelviza.device.core.model.AddpDevice;

import java.util.ArrayList;

/**
 * Finds the devices on the LAN: an ADDP discovery request to the broadcast MAC, sent once per
 * magic cookie.
 */
public class AddpFinder {

	private static final byte[] BROADCAST = { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff };
	/** Milliseconds to wait for one more reply. */
	private static final int QUIET_TIME = 1500;

	/**
	 * Discovers the devices on the LAN.
	 * 
	 * @param refresh Unused: every call asks the devices again.
	 * @return The devices that answered, {@code null} if the request could not be sent.
	 */
	public ArrayList<AddpDevice> discoverAddpDevices(boolean refresh) {
		try {
			AddpMessage request = new AddpMessage();
			request.setType(MessageType.CONF);
			AddpMessageData data = new AddpMessageData(MessageType.CONF);
			data.setData(DataType.MACADDRESS, BROADCAST);
			request.setData(data);
			ArrayList<AddpDevice> devices = new ArrayList<AddpDevice>();
			for (AddpMessage reply : AddpClient.send(request, MagicCookie.values(), QUIET_TIME, Integer.MAX_VALUE))
				devices.add(new AddpDevice(reply));
			return devices;
		} catch (AddpException | MalformedAddpMessage e) {
			e.printStackTrace();
			return null;
		}
	}
}
