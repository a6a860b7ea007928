package com.pelviza.workbench.rci.utils;

import com.pelviza.workbench.rci.groups.AutocmdSettingsGroup;
import com.pelviza.workbench.rci.groups.BootSettingsGroup;
import com.pelviza.workbench.rci.groups.ManagementConnectionSettingsGroup;
import com.pelviza.workbench.rci.groups.PythonSettingsGroup;
import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIModels;
import com.pelviza.workbench.rci.requests.RequestDoCommand;
import com.pelviza.workbench.rci.requests.RequestQuerySetting;
import com.pelviza.workbench.rci.requests.RequestQueryState;
import com.pelviza.workbench.rci.requests.RequestSetFactoryDefault;
import com.pelviza.workbench.rci.requests.RequestSetSetting;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Builds RCI request strings. Every request is wrapped in the version 1.1 rci_request element, and
 * with format false all line breaks and tabs are stripped from the whole string.
 */
public class RCIUtils {
	
	/**
	 * Every generated request starts with this exact header; changing the version here changes it
	 * for all requests.
	 */
	public static final String RCI_REQUEST_HEADER = "<rci_request version=\"1.1\">";
	public static final String RCI_REQUEST_END = "</rci_request>";
	
	public static final String REBOOT_COMMAND = "<reboot/>";
	
	/**
	 * Generates the get settings RCI request.
	 * 
	 * @param format if true the request is formatted using new lines and tabs,
	 *        false otherwise.
	 *        
	 * @return The request string.
	 */
	public static String generateGetSettingsRequest(boolean format) {
		RequestQuerySetting request = new RequestQuerySetting();
		String requestString = new StringBuilder(RCI_REQUEST_HEADER).append(
				request.generateRequest(1)).append(RCI_REQUEST_END).toString();
		
		// With format true the string is returned as built, with the request's own line breaks and
		// tabs.
		if (format)
			return requestString;
		else
			return removeFormat(requestString);
	}

	public static String generateGetStateRequest(boolean format) {
		RequestQueryState request = new RequestQueryState();
		String requestString = new StringBuilder(RCI_REQUEST_HEADER).append(
				request.generateRequest(1)).append(RCI_REQUEST_END).toString();
		
		if (format)
			return requestString;
		else
			return removeFormat(requestString);
	}
	
	public static String generateGetDeviceInfoRequest(boolean format) {
		RequestQueryState request = new RequestQueryState();
		// device_info is asked for with a state query, not a settings query.
		request.addGroup(RCIModels.cloneGroup("device_info"));
		String requestString = new StringBuilder(RCI_REQUEST_HEADER).append(
				request.generateRequest(1)).append(RCI_REQUEST_END).toString();
		
		if (format)
			return requestString;
		else
			return removeFormat(requestString);
	}

	public static String generateListFilesRequest(String dir, boolean format) {
		ArrayList<RCIAttribute> attributes = new ArrayList<RCIAttribute>();
		RCIAttribute target = new RCIAttribute(
				"target", 
				null,
				"file_system");
		attributes.add(target);
		
		RequestDoCommand request = new RequestDoCommand(attributes);
		
		// A null directory lists "/WEB/python"; any other value, including an empty string, is
		// passed through as given.
		if (dir == null)
			request.addListCommand("/WEB/python");
		else
			request.addListCommand(dir);
		
		String requestString = new StringBuilder(RCI_REQUEST_HEADER).append(
				request.generateRequest(1)).append(RCI_REQUEST_END).toString();
		
		if (format)
			return requestString;
		else
			return removeFormat(requestString);
	}
	
	public static String generateRemoveFileRequest(String filePath, boolean format) {
		ArrayList<RCIAttribute> attributes = new ArrayList<RCIAttribute>();
		RCIAttribute target = new RCIAttribute(
				"target", 
				null,
				"file_system");
		attributes.add(target);
		
		RequestDoCommand request = new RequestDoCommand(attributes);
		request.addRemoveFileCommand(filePath);
		String requestString = new StringBuilder(RCI_REQUEST_HEADER).append(
				request.generateRequest(1)).append(RCI_REQUEST_END).toString();
		
		if (format)
			return requestString;
		else
			return removeFormat(requestString);
	}
	
