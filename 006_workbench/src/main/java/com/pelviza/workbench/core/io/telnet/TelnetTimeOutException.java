package com.pelviza.workbench.core.io.telnet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

/**
 * Thrown when the target does not answer with the expected prompt in time, or when a command is
 * sent after such a time out.
 */
public class TelnetTimeOutException extends CoreException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param status the status describing the time out
	 */
	public TelnetTimeOutException(IStatus status) {
		super(status);
	}
}
