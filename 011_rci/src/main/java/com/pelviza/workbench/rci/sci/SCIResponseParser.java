package com.pelviza.workbench.rci.sci;

import com.pelviza.workbench.rci.model.AbstractResponseParser;
import com.pelviza.workbench.rci.model.IDigiDevice;
import com.pelviza.workbench.rci.model.RemoteFile;
import com.pelviza.workbench.rci.model.RemoteFolder;
import com.pelviza.workbench.rci.model.ResponseStatus;
import com.pelviza.workbench.rci.utils.Base64Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * SCI response parser. This class knows the SCI answers format so it can parse
 * the answer and retrieve the information found in it.
 */
public class SCIResponseParser extends AbstractResponseParser {
	
	public final static String FIELD_REPLY = "sci_reply";
	public final static String FIELD_COMMANDS = "commands";
	public final static String FIELD_MESSAGE = "send_message";
	public final static String FIELD_FILE_SYSTEM = "file_system";
	public final static String FIELD_DEVICE = "device";
	
	public final static String FILE_SYSTEM_LIST = "ls";
	public final static String FILE_SYSTEM_GET_FILE = "get_file";
	public final static String FILE_SYSTEM_PUT_FILE = "put_file";
	public final static String FILE_SYSTEM_REMOVE_FILE = "rm";
	
	public final static String FIELD_ERROR = "error";
	
	//Only for file system commands
	public final static String FIELD_DATA = "data";
	
	/**
	 * List of cloud devices found in the last parsed SCI answer.
	 */
	private ArrayList<IDigiDevice> cloudDevices;
	
	private Element sciAnswer = null;
	
	/**
	 * Creates a new {@code SCIResponseParser} to analyze the given SCI
	 * response string.
	 * 
	 * @param response
	 *            The SCI response string to parse.
	 */
	public SCIResponseParser(String response) {
		super(response);
	}
	
	/**
	 * Creates a new {@code SCIResponseParser} to analyze an already parsed
	 * SCI answer element.
	 * 
	 * @param data
	 *            The SCI answer element to parse.
	 */
	public SCIResponseParser(Element data) {
		// The empty string steers startParsing to the stored element instead of parsing text.
		super("");
		sciAnswer = data;
	}
	
	/**
	 * Parses the SCI answer and retrieves the devices or the file system
	 * command result found in it.
	 * 
	 * @return true if the answer was parsed successfully, false otherwise.
	 * @throws IOException 
	 * @throws JDOMException 
	 */
	@SuppressWarnings("unchecked")
	public boolean startParsing() throws JDOMException, IOException {
		//Process the response
		result = null;
		status = new ResponseStatus(0);
		error = null;
		groups.clear();
		
		Element root = null;
		// A non-empty response string takes precedence over an element given to the constructor.
		// The element is used only when the string is empty.
		if (!response.equals("")) {
			SAXBuilder parser = new SAXBuilder();
			// External general/parameter entities and external DTD loading are disabled, so a
			// DOCTYPE in the response cannot make the parser read other files or URLs.
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = parser.build(new StringReader(response));
			root = doc.getRootElement();
		} else if (sciAnswer != null) {
			root = sciAnswer;
		}
		
		if (root == null) {
			//TODO: report error
			return false;
		}

		// Reset on every parse, so getDevicesFound reflects only this answer. It stays null when
		// no device element is present.
		cloudDevices = null;
		//Root has to be sci_reply in order to know it has at least one device and it was answered
		if (root.getName().equals(FIELD_REPLY)) {
			// Only the first child of the reply decides the action. The reply must have at least
			// one child, or get(0) throws.
			Element action = (Element)root.getChildren().get(0);
			
			if (checkSCIError(action)) {
				return false;
			}

			if (action.getName().equals(FIELD_MESSAGE)) {
				List<Element> devices = action.getChildren();
				Iterator<Element> it = devices.iterator();
				while (it.hasNext()) {
					Element device = it.next();
					if (device.getName().equals(FIELD_DEVICE)) {
						IDigiDevice myDevice = new IDigiDevice(device.getAttributeValue("id"));
						// This local shadows the field. Only each device's first child is taken as
						// its answer.
						Element sciAnswer = (Element)device.getChildren().get(0);

						myDevice.setSCIAnswer(sciAnswer);
						//We fill the information here
						myDevice.fillInformation();

						if (cloudDevices == null) {
							cloudDevices = new ArrayList<IDigiDevice>();
						}	
						cloudDevices.add(myDevice);
					}
				}
				// Returns true even when no device element was found, leaving cloudDevices null.
				return true;
			} else if (action.getName().equals(FIELD_FILE_SYSTEM)) {
				List<Element> devices = action.getChildren();
				Iterator<Element> it = devices.iterator();
				while (it.hasNext()) {
					Element device = it.next();
					if (device.getName().equals(FIELD_DEVICE)) {
						IDigiDevice myDevice = new IDigiDevice(device.getAttributeValue("id"));
						Element sciAnswer = (Element)device.getChildren().get(0);
						
						// Unlike send_message, an error from any single device stops parsing and
						// returns false. Devices collected before that error remain in
						// cloudDevices.
						if (checkSCIError(sciAnswer)) {
							return false;
						}
						
						myDevice.setSCIAnswer(sciAnswer);
						//We fill the information here
						myDevice.fillInformation();

						if (cloudDevices == null) {
							cloudDevices = new ArrayList<IDigiDevice>();
						}	
						cloudDevices.add(myDevice);
					}
				}
				return true;
			}
		} else if (root.getName().equals(FIELD_COMMANDS)){
			//We received a file system command answer
			Element action = (Element)root.getChildren().get(0);
			
			// Check for errors
			if (checkSCIError(action)) {
				return false;
			}
			
			if (action.getName().equals(FILE_SYSTEM_LIST) ||
				action.getName().equals(FILE_SYSTEM_PUT_FILE) || 
				action.getName().equals(FILE_SYSTEM_GET_FILE) || 
				action.getName().equals(FILE_SYSTEM_REMOVE_FILE)) {
				return parseFileSystemCommand(action);
			}
		} else if (root.getName().equals(FIELD_ERROR)) {
			// This is the case when a command is not well defined
			if (checkSCIError(root))
				return false;
		}
		
		// Reached for reply, commands or action names that none of the branches above recognise.
		return false;
	}
	
