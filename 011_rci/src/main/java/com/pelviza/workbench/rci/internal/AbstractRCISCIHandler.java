package com.pelviza.workbench.rci.internal;

import com.pelviza.workbench.rci.RCIPlugin;
import com.pelviza.workbench.rci.groups.PythonSettingsGroup;
import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIModels;
import com.pelviza.workbench.rci.requests.RequestDoCommand;
import com.pelviza.workbench.rci.requests.RequestQuerySetting;
import com.pelviza.workbench.rci.requests.RequestSetSetting;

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
import java.util.ArrayList;

/**
 * Abstract class to communicate to a SCI target device via HTTP. This class requires sending
 * a XML file with the command for the device to execute.
 */
public abstract class AbstractRCISCIHandler {
	/* Constants */
	public static final String RCI_REQUEST_HEADER = "<rci_request version=\"1.1\">";
	public static final String RCI_REQUEST_END = "</rci_request>";
	public static final String REBOOT_COMMAND = "<reboot/>";
	
	/* Variables */
	protected String hostIP;
	protected String user;
	protected String password;
	
	protected boolean error = false;
	protected String errorMessage = "";
	/**
	 * Holds the body of the last sendRequest call; empty until a call succeeds in reading it.
	 */
	protected String response;
	
	/**
	 * Creates a new AbstractRCISCIHandler instance setting the RCI target device host IP, user
	 * and password.
	 * 
	 * @param hostIP The target device host IP. Cannot be {@code null}.
	 * @param user The authentication user.
	 * @param password The authentication password.
	 */
	public AbstractRCISCIHandler(String hostIP, String user, String password) {
		this.hostIP = hostIP;
		this.user = user;
		this.password = password;
		
		response = "";
	}
	
	/**
	 * Retrieves the RCI target host IP.
	 * 
	 * @return The RCI target host IP.
	 */
	public String getHostIP() {
		return hostIP;
	}
	
	/**
	 * Retrieves the user used to authenticate.
	 * 
	 * @return The user used to authenticate.
	 */
	public String getUser() {
		return user;
	}
	
	/**
	 * Retrieves the password used to authenticate.
	 * 
	 * @return The password used to authenticate.
	 */
	public String getPassword() {
		return password;
	}
	
	/**
	 * Sends the specified request to the target device.
	 * 
	 * @param query The RCI request as a {@code String}.
	 * @param timeOut The time out in seconds.
	 * 
	 * @return The RCI response.
	 * 
	 * @throws Exception If an error occurs sending the request.
	 */
	public String sendRequest(String query, int timeOut) throws Exception {
		// Clears the previous call's outcome so getErrorMessage and getResponse always describe
		// only this call.
		error = false;
		errorMessage = "";
		response = "";
		
		// The request goes through a file on disk; a null file means writing it failed and no
		// connection is attempted.
		File xmlFile = generateTempXmlFile(query);
		if (xmlFile != null) {
			HttpURLConnection urlConn = null;
			OutputStream out = null;
			BufferedReader read = null;

			try {
				URL url = new URL(getURL());
				urlConn = (HttpURLConnection)url.openConnection();
				// Timeout is given in seconds but set in milliseconds, e.g. 30 gives 30000. Only
				// reading is bounded this way, not connecting.
				urlConn.setReadTimeout(timeOut * 1000);
				urlConn.setRequestMethod("POST");
				urlConn.setDoOutput(true);
				urlConn.setDoInput(true);
				urlConn.setUseCaches(false);
				urlConn.setRequestProperty("Content-Type", "text/xml");
				
				// Must run before getOutputStream: request headers cannot be set once the
				// connection is open.
				setCredentials(urlConn, user, password);
				
				out = urlConn.getOutputStream();
				InputStream is = new FileInputStream(xmlFile);
				try {
					byte[] buf = new byte[1024];
					int c;
					while((c = is.read(buf)) > -1)
						out.write(buf, 0, c);
					out.flush();
					out.close();
				} finally {
					is.close();
				}
				// The temp file is no longer needed once its bytes are sent.
				xmlFile.delete();

				StringBuilder results = new StringBuilder();
				// For HTTP statuses of 400 and above, getInputStream throws, so those cases reach
				// the catch block with the exception's text rather than the status check below.
				read = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
				String line;				
				// Lines are joined without their line breaks.
				while ((line = read.readLine()) != null)
					results.append(line);
				response = results.toString();

				int responseCode = urlConn.getResponseCode();
				if (responseCode != 200) {
					String code = "ERROR: HTTP Status " + responseCode + " - " + urlConn.getResponseMessage();
					error = true;
					errorMessage = code;
					xmlFile.delete();
				}
			} catch (Exception e) {
				// The catch resets the error flag and message, so whatever the status check set is
				// replaced.
				xmlFile.delete();
				error = true;
				
				String error;
				// This exception text gets a credentials hint instead of being shown as it stands.
				if (e.getMessage() != null && e.getMessage().contains("redirected too many times"))
					error = "Connection requires authentication. User or password not valid.";
				else
					error = e.getMessage();
				
				errorMessage = "ERROR: " + error;
			} finally {
				if (read != null) {
					try {
						read.close();
					} catch (IOException ioe) {
						// ignore this
					}
				}
				
				if (out != null)
					out.close();
				
				if (urlConn != null) 
					urlConn.disconnect();
			}
		} else {
			error = true;
			errorMessage = "ERROR: Could not generate temp xml file";
		}
		
		return response;
	}
	
