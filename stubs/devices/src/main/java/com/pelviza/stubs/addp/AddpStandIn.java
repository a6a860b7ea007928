package com.pelviza.stubs.addp;

import com.pelviza.addp.devices.MagicCookie;
import com.pelviza.addp.net.message.AddpMessage;
import com.pelviza.addp.net.message.AddpMessageData;
import com.pelviza.addp.net.message.DataType;
import com.pelviza.addp.net.message.MessageType;
import com.pelviza.stubs.rci.RciDevice;
import com.pelviza.stubs.rci.RciHttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for devices on the LAN answering ADDP (the devices themselves are not rebuilt): one UDP
 * socket on 127.0.0.1 answers discovery, restart and cloud (EDP) requests for each of its devices,
 * using the ADDP library's own messages. A device answers requests sent with its magic cookie to
 * its MAC or the broadcast MAC. Its network, product and cloud settings are those of its RCI device
 * stand-in ({@link RciDevice}), so what RCI changes is what the next discovery reports and what EDP
 * sets is what RCI reads. A device with a challenge takes only MD5(challenge | password | 0, opcode |
 * request | 0x10) as password, and draws a new challenge after each accepted request.
 */
public class AddpStandIn implements Closeable {

	/** One device: its MAC, cookie, password, whether it sends a challenge, and its RCI store. */
	public static class Device {
		final byte[] mac;
		final MagicCookie cookie;
		final String password;
		final RciDevice rci;
		byte[] challenge;
		int reboots;

		/**
		 * @param mac the 6 MAC bytes.
		 * @param cookie the cookie it answers.
		 * @param password its root password.
		 * @param challenge whether it sends a challenge for hashed passwords.
		 * @param rci its settings store.
		 */
		public Device(byte[] mac, MagicCookie cookie, String password, boolean challenge, RciDevice rci) {
			this.mac = mac.clone();
			this.cookie = cookie;
			this.password = password;
			this.rci = rci;
			this.challenge = challenge ? newChallenge() : null;
		}

		/** @return the device's RCI settings store. */
		public RciDevice getRci() {
			return rci;
		}

		/** @return how many ADDP restarts the device has accepted. */
		public synchronized int getReboots() {
			return reboots;
		}
	}

	private static final byte[] BROADCAST = { -1, -1, -1, -1, -1, -1 };
	private static final SecureRandom RANDOM = new SecureRandom();

	private final DatagramSocket socket;
	private final List<Device> devices;

	/**
	 * Starts answering on 127.0.0.1.
	 *
	 * @param port the UDP port (0 for a free one).
	 * @param devices the devices to stand in for.
	 * @throws Exception if the port cannot be bound.
	 */
	public AddpStandIn(int port, List<Device> devices) throws Exception {
		this.devices = devices;
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread thread = new Thread(this::serve, "ADDP stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	/** @return the UDP port the devices answer on. */
	public int getPort() {
		return socket.getLocalPort();
	}

	@Override
	public void close() {
		socket.close();
	}

	private void serve() {
		byte[] buffer = new byte[7 * 1024];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
				AddpMessage request = AddpMessage.parseRawAddpMessage(Arrays.copyOf(buffer, packet.getLength()));
				for (Device device : devices) {
					AddpMessage reply = answer(device, request);
					if (reply != null) {
						byte[] out = reply.toByteArray();
						socket.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
					}
				}
			} catch (Exception e) {
				if (!socket.isClosed())
					System.err.println("ADDP stand-in: " + e.getMessage());
			}
		}
	}