	/**
	 * Returns the devices found in the SCI answer
	 * @return the devices found, or null if none were found.
	 */
	public ArrayList<IDigiDevice> getDevicesFound() {
		return cloudDevices;
	}
	
	/**
	 * Parses a file system command answer to retrieve the result
	 * 
	 * @param action the file system command element.
	 * @return true if the command answer was parsed successfully, false otherwise.
	 */
	private boolean parseFileSystemCommand(Element action) {
		if (action.getName().equals(FILE_SYSTEM_LIST)) {
			return parseFileSystemList(action);
		} else if (action.getName().equals(FILE_SYSTEM_GET_FILE)) {
			return parseFileSystemGetFile(action);
		} else if (action.getName().equals(FILE_SYSTEM_PUT_FILE)) {
			return parseFileSystemPutFile(action);
		} else if (action.getName().equals(FILE_SYSTEM_REMOVE_FILE)) {
			return parseFileSystemRemoveFile(action);
		} else if (action.getName().equals(FIELD_ERROR)) {
			parseError(action);
		}
		return false;
	}


	private boolean parseFileSystemList(Element command) {
		command.getAttributeValue("dir");
		HashMap<String, Object> files = new HashMap<String, Object>();
		List<Element> children = command.getChildren();
		Iterator<Element> it = children.iterator();
		while (it.hasNext()) {
			Element myElement = it.next();
			if (checkSCIError(myElement)) {
				return false;
			}
			if (myElement.getName().equals("dir")) {
				String folderPath = myElement.getAttributeValue("path");
				// Splits at the last slash, so "/WEB/python/app.py" gives name "app.py" and
				// location "/WEB/python", and "/tmp" gives location "". The path must contain a
				// slash, or substring(0, -1) throws.
				String folderName = folderPath.substring(folderPath.lastIndexOf("/")+1);
				String locationFolder = folderPath.substring(0, folderPath.lastIndexOf("/"));
				if (folderName.equals(".") || folderName.equals("..") 
						|| folderName.equals(".ssh")) {
					continue;
				}
				RemoteFolder myFolder = new RemoteFolder(folderName, locationFolder);
				// Entries are keyed by bare name, so a later file or folder with the same name
				// replaces an earlier one.
				files.put(myFolder.getName(), myFolder);
			} else if (myElement.getName().equals("file")) {
				String filePath = myElement.getAttributeValue("path");
				String fileName = filePath.substring(filePath.lastIndexOf("/")+1);
				String locationFile = filePath.substring(0, filePath.lastIndexOf("/"));
				// A missing, non-numeric or above-int-range size attribute throws
				// NumberFormatException.
				RemoteFile myFile = new RemoteFile(fileName, locationFile, Integer.valueOf(myElement.getAttributeValue("size")));
				files.put(myFile.getName(), myFile);

			}
		}
		// Result maps each name to a RemoteFolder or RemoteFile.
		result = files;
		return true;
	}
	
	private boolean parseFileSystemGetFile(Element command) {
		Element action = (Element) command.getChildren().get(0);
		if (action.getName().equals(FIELD_DATA)) {
			List<Element> elements = action.getChildren();
			// An error element nested inside data marks the whole transfer as failed.
			if (elements.size() > 0 && checkSCIError(elements.get(0))) {
				return false;
			}
			// getValue concatenates the text of data and all its descendants before Base64
			// decoding.
			String encodedFile = action.getValue();
			byte[] fileContents = Base64Utils.decode(encodedFile);
			result = fileContents;
			return true;
		} else if (action.getName().equals(FIELD_ERROR)) {
			parseError(action);
		}
		return false;
	}
	
	private boolean parseFileSystemPutFile(Element command) {
		List<Element> children = command.getChildren();
		Iterator<Element> it = children.iterator();
		while (it.hasNext()) {
			Element myElement = it.next();
			if (checkSCIError(myElement)) {
				return false;
			}
		}
		// Succeeds when no child is an error element, including when there are no children.
		return true;
	}
	
	private boolean parseFileSystemRemoveFile(Element command) {
		List<Element> children = command.getChildren();
		Iterator<Element> it = children.iterator();
		while (it.hasNext()) {
			Element myElement = it.next();
			if (checkSCIError(myElement)) {
				return false;
			}
		}
		return true;
	}
	
	protected boolean checkSCIError(Element myElement) {
		if (myElement.getName().equals(FIELD_ERROR)) {
			parseError(myElement);
			return true;
		} else {
			return false;
		}
	}
}
