package com.pelviza.workbench.rci.model;

/**
 * Model to work with RCI attributes.
 *  <p>
 * Represents an element of RCI to the possible value of each attribute.
 * Also stores and manages the value of the given attribute and creates
 * a correct request format for an specified attribute.
 * </p>
 * @see RCICommand
 */
public class RCIAttribute implements Cloneable {
	
	// Model variables
	private String name;
	private String[] possibleValues;
	private String value;
	
	/**
	 * Creates a new RCI attribute with the specified name and possible values.
	 * 
	 * @param name The name of the RCI attribute. It is the key of the attribute.
	 * @param possibleValues The possible values of the RCI attribute.
	 * 
	 * @see RCIAttribute#RCIAttribute(String, String[], String)
	 */
	public RCIAttribute(String name, String[] possibleValues) {
		this.name = name;
		this.possibleValues = possibleValues;
	}
	
	/**
	 * Creates a new RCI attribute with the specified name, possible values and value
	 * of the attribute.
	 * 
	 * @param name The name of the RCI attribute. It is the key of the attribute.
	 * @param possibleValues The possible values of the RCI attribute.
	 * @param value The value of the attribute.
	 * 
	 * @see RCIAttribute#RCIAttribute(String, String[])
	 */	
	public RCIAttribute(String name, String[] possibleValues, String value) {
		this.name = name;
		this.possibleValues = possibleValues;
		this.value = value;
	}

	/**
	 * Returns the name value of the RCI attribute.
	 * 
	 * @return The name of the RCI attribute.
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Returns the possible values of the RCI attribute.
	 *
	 * @return The possible values of the RCI attribute.	 
	 * 
	 * @see RCIAttribute#RCIAttribute(String, String[])
	 * @see RCIAttribute#RCIAttribute(String, String[], String)	
	 */
	public String[] getPossibleValues() {
		return this.possibleValues;
	}
	
	/**
	 * Sets the value of the RCI attribute.
	 * 
	 * @param value The value of the RCI attribute.
	 * 
	 * @see RCIAttribute#RCIAttribute(String, String[], String)	
	 */
	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * Sets the request attribute with the form: <br>
	 * [attr_name]="[attr_value]" <br>
	 * Example: device_id="00000000-00000000-00000000-00000000"
	 * 
	 * @return The resulting request with the specified format.
	 * 
	 * @see RCICommand#generateRequest(int)
	 */
	public String generateRequest() {
		if (value == null || value.length() <= 0) {
			return "";
		} else {
			return this.name + "=\"" + escapeXml(this.value) + "\"";
		}
	}
	
	/**
	 * Escapes the characters that are not allowed in request text or inside a
	 * double quoted request attribute value.
	 * 
	 * @param text The text to escape, or null.
	 * 
	 * @return The escaped text, null for null.
	 */
	public static String escapeXml(String text) {
		if (text == null) return null;
		return text.replace("&", "&amp;").replace("\"", "&quot;")
				.replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Clones an RCIAttribute, but does not clone the value of it, for example
	 * if cloned of a command to configure the same value from another clone object,
	 * the value can be 100% different from the first one. 
	 * 
	 * @return The cloned RCIAttribute. 
	 */
	public RCIAttribute clone() {
		RCIAttribute attribute = null;
		try {
			attribute = (RCIAttribute) super.clone();
			attribute.setValue(null);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return attribute;
	}
}
