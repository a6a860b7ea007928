/*
 * Talks to a remote web service over HTTPS to read or create a vendor ID and to register, look up
 * or remove devices by a 32-digit dashed ID, and converts MAC or IMEI strings into that ID format.
 * Each public operation clears the shared errorMessage field and then calls private request
 * helpers. Each helper opens an HttpURLConnection with a Basic Authorization header and a
 * process-wide default Authenticator, turns a status other than 200 or 201 into text, and parses
 * XML replies with JDOM. Callers learn why a call failed only by reading getErrorMessage
 * afterwards; an empty string means nothing was recorded.
 */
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

public class iDigiConnection {

	/**
	 * Prepended to the server name in the constructor, so every request goes over HTTPS and
	 * iDigiServer must be a bare host name without a scheme.
	 */
	private static final String HTTP_PROTOCOL = "https://";
	
	private static final String REGISTER_PAGE = "/ws/DeviceCore";
	private static final String VENDOR_PAGE = "/ws/DeviceVendor";
	
	/**
	 * Every request helper treats only 200 and 201 as success; any other code goes through
	 * getErrorFromCode or the switch in getDeviceInfo.
	 */
	private static final int OK = 200;
	private static final int DEVICE_ADDED = 201;
	private static final int MULTI_STATUS = 207;				// Response contains list of responses for each item in a list.
	private static final int BAD_REQUEST = 400;				// Invalid request
	private static final int UNAUTHORIZED = 401;				// Bad userid/password
	private static final int FORBIDDEN = 403;					// Access to resource is not authorized.
	private static final int INTERNAL_SERVER_ERROR = 500;		// Request could not be handled due to internal server error.
	
	/**
	 * Wrapped around the device ID by registerDevice to build the body
	 * <DeviceCore><devConnectwareId>ID</devConnectwareId></DeviceCore>.
	 */
	private final static String DEVICECORE_TAG_START = "<DeviceCore>";
	private final static String DEVICECORE_TAG_END = "</DeviceCore>";
	private final static String DEVICEVENDOR_TAG_START = "<DeviceVendor>";
	private final static String DEVICEVENDOR_TAG_END = "</DeviceVendor>";
	
	private final static String ID_TAG_START = "<devConnectwareId>";
	private final static String ID_TAG_END = "</devConnectwareId>";
	
	/**
	 * Element names read from the XML replies by parseVendorIDResponse and isDeviceInResponse.
	 */
	private final static String ID_VENDOR_DESC = "dvVendorIdDesc";
	
	private final static String FIELD_RESULT = "result";
	private final static String FIELD_DEVICE_CORE = "DeviceCore";
	private final static String FIELD_TOTAL_ROWS = "resultTotalRows";
	private final static String FIELD_DEVICE_VENDOR = "DeviceVendor";
	private final static String FIELD_DEV_CONNECTWARE_ID = "devConnectwareId";
	
	private String iDigiServer;
	/**
	 * Base URL built once in the constructor; each helper appends a path such as /ws/DeviceCore to
	 * it.
	 */
	private String httpiDigiServer;
	private String iDigiLogin;
	private String iDigiPassword;

	/**
	 * Shared by all operations: each one resets it to an empty string on entry, so it holds only
	 * the outcome of the latest call. A null value can appear when an exception has no message,
	 * and callers count null as a failure.
	 */
	private String errorMessage;
	
	// Constructors
	public iDigiConnection(String iDigiServer, String iDigiLogin, String iDigiPassword, int timeout) {
		// Stores the settings unchecked; empty or null values are rejected later, by getVendorID
		// and registerDevice.
		this.iDigiServer = iDigiServer;
		this.httpiDigiServer = HTTP_PROTOCOL + iDigiServer;
		this.iDigiLogin = iDigiLogin;
		this.iDigiPassword = iDigiPassword;
	}	
	
