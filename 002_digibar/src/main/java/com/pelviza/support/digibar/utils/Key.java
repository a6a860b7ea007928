package com.pelviza.support.digibar.utils;

/**
 * Fields start as "none", not null, so the shorter constructors leave the unset values readable.
 */
public class Key {
	private String key = "none";
	private String path = "none";
	private String description = "none";
	private String minidescription = "none";
	private String shortcut = "none";

	/**
	 * Argument order is key, path, long description, short description, shortcut.
	 */
	public Key(String key, String path, String desc, String minidesc, String shortcut) {
		this.key = key;
		this.path = path;
		this.description = desc;
		this.shortcut = shortcut;
		this.minidescription = minidesc;
	}

	public Key(String key){
		this.key = key;
	}

	public Key(){
	}

	/**
	 * Set the human readable key
	 * @param key
	 */
	public void setKey(String key) {
		// The setters accept any value, null included, and replace the "none" default.
		this.key = key;
	}
	
	/**
	 * Set the long description
	 * @param description
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Set the short description
	 * @param minidesc
	 */
	public void setMiniDescription(String minidesc) {
		this.minidescription = minidesc;
	}
	
	/**
	 * Set the link
	 * @param path
	 */
	public void setPath(String path) {
		this.path = path;
	}
	
	/**
	 * Set the key shortcut
	 * @param shortcut
	 */
	public void setShortCut(String shortcut) {
		this.shortcut = shortcut;
	}

	/**
	 * Get the human readable key
	 * @return
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Get the long description
	 * @return
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Get the short description
	 * @return
	 */
	public String getMiniDescription() {
		return minidescription;
	}
	
	/**
	 * Get the link
	 * @return
	 */
	public String getPath() {
		return path;
	}
	
	/**
	 * Get the shortcut
	 * @return
	 */
	public String getShortCut() {
		return shortcut;
	}
}
