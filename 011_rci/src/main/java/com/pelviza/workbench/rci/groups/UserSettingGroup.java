/*
 * Describes the user configuration group as templates. String constants name each per-user
 * command, and initializeModelCommands registers them with literal word lists or regular
 * expressions as their allowed values. initializeModelErrors registers error codes 1 to 22 with
 * their texts, and initializeModelAttributes registers an index attribute that selects the user.
 * The constructors pass the fixed group name and comment to AbstractRCICommandGroup, with either
 * null lists or lists supplied by the caller.
 */
package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

/**
 * Rci group: user
 */
public class UserSettingGroup extends AbstractRCICommandGroup implements Cloneable {
	public static final String COMMAND_DEFINED = "defined";
	public static final String COMMAND_NAME = "name";
	public static final String COMMAND_PASSWORD = "password";
	public static final String COMMAND_ASSOCIATE = "associate";
	/**
	 * The two names are easy to confuse: group_access is an on|off switch, while access_group
	 * takes "none" or a numeric group ID.
	 */
	public static final String COMMAND_GROUP_ACCESS = "group_access";
	public static final String COMMAND_ACCESS_GROUP = "access_group";
	public static final String COMMAND_CLI_ACCESS = "commandline_access";
	public static final String COMMAND_MENU_ACCESS = "menu_access";
	/**
	 * custom_menu takes "none" or a number, and its hint ties it to the menu_access switch named
	 * just above it.
	 */
	public static final String COMMAND_CUSTOM_MENU = "custom_menu";
	public static final String COMMAND_DEFAULT_ACCESS = "default_access";
	/**
	 * public_key is the only command in this group registered with its first boolean flag set to
	 * false.
	 */
	public static final String COMMAND_PUBLIC_KEY = "public_key";

	/**
	 * RCI group name.
	 */
	public static final String RCI_NAME = "user";

	/**
	 * RCI group comment.
	 */
	private static final String COMMENT = "Attribute \"index\" specifies the User ID. Default is 1.";

	/**
	 * Passes null for the error, attribute and command lists; the second constructor forwards the
	 * caller's lists instead.
	 */
	public UserSettingGroup() {
		super(RCI_NAME, COMMENT, false, null, null, null);
	}

	public UserSettingGroup(ArrayList<RCIError> definedErrors, ArrayList<RCIAttribute> definedAttributes, ArrayList<RCICommand> definedCommands){
		super(RCI_NAME,COMMENT, false, definedErrors,definedAttributes, definedCommands);
	}