	/**
	 * Static method to convert the MAC or IMEI address to a valid Device id.
	 * 
	 * @param macOrImei MAC or IMEI address to obtain the ID
	 * 
	 * @return the device ID
	 */
	public static String getDeviceID(String macOrImei) {
		// Returns the input unchanged unless it matches the MAC or IMEI pattern, so an existing
		// dashed ID passes straight through.
		String deviceID = macOrImei;
		boolean isUsb = false;
		// MAC address?
		if (Pattern.matches("([\\da-fA-F]{2}:){5}[\\da-fA-F]{2}", macOrImei)) {
			// Six colon-separated hex pairs, for example 00:40:9D:12:34:56 becomes the 12
			// characters 00409D123456.
			deviceID = macOrImei.replace(":", "").trim();
		}
		// IMEI?
		else if (Pattern.matches("[\\d]{15}", macOrImei)) {
			// Exactly 15 digits is taken as an IMEI and flagged so formatID marks the result as
			// USB.
			deviceID = macOrImei;
			isUsb = true;
		}
		// If not a valid MAC or IMEI address, just assume is a Device ID
		else {
			return deviceID;
		}
		// Format the ID
		return formatID(deviceID, isUsb);
	}
	
	/**
	 * Null gives an empty string. Worked example for 00409D123456: FFFF is inserted to give
	 * 00409DFFFF123456, sixteen zeros are added in front, and the result is
	 * 00000000-00000000-00409DFF-FF123456. An input that already contains a dash is only
	 * left-padded and never split. Without a dash, only the first 32 characters are kept.
	 */
	public static String formatID(String oldID, boolean isUsb) {
		if (oldID == null)
			return "";
		
		String id = oldID;
		// If the length = 12 then it is a 48-bit MAC address -> add "FFFF" in the middle
		if (oldID.length() == 12) {
			// Only a length of exactly 12 gets the FFFF insert; an IMEI (15 digits) skips it.
			String tempID = oldID.substring(0, 6);
			tempID += "FFFF";
			tempID += oldID.substring(6);
			id = tempID;
		}
		
		// Then add on '0's until the ID is length of 32 characters
		if (id.length() < 32) {
			// Left-pads to 32 characters; the IMEI 123456789012345 gets 17 zeros.
			int numZeros = 32 - id.length();
			for (int z = 0; z < numZeros; z++) {
				id = "0" + id;
			}
		}
		
		// Then separate the string every 8 characters by a '-'
		if (id.indexOf("-") == -1) {
			// Takes four groups of eight characters starting at index 0 and puts a dash between
			// them, so the output is always 35 characters.
			int index = 0;
			StringBuilder finalID = new StringBuilder();
			for (int i = 0; i < 4; i++) {
				finalID.append(id.substring(index, index+8));
				if (i < 3) finalID.append("-");
				index = index + 8;
			}
	
			// Finally, if this is a USB device (IMEI address), set the fourth character to '1'
			if (isUsb) {
				// Replaces character index 3, so the padded IMEI example becomes
				// 00010000-00000000-01234567-89012345.
				finalID = finalID.replace(3, 4, "1");
			}
			
			id = finalID.toString();
		}
		
		return id;
	}	
	
	/**
	 * Returns the vendor ID, or null with errorMessage set. It first reads the ID with a GET; if
	 * none exists it POSTs to create one and then reads it again with a second GET. Each request
	 * uses a 10-second timeout.
	 */
	public String getVendorID(){
		resetErrorMessage();
		if ((iDigiLogin == null) || (iDigiPassword == null) || (iDigiServer == null) ||
			(iDigiLogin.length() == 0) || (iDigiPassword.length() == 0) || 
			(iDigiServer.length() == 0)) {
			errorMessage = "iDigi Settings not found";
			return null;
		}
		
		String vendorID;
		
		try {
			vendorID = sendVendorRequest(false, 10);
			// A non-empty or null message means the request failed, so no create is attempted.
			if (errorMessage == null || errorMessage.length() > 0) {
				return null;
			}
			// A null ID with no error means the server answered but had no usable vendor entry.
			if (vendorID == null) {
				sendVendorRequest(true, 10);
				if (errorMessage == null || errorMessage.length() > 0) {
					return null;
				}
				vendorID = sendVendorRequest(false, 10);
			}
			if (errorMessage == null || errorMessage.length() > 0) {
				return null;
			}
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return null;
		}

		return vendorID;
	}
	
