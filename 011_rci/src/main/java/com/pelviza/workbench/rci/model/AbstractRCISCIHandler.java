package com.pelviza.workbench.rci.model;

import com.pelviza.workbench.rci.RCIPlugin;
import com.pelviza.workbench.rci.utils.Base64Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;

/**
 * Abstract class to represent a generic RCI SCI connection handler.
 * 
 * <p>Provides common SCI handling methods for every connection type.</p>
 * 
 */
public abstract class AbstractRCISCIHandler {
	
	/** Opening tag of an RCI request. */
	public static final String RCI_REQUEST_HEADER = "<rci_request version=\"1.1\">";
	
	/** Closing tag of an RCI request. */
	public static final String RCI_REQUEST_END = "</rci_request>";
	
	/** RCI reboot command. */
	public static final String REBOOT_COMMAND = "<reboot/>";
	
	/** Default read timeout in seconds. */
	public static final int DEFAULT_TIMEOUT = 5;
	
	/** Flag to indicate if the request has failed. */
	protected boolean error = false;
	
	/** Message to show what has failed. */
	protected String errorMessage = "";
	
	/** The RCI/SCI response. */
	protected String response;
	
	/** Store the IP of the connecting device. */
	protected String hostIP;
	
	/** Store the user of the connecting device. */
	protected String user;
	
	/** Store the password of the connecting device. */
	protected String password;
	
	/**
	 * Constructor. Must be called by subclasses.
	 * 
	 * @param hostIP The IP address of the device.
	 * @param user Account to log into device.
	 * @param password Password to access device information.
	 */
	public AbstractRCISCIHandler(String hostIP, String user, String password) {
		this.hostIP = hostIP;
		this.user = user;
		this.password = password;
		response = "";
	}
	
	/**
	 * Returns the IP address of the device.
	 * 
	 * @return Device's IP address.
	 */
	public String getHostIP() {
		return hostIP;
	}
	
	/**
	 * Returns the user name (account) to log into the device.
	 * 
	 * @return Device's user name.
	 */
	public String getUser() {
		return user;
	}
	
	/**
	 * Returns the password to access the device.
	 * 
	 * @return Device's password.
	 */
	public String getPassword() {
		return password;
	}
	