	public static String generateGetFileRequest(String filePath, boolean format) {
		ArrayList<RCIAttribute> attributes = new ArrayList<RCIAttribute>();
		RCIAttribute target = new RCIAttribute(
				"target", 
				null,
				"file_system");
		attributes.add(target);
		
		RequestDoCommand request = new RequestDoCommand(attributes);
		request.addGetFileCommand(filePath);
		String requestString = new StringBuilder(RCI_REQUEST_HEADER).append(
				request.generateRequest(1)).append(RCI_REQUEST_END).toString();
		
		if (format)
			return requestString;
		else
			return removeFormat(requestString);
	}
	
	public static String generateUploadFileRequest(File file, boolean format) {
		ArrayList<RCIAttribute> attributes = new ArrayList<RCIAttribute>();
		RCIAttribute target = new RCIAttribute(
				"target", 
				null,
				"file_system");
		attributes.add(target);
		
		RequestDoCommand request = new RequestDoCommand(attributes);
		// The remote location is left to addPutFileCommand; the overload below passes an explicit
		// remote path.
		request.addPutFileCommand(file);
		
		String requestString = new StringBuilder(RCI_REQUEST_HEADER).append(
				request.generateRequest(1)).append(RCI_REQUEST_END).toString();
		
		if (format)
			return requestString;
		else
			return removeFormat(requestString);
	}
	
	public static String generateUploadFileRequest(File file, 
			String remotePath, boolean format) {
		ArrayList<RCIAttribute> attributes = new ArrayList<RCIAttribute>();
		RCIAttribute target = new RCIAttribute(
				"target", 
				null,
				"file_system");
		attributes.add(target);
		
		RequestDoCommand request = new RequestDoCommand(attributes);
		request.addPutFileCommand(file, remotePath);
		
		String requestString = new StringBuilder(RCI_REQUEST_HEADER).append(
				request.generateRequest(1)).append(RCI_REQUEST_END).toString();
		
		if (format)
			return requestString;
		else
			return removeFormat(requestString);
	}

	/**
	 * Generates the data string that contains the firmware update.
	 * 
	 * @param file The file containing the firmware update.
	 * 
	 * @return The data string.
	 */
	public static String generateUpdateFirmwareDataString(File file) {
		// If the file cannot be read, the IOException is rethrown wrapped in an unchecked
		// exception. The result is a bare data element with no
		// RCI request header around it.
		byte[] data = null;
		try {
			data = FileUtils.getByteArrayFromFile(file);
		} catch (IOException e) {
			throw new RuntimeException("Could not read firmware file", e);
		}
		return new StringBuilder("<data>").append(Base64Utils.encodeBytes(data)).append("</data>").toString();
	}
	
	/**
	 * Generates the upload xbee firmware request.
	 * 
	 * @param firmwareName The firmware name.
	 * @param format if true the request is formatted using new lines and tabs,
	 *        false otherwise. 
	 * 
	 * @return The request string.
	 */
	public static String generateUploadXBeeFirmwareRequest(String firmwareName, boolean format) {
		ArrayList<RCIAttribute> attributes = new ArrayList<RCIAttribute>();
		RCIAttribute target = new RCIAttribute(
				"target", 
				null,
				"zigbee");
		attributes.add(target);
		
		RequestDoCommand request = new RequestDoCommand(attributes);
		// The request carries only the firmware name under the zigbee target; the firmware data
		// itself is not part of this string.
		request.addXBeeFirmwareUpdateCommand(firmwareName);
		
		String requestString = new StringBuilder(RCI_REQUEST_HEADER).append(
				request.generateRequest(1)).append(RCI_REQUEST_END).toString();

		if (format)
			return requestString;
		else
			return removeFormat(requestString);
	}
	