	/**
	 * Creates a temporary XML file containing the RCI request contents.
	 * 
	 * @param contents RCI request contents.
	 * 
	 * @return The file containing the XML RCI request.
	 */
	protected static File generateTempXmlFile(String contents) {
		// Every request uses the same temp.xml in the working directory, so each call overwrites
		// the previous file.
		File temp = new File(RCIPlugin.getDefault().getWorkingDirectory() + "temp.xml");

		// Delete, just in case it exists
		if (temp.exists()) {
			// Old content is removed so only this request's contents are written.
			temp.delete();
		}

		try {
			// Write the contents into the file
			BufferedWriter out = new BufferedWriter(new FileWriter(temp.toString()));
			try {
				out.write(contents);
				out.flush();
			} finally {
				out.close();
			}

			return temp;
		} catch (IOException e) {
			// A null return makes sendRequest report that the temp file could not be generated.
			return null;
		}
	}
	
	/**
	 * Retrieves the error, if present, in text format.
	 * 
	 * @return The error message.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * Retrieves the result obtained in text format.
	 * 
	 * @return The result text.
	 */
	public String getResponse() {
		return response;
	}
	
	/**
	 * Sets the user name and password used by the {@code HttpURLConnection} to authenticate 
	 * into the server.
	 * 
	 * @param conn {@code HttpURLConnection} used to connect into the server.
	 * @param username User name.
	 * @param password Password of the user.
	 * 
	 * @see HttpURLConnection
	 */
	protected void setCredentials(HttpURLConnection conn, String username, String password) {
		StringBuilder credentials = new StringBuilder();

		// Builds "user:password" for Basic authentication, e.g. "root" and "pw" give "root:pw". A
		// user without a password gives "root" with no colon. A password without a user gives
		// ":pw".
		if (username != null && username.length() > 0)
			credentials.append(username);
		
		if (password != null && password.length() > 0) {
			credentials.append(":"); //$NON-NLS-1$
			credentials.append(password);
		}

		// The default Authenticator is shared by the whole JVM. Clearing it first keeps an earlier
		// handler's credentials from being reused when this call has none.
		Authenticator.setDefault(null);
		
		// With no user and no password, neither the header nor an authenticator is set.
		if (credentials.length() > 0) {
			// Encode the authentication string to Base64 and set it as request property.
			conn.setRequestProperty("Authorization", "Basic "
					+ Base64.encodeString(credentials.toString(), false));

			// Create and set password authenticator for the connection.
			Authenticator.setDefault(new HttpAuthenticator(username, password));
		}
	}
	
	/**
	 * Generates a RCI request with the specified contents. This method also adds the initial rci_request 
	 * tag including the version {@code 1.1}.
	 * 
	 * @param rciContent String containing the contents of the rci_request (request query, parameters...)
	 * @param numTabs The initial number of tabs to start the generated request.
	 */
	public String generateRCIRequest(String rciContent, int numTabs) {
		// With numTabs 1 this gives "\t" + header + "\t\t" + content + "\n\t" + end tag. No
		// newline follows the opening tag.
		return writeTabs(numTabs) + RCI_REQUEST_HEADER + writeTabs(numTabs + 1) + rciContent + "\n"
				+ writeTabs(numTabs) + RCI_REQUEST_END;
	}
	
