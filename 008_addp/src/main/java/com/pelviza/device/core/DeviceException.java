package com.pelviza.device.core;

/**
 * Thrown when a device cannot be read or configured.
 */
public class DeviceException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates an exception with the given message.
	 * 
	 * @param message The reason of the failure.
	 */
	public DeviceException(String message) {
		super(message);
	}
}