	/**
	 * Generates the channel dump request.
	 * 
	 * @param diaTarget The target of the request.
	 * @param format if true the request is formatted using new lines and tabs,
	 *        false otherwise.
	 *        
	 * @return The request string.
	 */
	public static String generateChannelDumpRequest(String diaTarget, boolean format) {
		// The target comes from the caller, unlike the file system and zigbee requests, which fix
		// their target.
		ArrayList<RCIAttribute> attributes = new ArrayList<RCIAttribute>();
		RCIAttribute target = new RCIAttribute(
				"target", 
				null,
				diaTarget);
		attributes.add(target);
		
		RequestDoCommand request = new RequestDoCommand(attributes);
		request.addChannelDumpCommand();
		
		String requestString = new StringBuilder(RCI_REQUEST_HEADER).append(
				request.generateRequest(1)).append(RCI_REQUEST_END).toString();
		
		if (format)
			return requestString;
		else
			return removeFormat(requestString);
	}

	/**
	 * Generates the set auto-start script request.
	 * 
	 * @param index The index of the auto-start script.
	 * @param enabled <code>true</code> to enable the auto-start script, 
	 *        <code>false</code> to disable it.
	 * @param command The name of the script.
	 * @param onExit The action on exit, or {@code null} to leave it unset.
	 * @param format <code>true</code> to format, <code>false</code> otherwise.
	 * 
	 * @return The generated request.
	 */
	public static String generateSetAutoStartScriptRequest(int index, boolean enabled, 
			String command, String onExit, boolean format) {

		RequestSetSetting request = new RequestSetSetting();
		// The cast throws ClassCastException if cloneGroup("python") does not return a
		// PythonSettingsGroup.
		PythonSettingsGroup group = (PythonSettingsGroup)RCIModels.cloneGroup(
				"python");
		
		// Index 0 leaves out the index attribute altogether rather than sending index="0". The
		// state is always sent, while command and onexit are added only when not null, so a null
		// leaves that device setting untouched by the request.
		if (index != 0) {
			RCIAttribute indexAttribute = group.newAttribute("index");
			indexAttribute.setValue(new StringBuilder().append(index).toString());
			group.addAttribute(indexAttribute);
		}
		
		RCICommand stateCommand = group.newCommand("state");
		if (enabled) stateCommand.setValue("on");
		else stateCommand.setValue("off");
		group.addCommand(stateCommand);
		
		if (command != null) {
			RCICommand commandCommand = group.newCommand("command");
			commandCommand.setValue(command);
			group.addCommand(commandCommand);
		}
		
		if (onExit != null) {
			RCICommand onExitCommand = group.newCommand("onexit");
			onExitCommand.setValue(onExit);
			group.addCommand(onExitCommand);
		}
		
		request.addGroup(group);
		String requestString = new StringBuilder(RCI_REQUEST_HEADER).append(
				request.generateRequest(1)).append(RCI_REQUEST_END).toString();
		
		if (format) return requestString;
		return removeFormat(requestString);
	}

	/**
	 * Generates the set auto-start script request TransPort devices.
	 * 
	 * @param index The index of the auto-start script.
	 * @param enabled <code>true</code> to enable the auto-start script, 
	 *        <code>false</code> to disable it.
	 * @param command The name of the script.
	 * @param format <code>true</code> to format, <code>false</code> otherwise.
	 * 
	 * @return The generated request.
	 */
	public static String generateSetAutoStartTransPortScriptRequest(int index, boolean enabled, 
			String command, boolean format) {

		RequestSetSetting request = new RequestSetSetting();
		// The cast throws ClassCastException if cloneGroup("autocmd") does not return an
		// AutocmdSettingsGroup.
		AutocmdSettingsGroup group = (AutocmdSettingsGroup)RCIModels.cloneGroup(
				"autocmd");
				
		// On "real" python scripts index=0 represents the startup command 
		// for TransPort devices is index=1
		// run the script of the given slot
		if (!enabled) {
			// Disabling is expressed only by writing an empty command into the slot, since this
			// group gets no state element. This also makes a disable from
			// generateEnableScriptTransPortRequest, which passes a null command, still write
			// command_N.
			command = "";
		}
		
		// With enabled true and a null command nothing is added, so the enable-only wrapper
		// produces an autocmd group with no commands in it. Index 0 becomes slot 1, so index 0 and
		// index 1 both write "command_1", and index 3 writes "command_3".
		if (command != null) {
			if (index == 0) index = 1;
			RCICommand commandCommand = group.newCommand("command_" + index);
			commandCommand.setValue(command);
			group.addCommand(commandCommand);
		}
		
		request.addGroup(group);
		String requestString = new StringBuilder(RCI_REQUEST_HEADER).append(
				request.generateRequest(1)).append(RCI_REQUEST_END).toString();
		
		if (format) return requestString;
		
		return removeFormat(requestString);
	}
	
