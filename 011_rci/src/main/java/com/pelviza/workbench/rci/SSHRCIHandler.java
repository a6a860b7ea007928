package com.pelviza.workbench.rci;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * This class implements the class {@link RCIHandler} in order to establish 
 * the communication with the device and configure it by requests using the 
 * SSH protocol.
 */
public class SSHRCIHandler extends RCIHandler {

	/**
	 * Constructor for the class {@link SSHRCIHandler}.
	 * 
	 * @param hostIP The host IP for the connection.
	 * @param user The user to log in if it is necessary.
	 * @param password The password to log in if it is necessary.
	 */
	public SSHRCIHandler(String hostIP, String user, String password) {
		super(hostIP, user, password);
	}
	
	/**
	 * This method sends an SSH request with a defined timeout and returns 
	 * its response. 
	 * 
	 * @param query The request string to send.
	 * @param timeOut Timeout to wait for the command output, in seconds.
	 * 
	 * @return The response to the request or null if there is any problem. In 
	 *         order to obtain additional information, see the methods 
	 *         {@link RCIHandler#isError()} and {@link RCIHandler#getErrorMessage()}.
	 */
	@Override
	public String sendRequest(String query, int timeOut) throws Exception {
		// Clears the state of any earlier call so isError and getErrorMessage describe only this
		// request. Once trimmed (getRCIRequestGroups indents it), the query must start with exactly
		// <rci_request version="1.1"> and end with </rci_request>. A shorter string throws before
		// the try block, so that failure propagates without setting the error state.
		this.error = false;
		this.errorMessage = "";
		this.response = "";
		query = query.trim();
		// Strip the surrounding <rci_request> element and pass its content to the device command
		query = "rci_request " + quoteArgument(query.substring("<rci_request version=\"1.1\">".length(), 
				query.length() - "</rci_request>".length()));
		System.err.println(query);
		Connection conn = new Connection(this.hostIP);
		Session sess = null;
		BufferedReader reader = null;

		try {

			conn.connect();

			if (!conn.authenticateWithPassword(user, password)) {
				throw new IOException("Authentication failed.");
			}

			while (sess == null) {
				sess = conn.openSession();
			}

			sess.execCommand(query);
			
			// timeOut is in seconds and is converted to milliseconds, so 5 becomes 5000.
			int condition = sess.waitForCondition(ChannelCondition.EOF, timeOut * 1000);
			if ((condition & ChannelCondition.TIMEOUT) != 0) {
				throw new IOException("Timeout waiting for command output.");
			}
			
			StringBuilder results = new StringBuilder();
	        
	        reader = new BufferedReader(new InputStreamReader(sess.getStdout()));
	        
	        String line;

	        // readLine drops line breaks, so device output "a\nb" is stored as "ab".
	        while ((line = reader.readLine()) != null) {
	        	results.append(line);
	        }            
			
			this.response = results.toString();
			System.out.println("SSH replay: " + this.response);
		} catch (IOException e) {
			// Only IOException is turned into the error state; other exceptions leave the method
			// after the finally block has run.
			this.error = true;
			this.errorMessage = "ERROR: " + e.getMessage();
			this.response = null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ie) { }
			}
			
			if (sess != null) {
				sess.close();
			}
			
			if (conn != null) {
				conn.close();
			}
		}

		return this.response;
	}

	/**
	 * Wraps the given text in single quotes so that the remote shell passes 
	 * it to the command as one literal argument.
	 * 
	 * @param text The text to quote.
	 * 
	 * @return The quoted text.
	 */
	private static String quoteArgument(String text) {
		// Each single quote closes the quoted run, adds an escaped quote and reopens it, so it's
		// becomes 'it'\''s'.
		return "'" + text.replace("'", "'\\''") + "'";
	}
}
