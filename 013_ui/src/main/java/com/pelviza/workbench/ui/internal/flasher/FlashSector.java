package com.pelviza.workbench.ui.internal.flasher;

/**
 * A plain holder for sector data; no value is validated.
 */
public class FlashSector {

	//Erased Status
	public static final int STATUS_ERASED = 0;
	public static final int STATUS_NOT_ERASED = 1; 
	
	//Lock Status
	public static final int STATUS_LOCKED = 0;
	public static final int STATUS_UNLOCKED = 1; 
	
	private int id;
	private int size;
	/**
	 * FlashLayout reads this only for toString. Its address-to-sector calculation uses sizes
	 * alone.
	 */
	private int offset;
	private boolean isErased = false;
	private boolean isLocked = false;
	
	/**
	 * class constructor
	 * 
	 * @param id The sector id
	 * @param size The sector size
	 * @param offset The sector offset in the flash memory
	 * @param isErased The sector erased flag
	 * @param isLocked The sector lock flag
	 */
	public FlashSector(int id, int size, int offset, boolean isErased, boolean isLocked){
		this.id = id;
		this.size = size;
		this.offset = offset;
		this.isErased = isErased;
		this.isLocked = isLocked;
	}
	
	/**
	 * class constructor
	 * 
	 * @param id The sector id
	 */
	public FlashSector(int id){
		// A sector built this way has size 0, so it adds nothing to FlashLayout's sums until its
		// size is set.
		this(id,0,0,false,false);
	}
	
	/**
	 * sets sector id
	 * 
	 * @param id The sector id
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * returns sector id
	 * 
	 * @return The sector id
	 */
	public int getId() {
		return id;
	}

	/**
	 * sets sector size
	 * 
	 * @param size The sector size
	 */
	public void setsize(int size) {
		this.size = size;
	}

	/**
	 * returns sector size
	 * 
	 * @return The sector size
	 */
	public int getsize() {
		return size;
	}

	/**
	 * sets sector offset
	 * 
	 * @param offset The sector offset
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * returns sector offset
	 * 
	 * @return The sector offset
	 */
	public int getOffset() {
		return offset;
	}

	/**
	 * sets sector erased flag
	 * 
	 * @param erased Whether the sector is erased or not
	 */
	public void setErased(boolean erased) {
		this.isErased = erased;
	}

	/**
	 * returns sector erased flag
	 * 
	 * @return Whether the sector is erased or not
	 */
	public boolean isErased() {
		return isErased;
	}

	/**
	 * sets sector locked flag
	 * 
	 * @param locked Whether the sector is locked or not
	 */
	public void setLocked(boolean locked) {
		this.isLocked = locked;
	}

	/**
	 * returns sector locked flag
	 * 
	 * @return Whether the sector is locked or not
	 */
	public boolean isLocked() {
		return isLocked;
	}
	
}
