package com.pelviza.stubs.rci;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Stand-in for an embedded network device's RCI service (the device itself is not rebuilt): it
 * answers {@code <rci_request>} documents with {@code <rci_reply>} documents computed from a
 * settings store it keeps in memory (factory settings in {@code device.xml} beside this class)
 * and from a folder that holds its file system ({@code /WEB/python/a.py} is
 * {@code folder/WEB/python/a.py}). Requests: {@code query_setting}, {@code query_state},
 * {@code set_setting}, {@code set_factory_default}, {@code reboot} and {@code do_command} with the
 * targets {@code file_system} ({@code ls}, {@code get_file}, {@code put_file}, {@code rm}),
 * {@code zigbee} ({@code discover}, {@code query_setting}, {@code fw_update}) and
 * {@code idigi_dia} ({@code channel_dump}). The HTTP, SSH and cloud stand-ins hand every request
 * to {@link #reply(String)}.
 */
public class RciDevice {

	private final Path folder;
	private final DocumentBuilder builder;
	private Document store;
	private int reboots;

	/**
	 * Creates a device with factory settings whose file system is the given folder (created with
	 * {@code WEB/python} if missing).
	 *
	 * @param folder the folder that holds the device's files.
	 */
	public RciDevice(Path folder) {
		this.folder = folder.toAbsolutePath().normalize();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			builder = factory.newDocumentBuilder();
			Files.createDirectories(this.folder.resolve("WEB/python"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		factoryDefaults();
	}

	/**
	 * Sets the MAC that {@code device_info} reports (device.xml's until then).
	 *
	 * @param mac the MAC, e.g. {@code 00:40:9D:5A:10:02}.
	 */
	public synchronized void setMac(String mac) {
		store("state").getElementsByTagName("mac").item(0).setTextContent(mac);
	}

	/**
	 * @return how many reboot requests the device has answered.
	 */
	public synchronized int getReboots() {
		return reboots;
	}

	/**
	 * Answers one RCI request.
	 *
	 * @param rciRequestXml the whole {@code <rci_request>} document, or only its content (as the
	 *        SSH command {@code rci_request} receives it).
	 * @return the whole {@code <rci_reply>} document.
	 */
	public synchronized String reply(String rciRequestXml) {
		Document out = builder.newDocument();
		Element reply = out.createElement("rci_reply");
		reply.setAttribute("version", "1.1");
		out.appendChild(reply);
		Element request;
		try {
			String text = rciRequestXml.trim();
			if (!text.startsWith("<rci_request"))
				text = "<rci_request version=\"1.1\">" + text + "</rci_request>";
			request = builder.parse(new InputSource(new StringReader(text))).getDocumentElement();
			for (Node child = request.getFirstChild(); child != null; child = child.getNextSibling())
				if (child.getNodeType() == Node.TEXT_NODE && !child.getTextContent().isBlank())
					throw new IllegalArgumentException("Text outside the commands: " + child.getTextContent().trim());
		} catch (Exception e) {
			reply.appendChild(error(out, 1, "Request could not be parsed", e.getMessage()));
			return write(out);
		}
		for (Element command : children(request)) {
			Element answer = out.createElement(command.getTagName());
			reply.appendChild(answer);
			switch (command.getTagName()) {
			case "query_setting":
				query(store("settings"), command, answer);
				break;
			case "query_state":
				query(store("state"), command, answer);
				break;
			case "set_setting":
				set(command, answer);
				break;
			case "set_factory_default":
				factoryDefaults();
				break;
			case "reboot":
				reboots++;
				break;
			case "do_command":
				doCommand(command, answer);
				break;
			default:
				reply.replaceChild(error(out, 1, "Unknown command", command.getTagName()), answer);
			}
		}
		return write(out);
	}

	/** Restores the settings store from device.xml. */
	private void factoryDefaults() {
		try (InputStream in = RciDevice.class.getResourceAsStream("device.xml")) {
			store = builder.parse(in);
			strip(store.getDocumentElement());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Drops comments and the whitespace between elements, so groups are written as kept. */
	private static void strip(Element element) {
		boolean hasElements = !children(element).isEmpty();
		for (Node child = element.getFirstChild(); child != null;) {
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.COMMENT_NODE
					|| hasElements && child.getNodeType() == Node.TEXT_NODE && child.getTextContent().isBlank())
				element.removeChild(child);
			else if (child.getNodeType() == Node.ELEMENT_NODE)
				strip((Element) child);
			child = next;
		}
	}

	private Element store(String section) {
		for (Element child : children(store.getDocumentElement()))
			if (child.getTagName().equals(section))
				return child;
		return null;
	}

	/** Copies the stored groups the query names (all of them for an empty query). */
	private void query(Element section, Element command, Element answer) {
		List<Element> asked = children(command);
		if (asked.isEmpty()) {
			for (Element group : children(section))
				answer.appendChild(answer.getOwnerDocument().importNode(group, true));
			return;
		}
		for (Element group : asked) {
			List<Element> found = matches(section, group);
			if (found.isEmpty())
				answer.appendChild(groupError(answer.getOwnerDocument(), group, "Group not found"));
			for (Element stored : found)
				answer.appendChild(answer.getOwnerDocument().importNode(stored, true));
		}
	}

	/** Stores the values of each group and echoes the requested group (name and attributes) empty. */
	private void set(Element command, Element answer) {
		for (Element group : children(command)) {
			List<Element> found = matches(store("settings"), group);
			if (found.isEmpty()) {
				answer.appendChild(groupError(answer.getOwnerDocument(), group, "Group not found"));
				continue;
			}
			merge(found.get(0), group);
			answer.appendChild(shallowCopy(answer.getOwnerDocument(), group));
		}
	}

	/** Writes the request's fields into the stored element, matching children by name and index. */
	private void merge(Element stored, Element request) {
		List<Element> fields = children(request);
		if (fields.isEmpty()) {
			if (!request.getTextContent().isEmpty() || children(stored).isEmpty())
				stored.setTextContent(request.getTextContent());
			return;
		}
		for (Element field : fields) {
			List<Element> found = matches(stored, field);
			if (found.isEmpty())
				stored.appendChild(store.importNode(field, true));
			else
				merge(found.get(0), field);
		}
	}

	private void doCommand(Element command, Element answer) {
		String target = command.getAttribute("target");
		answer.setAttribute("target", target);
		Document out = answer.getOwnerDocument();
		for (Element action : children(command)) {
			Element result = shallowCopy(out, action);
			answer.appendChild(result);
			try {
				if (target.equals("file_system"))
					fileSystem(action, result);
				else if (target.equals("zigbee"))
					zigbee(action, result);
				else if (target.equals("idigi_dia") && action.getTagName().equals("channel_dump"))
					for (Element device : children(store("dia")))
						result.appendChild(out.importNode(device, true));
				else
					result.appendChild(error(out, 1, "Unknown command", target + " " + action.getTagName()));
			} catch (IOException e) {
				result.appendChild(error(out, 1, "File system error", String.valueOf(e.getMessage())));
			}
		}
	}

	private void fileSystem(Element action, Element result) throws IOException {
		Document out = result.getOwnerDocument();
		String name = action.hasAttribute("dir") ? action.getAttribute("dir") : action.getAttribute("name");
		Path path = local(name);
		if (path == null) {
			result.appendChild(error(out, 1, "Invalid path", name));
			return;
		}
		switch (action.getTagName()) {
		case "ls":
			if (!Files.isDirectory(path)) {
				result.appendChild(error(out, 1, "Directory not found", name));
				return;
			}
			try (DirectoryStream<Path> entries = Files.newDirectoryStream(path)) {
				for (Path entry : entries) {
					Element item = out.createElement(Files.isDirectory(entry) ? "dir" : "file");
					item.setAttribute("name", entry.getFileName().toString());
					if (!Files.isDirectory(entry))
						item.setAttribute("size", String.valueOf(Files.size(entry)));
					result.appendChild(item);
				}
			}
			break;
		case "get_file":
			if (!Files.isRegularFile(path)) {
				result.appendChild(error(out, 1, "File not found", name));
				return;
			}
			Element data = out.createElement("data");
			data.setTextContent(Base64.getEncoder().encodeToString(Files.readAllBytes(path)));
			result.appendChild(data);
			break;
		case "put_file":
			List<Element> dataElements = children(action);
			if (name.endsWith("/") || Files.isDirectory(path) || dataElements.isEmpty()) {
				result.appendChild(error(out, 1, "Invalid file", name));
				return;
			}
			Files.createDirectories(path.getParent());
			Files.write(path, Base64.getMimeDecoder().decode(dataElements.get(0).getTextContent().trim()));
			break;
		case "rm":
			if (!Files.isRegularFile(path)) {
				result.appendChild(error(out, 1, "File not found", name));
				return;
			}
			Files.delete(path);
			break;
		default:
			result.appendChild(error(out, 1, "Unknown command", action.getTagName()));
		}
	}

	private void zigbee(Element action, Element result) {
		Document out = result.getOwnerDocument();
		switch (action.getTagName()) {
		case "discover":
			int start = action.hasAttribute("start") ? Integer.parseInt(action.getAttribute("start")) : 1;
			int size = action.hasAttribute("size") ? Integer.parseInt(action.getAttribute("size")) : Integer.MAX_VALUE;
			for (Element node : children(store("zigbee"))) {
				int index = Integer.parseInt(node.getAttribute("index"));
				if (index >= start && index - start < size)
					result.appendChild(out.importNode(node, true));
			}
			break;
		case "query_setting":
			for (Element group : matches(store("settings"), out.createElement("radio")))
				result.appendChild(out.importNode(group, true));
			break;
		case "fw_update":
			if (!Files.isRegularFile(folder.resolve("WEB/mesh").resolve(action.getAttribute("file"))))
				result.appendChild(error(out, 1, "Firmware file not found", action.getAttribute("file")));
			break;
		default:
			result.appendChild(error(out, 1, "Unknown command", action.getTagName()));
		}
	}

	/** Maps a device path to the folder; null if it leaves the folder. */
	private Path local(String devicePath) {
		Path path = folder.resolve(devicePath.replaceFirst("^/+", "")).normalize();
		return path.startsWith(folder) ? path : null;
	}

	/** The stored children named like the element whose attributes include the element's ones. */
	private static List<Element> matches(Element parent, Element like) {
		List<Element> found = new ArrayList<>();
		for (Element child : children(parent)) {
			if (!child.getTagName().equals(like.getTagName()))
				continue;
			boolean same = true;
			NamedNodeMap attributes = like.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++)
				same &= attributes.item(i).getNodeValue().equals(child.getAttribute(attributes.item(i).getNodeName()));
			if (same)
				found.add(child);
		}
		return found;
	}

	private static List<Element> children(Element parent) {
		List<Element> list = new ArrayList<>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
			if (child.getNodeType() == Node.ELEMENT_NODE)
				list.add((Element) child);
		return list;
	}

	private static Element shallowCopy(Document out, Element element) {
		Element copy = out.createElement(element.getTagName());
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
			copy.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		return copy;
	}

	private static Element groupError(Document out, Element group, String description) {
		Element copy = shallowCopy(out, group);
		copy.appendChild(error(out, 1, description, group.getTagName()));
		return copy;
	}

	private static Element error(Document out, int id, String description, String hint) {
		Element error = out.createElement("error");
		error.setAttribute("id", String.valueOf(id));
		Element desc = out.createElement("desc");
		desc.setTextContent(description);
		error.appendChild(desc);
		if (hint != null) {
			Element hintElement = out.createElement("hint");
			hintElement.setTextContent(hint);
			error.appendChild(hintElement);
		}
		return error;
	}

	private static String write(Document document) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
