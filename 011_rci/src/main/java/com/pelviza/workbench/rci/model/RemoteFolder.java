package com.pelviza.workbench.rci.model;

/**
 * A folder listed in a device's file system.
 */
public class RemoteFolder {

	private String name;
	private String location;

	/**
	 * @param name the folder name.
	 * @param location the folder that holds it.
	 */
	public RemoteFolder(String name, String location) {
		this.name = name;
		this.location = location;
	}

	/**
	 * @return the folder name.
	 */
	public String getName() {
		return name;
	}
}
