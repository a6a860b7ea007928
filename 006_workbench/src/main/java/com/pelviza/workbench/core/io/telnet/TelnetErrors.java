package com.pelviza.workbench.core.io.telnet;

/**
 * Messages for the error codes that JavaTelnet records.
 */
public class TelnetErrors {

	/** No error. */
	public static final int NONE = 0;

	/** The target did not answer with the expected prompt in time. */
	public static final int TIMEOUT = 4;

	/**
	 * @param error the error code
	 * @return the message for the code, {@code null} when there is no error
	 */
	public static String getError(int error) {
		switch (error) {
		case NONE:
			return null;
		case TIMEOUT:
			return "Time out: the target did not answer. Check the target connection and the prompt."; //$NON-NLS-1$
		default:
			return "Telnet error " + error; //$NON-NLS-1$
		}
	}
}
