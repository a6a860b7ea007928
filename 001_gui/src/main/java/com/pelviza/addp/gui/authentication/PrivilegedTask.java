package com.pelviza.addp.gui.authentication;

import com.pelviza.addp.client.AddpException;
import com.pelviza.addp.net.message.AddpMessage;

/**
 * An ADDP request that needs the device password.
 */
public interface PrivilegedTask {

	/**
	 * Sends the request with the given password (plain, or hashed with the device's challenge).
	 * 
	 * @param password The password field to send.
	 * @return The device's reply.
	 * @throws AddpException if the request could not be sent.
	 */
	public AddpMessage privilegedTask(byte[] password) throws AddpException;
}