	/**
	 * This method sends a SCI/RCI request to the gateway.
	 * 
	 * @param query - The request to send.
	 * @param timeOut - The SCI/RCI timeout.
	 * @return The response string.
	 * @throws Exception if there is an error with the SCI/RCI communication.
	 */
	public String sendRequest(String query, int timeOut) throws Exception {
		// Reset the error and response.
		error = false;
		errorMessage = "";
		response = "";

		System.err.println(query);
		
		// Only -1 selects the 5-second default. A value of 0 reaches setReadTimeout as 0, which
		// HttpURLConnection treats as no timeout, and a negative value makes it throw
		// IllegalArgumentException.
		if (timeOut == -1)
			timeOut = DEFAULT_TIMEOUT;
		
		// Create the temp XML File with the content of the query.
		File xmlFile = generateTempXmlFile(query);
		
		if(xmlFile != null){
			// Declare connection elements.
			HttpURLConnection connection = null;
			OutputStream out = null;
			BufferedReader read = null;
			
			try {
				URL url = new URL(getURL());
				connection = (HttpURLConnection) url.openConnection();
				// Converts seconds to milliseconds, so the default of 5 becomes 5000 ms.
				connection.setReadTimeout(timeOut*1000);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setUseCaches(false);
				connection.setRequestProperty("Content-Type", "text/xml");

				// Add the User and Password to the HTTP connection.
				setCredentials(connection, this.user, this.password);

				// open up the output stream of the connection
				out = connection.getOutputStream();

				// open up file input stream for the file we want to send.
				InputStream is = new FileInputStream(xmlFile);
				try {
					// read from file and write it to the connection.
					byte[] buf = new byte[1024];
					int c;
					while ((c = is.read(buf)) > -1) {
						out.write(buf, 0, c);
					}
					out.flush();

					// Close all resources.
					out.close();
				} finally {
					is.close();
				}
				// The temp file is deleted as soon as the body has been sent, so the later deletes
				// on the same path find nothing left to remove.
				xmlFile.delete();

				// read the response from the input stream.
				StringBuilder results = new StringBuilder();
				// For status 400 and above, HttpURLConnection throws an IOException from
				// getInputStream, so those failures end in the catch block and never reach the
				// status check below.
				read = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String line;
				while ((line = read.readLine()) != null) {
					// readLine drops line terminators, so the stored response is every line joined
					// with no newlines.
					results.append(line);
				}
				
				// Save the response.
				response = results.toString();
				System.out.println(response);
				
				// Check HTTP status.
				int responseCode = connection.getResponseCode();
				// Only codes below 400 other than 200 reach this point, and the body already read
				// stays in response alongside the error flag.
				if(responseCode != 200){
					// There is an error, return it in a String.
					String code = "ERROR: HTTP Status " + responseCode + " - " + connection.getResponseMessage();
					error = true;
					errorMessage = code;
					xmlFile.delete();
				}
			}
			catch (Exception e) {
				xmlFile.delete();
				error = true;
				
				// Too many redirects means the credentials were rejected.
				String error = "";
				if(e.getMessage() != null && e.getMessage().contains("redirected too many"))
					error = "Connection requires authentication. User or password not valid.";
				else
					error = e.getMessage();
				errorMessage = "ERROR: " + error;
				// After an exception, response is null, while the temp-file failure path below
				// leaves it as an empty string.
				response = null;
			}
			finally {
				if (read != null) {
					try {
						read.close();
					} catch (IOException e) {}
				}
				if (out != null) {
					out.close();
				}
				if(connection != null)
					connection.disconnect();
			}
		} else {
			// Here response is still the empty string set at the start, not null.
			error = true;
			errorMessage = "ERROR: Could not generate temp xml file";
		}
		return response;
	}
	
