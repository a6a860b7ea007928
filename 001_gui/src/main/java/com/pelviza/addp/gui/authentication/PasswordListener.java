package com.pelviza.addp.gui.authentication;

/**
 * Receives the password the user gave for a privileged task.
 */
public interface PasswordListener {

	/**
	 * Runs the privileged task with the given password.
	 * 
	 * @param password The password field to send.
	 * @return {@code false} if the device refused the password, {@code true} otherwise.
	 */
	public boolean givePassword(byte[] password);
}
