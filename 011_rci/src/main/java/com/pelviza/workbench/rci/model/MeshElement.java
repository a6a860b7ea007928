package com.pelviza.workbench.rci.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Model to work with a mesh node element.
 * <p>
 * Represents an XBee mesh device or a Digi mesh device.
 * </p>
 */
public class MeshElement {
	
	public static final HashMap<Integer, String> TYPES;
	public static final HashMap<Integer, String> DEVICES; 
	
	static {
		TYPES = new HashMap<Integer, String>();
		TYPES.put(0, "Coordinator");
		TYPES.put(1, "Router");
		TYPES.put(2, "End Node");
		
		DEVICES = new HashMap<Integer, String>();
		DEVICES.put(0, "Unspecified");
		DEVICES.put(1, "ConnectPort X8 Gateway");
		DEVICES.put(2, "ConnectPort X4 Gateway");
		DEVICES.put(3, "ConnectPort X2 Gateway");
		DEVICES.put(4, "XBee Commissioning Tool");
		DEVICES.put(5, "XBee RS-232 Adapter");
		DEVICES.put(6, "XBee RS-485 Adapter");
		DEVICES.put(7, "XBee Sensor (1-wire) Adapter");
		DEVICES.put(8, "XBee Wall Router");
		DEVICES.put(9, "XBee RS-232PH (Power Harvesting) Adapter");
		DEVICES.put(10, "XBee Digital I/O Adapter");
		DEVICES.put(11, "XBee Analog I/O Adapter");
		DEVICES.put(12, "XStick");
		DEVICES.put(13, "XBee Sensor /L/T/H Adapter");
		DEVICES.put(14, "XBee Sensor /L/T Adapter");
		DEVICES.put(15, "Smart Plug");
		DEVICES.put(16, "USB Dongle");
		DEVICES.put(17, "LCD Display");
		DEVICES.put(18, "Digi XBee Display Small");
		DEVICES.put(19, "ConnectPort X5 Gateway");
		DEVICES.put(20, "Embedded Gateway");
		DEVICES.put(21, "ConnectPort X3 Gateway");
		DEVICES.put(22, "NET+OS Device");
		DEVICES.put(23, "XG3 Gateway");
		DEVICES.put(24, "LTS Gateway");
		DEVICES.put(25, "CC3G Gateway");
		DEVICES.put(26, "X2 ULC Gateway");
		DEVICES.put(256, "Generic Rabbit-Brand Product");
		DEVICES.put(257, "RCM4510W");
		DEVICES.put(258, "BL4S1xx");
		DEVICES.put(259, "BL4S230");
		DEVICES.put(513, "Massa M3");
		DEVICES.put(528, "B&B Electronics LDVDS-XB");
		DEVICES.put(544, "SSI Embedded Systems PSU Sensor M");
		DEVICES.put(545, "SSI Embedded Systems PSU Sensor O");
		DEVICES.put(561, "PointSix Temperature Sensor");
		DEVICES.put(576, "Henny Penny 485 Adapter with PXBee");
		
	}

	// Mesh device attributes
	private String nodeId;
	private String networkAddress;
	private String mac;
	private String parendAddress;
	private String profileId;
	private String mfgId;
	private int index;
	private int type;
	private int deviceType;
	
	/**
	 * Creates a new mesh node element.
	 * 
	 * @param nodeId The node identifier.
	 * @param networkAddress The network address.
	 * @param mac The mac address.
	 * @param index The index.
	 * 
	 * @see MeshElement#MeshElement(String, int)
	 * @see MeshElement#MeshElement(int)
	 * @see MeshElement#MeshElement()
	 */
	public MeshElement(String nodeId, String networkAddress, String mac,
			int index) {
		this.nodeId = nodeId;
		this.networkAddress = networkAddress;
		this.mac = mac;
		this.index = index;
	}
	
	/**
	 * Creates a new mesh node element with a specific mac address and index.
	 * 
	 * @param mac The mac address.
	 * @param index The index.
	 * 
	 * @see MeshElement#MeshElement(String, String, String, int)
	 * @see MeshElement#MeshElement(int)
	 * @see MeshElement#MeshElement()
	 */
	public MeshElement(String mac, int index) {
		this("", "", mac, index);
	}
	
	/**
	 * Creates a new mesh node element with the specified index.
	 * 
	 * @param index The index.
	 * 
	 * @see MeshElement#MeshElement(String, String, String, int)
	 * @see MeshElement#MeshElement(String, int)
	 * @see MeshElement#MeshElement()
	 */
	public MeshElement(int index) {
		this("", "", "", index);
	}
	
	/**
	 * Creates a new mesh node elemenet with -1 index.
	 * 
	 * @see MeshElement#MeshElement(String, String, String, int)
	 * @see MeshElement#MeshElement(String, int)
	 * @see MeshElement#MeshElement(int)
	 */
	public MeshElement() {
		this("", "", "", -1);
	}

	/**
	 * Sets the type of the mesh device, that's if it's a Coordinator, 
	 * a Router or a End Node.
	 * 
	 * @param type The type of the device.
	 * 
	 * @see MeshElement#getType()
	 * @see MeshElement#getTypeName()
	 */
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Returns the type id of the mesh device, that's if it's a Coordinator, 
	 * a Router or a End Node.
	 * 
	 * @return The type of the device.
	 * 
	 * @see MeshElement#setType(int)
	 */
	public int getType() {
		return this.type;
	}
	
	/**
	 * Get the name of the type of the device.
	 * 
	 * @return The name of the type of the device.
	 * 
	 * @see MeshElement#getType()
	 * @see MeshElement#setType(int)
	 */
	public String getTypeName() {
		return TYPES.get(this.type);
	}
	
