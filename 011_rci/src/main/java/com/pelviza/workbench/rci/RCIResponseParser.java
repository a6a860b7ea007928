/*
 * Turns an RCI XML reply, given either as text or as an already built JDOM element, into parsed
 * results that callers read from the inherited result, status, error and groups fields.
 * startParsing resets those fields, picks the root element and dispatches on the first child of
 * rci_reply. do_command replies go to file system, ZigBee or DIA handlers, chosen by the target
 * attribute or else by the command name. query_setting, set_setting and query_state replies become
 * cloned command groups, filled by parseGroup and the recursive parseCommand. Each handler returns
 * true on success and false on an error element or an unexpected shape, and leaves its product in
 * result or groups, so startParsing must run before those fields are read.
 */
package com.pelviza.workbench.rci;

import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.model.AbstractResponseParser;
import com.pelviza.workbench.rci.model.DiaChannel;
import com.pelviza.workbench.rci.model.DiaDevice;
import com.pelviza.workbench.rci.model.MeshElement;
import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIModels;
import com.pelviza.workbench.rci.model.RemoteFile;
import com.pelviza.workbench.rci.model.ResponseStatus;
import com.pelviza.workbench.rci.utils.Base64Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * This class parses a RCI XML response.
 */
public class RCIResponseParser
		extends AbstractResponseParser {

	// Variables

	public static final String FIELD_REPLY = "rci_reply";
	/**
	 * Element names that may appear as the first child of rci_reply; do_command wraps
	 * target-specific commands, while the setting and state names carry groups directly.
	 */
	public static final String FIELD_DO_COMMAND = "do_command";
	public static final String FIELD_QUERY_SETTING = "query_setting";
	public static final String FIELD_QUERY_STATE = "query_state";
	public static final String FIELD_SET_SETTING = "set_setting";
	public static final String FIELD_FACTORY_DEFAULT = "set_factory_default";
	public static final String FIELD_ERROR = "error";
	public static final String FIELD_REBOOT = "reboot";
	public static final String FIELD_DATA = "data";
	public static final String FIELD_HINT = "hint";
	public static final String FIELD_DESCRIPTION = "desc";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_MAC = "ext_addr";
	public static final String FIELD_NET_ADDRESS = "net_addr";
	public static final String FIELD_PARENT_ADDRESS = "parent_addr";
	public static final String FIELD_PROFILE_ID = "profile_id";
	public static final String FIELD_MFG_ID = "mfg_id";
	public static final String FIELD_DEVICE_TYPE = "device_type";
	public static final String FIELD_NODE_ID = "node_id";
	public static final String FIELD_DEVICE = "device";

	public static final String GROUP_BOOT = "boot";
	public static final String GROUP_SERIAL = "serial";

	/**
	 * Attribute names read from reply elements; "file" is also matched against element names in an
	 * ls listing.
	 */
	public static final String ATTRIBUTE_VERSION = "version";
	public static final String ATTRIBUTE_TARGET = "target";
	public static final String ATTRIBUTE_ID = "id";
	public static final String ATTRIBUTE_DIR = "dir";
	public static final String ATTRIBUTE_NAME = "name";
	public static final String ATTRIBUTE_START = "start";
	public static final String ATTRIBUTE_SIZE = "size";
	public static final String ATTRIBUTE_OPTION = "option";
	public static final String ATTRIBUTE_ADDRESS = "addr";
	public static final String ATTRIBUTE_FILE = "file";
	public static final String ATTRIBUTE_INDEX = "index";

	/**
	 * Values of the do_command target attribute that pick a handler at once, before any command
	 * name is looked at.
	 */
	public static final String VALUE_ZIGBEE = "zigbee";
	public static final String VALUE_FILE_SYSTEM = "file_system";
	public static final String VALUE_DIA = "idigi_dia";

	/**
	 * Command element names under do_command; the query and set names here equal the top-level
	 * field names, so under do_command they lead to the ZigBee handler.
	 */
	public static final String ZIGBEE_DISCOVER = "discover";
	public static final String ZIGBEE_QUERY_SETTING = "query_setting";
	public static final String ZIGBEE_QUERY_STATE = "query_state";
	public static final String ZIGBEE_SET_SETTING = "set_setting";
	public static final String ZIGBEE_FW_UPDATE = "fw_update";

	public static final String FILE_SYSTEM_LIST = "ls";
	public static final String FILE_SYSTEM_GET_FILE = "get_file";
	public static final String FILE_SYSTEM_PUT_FILE = "put_file";
	public static final String FILE_SYSTEM_REMOVE_FILE = "rm";

	public static final String DIA_CHANNEL_DUMP = "channel_dump";
	public static final String DIA_CHANNEL_GET = "channel_get";
	public static final String DIA_CHANNEL_SET = "channel_set";
	public static final String DIA_CHANNEL_INFO = "channel_info";
	public static final String DIA_LOGGER_LIST = "logger_list";
	public static final String DIA_LOGGER_SET = "logger_set";
	public static final String DIA_LOGGER_DUMP = "logger_dump";
	public static final String DIA_LOGGER_NEXT = "logger_next";
	public static final String DIA_LOGGER_PREVIOUS = "logger_prev";
	public static final String DIA_LOGGER_REWIND = "logger_rewind";

	/**
	 * Root element used by startParsing when the text response is empty; null when the String
	 * constructor was used.
	 */
	private Element rciAnswer;

	// *************************************************************************
	// Constructors
	// *************************************************************************
	/**
	 * Constructs the RCI Response Parser
	 */
	public RCIResponseParser(String response) {
		// The text is only parsed by startParsing; rciAnswer stays null, so passing an empty
		// string here makes startParsing return false.
		super(response);
	}

	public RCIResponseParser(Element response) {
		// The empty response string is what tells startParsing to use rciAnswer instead of
		// building a document from text.
		super("");
		rciAnswer = response;
	}

	// *************************************************************************
	// Methods
	// *************************************************************************
	/**
	 * Starts XML parsing
	 */
	public boolean startParsing() throws JDOMException, IOException {
		// Clears the products of any earlier run, so the parser can be started again and handlers
		// that set no result leave it null.
		result = null;
		status = new ResponseStatus(0);
		error = null;
		groups.clear();

		Element rootElement;
		if (!response.equals("")) {
			SAXBuilder builder = new SAXBuilder();
			// Do not resolve external entities of the received response
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Malformed text reaches the caller as a JDOMException rather than as a false return.
			Document doc = builder.build(new StringReader(response));
			rootElement = doc.getRootElement();
		} else {
			rootElement = rciAnswer;
		}

		// Only the element path can reach this, when rciAnswer is null.
		if (rootElement == null) 
			return false; // Empty response

		// Response can only start by: FIELD_REPLY or FIELD_ERROR
		if (rootElement.getName().equals(FIELD_REPLY)) {
			// Parse the do command response
			Element doCommandElement = (Element) rootElement.getChildren().get(0);
			// Only the first child of rci_reply is examined and any later siblings are ignored; an
			// rci_reply with no children makes get(0) throw IndexOutOfBoundsException.
			if (doCommandElement.getName().equals(FIELD_DO_COMMAND)) {
				// First know the item
				String topic = doCommandElement.getAttributeValue(ATTRIBUTE_TARGET);
				// A recognised target decides the handler at once; a missing or unrecognised
				// target falls through to dispatch on the name of the first command element.
				if (topic != null) {
					if (topic.equals(VALUE_FILE_SYSTEM))
						return parseFileSystemCommand(doCommandElement);
					else if (topic.equals(VALUE_ZIGBEE))
						return parseZigBeeCommand(doCommandElement);
					else if (topic.equals(VALUE_DIA))
						return parseDiaCommand(doCommandElement);
				}
				// On the fallback path the first command is checked for an RCI error before its
				// name is matched. The whole do_command element is passed on, because each handler
				// reads its own first child; for example, a do_command with no target and an ls
				// child goes to parseFileSystemCommand and then to parseFileSystemList.
				Element command = (Element) doCommandElement.getChildren().get(0);
				// Then parse accordingly
				if (checkRCIError(command))
					return false;
				if (command.getName().equals(FILE_SYSTEM_LIST) || command.getName().equals(FILE_SYSTEM_PUT_FILE)
						|| command.getName().equals(FILE_SYSTEM_GET_FILE)
						|| command.getName().equals(FILE_SYSTEM_REMOVE_FILE))
					return parseFileSystemCommand(doCommandElement);
				else if (command.getName().equals(ZIGBEE_DISCOVER) || command.getName().equals(ZIGBEE_FW_UPDATE)
						|| command.getName().equals(ZIGBEE_QUERY_SETTING)
						|| command.getName().equals(ZIGBEE_QUERY_STATE)
						|| command.getName().equals(ZIGBEE_SET_SETTING))
					return parseZigBeeCommand(doCommandElement);
				else if (command.getName().equals(DIA_CHANNEL_DUMP) || command.getName().equals(DIA_CHANNEL_GET)
						|| command.getName().equals(DIA_CHANNEL_INFO) || command.getName().equals(DIA_CHANNEL_SET)
						|| command.getName().equals(DIA_LOGGER_DUMP) || command.getName().equals(DIA_LOGGER_LIST)
						|| command.getName().equals(DIA_LOGGER_NEXT) || command.getName().equals(DIA_LOGGER_PREVIOUS)
						|| command.getName().equals(DIA_LOGGER_REWIND) || command.getName().equals(DIA_LOGGER_SET))
					return parseDiaCommand(doCommandElement);
				else
					return false;
			} else if (doCommandElement.getName().equals(FIELD_QUERY_SETTING)) {
				// Setting and state replies hold their groups directly, so the element itself is
				// handed to the group parsers.
				return parseQuerySettingCommand(doCommandElement);
			} else if (doCommandElement.getName().equals(FIELD_SET_SETTING)) {
				return parseSetSettingCommand(doCommandElement);
			} else if (doCommandElement.getName().equals(FIELD_QUERY_STATE)) {
				return parseQueryStateCommand(doCommandElement);
			} else if (doCommandElement.getName().equals(FIELD_FACTORY_DEFAULT)) {
				return parseSetFactorydefault(doCommandElement);
			} else if (doCommandElement.getName().equals(FIELD_ERROR)) {
				// Error replies always yield false once parseError has been given the element.
				parseError(doCommandElement);
				return false;
			} else if (doCommandElement.getName().equals(FIELD_REBOOT)) {
				return parseReboot(doCommandElement);
			}
		} else if (rootElement.getName().equals(FIELD_ERROR)) {
			// A reply whose root is an error element instead of rci_reply is handled the same way.
			parseError(rootElement);
			return false;
		} else {
			return false;
		}

		// Reached when the first child of rci_reply has none of the expected names.
		return false;
	}

	/**
	 * Parses the ZigBee response
	 */
	private boolean parseZigBeeCommand(Element doCommandElement) {
		// Dispatches on the first command under do_command; an error element goes to parseError
		// and, like an unknown name, ends in false.
		Element command = (Element) doCommandElement.getChildren().get(0);
		if (command.getName().equals(ZIGBEE_DISCOVER)) {
			return parseZigBeeDiscover(command);
		} else if (command.getName().equals(ZIGBEE_QUERY_SETTING)) {
			return parseZigBeeQuerySetting(command);
		} else if (command.getName().equals(ZIGBEE_QUERY_STATE)) {
			return parseZigBeeQueryState(command);
		} else if (command.getName().equals(ZIGBEE_SET_SETTING)) {
			return parseZigBeeSetSetting(command);
		} else if (command.getName().equals(ZIGBEE_FW_UPDATE)) {
			return parseZigBeeFWUpdate(command);
		} else if (command.getName().equals(FIELD_ERROR)) {
			parseError(command);
		}

		return false;
	}

	/**
	 * Parses the ZigBee Discover response
	 */
	private boolean parseZigBeeDiscover(Element command) {
		final List<Element> children = command.getChildren();
		Iterator<Element> it = children.iterator();
		List<MeshElement> discoveredDevices = new ArrayList<MeshElement>();

		while (it.hasNext()) {
			Element device = it.next();
			// parseDiscoveredDevice leaves each device in result, so it is copied out here before
			// the next call overwrites it; the first child that fails aborts the whole discovery
			// with false.
			if (!parseDiscoveredDevice(device))
				return false;
			MeshElement discoveredDevice = (MeshElement) result;
			discoveredDevices.add(discoveredDevice);
		}

		// result becomes the list only after every child has parsed; a discover element with no
		// children yields an empty list and true.
		result = discoveredDevices;

		return true;
	}

	/**
	 * Parses a discovered device.
	 */
	private boolean parseDiscoveredDevice(Element device) {
		if (device.getName().equals(FIELD_DEVICE)) {
			MeshElement myDevice = new MeshElement();

			// First, set the index
			String index = device.getAttributeValue(ATTRIBUTE_INDEX);
			// A missing or empty index skips setIndex, while a non-numeric index throws
			// NumberFormatException.
			if (index != null && index.length() > 0)
				myDevice.setIndex(Integer.parseInt(index));

			List<Element> parameters = device.getChildren();
			Iterator<Element> it2 = parameters.iterator();

			// Parameter names that match none of the branches below are ignored.
			while (it2.hasNext()) {
				Element parameter = it2.next();
				if (parameter.getName().equals(FIELD_TYPE)) {
					// Type accepts a 0x-prefixed value, converted by fromHexString, or a plain
					// decimal: "0x1F" goes through fromHexString, while "31" goes through
					// parseInt.
					if (parameter.getValue().startsWith("0x"))
						myDevice.setType(Integer.valueOf(fromHexString(parameter.getValue())));
					else
						myDevice.setType(Integer.parseInt(parameter.getValue()));
				} else if (parameter.getName().equals(FIELD_MAC)) {
					myDevice.setMac(parameter.getValue());
				} else if (parameter.getName().equals(FIELD_NET_ADDRESS)) {
					myDevice.setNetworkAddress(parameter.getValue());
				} else if (parameter.getName().equals(FIELD_PARENT_ADDRESS)) {
					myDevice.setParentAddress(parameter.getValue());
				} else if (parameter.getName().equals(FIELD_PROFILE_ID)) {
					myDevice.setProfileId(parameter.getValue());
				} else if (parameter.getName().equals(FIELD_MFG_ID)) {
					myDevice.setMfgId(parameter.getValue());
				} else if (parameter.getName().equals(FIELD_DEVICE_TYPE)) {
					// device_type follows the same hex-or-decimal rule as type.
					if (parameter.getValue().startsWith("0x"))
						myDevice.setDeviceType(Integer.valueOf(fromHexString(parameter.getValue())));
					else
						myDevice.setDeviceType(Integer.parseInt(parameter.getValue()));
				} else if (parameter.getName().equals(FIELD_NODE_ID)) {
					myDevice.setNodeId(parameter.getValue());
				} else if (parameter.getName().equals(FIELD_ERROR)) {
					// An error child discards the partly built device and fails the parse.
					parseError(parameter);
					return false;
				}
			}

			result = myDevice;

			return true;
		} else if (device.getName().equals(FIELD_ERROR)) {
			parseError(device);
			return false;
		} else {
			// Any child of discover other than device or error stops the discovery with false.
			return false;
		}
	}

	/**
	 * Parses the ZigBee Query Setting response
	 */
	private boolean parseZigBeeQuerySetting(Element element) {
		// Same procedure than query setting
		return parseQuerySettingCommand(element);
	}

	/**
	 * Parses the ZigBee Query State response
	 */
	private boolean parseZigBeeQueryState(Element command) {
		// Same procedure than query state
		return parseQueryStateCommand(command);
	}

	/**
	 * Parses the ZigBee Set Setting response
	 */
	private boolean parseZigBeeSetSetting(Element command) {
		// Same procedure than set setting
		return parseSetSettingCommand(command);
	}

	/**
	 * Parses the ZigBee FW Update response
	 */
	private boolean parseZigBeeFWUpdate(Element command) {
		// The response content is not parsed
		return true;
	}

	// -------------------------------------------------------------------------
	// End ZigBee parsing
	// -------------------------------------------------------------------------

	/**
	 * Parses the Set Factory Default response
	 */
	private boolean parseSetFactorydefault(Element command) {
		// Succeeds unless some child is reported as an RCI error; no result is set, so result
		// stays null from startParsing.
		final List<Element> children = command.getChildren();
		Iterator<Element> it = children.iterator();
		while (it.hasNext()) {
			Element myElement = it.next();
			if (checkRCIError(myElement))
				return false;
		}
		return true;
	}

	// -------------------------------------------------------------------------
	// Begin File System parsing
	// -------------------------------------------------------------------------

	/**
	 * Parses the File System response
	 */
	private boolean parseFileSystemCommand(Element action) {
		// Dispatches on the first child, in the same way as the ZigBee dispatch: an error element
		// goes to parseError, and both error and unknown names give false.
		Element command = (Element) action.getChildren().get(0);
		if (command.getName().equals(FILE_SYSTEM_LIST)) {
			return parseFileSystemList(command);
		} else if (command.getName().equals(FILE_SYSTEM_GET_FILE)) {
			return parseFileSystemGetFile(command);
		} else if (command.getName().equals(FILE_SYSTEM_PUT_FILE)) {
			return parseFileSystemPutFile(command);
		} else if (command.getName().equals(FILE_SYSTEM_REMOVE_FILE)) {
			return parseFileSystemRemoveFile(command);
		} else if (command.getName().equals(FIELD_ERROR)) {
			parseError(command);
		}

		return false;
	}

	/**
	 * Parses the File System List response
	 */
	private boolean parseFileSystemList(Element command) {
		// Every RemoteFile gets the directory from the ls attribute. Files are keyed by name, so
		// two entries with the same name leave only the later one.
		final String dir = command.getAttributeValue(ATTRIBUTE_DIR);
		HashMap<String, Object> files = new HashMap<String, Object>();
		final List<Element> children = command.getChildren();
		Iterator<Element> it = children.iterator();
		while (it.hasNext()) {
			Element myElement = it.next();
			// An error anywhere in the listing discards all the files gathered so far.
			if (checkRCIError(myElement))
				return false;
			// Only children named file become entries. A file element without a size makes
			// Integer.valueOf throw NumberFormatException.
			if (myElement.getName().equals(ATTRIBUTE_FILE)) {
				RemoteFile myFile = new RemoteFile(myElement.getAttributeValue(ATTRIBUTE_NAME), dir,
						Integer.valueOf(myElement.getAttributeValue(ATTRIBUTE_SIZE)));
				files.put(myFile.getName(), myFile);
			}
		}

		result = files;
		return true;
	}

	/**
	 * Parses the File System Get File response
	 */
	private boolean parseFileSystemGetFile(Element command) {
		// get_file is expected to hold a data or error child first; any other name gives false.
		Element action = (Element) command.getChildren().get(0);
		if (action.getName().equals(FIELD_DATA)) {
			List<Element> elements = action.getChildren();
			// When data holds child elements, only the first of them is checked for an error.
			if (elements.size() > 0) {
				Element myError = elements.get(0);
				if (checkRCIError(myError))
					return false;
			}
			// JDOM getValue joins all descendant text, and that text is Base64-decoded as one
			// string into the raw file bytes placed in result.
			final String encodedFile = action.getValue();
			byte[] fileContents = Base64Utils.decode(encodedFile);
			result = fileContents;
			return true;
		} else if (action.getName().equals(FIELD_ERROR)) {
			parseError(action);
		}

		return false;
	}

	/**
	 * Parses the File System Put File response
	 */
	private boolean parseFileSystemPutFile(Element command) {
		// put_file succeeds unless a child is an RCI error, and it sets no result.
		final List<Element> children = command.getChildren();
		Iterator<Element> it = children.iterator();
		while (it.hasNext()) {
			Element myElement = it.next();
			if (checkRCIError(myElement))
				return false;
		}

		return true;
	}

	/**
	 * Parses the File System Remove File response
	 */
	private boolean parseFileSystemRemoveFile(Element command) {
		// rm uses the same check as put_file.
		final List<Element> children = command.getChildren();
		Iterator<Element> it = children.iterator();
		while (it.hasNext()) {
			Element myElement = it.next();
			if (checkRCIError(myElement))
				return false;
		}

		return true;
	}

	/**
	 * Parses the Reboot response
	 */
	private boolean parseReboot(Element command) {
		// reboot uses the same check as put_file.
		final List<Element> children = command.getChildren();
		Iterator<Element> it = children.iterator();
		while (it.hasNext()) {
			Element myElement = it.next();
			if (checkRCIError(myElement))
				return false;
		}
		return true;
	}

	// -------------------------------------------------------------------------
	// Begin DIA parsing
	// -------------------------------------------------------------------------

	/**
	 * Parses the DIA response.
	 * 
	 */
	private boolean parseDiaCommand(Element action) {
		// Requires at least one child, because elements.get(0) is called below even when the list
		// is empty.
		List<Element> elements = action.getChildren();
		if (elements.size() > 0) {
			Element myError = elements.get(0);
			if (checkRCIError(myError))
				return false;
		}

		Element command = elements.get(0);
		// Only channel_dump builds a result; every other DIA command returns true with result left
		// null from startParsing.
		if (command.getName().equals(DIA_CHANNEL_DUMP)) {
			return parseChannelDump(command);
		}

		return true;
	}

	/**
	 * Parses the channel_dump DIA response
	 */
	private boolean parseChannelDump(Element command) {
		// The first child is checked on its own, so a channel_dump that holds only an error fails
		// before any map is built.
		if (command.getChildren().size() > 0) {
			Element myError = (Element) command.getChildren().get(0);
			if (checkRCIError(myError))
				return false;
		}

		final List<Element> devicesFound = command.getChildren();
		Iterator<Element> it = devicesFound.iterator();

		// Devices are keyed by their name attribute, so repeated device elements with the same
		// name merge their channels into one DiaDevice.
		HashMap<String, DiaDevice> deviceList = new HashMap<String, DiaDevice>();

		while (it.hasNext()) {
			final Element device = it.next();
			if (checkRCIError(device))
				return false;

			final String deviceName = device.getAttributeValue("name");			
			final List<Element> channels = device.getChildren();
			
			Iterator<Element> it2 = channels.iterator();
			DiaDevice myDevice;
			if (deviceList.containsKey(deviceName)) {
				myDevice = deviceList.get(deviceName); 
			} else {
				myDevice = new DiaDevice(deviceName);
				deviceList.put(myDevice.getName(), myDevice);
			}
			
			while (it2.hasNext()) {
				final Element channel = it2.next();
				if (checkRCIError(channel))
					return false;
				String channelName = channel.getAttributeValue("name");
				String channelValue = channel.getAttributeValue("value");
				String channelUnits = channel.getAttributeValue("units");
				
				// Channel type: 1 boolean, 0 numeric, 2 string
				int type;
				// The type is picked in this order. "ON" matches isBoolean and gives 1; "12.5"
				// parses as a double and gives 0; "abc" gives 2. A missing value skips isBoolean,
				// fails isNumeric and gives 2.
				if (channelValue != null && isBoolean(channelValue)) {
					type = 1;
				} else if (isNumeric(channelValue)) {
					type = 0;
				} else {
					type = 2;
				}
				
				DiaChannel myChannel;
				// A repeated channel keeps the units and type from its first appearance; only its
				// value is replaced, so the value of the last occurrence wins.
				if (myDevice.containsChannel(channelName)) {
					myChannel = myDevice.getChannel(channelName);
				} else {
					myChannel = new DiaChannel(channelName, channelUnits, type, myDevice);
					myDevice.addChannel(myChannel);
				}
				
				myChannel.setValue(channelValue);
			}
		}

		// result holds a HashMap of device name to DiaDevice.
		result = deviceList;
		return true;
	}

	// -------------------------------------------------------------------------
	// End DIA parsing
	// -------------------------------------------------------------------------

	// -------------------------------------------------------------------------
	// Begin RCI command parsing
	// -------------------------------------------------------------------------

	/**
	 * Parses the query_setting response
	 */
	private boolean parseQuerySettingCommand(Element action) {
		// The first child is checked separately so that a reply made of an error fails at once;
		// later error groups are only skipped. An action with no children makes get(0) throw.
		if (checkRCIError((Element) action.getChildren().get(0)))
			return false;

		final List<Element> groupsFound = action.getChildren();
		Iterator<Element> it = groupsFound.iterator();
		while (it.hasNext()) {
			final Element group = it.next();
			if (checkRCIError(group))
				continue;

			// A null from cloneGroup is logged as an unknown group and skipped. Otherwise the
			// group is filled by parseGroup, whose return value is not used here.
			AbstractRCICommandGroup commandGroup = RCIModels.cloneGroup(group.getName());
			if (commandGroup != null) {
				parseGroup(group, commandGroup);
				String groupName = commandGroup.getName();
				if (commandGroup.hasAttributes()) {
					for (Iterator<RCIAttribute> it2 = commandGroup.getAttributes().iterator(); it2.hasNext();) {
						RCIAttribute groupAttribute = it2.next();
						// The key is the group name plus a space and the first attribute's
						// generated request; the break stops after one attribute, so groups with
						// equal names are kept apart by that attribute.
						groupName += " " + groupAttribute.generateRequest();
						break; // Single attribute currently
					}
				}
				groups.put(groupName, commandGroup);
			} else {
				System.err.println("Unknown group retrieved from query setting: " + group.getName());
			}
		}

		// The return value comes from the inherited status, not from the errors that parseGroup
		// recorded on each group.
		return !status.hashErrors();
	}

	/**
	 * Parses the set_setting response
	 */
	private boolean parseSetSettingCommand(Element action) {
		// Same steps as parseQuerySettingCommand; only the log text differs.
		if (checkRCIError((Element) action.getChildren().get(0)))
			return false;

		final List<Element> groupsFound = action.getChildren();
		Iterator<Element> it = groupsFound.iterator();
		while (it.hasNext()) {
			final Element group = it.next();
			if (checkRCIError(group))
				continue;

			AbstractRCICommandGroup commandGroup = RCIModels.cloneGroup(group.getName());
			if (commandGroup != null) {
				parseGroup(group, commandGroup);
				String groupName = commandGroup.getName();
				if (commandGroup.hasAttributes()) {
					for (Iterator<RCIAttribute> it2 = commandGroup.getAttributes().iterator(); it2.hasNext();) {
						RCIAttribute groupAttribute = it2.next();
						groupName += " " + groupAttribute.generateRequest();
						break; // Single attribute currently
					}
				}
				groups.put(groupName, commandGroup);
			} else {
				System.err.println("Unknown group retrieved from set setting: " + group.getName());
			}
		}

		return !status.hashErrors();
	}

	/**
	 * Parses the query_state response
	 */
	private boolean parseQueryStateCommand(Element action) {
		// Same steps as parseQuerySettingCommand; only the log text differs.
		if (checkRCIError((Element) action.getChildren().get(0)))
			return false;

		final List<Element> groupsFound = action.getChildren();
		Iterator<Element> it = groupsFound.iterator();
		while (it.hasNext()) {
			final Element group = it.next();
			if (checkRCIError(group))
				continue;

			AbstractRCICommandGroup commandGroup = RCIModels.cloneGroup(group.getName());
			if (commandGroup != null) {
				parseGroup(group, commandGroup);
				String groupName = commandGroup.getName();
				if (commandGroup.hasAttributes()) {
					for (Iterator<RCIAttribute> it2 = commandGroup.getAttributes().iterator(); it2.hasNext();) {
						RCIAttribute groupAttribute = it2.next();
						groupName += " " + groupAttribute.generateRequest();
						break; // Single attribute currently
					}
				}
				groups.put(groupName, commandGroup);
			} else {
				System.err.println("Unknown group retrieved from query state: " + group.getName());
			}
		}

		return !status.hashErrors();
	}

	/**
	 * Parses the group with all command responses.
	 */
	private boolean parseGroup(Element group, AbstractRCICommandGroup commandGroup) {
		// Group attributes are made through newAttribute; a name for which it returns null is
		// dropped.
		if (group.getAttributes().size() > 0) {
			List<Attribute> attributes = group.getAttributes();
			Iterator<Attribute> it = attributes.iterator();
			while (it.hasNext()) {
				final Attribute attr = it.next();
				RCIAttribute groupAttribute = commandGroup.newAttribute(attr.getName());
				if (groupAttribute != null) {
					groupAttribute.setValue(attr.getValue());
					commandGroup.addAttribute(groupAttribute);
				}
			}
		}
		List<Element> commands = group.getChildren();
		Iterator<Element> it = commands.iterator();
		while (it.hasNext()) {
			final Element command = it.next();
			// An error child does not stop the group. Its id, or its index when the id is absent
			// or empty, is parsed as an int and recorded as a group error; if both are missing,
			// parseInt throws NumberFormatException.
			if (checkRCIError(command)) {
				String id = command.getAttributeValue(ATTRIBUTE_ID);
				if (id == null || id.length() == 0)
					id = command.getAttributeValue(ATTRIBUTE_INDEX);
				commandGroup.addError(commandGroup.newError(Integer.parseInt(id)));
				continue;
			}

			RCICommand rciCommand = commandGroup.newCommand(command.getName());
			if (rciCommand != null) {
				// setGroup must come before parseCommand, which records sub-command errors through
				// getGroup and passes the same group down to children.
				rciCommand.setGroup(commandGroup);
				parseCommand(command, rciCommand);
				commandGroup.addCommand(rciCommand);
			} else {
				System.err.println("Unknown command retrieved from group " + commandGroup.getName() + ": "
						+ command.getName());
			}
		}

		// False when the group holds any recorded error, including errors from nested commands.
		return !commandGroup.hasErrors();
	}

	/**
	 * Parses the command response.
	 */
	private boolean parseCommand(Element command, RCICommand rciCommand) {
		// Unlike group attributes, command attributes are only filled when the command already
		// defines them; other names are ignored.
		if (command.getAttributes().size() > 0) {
			List<Attribute> attributes = command.getAttributes();
			Iterator<Attribute> it = attributes.iterator();
			while (it.hasNext()) {
				final Attribute attr = it.next();
				RCIAttribute commandAttribute = rciCommand.getAttribute(attr.getName());
				if (commandAttribute != null) {
					commandAttribute.setValue(attr.getValue());
				}
			}
		}

		// JDOM getValue returns the text of all descendants, so a command with sub-commands gets
		// their text joined into its own value.
		rciCommand.setValue(command.getValue());

		List<Element> subCommands = command.getChildren();
		Iterator<Element> it = subCommands.iterator();
		while (it.hasNext()) {
			final Element subCommand = it.next();
			// Errors at any depth are recorded on the shared group, using the same id-then-index
			// rule as parseGroup.
			if (checkRCIError(subCommand)) {
				String id = subCommand.getAttributeValue(ATTRIBUTE_ID);
				if (id == null || id.length() == 0)
					id = subCommand.getAttributeValue(ATTRIBUTE_INDEX);

				rciCommand.getGroup().addError(rciCommand.getGroup().newError(Integer.parseInt(id)));
				continue;
			}

			// Known sub-commands are parsed recursively with the same rules before they are
			// attached; unknown names are logged and skipped.
			RCICommand rciSubCommand = rciCommand.newChild(subCommand.getName());
			if (rciSubCommand != null) {
				rciSubCommand.setGroup(rciCommand.getGroup());
				parseCommand(subCommand, rciSubCommand);
				rciCommand.addChild(rciSubCommand);
			} else {
				System.err.println("Unknown sub-command retrieved from command " + command.getName() + ": "
						+ subCommand.getName());
			}
		}

		// Because the group is shared, false here can come from an error recorded anywhere in the
		// group, not only under this command.
		return !rciCommand.getGroup().hasErrors();
	}

	/**
	 * Case-insensitive match on six words, so "On" and "NO" both count. The value must not be
	 * null, which is why the caller checks it first.
	 */
	private boolean isBoolean(String value) {
		if (!(value.equalsIgnoreCase("false") 
				|| value.equalsIgnoreCase("true") 
				|| value.equalsIgnoreCase("yes") 
				|| value.equalsIgnoreCase("no")
				|| value.equalsIgnoreCase("on")
				|| value.equalsIgnoreCase("off"))) 
			return false;
		return true;
	}
	
	/**
	 * Anything Double.parseDouble accepts counts, such as "1e3", "NaN" or " 7 " with spaces. A
	 * null value throws NullPointerException, which the catch turns into false.
	 */
	private boolean isNumeric(String value) { 
	  try {
		  Double.parseDouble(value);
		  return true; 
	  } catch(Exception e) {
		  return false;
	  }
	}

}
