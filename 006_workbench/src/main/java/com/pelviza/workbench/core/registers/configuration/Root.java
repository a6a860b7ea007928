package com.pelviza.workbench.core.registers.configuration;

/**
 * Top of the element tree. The parser applies the document element's attributes to it.
 */
public class Root extends RegisterElement {

	// Constants.
	protected static final String PREFIX = "reg_";

	// Variables.
	protected IRegisterConfiguration config;
	private String name;
	private String desc;
	private String baseAddr;
	private String reg_length;

	private String defaultBaseAddr = DEFAULT_VALUE;
	private String defaultRegLength = DEFAULT_REG_LENGTH;

	public Root(RegisterConfiguration config) {
		this.config = config;
		// Starts as an empty string, not null, so raw-name checks such as equals(TAG_BITFIELD) in
		// endElement do not fail before the document tag name is set.
		rawName = "";
	}

	public IRegisterConfiguration getConfiguration() {
		return config;
	}

	/**
	 * Returns the configuration name.
	 * 
	 * @return Configuration name.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the configuration description.
	 * 
	 * @return Configuration description.
	 */
	public String getDescription() {
		return desc;
	}

	public void setDescription(String desc) {
		this.desc = desc;
	}

	/**
	 * Returns the default base system address.
	 * 
	 * @return The default base system address in hex.
	 * 
	 * @see #setBaseAddress(String)
	 */
	public String getBaseAddress() {
		if ((baseAddr == null) || (baseAddr.length() == 0))
			return defaultBaseAddr;
		else
			return baseAddr;
	}

	/**
	 * Sets the default base system address.
	 * 
	 * @param address
	 *            The default base system address in hex, with or without the
	 *            "0x" prefix.
	 * 
	 * @see #getBaseAddress()
	 */
	public void setBaseAddress(String address) {
		// Unlike Register.setAddress, this pads to 8 uppercase digits whether or not the "0x"
		// prefix is present.
		if (address.startsWith(HEX_CHARS))
			baseAddr = parseAddress(address.substring(HEX_CHARS.length()),
					ADDRESS_LENGTH);
		else
			baseAddr = parseAddress(address, ADDRESS_LENGTH);
	}

	/**
	 * Returns the default register length in bytes.
	 * 
	 * @return Default register length in bytes.
	 * 
	 * @see #setRegLength(String)
	 */
	public int getRegLength() {
		if ((reg_length == null) || (reg_length.length() == 0))
			return Integer.parseInt(defaultRegLength);
		else
			return Integer.parseInt(reg_length);
	}

	/**
	 * Sets the default register length in bytes.
	 * 
	 * @param length
	 *            Default register length in bytes.
	 * 
	 * @see #getRegLength()
	 */
	public void setRegLength(String length) {
		this.reg_length = length;
	}

	@Override
	public void addChild(RegisterElement child) {
		String value = child.getRawName();
		// Groups are handed to the configuration, which keys them by name and refreshes their
		// defaults.
		if (value.equals(TAG_REG_GROUP))
			config.addRegisterGroup((RegisterGroup) child);
		else if (value.equals(TAG_REGISTER)) {
			// Registers outside a group are ignored.
		}
	}
}
