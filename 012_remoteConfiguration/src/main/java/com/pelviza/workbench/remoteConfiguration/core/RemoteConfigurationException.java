package com.pelviza.workbench.remoteConfiguration.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

/**
 * The codes below are meant for the code field of the IStatus given to the constructor.
 */
public class RemoteConfigurationException extends CoreException {

	/**
	 * Fixed id, so serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Status code (value 5011) indicating that an operation is not supported.
	 */
	public static final int NOT_SUPPORTED = 5011;

	/**
	 * Status code (value 5012) indicating that a request failed.
	 */
	public static final int REQUEST_FAILED = 5012;

	/**
	 * Status code (value 5013) indicating that an internal error occurred.
	 */
	public static final int INTERNAL_ERROR = 5013;

	/**
	 * Status code describing an exception that occurred due to a missing remote
	 * configuration type.
	 * <p>
	 * This constant is used with <code>RemoteConfigurationException</code>.
	 * </p>
	 *
	 * @see RemoteConfigurationException
	 */
	public static final int MISSING_REMOTE_CONFIGURATION_TYPE = 5020;
	/**
	 * Creates a new exception with the given status object.
	 *
	 * @param status the status object backing this exception.
	 */
	public RemoteConfigurationException(IStatus status) {
		// Message, severity and code all come from the status, e.g. code 5011 for NOT_SUPPORTED.
		super(status);
	}
}
