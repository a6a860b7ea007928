package com.pelviza.addp.client;

/**
 * Thrown when an ADDP operation cannot be carried out.
 */
public class AddpException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates an exception with the given message.
	 * 
	 * @param message The reason of the failure.
	 */
	public AddpException(String message) {
		super(message);
	}
}
