package com.pelviza.stubs.cloud;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.pelviza.stubs.rci.RciDevice;

/**
 * Stand-in for the device cloud server (not rebuilt): one account (Basic authentication, 401 with a
 * Basic challenge when wrong) holding the registered devices by device id, each an
 * {@link RciDevice} while it is connected (the devices given at the start) or none (registered
 * here, not connected).
 * <ul>
 * <li>{@code GET /ws/DeviceCore} lists the devices ({@code result} / {@code DeviceCore} records
 * whose type, MAC, address and firmware are read from the device itself); with
 * {@code ?condition=field='value'} (terms joined by {@code and}, values compared ignoring case)
 * only the records that match.</li>
 * <li>{@code POST /ws/DeviceCore} with {@code <DeviceCore><devConnectwareId>ID</devConnectwareId></DeviceCore>}
 * registers the device (201; 400 for a malformed ID or one already registered).</li>
 * <li>{@code DELETE /ws/DeviceCore?condition=...} removes the devices that match (200; 404 when
 * none does, 400 without a condition).</li>
 * <li>{@code POST /ws/sci} takes an {@code sci_request}: {@code send_message} forwards the
 * {@code rci_request} to each target device and returns its {@code rci_reply};
 * {@code file_system} runs {@code ls} / {@code get_file} / {@code put_file} / {@code rm} on each
 * target device's files (through the device's RCI file_system commands). Targets are device ids or
 * {@code all}; the account has no device groups.</li>
 * </ul>
 * Both are served on one port over HTTPS only (a connection that does not start with a TLS
 * handshake is closed); the code reaches the same {@code host:port} as {@code https://} for the
 * device list and for SCI. The HTTPS certificate is the self-signed {@code cloud.p12}
 * beside this class (CN localhost, IP 127.0.0.1, password {@value #STORE_PASSWORD}); a client JVM
 * trusts it with {@code -Djavax.net.ssl.trustStore=.../cloud.p12
 * -Djavax.net.ssl.trustStorePassword=pelviza -Djavax.net.ssl.trustStoreType=PKCS12}.
 */
public class CloudServer implements AutoCloseable {

	/** Password of cloud.p12. */
	public static final String STORE_PASSWORD = "pelviza";

	private static final Pattern DEVICE_ID = Pattern.compile("([0-9A-Fa-f]{8}-){3}[0-9A-Fa-f]{8}");
	private static final Pattern TERM = Pattern.compile("\\s*(\\w+)\\s*=\\s*'([^']*)'\\s*");

	private final ServerSocket socket;
	private final SSLContext ssl;
	private final String user;
	private final String password;
	private final Map<String, RciDevice> devices;
	private final Map<String, Integer> records = new LinkedHashMap<>();
	private int nextRecord = 1;

	private CloudServer(ServerSocket socket, SSLContext ssl, String user, String password,
			Map<String, RciDevice> devices) {
		this.socket = socket;
		this.ssl = ssl;
		this.user = user;
		this.password = password;
		this.devices = devices;
		for (String id : devices.keySet())
			records.put(id, nextRecord++);
	}

