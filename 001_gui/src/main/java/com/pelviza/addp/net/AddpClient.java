package com.pelviza.addp.net;

import com.pelviza.addp.client.AddpException;
import com.pelviza.addp.devices.MagicCookie;
import com.pelviza.addp.net.message.AddpMessage;
import com.pelviza.addp.net.message.MalformedAddpMessage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sends ADDP requests to the devices' multicast group and collects their replies.
 * <p>The group is read from the system property {@value #GROUP_PROPERTY} (default
 * {@value #MULTICAST_ADDRESS}) and the port from {@value #PORT_PROPERTY} (default 2362), so a
 * run can point them at a device on this machine.</p>
 */
public class AddpClient {

	public static final String MULTICAST_ADDRESS = "224.0.5.128"; //$NON-NLS-1$
	public static final int PORT = 2362;
	public static final String GROUP_PROPERTY = "com.pelviza.addp.group"; //$NON-NLS-1$
	public static final String PORT_PROPERTY = "com.pelviza.addp.port"; //$NON-NLS-1$

	private AddpClient() {
	}

	/**
	 * Returns the address requests are sent to.
	 * 
	 * @return The multicast group (or the address the system property names).
	 * @throws IOException if the address cannot be resolved.
	 */
	public static InetAddress getGroup() throws IOException {
		return InetAddress.getByName(System.getProperty(GROUP_PROPERTY, MULTICAST_ADDRESS));
	}

	/**
	 * Returns the port requests are sent to.
	 * 
	 * @return The ADDP port.
	 */
	public static int getPort() {
		return Integer.getInteger(PORT_PROPERTY, PORT);
	}

	/**
	 * Sends a request once per cookie and collects the replies to it until none arrives for the
	 * given time, or until the given number of replies arrived.
	 * 
	 * @param request The request.
	 * @param cookies The cookies to send it with.
	 * @param quietMillis How long to wait for a further reply.
	 * @param maxReplies The number of replies after which to stop waiting.
	 * @return The replies, in the order they arrived.
	 * @throws AddpException if the request cannot be sent.
	 */
	public static List<AddpMessage> send(AddpMessage request, MagicCookie[] cookies, int quietMillis, int maxReplies) throws AddpException {
		List<AddpMessage> replies = new ArrayList<AddpMessage>();
		try (DatagramSocket socket = new DatagramSocket()) {
			InetAddress group = getGroup();
			for (MagicCookie cookie : cookies) {
				request.setMCookie(cookie);
				byte[] toSend = request.toByteArray();
				socket.send(new DatagramPacket(toSend, toSend.length, group, getPort()));
			}
			socket.setSoTimeout(quietMillis);
			byte[] buffer = new byte[7 * 1024];
			while (replies.size() < maxReplies) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException e) {
					break;
				}
				try {
					AddpMessage reply = AddpMessage.parseRawAddpMessage(Arrays.copyOf(buffer, packet.getLength()));
					if (reply.getType() == request.getType().getReply())
						replies.add(reply);
				} catch (MalformedAddpMessage e) {
					// not an answer to this request
				}
			}
		} catch (IOException e) {
			throw new AddpException(e.getMessage());
		}
		return replies;
	}
}
