package com.pelviza.workbench.core.registers.configuration;

/**
 * Checked exception for a device name that has no configuration file. Callers of setName and
 * getConfiguration must handle it.
 */
public class UnSupportedDeviceException extends Exception {

	/**
	 * A fixed id keeps the serialized form stable when the class is recompiled.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Class constructor. Instantiates a new {@code UnSupportedDeviceException}
	 * with the given detailed message and the error cause.
	 * 
	 * @param message
	 *            The detail message of the exception.
	 * @param cause
	 *            The error cause.
	 */
	public UnSupportedDeviceException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Class constructor. Instantiates a new {@code UnSupportedDeviceException}
	 * with the given error cause.
	 * 
	 * @param cause
	 *            The error cause.
	 */
	public UnSupportedDeviceException(Throwable cause) {
		super(cause);
	}

	/**
	 * Class constructor. Instantiates a new {@code UnSupportedDeviceException}
	 * with the given detail message.
	 * 
	 * @param message
	 *            The detail message of the exception.
	 */
	public UnSupportedDeviceException(String message) {
		super(message);
	}
}