	/**
	 * The formats are tighter than the hint texts suggest. For example, password needs the literal
	 * prefix 0x followed by exactly 32 hex digits, 34 characters in all, so 31 digits or a missing
	 * prefix does not match. The name format requires at least one character. default_access
	 * accepts only the four listed words. public_key, whose XML line is marked remote="no", is
	 * created with its first flag false, and its value may be 1 to 511 characters.
	 */
	@Override
	protected void initializeModelCommands() {

		// <command name="defined" description="User is defined" min="" max="" format="on|off" />
		addTemplateCommand(new RCICommand(COMMAND_DEFINED, "User is defined", "", true, true,
				new String[]{"on", "off"}, null));
		// <command name="name" description="User name" min="0" max="16" format=".{1,16}" />
		addTemplateCommand(new RCICommand(COMMAND_NAME, "User name", "Maxium of 16 characters", true, true,
				new String[]{".{1,16}"}, null));
		// <command name="password" description="User password" min="" max="" format="0x[0-9a-fA-F]{32}" />
		addTemplateCommand(new RCICommand(COMMAND_PASSWORD, "User password", "32 hexadecimal digits preceded by 0x", true, true,
				new String[]{"0x[0-9a-fA-F]{32}"}, null));
		// <command name="associate" description="Associated group" min="" max="" format="[0-9]+" />
		addTemplateCommand(new RCICommand(COMMAND_ASSOCIATE, "Associated group", "Valid only if groups supported. " +
				"Group ID 1 to maxium group. This field may be specified two times.", true, true,
				new String[]{"[0-9]+"}, null));
		// <command name="group_access" description="Group access" min="" max="" format="on|off" />
		addTemplateCommand(new RCICommand(COMMAND_GROUP_ACCESS, "Group access", "Valid only if groups supported.", true, true,
				new String[]{"on", "off"}, null));
		// <command name="access_group" description="Access group" min="" max="" format="none|[0-9]+" />
		addTemplateCommand(new RCICommand(COMMAND_ACCESS_GROUP, "Access group", "Valid only if groups supported. " +
				"Used only if group_access is on. Must match one of the associated groups.", true, true,
				new String[]{"none", "[0-9]+"}, null));
		// <command name="commandline_access" description="Command line access" min="" max="" format="on|off" />
		addTemplateCommand(new RCICommand(COMMAND_CLI_ACCESS, "Command line access", "", true, true,
				new String[]{"on", "off"}, null));
		// <command name="menu_access" description="Menu access" min="" max="" format="on|off" />
		addTemplateCommand(new RCICommand(COMMAND_MENU_ACCESS, "Menu access", "Valid only if menus supported.", true, true,
				new String[]{"on", "off"}, null));
		// <command name="custom_menu" description="Custom menu" min="" max="" format="none|[0-9]+" />
		addTemplateCommand(new RCICommand(COMMAND_CUSTOM_MENU, "Custom menu", "Valid only if menus supported. " +
				"Used only if menu_access is on. Must match a defined menu.", true, true,
				new String[]{"none", "[0-9]+"}, null));
		// <command name="default_access" description="Default access" min="" max="" format="none|commandline|group|menu" />
		addTemplateCommand(new RCICommand(COMMAND_DEFAULT_ACCESS, "Default access", "Group valid only if groups supported. " +
				"Menu valid only if menus supported.", true, true,
				new String[]{"none", "commandline", "group", "menu"}, null));
		// <command name="public_key" description="SSH public key" min="" max="511" remote="no" format=".{1,511}" />
		addTemplateCommand(new RCICommand(COMMAND_PUBLIC_KEY, "SSH public key", "Maxium of 511 characters", false, true,
				new String[]{".{1,511}"}, null));
	}

	/**
	 * Codes run without gaps from 1 to 22, each created with its number stated explicitly.
	 */
	@Override
	protected void initializeModelErrors() {
		addTemplateError(new RCIError(1, "Internal error (load failed)"));
		addTemplateError(new RCIError(2, "Internal error (save failed)"));
		addTemplateError(new RCIError(3, "Insufficient permissions"));
		addTemplateError(new RCIError(4, "Field specified does not exist"));
		addTemplateError(new RCIError(5, "Invalid name"));
		addTemplateError(new RCIError(6, "Invalid password"));
		addTemplateError(new RCIError(7, "Invalid group ID"));
		addTemplateError(new RCIError(8, "Associated group list full"));
		addTemplateError(new RCIError(9, "Specified group not associated with this user"));
		addTemplateError(new RCIError(10, "Invalid RCI defined"));
		addTemplateError(new RCIError(11, "Invalid RCI group ID"));
		addTemplateError(new RCIError(12, "Invalid group access"));
		addTemplateError(new RCIError(13, "Access group not specified when group access is enabled"));
		addTemplateError(new RCIError(14, "Invalid access group or group not associated with user"));
		addTemplateError(new RCIError(15, "Invalid command line access"));
		addTemplateError(new RCIError(16, "Invalid custom menu access"));
		addTemplateError(new RCIError(17, "Custom menu not specified when custom menu access is enabled"));
		addTemplateError(new RCIError(18, "Invalid custom menu or custom menu does not exist"));
		addTemplateError(new RCIError(19, "Invalid default access"));
		addTemplateError(new RCIError(20, "Default access service is disabled and required to be enabled"));
		addTemplateError(new RCIError(21, "Invalid public key"));
		addTemplateError(new RCIError(22, "Groups not supported"));
	}

	/**
	 * The user index accepts any run of digits, so 0 and multi-digit IDs such as 12 match, unlike
	 * the single-digit index in udp_serial. It defaults to "1".
	 */
	@Override
	protected void initializeModelAttributes() {
		// <attribute name="index" description="User ID" default="1" format="[0-9]+" />
		RCIAttribute userAttribute = new RCIAttribute("index", new String[]{"[0-9]+"}, "1");
		addTemplateAttribute(userAttribute);
	}

}