	/**
	 * Returns null on success and otherwise a readable error string. When register is true, it
	 * first checks whether the device already exists; when it is false, the device is deleted
	 * instead.
	 */
	public String registerDevice(String deviceID, boolean register) {
		resetErrorMessage();
		if ((iDigiLogin == null) || (iDigiPassword == null) || (iDigiServer == null) ||
			(iDigiLogin.length() == 0) || (iDigiPassword.length() == 0) || 
			(iDigiServer.length() == 0))
			return "iDigi Settings not found";
		
		if ((deviceID == null) || (deviceID.length() == 0))
			return "Invalid Device ID";

		// Check if the device is already registered
		if (register) {
			// isRegistered returns false both when the device is absent and when the lookup
			// failed, so the error text is used to tell these two cases apart.
			boolean registered = isRegistered(deviceID, 10);
			if (!registered && (errorMessage == null || errorMessage.length() > 0)) {
				return new StringBuilder("Error getting information: ").append(errorMessage).toString();
			} else if (registered == true) {
				return "Device already registered";
			}
		}
		
		// Generate the xml for the registration
		String data = DEVICECORE_TAG_START;
		data += ID_TAG_START + deviceID + ID_TAG_END;
		data += DEVICECORE_TAG_END;
				
		try {
			boolean success = false;
			if (register) {
				// The request helpers return true on error, so their results are negated here.
				success = !sendRegisterRequest(data, 10);
			} else {
				success = !sendRemoveRequest(deviceID, 10);
			}
			if (success) {
				return null;
			} else {
				return errorMessage;
			}
		} catch (Exception e) {
			return e.getMessage();
		}
	}
	
	/**
	 * Returns false on any failure and leaves the reason in errorMessage. Callers must check that
	 * field to tell a failed lookup from an absent device.
	 */
	public boolean isRegistered(String deviceID, int timeout) {
		resetErrorMessage();
		
		// The device ID is placed between single quotes in a condition query on the DeviceCore
		// resource.
		String path = "/?condition=devConnectwareId='"+deviceID+"'";
		String response = null;
		
		try {
			response = getDeviceInfo(path, timeout);
			if (response == null) {
				return false;
			
			} else {
				resetErrorMessage();
				return isDeviceInResponse(response, deviceID);
			}
		} catch (Exception e) {
			errorMessage = e.getMessage();
			return false;
		}
	}
	
