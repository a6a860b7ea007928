package com.pelviza.workbench.mci;

import com.pelviza.workbench.mci.core.MCIDevice;
import com.pelviza.workbench.mci.core.MCISession;

import java.util.HashMap;

/**
 * Responsible for managing all MCIDevices available, to avoid creating duplicates
 * of MCIDevices for the same MCISession. 
 */
public class MCIDevicesManager {
	
	/**
	 * Keyed by local port, so there is at most one device per local port, matching the
	 * one-session-per-port rule of MCISessionsManager.
	 */
	private HashMap<String, MCIDevice> mciDevices;
	
	private String errorMessage; 

	public MCIDevicesManager() {
		mciDevices = new HashMap<String, MCIDevice>();
		errorMessage = "";
	}

	/**
	 * Same method as MCIPlugin.getMCIDevice(...), but return error details
	 * in case of failure.
	 * 
	 * Get a MCI device by local port and remote port. Remove the ongoing 
	 * errors so getErrorMessage() returns the error caused by this method. 
	 * MCISession and MCIDevice share the same local port so they are unique by
	 * it. If a MCIDevice already exists on the local port with the same remote
	 * port, it is returned. If it exists with a different remote port and is
	 * connected, return null; otherwise its remote port is updated. If no
	 * device exists, a new one is created over the MCISession of the port.
	 * @param localPort 
	 * @param remotePort
	 * @return the MCI device or null if failed.
	 */
	public MCIDevice getMCIDevice (String localPort, int remotePort) {
		// Cleared first, so after a successful call getErrorMessage() returns an empty string.
		resetErrorMessage();
		MCIDevice returnDevice;
		
		if (mciDevices.containsKey(localPort)) {
			returnDevice = mciDevices.get(localPort);
			// Same local port and same remote port: the existing device is shared rather than
			// duplicated.
			if (returnDevice.getRemotePort() == remotePort) {
				return returnDevice;
			} else {
				// A connected device is never retargeted; only a disconnected one has its remote
				// port changed, and every holder of that instance sees the new port.
				if(returnDevice.isConnected()){
					errorMessage = "Cannot start MCI device on port " + localPort + ". Port already in use for another MCI session";
					return null;
				} else {
					returnDevice.setRemotePort(remotePort);
					return returnDevice;
				}
			}
		} else {
			// A new device is created only if the session manager can supply a session for this
			// port pair.
			MCISession session = MCIPlugin.getMCISession(localPort, remotePort);
			if (session != null) {
				returnDevice = new MCIDevice(session);
				mciDevices.put(localPort, returnDevice);
				return returnDevice;
			} else {
				
				// The session manager's message is read straight after its failed call, before
				// another call of that manager resets it.
				errorMessage = "Cannot start MCI device on port " + localPort + ". " + MCIPlugin.getMCISessionsManager().getErrorMessage();
				return null;
			}
		}
	}
	
	/**
	 * Same method as MCIPlugin.getMCIDevice(MCISession), but return
	 * error details in case of failure.
	 *  
	 * Get a MCI device by providing a MCI session descriptor. 
	 * MCISession and MCIDevice share the same local port so they are unique by
	 * it. If a MCISession descriptor is provided, this will return
	 * the MCIDevice instance for it.
	 * @param session the MCI session, null returns null.
	 * @return the MCI device or null if failed.
	 */
	public MCIDevice getMCIDevice (MCISession session) {
		resetErrorMessage();
		MCIDevice returnDevice;
		
		// A null session returns null and leaves the error message empty.
		if (session == null) {
			return null;
		}
		if (mciDevices.containsKey(session.getLocalPort())) {
			returnDevice = mciDevices.get(session.getLocalPort());
			returnDevice.addChannelListener(returnDevice);
			if(returnDevice.getRemotePort() == session.getRemotePort()){
				return returnDevice;
			} else {
				if(returnDevice.isConnected()){
					errorMessage = "Cannot start MCI device on port " + session.getLocalPort() + ". Port already in use for another MCI session";
					return null;
				} else {
					returnDevice.setRemotePort(session.getRemotePort());
					return returnDevice;
				}
			}

		} else {
			// The device is stored under the session's local port, so a later lookup by port
			// string finds this same instance.
			returnDevice = new MCIDevice(session);
			mciDevices.put(session.getLocalPort(), returnDevice);
			return returnDevice;
		}
	}
	
	/**
	 * Gets the last error message occurred in this manager.
	 * @return String with the latest error message.
	 */
	public String getErrorMessage() {
		return errorMessage ;
	}
	
	
	/**
	 * Reset the ongoing error messages so the
	 * {@link #getErrorMessage()} can return the error caused by
	 * other methods.
	 */
	private void resetErrorMessage() {
		errorMessage = "" ;
	}
}
