package com.pelviza.workbench.rci.model;

/**
 * A file listed in a device's file system.
 */
public class RemoteFile {

	private String name;
	private String dir;
	private Integer size;

	/**
	 * @param name the file name.
	 * @param dir the folder that holds it.
	 * @param size its size in bytes.
	 */
	public RemoteFile(String name, String dir, Integer size) {
		this.name = name;
		this.dir = dir;
		this.size = size;
	}

	/**
	 * @return the file name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the size in bytes.
	 */
	public Integer getSize() {
		return size;
	}
}
