package com.pelviza.workbench.rci.sci;

import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.model.AbstractRCISCIHandler;
import com.pelviza.workbench.rci.model.DiaDevice;
import com.pelviza.workbench.rci.model.IDigiDevice;
import com.pelviza.workbench.rci.model.IDigiDeviceDiscoverer;
import com.pelviza.workbench.rci.model.MeshElement;
import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.utils.Base64Utils;
import com.pelviza.workbench.rci.utils.FileUtils;
import com.pelviza.workbench.rci.utils.RCIUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * <p>
 * SCIHandler is the class in charge of creating and handling the group 
 * request. The group request can contain all Digi devices or filter by 
 * specified group(s).
 * </p>
 */
public class SCIHandler extends AbstractRCISCIHandler {
	/* SCI Commands */
	public static final String SCI_REQUEST_HEADER = "<sci_request version=\"1.0\">"; // End: </sci_request>
	/**
	 * Each header constant has a matching end constant, and the generators write them in nested
	 * order, so renaming an element means changing both.
	 */
	public static final String SCI_REQUEST_END = "</sci_request>";
	
	public static final String SEND_MESSAGE_HEADER = "<send_message cache=\"false\">"; // End: </send_message>
	public static final String SEND_MESSAGE_END = "</send_message>";
	
	public static final String UPDATE_FIRMWARE_HEADER = "<update_firmware>"; // End: </update_firmware>
	public static final String UPDATE_FIRMWARE_END = "</update_firmware>";

	public static final String TARGETS_HEADER = "<targets>"; // End: </targets>
	public static final String TARGETS_END = "</targets>";

	/* FS Commands */
	public static final String FILE_SYSTEM_HEADER = "<file_system>"; // End: </file_system>
	public static final String FILE_SYSTEM_END = "</file_system>";

	public static final String COMMANDS_HEADER = "<commands>";
	public static final String COMMANDS_END = "</commands>";
	
	public static final int DEFAULT_RCI_TABS = 2;
	
	/** ArrayList representing the device IDs list. */
	private ArrayList<String> deviceIDs = new ArrayList<String>();
	/** ArrayList representing the groups list. */
	private ArrayList<String> groups = new ArrayList<String>();
	
	/** List of the devices found by the SCI response parser. */
	private ArrayList<IDigiDevice> devicesReturned = new ArrayList<IDigiDevice>();
	

	// Constructors.
	/**
	 * Creates a new <b>SCIHandler</b> with the given parameters.
	 * 
	 * @param hostIP The host IP where the request will be sent to.
	 * @param user The host User name for the request.
	 * @param password The host User password.
	 * @param deviceIDs The IDs of the devices which receive the SCI request.
	 * @param groups The groups which receive the SCI request.
	 * 
	 * @see #setDeviceIDs(String[])
	 * @see #setGroups(String[])
	 */
	public SCIHandler(String hostIP, String user, String password, String[] deviceIDs, String[] groups) {
		super(hostIP, user, password);
		// The target rules are these. With no IDs and no groups, the request goes to the single ID
		// "all". Groups are used only when deviceIDs is null, and when deviceIDs is given, groups
		// is ignored even if it is non-null. An empty deviceIDs array leaves both lists empty.
		if (deviceIDs == null && groups == null) {
			this.deviceIDs.add("all");
			return;
		} else if (deviceIDs == null) {
			if (groups != null) {
				for (int i = 0; i < groups.length; i++)
					this.groups.add(groups[i]);
				return;
			}
		} else {
			for (int i = 0; i < deviceIDs.length; i++)
				this.deviceIDs.add(deviceIDs[i]);
		}
	}
	
	// Methods.
	/**
	 * Sets the device IDs of the group.
	 * 
	 * @param deviceIDs The device IDs to set.
	 */
	public void setDeviceIDs(String[] deviceIDs) {
		// Null or empty input is ignored and the current list is kept, so this call cannot clear
		// the targets. A non-empty array replaces them, including an "all" entry set by the
		// constructor.
		if (deviceIDs == null || deviceIDs.length <= 0) return;
		this.deviceIDs.clear();
		for (int i = 0; i < deviceIDs.length; i++) {
			this.deviceIDs.add(deviceIDs[i]);
		}
	}
	
	/**
	 * Sets the groups of the group.
	 * 
	 * @param groups The groups to set.
	 */
	public void setGroups(String[] groups) {
		// This follows the same rule as setDeviceIDs: null or empty input keeps the current
		// groups, and anything else replaces them.
		if (groups == null || groups.length <= 0) return;
		this.groups.clear();
		for (int i = 0; i < groups.length; i++) {
			this.groups.add(groups[i]);
		}
	}
	
	/**
	 * Adds the given device ID to the device ID list.
	 * 
	 * <p>Notice that if the given ID is {@code null} or blank, it will not be added to the list.</p>
	 * 
	 * @param ID The device ID to add to the list.
	 */
	public void addDeviceID(String ID) {
		// The ID is appended, and neither an existing "all" entry nor a duplicate is removed. A
		// handler built with no targets and then given an ID lists both "all" and that ID.
		if (ID == null || ID.trim().equals("")) return;
		deviceIDs.add(ID);
	}
	
	/**
	 * Adds the given group to the groups list.
	 * 
	 * <p>Notice that if the given group is {@code null} or blank, it will not be added
	 * to the list.</p>
	 * 
	 * @param group The group to add to the list.
	 */
	public void addGroup(String group) {
		if (group == null || group.trim().equals("")) return;
		groups.add(group);
	}

	/**
	 * Returns the main device ID (first device in the list).
	 * 
	 * @return The main device ID, or {@code null} if there are no devices on the list.
	 */
	public String getMainDeviceID() {
		// For a handler built with no IDs and no groups, this returns "all".
		if (deviceIDs != null && deviceIDs.size() > 0)
			return deviceIDs.get(0);
		else
			return null;
	}

	@Override
	protected String getURL() {
		return new StringBuilder("https://").append(hostIP).append("/ws/sci").toString();
	}

	/**
	 * Discovers the iDigi Devices that are connected to the system.
	 * 
	 * @param timeout The timeout to close the discoverer in seconds, -1 to use the default of 10.  
	 * 
	 * @return The list of discovered {@code iDigi devices}, {@code null} if there was
	 * 	an error discovering devices (error message available through 
	 *  the <b>errorMessage</b> class attribute).
	 * @see IDigiDevice
	 */
	public ArrayList<IDigiDevice> discoveriDigiDevices(int timeout) {
		// Only -1 maps to the default of 10 seconds. Zero and other negative values go to the
		// discoverer unchanged.
		if (timeout == -1) timeout = 10;
		IDigiDeviceDiscoverer discoverer = new IDigiDeviceDiscoverer(
				getHostIP(), getUser(), getPassword(), timeout);
		ArrayList<IDigiDevice> devices = discoverer.getDevices();
		// A null list means discovery failed. The discoverer's message is copied so that callers
		// read it from this handler.
		if (devices == null) errorMessage = discoverer.getErrorMessage();
		return devices;
	}
	
	/**
	 * Fetches the XML tree for the {@code device_state} object in RCI protocol
	 * and returns them as a list of {@code IDigiDevice} objects.
	 * 
	 * @param timeout The request timeout in seconds.
	 * 
	 * @return The list of {@code IDigiDevices} objects that contain the XML
	 * 		   tree for the {@code device_state} object of those devices who 
	 *         respond to the request, or {@code null} if the request could not 
	 *         be sent.
	 */
	public ArrayList<IDigiDevice> getDeviceState(int timeout) {
		return sendMulticastRequest(generateSCIRequest(RCIUtils.generateGetStateRequest(true)), timeout);
	}
	
	/**
	 * Fetches the XML tree for the {@code device_info} object in RCI protocol
	 * and returns them as a list of {@code IDigiDevice} objects.
	 * 
	 * @param timeout The request timeout in seconds.
	 * 
	 * @return The list of {@code IDigiDevices} objects that contain the XML
	 * 		   tree for the {@code device_info} object of those devices who 
	 *         respond to the request, or {@code null} if the request could not 
	 *         be sent.
	 */
	public ArrayList<IDigiDevice> getDeviceInfoRequest(int timeout) {
		return sendMulticastRequest(generateSCIRequest(RCIUtils.generateGetDeviceInfoRequest(true)), timeout);
	}
	
	/**
	 * Fetches the XML tree for the {@code query_setting} object in RCI protocol
	 * and returns them as a list of {@code IDigiDevice} objects.
	 * 
	 * @param timeout The request timeout in seconds.
	 * 
	 * @return The list of {@code IDigiDevices} objects that contain the XML
	 * 		   tree for the {@code query_setting} object of those devices who 
	 *         respond to the request, or {@code null} if the request could not 
	 *         be sent.
	 */
	public ArrayList<IDigiDevice> getDeviceSettings(int timeout) {
		return sendMulticastRequest(generateSCIRequest(RCIUtils.generateGetSettingsRequest(true)), timeout);
	}
	
