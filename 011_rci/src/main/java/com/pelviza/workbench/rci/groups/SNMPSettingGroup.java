/*
 * Defines the "snmp" settings group for AbstractRCICommandGroup. The constructors pass its name
 * and comment upward, and the overridden hooks add eight command templates and twelve numbered
 * error templates, with no attributes. The community names and the trap destination are checked by
 * regular expressions, while the set and trap switches take only "on" or "off". The IPv4 pattern
 * is a public constant.
 */
package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

/**
 * This class represents a SNMP Setting Group.
 */
public class SNMPSettingGroup extends AbstractRCICommandGroup implements Cloneable {
	
	public final static String COMMAND_PUBLIC_COMMUNITY_NAME = "public_community";
	public final static String COMMAND_PRIVATE_COMMUNITY_NAME = "private_community";
	public final static String COMMAND_SNMP_SETS_ENABLED = "snmp_sets_enabled";
	public final static String COMMAND_TRAP_DESTINATION = "trap_dest";
	public final static String COMMAND_AUTHORIZATION_TRAP = "auth_trap";
	public final static String COMMAND_COLD_START_TRAP = "cold_start_trap";
	public final static String COMMAND_LINK_UP_TRAP = "link_up_trap";
	public final static String COMMAND_LOGIN_TRAP = "login_trap";
	
	public final static String RCI_NAME = "snmp";
	/**
	 * Says the group has no attributes, which matches the empty initializeModelAttributes at the
	 * end of the class.
	 */
	private final static String COMMENT= "No attributes defined for this group.";
	
	public static final String IP_PATTERN =
			"(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\\.(?:(?:[0-1]?[0-9])?" +
			"[0-9]|2[0-4][0-9]|25[0-5])\\.(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])" +
			"\\.(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])";
				
	/**
	 * Constructor.
	 */
	public SNMPSettingGroup(){
		super(RCI_NAME, COMMENT, false, null, null, null);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param errors List of errors.
	 * @param attributes List of attributes.
	 * @param commands List of commands.
	 */
	public SNMPSettingGroup(ArrayList<RCIError> errors, ArrayList<RCIAttribute> attributes,
			ArrayList<RCICommand> commands) {
		super(RCI_NAME, COMMENT, false, errors, attributes, commands);
	}
	
	@Override
	protected void initializeModelCommands() {
		RCICommand cmd=null;
		String description = "";
		String dependencies = "";
		String[] regexes = null;
		String[] values = null;
		
		description = "Public Community name";
		dependencies = "Default is 'public'. 1-64 characters.";
		// The pattern limits only the length, to one to 64 characters, which lines up with error
		// 6, "Invalid public community length".
		regexes = new String [] {".{1,64}"};
		cmd = new RCICommand(COMMAND_PUBLIC_COMMUNITY_NAME, description, 
				dependencies , true, true, regexes,null);
		addTemplateCommand(cmd);
		
		description = "Private Community name";
		dependencies = "Default is 'private'. 1-64 characters.";
		regexes = new String [] {".{1,64}"};
		cmd = new RCICommand(COMMAND_PRIVATE_COMMUNITY_NAME, description, 
				dependencies , true, true, regexes,null);
		addTemplateCommand(cmd);
		
		description = "Allow SNMP 'set' commands";
		// Each on/off switch builds a new array instead of reusing one, so no two commands hold
		// the same array instance.
		values = new String[] {"on", "off"};
		cmd = new RCICommand(COMMAND_SNMP_SETS_ENABLED, description, "", 
				true, true, values,null);
		addTemplateCommand(cmd);
		
		description = "Trap Destination";
		dependencies = "Valid IP address";
		// Wraps the shared IP_PATTERN, so changing that constant also changes how the trap
		// destination is validated.
		regexes = new String[] {IP_PATTERN};
		cmd = new RCICommand(COMMAND_TRAP_DESTINATION, description, dependencies, 
				true, true, regexes,null);
		addTemplateCommand(cmd);
		
		description = "Send Failed Authorization Traps";
		values = new String[] {"on", "off"};
		cmd = new RCICommand(COMMAND_AUTHORIZATION_TRAP, description, "", 
				true, true, values,null);
		addTemplateCommand(cmd);
		
		description = "Send Cold Start Traps";
		values = new String[] {"on", "off"};
		cmd = new RCICommand(COMMAND_COLD_START_TRAP, description, "", 
				true, true, values,null);
		addTemplateCommand(cmd);
		
		description = "Send Link Up Traps";
		values = new String[] {"on", "off"};
		cmd = new RCICommand(COMMAND_LINK_UP_TRAP, description, "", 
				true, true, values,null);
		addTemplateCommand(cmd);
		
		description = "Send Login Traps";
		values = new String[] {"on", "off"};
		cmd = new RCICommand(COMMAND_LOGIN_TRAP, description, "", 
				true, true, values,null);
		addTemplateCommand(cmd);
	}
	
	@Override
	protected void initializeModelErrors() {
		RCIError error=null;
		String description="";
		
		description = "Internal error (load failed)";
		// The codes are set explicitly: 1 to 4 are the generic load, save, permission and
		// unknown-field failures, and 5 to 12 are per setting. The per-setting codes do not follow
		// the order in which the commands are added; for example, the trap destination is 5 while
		// the public community is 6.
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
		
		description = "Invalid trap destination ip address";
		error = new RCIError(5, description);
		addTemplateError(error);
		
		description = "Invalid public community length";
		error = new RCIError(6, description);
		addTemplateError(error);
		
		description = "Invalid private community length";
		error = new RCIError(7, description);
		addTemplateError(error);
		
		description = "Invalid SNMP sets setting";
		error = new RCIError(8, description);
		addTemplateError(error);
		
		description = "Invalid cold start traps setting";
		error = new RCIError(9, description);
		addTemplateError(error);
		
		description = "Invalid link up traps setting";
		error = new RCIError(10, description);
		addTemplateError(error);
		
		description = "Invalid auth fail traps settings";
		error = new RCIError(11, description);
		addTemplateError(error);
		
		description = "Invalid login traps setting";
		error = new RCIError(12, description);
		addTemplateError(error);
	}
	
	@Override
	protected void initializeModelAttributes() {
		// this group has no attributes
	}
		
}
