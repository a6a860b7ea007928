/*
 * Models one named RCI configuration group as two sets of lists: template commands, attributes and
 * errors that a subclass registers in its initializer hooks, and effective lists that callers
 * fill, often with clones obtained from newCommand, newAttribute and newError. The constructor
 * stores the supplied effective lists, replacing null with empty ones, and then runs the three
 * hooks. generateRequest renders the group name, effective attributes and effective commands as
 * one XML element. clone shares the template lists with the original but clears the effective and
 * request lists, so each copy starts empty from the same model.
 */
package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;
import com.pelviza.workbench.rci.requests.AbstractRCIRequest;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class AbstractRCICommandGroup implements Cloneable {

	/**
	 * Used verbatim as the XML element name in generateRequest and returned by getName.
	 */
	public String RCIName;
	private String comments;
	private boolean rebootNeeded;
	
	/**
	 * Only the effective attributes and commands are rendered by generateRequest; the template
	 * lists below are read only by the lookups and the new... factories.
	 */
	private ArrayList<RCICommand> commands;
	private ArrayList<RCIAttribute> attributes;
	private ArrayList<RCIError> errors;
	private ArrayList<RCICommand> templateCommands;
	private ArrayList<RCIAttribute> templateAttributes;
	private ArrayList<RCIError> templateErrors;
	/**
	 * Stays null until setRequests or addRequest, because the constructor does not create it.
	 */
	private ArrayList<AbstractRCIRequest> possibleRequests;

	protected AbstractRCICommandGroup(String RCIName, String comments, boolean rebootNeeded, 
			ArrayList<RCIError> errors, ArrayList<RCIAttribute> attributes, ArrayList<RCICommand> commands) {
		this.RCIName = RCIName;
		this.comments = comments;
		this.rebootNeeded = rebootNeeded;
		if (errors != null) {
			this.errors = errors;
		}
		else {
			this.errors = new ArrayList<RCIError>();
		}
		if (commands != null) {
			this.commands = commands;
		}
		else {
			this.commands = new ArrayList<RCICommand>();
		}
		if (attributes != null) {
			this.attributes = attributes;
		}
		else {
			this.attributes = new ArrayList<RCIAttribute>();
		}
		// These hooks run inside the base constructor, before any subclass instance field
		// initializers, so implementations can rely only on static constants; the template lists
		// are still null here and are created lazily by the addTemplate methods.
		initializeModelCommands();
		initializeModelErrors();
		initializeModelAttributes();
	}
	
	public String getName() {
		return RCIName;
	}
	
	public boolean isRebootNeeded() {
		return rebootNeeded;
	}
	
	public String getComments() {
		return comments;
	}
	
	/******************* ATTRIBUTES FOR EFFECTIVE FULL COMMANDS *************************/
	
	public void setAttributes(ArrayList<RCIAttribute> attributes) {
		this.attributes = attributes;
	}
	
	/**
	 * Null is ignored, the list is recreated if a setter or clone left it null, and an entry
	 * already present under the element type's equals is not added twice; the other add methods
	 * follow the same pattern.
	 */
	public void addAttribute(RCIAttribute attribute) {
		if (attribute != null) {
			if (this.attributes == null) {
				this.attributes = new ArrayList<RCIAttribute>();
			}
			if (!this.attributes.contains(attribute)) {
				this.attributes.add(attribute);
			}
		}
	}
	
	/**
	 * Linear search returning the first attribute with that name, or null when none matches or the
	 * list is null.
	 */
	public RCIAttribute getAttribute(String name) {
		if (this.attributes == null) {
			return null;
		}
		for (RCIAttribute attribute:this.attributes) {
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		return null;
	}
	
	public ArrayList<RCIAttribute> getAttributes() {
		return this.attributes;
	}
	
	public boolean hasAttributes() {
		if (this.attributes == null || this.attributes.isEmpty()) {
			return false;
		}
		else {
			return true;
		}
	}
	
	/******************* TEMPLATE ATTRIBUTES *************************/
	
	protected void setTemplateAttributes(ArrayList<RCIAttribute> attributes) {
		this.templateAttributes = attributes;
	}
	
	protected void addTemplateAttribute(RCIAttribute attribute) {
		if (attribute != null) {
			if (this.templateAttributes == null) {
				this.templateAttributes = new ArrayList<RCIAttribute>();
			}
			if (!this.templateAttributes.contains(attribute)) {
				this.templateAttributes.add(attribute);
			}
		}
	}
	
	protected RCIAttribute getTemplateAttribute(String name) {
		if (this.templateAttributes == null) {
			return null;
		}
		for (RCIAttribute attribute:this.templateAttributes) {
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		return null;
	}
	
	protected ArrayList<RCIAttribute> getTemplateAttributes() {
		return this.templateAttributes;
	}
	
	protected boolean hasTemplateAttributes() {
		return this.templateAttributes != null && !this.templateAttributes.isEmpty();
	}
	
	/**
	 * Returns a clone of the matching template, so the template itself is never handed out; null
	 * when no template has that name.
	 */
	public RCIAttribute newAttribute(String attrName) {
		if (this.templateAttributes == null) {
			return null;
		}
		for (RCIAttribute attribute:this.templateAttributes) {
			if (attribute.getName().equals(attrName)) {
				return attribute.clone();
			}
		}
		return null;
	}
	
	/******************* REQUESTS *************************/
	
	public void setRequests(ArrayList<AbstractRCIRequest> requests) {
		this.possibleRequests = requests;
	}
	
	/**
	 * A null argument is stored like any other.
	 */
	public void addRequest(AbstractRCIRequest request) {
		if (this.possibleRequests == null) {
			this.possibleRequests = new ArrayList<AbstractRCIRequest>();
		}
		if (!this.possibleRequests.contains(request)) {
			this.possibleRequests.add(request);
		}
	}
	
	public ArrayList<AbstractRCIRequest> getRequests() {
		return this.possibleRequests;
	}
	
	/******************* FULL COMMANDS FOR EFFECTIVE COMMANDS *************************/
	
	public void setCommands(ArrayList<RCICommand> commands) {
		// Each command's group is pointed at this group, so a command list taken from another
		// group is relinked; setAttributes and setErrors do no such linking.
		this.commands = commands;
		if (commands != null) {
			for (RCICommand command:commands) {
				command.setGroup(this);
			}
		}
	}
	
	public void addCommand(RCICommand command) {
		if (command != null) {
			if (this.commands == null) {
				this.commands = new ArrayList<RCICommand>();
			}
			// The group is set only on commands that are actually added; a duplicate keeps
			// whatever group it had.
			if (!this.commands.contains(command)) {
				command.setGroup(this);
				this.commands.add(command);
			}
		}
	}
	
	public RCICommand getCommand(String rciElement) {
		if (this.commands == null) {
			return null;
		}
		for (RCICommand command:this.commands) {
			// Commands are matched by RCI element name, and the first match wins.
			if (command.getRCIElement().equals(rciElement)) {
				return command;
			}
		}
		return null;
	}
	
	public ArrayList<RCICommand> getCommands() {
		return this.commands;
	}
	
	public boolean hasCommands() {
		if (this.commands == null || this.commands.isEmpty()) {
			return false;
		}
		else {
			return true;
		}
	}
	
	/******************* TEMPLATE COMMAND *************************/
	
	protected void setTemplateCommands(ArrayList<RCICommand> commands) {
		this.templateCommands = commands;
		if (commands != null) {
			for (RCICommand command:commands) {
				command.setGroup(this);
			}
		}
	}
	
	protected void addTemplateCommand(RCICommand command) {
		if (command != null) {
			if (this.templateCommands == null) {
				this.templateCommands = new ArrayList<RCICommand>();
			}
			if (!this.templateCommands.contains(command)) {
				command.setGroup(this);
				this.templateCommands.add(command);
			}
		}
	}
	
	protected RCICommand getTemplateCommand(String rciElement) {
		if (this.templateCommands == null) {
			return null;
		}
		for (RCICommand command:this.templateCommands) {
			if (command.getRCIElement().equals(rciElement)) {
				return command;
			}
		}
		return null;
	}
	
	protected ArrayList<RCICommand> getTemplateCommands() {
		return this.templateCommands;
	}
	
	protected boolean hasTemplateCommands() {
		if (this.templateCommands == null || this.templateCommands.isEmpty()) {
			return false;
		}
		else {
			return true;
		}
	}
	
	/**
	 * Clones the template registered under that element name; for example newCommand("alarm") in
	 * AlarmsSettingGroup yields a copy of the alarm template, and an unknown name gives null.
	 */
	public RCICommand newCommand(String rciElement) {
		if (this.templateCommands == null) {
			return null;
		}
		for (RCICommand command:this.templateCommands) {
			if (command.getRCIElement().equals(rciElement)) {
				return command.clone();
			}
		}
		return null;
	}


	/*********************ERRORS*************************/

	public void setErrors(ArrayList<RCIError> errors) {
		this.errors = errors;
	}
	
	public void addError(RCIError error) {
		if (error != null) {
			if (this.errors == null) {
				this.errors = new ArrayList<RCIError>();
			}
			if (!this.errors.contains(error)) {
				this.errors.add(error);
			}
		}
	}
	
	/**
	 * Errors are matched by numeric ID, and the first entry with that ID is returned.
	 */
	public RCIError getError(int numError) {
		if (this.errors == null) {
			return null;
		}
		for (RCIError error:this.errors) {
			if (error.getID() == numError) {
				return error;
			}
		}
		return null;
	}
	
	public ArrayList<RCIError> getErrors() {
		return this.errors;
	}
	
	public boolean hasErrors() {
		if (this.errors == null || this.errors.isEmpty()) {
			return false;
		}
		else {
			return true;
		}
	}

	/*********************TEMPLATE ERRORS*************************/
	
	protected void setTemplateErrors(ArrayList<RCIError> errors) {
		this.templateErrors = errors;
	}
	
	protected void addTemplateError(RCIError error) {
		if (error != null) {
			if (this.templateErrors == null) {
				this.templateErrors = new ArrayList<RCIError>();
			}
			if (!this.templateErrors.contains(error)) {
				this.templateErrors.add(error);
			}
		}
	}
	
	protected RCIError getTemplateError(int numError) {
		if (this.templateErrors == null) {
			return null;
		}
		for (RCIError error:this.templateErrors) {
			if (error.getID() == numError) {
				return error;
			}
		}
		return null;
	}
	
	protected ArrayList<RCIError> getTemplateErrors() {
		return this.templateErrors;
	}
	
	protected boolean hasTemplateErrors() {
		if (this.templateErrors == null || this.templateErrors.isEmpty()) {
			return false;
		}
		else {
			return true;
		}
	}
	
	public RCIError newError(int errorID) {
		if (this.templateErrors == null) {
			return null;
		}
		for (RCIError error:this.templateErrors) {
			if (error.getID() == errorID) {
				return error.clone();
			}
		}
		return null;
	}

	/********* INITIALIZE MODEL *********/
	
	protected abstract void initializeModelErrors();
	
	/**
	 * Subclasses register their template commands here through addTemplateCommand; it is called
	 * once, from the constructor.
	 */
	protected abstract void initializeModelCommands();
	
	protected abstract void initializeModelAttributes();
	
	/********* REQUEST *********/
	
	public String generateRequest(int numTabs) {
		
		// Worked example: RCIName autocmd, numTabs 1, no attributes and no commands produce a
		// newline, one tab and <autocmd/>. Each attribute is placed inside the opening tag after a
		// space.
		String request = "\n" + writeTabs(numTabs) + "<" + RCIName;
		
		if (this.attributes != null && !this.attributes.isEmpty()) {
			for (RCIAttribute attribute:this.attributes) {
				request += " " + attribute.generateRequest();
			}
		}
		
		// With at least one command the element gets a body whose children are rendered one level
		// deeper and a closing tag at this level; otherwise it self-closes, even when attributes
		// are present.
		if (this.commands != null && !this.commands.isEmpty()) {
			
			request += ">";

			for (RCICommand command:this.commands) {
				request += command.generateRequest(numTabs + 1);
			}
			
			request += "\n" + writeTabs(numTabs) + "</" + RCIName + ">";
			
		}
		else {
			request += "/>";
		}
	
		return request;
	}
	
	/**
	 * Returns numTabs tab characters; zero or a negative count gives an empty string.
	 */
	private String writeTabs(int numTabs) {
		String tabs = "";
		for (int i = 0; i < numTabs; i++) {
			tabs += "\t";
		}
		return tabs;
	}
	
	/**
	 * Object.clone copies field references, so the copy shares the template lists and their
	 * entries with the original; the effective and request lists are then set to null, not
	 * emptied, and the add methods recreate them on first use.
	 */
	@Override
	public Object clone() {
		AbstractRCICommandGroup group = null;
		try {
			group = (AbstractRCICommandGroup) super.clone();
			group.setErrors(null);
			group.setCommands(null);
			group.setRequests(null);
			group.setAttributes(null);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return group;
	}
}
