package com.pelviza.workbench.rci.model;

import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Model to work with RCI commands.
 *  <p>
 * Represents an element of RCI with all its attributes and values.
 * </p>
 * <p>
 * Also stores and manages the value of the given command and creates 
 * a correct RCI request format for an specified node.
 * </p>
 */
public class RCICommand implements Cloneable {
	
	private String RCIElement;
	private String description;
	private String comments;
	private String value = "";
	private String[] possibleValues;
	private boolean isRead;
	private boolean isWrite;
	private ArrayList<RCIAttribute> attributes;
	private ArrayList<RCICommand> children;
	private ArrayList<RCICommand> templateChildren;
	private AbstractRCICommandGroup group;
	private RCICommand parent;

	/**
	 * Creates a new RCICommand with the specified values.
	 * 
	 * @param RCIElement The RCI Element represented by the command.
	 * @param description Short description of the RCI Element, command or group.
	 * @param comments Long description of the RCI Element, command or group.
	 * @param isRead Whether the RCI Element is readable or not.
	 * @param isWrite Whether the RCI Element is writable or not.
	 * @param possibleValues Regular expressions for the possible value 
	 * of the command from this RCIElement.
	 * @param attributes RCI attributes of the current command.
	 * 
	 * @see RCICommand#getComments()
	 * @see RCICommand#getDescription()
	 * @see RCICommand#getRCIElement()
	 * @see RCICommand#getPossibleValues()
	 * @see RCICommand#getAttributes()
	 * @see RCICommand#getAttribute(String)
	 * @see RCICommand#isReadable()
	 * @see RCICommand#isWritable()
	 *
	 */
	public RCICommand(String RCIElement, String description, String comments,
			boolean isRead, boolean isWrite, String[] possibleValues, ArrayList<RCIAttribute> attributes) {
		this.RCIElement = RCIElement;
		this.description = description;
		this.comments = comments;
		this.isRead = isRead;
		this.isWrite = isWrite;
		if (possibleValues != null) {
			this.possibleValues = possibleValues;
		} else {
			this.possibleValues = new String[]{};
		}
		if (attributes != null) {
			this.attributes = attributes; 
		} else {
			this.attributes = new ArrayList<RCIAttribute>();
		}
	}

	/**
	 * Returns the RCI Element of the command.
	 * 
	 * @return The RCI Element from the command.
	 * 
	 * @see RCICommand#RCICommand(String, String, String, boolean, boolean, String[], ArrayList)
	 */
	public String getRCIElement() {
		return this.RCIElement;
	}
	
	/**
	 * Returns the shorter description of the RCI command.
	 * 
	 * @return The shorter description of the command.
	 * 
	 * @see RCICommand#RCICommand(String, String, String, boolean, boolean, String[], ArrayList)
	 * @see RCICommand#getComments()
	 * 
	 */
	public String getDescription() {
		return this.description;
	}
	
	/**
	 * Returns the longer description of the RCI command.
	 * 
	 * @return The longer description of the RCI Command.
	 * 
	 * @see RCICommand#RCICommand(String, String, String, boolean, boolean, String[], ArrayList)
	 * @see RCICommand#getDescription()
	 */
	public String getComments() {
		return this.comments;
	}
	
	
	/**
	 * Returns the possible values of the RCI command.
	 * 
	 * @return The possible values of the RCI command.
	 */
	public String[] getPossibleValues() {
		return this.possibleValues;
	}

	/**
	 * Checks whether the current value represented 
	 * by the command is valid or not.
	 * 
	 * @return true if and only if the String is a valid value 
	 * or there is no possible value; otherwise false.
	 * @see RCICommand#getPossibleValues()
	 */
	public boolean isValueValid() {
		if (value == null || value.length() == 0 ) {
			return true;
		} else {
			if (possibleValues == null || possibleValues.length == 0) {
				return true;
			}
			else {
				boolean match = false;
				for (int i=0; i<possibleValues.length; i++) {
					Pattern p = Pattern.compile(possibleValues[i]);
					Matcher m = p.matcher(value);
					if (m.matches()) {
						return true;
					}
				}
				return match;
			}
		}
	}
	
