package com.pelviza.workbench.mci.core;

/**
 * Constants used by the MCI plug-in.
 *
 */
public class MCIConstants {
	
	/**
	 * Remote port UART1.
	 */
	public static final int REMOTE_PORT_UART1 = 1;

	/**
	 * Remote port UART2.
	 */
	public static final int REMOTE_PORT_UART2 = 2;
	
	/**
	 * Remote port USB.
	 */
	public static final int REMOTE_PORT_USB = 3;

	/**
	 * Path of the Python WEB folder.
	 */
	public static final String WEB_PYTHON_FOLDER = "/WEB/python/";
	
}
