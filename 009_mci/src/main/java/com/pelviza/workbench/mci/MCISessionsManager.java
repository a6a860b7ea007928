package com.pelviza.workbench.mci;

import com.pelviza.serial.ports.SerialConnectionParams;
import com.pelviza.serial.ports.utils.COMPortUtils;
import com.pelviza.workbench.mci.core.MCISession;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps unique MCISessions instances over a local port. 
 * Note: MCISessions and MCIDevices share the same local port 
 * so they are unique by it.
 * 
 */
public class MCISessionsManager { 
	/**
	 * The MCISessions created, shared among all channels:
	 * The key is the local port specified.
	 */
	private HashMap<String, MCISession> sessions = new HashMap<String, MCISession>();
	
	/**
	 * The list of all processes currently referencing each MCISession: 
	 * The key is the reference to the MCI Session and the value is a list of
	 * names of processes with a reference to that MCI Session. This map allows
	 * to keep track of which processes are still making reference to the
	 * MCI Session.
	 */ 
	private HashMap<MCISession, ArrayList<String>> processes = new HashMap<MCISession, ArrayList<String>>();
	
	/**
	 * The latest details of error messages. 
	 */ 
	private String errorMessage;
	
	/**
	 * The singleton instance of the MCI session manager
	 */
	private static MCISessionsManager instance;
	
	public MCISessionsManager(){
		errorMessage = "" ;
	}
	
	/**
	 * The singleton instance getter method.
	 * @return The MCI session manager singleton instance.
	 */
	public static MCISessionsManager getMCISessionsManager(){
		// Created on first call. The constructor is public, but the static helpers below always go
		// through this instance.
		if(instance == null)
			instance = new MCISessionsManager();
		return instance;
	}
	
	/**
	 * Gets all the registered processes making reference for the provided MCI Session.
	 * @param mciSession MCI Session with processes reference
	 * @return The list of ongoing process names making reference to the given MCI Session.
	 */
	public static ArrayList<String> getProcessesOfMCISession(MCISession mciSession){
		if(getMCISessionsManager() == null)
			return null;
		return getMCISessionsManager().getProcessesFromSession(mciSession);
	}
	
	/**
	 * Adds a process with reference to the given MCI Session.
	 * @param mciSession The MCI Session
	 * @param process The name of the process
	 */
	public static void addProcessToMCISession(MCISession mciSession, String process){
		if(getMCISessionsManager() == null)
			return;
		getMCISessionsManager().addProcessToSession(mciSession, process);
	}
	
	/**
	 * Remove a process from the list of current registered
	 * processes from the MCI Session in case there was any
	 * registered. 
	 * @param mciSession
	 * @param process
	 */
	public static void removeProcessFromMCISession(MCISession mciSession, String process){
		if(getMCISessionsManager() == null)
			return;
		getMCISessionsManager().removeProcessFromSession(mciSession, process);
	}
	
	/**
	 * Verifies if there's at least one process registered to the
	 * MCI Session provided.
	 * @param mciSession
	 * @return True if there's an active process for the given MCI Session.
	 */
	public static boolean hasMCISessionAnyProcess(MCISession mciSession) {
		if(getMCISessionsManager() == null)
			return false;
		return getMCISessionsManager().hasActiveProcess(mciSession);
	}
	