	/**
	 * Generates the list directory command string for the {@code /WEB/python} directory.
	 */
	protected String generateListFilesString(int numTabs) {
		ArrayList<RCIAttribute> attributes = new ArrayList<RCIAttribute>();
		RCIAttribute target = new RCIAttribute("target", null, "file_system");
		attributes.add(target);
		RequestDoCommand request = new RequestDoCommand(attributes);
		request.addListCommand("/WEB/python");
		// The literal closing tag matches RCI_REQUEST_END.
		return RCI_REQUEST_HEADER + request.generateRequest(numTabs) + "</rci_request>";
	}
	
	/**
	 * Generates the get file command string for the file in the specified path.
	 * 
	 * @param filePath The path of the file to download.
	 * @return The RCI XML command.
	 */
	protected String generateGetFileString(String filePath, int numTabs) {
		ArrayList<RCIAttribute> attributes = new ArrayList<RCIAttribute>();
		RCIAttribute target = new RCIAttribute("target", null, "file_system");
		attributes.add(target);
		RequestDoCommand request = new RequestDoCommand(attributes);
		request.addGetFileCommand(filePath);
		return RCI_REQUEST_HEADER + request.generateRequest(numTabs) + RCI_REQUEST_END;
	}
	
	/**
	 * Generates the remove file command string for the file in the specified path.
	 * 
	 * @param filePath The path of the file to generate the remove file command for.
	 * @return The RCI XML command.
	 */
	protected String generateRemoveFileString(String filePath, int numTabs) {
		ArrayList<RCIAttribute> attributes = new ArrayList<RCIAttribute>();
		RCIAttribute target = new RCIAttribute("target", null, "file_system");
		attributes.add(target);
		RequestDoCommand request = new RequestDoCommand(attributes);
		request.addRemoveFileCommand(filePath);
		return RCI_REQUEST_HEADER + request.generateRequest(numTabs) + RCI_REQUEST_END;
	}
	
	/**
	 * Generates the upload file command string for the specified file.
	 * 
	 * @param file The file to generate the upload file command of.
	 * @return The RCI XML command.
	 */
	protected String generateUploadFileString(File file, int numTabs) {
		ArrayList<RCIAttribute> attributes = new ArrayList<RCIAttribute>();
		RCIAttribute target = new RCIAttribute("target", null, "file_system");
		attributes.add(target);
		RequestDoCommand request = new RequestDoCommand(attributes);
		request.addPutFileCommand(file);
		return RCI_REQUEST_HEADER + request.generateRequest(numTabs) + RCI_REQUEST_END;
	}
	
	/**
	 * Generates the channel dump command string for the specified target.
	 * 
	 * @param diaTarget The target to dump channels message.
	 * @return The RCI XML command.
	 */
	protected String generateChannelDumpString(String diaTarget, int numTabs) {
		ArrayList<RCIAttribute> attributes = new ArrayList<RCIAttribute>();
		// Unlike the file-system commands, the target attribute here is the caller's value.
		RCIAttribute target = new RCIAttribute("target", null, diaTarget);
		attributes.add(target);
		RequestDoCommand request = new RequestDoCommand(attributes);
		request.addChannelDumpCommand();
		return RCI_REQUEST_HEADER + request.generateRequest(numTabs) + RCI_REQUEST_END;		
	}
	
