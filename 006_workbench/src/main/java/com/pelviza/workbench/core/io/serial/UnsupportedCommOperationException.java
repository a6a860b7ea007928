/*
 * Reports a serial-port operation that cannot be done, with a severity code beside the message so
 * callers can tell warnings from errors.
 */
package com.pelviza.workbench.core.io.serial;

/**
 * This exception is thrown when the operation requested for serial communication 
 * is not supported.
 */
public class UnsupportedCommOperationException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public static final int INFORMATION = 0;
	
	public static final int ERROR = 1;

	public static final int WARNING = 2;

	/**
	 * Stays INFORMATION unless a constructor taking a severity sets it; with no setter, it is
	 * fixed once the exception is built.
	 */
	private int severity = INFORMATION;

	public UnsupportedCommOperationException() {
	}

	public UnsupportedCommOperationException(int severity) {
		this.severity = severity;
	}
	
	public UnsupportedCommOperationException(String message) {
		super(message);
	}
	
	public UnsupportedCommOperationException(String message, int severity) {
		super(message);
		this.severity = severity;
	}

	public UnsupportedCommOperationException(String message, Throwable cause) {
		super(message, cause);
	}

	public UnsupportedCommOperationException(String message, Throwable cause, int severity) {
		super(message, cause);
		this.severity = severity;
	}

	public UnsupportedCommOperationException(Throwable cause) {
		super(cause);
	}

	public UnsupportedCommOperationException(Throwable cause, int severity) {
		super(cause);
		this.severity = severity;
	}

	/**
	 * Any int passed to a constructor is stored as given, so the result is not limited to the
	 * three constants.
	 */
	public int getSeverity() {
		return this.severity;
	}
}