	/**
	 * Get a MCI session for the given local port. If a session already exists
	 * on the port with the same remote port and serial configuration, it is
	 * returned. If it exists with a different configuration and is running,
	 * null is returned; otherwise its remote port is updated. If no session
	 * exists on the port, a new one is created.
	 * @param port The local port of the session.
	 * @param remotePort The remote port of the session.
	 * @param params The serial connection params. Null to assume default serial connection params.
	 * @return The requested MCI session or null if failed.
	 */
	public MCISession getMCISession(String port, int remotePort, SerialConnectionParams params) {
		// Cleared first, so a successful call leaves an empty error message.
		resetErrorMessage() ;
		// Defaults are applied before the comparison below, so a null request matches a session
		// opened with USB_SERIAL_PARAMS.
		if (params == null)
			params = COMPortUtils.USB_SERIAL_PARAMS;
		MCISession detectPort;

		// If session already exists with the same remote port and configuration, return it
		if (sessions.containsKey(port)) {
			detectPort = sessions.get(port);
			// The configuration is compared as text: params.toString() against the session's
			// stored configuration string.
			if((detectPort.getRemotePort() == remotePort)
					&&(detectPort.getSerialConfiguration().equals(params.toString()))){
				return detectPort;
			} else {
				// A running session is never reconfigured. A stopped one gets only its remote port
				// updated, and params are not applied to it.
				if(detectPort.isRunning()){
					errorMessage = "Cannot start MCI session on port " + port + ". Port already in use by another MCI session";
					return null;
				} else {
					detectPort.setRemotePort(remotePort);
					return detectPort;
				}
			}	
		} else {
				detectPort = new MCISession(port, remotePort, params);
				sessions.put(port, detectPort);
				return detectPort;
		}
	}
	
	/**
	 * Gets the last error message occurred in this MCISessionsManager.
	 * @return String with the latest error message.
	 */
	public String getErrorMessage() {
		return errorMessage ;
	}
	
	/**
	 * Reset the ongoing error messages so the 
	 * {@link #getErrorMessage()} can return the error caused
	 * by other methods.
	 */
	private void resetErrorMessage() {
		errorMessage = "" ;
	}

	/**
	 * Add a process with reference to the given MCI Session.
	 * @param mciSession The MCI session
	 * @param process The name of the in-use process referencing the MCI Session
	 */
	public void addProcessToSession(MCISession mciSession, String process) {
		// The list is created on the first add, so a session with no registered process has no
		// entry at all.
		if(processes.get(mciSession) == null){
			ArrayList<String> newProcessList = new ArrayList<String>();
			newProcessList.add(process);
			processes.put(mciSession, newProcessList);
		} else {
			// Duplicates are skipped, so each name appears at most once per session.
			if(!processes.get(mciSession).contains(process))
				processes.get(mciSession).add(process);
		}
	}

	/**
	 * Removes a process with reference to the given MCI Session.
	 * @param mciSession The MCI session
	 * @param process The name of the in-use process referencing the MCI Session
	 */
	public void removeProcessFromSession(MCISession mciSession, String process) {
		// Removing the last name leaves an empty list in the map. hasActiveProcess treats that the
		// same as no entry.
		if(processes.get(mciSession) != null)
			processes.get(mciSession).remove(process);
	}
	
	/**
	 * Verifies if there's at least one process registered to the
	 * MCI Session provided.
	 * @param mciSession MCI Session with processes reference to return checking.
	 * @return True if there's an active process for the given MCI Session.
	 */
	public boolean hasActiveProcess(MCISession mciSession) {
		if(processes.get(mciSession) == null)
			return false;
		else {
			if(processes.get(mciSession).size() > 0)
				return true;
			else
				return false;
		}
	}
	
	/**
	 * Verifies if there's a process having reference to the MCI 
	 * Session provided.
	 * @param mciSession MCI Session with processes reference to return checking.
	 * @param name String name of the process to check reference to the MCI Session.
	 * @return True if there's a process with reference to the MCI Session.
	 */
	public boolean hasProcess(MCISession mciSession, String name) {
		// A session that was never registered gives false.
		ArrayList<String> ompros = getProcessesFromSession(mciSession);
		if(ompros != null)
			if(ompros.contains(name))
				return true;
		return false;
	}
	
	/**
	 * Gets all the registered processes making reference for the provided MCI Session.
	 * @param mciSession MCI Session with processes reference
	 * @return The list of ongoing process names making reference to the given MCI Session.
	 */
	public ArrayList<String> getProcessesFromSession(MCISession mciSession){
		// Returns the stored list itself, not a copy, so changes by the caller alter the registry.
		// Returns null for an unregistered session.
		return processes.get(mciSession);
	}
}
