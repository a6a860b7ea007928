package com.pelviza.workbench.remoteConfiguration.ui;

/**
 * Defines constants which are used to configure remote configurations.
 */
public interface IRemoteConfigurationConstants
{
	//	General
	/**
	 * Plug-in identifier (value
	 * <code>"com.pelviza.workbench.remoteConfiguration"</code>)
	 */
	public static final String CONFIGURATION_ID = "com.pelviza.workbench.remoteConfiguration"; //$NON-NLS-1$

	/**
	 * String attribute indicating a private configuration.
	 */
	public static final String ATTR_PRIVATE = CONFIGURATION_ID + ".private"; //$NON-NLS-1$
	
	/**
	 * Boolean configuration attribute indicating if the configuration is
	 * the current one.
	 */
	public static final String ATTR_CURRENT_CONFIGURATION = CONFIGURATION_ID + ".CURRENT_CONFIGURATION"; //$NON-NLS-1$

	/**
	 * Default value of the {@link #ATTR_CURRENT_CONFIGURATION} boolean
	 * configuration attribute (value <code>false</code>).
	 */
	public static final boolean CURRENT_DEFAULT = false;
	
	/**
	 * Boolean configuration attribute indicating if the remote configuration
	 * is valid.
	 */
	public static final String ATTR_VALID_REMOTE_CONFIGURATION =
		CONFIGURATION_ID + ".VALID_REMOTE_CONFIGURATION"; //$NON-NLS-1$

	/**
	 * Default value of the {@link #ATTR_VALID_REMOTE_CONFIGURATION} boolean
	 * configuration attribute (value <code>false</code>).
	 */
	public static final boolean VALID_DEFAULT = false;
}
