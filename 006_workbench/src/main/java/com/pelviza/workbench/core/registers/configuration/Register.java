package com.pelviza.workbench.core.registers.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a register configuration register.
 * 
 */
public class Register extends RegisterElement {

	// Variables.
	private String name;
	private String mnemonic;
	private String address;
	private String comment;
	private String offset;
	private String value;
	private String reg_length;

	private List<BitField> bitFields = new ArrayList<BitField>();

	// Default values.
	private String defaultAddress;
	private String defaultOffset;
	private String defaultRegLength;

	/**
	 * Class constructor. Instantiates a new {@code Register} with the default
	 * values.
	 */
	public Register() {
		// The parent is still null at this point, so the fixed defaults apply.
		// RegisterGroup.addRegister repeats the call once the parent is set.
		setDefaultValues();
	}

	/**
	 * Returns the register name.
	 * 
	 * @return Register name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the register name.
	 * 
	 * @param name
	 *            Register name.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the register mnemonic.
	 * 
	 * @return Register mnemonic.
	 */
	public String getMnemonic() {
		return mnemonic;
	}

	/**
	 * Sets the register mnemonic.
	 * 
	 * @param mnemonic
	 *            Register mnemonic.
	 */
	public void setMnemonic(String mnemonic) {
		this.mnemonic = mnemonic;
	}

	/**
	 * Returns the register address.
	 * 
	 * @return Register address.
	 */
	public String getAddress() {
		// The address and offset are added as hex numbers and padded to 8 digits. For example,
		// address "1000" and offset "20" give "00001020". Without an address, the default address,
		// which is the group address once added, is used as the base.
		if ((offset != null) && (offset.length() > 0) && (address != null)
				&& (address.length() > 0))
			return parseAddress(Long.parseLong(address, 16)
					+ Long.parseLong(offset, 16), 8);
		else if ((offset != null) && (offset.length() > 0))
			return parseAddress(Long.parseLong(defaultAddress, 16)
					+ Long.parseLong(offset, 16), 8);
		else if ((address != null) && (address.length() > 0))
			return parseAddress(Long.parseLong(address, 16), 8);
		else
			return parseAddress(Long.parseLong(defaultAddress, 16), 8);
	}

	/**
	 * Returns the not computed base address for the register.
	 * <p>
	 * Relative base address means that it has not been updated with the
	 * register offset.
	 * </p>
	 * 
	 * @return The not computed register base address.
	 */
	public String getRelativeAddress() {
		// Unlike getAddress, this ignores the offset and returns the stored text without padding.
		if ((address == null) || (address.length() == 0))
			return defaultAddress;
		else
			return address;
	}

	/**
	 * Sets the base address for the register.
	 * 
	 * @param address
	 *            Register base address in hex.
	 * 
	 * @see #getAddress()
	 * @see #getRelativeAddress()
	 * @see #setOffset(String)
	 */
	public void setAddress(String address) {
		// Only a lowercase "0x" prefix is stripped. Only prefixed values are padded to 8 uppercase
		// digits; others are kept as given.
		if (address.startsWith(HEX_CHARS))
			this.address = parseAddress(address.substring(HEX_CHARS.length()),
					ADDRESS_LENGTH);
		else
			this.address = address;
	}

	/**
	 * Returns the register offset.
	 * 
	 * @return Register offset.
	 */
	public String getOffset() {
		if ((offset == null) || (offset.length() == 0))
			return defaultOffset;
		else
			return offset;
	}

	/**
	 * Sets the register address hex offset.
	 * 
	 * @param address
	 *            Register offset in hex.
	 * 
	 * @see #getOffset()
	 * @see #setAddress(String)
	 */
	public void setOffset(String address) {
		// The offset is stored without padding and must be plain hex, because getAddress parses it
		// in base 16.
		if (address.startsWith(HEX_CHARS))
			this.offset = address.substring(HEX_CHARS.length());
		else
			this.offset = address;
	}

