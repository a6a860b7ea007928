package com.pelviza.workbench;

/**
 * Context IDs used throughout the Eclipse IDE.
 * 
 */
public interface IWorkbenchContextIds {

	/**
	 * Company prefix
	 */
	public static final String PREFIX = "com.pelviza.workbench."; //$NON-NLS-1$
	
	/**
	 * Display Device Cloud preferences
	 */
	public static final String DEVICE_CLOUD_PREFERENCES = PREFIX+"dpdev_device_cloud_preferences"; //$NON-NLS-1$
	
	/**
	 * Create a Device Cloud by Etherios account
	 */
	public static final String DEVICE_CLOUD_ACCOUNT_CREATION = PREFIX+"create_device_cloud_account"; //$NON-NLS-1$
	
}