	/**
	 * Generates the enable script request.
	 * 
	 * @param index The index of the auto-start script.
	 * @param enabled <code>true</code> to enable the auto-start script, 
	 *        <code>false</code> to disable it.
	 * @param format <code>true</code> to format, <code>false</code> otherwise.
	 * 
	 * @return The generated request.
	 */
	public static String generateEnableScriptRequest(int index, boolean enabled, 
			boolean format) {
		// Passing null for command and onExit means only the state element is written, so the
		// script name and exit action on the device are not changed.
		return generateSetAutoStartScriptRequest(index, enabled, null, null, format);
	}
	
	/**
	 * Generates the enable script request TransPort Devices.
	 * 
	 * @param index The index of the auto-start script.
	 * @param enabled <code>true</code> to enable the auto-start script, 
	 *        <code>false</code> to disable it.
	 * @param format <code>true</code> to format, <code>false</code> otherwise.
	 * 
	 * @return The generated request.
	 */
	public static String generateEnableScriptTransPortRequest(int index,
															  boolean enabled, 
															  boolean format) {
		return generateSetAutoStartTransPortScriptRequest(index, enabled, null, format);
	}
	
	
	
	/**
	 * Generates the get auto-start script request.
	 * 
	 * @param index The index of the auto-start script.
	 * @param format <code>true</code> to format, <code>false</code> otherwise.
	 * 
	 * @return The generated request. 
	 */
	public static String generateGetAutoStartScriptRequest(int index, boolean format) {
		
		RequestQuerySetting request = new RequestQuerySetting();
		PythonSettingsGroup group = (PythonSettingsGroup)RCIModels.cloneGroup(
				"python");
		
		if (index != 0) {
			RCIAttribute indexAttribute = group.newAttribute("index");
			indexAttribute.setValue(new StringBuilder().append(index).toString());
			group.addAttribute(indexAttribute);
		}
		
		request.addGroup(group);
		String requestString = new StringBuilder(RCI_REQUEST_HEADER).append(
				request.generateRequest(1)).append(RCI_REQUEST_END).toString();
		if (format) return requestString;
		
		return removeFormat(requestString);
	}
	
	/**
	 * Generates the get auto-start script TransPort devices request.
	 * 
	 * @param index The index of the auto-start script.
	 * @param format <code>true</code> to format, <code>false</code> otherwise.
	 * 
	 * @return The generated request. 
	 */
	public static String generateGetAutoStartTransPortScriptRequest(int index, boolean format) {
		
		// The index is not used here; the whole autocmd group is queried, so callers get every
		// command slot rather than one.
		RequestQuerySetting request = new RequestQuerySetting();
		AutocmdSettingsGroup group = (AutocmdSettingsGroup)RCIModels.cloneGroup(
				"autocmd");
		request.addGroup(group);
		
		String requestString = new StringBuilder(RCI_REQUEST_HEADER).append(
				request.generateRequest(1)).append(RCI_REQUEST_END).toString();
		if (format) return requestString;
		
		return removeFormat(requestString);
	}
	
	/**
	 * Generates the get iDigi configuration request.
	 *
	 * @param format if true the request is formatted using new lines and tabs,
	 *        false otherwise.
	 * 
	 * @return The request string.
	 */
	public static String generateGetiDigiConfigRequest(boolean format) {
		RequestQuerySetting request = new RequestQuerySetting();
		request.addGroup(RCIModels.cloneGroup("mgmtconnection"));
		String requestString = new StringBuilder(RCI_REQUEST_HEADER).append(
				request.generateRequest(1)).append(RCI_REQUEST_END).toString();
		
		if (format)
			return requestString;
		else
			return removeFormat(requestString);
	}
	