	/**
	 * Returns the register length.
	 * 
	 * @return Register length.
	 */
	public int getLength() {
		// The length is in bytes. A non-numeric value makes Integer.parseInt throw.
		if ((reg_length == null) || (reg_length.length() == 0))
			return Integer.parseInt(defaultRegLength);
		else
			return Integer.parseInt(reg_length);
	}

	/**
	 * Sets the register length in bytes.
	 * 
	 * @param length
	 *            Register length in bytes.
	 */
	public void setLength(String length) {
		this.reg_length = length;
		// The value becomes two '?' per byte, so length "4" gives "????????". Bit field values are
		// not touched.
		value = "";
		for (int i = 0; i < getLength() * 2; i++)
			value += "?"; // Put all values to ?.
	}

	/**
	 * Returns the register description.
	 * 
	 * @return Register description.
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * Sets the register description.
	 * 
	 * @param comment
	 *            Register description.
	 */
	public void setComment(String comment) {
		// Each newline is replaced by the platform line separator; the text around it is kept.
		String[] sentences = comment.split("\n");

		this.comment = sentences[0];
		for (int i = 1; i < sentences.length; i++)
			this.comment += System.getProperty("line.separator") + sentences[i];
	}

	/**
	 * Returns the whole register value.
	 * 
	 * @return The hexadecimal whole register value.
	 * 
	 * @see #setRegValue(String)
	 */
	public String getRegValue() {
		return value;
	}

	/**
	 * Sets the whole register value.
	 * 
	 * @param value
	 *            The hexadecimal register value to set.
	 * 
	 * @see #getRegValue()
	 */
	public void setRegValue(String value) {
		if (value.startsWith(HEX_CHARS))
			value = value.substring(HEX_CHARS.length());

		// Only the leftmost two hex digits per byte are kept. For example, length 2 and "123456"
		// give "1234".
		if (value.length() > getLength() * 2)
			value = value.trim().substring(0, getLength() * 2);

		this.value = value;

		// Any '?' makes the whole value unknown, and every field is reset to '?'.
		if (value.indexOf("?") == -1) {
			String binValue = Long.toBinaryString(Long.parseLong(value, 16));
			// Pads on the left to length*8 bits. For example, length 1 and "05" give "101", which
			// becomes "00000101".
			int extraZeros = getLength() * 8 - binValue.length();
			for (int i = 0; i < extraZeros; i++)
				binValue = "0" + binValue;
			// Fields are ordered from the highest start bit down, so each one takes the next most
			// significant bits. For example, start 7 and end 4 take 4 bits.
			BitField[] fields = getBitFields();
			for (int i = 0; i < fields.length; i++) {
				int fieldLength = fields[i].getStart()
						- fields[i].getEnd() + 1;
				// This clamps the width to the bits left, so substring cannot run past the end.
				if (fieldLength >= binValue.length())
					fieldLength = binValue.length();
				fields[i].setBitFieldValue(binValue.substring(0, fieldLength));
				binValue = binValue.substring(fieldLength);
			}
		} else
			setDefaultValue();
	}

	/**
	 * Sets the register value to the default one ('?' value).
	 */
	public void setDefaultValue() {
		String value = "";
		for (int i = 0; i < getLength() * 2; i++)
			value += "?"; // Put all values to ?.
		this.value = value;

		// This mirrors the slicing in setRegValue with '?' bits, so each field gets as many '?' as
		// it is wide.
		String binValue = "";
		for (int i = 0; i < getLength() * 8; i++)
			binValue += "?"; // Put all values to ?.
		BitField[] fields = getBitFields();
		for (int i = 0; i < fields.length; i++) {
			int fieldLength = fields[i].getStart()
					- fields[i].getEnd() + 1;
			if (fieldLength >= binValue.length())
				fieldLength = binValue.length();
			fields[i].setBitFieldValue(binValue.substring(0, fieldLength));
			binValue = binValue.substring(fieldLength);
		}
	}

