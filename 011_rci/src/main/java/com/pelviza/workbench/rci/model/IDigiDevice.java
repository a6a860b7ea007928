package com.pelviza.workbench.rci.model;

import com.pelviza.workbench.rci.RCIResponseParser;
import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.sci.SCIResponseParser;

import java.io.IOException;
import java.util.Hashtable;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Model an iDigi Device.
 * This class relates the iDigi information given by search query
 * to a device instance.
 * 
 */
public class IDigiDevice {
	
	/** iDigi device ID. */
	private String ID;
	
	/** Device IP. */
	private String IP;
	
	/** Device group. */
	private String group;
	
	/** Device product. */
	private String product;

	/** Device MAC Address. */
	private String macAddress;
	
	/** Device description. */
	private String description;
	
	/** Device firmware. */
	private String firmware;
	
	/** Possible host. */
	private String host;
	
	/** User to log into the device. */
	private String user;
	
	/** Password to access device info. */
	private String password;
	
	/** Device record ID in iDigi Database. */
	private String databaseID;

	/** Device status. */
	private boolean isConnected = false;
	
	/** The SCI query answer. */
	private Element sciAnswer;
	
	/** The SCI parsed answer. */
	private AbstractResponseParser responseParser;
	
	/** The SCI parsing error message. */
	private String errorMessage = "";
	
	/**
	 * Class constructor.
	 */
	public IDigiDevice(String ID) {
		// Only the ID is set here; every other field stays null until a setter or fillInformation
		// fills it.
		this.ID = ID;
	}
	
	/**
	 * Returns the iDigi ID of this device.
	 * 
	 * @return The iDigi ID of this device.
	 */
	public String getID() {
		return ID;
	}

