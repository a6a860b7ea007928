package com.pelviza.workbench.rciutils;

import com.pelviza.workbench.WorkbenchPlugin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class DeviceCloudConnection {

	// Constants.
	private static final String HTTP_PROTOCOL = "https://";
	private static final String REGISTER_PAGE = "/ws/DeviceCore";
	private static final String VENDOR_PAGE = "/ws/DeviceVendor";
	
	// http codes constants.
	private static final int OK = 200;
	private static final int DEVICE_ADDED = 201;
	private static final int MULTI_STATUS = 207;
	private static final int BAD_REQUEST = 400;
	private static final int UNAUTHORIZED = 401;
	private static final int FORBIDDEN = 403;
	private static final int INTERNAL_SERVER_ERROR = 500;
	
	private static final String DEVICECORE_TAG_START = "<DeviceCore>";
	private static final String DEVICECORE_TAG_END = "</DeviceCore>";
	private static final String DEVICEVENDOR_TAG_START = "<DeviceVendor>";
	private static final String DEVICEVENDOR_TAG_END = "</DeviceVendor>";
	private static final String ID_TAG_START = "<devConnectwareId>";
	private static final String ID_TAG_END = "</devConnectwareId>";
	private static final String ID_VENDOR_DESC = "dvVendorIdDesc";
	
	private static final String FIELD_RESULT = "result"; //$NON-NLS-1$
	
	private static final String FIELD_DEVICE_CORE = "DeviceCore"; //$NON-NLS-1$
	private static final String FIELD_TOTAL_ROWS = "resultTotalRows"; //$NON-NLS-1$
	
	private static final String FIELD_DEVICE_VENDOR = "DeviceVendor";  //$NON-NLS-1$
	private static final String FIELD_DEV_CONNECTWARE_ID = "devConnectwareId"; //$NON-NLS-1$

	// Variable to store the Device Cloud server/login/password.
	private String cloudServer;
	private String httpCloudServer;
	private String cloudLogin;
	private String cloudPassword;

	// Variable to store an error message.
	private String errorMessage;
	
	/**
	 * Constructor for DeviceCloudConnection.
	 * @param cloudServer The cloud server.
	 * @param cloudLogin The login for cloud account.
	 * @param cloudPassword The password for cloud account.
	 * @param timeout Timeout value (not used).
	 */
	public DeviceCloudConnection(String cloudServer, 
			String cloudLogin, String cloudPassword, int timeout) {
		this.cloudServer = cloudServer;
		this.httpCloudServer = HTTP_PROTOCOL + cloudServer;
		this.cloudLogin = cloudLogin;
		this.cloudPassword = cloudPassword;
	}
	
	/**
	 * Returns the device's idConnectWare, using the MAC address or IMEI.
	 * @param macOrImei Mac address or IMEI to retrieve the device's idConnectWare.
	 * @return The device ID.
	 */	
	public static String getDeviceID(String macOrImei) {
		if (Pattern.matches("([\\da-fA-F]{2}:){5}[\\da-fA-F]{2}", macOrImei)) { //$NON-NLS-1$
			String deviceID = macOrImei.replace(":", "").trim();  //$NON-NLS-1$ //$NON-NLS-2$
			return formatID(deviceID, false);
			
		} else if (Pattern.matches("[\\d]{15}", macOrImei)) { //$NON-NLS-1$
			return formatID(macOrImei, true);
		}
		return macOrImei;
	}
	/**
	 * Formats the device ID.
	 * From any length to 32 length, separating each 8 characters
	 * with a dash. If the ID already contains a dash, it is not split.
	 * @param oldID Device ID to format.
	 * @param isUsbUartDevice <code>true</code> to set the 4th character of the ID to "1". 
	 * @return Formatted ID.
	 */
	public static String formatID(String oldID, boolean isUsbUartDevice) {
		if(oldID == null)
			return ""; //$NON-NLS-1$
		
		// MAC Address of 12 chars, we have to insert that "FFFF" string in the middle.
		if (oldID.length() == 12) {
			String tempID = oldID.substring(0, 6);
			tempID += "FFFF" + oldID.substring(6); //$NON-NLS-1$
			oldID = tempID;
		}
		// ID is not 32 length, so we have to complete it with 0's.
		if (oldID.length() < 32) {
			int numZeros = 32 - oldID.length();
			for (int z = 0; z < numZeros; z++)
				oldID = "0" + oldID; //$NON-NLS-1$
		}
		StringBuilder finalID = new StringBuilder();
		int index = 0;
		if (oldID.indexOf("-") == -1) { //$NON-NLS-1$
			for (int i = 0; i < 4; i++) {
				finalID.append(oldID.substring(index, index + 8));
				if (i < 3)
					finalID.append("-");		 //$NON-NLS-1$
				index += 8;
			}
			// If is USB/UART device, change the 4th character with a "1".
			if (isUsbUartDevice)
				finalID = finalID.replace(3, 4, "1"); //$NON-NLS-1$
			
			oldID = finalID.toString();
		}
		return oldID;
		
	}
	
	public String getVendorID() {
		resetErrorMessage();
		if (cloudLogin == null || cloudPassword == null || cloudServer == null
				|| cloudLogin.length() == 0 || cloudPassword.length() == 0 || cloudServer.length() == 0) {
			errorMessage = "Device Cloud Settings not found"; //$NON-NLS-1$
			return null;
		}
		
		try {
			String vendorID = sendVendorRequest(false, 10);
			
			if (errorMessage == null || errorMessage.length() > 0)
				return null;
			
			if (vendorID == null) {
				sendVendorRequest(true, 10);
				if (errorMessage == null || errorMessage.length() > 0)
					return null;
				vendorID = sendVendorRequest(false, 10);
			}
			
			if (errorMessage == null || errorMessage.length() > 0)
				return null;
			
			return vendorID;
				
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return null;
		}
	}
	
	public String registerDevice(String deviceID, boolean register) {
		resetErrorMessage();

		if (cloudLogin == null || cloudPassword == null || cloudServer == null
				|| cloudLogin.length() == 0 || cloudPassword.length() == 0 || cloudServer.length() == 0)
			return "Device Cloud Settings not found"; //$NON-NLS-1$
		
		if (deviceID == null || deviceID.length() == 0)
			return "Invalid Device ID"; //$NON-NLS-1$
		
		if (register) {
			boolean registered = isRegistered(deviceID, 10);
			if (!registered && (errorMessage == null || errorMessage.length() > 0))
				return "Error getting information: " + errorMessage; //$NON-NLS-1$
			if (registered)
				return "Device already registered"; //$NON-NLS-1$
		}
		String data = DEVICECORE_TAG_START;
		data += ID_TAG_START + deviceID + ID_TAG_END;
		data +=	DEVICECORE_TAG_END;
		try {
			boolean success = false;
			if (register)
				success = !sendRegisterRequest(data, 10);
			else
				success = !sendRemoveRequest(deviceID, 10);
			
			return success ? null : errorMessage;

		} catch (Exception e) {
			return e.getMessage();
		}
	}
	
	/**
	 * Checks if the device is already registered in the Cloud, using the idConnectWare
	 * or the MAC address/IMEI.
	 * @param deviceID The deviceID
	 * @param timeout Time to wait for device while checking if is registered in Cloud.
	 * @return <code>true</code> if device registered already on cloud, <code>false</code> otherwise.
	 */
	public boolean isRegistered(String deviceID, int timeout) {
		resetErrorMessage();
		String path = "/?condition=devConnectwareId='" + deviceID + "'";  //$NON-NLS-1$//$NON-NLS-2$
		try {
			String response = getDeviceInfo(path, timeout);
			if (response == null)
				return false;
			
			resetErrorMessage();
			return isDeviceInResponse(response, deviceID);

		} catch (Exception e) {
			errorMessage = e.getMessage();
			return false;
		}
	}
	
	/**
	 * Sends new device request to Device Cloud using the given xml.
	 * @param query Xml String to send to the Device Cloud.
	 * @param timeOut Time to wait the response.
	 * @return <code>true</code> if an error occurred, <code>false</code> otherwise.
	 * @throws Exception 
	 */
	private boolean sendRegisterRequest(String query, int timeOut) throws Exception {
		resetErrorMessage();
		boolean error = false;
		File xmlFile = null;
		if (query != null)
			xmlFile = generateTempXmlFile(query);
		if (xmlFile != null) {
			HttpURLConnection connection = null;
			OutputStream out = null;
			BufferedReader read = null;
			try {
				URL url = new URL(httpCloudServer + REGISTER_PAGE);
				connection = (HttpURLConnection) url.openConnection();
				
				// Set the proper key values and write the data
				connection.setReadTimeout(timeOut * 1000);
				connection.setConnectTimeout(timeOut * 1000);
				connection.setRequestMethod("POST"); //$NON-NLS-1$
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setUseCaches(false);
				connection.setRequestProperty("Content-Type", "text/xml"); //$NON-NLS-1$ //$NON-NLS-2$
				setCredentials(connection, cloudLogin, cloudPassword);

				if (xmlFile != null) {
					out = connection.getOutputStream();
					InputStream is = new FileInputStream(xmlFile);
					try {
						byte[] buf = new byte[1024];
						int c;
						while ((c = is.read(buf)) > -1)
							out.write(buf, 0, c);
						out.flush();
						out.close();
					} finally {
						is.close();
					}
					xmlFile.delete();
				}
				int responseCode = connection.getResponseCode();
				if (responseCode == OK || responseCode == DEVICE_ADDED) {
					StringBuilder results = new StringBuilder();
					// Get the Response
					read = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					String line;
					while ((line = read.readLine()) != null)
						results.append(line);

				} else {
					errorMessage = getErrorFromCode(responseCode);
					// Give some extra info if 400
					if (responseCode == BAD_REQUEST) {
						errorMessage += " Maybe device is already registered in a different Device Cloud account or you have reached the device limit of your account."; //$NON-NLS-1$
					}
					if (errorMessage == null)
						errorMessage = "Error " + responseCode +" - " + connection.getResponseMessage(); //$NON-NLS-1$ //$NON-NLS-2$
					error = true;
				}
			} catch (Exception e) {
				xmlFile.delete();
				error = true;
				if (e.getMessage().contains("redirected too many")) //$NON-NLS-1$
					errorMessage = "Connection requires authentication. User or password not valid."; //$NON-NLS-1$
				else
					errorMessage = e.getMessage();
			}  finally {
				if(read != null) {
					try {read.close();} catch (IOException e) {}
				}
				if(out != null) {
					out.close();
				}
				if(connection != null) {
					connection.disconnect();
				}
			}
		} else {
			errorMessage = "ERROR: Could not generate temp xml file"; //$NON-NLS-1$
			error = true;
		}
		
		return error;
	}
	
	private boolean sendRemoveRequest(String deviceId, int timeOut) throws Exception {

		resetErrorMessage();
		boolean error = false;
		
		if (deviceId == null)
			return false;
		
		HttpURLConnection connection = null;
		OutputStream out = null;
		BufferedReader read = null;
		try {
			URL url = new URL(httpCloudServer + REGISTER_PAGE + "/?condition=devConnectwareId='" + deviceId + "'"); //$NON-NLS-1$ //$NON-NLS-2$
			connection = (HttpURLConnection) url.openConnection();
			
			// Set the proper key values and write the data
			connection.setReadTimeout(timeOut * 1000);
			connection.setConnectTimeout(timeOut * 1000);
			connection.setRequestMethod("DELETE"); //$NON-NLS-1$
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "text/xml"); //$NON-NLS-1$ //$NON-NLS-2$
			setCredentials(connection, cloudLogin, cloudPassword);

			int responseCode = connection.getResponseCode();
			if (responseCode == OK || responseCode == DEVICE_ADDED) {
				// Get the Response
				StringBuilder results = new StringBuilder();
				read = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String line;
				while ((line = read.readLine()) != null)
					results.append(line);
			} else {
				errorMessage = getErrorFromCode(responseCode);
				if (errorMessage == null)
					errorMessage = "Error " + responseCode+ " - " + connection.getResponseMessage(); //$NON-NLS-1$ //$NON-NLS-2$
				error = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			error = true;
			if (e.getMessage().contains("redirected too many")) //$NON-NLS-1$
				errorMessage = "Connection requires authentication. User or password not valid."; //$NON-NLS-1$
			else
				errorMessage = e.getMessage();

		} finally {
			if(read != null) {
				try {read.close();} catch (IOException e) {}
			}
			if(out != null) {
				out.close();
			}
			if(connection != null) {
				connection.disconnect();
			}
		}
		return error;
	}

	/**
	 * Gets the vendor ID, or asks to create it if <code>create</code> is <code>true</code>.
	 * @param create
	 * @param timeOut
	 * @return The vendor ID parsed from the response, <code>null</code> otherwise.
	 * @throws IOException
	 */
	private String sendVendorRequest(boolean create, int timeOut) throws IOException {
		resetErrorMessage();
		String vendorID = null;
		HttpURLConnection connection = null;
		OutputStream out = null;
		BufferedReader read = null;
		try {
			URL url = new URL(httpCloudServer + VENDOR_PAGE);
			connection = (HttpURLConnection) url.openConnection();
			
			// Set the proper key values and write the data
			connection.setReadTimeout(timeOut * 1000);
			connection.setConnectTimeout(timeOut * 1000);
			if (!create)
				connection.setRequestMethod("GET"); //$NON-NLS-1$
			else
				connection.setRequestMethod("POST"); //$NON-NLS-1$
			connection.setDoOutput(true);
			connection.setDoInput(true);
			HttpURLConnection.setFollowRedirects(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "text/xml"); //$NON-NLS-1$ //$NON-NLS-2$
			setCredentials(connection, cloudLogin, cloudPassword);

			if (create) {
				out = connection.getOutputStream();
				out.write((DEVICEVENDOR_TAG_START + DEVICEVENDOR_TAG_END).getBytes());
				out.flush();
				out.close();
			}
			int responseCode = connection.getResponseCode();
			if (responseCode == OK || responseCode == DEVICE_ADDED
					|| responseCode == OK) {
				StringBuilder results = new StringBuilder();
				// Answer for GET or POST should get vendorID, if exists
				read = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String line;
				while ((line = read.readLine()) != null)
					results.append(line);
				if (results != null)
					vendorID = parseVendorIDResponse(results.toString());
			} else {
				errorMessage = getErrorFromCode(responseCode);
				if (errorMessage == null)
					errorMessage = "Error " + responseCode + " - " + connection.getResponseMessage(); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (Exception e) {
			if (e.getMessage().contains("redirected too many")) //$NON-NLS-1$
				errorMessage = "Connection requires authentication. User or password not valid."; //$NON-NLS-1$
			else
				errorMessage = e.getMessage();
		} finally {
			if(read != null) {
				try {read.close();} catch (IOException e) {}
			}
			if(out != null) {
				out.close();
			}
			if(connection != null) {
				connection.disconnect();
			}
		}
		return vendorID;
	}
	
	/**
	 * Requests device information from Device Cloud.
	 * @param path the url resource
	 * @param timeOut Time to wait the response.
	 * @return The response, <code>null</code> if the request failed.
	 * @throws Exception 
	 */
	private String getDeviceInfo(String path, int timeOut) throws Exception {
		resetErrorMessage();
		HttpURLConnection connection = null;
		OutputStream out = null;
		BufferedReader read = null;
		try {
			URL url = new URL(httpCloudServer + REGISTER_PAGE + path);
			connection = (HttpURLConnection) url.openConnection();
			
			// Set the proper key values and write the data
			connection.setReadTimeout(timeOut * 1000);
			connection.setConnectTimeout(timeOut * 1000);
			connection.setRequestMethod("GET"); //$NON-NLS-1$
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "text/xml"); //$NON-NLS-1$ //$NON-NLS-2$
			setCredentials(connection, cloudLogin, cloudPassword);

			int responseCode = connection.getResponseCode();
			if (responseCode == OK || responseCode == DEVICE_ADDED) {
				StringBuilder results = new StringBuilder();
				// Get the Response
				read = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String line;
				while ((line = read.readLine()) != null)
					results.append(line);
				return results.toString();
			} else {
				switch (responseCode) {
				case MULTI_STATUS:
					errorMessage = "Error 207 (Multi-status) A list was passed in and not all were created"; //$NON-NLS-1$
					break;
				case BAD_REQUEST:
					errorMessage = "Error 400 (Bad request) Invalid request. Maybe device is already registered"; //$NON-NLS-1$
					break;
				case INTERNAL_SERVER_ERROR:
					errorMessage = "Error 500 (Internal server error) Request could not be handled due to internal server error"; //$NON-NLS-1$
					break;
				default:
					errorMessage = "Error " + responseCode +" - " + connection.getResponseMessage(); //$NON-NLS-1$ //$NON-NLS-2$
					break;
				}
				return null;
			}
		} catch (Exception e) {
			if (e.getMessage().contains("redirected too many")) //$NON-NLS-1$
				errorMessage = "Connection requires authentication. User or password not valid."; //$NON-NLS-1$
			else
				errorMessage = e.getMessage();
		} finally {
			if(read != null) {
				try {read.close();} catch (IOException e) {}
			}
			if(out != null) {
				out.close();
			}
			if(connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}
	
	/**
	 * Compare the DeviceCloud config passed in the parameters with the current
	 * DeviceCloud config.
	 * @param cloudServer 
	 * @param cloudLogin
	 * @param cloudPassword
	 * @return <code>true</code> if same config, <code>false</code> otherwise.
	 */
	public boolean compareDeviceCloudConfig(String cloudServer, 
			String cloudLogin, String cloudPassword) {
		if (cloudServer.equals(this.cloudServer) && cloudLogin.equals(this.cloudLogin)
				&& cloudPassword.equals(this.cloudPassword))
			return true;
		
		return false;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * Sets the user and password to connect to URL
	 * @param conn - HttpURLConnection
	 * @param username - User name
	 * @param password - Password
	 */
	private static void setCredentials(HttpURLConnection conn, String username, String password) {
		// Build up the credentials using the user & pwd
		StringBuilder credentials = new StringBuilder();
		if (username != null && username.length() > 0)
			credentials.append(username);
		if (password != null && password.length() > 0) {
			credentials.append(":"); //$NON-NLS-1$
			credentials.append(password);
		}
		// Clear any previous default authenticator
		Authenticator.setDefault(null);
		// http basic authentication using user & pwd credentials
		if (credentials.length() > 0) {
			// If the user provided a password or user name
			// use Basic Authentication
			conn.setRequestProperty("Authorization", "Basic " + Base64Utils.encodeString(credentials.toString(), false)); //$NON-NLS-1$ //$NON-NLS-2$
			Authenticator.setDefault(new HttpAuthenticator(username, password));
		}
	}
	
	/**
	 * Generates a temporal xml file.
	 * @param contents Xml file content.
	 * @return The temporal xml file, <code>null</code> otherwise.
	 */
	private static File generateTempXmlFile(String contents) {
		File temp = new File(WorkbenchPlugin.getDefault().getWorkingDirectory() + "temp.xml"); //$NON-NLS-1$
		if (temp.exists())
			temp.delete();
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(temp.toString()));
			try {
				out.write(contents);
				out.flush();
			} finally {
				out.close();
			}
			return temp;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private String parseVendorIDResponse(String response) throws JDOMException, IOException {
		// Parse xml response
		SAXBuilder parser = new SAXBuilder();
		Document doc = parser.build(new StringReader(response));
		Element root = doc.getRootElement();
		if (root.getName().equals(FIELD_RESULT)) {
			// Get the total number of rows in the result
			Element results = root.getChild(FIELD_TOTAL_ROWS);
			if (results == null || Integer.parseInt(results.getValue()) == 0)
				return null;
			// Only the first DeviceVendor node is used.
			List<Element> devicesFound = root.getChildren(FIELD_DEVICE_VENDOR);
			for (Iterator<Element> it = devicesFound.iterator(); it.hasNext();) {
				// process DeviceVendor Nodes
				Element deviceElement = it.next();
				String vendorID = deviceElement.getChildText(ID_VENDOR_DESC);
				if (vendorID == null || vendorID.trim().length() == 0)
					return null;
				return vendorID.trim();
			}
		} else {
			errorMessage = "Error retrieving Device Cloud devices: Invalid answer"; //$NON-NLS-1$
		}
		
		return null;
	}

	/**
	 * Resets the error message.
	 */
	private void resetErrorMessage() {
		errorMessage = ""; //$NON-NLS-1$
	}
	
	/**
	 * Returns the probable error according to the response code returned by HTTP request
	 * @return	HTTP error. Null if none.
	 */
	private String getErrorFromCode(int responseCode) {
		String errorMessage = null;
		switch(responseCode) {
		case UNAUTHORIZED:
			errorMessage = "Error 401 (Unauthorized) The userid/password is invalid."; //$NON-NLS-1$
			break;
		case FORBIDDEN:
			errorMessage = "Error 403 (Forbidden) Access to the resource is not authorized. You may need a subscription."; //$NON-NLS-1$
			break;
		case MULTI_STATUS:
			errorMessage = "Error 207 (Multi-status) A list was passed in and not all were created."; //$NON-NLS-1$
			break;
		case BAD_REQUEST:
			errorMessage = "Error 400 (Bad request) Invalid request."; //$NON-NLS-1$
			break;
		case INTERNAL_SERVER_ERROR:
			errorMessage = "Error 500 (Internal server error) Request could not be handled due to internal server error."; //$NON-NLS-1$
			break;
		}
		return errorMessage;
	}
	
	private boolean isDeviceInResponse(String response, String deviceID) throws JDOMException, IOException {
		if (response == null || response.length() == 0)
			return false;
		
		// Parse xml response
		SAXBuilder parser = new SAXBuilder();
		Document doc = parser.build(new StringReader(response));
		Element root = doc.getRootElement();
		if (root.getName().equals(FIELD_RESULT)) {
			// Get the total number of rows in the result
			Element results = root.getChild(FIELD_TOTAL_ROWS);
			if (Integer.parseInt(results.getValue()) == 0)
				return false;
			// should be only one DeviceCore node. But just in case...
			List<Element> devicesFound = root.getChildren(FIELD_DEVICE_CORE);
			for (Iterator<Element> it = devicesFound.iterator(); it.hasNext();) {
				// process DeviceCore Nodes
				Element deviceElement = it.next();
				String connectWareID = deviceElement.getChildText(FIELD_DEV_CONNECTWARE_ID);
				if (connectWareID == null || connectWareID.trim().length() == 0)
					return false;
				if (connectWareID.equalsIgnoreCase(deviceID))
					return true;
			}
		} else
			return false;
		
		return false;
	}
	
	public static class HttpAuthenticator extends Authenticator {

		private String user, password;

		public HttpAuthenticator(String user, String password) {
			this.user = user;
			this.password = password;
		}

		protected PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(user, password.toCharArray());
		}
	}
}
