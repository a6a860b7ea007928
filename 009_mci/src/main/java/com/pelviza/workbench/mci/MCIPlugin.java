package com.pelviza.workbench.mci;

import com.pelviza.workbench.mci.core.MCIDevice;
import com.pelviza.workbench.mci.core.MCISession;

import java.util.ArrayList;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * This class controls MCI functions.
 */
public class MCIPlugin extends Plugin {

	/**
	 * Plugin ID string
	 */
	public static final String PLUGIN_ID = "com.pelviza.workbench.mci";

	/**
	 * Active singleton object
	 */	
	private static MCIPlugin plugin;
	
	/**
	 * The MCIDevicesManager singleton instance.
	 */
	private static MCIDevicesManager mciDevicesManager;

	/**
	 * Constructor.
	 */
	public MCIPlugin() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set in start and cleared in stop; getDefault() is null outside that window, and log()
		// checks for it.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so log() drops any status from this point on.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 * 
	 * @return the shared instance.
	 */
	public static MCIPlugin getDefault() {
		return plugin;
	}
	
	/**
	 * Get a MCI session from the MCISessionsManager using the default
	 * serial connection params. Returns null if the requested session is
	 * running with a different configuration. 
	 * @param localPort The local port of the session.
	 * @param remotePort The remote port of the session.
	 * @return The requested MCI session or null if failed.
	 */
	public static MCISession getMCISession(String localPort, int remotePort) {
		// Null params make the session manager use COMPortUtils.USB_SERIAL_PARAMS.
		return getMCISessionsManager().getMCISession(localPort, remotePort, null);
	}
	
	
	/**
	 * Gets the MCI Sessions manager controlling the
	 * available unique shared ports serving for MCI Sessions. MCISession is
	 * shared amongst MCI Devices and therefore limited to one per
	 * local machine port. 
	 * @return The MCI Sessions manager singleton instance.
	 */
	public static MCISessionsManager getMCISessionsManager(){
		return MCISessionsManager.getMCISessionsManager();
	}
	
	
	/**
	 * Get a MCI device by local port and remote port. MCISession and MCIDevice share the same
	 * local port so they are unique by it.
	 * @param localPort the local port.
	 * @param remotePort the remote port.
	 * @return the MCI device or null if failed.
	 */
	public static MCIDevice getMCIDevice(String localPort, int remotePort) {
		// Created on first use by any of the three accessors, which all share this one instance.
		// stop() does not clear it, so stored devices outlive a plugin stop.
		if (mciDevicesManager == null) {
			mciDevicesManager = new MCIDevicesManager();
		}
		return mciDevicesManager.getMCIDevice(localPort, remotePort);
	}
	
	/**
	 * Get a MCI device by providing a MCI session descriptor. MCISession and MCIDevice share the same
	 * local port so they are unique by it.
	 * @param mciSession the MCI session.
	 * @return the MCI device or null if failed.
	 */ 
	public static MCIDevice getMCIDevice(MCISession mciSession) {
		if (mciDevicesManager == null) {
			mciDevicesManager = new MCIDevicesManager();
		}
		return mciDevicesManager.getMCIDevice(mciSession);
	}
	
	/**
	 * Gets the MCI Devices manager controlling the
	 * available unique shared MCI Devices serving for MCI Sessions. 
	 * @return The MCI Devices manager singleton instance.
	 */
	public static MCIDevicesManager getMCIDevicesManager(){
		if (mciDevicesManager == null) {
			mciDevicesManager = new MCIDevicesManager();
		}
		return mciDevicesManager;
	}
	
	/**
	 * Same as MCISessionsManager.getProcessesOfMCISession
	 * @param mciDevice
	 * @return the process names referencing the device session.
	 */
	public static ArrayList<String> getProcessesOfMCIDevice(MCIDevice mciDevice) {
		// mciDevice must not be null. The result is null when no process was ever registered for
		// the device's session.
		return MCISessionsManager.getProcessesOfMCISession(mciDevice.getMCISession());
	}
	
	/**
	 * Same as MCISessionsManager.addProcessToMCISession
	 * @param mciDevice
	 * @param name
	 */
	public static void addProcessToMCIDevice(MCIDevice mciDevice, String name) {
		// Registering a name already present for that session has no effect.
		MCISessionsManager.addProcessToMCISession(mciDevice.getMCISession(), name);
	}

	/**
	 * Same as MCISessionsManager.removeProcessFromMCISession
	 * @param mciDevice
	 * @param name
	 */
	public static void removeProcessFromMCIDevice(MCIDevice mciDevice, String name) {
		// Does nothing if the session has no registered processes.
		MCISessionsManager.removeProcessFromMCISession(mciDevice.getMCISession(), name);
	}

	/**
	 * Same as MCISessionsManager.hasMCISessionAnyProcess
	 * @param mciDevice
	 * @return true if the device session has any process registered.
	 */
	public static boolean hasMCIDeviceAnyProcess(MCIDevice mciDevice) {
		return MCISessionsManager.hasMCISessionAnyProcess(mciDevice.getMCISession());
	}
	
	/**
	 * Logs the specified error message and throwable as an error
	 * using this plug-in's log facility.
	 * 
	 * @param errorMsg the exception message.
	 * @param t the throwable.
	 */
	public static void log(String errorMsg, Throwable t) {
		// IStatus.ERROR is used for both severity and code. The message is prefixed with the
		// plugin ID and a line break.
		Status status = new Status(IStatus.ERROR, PLUGIN_ID, IStatus.ERROR, "Error occurred in the " + PLUGIN_ID + " plug-in. \n" + errorMsg, t);
		log(status);
	}
	
	/**
	 * Logs the specified status using this plug-in's log facility.
	 * 
	 * @param status the status to be logged.
	 */
	public static void log(IStatus status) {
		// Without a started plugin or a log, the status is discarded silently.
		if (getDefault() != null && getDefault().getLog() != null) {
			getDefault().getLog().log(status);
		}
	}
	
}