	/**
	 * Returns true on error, which is the opposite of the usual convention. The XML body is
	 * written to temp.xml, streamed from that file as the POST body, and the file is deleted after
	 * the upload or after an exception.
	 */
	private boolean sendRegisterRequest(String query, int timeOut) throws Exception {
		resetErrorMessage();
		
		boolean error = false;
		File xmlFile = null;
		
		if (query != null) xmlFile = generateTempXmlFile(query);
		if (xmlFile != null){
			HttpURLConnection connection = null;
			OutputStream out = null;
			BufferedReader read = null;
			try {
				URL url = new URL(httpiDigiServer + REGISTER_PAGE);
				
				connection = (HttpURLConnection) url.openConnection();
				// Timeouts are given in seconds; 10 becomes 10000 ms for both connect and read.
				connection.setReadTimeout(timeOut * 1000);  
				connection.setConnectTimeout(timeOut * 1000);
				connection.setRequestMethod("POST");
			  	connection.setDoOutput(true);
	    		connection.setDoInput(true);
	    		connection.setUseCaches(false);
	    		connection.setRequestProperty("Content-Type", "text/xml");  	    		
	    		// Must run before getOutputStream, because request headers cannot be set once the
	    		// body has started.
	    		setCredentials(connection, iDigiLogin, iDigiPassword);
	    		
	    		out = connection.getOutputStream();
	    		InputStream is = new FileInputStream(xmlFile);
	    		try {
	    		byte[] buf = new byte[1024];
	    		int c;
	    		// Copies in 1024-byte chunks until read returns -1 at end of file.
	    		while ((c = is.read(buf)) > -1){
	    			out.write(buf,0,c);
	    		}
				out.flush();
				out.close();
				} finally {
					is.close();
				}
				xmlFile.delete();
				
				int responseCode = connection.getResponseCode();
				// On 400 a hint about account limits or duplicate registration is appended to the
				// generic 400 text.
				if (responseCode != OK && responseCode != DEVICE_ADDED) {
					errorMessage = getErrorFromCode(responseCode);
					if (responseCode == BAD_REQUEST) {
						errorMessage += " Maybe device is already registered in a different iDigi account or you have reached the device limit of your account.";
					}
					if (errorMessage == null) {
						errorMessage = new StringBuilder("Error ").append(responseCode).append(" - ").append(connection.getResponseMessage()).toString();
					}
					error = true;
				} else {
					StringBuilder results = new StringBuilder();					
				    read = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				    String line;	
				    while ((line = read.readLine()) != null) {
				    	results.append(line);
				    }
				}
		     } catch (Exception e) {
		    	 xmlFile.delete();
		    	 error = true;
		    	 // A message containing that text is reported as bad credentials rather than shown
		    	 // raw.
		    	 if (e.getMessage().contains("redirected too many")) {
		    		 errorMessage = "Connection requires authentication. User or password not valid.";
		    	 } else {
		    		 errorMessage = e.getMessage();
		    	 }
		     } finally {
		    	 if (read != null) {
		    		 try {
		    			 read.close();
		    		 } 
		    		 catch (IOException ioe) {
		    			 /* do nothing */
		    		 }
		    	 }
		    	 if (out != null) {
		    		 out.close();
		    	 }
		    	 if (connection != null) {
		    		 connection.disconnect();
		    	 }
		     }
		} else {
			errorMessage = "ERROR: Could not generate temp xml file";
			error = true;
		}
		
		return error;
	}

