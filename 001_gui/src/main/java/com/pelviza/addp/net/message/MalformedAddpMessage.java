package com.pelviza.addp.net.message;

/**
 * Thrown when a packet or a field breaks the ADDP layout.
 */
public class MalformedAddpMessage extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates an exception with the given message.
	 * 
	 * @param message What is wrong with the packet or field.
	 */
	public MalformedAddpMessage(String message) {
		super(message);
	}
}
