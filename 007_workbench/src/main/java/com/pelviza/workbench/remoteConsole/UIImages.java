/*
 * Holds icon paths relative to the plug-in root, each built from a base folder, a subfolder and a
 * file name; these strings fit RemoteConsolePlugin.getImageDescriptor, which resolves such a path
 * inside this plug-in.
 */
package com.pelviza.workbench.remoteConsole;

@SuppressWarnings("javadoc")
public class UIImages {  
	// Icon path parts.
	private static final String pathPreffix = "icons/full/";  //$NON-NLS-1$
	private static final String ETOOL = "etool16/"; //$NON-NLS-1$
	private static final String VIEW = "view16/"; //$NON-NLS-1$

	/**
	 * For example, this constant is "icons/full/etool16/appearance.gif".
	 */
	public static final String ETOOL_APPEARANCE = pathPreffix + ETOOL + "appearance.gif";
	public static final String ETOOL_BELL = pathPreffix + ETOOL + "bell.gif";
	public static final String ETOOL_CONNECT = pathPreffix + ETOOL + "connect_con.gif"; //$NON-NLS-1$
	public static final String ETOOL_DISCONNECT = pathPreffix + ETOOL + "disconnect_con.gif"; //$NON-NLS-1$
	public static final String ETOOL_EXPORT_LOG = pathPreffix + ETOOL + "export_log.gif"; //$NON-NLS-1$
	public static final String ETOOL_LOCK_CO = pathPreffix + ETOOL + "lock_co.gif"; //$NON-NLS-1$
	public static final String ETOOL_NEW_CON = pathPreffix + ETOOL + "new_con.gif"; //$NON-NLS-1$
	public static final String ETOOL_KILL_SIGNAL = pathPreffix + ETOOL + "kill.gif"; //$NON-NLS-1$

	/**
	 * View icons come from the view16 folder, not etool16.
	 */
	public static final String VIEW_REMOTE_CONSOLE = pathPreffix + VIEW + "remote_console_view.gif"; //$NON-NLS-1$
}
