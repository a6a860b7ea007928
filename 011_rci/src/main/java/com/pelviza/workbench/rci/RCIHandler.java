package com.pelviza.workbench.rci;

import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.model.AbstractRCISCIHandler;
import com.pelviza.workbench.rci.model.DiaDevice;
import com.pelviza.workbench.rci.model.MeshElement;
import com.pelviza.workbench.rci.utils.Base64Utils;
import com.pelviza.workbench.rci.utils.FileUtils;
import com.pelviza.workbench.rci.utils.RCIUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.jdom.JDOMException;

/**
 * This class handles the RCI communication with the device.
 * 
 */
public class RCIHandler extends AbstractRCISCIHandler {

	// Constants.
	public static final String DEVICE_PYTHON_PATH = "/WEB/python";
	/**
	 * This is the base directory on the device. Firmware uploads go to its mesh subdirectory.
	 */
	public static final String DEVICE_FILE_PATH = "/WEB";

	/**
	 * Class constructor. Instantiates a new object of type
	 * {@link RCIHandler} with the given parameters.
	 * 
	 * @param hostIP The IP of the host representing the device which will be
	 *               managed through this {@code RCIHandler}.
	 * @param user The host user name.
	 * @param password The host password.
	 */
	public RCIHandler(String hostIP, String user, String password) {
		super(hostIP, user, password);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.workbench.rci.model.AbstractRCISCIHandler#getURL()
	 */
	@Override
	protected String getURL() {
		return "http://" + hostIP + "/UE/rci";
	}

	/**
	 * Gets the raw RCI answer containing the device state information.
	 *
	 * @param timeOut The connection timeOut.
	 *
	 * @return The response in a String.
	 */
	public String getDeviceStateString(int timeOut) {
		try {
			String request = RCIUtils.generateGetStateRequest(true);
			String answer = sendRequest(request, timeOut);
			// Failure is detected by a null answer here, not by the error flag. At this point
			// errorMessage holds the send's own detail, and this context is put in front of it.
			if (answer != null)
				return answer;
			errorMessage = "Error reading device state > "
					+ errorMessage;
			return null;
		} catch (Exception e) {
			// Any exception ends in a null return with the message recorded. Callers must check
			// for null and read errorMessage, because nothing is rethrown.
			e.printStackTrace();
			errorMessage = "Error reading device state > "
					+ e.getMessage();
			return null;
		}
	}

	/**
	 * Gets the {@code AbstractRCICommandGroup} containing the device state
	 * information.
	 *
	 * @param timeOut The connection timeOut.
	 *
	 * @return The device state.
	 */
	public Hashtable<String, AbstractRCICommandGroup> getDeviceState(int timeOut) {
		String answer = getDeviceStateString(timeOut);
		// getDeviceStateString has already prefixed errorMessage on failure, so it is left
		// unchanged here. Prefixing again would print "Error reading device state" twice.
		if (answer == null)
			return null;
		RCIResponseParser parser = parseRCIAnswer(answer);
		if (parser == null) {
			errorMessage = "Error reading device state > " + errorMessage;
			return null;
		}
		return parser.getGroups();
	}

	/**
	 * Gets the raw RCI answer containing the device settings information.
	 * 
	 * @param timeOut The connection timeOut.
	 * 
	 * @return The response in a String.
	 */
	public String getDeviceSettingsString(int timeOut) {
		try {
			String request = RCIUtils.generateGetSettingsRequest(false);
			String answer = sendRequest(request, timeOut);
			if (answer != null)
				return answer;
			errorMessage = "Error reading device settings > "
					+ errorMessage;
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = "Error reading device settings > "
					+ e.getMessage();
			return null;
		}
	}
	
	/**
	 * Gets the {@code AbstractRCICommandGroup} containing the device settings information.
	 * 
	 * @param timeOut The connection timeOut.
	 * 
	 * @return The device settings.
	 */
	public Hashtable<String, AbstractRCICommandGroup> getDeviceSettings(int timeOut) {
		String answer = getDeviceSettingsString(timeOut);
		if (answer == null)
			return null;
		// As in getDeviceState, the message from getDeviceSettingsString is already prefixed, so a
		// null answer returns without adding another prefix.
		RCIResponseParser parser = parseRCIAnswer(answer);
		if (parser == null) {
			errorMessage = "Error reading device settings > " + errorMessage;
			return null;
		}
		return parser.getGroups();
	}

	/**
	 * Retrieves the device information groups of the connected device.
	 * 
	 * @param timeOut The connection timeOut.
	 * 
	 * @return The device information groups, {@code null} if an error occurred.
	 */
	public Hashtable<String, AbstractRCICommandGroup> getDeviceInfoRequest(int timeOut) {
		try {
			String request = RCIUtils.generateGetDeviceInfoRequest(true);
			String answer = sendRequest(request, timeOut);
			// The inherited error flag, not the answer value, decides whether the send failed. The
			// answer is parsed only when the flag is clear.
			if (error) {
				errorMessage = "Error reading device information > " + errorMessage;
				return null;
			}
			RCIResponseParser parser = parseRCIAnswer(answer);
			if (parser == null) {
				errorMessage = "Error reading device information > " + errorMessage;
				return null;
			}
			return parser.getGroups();
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = "Error reading device information > "
					+ e.getMessage();
			return null;
		}
	}

	/**
	 * Sends the {@code reboot} command to the connected device.
	 * 
	 * @param timeOut The connection timeOut.
	 * 
	 * @return {@code true} if the operation was successful, {@code false}
	 *         otherwise.
	 */
	public boolean rebootDevice(int timeOut) {
		try {
			String request = RCIUtils.generateRebootRequest();
			String result = sendRequest(request, timeOut);
			if (error) {
				errorMessage = "Error rebooting device > " + errorMessage;
				return false;
			}
			RCIResponseParser parser = parseRCIAnswer(result);
			if (parser == null) {
				errorMessage = "Error rebooting device > " + errorMessage;
				return false;
			}
			// Status 0 is the only success value. Any other status is reported through the
			// parser's error text.
			if (parser.getStatus() == 0)
				return true;
			errorMessage = "Error rebooting device > "
					+ parser.getError();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = "Error rebooting device > "
					+ e.getMessage();
			return false;
		}
	}

	/**
	 * Sends the {@code set factory defaults} command to the connected device.
	 * 
	 * @param timeOut The connection timeOut.
	 * 
	 * @return {@code true} if the operation was successful, {@code false}
	 *         otherwise.
	 */
	public boolean setFactoryDefaults(int timeOut) {
		try {
			String request = RCIUtils.generateFactoryDefaultsString(true);
			String result = sendRequest(request, timeOut);
			if (error) {
				errorMessage = "Error reseting to Factory Defaults > "
						+ errorMessage;
				return false;
			}
			RCIResponseParser parser = parseRCIAnswer(result);
			if (parser == null) {
				errorMessage = "Error reseting to Factory Defaults > "
						+ errorMessage;
				return false;
			}
			// As in rebootDevice, status 0 alone counts as success.
			if (parser.getStatus() == 0)
				return true;
			errorMessage = "Error reseting to Factory Defaults > "
					+ parser.getError();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = "Error reseting to Factory Defaults > "
					+ e.getMessage();
			return false;
		}
	}

	/**
	 * Executes a XBee devices discovery on the specified range of addresses and
	 * using the selected discovery option and returns the devices found.
	 * 
	 * @param startNA The start network address.
	 * @param endNA The end network address.
	 * @param selectedDD The selected DD command value.
	 * @param timeOut The connection timeOut.
	 * 
	 * @return The list of devices found, {@code null} if the operation was not
	 *         successful.
	 */
	public ArrayList<MeshElement> discoverXBeeDevices(String startNA, String endNA, String selectedDD,
			int timeOut) {
		try {
			String request = RCIUtils.generateXBeeDiscoverRequest(
					startNA, endNA, selectedDD, true);
			String result = sendRequest(request, timeOut);
			if (error) {
				errorMessage = "Error discovering XBee Devices > " + errorMessage;
				return null;
			}
			RCIResponseParser parser = parseRCIAnswer(result);
			if (parser == null) {
				errorMessage = "Error discovering XBee Devices > " + errorMessage;
				return null;
			}
			// The cast is unchecked. Only the ArrayList type is verified at runtime, and element
			// types are checked only when the caller reads the elements.
			return (ArrayList<MeshElement>) parser.getResult();
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = "Error discovering XBee Devices > "
					+ e.getMessage();
			return null;
		}
	}

	/**
	 * Gets the {@code AbstractRCICommandGroup} containing the XBee settings
	 * information.
	 * 
	 * @param timeOut The connection timeOut.
	 * 
	 * @return The XBee settings.
	 */
	public Hashtable<String, AbstractRCICommandGroup> getXBeeSettings(int timeOut) {
		try {
			String request = RCIUtils.generateGetXBeeSettingsRequest(true);
			String result = sendRequest(request, timeOut);
			if (error) {
				errorMessage = "Error reading XBee device settings > " + errorMessage;
				return null;
			}
			RCIResponseParser parser = parseRCIAnswer(result);
			if (parser == null) {
				errorMessage = "Error reading XBee device settings > " + errorMessage;
				return null;
			}
			return parser.getGroups();
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = "Error reading XBee device settings > "
					+ e.getMessage();
			return null;
		}
	}

	/**
	 * Gets the device's file list retrieved from the specified path.
	 * 
	 * @param path The file system device path where to get the file list.
	 * @param timeOut The connection timeOut.
	 * 
	 * @return The {@code HashMap} containing the device's file list retrieved
	 *         from the specified path, {@code null} if an error occurred.
	 */
	public HashMap<String, Object> getFileList(String path, int timeOut) {
		try {
			// Generate files request.
			String request = RCIUtils.generateListFilesRequest(path, true);
			String answer = sendRequest(request, timeOut);
			// Check if error occurred.
			if (error) {
				errorMessage = "Error retrieving device ' " + path
						+ "' file list from > "
						+ errorMessage;
				return null;
			}
			RCIResponseParser parser = parseRCIAnswer(answer);
			// Check if error occurred.
			if (parser == null) {
				errorMessage = "Error retrieving device ' " + path
						+ "' file list from > "
						+ errorMessage;
				return null;
			}
			// Unchecked cast: only the HashMap type is verified here, not its key or value types.
			return (HashMap<String, Object>) parser.getResult();
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = "Error retrieving device ' " + path
					+ "' file list from > "
					+ e.getMessage();
			return null;
		}
	}

	/**
	 * Downloads the file specified by the selected path from the file system of
	 * the connected device.
	 * 
	 * <p>Retrieved file is saved in the specified local destination location.</p>
	 * 
	 * @param filePath The selected file path on the device's file system.
	 * @param destFile The file in which to save the retrieved file.
	 * @param timeOut The connection timeOut.
	 * 
	 * @return {@code true} if the operation is successful, {@code false} otherwise.
	 */
	public boolean getFile(String filePath, File destFile, int timeOut) {
		try {
			// Generate file request.
			String request = RCIUtils.generateGetFileRequest(filePath, true);
			String answer = sendRequest(request, timeOut);
			// Check if exception occurred.
			if (error) {
				errorMessage = "Error downloading file \"" + filePath
						+ "\" > " + errorMessage;
				return false;
			}
			RCIResponseParser parser = parseRCIAnswer(answer);
			// Check if error occurred.
			if (parser == null) {
				errorMessage = "Error downloading file \"" + filePath
						+ "\" > " + errorMessage;
				return false;
			}
			// The parsed result is expected to be the file content as bytes. Any other type throws
			// ClassCastException, which the catch below turns into a false return.
			byte[] fileBytes = (byte[]) parser.getResult();
			// Build file from bytes.
			return createFileFromByteArray(destFile, fileBytes);
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = "Error downloading file \"" + filePath
					+ "\" > " + e.getMessage();
			return false;
		}
	}

	/**
	 * Removes the file located in the specified path.
	 * 
	 * @param filePath The selected file path on the device's file system.
	 * @param timeOut The connection timeOut.
	 * 
	 * @return {@code true} if the operation is successful, {@code false} otherwise.
	 */
	public boolean removeFile(String filePath, int timeOut) {
		try {
			String request = RCIUtils.generateRemoveFileRequest(filePath, true);
			String answer = sendRequest(request, timeOut);
			// Check if exception occurred.
			if (error) {
				errorMessage = "Error deleting file \"" + filePath + "\" > "
						+ errorMessage;
				return false;
			}
			RCIResponseParser parser = parseRCIAnswer(answer);
			 // Check if error occurred.
			if (parser == null) {
				errorMessage = "Error deleting file \"" + filePath + "\" > "
						+ errorMessage;
				return false;
			}
			// A parseable answer counts as success here. The status value in the answer is not
			// examined.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = "Error deleting file \"" + filePath + "\" > "
					+ e.getMessage();
			return false;
		}
	}

	/**
	 * Uploads the specified file to the connected device.
	 *
	 * @param xctuFile A {@code File} object where the file to upload is stored.
	 * @param timeOut The connection timeOut.
	 * 
	 * @return {@code true} if the operation is successful, {@code false} otherwise.
	 */
	public boolean uploadFile(File xctuFile, int timeOut) {
		try {
			String request = RCIUtils.generateUploadFileRequest(xctuFile, true);
			String answer = sendRequest(request, timeOut);
			// Check if exception occurred.
			if (error) {
				errorMessage = "Error uploading file "
						+ xctuFile.getName() + " > " + errorMessage;
				return false;
			}
			RCIResponseParser parser = parseRCIAnswer(answer);
			 // Check if error occurred.
			if (parser == null) {
				errorMessage = "Error uploading file "
						+ xctuFile.getName() + " > " + errorMessage;
				return false;
			}
			// As in removeFile, a parseable answer is enough to return true.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = "Error uploading file "
					+ xctuFile.getName() + " > " + e.getMessage();
			return false;
		}
	}

	/**
	 * Uploads the specified file to the provided path on the connected device.
	 *
	 * @param xctuFile  A {@code File} object where the file to upload is stored.
	 * @param uploadPath The path the file is stored under on the device, file name included.
	 * @param timeOut The connection timeOut.
	 * 
	 * @return {@code true} if the operation is successful, {@code false} otherwise.
	 */
	public boolean uploadFile(File xctuFile, String uploadPath, int timeOut) {
		try {
			String request = RCIUtils.generateUploadFileRequest(
					xctuFile, uploadPath, true);
			String answer = sendRequest(request, timeOut);
			// Check if exception occurred.
			if (error) {
				errorMessage = "Error uploading file "
						+ xctuFile.getName() + " > " + errorMessage;
				return false;
			}
			RCIResponseParser parser = parseRCIAnswer(answer);
			 // Check if error occurred.
			if (parser == null) {
				errorMessage = "Error uploading file "
						+ xctuFile.getName() + " > " + errorMessage;
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = "Error uploading file "
					+ xctuFile.getName() + " > " + e.getMessage();
			return false;
		}
	}

	/**
	 * Uploads the specified file to the provided directory on the connected device.
	 *
	 * @param ip The host IP (not used).
	 * @param user The host user name (not used).
	 * @param password The host password (not used).
	 * @param xctuFile A {@code File} object where the file to upload is stored.
	 * @param path The directory where the file will be uploaded.
	 * @param timeOut The connection timeOut.
	 * 
	 * @return {@code true} if the operation is successful, {@code false} otherwise.
	 */
	private boolean uploadFile(String ip, String user, String password,
			File xctuFile, String path, int timeOut) {
		StringBuilder request = new StringBuilder();
		request.append("<rci_request version=\"1.1\"><do_command target=\"file_system\">");
		// The target name is the directory plus a slash plus the local file name. Path
		// "/WEB/python" and file "a.py" give "/WEB/python/a.py", and a path already ending in "/"
		// yields a double slash.
		request.append("<put_file name=\"" + path + "/"+ xctuFile.getName() + "\">");

		byte[] rawData;
		try {
			rawData = FileUtils.getByteArrayFromFile(xctuFile);
			// A null byte array is reported as a file that is too long. That is the only message
			// given for this case.
			if (rawData != null) {
				request.append("<data>" + Base64Utils.encodeBytes(rawData) + "</data>");
				request.append("</put_file></do_command></rci_request>");
				String result = sendRequest(request.toString(), timeOut);
				// Check if exception occurred.
				if (error)
					return false;
				// This path parses directly rather than through parseRCIAnswer, so no parse error
				// message is recorded. Only status 0 counts as success.
				RCIResponseParser parser = new RCIResponseParser(result);
				parser.startParsing();
				if (parser.getStatus() == 0)
					return true;
				return false;
			} else {
				// Unlike the public methods, this method sets the error flag itself and writes an
				// unprefixed message.
				error = true;
				errorMessage = "ERROR: File size is too long.";
				return false;
			}
		} catch (IOException e) {
			// IOException must be caught before Exception. Otherwise the broader clause would make
			// this one unreachable and the code would not compile.
			error = true;
			errorMessage = "ERROR: Could not read file. " + e.getMessage();
			return false;
		} catch (Exception e) {
			error = true;
			errorMessage = "ERROR: Could not send request. " + e.getMessage();
			return false;
		}
	}

	/**
	 * Requests the DIA channel dump of the given target.
	 * 
	 * @param diaTarget The DIA target to retrieve the status from.
	 * @param timeOut The connection timeOut.
	 * 
	 * @return The map of DIA devices of the channel dump, {@code null} if an
	 *         error occurred.
	 */
	public HashMap<String, DiaDevice> channelDump(String diaTarget, int timeOut) {
		try {
			String request = RCIUtils.generateChannelDumpRequest(diaTarget, true);
			String answer = sendRequest(request, timeOut);
			if (error) {
				errorMessage = "Error reading DIA Channel Dump > "
						+ errorMessage;
				return null;
			}
			RCIResponseParser parser = parseRCIAnswer(answer);
			if (parser == null) {
				errorMessage = "Error reading DIA Channel Dump > "
						+ errorMessage;
				return null;
			}
			// Unchecked cast: the DiaDevice value type is checked only when the caller reads an
			// entry.
			return (HashMap<String, DiaDevice>) parser.getResult();
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = "Error reading DIA Channel Dump > "
					+ e.getMessage();
			return null;
		}
	}

	/**
	 * Retrieves the autostart python script command at the specified index.
	 * 
	 * @param index The python autostart command index
	 * @param timeOut The connection timeOut.
	 * 
	 * @return The autostart python script command.
	 */
	public String getPythonAutostartCommand(int index, int timeOut) {
		try {
			String request = RCIUtils
					.generateGetAutoStartScriptRequest(index, true);
			String answer = sendRequest(request, timeOut);
			if (error) {
				errorMessage = "Error reading Python auto start script at "
						+ index + " > " + errorMessage;
				return null;
			}
			RCIResponseParser parser = parseRCIAnswer(answer);
			if (parser == null) {
				errorMessage = "Error reading Python auto start script at "
						+ index + " > " + errorMessage;
				return null;
			}
			// Check if a specified python index exists on the XBee.
			Hashtable<String, AbstractRCICommandGroup> groupList = parser.getGroups();
			// The group is keyed as the request named it ("python index=\"1\"", or "python" for
			// index 0), and its "command" entry holds the script command. A missing group or entry
			// leads to the not-found message, not an exception.
			String pyKey = index != 0 ? "python index=\"" + index + "\"" : "python";
			if (groupList != null && groupList.size() > 0
					&& groupList.containsKey(pyKey)) {
				AbstractRCICommandGroup pyGroup = groupList.get(pyKey);
				if (pyGroup.getCommand("command") != null)
					return pyGroup.getCommand("command").getValue();
			}

			errorMessage = "Error reading Python auto start script at "
					+ index + " > Could not find specified python index.";
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = "Error reading Python auto start script at "
					+ index + " > " + e.getMessage();
			return null;
		}
	}

	/**
	 * Retrieves the autostart command at the specified index.
	 * 
	 * @param index The global autostart command index
	 * @param timeOut The connection timeOut.
	 * 
	 * @return The autostart command with specified index or {@code null} if an
	 *         error occurred.
	 */
	public String getPythonAutostartTransportCommand(int index, int timeOut) {
		try {
			String request = RCIUtils.generateGetAutoStartTransPortScriptRequest(index, true);
			String answer = sendRequest(request, timeOut);
			if (error) {
				errorMessage = "Error reading auto start command at " + index
						+ " > " + errorMessage;
				return null;
			}
			RCIResponseParser parser = parseRCIAnswer(answer);
			if (parser == null) {
				errorMessage = "Error reading auto start command at " + index
						+ " > " + errorMessage;
				return null;
			}
			// Check if a specified command index exists on the XBee.
			Hashtable<String, AbstractRCICommandGroup> groupList = parser.getGroups();
			if (groupList != null && groupList.size() > 0) {
				// The group key carries the index as an attribute, so index 2 is looked up as
				// autocmd index="2", else the plain autocmd group that the request without index
				// gets. A missing key yields null and falls through to the not-found message.
				AbstractRCICommandGroup cmdGroup = groupList.get("autocmd index=\"" + index + "\"");
				if (cmdGroup == null)
					cmdGroup = groupList.get("autocmd");
				if (cmdGroup != null
						&& cmdGroup.getCommand("command") != null)
					return cmdGroup.getCommand("command").getValue();
				else if (cmdGroup != null) {
					// Index 0 is read from the "command_1" entry.
					if (index == 0)
						index = 1;
					// Reached only when the group has no plain "command" entry. After the remap
					// above, a request for 0 reads "command_1", and the not-found message below
					// then reports index 1, not 0.
					if (cmdGroup.getCommand("command_" + index) != null)
						return cmdGroup.getCommand("command_" + index).getValue();
				}
			}

			errorMessage = "Error reading auto start command at " + index
					+ " > Could not find specified command index.";
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = "Error reading auto start command at " + index
					+ " > " + e.getMessage();
			return null;
		}
	}

	/**
	 * Retrieves the autostart python script activation status at the specified
	 * index.
	 * 
	 * @param index The autostart python script index
	 * @param timeOut The connection timeOut.
	 * 
	 * @return The autostart python script activation status.
	 */
	public String getPythonAutostartEnabled(int index, int timeOut) {
		try {
			String request = RCIUtils.generateGetAutoStartScriptRequest(index, true);
			String answer = sendRequest(request, timeOut);
			if (error) {
				errorMessage = "Error reading Python auto start script status at "
						+ index + " > " + errorMessage;
				return null;
			}
			RCIResponseParser parser = parseRCIAnswer(answer);
			if (parser == null) {
				errorMessage = "Error reading Python auto start script status at "
						+ index + " > " + errorMessage;
				return null;
			}
			// Check if a specified python index exists on the XBee.
			Hashtable<String, AbstractRCICommandGroup> groupList = parser.getGroups();
			String pyKey = index != 0 ? "python index=\"" + index + "\"" : "python";
			if (groupList != null && groupList.size() > 0
					&& groupList.containsKey(pyKey)) {
				AbstractRCICommandGroup pyGroup = groupList.get(pyKey);
				// This is the same lookup as getPythonAutostartCommand, but it reads the "state"
				// entry and returns the device's raw text.
				if (pyGroup.getCommand("state") != null)
					return pyGroup.getCommand("state").getValue();
			}
			errorMessage = "Error reading Python auto start script status at "
					+ index + " > Could not find specified python index.";
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = "Error reading Python auto start script status at "
					+ index + " > " + e.getMessage();
			return null;
		}
	}

	/**
	 * Retrieves the autostart transport command entry at the specified index.
	 * 
	 * @param index The global autostart command index
	 * @param timeOut The connection timeOut.
	 * 
	 * @return The autostart transport command entry or {@code null} if an
	 *         error occurred.
	 */
	public String getPythonAutostartTransPortEnabled(int index, int timeOut) {
		try {
			String request = RCIUtils.generateGetAutoStartTransPortScriptRequest(index, true);
			String answer = sendRequest(request, timeOut);
			if (error) {
				errorMessage = "Error reading auto start command status at "
						+ index + " > " + errorMessage;
				return null;
			}
			RCIResponseParser parser = parseRCIAnswer(answer);
			if (parser == null) {
				errorMessage = "Error reading auto start command status at "
						+ index + " > " + errorMessage;
				return null;
			}
			// Check if a specified command index exists on the XBee.
			Hashtable<String, AbstractRCICommandGroup> groupList = parser.getGroups();
			if (groupList != null && groupList.size() > 0) {
				// This is the same lookup as getPythonAutostartTransportCommand, and it also
				// returns the command text, taken from "command" or else "command_<index>". Here
				// index 0 is not remapped, so it tries "command_0".
				AbstractRCICommandGroup pyGroup = groupList.get("autocmd index=\"" + index + "\"");
				if (pyGroup == null)
					pyGroup = groupList.get("autocmd");
				if (pyGroup != null) {
					if (pyGroup.getCommand("command") != null)
						return pyGroup.getCommand("command").getValue();
					if (pyGroup.getCommand("command_" + index) != null)
						return pyGroup.getCommand("command_" + index).getValue();
				}
			}
			errorMessage = "Error reading auto start command status at "
					+ index + " > Could not find specified command index.";
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = "Error reading auto start command status at "
					+ index + " > " + e.getMessage();
			return null;
		}
	}

	/**
	 * Enable or disable the autostart script at the specified index.
	 * 
	 * @param index The global autostart command index
	 * @param enable {@code true} to enable the script, {@code false} to
	 *               disable it.
	 * @param timeOut The connection timeOut.
	 * 
	 * @return {@code true} if the operation was successful, {@code false}
	 *         otherwise.
	 */
	public boolean enableAutostartPythonScript(int index, boolean enable,
			int timeOut) {
		try {
			String request = RCIUtils.generateEnableScriptRequest(index, enable, true);
			String answer = sendRequest(request, timeOut);
			if (error) {
				// The message wording follows the requested action, so it reads enabling or
				// disabling. The same split is repeated for parse and exception failures.
				if (enable)
					errorMessage = "Error enabling Python auto start script status at "
							+ index + " > " + errorMessage;
				else
					errorMessage = "Error disabling Python auto start script status at "
							+ index + " > " + errorMessage;
				return false;
			}
			RCIResponseParser parser = parseRCIAnswer(answer);
			if (parser == null) {
				if (enable)
					errorMessage = "Error enabling Python auto start script status at "
							+ index + " > " + errorMessage;
				else
					errorMessage = "Error disabling Python auto start script status at "
							+ index + " > " + errorMessage;
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			if (enable)
				errorMessage = "Error enabling Python auto start script status at "
						+ index + " > " + e.getMessage();
			else
				errorMessage = "Error disabling Python auto start script status at "
						+ index + " > " + e.getMessage();
			return false;
		}
	}

	/**
	 * Configures the autostart python script command of the specified global
	 * index.
	 * 
	 * @param index The global autostart command index.
	 * @param enable Whether the autostart script is enabled.
	 * @param filePath The autostart command.
	 * @param callback The on exit action.
	 * @param timeOut The connection timeOut.
	 * 
	 * @return {@code true} if the operation was successful.
	 */
	public boolean setAutostartPythonScript(int index, boolean enable,
			String filePath, String callback, int timeOut) {
		try {
			String request = RCIUtils.generateSetAutoStartScriptRequest(
					index, enable, filePath, callback, true);
			String answer = sendRequest(request, timeOut);
			if (error) {
				errorMessage = "Error configuring Python auto start script at "
						+ index + " > " + errorMessage;
				return false;
			}
			RCIResponseParser parser = parseRCIAnswer(answer);
			if (parser == null) {
				errorMessage = "Error configuring Python auto start script at "
						+ index + " > " + errorMessage;
				return false;
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = "Error configuring Python auto start script at "
					+ index + " > " + e.getMessage();
			return false;
		}
	}

	/**
	 * Configures the autostart transport command of the specified global
	 * index.
	 * 
	 * @param index The global autostart command index
	 * @param enable Whether the autostart command is enabled.
	 * @param filePath The autostart command.
	 * @param timeOut The connection timeOut.
	 * 
	 * @return {@code true} if the operation was successful.
	 */
	public boolean setAutostartPythonTransPortScript(int index, boolean enable,
			String filePath, int timeOut) {
		try {
			String request = RCIUtils.generateSetAutoStartTransPortScriptRequest(
					index, enable, filePath, true);
			String answer = sendRequest(request, timeOut);
			if (error) {
				errorMessage = "Error configuring auto start command at "
						+ index + " > " + errorMessage;
				return false;
			}
			RCIResponseParser parser = parseRCIAnswer(answer);
			if (parser == null) {
				errorMessage = "Error configuring auto start command at "
						+ index + " > " + errorMessage;
				return false;
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = "Error configuring auto start command at " + index
					+ " > " + e.getMessage();
			return false;
		}
	}

	/**
	 * Retrieves the iDigi configuration of the current connected device.
	 * 
	 * @param timeOut The connection timeOut.
	 * 
	 * @return A table of the {@code AbstractRCICommandGroup} with the device iDigi configuration.
	 */
	public Hashtable<String, AbstractRCICommandGroup> getiDigiConfiguration(int timeOut) {
		try {
			String request = RCIUtils.generateGetiDigiConfigRequest(true);
			String answer = sendRequest(request, timeOut);
			if (error) {
				errorMessage = "Error reading Device Cloud Settings > "
						+ errorMessage;
				return null;
			}
			RCIResponseParser parser = parseRCIAnswer(answer);
			if (parser == null) {
				errorMessage = "Error reading Device Cloud Settings > "
						+ errorMessage;
				return null;
			}
			return parser.getGroups();
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = "Error reading Device Cloud Settings > "
					+ e.getMessage();
			return null;
		}
	}

	/**
	 * Configures the device cloud parameters of the current connected device.
	 * 
	 * @param enabled The iDigi status.
	 * @param iDigiServerAddress The iDigi server address.
	 * @param connectionType The connection type.
	 * @param reconnectTimeOut The reconnect timeOut.
	 * @param connectionId The connection index.
	 * @param timeOut the connection timeOut.
	 * 
	 * @return The result.
	 */
	public boolean setiDigiConfiguration(boolean enabled,
			String iDigiServerAddress, String connectionType,
			int reconnectTimeOut, int connectionId, int timeOut) {
		try {
			String request = RCIUtils.generateSetiDigiConfigRequest(enabled,
					iDigiServerAddress, connectionType, reconnectTimeOut,
					connectionId, true);
			String answer = sendRequest(request, timeOut);
			if (error) {
				errorMessage = "Error configuring Device Cloud Settings > "
						+ errorMessage;
				return false;
			}
			RCIResponseParser parser = parseRCIAnswer(answer);
			// A parseable answer is enough for success. The status value is not compared with 0
			// here.
			if (parser != null) {
				return true;
			} else {
				errorMessage = "Error configuring Device Cloud Settings > "
						+ errorMessage;
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = "Error configuring Device Cloud Settings > "
					+ e.getMessage();
			return false;
		}
	}

	/**
	 * Retrieves the network configuration of the current connected device.
	 * 
	 * @param timeOut The connection timeOut.
	 * 
	 * @return A table of the {@code AbstractRCICommandGroup} with the device network configuration.
	 */
	public Hashtable<String, AbstractRCICommandGroup> getNetworkConfiguration(int timeOut) {
		try {
			String request = RCIUtils.generateGetNetworkConfigRequest(true);
			String answer = sendRequest(request, timeOut);
			if (error) {
				errorMessage = "Error reading Network Settings > "
						+ errorMessage;
				return null;
			}
			RCIResponseParser parser = parseRCIAnswer(answer);
			if (parser == null) {
				errorMessage = "Error reading Network Settings > "
						+ errorMessage;
				return null;
			}
			return parser.getGroups();
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = "Error reading Network Settings > "
					+ e.getMessage();
			return null;
		}
	}

	/**
	 * Configures the network parameters of the current connected device.
	 * 
	 * @param dhcpEnabled The DHCP status.
	 * @param deviceIp The device's IP address.
	 * @param subnetMask The subnet mask.
	 * @param gatewayIp The gateway IP address.
	 * @param timeOut the connection timeOut.
	 * 
	 * @return {@code true} if the operation was successful.
	 */
	public boolean setNetworkConfiguration(boolean dhcpEnabled, String deviceIp,
			String subnetMask, String gatewayIp, int timeOut) {
		try {
			String request = RCIUtils.generateSetNetworkRequest(dhcpEnabled,
					deviceIp, subnetMask, gatewayIp, true);
			String answer = sendRequest(request, timeOut);
			if (error) {
				errorMessage = "Error configuring Network Settings > "
						+ errorMessage;
				return false;
			}
			RCIResponseParser parser = parseRCIAnswer(answer);
			if (parser != null) {
				return true;
			} else {
				errorMessage = "Error configuring Network Settings > "
						+ errorMessage;
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = "Error configuring Network Settings > "
					+ e.getMessage();
			return false;
		}
	}

	/**
	 * Retrieves the product type of the connected device.
	 * 
	 * @param timeOut The connection timeOut.
	 * 
	 * @return The device type of the connected device or {@code null} if an
	 * error occurred while retrieving it
	 */
	public String getDeviceType(int timeOut) {
		Hashtable<String, AbstractRCICommandGroup> response = getDeviceInfoRequest(timeOut);
		// Each step is checked for null before the next call, so a missing group or product entry
		// falls through to the not-found message. That message replaces any more specific one left
		// by getDeviceInfoRequest.
		if (response != null && response.containsKey("device_info")
				&& response.get("device_info").getCommand("product") != null)
			return response.get("device_info").getCommand("product").getValue();
		errorMessage = "Error reading device information > Devite type not found on RCI";
		return null;
	}

	/**
	 * Uploads a new firmware binary of the XBee radio to the device and
	 * requests the firmware update.
	 * 
	 * @param xbeeFirmware The XBee firmware file.
	 * @param timeOut The connection timeOut.
	 * 
	 * @return {@code true} if the operation was successful, {@code false}
	 *         otherwise.
	 */
	public boolean updateXBeeFirmware(File xbeeFirmware, int timeOut) {
		// The firmware file has to be on the device before the update request is sent, because
		// that request names it only by file name. The upload goes to DEVICE_FILE_PATH + "/mesh/"
		// + that name, which is "/WEB/mesh/<name>". On failure, errorMessage already holds the
		// upload's own "Error uploading file ..." text, and this prefix goes in front of it.
		if (!uploadFile(xbeeFirmware, DEVICE_FILE_PATH + "/mesh/" + xbeeFirmware.getName(), timeOut)) {
			errorMessage = "Error updating XBee firmware > " + errorMessage;
			return false;
		}
		try {
			// Only the bare file name goes into the update request, which matches the name the
			// upload above stored it under.
			String xbeeFirmwareName = xbeeFirmware.getName();
			String request = RCIUtils.generateUploadXBeeFirmwareRequest(
					xbeeFirmwareName, true);
			String answer = sendRequest(request, timeOut);
			if (error) {
				errorMessage = "Error updating XBee firmware > " + errorMessage;
				return false;
			}
			RCIResponseParser parser = parseRCIAnswer(answer);
			// Success only requires a parseable answer to the update request.
			if (parser != null) {
				return true;
			}
			errorMessage = "Error updating XBee firmware > " + errorMessage;
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = "Error updating XBee firmware > " + e.getMessage();
			return false;
		}
	}

	/**
	 * Parse the RCI String answer received.
	 * 
	 * @param rciAnswer The RCI String answer received.
	 * 
	 * @return The RCIResponseParser containing the answer values.
	 */
	private RCIResponseParser parseRCIAnswer(String rciAnswer) {
		// On any parse failure this sets errorMessage to "Error parsing RCI answer > <detail>" and
		// returns null. Callers then prepend their own context, giving for example "Error reading
		// device state > Error parsing RCI answer > <detail>". Exceptions other than JDOMException
		// and IOException pass through to the caller's catch block.
		RCIResponseParser parser = new RCIResponseParser(rciAnswer);
		try {
			if (parser.startParsing())
				return parser;
			// Here startParsing returned false rather than throwing, so the detail comes from the
			// parser's own error text.
			errorMessage = "Error parsing RCI answer > " + parser.getError();
			return null;
		} catch (JDOMException e) {
			errorMessage = "Error parsing RCI answer > " + e.getMessage();
			return null;
		} catch (IOException e) {
			errorMessage = "Error parsing RCI answer > " + e.getMessage();
			return null;
		}
	}

	/**
	 * Sends the given RCI query and returns the groups of the answer.
	 * 
	 * @param query The RCI query.
	 * @param timeOut The connection timeOut.
	 * 
	 * @return The groups of the answer, {@code null} if an error occurred.
	 */
	public Hashtable<String, AbstractRCICommandGroup> getRCIRequestGroups(String query, int timeOut) {
		try {
			String queryReq = generateRCIRequest(query, 1);

			String answer = sendRequest(queryReq, timeOut);
			// Unlike the other methods, failures here leave errorMessage without a context prefix.
			// The send's message stays as is, and a parse failure stores only the parser's error
			// text.
			if (error)
				return null;

			RCIResponseParser parser = new RCIResponseParser(answer);
			if (parser.startParsing())
				return parser.getGroups();
			errorMessage = parser.getError();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = e.getMessage();
			return null;
		}
	}
}