	/** The device's reply to the request, null if the request is not for it. */
	private static AddpMessage answer(Device device, AddpMessage request) throws Exception {
		AddpMessageData in = request.getData();
		byte[] mac = in.getData(DataType.MACADDRESS);
		MessageType replyType = request.getType().getReply();
		if (replyType == null || request.getMCookie() != device.cookie
				|| !(Arrays.equals(mac, BROADCAST) || Arrays.equals(mac, device.mac)))
			return null;
		AddpMessage reply = new AddpMessage();
		reply.setMCookie(device.cookie);
		reply.setType(replyType);
		AddpMessageData out = new AddpMessageData(replyType);
		out.setData(DataType.MACADDRESS, device.mac);
		synchronized (device) {
			if (request.getType() == MessageType.CONF) {
				String boot = device.rci.reply("<query_setting><boot/></query_setting>");
				String info = device.rci.reply("<query_state><device_info/></query_state>");
				out.setData(DataType.IPADDRESS, InetAddress.getByName(value(boot, "ip")).getAddress());
				out.setData(DataType.SUBNETMASK, InetAddress.getByName(value(boot, "subnet")).getAddress());
				out.setData(DataType.GATEWAY, InetAddress.getByName(value(boot, "gateway")).getAddress());
				out.setData(DataType.DHCP, new byte[] { (byte) ("on".equals(value(boot, "dhcp")) ? 1 : 0) });
				out.setData(DataType.HARDWARE, bytes(value(info, "product")));
				out.setData(DataType.FIRMWARE, bytes(value(info, "firmwareversion")));
				out.setData(DataType.PORTCOUNT, new byte[] { 1 });
				if (device.challenge != null)
					out.setData(DataType.CHALLENGE, device.challenge);
			} else if (!authenticated(device, request)) {
				out.setData(DataType.RESULTFLAG, new byte[] { 1 });
				out.setData(DataType.RESULTMSG, bytes("Authentication Failure"));
			} else {
				if (request.getType() == MessageType.REBOOT) {
					device.reboots++;
					device.rci.reply("<reboot/>");
				} else {
					String on = in.getData(DataType.EDP_ENABLED)[0] != 0 ? "on" : "off";
					String url = new String(in.getData(DataType.EDP_URL), StandardCharsets.UTF_8)
							.replace("&", "&amp;").replace("<", "&lt;");
					device.rci.reply("<set_setting><mgmtconnection index=\"1\"><connectionEnabled>" + on
							+ "</connectionEnabled><serverArray index=\"1\"><serverAddress>" + url
							+ "</serverAddress></serverArray></mgmtconnection></set_setting>");
				}
				if (device.challenge != null)
					device.challenge = newChallenge();
				out.setData(DataType.RESULTFLAG, new byte[] { 0 });
				out.setData(DataType.RESULTMSG, bytes("Operation Successful"));
			}
		}
		reply.setData(out);
		return reply;
	}

	/** Whether the request's password is the device's (plain, or hashed with its challenge). */
	private static boolean authenticated(Device device, AddpMessage request) throws Exception {
		AddpMessageData in = request.getData();
		byte[] given = in.getData(DataType.PASSWORD);
		byte[] password = bytes(device.password);
		if (device.challenge == null)
			return Arrays.equals(given, password);
		// the request is every field before the password length
		ByteArrayOutputStream requestBytes = new ByteArrayOutputStream();
		for (DataType field : request.getType().getLayout()) {
			if (field == DataType.PASSWORDLEN)
				break;
			requestBytes.write(in.getData(field));
		}
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(device.challenge);
		md5.update(password);
		md5.update(new byte[] { 0, (byte) request.getType().intValue() });
		md5.update(requestBytes.toByteArray());
		md5.update((byte) 0x10);
		return MessageDigest.isEqual(given, md5.digest());
	}

	private static byte[] newChallenge() {
		byte[] challenge = new byte[8];
		RANDOM.nextBytes(challenge);
		return challenge;
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static String value(String xml, String tag) {
		Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
		return m.find() ? m.group(1).trim() : "";
	}

	/**
	 * Starts the two devices: a Digi device on 127.0.0.1 (password {@code dbps}, no challenge, its RCI
	 * over HTTP on 127.0.0.1 with user {@code root} and the given password, none by default) and a NetSilicon device on
	 * 127.0.0.2 (password {@code secret}, with a challenge, no RCI service), each with an RCI store
	 * whose files live in a folder under the given one.
	 *
	 * @param args ADDP port, RCI HTTP port, device folder, RCI password.
	 * @throws Exception if a port cannot be bound.
	 */
	public static void main(String[] args) throws Exception {
		List<Device> devices = twoDevices(Paths.get(args.length > 2 ? args[2] : "addp-devices"));
		AddpStandIn standIn = new AddpStandIn(Integer.parseInt(args[0]), devices);
		RciHttpServer rci = RciHttpServer.start("127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 0, "root", args.length > 3 ? args[3] : "", devices.get(0).rci);
		System.out.println("ADDP devices answering on 127.0.0.1:" + standIn.getPort() + ", RCI of the first on 127.0.0.1:" + rci.getPort());
		Thread.currentThread().join();
	}

	/**
	 * Creates the two devices of {@link #main(String[])}.
	 *
	 * @param folder the folder under which each device keeps its files.
	 * @return the devices.
	 */
	public static List<Device> twoDevices(Path folder) {
		RciDevice first = new RciDevice(folder.resolve("device1"));
		first.reply("<set_setting><boot><ip>127.0.0.1</ip><gateway>127.0.0.1</gateway></boot></set_setting>");
		RciDevice second = new RciDevice(folder.resolve("device2"));
		second.reply("<set_setting><boot><dhcp>off</dhcp><static>on</static><ip>127.0.0.2</ip><gateway>127.0.0.1</gateway></boot></set_setting>");
		second.setMac("00:40:9D:5A:10:02");
		return List.of(
				new Device(new byte[] { 0x00, 0x40, (byte) 0x9D, 0x5A, 0x10, 0x01 }, MagicCookie.DIGI, "dbps", false, first),
				new Device(new byte[] { 0x00, 0x40, (byte) 0x9D, 0x5A, 0x10, 0x02 }, MagicCookie.NETSILICON, "secret", true, second));
	}
}
