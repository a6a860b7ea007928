/*
 * Templates the group RCI group: six commands for a user group's name and access, fourteen
 * numbered errors, and one attribute, index. Of the groups in this package shown here, it is the
 * only one whose initializeModelAttributes adds anything. Both constructors pass the same name,
 * comment and false flag to AbstractRCICommandGroup.
 */
package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

public class GroupSettingGroup extends AbstractRCICommandGroup implements Cloneable {

	public static final String COMMAND_DEFINED = "defined";
	public static final String COMMAND_NAME = "name";
	public static final String COMMAND_CLI_ACCESS = "commandline_access";
	public static final String COMMAND_MENU_ACCESS = "menu_access";
	public static final String COMMAND_CUSTOM_MENU = "custom_menu";
	public static final String COMMAND_DEFAULT_ACCESS = "default_access";

	public static final String RCI_NAME = "group";
	private static final String COMMENT = "Valid only if groups supported. Attribute \"index\" specifies the Group ID. Default is 1.";
	
	/**
	 * Passes null for the error, attribute and command lists.
	 */
	public GroupSettingGroup() {
		super(RCI_NAME, COMMENT, false, null, null, null);
	}

	/**
	 * Forwards the caller's lists unchanged.
	 */
	public GroupSettingGroup(ArrayList<RCIError> errors,
			ArrayList<RCIAttribute> attributes, ArrayList<RCICommand> commands) {
		super(RCI_NAME, COMMENT, false, errors, attributes, commands);
	}

	@Override
	protected void initializeModelCommands() {
		addTemplateCommand(new RCICommand(COMMAND_DEFINED, "Group is defined", "", true, true, new String[] {"on", "off"}, null));
	    addTemplateCommand(new RCICommand(COMMAND_NAME, "Group name", "Maxium of 16 characters", true, true, new String[] {".{1,16}"}, null));
	    addTemplateCommand(new RCICommand(COMMAND_CLI_ACCESS, "Command line access", "", true, true, new String[] {"on", "off"}, null));
	    addTemplateCommand(new RCICommand(COMMAND_MENU_ACCESS, "Menu access", "Valid only if menus supported.", true, true, new String[] {"on", "off"}, null));
	    addTemplateCommand(new RCICommand(COMMAND_CUSTOM_MENU, "Custom menu", "Valid only if menus supported. Used only if menu_access is on. Must match a defined menu.", true, true, new String[] {"none", "[0-9]+"}, null));
	    addTemplateCommand(new RCICommand(COMMAND_DEFAULT_ACCESS, "Default access", "Menu valid only if menus supported.", true, true, new String[] {"none", "commandline", "menu"}, null));
	}

	@Override
	protected void initializeModelErrors() {
		addTemplateError(new RCIError(1, "Internal error (load failed)"));
	    addTemplateError(new RCIError(2, "Internal error (save failed)"));
	    addTemplateError(new RCIError(3, "Insufficient permissions"));
	    addTemplateError(new RCIError(4, "Field specified does not exist"));
	    addTemplateError(new RCIError(5, "Invalid name"));
	    addTemplateError(new RCIError(10, "Invalid RCI defined"));
	    addTemplateError(new RCIError(15, "Invalid command line access"));
	    addTemplateError(new RCIError(16, "Invalid custom menu access"));
	    addTemplateError(new RCIError(17, "Custom menu not specified when custom menu access is enabled"));
	    addTemplateError(new RCIError(18, "Invalid custom menu or custom menu does not exist"));
	    addTemplateError(new RCIError(19, "Invalid default access"));
	    addTemplateError(new RCIError(20, "Default access service is disabled and required to be enabled"));
	    addTemplateError(new RCIError(21, "Invalid public key"));
	    addTemplateError(new RCIError(22, "Groups not supported"));
	}

	@Override
	protected void initializeModelAttributes() {
		RCIAttribute groupAttribute = new RCIAttribute("index", new String[] {"[0-9]+"}, "1");
		addTemplateAttribute(groupAttribute);
	}

}
