package com.pelviza.workbench.rci.requests;

import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.model.RCIAttribute;

import java.util.ArrayList;

/**
 * Base for one RCI request element. Subclasses fix the tag name and descriptions. It writes the
 * tag with its attributes and wraps each valid command group as a child element.
 */
public abstract class AbstractRCIRequest implements Cloneable {
	
	protected String request = "";
	private String requestDescription;
	private String responseDescription;
	private ArrayList<RCIAttribute> attributes;
	/**
	 * Starts empty so addGroup works on new instances. clone() sets it to null on the copy.
	 */
	private ArrayList<AbstractRCICommandGroup> validGroups = new ArrayList<AbstractRCICommandGroup>();
	
	public AbstractRCIRequest(String request, String requestDescription, String responseDescription) {
		this.request = request;
		
		//Setting descriptions
		this.requestDescription = requestDescription;
		this.responseDescription = responseDescription;
	}
	
	public String getRequestDescription() {
		// Null descriptions come back as "" so callers can show them directly.
		if (requestDescription == null) return "";
		return requestDescription;
	}
	
	/**
	 * Returns a description of what to expect in the response if there is no error.
	 */
	public String getResponseDescription() {
		if (responseDescription == null) return "";
		return responseDescription;
	}
	
	/**
	 * Return the request command attributes (if any, else null).
	 */
	public ArrayList<RCIAttribute> getAttributes() {
		return attributes;
	}
	
	/**
	 * Sets a request command attributes.
	 */
	public void setAttributes(ArrayList<RCIAttribute> attributes) {
		this.attributes = attributes;
	}
	
	/**
	 * Adds an attribute to the attributes ArrayList.
	 */
	public void addAttribute(RCIAttribute attribute) {
		if (attributes == null) attributes = new ArrayList<RCIAttribute>();
		// Duplicates, judged by equals, are skipped.
		if (!attributes.contains(attribute)) attributes.add(attribute);
	}
	
	/**
	 * Returns whether a request has attributes.
	 * @return true if request has attributes, false otherwise.
	 */
	public boolean hasAttributes(){
		if (attributes != null && !attributes.isEmpty()) return true;
		return false;
	}
	
	/**
	 * Returns the request command name.
	 */
	public String getRequest() {
		return request;
	}
	
	/**
	 * Sets the valid command groups for a certain request.
	 */
	public void setGroups(ArrayList<AbstractRCICommandGroup> validGroups) {
		this.validGroups = validGroups;
	}
	
	/**
	 * Adds an {@link AbstractRCICommandGroup} to the validGroups list.
	 */
	public void addGroup(AbstractRCICommandGroup group) {
		if (validGroups == null) validGroups = new ArrayList<AbstractRCICommandGroup>();
		// Duplicates, judged by equals, are skipped.
		if (!validGroups.contains(group)) validGroups.add(group); 
	}
	
	/**
	 * This method returns an ArrayList{@literal <AbstractRCICommandGroup> } with the valid command groups for this request.
	 * 
	 * @return ArrayList{@literal <AbstractRCICommandGroup>}
	 */
	public ArrayList<AbstractRCICommandGroup> getGroups() {
		return validGroups;
	}
	
	/**
	 * Returns whether a request has a group.
	 */
	public boolean hasGroups() {
		if (validGroups != null && !validGroups.isEmpty()) return true;
		return false;
	}
	
	/**
	 * Returns a clone of the valid group with the given name, or null if there is none.
	 */
	public AbstractRCICommandGroup newGroup(String groupName) {
		if (!hasGroups()) return null;
		// The first group with a matching name wins. A clone is returned so the caller can fill it
		// in without changing the template kept in validGroups.
		for (AbstractRCICommandGroup group : getGroups()) if (group.getName().equals(groupName)) return (AbstractRCICommandGroup) group.clone();
		return null;
	}

	/**
	 * Generates and returns the request String.
	 * 
	 * @param numTabs number of tabs to indent the request tag with.
	 */
	public String generateRequest(int numTabs) {
		String request = "";
		// With no groups the tag is written bare, e.g. numTabs 1 gives "\n\t<query_state/>", and
		// attributes are not written.
		if (validGroups == null || validGroups.isEmpty()) return "\n" + writeTabs(numTabs) + "<" + this.request + "/>";
		request = "\n" + writeTabs(numTabs) + "<" + this.request;
		if (hasAttributes()) {
			for (RCIAttribute attr : getAttributes()) request += " " + attr.generateRequest();
		}
		if (hasGroups()) {
			request += ">"; //Ending main request tag
			//Writing request groups
			for (AbstractRCICommandGroup group : getGroups()) {
				request += "\n" + group.generateRequest(numTabs + 1);
			}
			request += "\n" + writeTabs(numTabs) + "</" + this.request + ">";
		} else {
			request += "/>";
		}
		return request;
	}
	
	/**
	 * Makes a shallow clone of this object without its groups.
	 */
	@Override
	public Object clone() {
		// Shallow copy: the attributes list is shared with the original, and groups are cleared on
		// the copy. Because this class implements Cloneable, super.clone() does not throw here.
		AbstractRCIRequest request = null;
		
		try {
			request = (AbstractRCIRequest) super.clone();
			request.setGroups(null);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return request;
	}
	
	/**
	 * Returns a string with the given number of tabs.
	 */
	protected String writeTabs(int numTabs) {
		String tabs = "";
		// Zero or a negative count gives "".
		for (int i=0; i<numTabs; i++) tabs += "\t";
		return tabs;
	}
	
}