	/**
	 * Sets the device type of the device.
	 * 
	 * @param deviceType The device type.
	 * 
	 * @see MeshElement#getDeviceType()
	 * @see MeshElement#getDeviceTypeName()
	 * @see MeshElement#getIdFromName(String)
	 */
	public void setDeviceType(int deviceType) {
		this.deviceType = determineID(deviceType);
	}
	
	/**
	 * Returns the device type of the device. It's value is the id 
	 * of the selected device type.
	 * 
	 * @return The device type.
	 * 
	 * @see MeshElement#setDeviceType(int)
	 * @see MeshElement#getDeviceTypeName()
	 * @see MeshElement#getIdFromName(String)
	 */
	public int getDeviceType() {
		return this.deviceType;
	} 
	
	/**
	 * Sets the manufacturer id of the mesh device.
	 * 
	 * @param mfgId The manufacturer id of the device.
	 * 
	 * @see MeshElement#getMfgId()
	 */
	public void setMfgId(String mfgId) {
		this.mfgId = mfgId;
	}
	
	/**
	 * Returns the manufacturer id of the mesh device.
	 * 
	 * @return The mfgid of the device.
	 * 
	 * @see MeshElement#setMfgId(String)
	 */
	public String getMfgId() {
		return this.mfgId;
	}
	
	/**
	 * Sets the node id of the device.
	 * 
	 * @param nodeId The node id of the device.
	 * 
	 * @see MeshElement#getNodeId()
	 */
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}
	
	/**
	 * Returns the node id of the device.
	 * 
	 * @return The node id.
	 * 
	 * @see MeshElement#setNodeId(String)
	 */
	public String getNodeId() {
		return this.nodeId;
	}
	
	/**
	 * Sets the address of the node.
	 * 
	 * @param networkAddress The network address.
	 * 
	 * @see MeshElement#getNetworkAddress()
	 */
	public void setNetworkAddress(String networkAddress) {
		this.networkAddress = networkAddress;
	}
	
	/**
	 * Returns the network address of the node.
	 * 
	 * @return The node address.
	 * 
	 * @see MeshElement#setNetworkAddress(String)
	 */
	public String getNetworkAddress() {
		return this.networkAddress;
	}
	
	/**
	 * Sets the mac address of the node.
	 * 
	 * @param mac The node mac address.
	 * 
	 * @see MeshElement#getMac()
	 */
	public void setMac(String mac) {
		this.mac = mac;
	}
	
	/**
	 * Returns the mac address of the node.
	 * 
	 * @return The mac address of the node.
	 * 
	 * @see MeshElement#setMac(String)
	 */
	public String getMac() {
		return this.mac;
	}
	
	/**
	 * Sets the mesh table index of the device.
	 * 
	 * @param index The index in the table.
	 * 
	 * @see MeshElement#getIndex()
	 */
	public void setIndex(int index) {
		this.index = index;
	}
	
	/**
	 * Returns the mesh table index of the device.
	 * 
	 * @return The mesh table index of the device.
	 * 
	 * @see MeshElement#setIndex(int)
	 */
	public int getIndex() {
		return this.index;
	}
	
	/**
	 * Sets the parent address of the device.
	 * 
	 * @param parentAddress The address of the parent of the device.
	 * 
	 * @see MeshElement#getParentAddress()
	 */
	public void setParentAddress(String parentAddress) {
		this.parendAddress = parentAddress;
	}
	
	/**
	 * Returns the parent address of the device.
	 * 
	 * @return The address of the parent of the device.
	 * 
	 * @see MeshElement#setParentAddress(String)
	 */
	public String getParentAddress() {
		return this.parendAddress;
	}
	
	/**
	 * Sets the profile id of the node.
	 * 
	 * @param profileId The profile id of the device.
	 * 
	 * @see MeshElement#getProfileId()
	 */
	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}
	
	/**
	 * Returns the profile identifier of the device.
	 * 
	 * @return The device profile id.
	 * 
	 * @see MeshElement#setProfileId(String)
	 */
	public String getProfileId() {
		return this.profileId;
	}
	
	/**
	 * Returns the name of the selected device type.
	 * 
	 * @return The selected device type name.
	 * 
	 * @see MeshElement#getDeviceType()
	 * @see MeshElement#setDeviceType(int)
	 */
	public String getDeviceTypeName() {
		return DEVICES.get(getDeviceType());
	} 
	
	/**
	 * Retrieves the id of the device type with the specified name. If it is not found 
	 * returns -1.
	 * 
	 * @param name The name of the device type.
	 * 
	 * @return The id of the specified device type, -1 if there is no match.
	 * 
	 * @see MeshElement#getDeviceType()
	 * @see MeshElement#getDeviceTypeName()
	 * @see MeshElement#setDeviceType(int)
	 */
	public static int getIdFromName(String name) {
		Set<Integer> keys = DEVICES.keySet();
		Iterator<Integer> it = keys.iterator();
		while (it.hasNext()) {
			Integer key = it.next();
			String deviceName = DEVICES.get(key);
			if (name.trim().equalsIgnoreCase(deviceName.trim())) { 
				return key;
			}
		}
		return -1;
	}
	
	/**
	 * Internal method. Translates the 196608 + id to the id of the device 
	 * type.
	 * 
	 * @param readId The id to convert.
	 * 
	 * @return The found id of the device type represented.
	 * 
	 * @see {@link MeshElement#setDeviceType(int)}
	 * @see {@link MeshElement#getDeviceType()}
	 * @see {@link MeshElement#getDeviceTypeName()}
	 * @see {@link MeshElement#getIdFromName(String)}
	 */
	private int determineID(int readId) {
		if (readId >= 196608) { 
			return readId - 196608;
		} else {
			return readId;
		}
	}
}
