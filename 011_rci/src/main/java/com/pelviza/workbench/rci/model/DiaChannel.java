package com.pelviza.workbench.rci.model;

/**
 * Model a device channel.
 * This class relates the channel name, type, value and parent device.
 */
public class DiaChannel {
	
	// Constants.
	
	/** Numeric channel type. */
	public static final int TYPE_NUMERIC = 0;
	
	/** Boolean channel type. */
	public static final int TYPE_BOOLEAN = 1;
	
	/** String channel type. */
	public static final int TYPE_STRING = 2;
	
	// Variables.
	
	/** type <Integer> */
	protected int type;
	
	/** name <String> */
	protected String name = "";
	
	/** units <String> */
	protected String units = "";
	
	/** value <String> */
	protected String value = "";
	
	// Parent device
	private DiaDevice parentDevice;
	
	/**
	 * Complete class constructor.
	 * 
	 * @param name The name of this channel.
	 * @param units Units to describe this channel.
	 * @param type Type of this channel.
	 * @param parentDevice The {@link DiaDevice} which this channel belongs to.
	 */
	public DiaChannel(String name, String units, int type, DiaDevice parentDevice) {
		// The type is stored without being checked against the TYPE_ constants, and the value
		// stays a string whatever the type is.
		this.name = name;
		this.units = units;
		this.type = type;
		this.parentDevice = parentDevice;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param name The name of this channel.
	 * @param units Units to describe this channel.
	 * @param type Type of this channel.
	 */
	public DiaChannel(String name, String units, int type) {
		// The parent stays null until a DiaDevice adopts this channel or setDevice is called.
		this(name, units, type, null);
	}
	
	/**
	 * Sets the related device to this channel.
	 * 
	 * @param parent The parent {@link DiaDevice}.
	 */
	public void setDevice(DiaDevice parent) {
		// This changes only the channel's side. DiaDevice.addChannel is what also puts the channel
		// in the device's list.
		parentDevice = parent;
	}
	
	/**
	 * Sets the value for this channel.
	 * 
	 * @param value The value of this channel.
	 */
	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * Returns the value for this channel.
	 * 
	 * @return Value of this channel.
	 */
	public String getValue() {
		return this.value;
	}
	
	/**
	 * Returns the parent device related to this channel.
	 * 
	 * @return Parent {@link DiaDevice} of this channel.
	 */
	public DiaDevice getParentDevice() {
		return parentDevice;
	}
	
	/**
	 * Returns the name of this channel.
	 * 
	 * @return Name of this channel.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the units of this channel.
	 * 
	 * @return Units of this channel.
	 */
	public String getUnits() {
		return units;
	}
	/**
	 * Returns the type of channel.
	 * 
	 * @return Channel type.
	 */
	public int getType() {
		return type;
	}
}
