package com.pelviza.workbench.core.registers.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a register configuration group of registers.
 * 
 */
public class RegisterGroup extends RegisterElement {

	// Variables.
	private String name;
	private List<Register> regs = new ArrayList<Register>();
	private String regLength;
	private String gAddress;
	private String gOffset;

	// Default values.
	private String defaultRegLength;
	private String defaultGAddr;
	private String defaultGOffset;

	/**
	 * Class constructor. Instantiates a new {@code RegisterGroup} with the
	 * default values.
	 */
	public RegisterGroup() {
		// No parent exists yet. RegisterConfiguration.addRegisterGroup repeats this call after the
		// parser has linked the Root.
		setDefaultValues();
	}

	/**
	 * Returns the register group name.
	 * 
	 * @return The register group name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the register group name.
	 * 
	 * @param name
	 *            The register group name.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the register length.
	 * 
	 * @return The register length.
	 * 
	 * @see #setRegLength(String)
	 */
	public int getRegLength() {
		if ((regLength == null) || (regLength.length() == 0))
			return Integer.parseInt(defaultRegLength);
		else
			return Integer.parseInt(regLength);
	}

	/**
	 * Sets the register group register length.
	 * 
	 * @param regLength
	 *            Register length in bytes.
	 * 
	 * @see #getRegLength()
	 */
	public void setRegLength(String regLength) {
		this.regLength = regLength;
	}

	/**
	 * Returns the group base address.
	 * 
	 * @return Group base address.
	 */
	public String getGroupAddress() {
		// Same rule as Register.getAddress. gAddress "90000000" plus gOffset "100" gives
		// "90000100", and with no gAddress the Root base address is used.
		if ((gOffset != null) && (gOffset.length() > 0) && (gAddress != null)
				&& (gAddress.length() > 0))
			return parseAddress(Long.parseLong(gAddress, 16)
					+ Long.parseLong(gOffset, 16), 8);
		else if ((gOffset != null) && (gOffset.length() > 0))
			return parseAddress(Long.parseLong(defaultGAddr, 16)
					+ Long.parseLong(gOffset, 16), 8);
		else if ((gAddress != null) && (gAddress.length() > 0))
			return parseAddress(Long.parseLong(gAddress, 16), 8);
		else
			return parseAddress(Long.parseLong(defaultGAddr, 16), 8);
	}

	/**
	 * Returns the not computed base address for the group.
	 * <p>
	 * Relative base address means that it has not been updated with the group
	 * offset.
	 * </p>
	 * 
	 * @return The not computed group base address.
	 */
	public String getRelativeAddress() {
		if ((gAddress == null) || (gAddress.length() == 0))
			return defaultGAddr;
		else
			return gAddress;
	}

	/**
	 * Sets the base address for the register group.
	 * 
	 * @param address
	 *            The hex address of the register group.
	 * 
	 * @see #getGroupAddress()
	 */
	public void setGroupAddress(String address) {
		if (address.startsWith(HEX_CHARS))
			this.gAddress = parseAddress(address.substring(HEX_CHARS.length()),
					8);
		else
			this.gAddress = address;
	}

	/**
	 * Returns the offset of the register group address.
	 * 
	 * @return The group address's offset.
	 */
	public String getGroupOffset() {
		if ((gOffset == null) || (gOffset.length() == 0))
			return defaultGOffset;
		else
			return gOffset;
	}

	/**
	 * Sets the offset of the register group address.
	 * 
	 * @param address
	 *            The hex group address offset.
	 */
	public void setGroupOffset(String address) {
		// Unlike Register.setOffset, a prefixed offset is padded to 8 digits.
		if (address.startsWith(HEX_CHARS))
			this.gOffset = parseAddress(address.substring(HEX_CHARS.length()),
					8);
		else
			this.gOffset = address;
	}

	/**
	 * Returns the available registers in the register group.
	 * 
	 * @return The available registers in the register group.
	 * 
	 * @see #getRegisterByName(String)
	 * @see #getRegister(String)
	 * @see #getRegisterByAddress(String)
	 */
	public Register[] getRegisters() {
		// This returns a new array each call.
		if (regs.size() > 0)
			return regs.toArray(new Register[regs.size()]);
		return new Register[0];
	}

	/**
	 * Returns the register with the specified name.
	 * 
	 * @param name
	 *            Register name.
	 * 
	 * @return Register with the specified name, {@code null} if the group
	 *         does not contain a register with that name.
	 */
	public Register getRegisterByName(String name) {
		Register[] regs = getRegisters();
		for (int i = 0; i < regs.length; i++) {
			// The first match in insertion order wins.
			if (regs[i].getName().equals(name))
				return regs[i];
		}

		// Didn't find any register with the specified name.
		return null;
	}

	/**
	 * Returns the register with the specified mnemonic.
	 * 
	 * @param mnemonic
	 *            Register mnemonic.
	 * 
	 * @return Register with the specified mnemonic, {@code null} if the group
	 *         does not contain a register with that mnemonic.
	 * 
	 * @see #getRegisterByAddress(String)
	 * @see #getRegisters()
	 * @see #getRegisterByName(String)
	 * @see #addRegister(Register)
	 */
	public Register getRegister(String mnemonic) {
		Register[] regs = getRegisters();
		for (int i = 0; i < regs.length; i++) {
			if (regs[i].getMnemonic().equals(mnemonic))
				return regs[i];
		}

		// Didn't find any register with the specified mnemonic.
		return null;
	}

	/**
	 * Returns the register with the specified address.
	 * 
	 * @param address
	 *            Register address.
	 * 
	 * @return Register with the specified address, {@code null} if the group
	 *         does not contain a register with that address.
	 * 
	 * @see #getRegister(String)
	 * @see #getRegisters()
	 * @see #getRegisterByName(String)
	 * @see #addRegister(Register)
	 */
	public Register getRegisterByAddress(String address) {
		Register[] regs = getRegisters();
		for (int i = 0; i < regs.length; i++) {
			// Compares against the computed 8-digit uppercase form, so "9000010C" matches and
			// "0x9000010c" does not.
			if (regs[i].getAddress().equals(address))
				return regs[i];
		}

		// Didn't find any register with the specified address.
		return null;
	}

	/**
	 * Adds the given {@code Register} to the group.
	 * 
	 * @param reg
	 *            Register to add.
	 * 
	 * @see #getRegister(String)
	 * @see #getRegisters()
	 */
	public void addRegister(Register reg) {
		regs.add(reg);
		// The parser sets the register's parent before addChild, so this picks up this group's
		// length and address. It also resets the register value to '?'.
		reg.setDefaultValues();
	}

	/**
	 * Sets the default values for the {@code RegisterGroup}.
	 * 
	 * @see #RegisterGroup()
	 */
	protected void setDefaultValues() {
		RegisterElement parent = getParent();
		// Under a Root, a group inherits the configured base address and register length.
		// Otherwise the fixed defaults apply.
		if (parent instanceof Root) {
			Root root = (Root) parent;
			defaultRegLength = Integer.toString(root.getRegLength());
			defaultGAddr = root.getBaseAddress();
			defaultGOffset = DEFAULT_VALUE;
		} else {
			defaultRegLength = DEFAULT_REG_LENGTH;
			defaultGAddr = DEFAULT_VALUE;
			defaultGOffset = DEFAULT_VALUE;
		}
	}

	@Override
	public void addChild(RegisterElement child) {
		// Only reg children are kept.
		if (child.getRawName().equals(TAG_REGISTER))
			addRegister((Register) child);
	}
}