	/**
	 * Writes the request body to a file and returns it, or returns null on any IOException, which
	 * sendRequest reports as a temp-file failure.
	 */
	protected static File generateTempXmlFile(String contents){
		
		// Every call uses the same temp.xml path, so requests must not overlap. The working
		// directory string is joined with no separator added, so it must already end with one.
		File temp = new File(RCIPlugin.getDefault().getWorkingDirectory() + "temp.xml");
		if(temp.exists())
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
			return null;
		}
	}
	
	/**
	 * Returns the error that occured during the SCI request or an empty 
	 * string if there was no error.
	 * 
	 * @return The error message, or an empty string if there was none.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Returns the response received from the device.
	 * 
	 * @return The XML response received when executing the
	 * query.
	 */
	public String getResponse(){
		return response;
	}
	
	/**
	 * Configures the credentials on a URL stream connection by adding the corresponding header field.
	 * 
	 * <p>The header is based on the <b>Basic</b> authentication.</p>
	 * 
	 * @param conn - The URL connection.
	 * @param username - The resource or stream user name.
	 * @param password - The resource or stream password.
	 * 
	 * @see Authenticator
	 */
	protected void setCredentials(HttpURLConnection conn, String username, String password){
		// Authenticator.setDefault is process-wide, so each call replaces the authenticator for
		// every HttpURLConnection in the JVM, not just conn.
		StringBuilder credentials = new StringBuilder();
		
		if(username != null && username.length() > 0)
			credentials.append(username);
		// User "admin" with no password gives "admin:", a password alone gives ":pw",
		// and both together give "admin:pw".
		if(password != null && password.length() > 0){
			credentials.append(":");
			credentials.append(password);
		} else if(credentials.length() > 0)
			credentials.append(":");
		
		// Remove any previously set authenticator.
		Authenticator.setDefault(null);
		
		// If there is something to add in credentials.
		if(credentials.length() > 0){

			// Manually add the "Authorization" header.
			conn.setRequestProperty("Authorization", "Basic " + Base64Utils.encodeString(credentials.toString(), false));

			// Now add the authenticator. 
			final String host = conn.getURL().getHost();
			Authenticator.setDefault(new HttpAuthenticator(username, password) {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					if (host == null || !host.equalsIgnoreCase(getRequestingHost()))
						return null;
					return super.getPasswordAuthentication();
				}
			});
		}
	}
	
	/**
	 * <p>This method generates an RCI request with the given tab offset.</p>
	 * 
	 * @param rciContent The RCI content.
	 * @param numTabs How many 'tabbing' whitespaces to insert before the XML tags.
	 * @return RCI formatted command.
	 */
	public static String generateRCIRequest(String rciContent, int numTabs){
		// If the request does not have to be formatted
		if(numTabs == 0){
			// With numTabs 0 the request is a single line: header, content and end tag with no
			// whitespace added.
			StringBuilder request = new StringBuilder(RCI_REQUEST_HEADER);
			request.append(rciContent).append(RCI_REQUEST_END);
			return request.toString();
		}
		
		// Otherwise, format the XML tab-way.
		StringBuilder request = new StringBuilder(writeTabs(numTabs));
		// No newline follows the header. With numTabs 1 the result is "\t<rci_request
		// version=\"1.1\">\t\t" + content + "\n\t</rci_request>".
		request.append(RCI_REQUEST_HEADER).append(writeTabs(numTabs + 1));
		request.append(rciContent).append("\n");
		request.append(writeTabs(numTabs)).append(RCI_REQUEST_END);
		return request.toString();
	}
	
	/**
	 * Returns the gateway URL string.
	 * 
	 * @return The gateway URL string.
	 */
	protected abstract String getURL();
	
	/**
	 * Returns a string with a set of tabs to indent XML lines depending on the tree hierarchy.
	 * 
	 * @param numTabs How many tab spaces needed.
	 * @return The String containing as many tabs as indicated with the 'numTabs' parameter.
	 */
	protected static String writeTabs(int numTabs){
		// A zero or negative count yields an empty string.
		String tabs = "";
		for(int i = 0; i < numTabs; i++)
			tabs += "\t";
		return tabs;
	}
	
	/**
	 * Creates the given file from the given data.
	 * 
	 * @param file File to create with the given data.
	 * @param content Data to fill the given file with.
	 * @return {@code true} if file was successfully created
	 *         {@code false} otherwise.
	 */
	protected boolean createFileFromByteArray(File file, byte[] content) {
		// Check nullity of byte array.
		if (content == null) {
			// There is an error, return it in a String.
			errorMessage = "Could not retrieve file contents.";
			// Only errorMessage is set here; the error flag used by sendRequest is left unchanged.
			return false;
		}
		FileOutputStream fos = null;
		try {
			// Write file with given content.
			fos = new FileOutputStream(file);
			fos.write(content);
			fos.flush();
			fos.close();
			return true;
		} catch (FileNotFoundException e) {
			errorMessage = "Error creating local file " + file.toString() + " ." + e.getMessage();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			errorMessage = "Error creating local file " + file.toString() + " ." + e.getMessage();
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {}
			}
		}
	}
	
	/*****************************************************************
	 * 						INNER CLASSES							 *
	 *****************************************************************/
	
	/**
	 * HttpAuthenticator class extends {@link Authenticator} to make possible to use httpUrlConnection class to 
	 * integrate user authentication to the request sent to the gateway.
	 */
	public static class HttpAuthenticator extends Authenticator {

		private String user;
		private String password;
		
		/**
		 * Answers every authentication challenge with this same pair, whatever host or realm asks.
		 */
		public HttpAuthenticator(String user, String password){
			this.user = user;
			this.password = password;
		}
		
		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			// Return your user and password authentication.
			return new PasswordAuthentication(this.user, this.password == null ? new char[0] : this.password.toCharArray());
		}
	}
}