	/**
	 * Retrieves the device information (including the device type) of devices listed 
	 * in the SCI section of the request.
	 * 
	 * @param timeout The request timeout, in seconds.
	 * 
	 * @return The list of {@code IDigiDevice} objects of the responding devices, 
	 * 		   or {@code null} if there was an error.
	 */
	public ArrayList<IDigiDevice> getDeviceType(int timeout) {
		// This sends the same device_info request as getDeviceInfoRequest. The two differ only in
		// how their single-device overloads read the answer.
		return sendMulticastRequest(generateSCIRequest(RCIUtils.generateGetDeviceInfoRequest(true)), timeout);
	}
	
	/**
	 * Reboots the devices listed in the SCI section of the group request. The only answers accepted are
	 * error or invalid answers.
	 * 
	 * @param timeout The request timeout, in seconds.
	 * 
	 * @return The list of {@code IDigiDevice} objects of the responding devices, 
	 * 		   or {@code null} if there was an error.
	 */
	public ArrayList<IDigiDevice> rebootDevices(int timeout) {
		return sendMulticastRequest(generateSCIRequest(RCIUtils.generateRebootRequest()), timeout);
	}
	
	/**
	 * Sets the devices to factory default settings (those listed in the SCI request). The only answers 
	 * accepted are error or invalid answers.
	 * 
	 * @param timeOut The request timeout, in seconds.
	 * 
	 * @return An <code>ArrayList</code> containing one {@code IDigiDevice} object 
	 * 		   for each responding device.<br><code>null</code> if there was an error 
	 * 		   sending the request or receiving the response. 
	 */
	public ArrayList<IDigiDevice> setFactoryDefaults(int timeOut) {
		return sendMulticastRequest(generateSCIRequest(RCIUtils.generateFactoryDefaultsString(true)), timeOut);
	}
	
	/**
	 * Updates the devices listed in the SCI section of the request with the given firmware file.
	 * 
	 * @param file The firmware file.
	 * @param timeOut The request timeout, in seconds.
	 * 
	 * @return The list of {@code IDigiDevice} objects of the responding devices, 
	 * 		   or {@code null} if there was an error.
	 */
	public ArrayList<IDigiDevice> updateFirmware(File file, int timeOut) {
		return sendMulticastRequest(generateSCIUpdateFirmwareRequest(RCIUtils.generateUpdateFirmwareDataString(file)), timeOut);
	}
	
	/**
	 * Upload file to devices selected on the SCI list, upload file to /WEB/mesh/fileName then 
	 * Update XBee Firmware with that file and finally remove file from /WEB/mesh/fileName.
	 * 
	 * @param xbeeFirmware the firmware file.
	 * @param timeOut request time out.
	 * 
	 * @return an ArrayList of the IDigiDevices in the SCI, or {@code null} if the upload, 
	 * 		   update or delete failed. 
	 */
	public ArrayList<IDigiDevice> updateXBeeFirmware(File xbeeFirmware, int timeOut) {
		// The steps run in the order upload, update, remove, and each one stops at the first null
		// result. If the update step fails, the uploaded file stays under /WEB/mesh/. On success
		// the list returned comes from the remove request, so the single-device overload checks
		// the delete answer. For example, a file named fw.ebl is removed from /WEB/mesh/fw.ebl.
		ArrayList<IDigiDevice> returned = uploadFile(xbeeFirmware, "/WEB/mesh/" + xbeeFirmware.getName(), timeOut);
		if(returned == null) return null;
		// The update request names the file only by xbeeFirmware.getName(), so it has to run after
		// the upload step.
		returned = sendMulticastRequest(generateSCIRequest(RCIUtils.generateUploadXBeeFirmwareRequest(xbeeFirmware.getName(), true)), timeOut);
		if(returned == null) return null;
		returned = removeFile("/WEB/mesh/" + xbeeFirmware.getName(), timeOut);
		if(returned == null) return null;
		return returned;
	}
	
	// FS protocol methods, falling back to RCI when the FS request fails.
	/**
	 * Get the list of files contained in the indicate directory of the selected devices of the SCI request.
	 * 
	 * @param directory The directory to list.
	 * @param timeOut The request timeout.
	 * @return The list of {@code IDigiDevice} objects of the responding devices, 
	 * 		   or {@code null} if there was an error.
	 */
	public ArrayList<IDigiDevice> getFileList(String directory, int timeOut) {
		ArrayList<IDigiDevice> iDigiDevices = new ArrayList<IDigiDevice>();
		// The file_system request is tried first. Only a null result falls back to the RCI
		// send_message request: a send error, an unparseable answer or an exception. The
		// fallback's result is returned as it is. An FS answer that parses but carries a device
		// error is not retried.
		iDigiDevices = sendMulticastRequest(generateFSSCIRequest(generateListFilesRequest(directory)), timeOut);
		if(iDigiDevices == null) 
			return sendMulticastRequest(generateSCIRequest(RCIUtils.generateListFilesRequest(directory, true)), timeOut);
		return iDigiDevices;
	}
	
	public static String generateListFilesRequest(String dir) {
		String 	firmwareString = "<commands>";
		/* No directory given. */
		if (dir == null) 
			return firmwareString + "<ls path=\"/WEB/python\" hash=\"any\"/></commands>";
		/* Setting all request parameters. */
		else
			firmwareString += "<ls path=\"" + RCIAttribute.escapeXml(dir) + "\" hash=\"any\"/>"
					+ "</commands>";
		return firmwareString;
	}

	public ArrayList<IDigiDevice> uploadFile(File file, String remotePath, int timeOut) {
		ArrayList<IDigiDevice> iDigiDevices = new ArrayList<IDigiDevice>();
		// This follows the same FS-first rule as getFileList. Both the FS and the RCI form carry
		// the whole file in the request.
		String putFileRequest = generatePutFileRequest(file, remotePath);
		if (putFileRequest == null) {
			errorMessage = "Could not read file " + file.getName();
			return null;
		}
		iDigiDevices = sendMulticastRequest(generateFSSCIRequest(putFileRequest), timeOut);
		if(iDigiDevices == null) 
			return sendMulticastRequest(generateSCIRequest(RCIUtils.generateUploadFileRequest(file, remotePath, true)), timeOut);
		return iDigiDevices;
	}
	
