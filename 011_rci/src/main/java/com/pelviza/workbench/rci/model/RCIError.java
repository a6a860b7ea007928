/*
 * Pairs a numeric error code with its description, renders them as Error (id): description in
 * toString, and clones by a shallow field copy that shares the description string.
 */
package com.pelviza.workbench.rci.model;

public class RCIError implements Cloneable {
	
	int id;
	String description;
	
	public RCIError(int id, String description) {
		this.id = id;
		this.description = description;
	}
	
	public int getID() {
		return this.id;
	}

	public String getDescription() {
		return this.description;
	}

	public RCIError clone() {
		RCIError error = null;
		try {
			error = (RCIError) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return error;
	}
	
	public String toString() {
		return "Error ("+getID()+"): "+getDescription();
	}

}