	/**
	 * Generates the set iDigi configuration request.
	 * 
	 * @param enabled <code>true</code> to enable the management connection, 
	 *        <code>false</code> to disable it.
	 * @param server The server name.
	 * @param connectionType The connection type, or {@code null} for "client".
	 * @param reconnectTimeout The reconnect timeout.
	 * @param index The index of the management connection.
	 * @param format <code>true</code> to format, <code>false</code> otherwise.
	 * 
	 * @return The generated request. 
	 */
	public static String generateSetiDigiConfigRequest(boolean enabled, String server, 
			String connectionType, int reconnectTimeout, int index, boolean format) {
		
		RequestSetSetting request = new RequestSetSetting();
		// The cast throws ClassCastException if cloneGroup("mgmtconnection") does not return a
		// ManagementConnectionSettingsGroup.
		ManagementConnectionSettingsGroup group = (ManagementConnectionSettingsGroup)RCIModels.cloneGroup(
				"mgmtconnection");
		
		RCIAttribute indexAttribute = null;
		// Index 0 leaves indexAttribute null and adds no index to the group; the serverArray step
		// depends on this same check.
		if (index != 0) {
			indexAttribute = group.newAttribute("index");
			indexAttribute.setValue(new StringBuilder().append(index).toString());
			group.addAttribute(indexAttribute);
		}
		
		RCICommand enableCommand = group.newCommand("connectionEnabled");
		if (enabled) enableCommand.setValue("on");
		else enableCommand.setValue("off");
		group.addCommand(enableCommand);
		
		RCICommand typeCommand = group.newCommand("connectionType");
		// A null connectionType is sent as "client", so this request always writes a connection
		// type. The enable flag, type and timeout are always written as well.
		if (connectionType != null) typeCommand.setValue(connectionType);
		else typeCommand.setValue("client");
		group.addCommand(typeCommand);
		
		RCICommand timeoutCommand = group.newCommand("clientConnectionReconnectTimeout");
		// The timeout is written as its decimal text, for example 30 gives "30"; no range is
		// checked here.
		timeoutCommand.setValue(new StringBuilder().append(reconnectTimeout).toString());
		group.addCommand(timeoutCommand);
				
		RCICommand addressArrayCommand = group.newCommand("serverArray");
		RCICommand addressValueSubCommand = addressArrayCommand.newChild("serverAddress");
		// The server is set as given; a null server is not checked or defaulted here, unlike
		// connectionType.
		addressValueSubCommand.setValue(server);
		// The same index attribute object is attached both to the group and to serverArray, so
		// both carry one value. The index check keeps the null attribute from being added when
		// index is 0.
		if (index != 0) addressArrayCommand.addAttribute(indexAttribute);
		addressArrayCommand.addChild(addressValueSubCommand);
		group.addCommand(addressArrayCommand);
		
		request.addGroup(group);
		String requestString = new StringBuilder(RCI_REQUEST_HEADER).append(
				request.generateRequest(1)).append(RCI_REQUEST_END).toString();
		
		if (format) return requestString;
		
		return removeFormat(requestString);
	}

	/**
	 * Generates the xbee discover request.
	 * 
	 * @param start The start parameter of the discover command.
	 * @param size The size parameter of the discover command.
	 * @param option The option parameter of the discover command.
	 * @param format if true the request is formatted using new lines and tabs,
	 *        false otherwise.
	 *
	 * @return The request string.
	 */
	public static String generateXBeeDiscoverRequest(String start, String size,
													 String option, boolean format) {
		ArrayList<RCIAttribute> attributes = new ArrayList<RCIAttribute>();
		RCIAttribute target = new RCIAttribute(
				"target",
				null,
				"zigbee");
		attributes.add(target);

		RequestDoCommand request = new RequestDoCommand(attributes);
		// start, size and option are passed through as strings without checks here.
		request.addXBeeDiscoverCommand(start, size, option);

		String requestString = new StringBuilder(RCI_REQUEST_HEADER).append(
				request.generateRequest(1)).append(RCI_REQUEST_END).toString();

		if (format)
			return requestString;
		else
			return removeFormat(requestString);
	}