	public static String generatePutFileRequest(File file, String remotePath) {
		byte[] data;
		try {
			// The whole file is read into memory and Base64 encoded into the data element, which
			// takes about four characters for every three bytes. A 3000-byte file becomes 4000
			// characters before the XML wrapping.
			data = FileUtils.getByteArrayFromFile(file);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		String 	firmwareString = "<commands>";
		/* Setting all request parameters. */
		firmwareString += "<put_file path=\"" + RCIAttribute.escapeXml(remotePath) +  "\">"
						+ "<data>" 
						+ Base64Utils.encodeBytes(data) 
						+ "</data></put_file>"  
						+ "</commands>";
		return firmwareString;
	}

	public ArrayList<IDigiDevice> getFile(String filePath, int timeOut) {
		ArrayList<IDigiDevice> iDigiDevices = new ArrayList<IDigiDevice>();
		// This follows the same FS-first rule as getFileList, with a get_file command as the first
		// try.
		iDigiDevices = sendMulticastRequest(generateFSSCIRequest(generateGetFileRequest(filePath)), timeOut);
		if(iDigiDevices == null) return sendMulticastRequest(generateSCIRequest(RCIUtils.generateGetFileRequest(filePath, true)), timeOut);
		return iDigiDevices;
	}
	
	public static String generateGetFileRequest(String filePath) {
		String 	firmwareString = "<commands>";
		firmwareString += "<get_file path=\"" + RCIAttribute.escapeXml(filePath) +  "\"/>"  
					    + "</commands>";
		return firmwareString;
	}
	
	public ArrayList<IDigiDevice> removeFile(String filePath, int timeOut) {
		ArrayList<IDigiDevice> iDigiDevices = new ArrayList<IDigiDevice>();
		// This follows the same FS-first rule as getFileList, with an rm command as the first try.
		iDigiDevices = sendMulticastRequest(generateFSSCIRequest(generateRemoveFileRequest(filePath)), timeOut);
		if(iDigiDevices == null) return sendMulticastRequest(generateSCIRequest(RCIUtils.generateRemoveFileRequest(filePath, true)), timeOut);
		return iDigiDevices;
	}

	public static String generateRemoveFileRequest(String filePath) {
		String 	firmwareString = "<commands>";
		firmwareString += "<rm path=\"" + RCIAttribute.escapeXml(filePath) +  "\"/>"  
					    + "</commands>";
		return firmwareString;
	}
	
	/**
	 * Returns the Python auto start script stored in the selected devices of the SCI request 
	 * in the given <b>index</b>.
	 * 
	 * @param index The auto start command position.
	 * @param timeOut request timeout.
	 * 
	 * @return the auto start script stored in the Digi devices, contained in an array list  
	 * 		   in which each element corresponds to a response of selected device in the SCI request. 
	 * 		   null if there was an error retrieving auto start script.
	 */
	public ArrayList<IDigiDevice> getAutoStartScript(int index, int timeOut) {
		return sendMulticastRequest(generateSCIRequest(RCIUtils.generateGetAutoStartScriptRequest(index, true)), timeOut);
	}
	
	/**
	 * Returns the auto start transport protocol command (BT, XBee...) stored in the selected 
	 * devices in the SCI request of the given <b>index</b>.
	 * 
	 * @param index The auto start command position.
	 * @param timeOut request timeout.
	 * 
	 * @return the auto start script stored in the Digi devices, contained in an array list  
	 * 		   in which each element corresponds to a response of selected device in the SCI request. 
	 * 		   Null if there was an error retrieving auto start command.
	 */
	public ArrayList<IDigiDevice> getAutoStartTransPortScript(int index, int timeOut) {
		return sendMulticastRequest(generateSCIRequest(RCIUtils.generateGetAutoStartTransPortScriptRequest(index, true)), timeOut);
	}
	
	/**
	 * Sets the enable field to the selected Python auto start script of the SCI request in an
	 * specific state (enabled/disabled).
	 * 
	 * @param index The auto start command position.
	 * @param enable The enable state of the auto start script.
	 * @param timeOut request timeout.
	 * 
	 * @return The list of {@code IDigiDevice} objects of the responding devices, 
	 * 		   or {@code null} if there was an error.
	 */
	public ArrayList<IDigiDevice> enableAutostartPythonScript(int index, boolean enable, int timeOut) {
		return sendMulticastRequest(generateSCIRequest(RCIUtils.generateEnableScriptRequest(index, enable, true)), timeOut);
	}
	
	/**
	 * Sets the enable field to the selected Transport Port auto start script (BT, XBee...) of the 
	 * SCI request in an specific state (enabled/disabled).
	 * 
	 * @param index The auto start command position.
	 * @param enable The enable state of the Transport Port auto start command.
	 * @param timeOut request timeout.
	 * 
	 * @return The list of {@code IDigiDevice} objects of the responding devices, 
	 * 		   or {@code null} if there was an error.
	 */
	public ArrayList<IDigiDevice> enableAutostartPythonTransPortScript(int index, boolean enable, int timeOut) {
		return sendMulticastRequest(generateSCIRequest(RCIUtils.generateEnableScriptTransPortRequest(index, enable, true)), timeOut);
	}
	
	/**
	 * Sets a new auto start script in the list of auto started scripts of the selected devices of the 
	 * SCI request.
	 * 
	 * @param index The auto start script index.
	 * @param enable The enable state of the auto start script.
	 * @param command The command to set.
	 * @param onExit Execute this script when the script exit.
	 * @param timeOut request timeout.
	 * 
	 * @return The list of {@code IDigiDevice} objects of the responding devices, 
	 * 		   or {@code null} if there was an error.
	 */
	public ArrayList<IDigiDevice> setAutoStartScript(int index, boolean enable, String command, String onExit, int timeOut) {
		return sendMulticastRequest(generateSCIRequest(RCIUtils.generateSetAutoStartScriptRequest(index, enable, command, onExit, true)), timeOut);
	}
	
	/**
	 * Sets a new auto start transport port protocol command (BT, XBee...) in the list of auto 
	 * started commands of the selected devices in the SCI request.
	 * 
	 * @param index The auto start command index.
	 * @param enable The enable state of the auto start command.
	 * @param command The transport protocol command to set with the URL.
	 * @param onExit Not used by this request.
	 * @param timeOut request timeout.
	 * 
	 * @return The list of {@code IDigiDevice} objects of the responding devices, 
	 * 		   or {@code null} if there was an error.
	 */
	public ArrayList<IDigiDevice> setAutoStartTransPortScript(int index, boolean enable, String command, String onExit, int timeOut) {
		// onExit is accepted for symmetry with setAutoStartScript but is not passed to the
		// generator.
		return sendMulticastRequest(generateSCIRequest(RCIUtils.generateSetAutoStartTransPortScriptRequest(index, enable, command, true)), timeOut);
	}
	
	/**
	 * Fetches the XML tree for the {@code configure_idigi_connection} object in 
	 * RCI protocol and returns them as a list of {@code IDigiDevice} objects.
	 * 
	 * @param timeout The request timeout in seconds.
	 * 
	 * @return The list of {@code IDigiDevices} objects that contain the XML
	 * 		   tree for the {@code configure_idigi_connection} object of those 
	 * 		   devices who respond to the request, or {@code null} if the 
	 * 		   request could not be performed.
	 */
	public ArrayList<IDigiDevice> getiDigiConfiguration(int timeout) {
		return sendMulticastRequest(generateSCIRequest(
				RCIUtils.generateGetiDigiConfigRequest(true)), timeout);
	}
	
	/**
	 * Fetches the XML tree for the {@code loopback_config} object in 
	 * RCI protocol and returns them as a list of {@code IDigiDevice} objects.
	 * 
	 * @param timeout The request timeout in seconds.
	 * 
	 * @return The list of {@code IDigiDevices} objects that contain the XML
	 * 		   tree for the {@code loopback_config} object of those 
	 * 		   devices who respond to the request, or {@code null} if the 
	 * 		   request could not be performed.
	 */
	public ArrayList<IDigiDevice> getNetworkConfiguration(int timeout) {
		return sendMulticastRequest(generateSCIRequest(
				RCIUtils.generateGetNetworkConfigRequest(true)), timeout);
	}
	
	/**
	 * Sends the request to configure the network parameters in all devices
	 * and returns the result of the operation.
	 * 
	 * @param dhcpEnabled {@code true} to enable DHCP, {@code false} otherwise.
	 * @param ip The IP address.
	 * @param subnetMask The subnet mask.
	 * @param gatewayIp The gateway IP address.
	 * @param timeout The request timeout in seconds.
	 * 
	 * @return The list of {@code IDigiDevice} objects of the responding devices, 
	 * 		   or {@code null} if there was an error.
	 */
	public ArrayList<IDigiDevice> setNetworkConfiguration(boolean dhcpEnabled, String ip, String subnetMask, String gatewayIp, int timeout) {
		return sendMulticastRequest(generateSCIRequest(
				RCIUtils.generateSetNetworkRequest(dhcpEnabled, ip, subnetMask, gatewayIp, true)), timeout);
	}
	
	/**
	 * Sends the request to configure the iDigi parameters in all devices
	 * and returns the result of the operation.
	 * 
	 * @param enabled {@code true} to enable it, {@code false} otherwise.
	 * @param server The server.
	 * @param connectionType The connection type.
	 * @param reconnectTimeout The reconnection timeout in seconds.
	 * @param index The zone index.
	 * @param timeout The request timeout in seconds.
	 * 
	 * @return The list of {@code IDigiDevice} objects of the responding devices, 
	 * 		   or {@code null} if there was an error.
	 */
	public ArrayList<IDigiDevice> setiDigiConfiguration(boolean enabled, String server, String connectionType, 
			int reconnectTimeout, int index, int timeout) {
		return sendMulticastRequest(generateSCIRequest(
				RCIUtils.generateSetiDigiConfigRequest(enabled, server, connectionType, 
						reconnectTimeout, index, true)), timeout);
	}
	
	/**
	 * Executes the <b>channel_dump</b> command in the devices which match the
	 * specified device ID list.
	 * 
	 * @param diaTarget The target of the operation.
	 * @param timeOut The request timeout.
	 * 
	 * @return The list of {@code IDigiDevice} objects of the responding devices, 
	 * 		   {@code null} if there was an error.
	 */
	public ArrayList<IDigiDevice> channelDump(String diaTarget, int timeOut) {
		return sendMulticastRequest(generateSCIRequest(
				RCIUtils.generateChannelDumpRequest(diaTarget, true)), timeOut);
	}
	
	public ArrayList<IDigiDevice> discoverXBeeDevices(String start, String size, String option, int timeOut) {
		return sendMulticastRequest(generateSCIRequest(
				RCIUtils.generateXBeeDiscoverRequest(start, size, option, true)), timeOut);
	}
	
	// Private methods.
	/**
	 * Sends the SCI multicast request and parses the server's answer.
	 * 
	 * @param request The request to send.
	 * @param timeOut The request timeout, in seconds.
	 * 
	 * @return The list of {@code IDigiDevice} objects found in the response, 
	 * 		   or {@code null} if there was an error. 
	 */
	private ArrayList<IDigiDevice> sendMulticastRequest(String request, int timeOut) {
		try {
			
			String answer = sendRequest(request, timeOut);
			
			// The base-class error flag decides failure here, not a null answer, and errorMessage
			// is not touched on this path.
			if (error) return null;
			
			SCIResponseParser parser = new SCIResponseParser(answer);
			if (parser.startParsing()) {
				// devicesReturned is a field, so each successful call replaces it and the caller
				// receives the list object the handler holds. When parsing fails, the previous
				// list stays in the field while null is returned.
				devicesReturned = parser.getDevicesFound();
			} else {
				errorMessage = parser.getError();
				return null;
			}
		} catch (Exception e) {
			// Any exception, including one from the parser, ends as null with only a stack trace
			// printed. errorMessage is not updated on this path.
			e.printStackTrace();
			return null;
		}
		return devicesReturned;
	}
	
	// Single-response request methods.
	/**
	 * Fetches the XML tree for the {@code device_state} object in RCI protocol
	 * and returns them as a {@code String} object.
	 * 
	 * @param timeout The request timeout in seconds.
	 * @param deviceID The ID of the device to send the request.
	 * 
	 * @return The {@code String} containing the XML tree for the {@code device_state}
	 * 		   object of the given device, or {@code null} if there was an error.
	 */
	public String getDeviceStateString(int timeout, String deviceID) {
		// The handler's target lists are swapped, not copied. For the length of the call,
		// deviceIDs holds only the given ID and groups is null, so generateSCIRequest writes one
		// device line and skips the group loop. For example, with targets [a, b] and group [g],
		// the request goes to deviceID alone, and the same list objects for [a, b] and [g] are put
		// back afterwards. Every single-device method below follows this pattern.
		ArrayList<String> backupIDs = deviceIDs;
		ArrayList<String> backupGroups = groups;
		
		groups = null;
		deviceIDs= new ArrayList<String>();;
		deviceIDs.add(deviceID);
		String answer = null;
		
		try {
			answer = sendRequest(generateSCIRequest(
					RCIUtils.generateGetStateRequest(true)), timeout);
		} catch (Exception e) {}
		
		// The fields are restored before errorMessage is built and before any return, so no
		// outcome leaves the handler aimed at one device.
		deviceIDs = backupIDs;
		groups = backupGroups;
		
		// sendRequest is called directly, so the raw SCI answer is returned without parsing. An
		// exception leaves answer null and only this prefix marks it.
		if (answer == null)
			errorMessage = "Error reading device state > " + errorMessage;
		
		return answer;
	}

	/**
	 * Fetches the XML tree for the {@code device_state} object in RCI protocol
	 * and returns the response groups of the given device.
	 * 
	 * @param timeout The request timeout in seconds.
	 * @param deviceID The ID of the device to send the request.
	 * 
	 * @return The response groups for the {@code device_state} object of the 
	 *         device, or {@code null} if the request could not be sent.
	 */
	public Hashtable<String, AbstractRCICommandGroup> getDeviceState(int timeout, String deviceID) {
		ArrayList<String> backupIDs = deviceIDs;
		ArrayList<String> backupGroups = groups;
		
		groups = null;
		deviceIDs = new ArrayList<String>();;
		deviceIDs.add(deviceID);

		ArrayList<IDigiDevice> returned = getDeviceState(timeout);
		
		deviceIDs = backupIDs;
		groups = backupGroups;
		
		if (returned == null) {
			errorMessage = "Error reading device state > " + errorMessage;
			return null;
		}
		
		// With a single target, the first entry of the list is that device's answer. A missing
		// parser result only records errorMessage, and the response groups are still returned, so
		// a non-null result does not prove success.
		if (returned.get(0).getParserResult() == null)
			errorMessage = "Error reading device state > " + returned.get(0).getErrorMessage();
		
		return returned.get(0).getResponseGroups();
	}
	
	/**
	 * Fetches the XML tree for the {@code query_setting} object in RCI protocol
	 * and returns them as a {@code String} object.
	 * 
	 * @param timeout The request timeout in seconds.
	 * @param deviceID The ID of the device to send the request.
	 * 
	 * @return The {@code String} containing the XML tree for the {@code query_setting}
	 * 		   object of the given device, or {@code null} if there was an error.
	 */
	public String getDeviceSettingsString(int timeout, String deviceID) {
		ArrayList<String> backupIDs = deviceIDs;
		ArrayList<String> backupGroups = groups;
		
		groups = null;
		deviceIDs = new ArrayList<String>();;
		deviceIDs.add(deviceID);
		String answer = null;

		try {
			answer = sendRequest(generateSCIRequest(
					RCIUtils.generateGetSettingsRequest(true)), timeout);
		} catch (Exception e) {}
		
		deviceIDs = backupIDs;
		groups = backupGroups;

		// As in getDeviceStateString, the raw answer is returned unparsed, and an exception leaves
		// answer null.
		if (answer == null) 
			errorMessage = "Error reading device settings > " + errorMessage;
		
		return answer;
	}
	
	/**
	 * Fetches the XML tree for the {@code query_setting} object in RCI protocol
	 * and returns the response groups of the given device.
	 * 
	 * @param timeout The request timeout in seconds.
	 * @param deviceID The ID of the device to send the request.
	 * 
	 * @return The response groups for the {@code query_setting} object of the 
	 *         device, or {@code null} if the request could not be sent.
	 */
	public Hashtable<String, AbstractRCICommandGroup> getDeviceSettings(int timeout, String deviceID) {
		ArrayList<String> backupIDs = deviceIDs;
		ArrayList<String> backupGroups = groups;
		
		groups = null;
		deviceIDs = new ArrayList<String>();;
		deviceIDs.add(deviceID);

		ArrayList<IDigiDevice> returned = getDeviceSettings(timeout);
		
		deviceIDs = backupIDs;
		groups = backupGroups;

		if (returned == null) {
			errorMessage = "Error reading device settings > " + errorMessage;
			return null;
		}
		
		// As in getDeviceState, a missing parser result records errorMessage but the response
		// groups are still returned.
		if (returned.get(0).getParserResult() == null)
			errorMessage = "Error reading device settings > " + returned.get(0).getErrorMessage();

		return returned.get(0).getResponseGroups();
	}
	
	/**
	 * Fetches the XML tree for the {@code device_info} object in RCI protocol
	 * and returns the response groups of the given device.
	 * 
	 * @param timeout The request timeout in seconds.
	 * @param deviceID The ID of the device to send the request.
	 * 
	 * @return The response groups for the {@code device_info} object of the 
	 *         device, or {@code null} if the request could not be sent.
	 */
	public Hashtable<String, AbstractRCICommandGroup> getDeviceInfoRequest(int timeout, String deviceID) {
		ArrayList<String> backupIDs = deviceIDs;
		ArrayList<String> backupGroups = groups;
		
		groups = null;
		deviceIDs = new ArrayList<String>();;
		deviceIDs.add(deviceID);
		
		ArrayList<IDigiDevice> returned = getDeviceInfoRequest(timeout);
		
		deviceIDs = backupIDs;
		groups = backupGroups;
		
		if (returned == null) {
			errorMessage = "Error reading device info > " + errorMessage;
			return null;
		}
		
		// As in getDeviceState, a missing parser result records errorMessage but the response
		// groups are still returned.
		if (returned.get(0).getParserResult() == null)
			errorMessage = "Error reading device info > " + returned.get(0).getErrorMessage();

		return returned.get(0).getResponseGroups();
	}
	
	/**
	 * Retrieves the device type of the given device.
	 * 
	 * @param timeout The request timeout, in seconds.
	 * @param deviceID The ID of the device to send the request.
	 * 
	 * @return The product of the device, or {@code null} if there was an error.
	 */
	public String getDeviceType(int timeout, String deviceID) {
		ArrayList<String> backupIDs = deviceIDs;
		ArrayList<String> backupGroups = this.groups;
		
		this.groups = null;
		deviceIDs = new ArrayList<String>();;
		deviceIDs.add(deviceID);
		
		ArrayList<IDigiDevice> returned = getDeviceType(timeout);
		
		deviceIDs = backupIDs;
		this.groups = backupGroups;
		
		if (returned == null) {
			errorMessage = "Error reading device information > " + errorMessage;
			return null;
		}
		
		// The product entry of the device_info group is read as the device type. A missing group
		// or entry at any level gives the same not-found error.
		if (!returned.get(0).parseSCIAnswer()) {
			errorMessage = "Error reading device information > " + returned.get(0).getErrorMessage();
			return null;
		}
		
		Hashtable<String, AbstractRCICommandGroup> groups = returned.get(0).getResponseGroups();
		if(groups != null && groups.size() > 0 && groups.containsKey("device_info") 
				&& groups.get("device_info").getCommand("product") != null)
			return groups.get("device_info").getCommand("product").getValue();
		errorMessage = "Error reading device information > Devite type not found on SCI";
		return null;
	}
	
	/**
	 * Reboots the given device. The only answers accepted are error or invalid answers.
	 * 
	 * @param timeOut The request timeout, in seconds.
	 * @param deviceID The ID of the device to send the request.
	 * 
	 * @return {@code false} if the device answered with an error, {@code true} otherwise.
	 */
	public boolean rebootDevice(int timeOut, String deviceID) {
		ArrayList<String> backupIDs = deviceIDs;
		ArrayList<String> backupGroups = groups;

		groups = null;
		deviceIDs= new ArrayList<String>();;
		deviceIDs.add(deviceID);
		
		ArrayList<IDigiDevice> returned = rebootDevices(timeOut);
		
		deviceIDs = backupIDs;
		groups = backupGroups;
		
		// A request that fails to send or to parse, or an answer that parseSCIAnswer rejects,
		// yields false with errorMessage recorded.
		if (returned == null) {
			errorMessage = "Error rebooting device > " + errorMessage;
			return false;
		}
		
		if (!returned.get(0).parseSCIAnswer()) {
			errorMessage = "Error rebooting device > " + returned.get(0).getErrorMessage();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Sets the given device to factory default settings. The only answers 
	 * accepted are error or invalid answers.
	 * 
	 * @param timeOut The request timeout, in seconds.
	 * @param deviceID The ID of the device to send the request.
	 * 
	 * @return {@code true} if the operation was performed successfully, 
	 * 		   {@code false} otherwise. 
	 */
	public boolean setFactoryDefaults(int timeOut, String deviceID) {
		ArrayList<String> backupIDs = deviceIDs;
		ArrayList<String> backupGroups = groups;

		groups = null;
		deviceIDs= new ArrayList<String>();;
		deviceIDs.add(deviceID);
		
		ArrayList<IDigiDevice> returned = setFactoryDefaults(timeOut);
		
		deviceIDs = backupIDs;
		groups = backupGroups;
		
		if (returned == null) {
			errorMessage = "Error reseting to Factory Defaults > " + errorMessage;
			return false;
		}
		
		if (!returned.get(0).parseSCIAnswer()) {
			errorMessage = "Error reseting to Factory Defaults > " + returned.get(0).getErrorMessage();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Updates the given device with the given firmware file.
	 * 
	 * @param file The firmware file.
	 * @param timeOut The request timeout, in seconds.
	 * @param deviceID The ID of the device to send the request.
	 * 
	 * @return {@code true} if the operation was performed successfully, 
	 * 		   {@code false} otherwise.
	 */
	public boolean updateFirmware(File file, int timeOut, String deviceID) {

		ArrayList<String> backupIDs = deviceIDs;
		ArrayList<String> backupGroups = groups;
		groups = null;
		deviceIDs = new ArrayList<String>();
		deviceIDs.add(deviceID);

		ArrayList<IDigiDevice> returned = updateFirmware(file, timeOut);
		
		deviceIDs = backupIDs;
		groups = backupGroups;
		
		if (returned == null) {
			errorMessage = "Error updating device firmware > " + errorMessage;
			return false;
		}

		if (!returned.get(0).parseSCIAnswer()) {
			errorMessage = "Error updating device firmware > " + returned.get(0).getErrorMessage();
			return false;
		}

		return true;
	}
	
	/**
	 * Updates the XBee device tree with the given firmware file.
	 * 
	 * @param xbeeFirmware The XBee firmware file.
	 * @param timeOut The request timeout.
	 * @param deviceID The ID of the device to send the request.
	 * 
	 * @return {@code true} if the operation was performed successfully, 
	 * 		   {@code false} otherwise.
	 */
	public boolean updateXBeeFirmware(File xbeeFirmware, int timeOut, String deviceID) {
		ArrayList<String> backupIDs = deviceIDs;
		ArrayList<String> backupGroups = groups;
		groups = null;
		deviceIDs = new ArrayList<String>();
		deviceIDs.add(deviceID);
		
		ArrayList<IDigiDevice> returned = updateXBeeFirmware(xbeeFirmware, timeOut);
		
		deviceIDs = backupIDs;
		groups = backupGroups;
		
		if (returned == null) {
			errorMessage = "Error updating XBee firmware > " + errorMessage;
			return false;
		}

		if (!returned.get(0).parseSCIAnswer()) {
			errorMessage = "Error updating XBee firmware > " + returned.get(0).getErrorMessage();
			return false;
		}

		return true;
	}
	
	/**
	 * Get the list of files contained in the indicate directory of the given device.
	 * 
	 * @return The hash map of list of files contained in the indicate directory of the given device,
	 * or {@code null} if there was an error receiving the files list.
	 */
	public HashMap<String, Object> getFileList(String directory, int timeOut, String deviceID) {
		
		ArrayList<String> backupIDs = deviceIDs;
		ArrayList<String> backupGroups = groups;
		groups = null;
		deviceIDs = new ArrayList<String>();
		deviceIDs.add(deviceID);
		
		ArrayList<IDigiDevice> returned = getFileList(directory, timeOut);
		
		deviceIDs = backupIDs;
		groups = backupGroups;

		if (returned == null) {
			errorMessage = "Error retrieving device ' " + directory + "' file list from > " + errorMessage;
			return null;
		}
		
		if (returned.get(0).getParserResult() == null)
			errorMessage = "Error retrieving device ' " + directory + "' file list from > " 
							+ returned.get(0).getErrorMessage();

		// This is an unchecked cast of the parser result. A null result returns null, with
		// errorMessage already set above.
		return (HashMap<String, Object>)returned.get(0).getParserResult();
	}
	
	public boolean uploadFile(File file, String remotePath, int timeOut, String deviceID) {
		
		ArrayList<String> backupIDs = deviceIDs;
		ArrayList<String> backupGroups = groups;
		groups = null;
		deviceIDs = new ArrayList<String>();
		deviceIDs.add(deviceID);
		
		ArrayList<IDigiDevice> returned = uploadFile(file, remotePath, timeOut);
		
		deviceIDs = backupIDs;
		groups = backupGroups;

		if (returned == null) {
			errorMessage = "Error uploading file " + file.getName()+  " > " + errorMessage;
			return false;
		}
		
		if (!returned.get(0).parseSCIAnswer()) {
			errorMessage = "Error uploading file " + file.getName()+  " > " + returned.get(0).getErrorMessage();
			return false;
		}
		
		return true;
	}
	
	public boolean getFile(String filePath, File destFile, int timeOut, String deviceID) {
		
		ArrayList<String> backupIDs = deviceIDs;
		ArrayList<String> backupGroups = groups;
		groups = null;
		deviceIDs = new ArrayList<String>();
		deviceIDs.add(deviceID);
		
		ArrayList<IDigiDevice> returned = getFile(filePath, timeOut);
		
		deviceIDs = backupIDs;
		groups = backupGroups;

		if (returned == null) {
			errorMessage = "Error downloading file \"" + filePath + "\" > " + errorMessage;
			return false;
		}
		
		// The parser result is taken as the raw file bytes. The device's own error message is
		// appended only when it is non-empty, after the errorMessage prefix.
		if(!createFileFromByteArray(destFile, (byte[])returned.get(0).getParserResult())) {
			errorMessage = "Error downloading file \"" + filePath + "\" > " +  errorMessage;
			String deviceErrorMessage = returned.get(0).getErrorMessage();
			if(deviceErrorMessage != null && deviceErrorMessage.length() > 0)
				errorMessage += " > " + deviceErrorMessage;
			return false;
		}
		
		return true;
	}

	public boolean removeFile(String filePath, int timeOut, String deviceID) {
		
		ArrayList<String> backupIDs = deviceIDs;
		ArrayList<String> backupGroups = groups;
		groups = null;
		deviceIDs = new ArrayList<String>();
		deviceIDs.add(deviceID);
		
		ArrayList<IDigiDevice> returned = removeFile(filePath, timeOut);
		
		deviceIDs = backupIDs;
		groups = backupGroups;

		if (returned == null) {
			errorMessage = "Error deleting file \"" + filePath + "\" > " + errorMessage;
			return false;
		}
		
		if (!returned.get(0).parseSCIAnswer()) {
			errorMessage = "Error deleting file \"" + filePath + "\" > " + returned.get(0).getErrorMessage();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns the Python auto start script stored in the given device at the given <b>index</b>.
	 * 
	 * @param index The auto start command position.
	 * @param timeOut request timeout.
	 * @param deviceID The ID of the device to send the request.
	 * 
	 * @return the auto start script command stored in the device, or null if there was an 
	 * 		   error retrieving it.
	 */
	public String getAutoStartScript(int index, int timeOut, String deviceID) {
		ArrayList<String> backupIDs = deviceIDs;
		ArrayList<String> backupGroups = this.groups;
		this.groups = null;
		deviceIDs = new ArrayList<String>();
		deviceIDs.add(deviceID);
		
		ArrayList<IDigiDevice> returned = getAutoStartScript(index, timeOut);
		
		deviceIDs = backupIDs;
		this.groups = backupGroups;

		if (returned == null) {
			errorMessage = "Error reading Python auto start script at " + index + " > " + errorMessage;
			return null;
		}
		
		if (!returned.get(0).parseSCIAnswer()) {
			errorMessage = "Error reading Python auto start script at " + index + " > " + returned.get(0).getErrorMessage();
			return null;
		}
		
		Hashtable<String, AbstractRCICommandGroup> groups = returned.get(0).getResponseGroups();
		// Only the command entry of the python group is read, keyed as the request named it
		// (python index="1", or python for index 0). A missing group or entry gives the not-found
		// error.
		String pyKey = index != 0 ? "python index=\"" + index + "\"" : "python";
		if(groups != null && groups.size() > 0 && groups.containsKey(pyKey)
				&& groups.get(pyKey).getCommand("command") != null)
			return groups.get(pyKey).getCommand("command").getValue();
		errorMessage = "Error reading Python auto start script at " + index + " > Could not find specified python index.";
		return null;
	}
	
	/**
	 * Returns the auto start transport protocol command (BT, XBee...) stored in the given 
	 * device at the given <b>index</b>.
	 * 
	 * @param index The auto start command position.
	 * @param timeOut request timeout.
	 * @param deviceID The ID of the device to send the request.
	 * 
	 * @return the auto start command stored in the device, or null if there was an error 
	 * 		   retrieving it.
	 */
	public String getAutoStartTransPortScript(int index, int timeOut, String deviceID) {
		ArrayList<String> backupIDs = deviceIDs;
		ArrayList<String> backupGroups = this.groups;
		this.groups = null;
		deviceIDs = new ArrayList<String>();
		deviceIDs.add(deviceID);
		
		ArrayList<IDigiDevice> returned = getAutoStartTransPortScript(index, timeOut);
		
		deviceIDs = backupIDs;
		this.groups = backupGroups;

		if (returned == null) {
			errorMessage = "Error reading auto start command at " + index + " > " + errorMessage;
			return null;
		}
		
		if (!returned.get(0).parseSCIAnswer()) {
			errorMessage = "Error reading auto command script at " + index + " > " + returned.get(0).getErrorMessage();
			return null;
		}
		
		Hashtable<String, AbstractRCICommandGroup> groups = returned.get(0).getResponseGroups();
		if(groups != null && groups.size() > 0) {
			// Two answer shapes are read. The first is a group keyed with the index attribute, for
			// example autocmd index="3", that holds a plain command entry. The second is one
			// autocmd group that holds numbered entries, for example command_3. In the numbered
			// shape the count starts at 1, so index 0 is read as command_1.
			AbstractRCICommandGroup group = groups.get("autocmd index=\"" + index + "\"");
			if(group != null && group.getCommand("command") != null)
				return group.getCommand("command").getValue();
			else {
				group = groups.get("autocmd");
				// index is reassigned here, so when index 0 was requested the error message below
				// reports 1.
				if(index == 0) index = 1;
				if(group != null && group.getCommand("command_" + index) != null)
					return group.getCommand("command_" + index).getValue();
			}
		}
		errorMessage = "Error reading auto start command at " + index + " > Could not find specified command index.";
		return null;
	}
	
	/**
	 * Returns the state field of the selected Python auto start script of the given device 
	 * at the given <b>index</b>.
	 * 
	 * @param index The auto start command position.
	 * @param timeOut request timeout.
	 * @param deviceID The ID of the device to send the request.
	 * 
	 * @return the state value of the script in the given index, or null if there was an error.
	 */
	public String getPythonAutostartEnabled(int index, int timeOut, String deviceID) {
		ArrayList<String> backupIDs = deviceIDs;
		ArrayList<String> backupGroups = this.groups;
		this.groups = null;
		deviceIDs = new ArrayList<String>();
		deviceIDs.add(deviceID);
		
		// This reuses the auto start script request of getAutoStartScript and reads the state
		// entry of the python group instead of the command entry.
		ArrayList<IDigiDevice> returned = getAutoStartScript(index, timeOut);
		
		deviceIDs = backupIDs;
		this.groups = backupGroups;

		if (returned == null) {
			errorMessage = "Error reading Python auto start script status at " + index + " > " + errorMessage;
			return null;
		}
		
		if (!returned.get(0).parseSCIAnswer()) {
			errorMessage = "Error reading Python auto start script status at " + index + " > " + returned.get(0).getErrorMessage();
			return null;
		}
		
		Hashtable<String, AbstractRCICommandGroup> groups = returned.get(0).getResponseGroups();
		String pyKey = index != 0 ? "python index=\"" + index + "\"" : "python";
		if(groups != null && groups.size() > 0 && groups.containsKey(pyKey)
				&& groups.get(pyKey).getCommand("state") != null)
			return groups.get(pyKey).getCommand("state").getValue();
		errorMessage = "Error reading Python auto start script status at " + index + " > Could not find specified python index.";
		return null;
	}
	
	/**
	 * Reads the Transport Port auto start command (BT, XBee...) of the given device at the 
	 * given <b>index</b>.
	 * 
	 * @param index The auto start command position.
	 * @param timeOut request timeout.
	 * @param deviceID The ID of the device to send the request.
	 * 
	 * @return the command value found at the given index, or null if there was an error.
	 */
	public String getPythonAutostartTransportEnabled(int index, int timeOut, String deviceID) {
		ArrayList<String> backupIDs = deviceIDs;
		ArrayList<String> backupGroups = this.groups;
		this.groups = null;
		deviceIDs = new ArrayList<String>();
		deviceIDs.add(deviceID);
		
		ArrayList<IDigiDevice> returned = getAutoStartTransPortScript(index, timeOut);
		
		deviceIDs = backupIDs;
		this.groups = backupGroups;

		if (returned == null) {
			errorMessage = "Error reading auto start command status at " + index + " > " + errorMessage;
			return null;
		}
		
		if (!returned.get(0).parseSCIAnswer()) {
			errorMessage = "Error reading auto start command status at " + index + " > " + returned.get(0).getErrorMessage();
			return null;
		}
		
		Hashtable<String, AbstractRCICommandGroup> groups = returned.get(0).getResponseGroups();
		if(groups != null && groups.size() > 0) {
			// This is the same lookup as in getAutoStartTransPortScript: the indexed autocmd group
			// first, then the numbered command entries of the plain autocmd group, with 0 read as
			// 1. The value returned is the command text, not a separate state entry.
			AbstractRCICommandGroup group = groups.get("autocmd index=\"" + index + "\"");
			if(group != null && group.getCommand("command") != null)
				return group.getCommand("command").getValue();
			else {
				group = groups.get("autocmd");
				if(index == 0) index = 1;
				if(group != null && group.getCommand("command_" + index) != null)
					return group.getCommand("command_" + index).getValue();
			}
		}
		errorMessage = "Error reading auto start command status at " + index + " > Could not find specified auto command index.";
		return null;
	}
	
	/**
	 * Sets the enable field to the selected Python auto start script of the given device in an
	 * specific state (enabled/disabled).
	 * 
	 * @param index The auto start command position.
	 * @param enable The enable state of the auto start script.
	 * @param timeout request timeout.
	 * @param deviceID The ID of the device to send the request.
	 * 
	 * @return <b>true</b> if the enabled state was successfully changed, and <b>false</b> otherwise.
	 */
	public boolean enableAutostartPythonScript(int index, boolean enable, int timeout, String deviceID) {
		ArrayList<String> backupIDs = deviceIDs;
		ArrayList<String> backupGroups = groups;
		groups = null;
		deviceIDs = new ArrayList<String>();
		deviceIDs.add(deviceID);
		
		ArrayList<IDigiDevice> returned = enableAutostartPythonScript(index, enable, timeout);
		
		deviceIDs = backupIDs;
		groups = backupGroups;

		if (returned == null) {
			if (enable) {
				errorMessage = "Error enabling Python auto start script status at " + index + " > " + errorMessage;
			} else {
				errorMessage = "Error disabling Python auto start script status at " + index + " > " + errorMessage;
			}
			return false;
		}
		
		if (!returned.get(0).parseSCIAnswer()) {
			if (enable) {
				errorMessage = "Error enabling Python auto start script status at " + index + " > " + returned.get(0).getErrorMessage();
			} else {
				errorMessage = "Error disabling Python auto start script status at " + index + " > " + returned.get(0).getErrorMessage();
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Sets the enable field to the selected Transport Port auto start script (BT, XBee...) of the 
	 * given device in an specific state (enabled/disabled).
	 * 
	 * @param index The auto start command position.
	 * @param enable The enable state of the Transport Port auto start command.
	 * @param timeout request timeout.
	 * @param deviceID The ID of the device to send the request.
	 * 
	 * @return <b>true</b> if the enabled state was successfully changed, and <b>false</b> otherwise.
	 */
	public boolean enableAutostartPythonTransPortScript(int index, boolean enable, int timeout, String deviceID) {
		ArrayList<String> backupIDs = deviceIDs;
		ArrayList<String> backupGroups = groups;
		groups = null;
		deviceIDs = new ArrayList<String>();
		deviceIDs.add(deviceID);
		
		ArrayList<IDigiDevice> returned = enableAutostartPythonTransPortScript(index, enable, timeout);
		
		deviceIDs = backupIDs;
		groups = backupGroups;

		if (returned == null) {
			if (enable) {
				errorMessage = "Error enabling Python auto start script status at " + index + " > " + errorMessage;
			} else {
				errorMessage = "Error disabling Python auto start script status at " + index + " > " + errorMessage;
			}
			return false;
		}
		
		if (!returned.get(0).parseSCIAnswer()) {
			if (enable) {
				errorMessage = "Error enabling Python auto start script status at " + index + " > " + returned.get(0).getErrorMessage();
			} else {
				errorMessage = "Error disabling Python auto start script status at " + index + " > " + returned.get(0).getErrorMessage();
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Sets a new auto start script in the list of auto started scripts of the given device.
	 * 
	 * @param index The auto start script index.
	 * @param enabled The enable state of the auto start script.
	 * @param command The command to set.
	 * @param onExit Execute this script when the script exit.
	 * @param timeOut request timeout.
	 * @param deviceID The ID of the device to send the request.
	 * 
	 * @return <b>true</b> if auto start script was successfully added or edited, and <b>false</b> 
	 * 		   otherwise.
	 */
	public boolean setAutoStartScript(int index, boolean enabled, String command, String onExit, int timeOut, String deviceID) {
		ArrayList<String> backupIDs = deviceIDs;
		ArrayList<String> backupGroups = groups;
		groups = null;
		deviceIDs = new ArrayList<String>();
		deviceIDs.add(deviceID);
		
		ArrayList<IDigiDevice> returned = setAutoStartScript(index, enabled, command, onExit, timeOut);
		
		deviceIDs = backupIDs;
		groups = backupGroups;

		if (returned == null) {
			errorMessage = "Error configuring Python auto start script at " + index + " > " + errorMessage;
			return false;
		}
		
		if (!returned.get(0).parseSCIAnswer()) {
			errorMessage = "Error configuring Python auto start script at " + index + " > " + returned.get(0).getErrorMessage();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Sets a new auto start transport port protocol command (BT, XBee...) in the list of auto 
	 * started commands of the given device.
	 * 
	 * @param index The auto start command index.
	 * @param enabled The enable state of the auto start command.
	 * @param command The transport protocol command to set with the URL.
	 * @param onExit Not used by this request.
	 * @param timeOut request timeout.
	 * @param deviceID The ID of the device to send the request.
	 * 
	 * @return <b>true</b> if auto start transport protocol command was successfully added or 
	 * 		   edited, and <b>false</b> otherwise.
	 */
	public boolean setAutoStartTransPortScript(int index, boolean enabled, String command, String onExit, int timeOut, String deviceID) {
		ArrayList<String> backupIDs = deviceIDs;
		ArrayList<String> backupGroups = groups;
		groups = null;
		deviceIDs = new ArrayList<String>();
		deviceIDs.add(deviceID);
		
		ArrayList<IDigiDevice> returned = setAutoStartTransPortScript(index, enabled, command, onExit, timeOut);
		
		deviceIDs = backupIDs;
		groups = backupGroups;

		if (returned == null) {
			errorMessage = "Error configuring Python auto start script at " + index + " > " + errorMessage;
			return false;
		}
		
		if (!returned.get(0).parseSCIAnswer()) {
			errorMessage = "Error configuring Python auto start script at " + index + " > " + returned.get(0).getErrorMessage();
			return false;
		}
		
		// Success also needs an autocmd group in the parsed answer. A parsed answer without it
		// fails with the not-found message.
		if(returned.get(0).getResponseGroups() != null && returned.get(0).getResponseGroups().size() > 0
				&& returned.get(0).getResponseGroups().containsKey("autocmd"))
			return true;
		
		errorMessage = "Error configuring Python auto start script at " + index + " > Could not find specified python index.";
		return false;
	}
	
	/**
	 * Fetches the XML tree for the {@code configure_idigi_connection} object in 
	 * RCI protocol and returns the response groups of the given device.
	 * 
	 * @param timeout The request timeout in seconds.
	 * @param deviceID The ID of the device to send the request.
	 * 
	 * @return The response groups for the {@code configure_idigi_connection} 
	 * 		   object of the device, or {@code null} if the request could not 
	 * 		   be performed.
	 */
	public Hashtable<String, AbstractRCICommandGroup> getiDigiConfiguration(int timeout, String deviceID) {
		ArrayList<String> backupIDs = deviceIDs;
		ArrayList<String> backupGroups = groups;
		groups = null;
		deviceIDs = new ArrayList<String>();
		deviceIDs.add(deviceID);
		
		ArrayList<IDigiDevice> returned = getiDigiConfiguration(timeout);
		
		deviceIDs = backupIDs;
		groups = backupGroups;

		if (returned == null) {
			errorMessage = "Error reading Device Cloud Settings > " + errorMessage;
			return null;
		}
		
		if (!returned.get(0).parseSCIAnswer()) {
			errorMessage = "Error reading Device Cloud Settings > " + returned.get(0).getErrorMessage();
			return null;
		}
		
		return returned.get(0).getResponseGroups();
	}
	
	/**
	 * Sends the request to configure the iDigi parameters in the given device
	 * and returns the result of the operation.
	 * 
	 * @param enabled {@code true} to enable it, {@code false} otherwise.
	 * @param server The server.
	 * @param connectionType The connection type.
	 * @param reconnectTimeout The reconnection timeout in seconds.
	 * @param index The zone index.
	 * @param timeout The request timeout in seconds.
	 * @param deviceID The ID of the device to send the request.
	 * 
	 * @return {@code true} if the operation was performed successfully,
	 * 		   {@code false} otherwise.
	 */
	public boolean setiDigiConfiguration(boolean enabled, String server, String connectionType, 
			int reconnectTimeout, int index, int timeout, String deviceID) {
		ArrayList<String> backupIDs = deviceIDs;
		ArrayList<String> backupGroups = groups;
		groups = null;
		deviceIDs = new ArrayList<String>();
		deviceIDs.add(deviceID);
		
		ArrayList<IDigiDevice> returned = setiDigiConfiguration(enabled, server, connectionType, 
				reconnectTimeout, index, timeout);
		
		deviceIDs = backupIDs;
		groups = backupGroups;

		if (returned == null) {
			errorMessage = "Error configuring Device Cloud Settings > " + errorMessage;
			return false;
		}
		
		if (!returned.get(0).parseSCIAnswer()) {
			errorMessage = "Error configuring Device Cloud Settings > " + returned.get(0).getErrorMessage();
			return false;
		}
		
		// A parsed answer without the mgmtconnection group (keyed with the index sent) counts as
		// failure, and errorMessage is left unchanged in that case.
		if(returned.get(0).getResponseGroups() != null && returned.get(0).getResponseGroups().size() > 0
				&& returned.get(0).getResponseGroups().containsKey(index != 0 ? "mgmtconnection index=\"" + index + "\"" : "mgmtconnection"))
			return true;
		
		return false;
	}
	
	/**
	 * Fetches the XML tree for the {@code loopback_config} object in 
	 * RCI protocol and returns the response groups of the given device.
	 * 
	 * @param timeout The request timeout in seconds.
	 * @param deviceID The ID of the device to send the request.
	 * 
	 * @return The response groups for the {@code loopback_config} object of 
	 * 		   the device, or {@code null} if the request could not be performed.
	 */
	public Hashtable<String, AbstractRCICommandGroup> getNetworkConfiguration(int timeout, String deviceID) {
		ArrayList<String> backupIDs = deviceIDs;
		ArrayList<String> backupGroups = groups;
		groups = null;
		deviceIDs = new ArrayList<String>();
		deviceIDs.add(deviceID);
	
		ArrayList<IDigiDevice> returned = getNetworkConfiguration(timeout);
		
		deviceIDs = backupIDs;
		groups = backupGroups;

		if (returned == null) {
			errorMessage = "Error reading Network Settings > " + errorMessage;
			return null;
		}
		
		if (!returned.get(0).parseSCIAnswer()) {
			errorMessage = "Error reading Network Settings > " + returned.get(0).getErrorMessage();
			return null;
		}
		
		return returned.get(0).getResponseGroups();
	}
	
	/**
	 * Sends the request to configure the network parameters in the given device
	 * and returns the result of the operation.
	 * 
	 * @param dhcpEnabled {@code true} to enable DHCP, {@code false} otherwise.
	 * @param ip The IP address.
	 * @param subnetMask The subnet mask.
	 * @param gatewayIp The gateway IP address.
	 * @param timeout The request timeout in seconds.
	 * @param deviceID The ID of the device to send the request.
	 * 
	 * @return {@code true} if the operation was performed successfully,
	 * 		   {@code false} otherwise.
	 */
	public boolean setNetworkConfiguration(boolean dhcpEnabled, String ip, String subnetMask, String gatewayIp, int timeout, String deviceID) {
		ArrayList<String> backupIDs = deviceIDs;
		ArrayList<String> backupGroups = groups;
		groups = null;
		deviceIDs = new ArrayList<String>();
		deviceIDs.add(deviceID);
		
		ArrayList<IDigiDevice> returned = setNetworkConfiguration(dhcpEnabled, ip, subnetMask, gatewayIp, timeout);
		
		deviceIDs = backupIDs;
		groups = backupGroups;

		if (returned == null) {
			errorMessage = "Error configuring Network Settings > " + errorMessage;
			return false;
		}
		
		if (!returned.get(0).parseSCIAnswer()) {
			errorMessage = "Error configuring Network Settings > " + returned.get(0).getErrorMessage();
			return false;
		}
		
		if(returned.get(0).getResponseGroups() != null && returned.get(0).getResponseGroups().size() > 0
				&& returned.get(0).getResponseGroups().containsKey("boot"))
			return true;
		
		return false;
	}
	
	/**
	 * Executes the DIA <b>channel_dump</b> in the given device and returns the 
	 * resulting parsed objects.
	 * 
	 * @param diaTarget The target of the operation.
	 * @param timeOut The request timeout.
	 * @param deviceID The ID of the device to send the request.
	 * 
	 * @return The result of the <b>channel_dump</b> command parsed as a 
	 * 		   hash map object, {@code null} if there was an error.
	 */
	public HashMap<String, DiaDevice> channelDump(String diaTarget, int timeOut, String deviceID) {
		
		ArrayList<String> backupIDs = deviceIDs;
		ArrayList<String> backupGroups = groups;
		groups = null;
		deviceIDs = new ArrayList<String>();
		deviceIDs.add(deviceID);
		
		ArrayList<IDigiDevice> returned = channelDump(diaTarget, timeOut);
		
		deviceIDs = backupIDs;
		groups = backupGroups;

		if (returned == null) {
			errorMessage = "Error reading DIA Channel Dump > " + errorMessage;
			return null;
		}
		
		if (returned.get(0).getParserResult() == null)
			errorMessage = "Error reading DIA Channel Dump > " + returned.get(0).getErrorMessage();
		
		// This is an unchecked cast of the parser result. A null result returns null, with
		// errorMessage already set above.
		return (HashMap<String, DiaDevice>)returned.get(0).getParserResult();
	}
	
	public ArrayList<MeshElement> discoverXBeeDevices(String start, String size, String option, int timeOut, String deviceID) {
		ArrayList<String> backupIDs = deviceIDs;
		ArrayList<String> backupGroups = groups;
		groups = null;
		deviceIDs = new ArrayList<String>();
		deviceIDs.add(deviceID);
		
		ArrayList<IDigiDevice> returned = discoverXBeeDevices(start, size, option, timeOut);
		
		deviceIDs = backupIDs;
		groups = backupGroups;

		if (returned == null) {
			errorMessage = "Error discovering XBee Devices > " + errorMessage;
			return null;
		}
		
		// errorMessage is set but the method goes on, so a missing parser result ends as the empty
		// list below.
		if (returned.get(0).getParserResult() == null)
			errorMessage = "Error discovering XBee Devices > " + returned.get(0).getErrorMessage();
		
		Object obj = returned.get(0).getParserResult();
		
		// A list result is returned as it is, and a single MeshElement is wrapped in a one-element
		// list. Any other result, including null, gives an empty list, so only a failed request
		// returns null.
		if(obj instanceof ArrayList)
			return (ArrayList<MeshElement>)obj;
		else if(obj instanceof MeshElement) {
			ArrayList<MeshElement> devices = new ArrayList<MeshElement>(1);
			devices.add((MeshElement)obj);
			return devices;
		}
		return new ArrayList<MeshElement>(0);
	}
	
	/**
	 * Generates the SCI XML request from the given RCI request, targeting the 
	 * device IDs and groups of this handler.
	 * 
	 * @param RCIRequest The request XML to wrap in the send_message header.
	 * 
	 * @return The XML SCI request document.
	 */
	public String generateSCIRequest(String RCIRequest){
		// The current fields are used, so during single-device calls this targets only the
		// swapped-in ID.
		return generateSCIRequest(RCIRequest, deviceIDs, groups);
	}
	
	/**
	 * Generates the SCI XML request from the given FS request, targeting the 
	 * device IDs and groups of this handler.
	 * 
	 * @param FSSCIRequest The request XML to wrap in the file_system header.
	 * 
	 * @return The XML SCI request document.
	 */
	public String generateFSSCIRequest(String FSSCIRequest){
		return generateFSSCIRequest(FSSCIRequest, deviceIDs, groups);
	}
	
	/**
	 * Generates the SCI XML firmware update request from the given RCI firmware string,
	 * targeting the device IDs and groups of this handler.
	 * 
	 * @param firmwareString The firmware data XML to wrap in the update_firmware header.
	 * 
	 * @return The XML SCI request document.
	 */
	public String generateSCIUpdateFirmwareRequest(String firmwareString){
		// This uses the same layout as generateSCIRequest, but with update_firmware as the
		// wrapper. firmwareString is inserted as it is after the targets.
		String request = SCI_REQUEST_HEADER + "\n";
		request += "\t" + UPDATE_FIRMWARE_HEADER + "\n";
		request += "\t\t" + TARGETS_HEADER + "\n";
		
		if (deviceIDs != null && deviceIDs.size() > 0){
			for (Iterator<String> it = deviceIDs.iterator(); it.hasNext();){
					request += "\t\t\t" + "<device id=\"" + it.next() + "\"/>" + "\n";
			}
		}
		if (groups != null && groups.size() > 0){
			for (Iterator<String> it = groups.iterator(); it.hasNext();){
					request += "\t\t\t" + "<group name=\"" + it.next() + "\"/>" + "\n";
			}
		}
		request += "\t\t" + TARGETS_END + "\n";
		request += firmwareString + "\n" + "\t" + UPDATE_FIRMWARE_END + "\n";
		request += SCI_REQUEST_END;
		return request;
	}
	
	/**
	 * Generates the SCI XML request from the given RCI request.
	 * 
	 * @param RCIRequest The request XML to wrap in the send_message header.
	 * @param deviceIDs ArrayList, the IDs of the devices which receive the SCI request.
	 * @param groups ArrayList, the groups which receive the SCI request.
	 * 
	 * @return The XML SCI request document.
	 */
	public static String generateSCIRequest(String RCIRequest, ArrayList<String> deviceIDs, ArrayList<String> groups){
		// The layout puts one element on each line, with tab indents showing depth: sci_request,
		// then send_message, then targets with one device line per ID in list order, then the
		// closing targets line, then RCIRequest as it is, then the closing send_message and
		// sci_request lines. For example, IDs [a, b] and no groups give a device line for a, then
		// one for b. The whitespace carries no meaning in XML.
		String request = SCI_REQUEST_HEADER + "\n";
		request += "\t" + SEND_MESSAGE_HEADER + "\n";
		request += "\t\t" + TARGETS_HEADER + "\n";
		
		if (deviceIDs != null && deviceIDs.size() > 0){
			for (Iterator<String> it = deviceIDs.iterator(); it.hasNext();){
					request += "\t\t\t" + "<device id=\"" + it.next() + "\"/>" + "\n";
			}
		}
		if (groups != null && groups.size() > 0){
			for (Iterator<String> it = groups.iterator(); it.hasNext();){
					request += "\t\t\t" + "<group name=\"" + it.next() + "\"/>" + "\n";
			}
		}
		request += "\t\t" + TARGETS_END + "\n";
		request += RCIRequest + "\n" + "\t" + SEND_MESSAGE_END + "\n";
		request += SCI_REQUEST_END;
		return request;
	}
	
	/**
	 * Generates the SCI XML FS request from the given FS request.
	 * 
	 * @param FSSCIRequest The request XML to wrap in the file_system header.
	 * @param deviceIDs ArrayList, the IDs of the devices which receive the SCI request.
	 * @param groups ArrayList, the groups which receive the SCI request.
	 * 
	 * @return The XML SCI request document.
	 */
	public static String generateFSSCIRequest(String FSSCIRequest, ArrayList<String> deviceIDs, ArrayList<String> groups){
		// This uses the same layout as generateSCIRequest, but with file_system as the wrapper,
		// for the FS commands built above.
		String request = SCI_REQUEST_HEADER + "\n";
		request += "\t" + FILE_SYSTEM_HEADER + "\n";
		request += "\t\t" + TARGETS_HEADER + "\n";
		
		if (deviceIDs != null && deviceIDs.size() > 0){
			for (Iterator<String> it = deviceIDs.iterator(); it.hasNext();){
					request += "\t\t\t" + "<device id=\"" + it.next() + "\"/>" + "\n";
			}
		}
		if (groups != null && groups.size() > 0){
			for (Iterator<String> it = groups.iterator(); it.hasNext();){
					request += "\t\t\t" + "<group name=\"" + it.next() + "\"/>" + "\n";
			}
		}
		request += "\t\t" + TARGETS_END + "\n";
		request += FSSCIRequest + "\n" + "\t" + FILE_SYSTEM_END + "\n";
		request += SCI_REQUEST_END;
		return request;
	}
}
