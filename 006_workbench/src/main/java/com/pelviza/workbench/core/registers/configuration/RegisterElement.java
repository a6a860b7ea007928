package com.pelviza.workbench.core.registers.configuration;

/**
 * Base for nodes built from the configuration XML. It keeps the parent link and the tag name that
 * created the node.
 */
public abstract class RegisterElement {
	// Constants.
	public static final String TAG_CONFIGURATION = "register_configuration";
	public static final String TAG_REG_GROUP = "reg_group";
	public static final String TAG_REGISTER = "reg";
	public static final String TAG_BITFIELD = "bitfield";

	/**
	 * Eight hex digits, which is a 32-bit address.
	 */
	protected static final int ADDRESS_LENGTH = 8;
	/**
	 * startsWith is case-sensitive, so "0X" is not recognised as a prefix.
	 */
	protected static final String HEX_CHARS = "0x";

	/**
	 * Used as the default address and offset.
	 */
	protected static final String DEFAULT_VALUE = "00000000";
	/**
	 * Default register length in bytes.
	 */
	protected static final String DEFAULT_REG_LENGTH = "4";

	// Variables.
	protected RegisterElement parent;
	protected String rawName;

	/**
	 * Returns this element's parent {@code RegisterElement}.
	 * 
	 * @return Element's parent.
	 * 
	 * @see #setParent(RegisterElement)
	 */
	public RegisterElement getParent() {
		return parent;
	}

	/**
	 * Sets this element's parent.
	 * 
	 * @param parent
	 *            New element's parent.
	 * 
	 * @see #getParent()
	 */
	public void setParent(RegisterElement parent) {
		this.parent = parent;
	}

	/**
	 * Returns the element raw name.
	 * <p>
	 * This names represent the different XML elements defined in the
	 * register configuration file:
	 * <ul>
	 * <li>{@link #TAG_REG_GROUP reg_group}</li>
	 * <li>{@link #TAG_REGISTER reg}</li>
	 * <li>{@link #TAG_BITFIELD bitfield}</li>
	 * </ul>
	 * </p>
	 * 
	 * @return The element raw name.
	 * 
	 * @see #setRawName(String)
	 */
	public String getRawName() {
		return rawName;
	}

	/**
	 * Sets the element raw name.
	 * <p>
	 * This names represent the different XML elements defined in the
	 * register configuration file:
	 * <ul>
	 * <li>{@link #TAG_REG_GROUP reg_group}</li>
	 * <li>{@link #TAG_REGISTER reg}</li>
	 * <li>{@link #TAG_BITFIELD bitfield}</li>
	 * </ul>
	 * </p>
	 * 
	 * @param rawName
	 *            New element raw name.
	 * 
	 * @see #getRawName()
	 */
	public void setRawName(String rawName) {
		this.rawName = rawName;
	}

	/**
	 * Adds a new child to this element.
	 * 
	 * @param child
	 *            The new child of this element.
	 */
	public abstract void addChild(RegisterElement child);

	/**
	 * Parses the specified address to a string of the specified length.
	 * <p>
	 * The address is converted to hexadecimal.
	 * </p>
	 * 
	 * @param address
	 *            Address long to parse.
	 * @param length
	 *            Desired length.
	 * 
	 * @return The address as a hexadecimal string with the specified length.
	 */
	protected String parseAddress(long address, int length) {
		// A negative value comes out as unsigned 16 digits. A 32-bit overflow such as 0xFFFFFFFF +
		// 1 gives "100000000", because padding never truncates.
		return parseAddress(Long.toHexString(address).toUpperCase(), length);
	}

	/**
	 * Convert and parse the specified address to the specified length.
	 * 
	 * @param address
	 *            Address to parse.
	 * @param length
	 *            Desired length.
	 * 
	 * @return The parsed address of the specified length.
	 */
	protected String parseAddress(String address, int length) {
		// Only pads on the left; longer strings are kept whole. For example, "1a" with length 8
		// gives "0000001A".
		address = address.toUpperCase();
		int addrLength = address.length();
		for (int i = 0; i < length - addrLength; i++)
			address = "0" + address;
		return address;
	}
}
