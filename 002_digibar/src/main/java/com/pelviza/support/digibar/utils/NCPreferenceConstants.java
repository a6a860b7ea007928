package com.pelviza.support.digibar.utils;

/**
 * Constant definitions for plug-in preferences
 */
public class NCPreferenceConstants {

	/**
	 * Boolean value to indicate if the alerts should be showed.
	 */
	public static final String P_NOT_SHOW_ALERTS = "alertsPreference";


	/**
	 * Boolean value to indicate the icons in the status bar should be removed
	 */
	public static final String P_NOT_SHOW_ICONS = "iconsPreference";

	/**
	 * Time to check the actualizations.
	 */
	public static final String P_CHECK_TIME = "chekTimePreference";

	/**
	 * Extra folder path for ESPs downloads
	 */
	public static final String DOWNLOADPATH = "downloadpathPreference";

	/**
	 * Extra folders paths for ESPs searching
	 */
	public static final String FOLDERS = "localFoldersPreference";

	/**
	 * Extra subdirectories paths for ESPs searching
	 */
	public static final String SUBDIRECTORIES = "subdirectoriesPreference";

	/**
	 * If the app has proxy
	 */
	public static final String HAS_PROXY = "hasProxyPreference";

	/**
	 * Proxy server
	 */
	public static final String PROXY_SERVER = "proxyServerPreference";

	/**
	 * Proxy port
	 */
	public static final String PROXY_PORT = "proxyPortPreference";

	/**
	 * Proxy user
	 */
	public static final String PROXY_USER = "proxyUserPreference";

	/**
	 * Proxy password
	 */
	public static final String PROXY_PASS = "proxyPassPreference";

	/**
	 * If the proxy needs authentication
	 */
	public static final String PROXY_NEED_AUTH = "proxyNeedAuthPreference";


}