	/**
	 * Sets the value of the RCI command.
	 * 
	 * @param value The value of the RCI command.
	 */
	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * Returns the value of the RCI command.
	 * 
	 * @return The value of the RCI command.
	 */
	public String getValue() {
		return this.value;
	}
	
	/**
	 * Returns whether the current value represented 
	 * by the command has a value.
	 * 
	 * @return True if and only if the String has value, false otherwise.
	 */
	public boolean hasValue() {
		if (value != null && value.length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns whether the RCI command is readable or not.
	 * 
	 * @return True if and only if the command is readable, false otherwise.
	 */
	public boolean isReadable() {
		return this.isRead;
	}
	
	/**
	 * Returns whether the RCI command is writable or not.
	 * 
	 * @return True if and only if the command is writable, false otherwise.
	 */
	public boolean isWritable() {
		return this.isWrite;
	}

	public void setGroup(AbstractRCICommandGroup group) {
		this.group = group;
	}

	public AbstractRCICommandGroup getGroup() {
		return this.group;
	}

	/**
	 * Sets the attributes of the RCI command.
	 * 
	 * @param attributes The new attributes of the command attributes.
	 * 
	 * @see RCICommand#attributes
	 */
	public void setAttributes(ArrayList<RCIAttribute> attributes) {
		this.attributes = attributes;
	}
	
	/**
	 * Adds an RCIAttribute to the RCI command.
	 * 
	 * @param attribute The attribute to add to the command.
	 * 
	 * @see RCICommand#getAttributes()
	 * @see RCICommand#setAttributes(ArrayList)
	 * @see RCICommand#getAttribute(String)
	 * @see RCIAttribute#getName()
	 * @see RCIAttribute#getPossibleValues()
	 */
	public void addAttribute(RCIAttribute attribute) {
		if (attribute == null) {
			return;
		} 
		if (attributes == null) {
			attributes = new ArrayList<RCIAttribute>();
		}
		if (!attributes.contains(attribute)) {
				attributes.add(attribute);
		}
	}
	
	/**
	 * Returns the list of RCI attributes of the 
	 * current RCI command.
	 * 
	 * @return The list of RCI attributes of the 
	 * current RCI command.
	 * 
	 * @see RCICommand#getAttribute(String)
	 * @see RCIAttribute#RCIAttribute(String, String[])
	 */
	public ArrayList<RCIAttribute> getAttributes() {
		return this.attributes;
	}
	
	/**
	 * Looks up for an RCI attribute with the specified name.
	 * 
	 * @param attrName The name of the RCI Attribute to find.
	 * 
	 * @return The RCIAttribute with the specified name.
	 * 
	 * @see RCICommand#getAttributes()
	 * @see RCICommand#addAttribute(RCIAttribute)
	 * @see RCICommand#setAttributes(ArrayList)
	 * @see RCIAttribute#getName()
	 * @see RCIAttribute#getPossibleValues()
	 */
	public RCIAttribute getAttribute(String attrName) {
		if (attrName == null || attributes == null) {
			return null;
		}
		Iterator<RCIAttribute> it = attributes.iterator();
		while (it.hasNext()) {
			RCIAttribute attribute = it.next();
			if (attribute.getName().equals(attrName)) {
				return attribute;
			}
		}
		return null;
	}

	/**
	 * Sets the children array of the RCI command.
	 * 
	 * @param children The list of children from current RCI command.
	 * 
	 * @see RCICommand#getChildren()
	 * @see RCICommand#addChild(RCICommand)
	 * @see RCICommand#getChild(String)
	 * @see RCICommand#setParent(RCICommand)
	 * @see RCICommand#getParent()
	 */
	public void setChildren(ArrayList<RCICommand> children) {
		this.children = children;
		if (children != null) {
			Iterator<RCICommand> it = children.iterator();
			while (it.hasNext()) {
				RCICommand child = it.next();
				child.setParent(this);
			}
		}
	}

	/**
	 * Adds an RCI children to the parent. If the RCI command already 
	 * exists, it is not added.
	 * 
	 * @param child The children to add to the parent.
	 * 
	 * @see RCICommand#getChildren()
	 * @see RCICommand#setChildren(ArrayList)
	 * @see RCICommand#getChild(String)
	 * @see RCICommand#setParent(RCICommand)
	 * @see RCICommand#getParent()
	 */
	public void addChild(RCICommand child) {
		if (child == null) {
			return;
		} 
		if (children == null) {
			children = new ArrayList<RCICommand>();
		}
		if (!children.contains(child)) {
				children.add(child);
				child.setParent(this);
		}
	}
	
	/**
	 * Returns the full set of children of current RCI command.
	 * 
	 * @return The full set of children of current RCI command.
	 * 
	 * @see RCICommand#addChild(RCICommand)
	 * @see RCICommand#setChildren(ArrayList)
	 * @see RCICommand#getChild(String)
	 */
	public ArrayList<RCICommand> getChildren() {
		return this.children;
	}

	/**
	 * Looks up for an RCI children with the specified name.
	 * 
	 * @param child The name of the RCI Children to find.
	 * 
	 * @return The RCICommand children with the specified name.
	 */
	public RCICommand getChild(String child) {
		if (children == null) {
			return null;
		}
		Iterator<RCICommand> it = children.iterator();
		while (it.hasNext()) {
			RCICommand command = it.next();
			if (command.getRCIElement().equals(child)) {
				return command;
			}
		}
		return null;
	}
	
	/**
	 * Checks whether the parent has children or not
	 * 
	 * @return True there is at least one elements the 
	 * children list of the element, false otherwise.
	 * 
	 * @see RCICommand#getChildren()
	 * @see RCICommand#getChild(String)
	 */
	public boolean hasChildren() {
		if (children == null || children.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Sets the template children array of the RCI command.
	 * 
	 * @param children The list of template children from current RCI command.
	 * 
	 * @see RCICommand#getTemplateChildren()
	 * @see RCICommand#addTemplateChild(RCICommand)
	 * @see RCICommand#hasTemplateChildren()
	 * @see RCICommand#setParent(RCICommand)
	 * @see RCICommand#getParent()
	 */
	public void setTemplateChildren(ArrayList<RCICommand> children) {
		this.templateChildren = children;
		if (children != null) {
			Iterator<RCICommand> it = children.iterator();
			while (it.hasNext()) {
				RCICommand child = it.next();
				child.setParent(this);
			}
		}
	}
	
	/**
	 * Adds an RCI template child to the parent. If the RCI command already 
	 * exists, it is not added.
	 * 
	 * @param child The children to add to the parent.
	 * 
	 * @see RCICommand#getTemplateChildren()
	 * @see RCICommand#setTemplateChildren(ArrayList)
	 * @see RCICommand#hasTemplateChildren()
	 * @see RCICommand#setParent(RCICommand)
	 * @see RCICommand#getParent()
	 */
	public void addTemplateChild(RCICommand child) {
		if (child == null) {
			return;
		} 
		if (templateChildren == null) {
			templateChildren = new ArrayList<RCICommand>();
		}
		if (!templateChildren.contains(child)) {
				templateChildren.add(child);
				child.setParent(this);
		}
	}
	
	/**
	 * Returns the template children of the current object.
	 * 
	 * @return The template chidren of the current object
	 * 
	 * @see RCICommand#getTemplateChildren()
	 * @see RCICommand#setTemplateChildren(ArrayList)
	 * @see RCICommand#addTemplateChild(RCICommand)
	 */
	public ArrayList<RCICommand> getTemplateChildren() {
		return this.templateChildren;
	}
	
	/**
	 * Checks whether the parent has template children or not
	 * 
	 * @return True there is at least one elements the 
	 * template children list of the element, false otherwise.
	 * 
	 * @see RCICommand#getTemplateChildren()
	 * @see RCICommand#setTemplateChildren(ArrayList)
	 * @see RCICommand#addTemplateChild(RCICommand)
	 */
	public boolean hasTemplateChildren() {
		if (templateChildren == null || templateChildren.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Creates a new child by cloning the template child with the given element name.
	 * 
	 * @param RCIElement The name of the new element to clone and retrieve.
	 * 
	 * @return The clone of the found element. If the template child is not found, 
	 * returns null.
	 * 
	 * @see RCICommand#getTemplateChildren()
	 * @see RCICommand#setTemplateChildren(ArrayList)
	 * @see RCICommand#addTemplateChild(RCICommand)
	 * @see RCICommand#hasTemplateChildren()
	 */
	public RCICommand newChild(String RCIElement) {
		if (templateChildren == null || templateChildren.isEmpty()) {
			return null;
		}
		Iterator<RCICommand> it = templateChildren.iterator();
		while (it.hasNext()) {
			RCICommand child = it.next();
			if (child.getRCIElement().equals(RCIElement)) {
				return child.clone();
			}
		}
		return null;
	}
	
	/**
	 * Sets the parent of the current RCI command.
	 * 
	 * @param parent The parent of the current RCI command.
	 * 
	 * @see RCICommand#getParent()
	 */
	public void setParent(RCICommand parent) {
		this.parent = parent;
	}

	/**
	 * Returns the parent value of the RCI command.
	 * 
	 * @return The parent of the RCI command.
	 * 
	 * @see RCICommand#setParent(RCICommand)
	 */
	public RCICommand getParent() {
		return this.parent;
	}
	
	/**
	 * Generates the RCI request represented by this command, base.
	 * 
	 * @param numTabs The indentation level of the command.
	 * @return The XML request of the current command.
	 */
	public String generateRequest(int numTabs) {
		String request = "";
		request += writeTabs(numTabs) + "<" + this.RCIElement;
		if (attributes != null && !attributes.isEmpty()) {
			Iterator<RCIAttribute> it = attributes.iterator();
			while (it.hasNext()) {
				RCIAttribute attr = it.next();
				request += " " + attr.generateRequest();
			}
		} 
		if (value != null && value.length() > 0) {
			request += ">";
			request += RCIAttribute.escapeXml(value);
			request += "</" + this.RCIElement + ">";
		} else {
			if (!hasChildren()) {
				request += "/>";
			} else if (hasChildren()) {
				request +=">\n";
				Iterator<RCICommand> it = children.iterator();
				while (it.hasNext()) {
					RCICommand command = it.next();
					request += command.generateRequest(numTabs+1);
				}
				request += "\n" + writeTabs(numTabs) + "</"+this.RCIElement+">";
			} 
		}
		return request;
	}
	
	private String writeTabs(int numTabs) {
		String tabs = "";
		for (int i=0; i<numTabs; i++) {
			tabs += "\t";
		}
		return tabs;
	}
	
	/**
	 * Retrieves a new object with the same field values for the instantiated one. The 
	 * clone has no children, parent or group, and its attributes are cloned without values.
	 * 
	 * @see RCIAttribute#clone()
	 * @see java.lang.Object#clone()
	 */
	public RCICommand clone() {
			RCICommand command = null;
			try {
				command = (RCICommand) super.clone();
				command.setChildren(null);
				
				if (getAttributes() != null) {
					ArrayList<RCIAttribute> clonedAttributes = new ArrayList<RCIAttribute>();
					Iterator<RCIAttribute> it = getAttributes().iterator();
					while (it.hasNext()) {
						clonedAttributes.add(it.next().clone());
					}
					command.setAttributes(clonedAttributes);
				}
				
				command.setParent(null);
				command.setGroup(null);
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			return command;
	}
	
}