	/**
	 * Checks if the register bit fields contain all values comprised between 0
	 * and the register lenght.
	 * 
	 */
	public void checkBitFields() {
		// Adds one-bit "rw" fields until bits length*8-1 down to 0 are all covered. For example,
		// in a 4-byte register whose top field starts at 28, fields 29, 30 and 31 are added. This
		// needs at least one bit field, or get(0) throws.
		BitField field;
		// Fill first bit
		while (bitFields.get(0).getStart() < getLength() * 8 - 1) {
			field = new BitField();
			field.setStart(bitFields.get(0).getStart() + 1);
			field.setEnd(bitFields.get(0).getStart() + 1);
			field.setAccessType("rw");
			field.setResetValue("");
			field.setComment("");
			addBitField(field);
		}
		// Fill last bits
		while (bitFields.get(bitFields.size() - 1).getEnd() > 0) {
			field = new BitField();
			field.setStart(bitFields.get(bitFields.size() - 1).getEnd() - 1);
			field.setEnd(bitFields.get(bitFields.size() - 1).getEnd() - 1);
			field.setAccessType("rw");
			field.setResetValue("");
			field.setComment("");
			addBitField(field);
		}

		// Fill space bits
		for (int i = 0; i < bitFields.size() - 1; i++) {
			int start = bitFields.get(i + 1).getStart();
			int k = 0;
			while (start + 1 < bitFields.get(i + k).getEnd()) {
				field = new BitField();
				field.setStart(bitFields.get(i + k).getEnd() - 1);
				field.setEnd(bitFields.get(i + k).getEnd() - 1);
				field.setAccessType("rw");
				field.setResetValue("");
				field.setComment("");
				addBitField(field);
				k++;
			}
		}
	}

	/**
	 * Returns the register bit fields list.
	 * 
	 * @return Register bit fields list.
	 * 
	 * @see #addBitField(BitField)
	 */
	public BitField[] getBitFields() {
		if ((bitFields == null) || (bitFields.size() <= 0))
			return new BitField[0];
		// This returns a new array, so changing it does not change the list.
		return bitFields.toArray(new BitField[bitFields.size()]);
	}

	/**
	 * Returns the bit field with the specified name.
	 * 
	 * @param name
	 *            Bit field name.
	 * 
	 * @return Bit field with the specified name, {@code null} if the register
	 *         does not contain a field with that name.
	 */
	public BitField getBitField(String name) {
		BitField[] bFields = getBitFields();
		for (int i = 0; i < bFields.length; i++) {
			if (bFields[i].getName().equals(name))
				return bFields[i];
		}

		// Didn't find any field with the specified name.
		return null;
	}

	/**
	 * Adds a new bit field to the register.
	 * 
	 * @param bitField
	 *            Bit field to add.
	 * 
	 * @see #getBitFields()
	 */
	public void addBitField(BitField bitField) {
		// Keeps the list ordered by descending start bit. The new field goes before the first one
		// with a smaller start, so starts [31, 15, 7] plus 20 puts it at index 1. An equal start
		// goes after the existing field.
		int index = -1;
		// Sort by the index of the start bit
		for (int i = bitFields.size() - 1; i > -1; i--)
			if (bitFields.get(i).getStart() < bitField.getStart())
				index = i;
		if ((index > -1) && (index < bitFields.size()))
			bitFields.add(index, bitField);
		else
			bitFields.add(bitField);
	}

	/**
	 * Sets the default values for the {@code Register}.
	 * 
	 * @see #Register()
	 */
	protected void setDefaultValues() {
		// Once the register is inside a group, it takes that group's register length and computed
		// address. Defaults are only refreshed when this method is called.
		RegisterElement parent = getParent();
		if (parent instanceof RegisterGroup) {
			RegisterGroup regGroup = (RegisterGroup) parent;
			defaultRegLength = Integer.toString(regGroup.getRegLength());
			defaultAddress = regGroup.getGroupAddress();
		} else {
			defaultRegLength = DEFAULT_REG_LENGTH;
			defaultAddress = "00000000";
		}
		defaultOffset = DEFAULT_VALUE;
		setDefaultValue();
	}

	@Override
	public void addChild(RegisterElement child) {
		// Only bitfield children are kept; others are ignored.
		if (child.getRawName().equals(TAG_BITFIELD))
			addBitField((BitField) child);
	}
}