	/**
	 * Sends a DELETE to the same condition query that isRegistered uses and returns true on error.
	 * A null ID returns false with no request, which registerDevice reads as success.
	 */
	private boolean sendRemoveRequest(String deviceId, int timeOut) throws Exception {
		resetErrorMessage();
		
		boolean error = false;
		
		if (deviceId == null) return false;
		
		HttpURLConnection connection = null;
		OutputStream out = null;
		BufferedReader read = null;
		try {			
			URL url = new URL(httpiDigiServer + REGISTER_PAGE + "/?condition=devConnectwareId='" + deviceId + "'");
			
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(timeOut * 1000);  
			connection.setConnectTimeout(timeOut * 1000);
			connection.setRequestMethod("DELETE");
		  	connection.setDoOutput(true);
    		connection.setDoInput(true);
    		connection.setUseCaches(false);
    		connection.setRequestProperty("Content-Type", "text/xml");  	    		
    		setCredentials(connection, iDigiLogin, iDigiPassword);
			
			int responseCode = connection.getResponseCode();
			if (responseCode != OK && responseCode != DEVICE_ADDED) {
				errorMessage = getErrorFromCode(responseCode);
				if (errorMessage == null) {
					errorMessage = new StringBuilder("Error ").append(responseCode).append(" - ").append(connection.getResponseMessage()).toString();
				}
				error = true;
			} else {
				StringBuilder results = new StringBuilder();					
			    read = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			    String line;	
			    while ((line = read.readLine()) != null) {
			    	results.append(line);
			    }
			}
		} catch (Exception e) {
			e.printStackTrace();
			error = true;
			if (e.getMessage().contains("redirected too many")) {
				errorMessage = "Connection requires authentication. User or password not valid.";
			} else {
				errorMessage = e.getMessage();
			}
		} finally {
			if (read != null) {
				try {
					read.close();
				}
				catch (IOException ioe) {
					/* do nothing */
				}
			}
			if (out != null) {
				out.close();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		return error;
	}
	
	/**
	 * Returns the parsed vendor ID or null. It does not report errors by its return value; callers
	 * must inspect errorMessage. With create set, it POSTs an empty DeviceVendor element instead
	 * of issuing a GET.
	 */
	private String sendVendorRequest(boolean create, int timeOut) throws IOException {	
		resetErrorMessage();
		
		String vendorID = null;
		HttpURLConnection connection = null;
		OutputStream out = null;
		BufferedReader read = null;
		try {			
			URL url = new URL(httpiDigiServer + VENDOR_PAGE);
			
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(timeOut * 1000);  
			
			connection.setConnectTimeout(timeOut * 1000);
			if (!create) {
				connection.setRequestMethod("GET");
			} else {
				connection.setRequestMethod("POST");
			}

		  	connection.setDoOutput(true);
    		connection.setDoInput(true);
    		// setFollowRedirects is static, so it changes redirect handling for every
    		// HttpURLConnection in the JVM, not just this one.
    		HttpURLConnection.setFollowRedirects(true);
    		connection.setUseCaches(false);
    		connection.setRequestProperty("Content-Type", "text/xml");  	    		
    		setCredentials(connection, iDigiLogin, iDigiPassword);

    		if (create) {
    			out = connection.getOutputStream();
    			// The body is the two tags with nothing inside them.
    			out.write((DEVICEVENDOR_TAG_START + DEVICEVENDOR_TAG_END).getBytes());
    			out.flush();
    			out.close();
    		}
    		
			int responseCode = connection.getResponseCode();
			if (responseCode != OK && responseCode != DEVICE_ADDED) {
				errorMessage = getErrorFromCode(responseCode);
				if (errorMessage == null) {
					errorMessage = new StringBuilder("Error ").append(responseCode).append(" - ").append(connection.getResponseMessage()).toString();
				}
			} else {
				StringBuilder results = new StringBuilder();					
			    read = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			    String line;	
			    while ((line = read.readLine()) != null) {
			    	results.append(line);
			    }
			    
			    // Parsing failures, such as malformed XML or a non-numeric row count, are caught
			    // below and turned into errorMessage.
			    vendorID = parseVendorIDResponse(results.toString());
			}
		} catch (Exception e) {
			if (e.getMessage().contains("redirected too many")) {
				errorMessage = "Connection requires authentication. User or password not valid.";
			} else {
				errorMessage = e.getMessage();
			}
		} finally {
			if (read != null) {
				try {
					read.close();
				}
				catch (IOException ioe) {
					/* do nothing */
				}
			}
			if (out != null) {
				out.close();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		return vendorID;
	}
		
	/**
	 * Returns the concatenated body lines of a GET on the DeviceCore resource plus the given path,
	 * or null with errorMessage set.
	 */
	private String getDeviceInfo(String path, int timeOut) throws Exception {
		resetErrorMessage();
		
		HttpURLConnection connection = null;
		OutputStream out = null;
		BufferedReader read = null;
		
		StringBuilder results;
		
		try {			
			URL url = new URL(httpiDigiServer + REGISTER_PAGE + path);
			
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(timeOut * 1000);  
			connection.setConnectTimeout(timeOut * 1000);
			connection.setRequestMethod("GET");
		  	connection.setDoOutput(true);
    		connection.setDoInput(true);
    		connection.setUseCaches(false);
    		connection.setRequestProperty("Content-Type", "text/xml");  	    		
    		setCredentials(connection, iDigiLogin, iDigiPassword);

			int responseCode = connection.getResponseCode();
			if (responseCode != OK && responseCode != DEVICE_ADDED) {
				// Unlike getErrorFromCode, this switch has no 401 or 403 cases, so those fall to
				// the generic Error <code> - <message> text.
				switch (responseCode) {
				case MULTI_STATUS:
					errorMessage = "Error 207 (Multi-status) A list was passed in and not all were created";
					return null;
				case BAD_REQUEST:
					errorMessage = "Error 400 (Bad request) Invalid request. Maybe device is already registered";
					return null;
				case INTERNAL_SERVER_ERROR:
					errorMessage = "Error 500 (Internal server error) Request could not be handled due to internal server error";
					return null;
				default:
					errorMessage = new StringBuilder("Error ").append(responseCode).append(" - ").append(connection.getResponseMessage()).toString();
					return null;
				}
			} else {
				results = new StringBuilder();					
			    read = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			    String line;	
			    while ((line = read.readLine()) != null) {
			    	results.append(line);
			    }
			    
			    return results.toString();
			}
		} catch (Exception e) {
			if (e.getMessage().contains("redirected too many")) {
				errorMessage = "Connection requires authentication. User or password not valid.";
			} else {
				errorMessage = e.getMessage();
			}
		} finally {
			if (read != null) {
				try {
					read.close();
				}
				catch (IOException ioe) {
					/* do nothing */
				}
			}
			if (out != null) {
				out.close();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}

		// Reached only after an exception, because both status branches return.
		return null;
	}
	
	/**
	 * True only when all three arguments equal the stored settings. Arguments must be non-null,
	 * because equals is called on them.
	 */
	public boolean compareiDigiConfig (String iDigiServer, String iDigiLogin, String iDigiPassword) {
		if (iDigiServer.equals(this.iDigiServer) && iDigiLogin.equals(this.iDigiLogin) && 
			iDigiPassword.equals(this.iDigiPassword)) return true;
		else return false;
	}
	
	// Getters
	public String getErrorMessage() {
		return errorMessage;
	}
	
	// Static methods
	private static void setCredentials(HttpURLConnection conn, String username, String password) {
		// Builds user:password; an empty password leaves only the user with no colon, and an empty
		// user gives :password.
		StringBuilder credentials = new StringBuilder();
		if (username != null && username.length() > 0)
			credentials.append(username);
		if (password != null && password.length() > 0) {
			credentials.append(":");
			credentials.append(password);
		}
		// Reset the default authenticator
		Authenticator.setDefault(null);
		// Add authentication credentials only if at least one was set
		if (credentials.length() > 0) {
			// Clearing the default first stops credentials from an earlier connection being used
			// when none are given now. Authenticator.setDefault is JVM-wide, so the last call wins
			// for every connection in the process.
			conn.setRequestProperty("Authorization", new StringBuilder("Basic ").append(Base64Utils.encodeString(credentials.toString(), false)).toString());
			Authenticator.setDefault(new HttpAuthenticator(username, password));
		}
	}
	
	/**
	 * Returns null when writing fails, which sendRegisterRequest reports as a temp-file error. The
	 * name is fixed, so any existing file is deleted and replaced.
	 */
	private static File generateTempXmlFile(String contents) {
		// The working directory string is joined directly with temp.xml, with no separator added.
		File temp = new File(new StringBuilder(String.valueOf(WorkbenchPlugin.getDefault().getWorkingDirectory())).append("temp.xml").toString());
		if (temp.exists()){
			temp.delete();
		}
		try{
			BufferedWriter out = new BufferedWriter(new FileWriter(temp.toString()));
			out.write(contents);
			out.flush();
			out.close();
			return temp;
		} catch (IOException e){
			e.printStackTrace();
		}		
		return null;
	}
	
	/**
	 * Class used to set the user and password to authenticate against the iDigi.
	 *
	 */
	public static class HttpAuthenticator extends Authenticator {
		/**
		 * Holds one user and password pair and hands it to the JVM's HTTP stack whenever that
		 * stack asks for authentication.
		 */
		private String user;
		private String password;
		
		public HttpAuthenticator (String user, String password) {
			this.user = user;
			this.password = password;
		}
		
		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(user, password.toCharArray());
		}
	}
	
	/**
	 * Expects a root element named result with a resultTotalRows child. It returns the trimmed
	 * dvVendorIdDesc text of the first DeviceVendor child, or null when there are zero rows, no
	 * count element, or the text is blank.
	 */
	@SuppressWarnings("unchecked")
	private String parseVendorIDResponse(String response) throws JDOMException, IOException {
		SAXBuilder parser = new SAXBuilder();
		Document doc = parser.build(new StringReader(response));
		Element e = doc.getRootElement();
		Element results;
		if (e.getName().equals(FIELD_RESULT)) {
			results = e.getChild(FIELD_TOTAL_ROWS);
			// A missing count is treated as zero rows; a non-numeric count throws
			// NumberFormatException to the caller.
			if (results == null || Integer.parseInt(results.getValue()) == 0) {
				return null;
			} else {
				// The loop returns on its first element whatever happens, so only the first
				// DeviceVendor is ever examined.
				List<org.jdom.Element> devicesFound = e.getChildren(FIELD_DEVICE_VENDOR);
				for (Iterator<org.jdom.Element> i = devicesFound.iterator(); i.hasNext(); ) {
			        org.jdom.Element deviceElement = i.next();
			        String vendorID = deviceElement.getChildText(ID_VENDOR_DESC);
			        if (vendorID != null && vendorID.trim().length() != 0) return vendorID.trim();
			        else return null;
				}
			}
			
		} else {
			// Any other root element is treated as an unexpected reply; null is still returned.
			errorMessage = "Error retrieving iDigi devices: Invalid answer";
		}
		
		return null;
	}

	/**
	 * Empty, not null, means no error; callers test length() > 0.
	 */
	private void resetErrorMessage() {
		errorMessage = "";
	}
	
	/**
	 * Returns null for codes not listed, such as 404, and callers then build Error <code> -
	 * <message> themselves.
	 */
	private String getErrorFromCode(int responseCode) {
		String errorMessage = null;
		switch (responseCode) {
		case MULTI_STATUS:
			errorMessage = "Error 207 (Multi-status) A list was passed in and not all were created.";
			break;
		case BAD_REQUEST:
			errorMessage = "Error 400 (Bad request) Invalid request.";
			break;
		case FORBIDDEN:
			errorMessage = "Error 403 (Forbidden) Access to the resource is not authorized. You may need a subscription.";
			break;
		case UNAUTHORIZED:
			errorMessage = "Error 401 (Unauthorized) The userid/password is invalid.";
			break;
		case INTERNAL_SERVER_ERROR:
			errorMessage = "Error 500 (Internal server error) Request could not be handled due to internal server error.";
			break;
		}
		
		return errorMessage;
	}
	
	/**
	 * Scans DeviceCore children of a result root for a devConnectwareId equal to deviceID,
	 * ignoring case. It returns false for an empty response, a zero row count, or a root element
	 * not named result.
	 */
	@SuppressWarnings("unchecked")
	private boolean isDeviceInResponse(String response, String deviceID) throws JDOMException, IOException {
		if ((response == null) || (response != null && response.length() == 0)) {
			return false;
		}
		SAXBuilder parser = new SAXBuilder();
		Document doc = parser.build(new StringReader(response));
		Element e = doc.getRootElement();
		Element results;
		if (e.getName().equals(FIELD_RESULT)) {
			results = e.getChild(FIELD_TOTAL_ROWS);
			// Unlike parseVendorIDResponse, there is no check for a missing count element here.
			if (Integer.parseInt(results.getValue()) == 0) {
				return false;
			} else {
				List<org.jdom.Element> devicesFound = e.getChildren(FIELD_DEVICE_CORE);
				for (Iterator<org.jdom.Element> i = devicesFound.iterator(); i.hasNext(); ) {
			        org.jdom.Element deviceElement = i.next();
			        String connectWareID = deviceElement.getChildText(FIELD_DEV_CONNECTWARE_ID);
			        if (connectWareID != null && connectWareID.trim().length() != 0) {
			        	// A non-matching ID moves on to the next device, but a blank ID ends the
			        	// scan with false.
			        	if (connectWareID.equalsIgnoreCase(deviceID)) return true;
			        } else return false;
				}
			}
			
		} 
		
		return false;
	}
		
}
