package com.pelviza.workbench.remoteConsole;

/**
 * Help context identifiers.
 */
@SuppressWarnings("nls")
public class ILxHelpContextIds {

	/**
	 * Every help context ID is the plug-in ID plus a dot plus a suffix, for example
	 * "com.pelviza.workbench.remoteConsole.remote_console_view".
	 */
	public static final String PREFIX = RemoteConsolePlugin.PLUGIN_ID+".";

	// Views
	public static final String REMOTE_CONSOLE_VIEW = PREFIX + "remote_console_view";

	// Preferences Dialogs
	public static final String REMOTE_CONSOLE_PREF = PREFIX + "remote_console_pref";
}