	/**
	 * Returns true if the related device is connected 
	 * to iDigi.
	 * 
	 * @return True if is connected, false otherwise.
	 */
	public boolean isConnected() {
		// Without an answer the stored flag is returned. Once an answer is set, that flag is
		// ignored and the answer is re-parsed on every call.
		if (sciAnswer == null) {
			return isConnected;
		} else {
			// Only a failed parse whose last error id is "303" or "2001" reports disconnected; any
			// other failure, or a successful parse, reports connected.
			if (!this.parseSCIAnswer()) {
				if (responseParser != null && responseParser.getResponseError() != null && 
						(responseParser.getResponseError().getId().equals("303") ||
								responseParser.getResponseError().getId().equals("2001"))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Sets the status of this device.
	 * 
	 * @param isConnected The status of the related device.
	 */
	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}
	
	/**
	 * Sets the IP address of this device.
	 * 
	 * @param IP The IP address of this device.
	 */
	public void setIP(String IP) {
		this.IP = IP;
	}
	
	/**
	 * Returns the IP address of this device.
	 * 
	 * @return IP address of this device.
	 */
	public String getIP() {
		return IP;
	}
	
	/**
	 * Returns the firmware that runs in this device.
	 * 
	 * @return Firmware of this device.
	 */
	public String getFirmware() {
		return firmware;
	}
	
	/**
	 * Sets the firmware that runs in this device.
	 * 
	 * @param firmware The firmware that runs in this device.
	 */
	public void setFirmware(String firmware) {
		this.firmware = firmware;
	}
	
	/**
	 * Sets the mac address that uses this device.
	 * 
	 * @param macAddress The mac address that uses this device.
	 */
	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}
	
	/**
	 * Returns the mac address that uses this device.
	 * 
	 * @return mac address that uses this device.
	 */
	public String getMacAddress() {
		return macAddress;
	}
	
	/**
	 * Sets the description of this device.
	 * 
	 * @param description The description of this device.
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Returns the description of this device.
	 * 
	 * @return description of this device.
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Sets the group to which this device belongs.
	 * 
	 * @param group The name of the group to which this device belongs.
	 */
	public void setGroup(String group) {
		this.group = group;
	}
	
	/**
	 * Returns the group to which this device belongs
	 * 
	 * @return group of this device.
	 */
	public String getGroup() {
		return group;
	}
	
	/**
	 * Sets the host by which we get this device.
	 * 
	 * @param host The host by which we get this device.
	 */
	public void setHost(String host) {
		this.host = host;
	}
	
	/**
	 * Returns the host by which we get this device.
	 * 
	 * @return host of which we get this device.
	 */
	public String getHost() {
		return host;
	}
	
	/**
	 * Sets the user to log in this device.
	 * 
	 * @param user The user to log in this device.
	 */
	public void setUser(String user) {
		this.user = user;
	}
	
	/**
	 * Returns the user to log into the device.
	 * 
	 * @return user to log into the device.
	 */
	public String getUser() {
		return user;
	}

	/**
	 * Sets the password to access this device information.
	 * 
	 * @param password The password to access this device information.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Returns the password to access this device information.
	 * 
	 * @return password to access this device information.
	 */
	public String getPassword() {
		return password;
	}
	
	/**
	 * Sets the product that uses this device.
	 * 
	 * @param product The product that uses this device.
	 */
	public void setProduct(String product){
		this.product = product;
	}
	
	/**
	 * Returns the device database ID in iDigi.
	 * 
	 * @return Record ID of this device in iDigi database.
	 */
	public String getDataBaseID() {
		return databaseID;
	}
	
	/**
	 * Sets the device database ID in iDigi.
	 * 
	 * @param databaseID The record ID of this device in iDigi database.
	 */
	public void setDataBaseID(String databaseID) {
		this.databaseID = databaseID;
	}
	
	/**
	 * Returns the product that uses this device.
	 * 
	 * @return product that uses this device.
	 */
	public String getProduct() {
		return product;
	}
	
	/**
	 * Sets the SCI/RCI answer element for the current device.
	 * 
	 * @param sciAnswer - The SCI answer element.
	 */
	public void setSCIAnswer(Element sciAnswer){
		this.sciAnswer = sciAnswer;
		this.responseParser = null;
	}
	
	/**
	 * Tries to parse the stored sciAnswer according to the type
	 * of the received message. This is because this class is instantiated with
	 * only a device ID, and some constructors are left empty, so the received
	 * answers are parsed once this SCI/RCI element is set.
	 * 
	 * @return {@code true} if the sci answer was parsed successfully, {@code false} otherwise.
	 * @see Element#getName()
	 * @see #setSCIAnswer(Element)
	 */
	public boolean parseSCIAnswer(){
		// sciAnswer must be set before this is called, and errorMessage is cleared on every call.
		errorMessage = "";
		// Check the name of the XML element to know which parser use:
		// "rci_reply" for RCI requests, "commands" or "error" for SCI replies.
		if(sciAnswer.getName().equals("rci_reply")){
			
			// The parser is built only once per answer; setSCIAnswer clears it so the
			// next parse creates a new parser for the new answer.
			if(responseParser == null)
				responseParser = new RCIResponseParser(sciAnswer);

			try {
				if(!((RCIResponseParser)responseParser).startParsing()){
					errorMessage = "Error parsing RCI answer > " + responseParser.getError();
					return false;
				} else
					return true;

			} catch (JDOMException e) {
				errorMessage = "Error parsing RCI answer > " + e.getMessage();
			} catch (IOException e) {
				errorMessage = "Error parsing RCI answer > " + e.getMessage();
			}
			return false;
			
		} else if (sciAnswer.getName().equals("commands") ||
				sciAnswer.getName().equals("error")){
			
			if(responseParser == null)
				responseParser = new SCIResponseParser(sciAnswer);
			
			try {
				if(!((SCIResponseParser)responseParser).startParsing()){
					errorMessage = "Error parsing RCI answer > " + responseParser.getError();
					return false;
				} else
					return true;

			} catch (JDOMException e) {
				errorMessage = "Error parsing RCI answer > " + e.getMessage();
			} catch (IOException e) {
				errorMessage = "Error parsing RCI answer > " + e.getMessage();
			}
			return false;
		}
		// With any other root name, no parser is created and errorMessage stays empty.
		return false;
	}
	
	/**
	 * Returns the possible parsing error message when parsing
	 * the stored SCI/RCI element.
	 * 
	 * @return The possible parsing error message.
	 */
	public String getErrorMessage(){
		return errorMessage;
	}
	
	/**
	 * Returns the stored RCI response result obtained when 
	 * parsing the given SCI/RCI element.
	 * 
	 * @return The stored RCI result.
	 */
	public Object getParserResult(){
		// Returns null until an answer with a recognised root has been parsed.
		if(responseParser == null)
			return null;
		
		return responseParser.getResult();
	}
	
	/**
	 * Returns the last parser error occurred.
	 * 
	 * @return The parser error that occurred.
	 */
	public String getParserError(){
		// Returns null, not "", until an answer with a recognised root has been parsed.
		if(responseParser == null)
			return null;
		
		return responseParser.getError();
	}
	
	/**
	 * Returns the parsed groups when parsing this class SCI/RCI element.
	 * 
	 * <p>This method should only be called when parsing an RCI request.</p>
	 * 
	 * @return The parsed groups of the SCI/RCI message.
	 */
	public Hashtable<String, AbstractRCICommandGroup> getResponseGroups(){
		// The parse result is ignored. The root must be rci_reply, commands or error, or else
		// responseParser is still null on the next line.
		parseSCIAnswer();
		return responseParser.getGroups();
	}
	
	/**
	 * Fills in the {@code IDigiDevice} variables using the information
	 * received in the SCI/RCI message.
	 */
	public void fillInformation(){
		parseSCIAnswer();
		
		// The ppp_stats ip_address is used only when boot_stats is entirely absent, even if
		// boot_stats has no ip command. Fields whose commands are missing keep their previous
		// values.
		if(responseParser != null && responseParser.getGroups() != null && responseParser.getGroups().size() > 0){
			// Obtain information from boot_stats group.
			if(responseParser.getGroups().containsKey("boot_stats")){
				// Fill IP.
				if(responseParser.getGroups().get("boot_stats").getCommand("ip") != null)
					setIP(responseParser.getGroups().get("boot_stats").getCommand("ip").getValue());
			}
			// Same as above but on ppp_stats.
			else if (responseParser.getGroups().containsKey("ppp_stats")){
				// Fill IP.
				if(responseParser.getGroups().get("ppp_stats").getCommand("ip_address") != null)
					setIP(responseParser.getGroups().get("ppp_stats").getCommand("ip_address").getValue());
			}
				
			// Obtain information from device_info group.
			if(responseParser.getGroups().containsKey("device_info")){
				
				// Fill Product.
				if(responseParser.getGroups().get("device_info").getCommand("product") != null)
					setProduct(responseParser.getGroups().get("device_info").getCommand("product").getValue());
				
				// Fill MAC.
				if(responseParser.getGroups().get("device_info").getCommand("mac") != null)
					setMacAddress(responseParser.getGroups().get("device_info").getCommand("mac").getValue());
			}
		}
	}
}