	/**
	 * Generates the autostart script setting string for the specified script.
	 * 
	 * @param index Index of the script to edit. {@code 0} means a request without index attribute.
	 * @param enabled {@code true} to enable the script execution, {@code false} otherwise.
	 * @param command The command to execute.
	 * @param onExit The value of the {@code onexit} setting.
	 * @return The RCI XML command.
	 */
	protected String generateSetAutoStartScriptString(int index, boolean enabled, String command, String onExit, int numTabs) {
		RequestSetSetting requestSet = new RequestSetSetting();
		PythonSettingsGroup group = (PythonSettingsGroup) RCIModels.cloneGroup("python");
		// Index 0 leaves the index attribute out of the group.
		if (index != 0) {
			RCIAttribute indexAttribute = group.newAttribute("index"); 
			indexAttribute.setValue(index + "");
			group.addAttribute(indexAttribute);
		}
		// Commands are added in a fixed order: state, command, onexit. State is "on" or "off"
		// depending on enabled.
		RCICommand stateCommand = group.newCommand("state"); 
		RCICommand commandCommand = group.newCommand("command");
		RCICommand onExitCommand = group.newCommand("onexit");
		if (enabled) 
			stateCommand.setValue("on");
		else
			stateCommand.setValue("off");
		commandCommand.setValue(command);
		onExitCommand.setValue(onExit);
		group.addCommand(stateCommand);
		group.addCommand(commandCommand);
		group.addCommand(onExitCommand);
		requestSet.addGroup(group);
		
		return RCI_REQUEST_HEADER + requestSet.generateRequest(numTabs) + RCI_REQUEST_END;
	}
	
	/**
	 * Generates the request to get the autostart script settings for the specified index.
	 * 
	 * @param index The autostart script index. {@code 0} means a request without attributes.
	 * @return The autostart script request.
	 */
	protected String generateGetAutoStartScriptString(int index, int numTabs) {
		RequestQuerySetting requestQuery = new RequestQuerySetting();
		PythonSettingsGroup group = (PythonSettingsGroup) RCIModels.cloneGroup("python");
		if (index != 0) {
			RCIAttribute indexAttribute = group.newAttribute("index");
			indexAttribute.setValue(index + "");
			group.addAttribute(indexAttribute);
		}
		requestQuery.addGroup(group);
		
		return RCI_REQUEST_HEADER + requestQuery.generateRequest(numTabs) + RCI_REQUEST_END;
	}
	
	/**
	 * Generates the reboot request.
	 * 
	 * @return The reboot request.
	 */
	protected String generateRebootString() {
		return RCI_REQUEST_HEADER + REBOOT_COMMAND + RCI_REQUEST_END;
	}
	
	/**
	 * Gets the URL to perform the RCI request.
	 * 
	 * @return The RCI URL.
	 */
	protected abstract String getURL();
	
	/**
	 * Writes the specified number of tabs.
	 * 
	 * @param numTabs Number of tabs to write.
	 * @return The tabs.
	 */
	protected String writeTabs(int numTabs) {
		String tabs = "";
		// Zero or a negative count gives an empty string.
		for (int i = 0; i < numTabs; i++) {
			tabs += "\t";
		}
		return tabs;
	}
	
	/**
	 * Creates a file with the given content.
	 * 
	 * @param file The file to create.
	 * @param content The content of the file as a byte array.
	 * @return {@code true} if the file was created successfully,
	 *         {@code false} otherwise.
	 */
	protected boolean createFileFromByteArray(File file, byte[] content) {
		// A null array leaves the file untouched and only records the message.
		if (content == null) {
			errorMessage = "Could not retrieve file contents."; //$NON-NLS-1$
			return false;
		}
		
		try {
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(content);
				fos.flush();
			} finally {
				fos.close();
			}
			return true;
		} catch (FileNotFoundException e) {
			// This case returns false through the final return below.
			errorMessage = "Error creating local file " + file.toString() + " ." //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ e.getMessage();
			e.printStackTrace();
		} catch (IOException e) {
			errorMessage = "Error creating local file " + file.toString() + " ." //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ e.getMessage();
			return false;
		}
		return false;
	}
	
	/**
	 * HTTP Authenticator to authenticate into the server.
	 * 
	 * @see Authenticator
	 */
	public static class HttpAuthenticator extends Authenticator {

		private String user;
		private String password;

		/**
		 * Constructs an authenticator with the user name and password specified.
		 * 
		 * @param user User name.
		 * @param password Password of the user.
		 */
		public HttpAuthenticator(String user, String password) {
			this.user = user;
			this.password = password;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			// Called by the networking layer when a server asks for credentials. Returns the
			// values set when this authenticator was created.
			return new PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray());
		}
	    
    }	
}