	/**
	 * Generates the get xbee settings request.
	 *
	 * @param format if true the request is formatted using new lines and tabs,
	 *        false otherwise.
	 *
	 * @return The request string.
	 */
	public static String generateGetXBeeSettingsRequest(boolean format) {
		ArrayList<RCIAttribute> attributes = new ArrayList<RCIAttribute>();
		RCIAttribute target = new RCIAttribute(
				"target",
				null,
				"zigbee");
		attributes.add(target);

		RequestDoCommand request = new RequestDoCommand(attributes);
		request.addGetXBeeSettingsCommand();

		String requestString = new StringBuilder(RCI_REQUEST_HEADER).append(
				request.generateRequest(1)).append(RCI_REQUEST_END).toString();

		if (format)
			return requestString;
		else
			return removeFormat(requestString);
	}

	/**
	 * Generate the set factory defaults string.
	 * 
	 * @param format if true the request is formatted using new lines and tabs,
	 *        false otherwise.
	 *        
	 * @return The request string.
	 */
	public static String generateFactoryDefaultsString(boolean format) {
		// The request carries no groups, only the factory default element built by
		// RequestSetFactoryDefault.
		RequestSetFactoryDefault request = new RequestSetFactoryDefault();

		String requestString = new StringBuilder(RCI_REQUEST_HEADER).append(
				request.generateRequest(1)).append(RCI_REQUEST_END).toString();
		if (format) return requestString;
		
		return removeFormat(requestString);
	}
	
	/**
	 * Generate the reboot string.
	 * 
	 * @return The request string.
	 */
	public static String generateRebootRequest() {
		// No format pass is made here; the header, the reboot command and the end tag contain no
		// line breaks or tabs, so the result is already one line.
		return new StringBuilder(RCI_REQUEST_HEADER).append(
				REBOOT_COMMAND).append(RCI_REQUEST_END).toString();
	}
	
	public static String generateGetNetworkConfigRequest(boolean format) {
		RequestQuerySetting request = new RequestQuerySetting();
		request.addGroup(RCIModels.cloneGroup("boot"));
		String requestString = new StringBuilder(RCI_REQUEST_HEADER).append(
				request.generateRequest(1)).append(RCI_REQUEST_END).toString();
		
		if (format)
			return requestString;
		else
			return removeFormat(requestString);
	}
	
	public static String generateSetNetworkRequest(boolean dhcpEnabled, String ip,
			String subnetMask, String gatewayIp, boolean format) {
		RequestSetSetting request = new RequestSetSetting();
		// The cast throws ClassCastException if cloneGroup("boot") does not return a
		// BootSettingsGroup.
		BootSettingsGroup group = (BootSettingsGroup) RCIModels.cloneGroup("boot");
		
		RCICommand staticIPCommand = group.newCommand("static");
		RCICommand dhcpCommand = group.newCommand("dhcp");
		
		// static and dhcp are always sent together with opposite values. The ip, subnet and
		// gateway settings are added only when not null, and they are added even when DHCP is on.
		if (dhcpEnabled) {
			staticIPCommand.setValue("off");
			dhcpCommand.setValue("on");
		}
		else {
			staticIPCommand.setValue("on");
			dhcpCommand.setValue("off");
		}
		group.addCommand(staticIPCommand);
		group.addCommand(dhcpCommand);

		if (ip != null) {
			RCICommand ipCommand = group.newCommand("ip");
			ipCommand.setValue(ip);
			group.addCommand(ipCommand);
		}

		if (subnetMask != null) {
			RCICommand subnetMaskCommand = group.newCommand("subnet");
			subnetMaskCommand.setValue(subnetMask);
			group.addCommand(subnetMaskCommand);
		}
		
		if (gatewayIp != null) {
			RCICommand gatewayCommand = group.newCommand("gateway");
			gatewayCommand.setValue(gatewayIp);
			group.addCommand(gatewayCommand);
		}
		
		request.addGroup(group);
		
		String requestString = new StringBuilder(RCI_REQUEST_HEADER).append(
				request.generateRequest(1)).append(RCI_REQUEST_END).toString();
		
		if (format)
			return requestString;
		else
			return removeFormat(requestString);
	}
	
	/**
	 * Removes every carriage return, line feed and tab anywhere in the string, including any
	 * inside values such as a script name, path or server, not only those between tags. Spaces are
	 * kept, so an indent made of spaces would survive.
	 */
	private static String removeFormat(String requestString) {
		return requestString.replace("\r", "").replace("\n", "").replace("\t", "");
	}
}
