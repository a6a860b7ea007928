/*
 * Queries a Device Cloud web service over HTTPS for the account's devices and turns its XML answer
 * into IDigiDevice objects. getDevices builds the request URL from the host, attaches Basic
 * credentials through setCredentials, reads the whole body into one string and hands it to
 * parseResponse, which sends each DeviceCore element through parseDevice. parseDevicesFromResponse
 * runs the same parsing on a body obtained some other way. getDevices and parseDevicesFromResponse
 * report checked failures by returning null and leaving a text in errorMessage, read through
 * getErrorMessage, while an empty list means no devices were reported.
 */
package com.pelviza.workbench.rci.model;

import com.pelviza.workbench.rci.utils.Base64Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class IDigiDeviceDiscoverer {
	//Constants
	private static final String HTTP_HEAD = "https://";
	/**
	 * Joined after HTTP_HEAD and the host with no separator added, so the host is expected without
	 * a scheme or a trailing path.
	 */
	private static final String REQUEST_PATH = "/ws/DeviceCore";
	//XML fields
	private static final String FIELD_RESULT = "result";
	/**
	 * parseResponse reads this count only to choose between returning an empty list and walking
	 * the DeviceCore children.
	 */
	private static final String FIELD_TOTAL_ROWS = "resultTotalRows";
	private static final String FIELD_RESULT_SIZE = "resultSize";
	private static final String FIELD_DEVICE_CORE = "DeviceCore";
	private static final String FIELD_DEV_CELLULAR_MODEM_ID = "devCellularModemId";
	/**
	 * A device is kept only when this child has non-blank text, which becomes the IDigiDevice
	 * constructor argument.
	 */
	private static final String FIELD_DEV_CONNECTWARE_ID = "devConnectwareId";
	private static final String FIELD_DEV_EFFECTIVE_END_DATE = "devEffectiveEndDate";
	private static final String FIELD_DEV_EFFECTIVE_START_DATE = "devEffectiveStartDate";
	private static final String FIELD_DEV_ID = "devId";
	private static final String FIELD_DEV_MAC = "devMac";
	private static final String FIELD_DEV_PART_NUMBER = "devPartNumber";
	private static final String FIELD_DEV_RECORD_END_DATE = "devRecordEndDate";
	private static final String FIELD_DEV_RECORD_START_DATE = "devRecordStartDate";
	private static final String FIELD_DEV_SERIAL_NO = "devSerialNo";
	private static final String FIELD_DEV_TERMINATED = "devTerminated";
	private static final String FIELD_DEV_VERSION = "devVersion";
	private static final String FIELD_DP_CONNECTION_STATUS = "dpConnectionStatus";
	private static final String FIELD_DP_CONTACT = "dpContact";
	private static final String FIELD_DP_DESCRIPTION = "dpDescription";
	private static final String FIELD_DP_DNS_HOST = "dpDnshost";
	private static final String FIELD_DP_DEVICE_TYPE = "dpDeviceType";
	private static final String FIELD_DP_FIRMWARE_LEVEL = "dpFirmwareLevel";
	private static final String FIELD_DP_FIRMWARE_LEVEL_DESC = "dpFirmwareLevelDesc";
	private static final String FIELD_DP_GLOBAL_IP = "dpGlobalIp";
	private static final String FIELD_DP_LAST_CONNECT_TIME = "dpLastConnectTime";
	private static final String FIELD_DP_LAST_KNOWN_IP = "dpLastKnownIp";
	private static final String FIELD_DP_LOCATION = "dpLocation";
	private static final String FIELD_DP_MAP_LAT = "dpMapLat";
	private static final String FIELD_DP_MAP_LONG = "dpMapLong";
	private static final String FIELD_DP_PAN_ID = "dpPanId";
	private static final String FIELD_DP_RESTRICTED_STATUS = "dpRestrictedStatus";
	private static final String FIELD_DP_SERVER_ID = "dpServerId";
	private static final String FIELD_ID = "id";
	private static final String FIELD_CST_ID = "cstId";
	private static final String FIELD_GRP_ID = "grpId";
	private static final String FIELD_XP_EXT_ADDR = "xpExtAddr";
	//Class attributes
	private String user;
	private String password;
	private String host;
	/**
	 * Shared by the public methods: getDevices clears it at the start, while parseResponse and
	 * parseDevicesFromResponse only overwrite it on failure, so an older message can survive a
	 * later successful parse.
	 */
	private String errorMessage;
	private String response;
	ArrayList<IDigiDevice> devices = new ArrayList<IDigiDevice>();
	/**
	 * Read timeout in seconds; getDevices multiplies it by 1000, so 15 becomes 15000 ms, and 0
	 * means HttpURLConnection waits without a read timeout.
	 */
	private int timeout;

	public IDigiDeviceDiscoverer(String host, String user, String password, int timeout) {
		super();
		this.user = user;
		this.password = password;
		this.host = host;
		this.timeout = timeout;
	}
	
	/**
	 * Null input gives an empty list, so callers see no devices rather than an error; malformed
	 * XML gives null with errorMessage set, and so does a wrong root element through
	 * parseResponse.
	 */
	public ArrayList<IDigiDevice> parseDevicesFromResponse(String response) {
		if (response == null) {
			return new ArrayList<IDigiDevice>();
		}
		try {
			return parseResponse(response);
		} catch (JDOMException e1) {
			errorMessage = "Error retrieving Device Cloud devices: "+e1.getMessage();
			return null;
		} catch (IOException e1) {
			errorMessage = "Error retrieving Device Cloud devices: "+e1.getMessage();
			return null;
		}
	}

	public ArrayList<IDigiDevice> getDevices() {
		errorMessage = "";
		URL url;
		HttpURLConnection connection = null;
		BufferedReader read = null;
		try {
			// The URL is the scheme, host and REQUEST_PATH concatenated; a result that cannot form
			// a URL ends in the MalformedURLException branch.
			url = new URL(HTTP_HEAD+host+REQUEST_PATH);
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(timeout*1000);
			connection.setDoOutput(false);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			// Credentials must be set before getInputStream, because that call sends the request
			// and request properties can no longer be changed afterwards.
			setCredentials(connection, user, password);
			//Get response
			read = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line;
			StringBuilder response = new StringBuilder();
			// readLine drops line terminators, so the body is joined into a single line before
			// parsing.
			while ((line = read.readLine())!= null) {
				response.append(line);
			}
			// Check HTTP status
			int httpStatus = connection.getResponseCode();
			//Check for HTTP Status = 200 OK.
			if (httpStatus != 200) {
				// Reached for a status other than 200 that still produced a readable body, such as
				// 201 or 204; the text carries the code and reason phrase.
				errorMessage = ("Error retrieving Device Cloud devices: HTTP Status "+httpStatus + " - "+connection.getResponseMessage());
				read.close();
				if (connection != null) {
					connection.disconnect();
				}
				return null;
			} else {
				return parseResponse(response.toString());
			}
		} catch (MalformedURLException e) {
			errorMessage = "Error retrieving Device Cloud devices: "+e.getMessage();
			return null;
		} catch (IOException e) {
			// A redirect loop is reported as bad credentials; the match depends on the wording of
			// the exception message.
			if (e.getMessage().contains("Server redirected too many")) {
				errorMessage = "Error retrieving Device Cloud devices: Device Cloud user or password not valid.";
			} else {
				errorMessage = "Error retrieving Device Cloud devices: "+e.getMessage();
			}
			return null;
		} catch (JDOMException e) {
			errorMessage = "Error retrieving Device Cloud devices: "+e.getMessage();
			return null;
		} finally {
			// Runs on every path, including the early return after a bad status where the reader
			// was already closed; closing a closed BufferedReader again has no effect.
			if (read != null) {
				try {
					read.close();
				} catch (IOException e) {
					// Ignore close errors.
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList<IDigiDevice> parseResponse(String response) throws JDOMException, IOException {
		ArrayList<IDigiDevice> devs = new ArrayList<IDigiDevice>();
		SAXBuilder parser = new SAXBuilder();
		// Every external entity or DTD the response refers to resolves to empty content, so
		// parsing does not load the referenced resource.
		parser.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		Document doc = parser.build(new StringReader(response));
		Element root = doc.getRootElement();
		// Any root other than result counts as an invalid answer: null is returned with
		// errorMessage set, and the public callers pass that null straight through.
		if (root.getName().equals(FIELD_RESULT)) {
			Element results = root.getChild(FIELD_TOTAL_ROWS);
			// When non-zero, the count does not size the list; the DeviceCore children actually
			// present do, so a total of 5 with 2 children, one lacking devConnectwareId, gives a
			// list of 1.
			int numDevices = Integer.parseInt(results.getValue());
			if (numDevices == 0) {
				return devs;
			} else {
				List<Element> devicesFound = root.getChildren(FIELD_DEVICE_CORE);
				Iterator<Element> it = devicesFound.iterator();
				while (it.hasNext()) {
					Element deviceElement = it.next();
					IDigiDevice dev = parseDevice(deviceElement);
					if (dev != null) {
						devs.add(dev);
					}
				}
				return devs;
			}
		} else {
			errorMessage = "Error retrieving Device Cloud devices: Invalid answer";
			return null;
		}
	}

	
	/**
	 * Returns null for a missing element or a blank connectware id, and parseResponse skips those.
	 * Each device also carries this discoverer's host, user and password. Missing text fields
	 * become empty strings, except the group, which may stay null.
	 */
	private IDigiDevice parseDevice(Element deviceElement) {
		if (deviceElement == null) {
			return null;
		}
		
		String connectWareID = deviceElement.getChildText(FIELD_DEV_CONNECTWARE_ID);
		if (connectWareID == null || connectWareID.trim().length() == 0) {
			return null;
		}
		IDigiDevice device = new IDigiDevice(connectWareID);
		device.setHost(host);
		device.setUser(user);
		device.setPassword(password);
		
		String databaseID = deviceElement.getChildText(FIELD_DEV_ID);
		if (databaseID != null) {
			device.setDataBaseID(databaseID);
		}
		
		int connected;
		try {
			// getChildText returns null for a missing child and Integer.parseInt rejects null with
			// NumberFormatException, so a missing or non-numeric status counts as 0; only exactly
			// 1 marks the device connected, and 2 gives disconnected.
			connected = Integer.parseInt(deviceElement.getChildText(FIELD_DP_CONNECTION_STATUS));
		} catch (NumberFormatException e) {
			connected = 0;
		}
		if (connected == 1) {
			device.setConnected(true);
		} else {
			device.setConnected(false);
		}
		
		String product = deviceElement.getChildText(FIELD_DP_DEVICE_TYPE);
		if (product == null) {
			product = "";
		}
		device.setProduct(product);
		
		device.setGroup(deviceElement.getChildText(FIELD_GRP_ID));
		String mac = deviceElement.getChildText(FIELD_DEV_MAC);
		if (mac == null) {
			mac = "";
		}
		device.setMacAddress(mac);
		
		String desc = deviceElement.getChildText(FIELD_DP_DESCRIPTION);
		if (desc == null) {
			desc = "";
		}
		device.setDescription(desc);
		
		// getValue joins the text of all descendants, so nested elements under dpLastKnownIp add
		// their text too; a missing element leaves the empty string.
		Element ipElement = deviceElement.getChild(FIELD_DP_LAST_KNOWN_IP);
		String ip = "";
		if (ipElement != null) {
			ip = ipElement.getValue();
		}
		device.setIP(ip);
		
		String firmware = deviceElement.getChildText(FIELD_DP_FIRMWARE_LEVEL_DESC);
		if (firmware == null) {
			firmware = "";
		}
		device.setFirmware(firmware);
	
		return device;
	}

	/**
	 * Sets the credentials to the given connection, using Basic Access Authentication.
	 * 
	 * @param conn HTTP connection.
	 * @param username Server username. 
	 * @param password Server password.
	 */
	private void setCredentials(HttpURLConnection conn, String username, String password) {
		// Create a string with the user name and password separated by ':'.
		StringBuilder credentials = new StringBuilder();
		// The user is added only if non-empty, and the colon only with a non-empty password: user
		// a and password b give a:b, user a alone gives a, password b alone gives :b. The default
		// Authenticator installed below is process-wide, so the latest call's credentials answer
		// challenges for every connection in the JVM.
		if (username != null && username.length() > 0)
			credentials.append(username);
		if (password != null && password.length() > 0)
			credentials.append(":").append(password);
		// Clear any previously set default authenticator.
		Authenticator.setDefault(null);
		// If no credentials were given, don't set the HTTP authorization property.
		if (credentials.length() > 0) {
			// HTTP authorization.
			conn.setRequestProperty("Authorization", "Basic " + Base64Utils.encodeString(credentials.toString(), false));
			// Authenticator for HTTP challenges.
			Authenticator.setDefault(new AbstractRCISCIHandler.HttpAuthenticator(username, password));
		}
	}	
	
	/**
	 * Empty after a successful getDevices, otherwise the latest failure text; most useful after
	 * one of the methods returns null.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

}
