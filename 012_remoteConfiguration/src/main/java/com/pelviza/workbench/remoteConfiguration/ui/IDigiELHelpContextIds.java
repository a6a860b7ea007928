package com.pelviza.workbench.remoteConfiguration.ui;

/**
 * Help context IDs provided by the remoteConfiguration plug-in.
 */
public class IDigiELHelpContextIds {
	public static final String PREFIX = "com.pelviza.workbench.remoteConfiguration."; //$NON-NLS-1$

	/**
	 * The trailing dot in PREFIX separates it from this suffix.
	 */
	public static final String REMOTE_ADMIN_DIALOG = PREFIX + "remote_configurations"; //$NON-NLS-1$
}
