/*
 * Defines the "system" settings group. Both constructors pass its name and comment to
 * AbstractRCICommandGroup. The overridden hooks register three free-text commands for contact,
 * location and description, plus seven numbered errors and no attributes; every command uses the
 * same one-to-64-character pattern.
 */
package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

/**
 * This class represents a System Setting Group.
 */
public class SystemSettingGroup extends AbstractRCICommandGroup implements Cloneable {

	public final static String COMMAND_CONTACT = "contact";
	public final static String COMMAND_LOCATION = "location";
	public final static String COMMAND_DESCRIPTION = "description";

	public final static String RCI_NAME = "system";
	/**
	 * Matches the empty initializeModelAttributes at the end of the class.
	 */
	private final static String COMMENT= "No attributes defined for this group.";

	/**
	 * Constructor.
	 */
	public SystemSettingGroup(){
		super(RCI_NAME, COMMENT, false, null, null, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param errors List of errors.
	 * @param attributes List of attributes.
	 * @param commands List of commands.
	 */
	public SystemSettingGroup(ArrayList<RCIError> errors, ArrayList<RCIAttribute> attributes,
			ArrayList<RCICommand> commands) {
		super(RCI_NAME, COMMENT, false, errors, attributes, commands);
	}

	@Override
	protected void initializeModelCommands() {
		RCICommand cmd=null;
		String description = "";
		String dependencies = "";
		String[] regexes = null;

		description = "Contact Name";
		dependencies = "1-64 characters.";
		// ".{1,64}" limits only the length, not the content. A 64-character name fits as a whole
		// value, while an empty one or a 65-character one does not.
		regexes = new String[] {".{1,64}"};
		cmd = new RCICommand(COMMAND_CONTACT, description, dependencies, 
				true, true, regexes, null);
		addTemplateCommand(cmd);

		description = "Location Name";
		dependencies = "1-64 characters.";
		// A new array is built for each command, so the three commands never share an array
		// instance even though their patterns are equal.
		regexes = new String [] {".{1,64}"};
		cmd = new RCICommand(COMMAND_LOCATION, description, dependencies, 
				true, true, regexes, null);
		addTemplateCommand(cmd);

		description = "Description";
		dependencies = "1-64 characters.";
		regexes = new String [] {".{1,64}"};
		cmd = new RCICommand(COMMAND_DESCRIPTION, description, dependencies, 
				true, true, regexes, null);
		addTemplateCommand(cmd);
	}

	@Override
	protected void initializeModelErrors() {
		RCIError error=null;
		String description="";

		description = "Internal error (load failed)";
		// Codes 1 to 4 are the generic failures, and 5 to 7 follow the three commands in the order
		// they are added.
		error = new RCIError(1, description);
		addTemplateError(error);

		description = "Internal error (save failed)";
		error = new RCIError(2, description);
		addTemplateError(error);

		description = "Insufficient permissions";
		error = new RCIError(3, description);
		addTemplateError(error);

		description = "Field specified does not exist";
		error = new RCIError(4, description);
		addTemplateError(error);

		description = "Invalid contact name";
		error = new RCIError(5, description);
		addTemplateError(error);

		description = "Invalid location name";
		error = new RCIError(6, description);
		addTemplateError(error);

		description = "Invalid description";
		error = new RCIError(7, description);
		addTemplateError(error);
	}

	@Override
	protected void initializeModelAttributes() {
		// this group has no attributes
	}

}
