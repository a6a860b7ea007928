/*
 * Defines the "profile" settings group. The constructors pass its name and comment to
 * AbstractRCICommandGroup. The hooks register one command that picks the port's profile from a
 * fixed list, six numbered errors and an "index" attribute for the port.
 */
package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

/**
 * This class represents a Serial Profile Setting Group.
 */
public class SerialProfileSettingGroup extends AbstractRCICommandGroup implements Cloneable {
	
	public final static String COMMAND_PROFILE_TYPE = "profile_type";
	public final static String RCI_NAME = "profile";
	
	/**
	 * Holds the same text as PseudoModemSettingGroup's comment, and both groups also declare the
	 * same index attribute pattern and default.
	 */
	private final static String COMMENT= "Attribute  \"index\" specifies the serial port. Default is 1.";
	
	/**
	 * Constructor.
	 */
	public SerialProfileSettingGroup(){
		super(RCI_NAME, COMMENT, false, null, null, null);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param errors List of errors.
	 * @param attributes List of attributes.
	 * @param commands List of commands.
	 */
	public SerialProfileSettingGroup(ArrayList<RCIError> errors, ArrayList<RCIAttribute> attributes,
			ArrayList<RCICommand> commands) {
		super(RCI_NAME, COMMENT, false, errors, attributes, commands);
	}
	
	@Override
	protected void initializeModelCommands() {
		RCICommand cmd=null;
		String description = "";
		String[] values = null;
		
		description = "Serial Profile";
		// The value list is made of fourteen literal names in a newly built array, so no other
		// command or group shares it.
		values = new String[] {"unassigned","console_management","industrial_automation",
				"modem_emulation","modem","power_management","printer","tcp_sockets",
				"terminal","udp_sockets","realport","tunneling","custom","local_config"};
		cmd = new RCICommand(COMMAND_PROFILE_TYPE,description, "", true, true, values, null);
		addTemplateCommand(cmd);	
	}
	
	@Override
	protected void initializeModelErrors() {
		RCIError error=null;
		String description="";
		
		description = "Internal error (load failed)";
		// Codes 1 to 4 repeat the generic failures used by the other groups, and 5 and 6 separate
		// an invalid profile type from an unsupported profile.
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
		
		description = "Invalid profile type";
		error = new RCIError(5, description);
		addTemplateError(error);
		
		description = "Unsupported profile";
		error = new RCIError(6, description);
		addTemplateError(error);	
	}
	
	@Override
	protected void initializeModelAttributes() {
		RCIAttribute attr=null;
		
		String key = "index";
		// The pattern allows one digit from 1 to 9, so port "10" is not a whole-value match; the
		// default "1" is inside the range.
		String[] values = {"[1-9]{1}"};
		String def_val = "1";
		attr = new RCIAttribute(key, values, def_val);
		addTemplateAttribute(attr);
	}
		
}