	/**
	 * Starts the server.
	 *
	 * @param host the address to listen on (127.0.0.1).
	 * @param port the port, 0 for a free one.
	 * @param user the account's user name.
	 * @param password its password.
	 * @param devices the account's devices by device id.
	 * @return the running server; {@link #close()} stops it.
	 * @throws Exception if the port cannot be bound or the certificate not loaded.
	 */
	public static CloudServer start(String host, int port, String user, String password,
			Map<String, RciDevice> devices) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = CloudServer.class.getResourceAsStream("cloud.p12")) {
			store.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, STORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		CloudServer server = new CloudServer(new ServerSocket(port, 50, InetAddress.getByName(host)), ssl, user,
				password, new LinkedHashMap<>(devices));
		Thread acceptor = new Thread(server::accept, "cloud");
		acceptor.setDaemon(true);
		acceptor.start();
		return server;
	}

	private void accept() {
		while (!socket.isClosed()) {
			try {
				Socket client = socket.accept();
				new Thread(() -> serve(client), "cloud-connection").start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	/** Answers one request on a connection that starts with a TLS handshake record. */
	private void serve(Socket client) {
		try (Socket plain = client) {
			plain.setSoTimeout(30000);
			InputStream raw = plain.getInputStream();
			int first = raw.read();
			// plain HTTP would carry the account's password in the clear: not served
			if (first != 0x16)
				return;
			SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(plain,
					new ByteArrayInputStream(new byte[] { (byte) first }), true);
			tls.setUseClientMode(false);
			InputStream in = tls.getInputStream();
			String[] requestLine = line(in).split(" ");
			Map<String, String> headers = new LinkedHashMap<>();
			for (String header = line(in); !header.isEmpty(); header = line(in)) {
				int colon = header.indexOf(':');
				if (colon > 0)
					headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
			}
			byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
			respond(tls.getOutputStream(), requestLine[0], requestLine.length > 1 ? requestLine[1] : "",
					headers.get("authorization"), new String(body, StandardCharsets.UTF_8));
		} catch (Exception e) {
			// the client went away or spoke no HTTP
		}
	}

	private void respond(OutputStream out, String method, String path, String authorization, String body)
			throws IOException {
		int status = 200;
		String reply = "";
		int query = path.indexOf('?');
		String route = (query < 0 ? path : path.substring(0, query)).replaceAll("/$", "");
		String condition = null;
		if (query >= 0)
			for (String parameter : path.substring(query + 1).split("&"))
				if (parameter.startsWith("condition="))
					condition = URLDecoder.decode(parameter.substring(10), StandardCharsets.UTF_8);
		synchronized (devices) {
			if (!authorized(authorization)) {
				status = 401;
			} else if (route.equals("/ws/DeviceCore")) {
				try {
					if (method.equals("GET")) {
						reply = deviceCore(condition);
					} else if (method.equals("POST")) {
						reply = register(body);
						status = 201;
					} else if (method.equals("DELETE")) {
						if (condition == null)
							throw new IllegalArgumentException("A condition is needed");
						status = remove(condition) ? 200 : 404;
					} else {
						status = 404;
					}
				} catch (IllegalArgumentException e) {
					status = 400;
					reply = "<error>" + escape(String.valueOf(e.getMessage())) + "</error>";
				}
			} else if (method.equals("POST") && route.equals("/ws/sci")) {
				reply = sci(body);
			} else {
				status = 404;
			}
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		String head = "HTTP/1.1 " + status + switch (status) {
			case 200 -> " OK";
			case 201 -> " Created";
			case 400 -> " Bad Request";
			case 401 -> " Unauthorized";
			default -> " Not Found";
		}
				+ "\r\nContent-Type: text/xml\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n"
				+ (status == 401 ? "WWW-Authenticate: Basic realm=\"cloud\"\r\n" : "") + "\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(bytes);
		out.flush();
	}

	private boolean authorized(String header) {
		if (header == null || !header.startsWith("Basic "))
			return false;
		try {
			String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()),
					StandardCharsets.UTF_8);
			return credentials.equals(user + ":" + password);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * The device list: the records that match the condition (all for null), each read from the
	 * device's own device_info and boot settings while it is connected.
	 */
	private String deviceCore(String condition) {
		List<Map<String, String>> found = records(condition);
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><resultTotalRows>")
				.append(found.size()).append("</resultTotalRows><resultSize>").append(found.size())
				.append("</resultSize>");
		for (Map<String, String> record : found) {
			out.append("<DeviceCore><id><devId>").append(record.get("devId")).append("</devId></id>");
			for (Map.Entry<String, String> field : record.entrySet())
				out.append('<').append(field.getKey()).append('>').append(escape(field.getValue())).append("</")
						.append(field.getKey()).append('>');
			out.append("</DeviceCore>");
		}
		return out.append("</result>").toString();
	}

	/** The DeviceCore records that match the condition (all for null). */
	private List<Map<String, String>> records(String condition) {
		Map<String, String> terms = new LinkedHashMap<>();
		if (condition != null) {
			for (String term : condition.split("(?i)\\s+and\\s+")) {
				Matcher matcher = TERM.matcher(term);
				if (!matcher.matches())
					throw new IllegalArgumentException("Malformed condition " + condition);
				terms.put(matcher.group(1), matcher.group(2));
			}
		}
		List<Map<String, String>> found = new ArrayList<>();
		for (Map.Entry<String, RciDevice> device : devices.entrySet()) {
			Map<String, String> record = new LinkedHashMap<>();
			record.put("devId", String.valueOf(records.get(device.getKey())));
			record.put("devConnectwareId", device.getKey());
			RciDevice rci = device.getValue();
			Element info = rci == null ? null : parse(rci.reply("<query_state><device_info/></query_state>"));
			Element boot = rci == null ? null : parse(rci.reply("<query_setting><boot/></query_setting>"));
			record.put("dpConnectionStatus", rci == null ? "0" : "1");
			record.put("dpDeviceType", text(info, "product"));
			record.put("devMac", text(info, "mac"));
			record.put("dpLastKnownIp", text(boot, "ip"));
			record.put("dpFirmwareLevelDesc", text(info, "firmwareversion"));
			record.put("dpDescription", "");
			boolean matches = true;
			for (Map.Entry<String, String> term : terms.entrySet())
				matches &= term.getValue().equalsIgnoreCase(record.get(term.getKey()));
			if (matches)
				found.add(record);
		}
		return found;
	}

	/** Registers the device a DeviceCore document names; it stays unconnected. */
	private String register(String body) {
		String id = text(parse(body), "devConnectwareId").trim();
		if (!DEVICE_ID.matcher(id).matches())
			throw new IllegalArgumentException("Invalid device ID " + id);
		if (!records("devConnectwareId='" + id + "'").isEmpty())
			throw new IllegalArgumentException("Device " + id + " is already registered");
		devices.put(id, null);
		records.put(id, nextRecord++);
		return "<result><location>DeviceCore/" + escape(id) + "</location></result>";
	}

	/** Removes the devices that match the condition; false when none does. */
	private boolean remove(String condition) {
		List<Map<String, String>> found = records(condition);
		for (Map<String, String> record : found) {
			devices.remove(record.get("devConnectwareId"));
			records.remove(record.get("devConnectwareId"));
		}
		return !found.isEmpty();
	}

	/** Answers an sci_request. */
	private String sci(String body) {
		Element request;
		try {
			request = parse(body);
		} catch (RuntimeException e) {
			return "<sci_reply version=\"1.0\">" + error(1, "Invalid SCI request") + "</sci_reply>";
		}
		StringBuilder out = new StringBuilder("<sci_reply version=\"1.0\">");
		for (Element operation : children(request)) {
			String name = operation.getTagName();
			if (!name.equals("send_message") && !name.equals("file_system")) {
				out.append(error(1, "Unsupported operation " + name));
				continue;
			}
			out.append('<').append(name).append('>');
			Element content = null;
			List<String> targets = new ArrayList<>();
			for (Element child : children(operation)) {
				if (child.getTagName().equals("targets")) {
					for (Element target : children(child))
						if (target.getTagName().equals("device"))
							targets.add(target.getAttribute("id"));
				} else {
					content = child;
				}
			}
			if (targets.contains("all")) {
				targets.remove("all");
				for (String id : devices.keySet())
					if (!targets.contains(id))
						targets.add(id);
			}
			for (String id : targets) {
				out.append("<device id=\"").append(escape(id)).append("\">");
				RciDevice device = devices.get(id);
				if (device == null)
					out.append(error(2001, "Device Not Connected"));
				else if (content == null)
					out.append(error(1, "Nothing to send"));
				else if (name.equals("send_message"))
					out.append(device.reply(write(content)));
				else
					out.append(fileSystem(device, content));
				out.append("</device>");
			}
			out.append("</").append(name).append('>');
		}
		return out.append("</sci_reply>").toString();
	}

	/** Runs the file_system commands through the device's RCI file_system commands. */
	private String fileSystem(RciDevice device, Element commands) {
		StringBuilder out = new StringBuilder("<commands>");
		for (Element command : children(commands)) {
			String name = command.getTagName();
			String path = command.getAttribute("path");
			String rci = "<do_command target=\"file_system\"><" + name + (name.equals("ls") ? " dir=\"" : " name=\"")
					+ escape(path) + "\">";
			for (Element data : children(command))
				rci += "<data>" + escape(data.getTextContent().trim()) + "</data>";
			Element reply = parse(device.reply(rci + "</" + name + "></do_command>"));
			Element result = first(first(first(reply, "do_command"), name), null);
			Element error = first(first(first(reply, "do_command"), name), "error");
			out.append('<').append(name).append('>');
			if (error != null) {
				out.append(error(1, text(error, "desc")));
			} else if (name.equals("ls")) {
				for (Element entry : children(first(first(reply, "do_command"), name))) {
					String entryPath = (path.endsWith("/") ? path : path + "/") + entry.getAttribute("name");
					out.append('<').append(entry.getTagName()).append(" path=\"").append(escape(entryPath)).append('"');
					if (entry.hasAttribute("size"))
						out.append(" size=\"").append(entry.getAttribute("size")).append('"');
					out.append("/>");
				}
			} else if (name.equals("get_file") && result != null) {
				out.append("<data>").append(result.getTextContent()).append("</data>");
			}
			out.append("</").append(name).append('>');
		}
		return out.append("</commands>").toString();
	}

	private static String error(int id, String description) {
		return "<error id=\"" + id + "\"><desc>" + escape(description) + "</desc></error>";
	}

	private static Element parse(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static String write(Element element) {
		try {
			var transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(element), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static List<Element> children(Element parent) {
		List<Element> list = new ArrayList<>();
		if (parent != null)
			for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
				if (child.getNodeType() == Node.ELEMENT_NODE)
					list.add((Element) child);
		return list;
	}

	/** The first child with the name (any name for null), or null. */
	private static Element first(Element parent, String name) {
		for (Element child : children(parent))
			if (name == null || child.getTagName().equals(name))
				return child;
		return null;
	}

	/** The text of the first descendant with the name, or "" (also for no parent). */
	private static String text(Element parent, String name) {
		Node node = parent == null ? null : parent.getElementsByTagName(name).item(0);
		return node == null ? "" : node.getTextContent();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c >= 0 && c != '\n'; c = in.read())
			if (c != '\r')
				line.write(c);
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	/**
	 * @return the port the server listens on.
	 */
	public int getPort() {
		return socket.getLocalPort();
	}

	/** Stops accepting connections. */
	@Override
	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/**
	 * Starts the server on 127.0.0.1 with one device.
	 *
	 * @param args [port [user [password [device id [folder]]]]], defaults 8443, user, password,
	 *        00000000-00000000-00409DFF-FF5A1001, a temporary folder (the device's files).
	 * @throws Exception if the server cannot start.
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
		String user = args.length > 1 ? args[1] : "user";
		String password = args.length > 2 ? args[2] : "password";
		String id = args.length > 3 ? args[3] : "00000000-00000000-00409DFF-FF5A1001";
		Path folder = args.length > 4 ? Path.of(args[4]) : Files.createTempDirectory("cloud-device");
		CloudServer server = start("127.0.0.1", port, user, password, Map.of(id, new RciDevice(folder)));
		System.out.println("Cloud on 127.0.0.1:" + server.getPort() + " (http and https), device " + id + " (files in "
				+ folder + ")");
		Thread.currentThread().join();
	}
}
