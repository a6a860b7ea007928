package com.pelviza.workbench.core.io;

/**
 * One chunk of console text as ParserVTXXX hands it to the console: the printable text (with
 * {@code \r} and {@code \n} kept) and, as flags and counts, what the escape and control sequences
 * taken out of it asked for.
 */
public class StringWrapper {

	private String string;

	/** A bell (BEL) was received. */
	boolean bell;

	/** Number of characters before the cursor that the echo erased (leading cursor-back moves). */
	int backSpacesNum;

	/** An erase below the cursor (ESC [ J) was received. */
	boolean eraseDown;

	/** Number of characters deleted at the cursor (ESC [ n P). */
	int numDels;

	/** Number of cursor-back moves that only moved the cursor (HOME key echo). */
	int backs;

	/**
	 * @param string the printable text of the chunk
	 */
	public StringWrapper(String string) {
		this.string = string;
	}

	public String getString() {
		return string;
	}

	public void setString(String string) {
		this.string = string;
	}

	public boolean getBell() {
		return bell;
	}

	/** @return {@code true} if the echo erased characters before the cursor */
	public boolean getBackSpace() {
		return backSpacesNum > 0;
	}

	public int getBackSpacesNum() {
		return backSpacesNum;
	}

	public boolean getEraseDown() {
		return eraseDown;
	}

	public int getNumDels() {
		return numDels;
	}

	public int getBacks() {
		return backs;
	}

	/** @return {@code true} if characters were deleted at the cursor */
	public boolean getDelST() {
		return numDels > 0;
	}

	/** @return {@code true} if the cursor was only moved back */
	public boolean getBackCursor() {
		return backs > 0;
	}
}
