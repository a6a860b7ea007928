package com.pelviza.workbench;

/**
 * The Interface IWorkbenchContextIds.
 */
public interface IWorkbenchContextIds {

	/** The Constant PREFIX. */
	public static final String PREFIX = "com.pelviza.workbench.";

	// Main preferences
	/** The Constant IDIGI_PREFERENCES. */
	public static final String IDIGI_PREFERENCES = PREFIX + "dpdev_idigi_preferences";
	
	// iDigi accounts
	/** The Constant IDIGI_ACCOUNT_CREATION. */
	public static final String IDIGI_ACCOUNT_CREATION = PREFIX + "create_idigi_account";

}
