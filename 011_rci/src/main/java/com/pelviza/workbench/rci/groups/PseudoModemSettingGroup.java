/*
 * Defines the "pmodem" settings group on top of AbstractRCICommandGroup. Both constructors hand
 * the fixed name and comment text to the superclass. The three overridden hooks then fill in
 * templates through addTemplateCommand, addTemplateError and addTemplateAttribute: two on/off
 * commands, six numbered errors and one "index" attribute limited to a single digit.
 */
package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

/**
 * This class represents a PseudoModem Setting Group.
 */
public class PseudoModemSettingGroup extends AbstractRCICommandGroup implements Cloneable {
	
	public final static String COMMAND_STATE = "state";
	public final static String COMMAND_TELNET_STATE = "telnet_state";
	public final static String RCI_NAME = "pmodem";
	private final static String COMMENT= "Attribute  \"index\" specifies the serial port. Default is 1.";
	
	/**
	 * Constructor.
	 */
	public PseudoModemSettingGroup(){
		// Passes null for all three lists, while the other constructor forwards the caller's lists
		// as given.
		super(RCI_NAME, COMMENT, false, null, null, null);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param errors List of errors.
	 * @param attributes List of attributes.
	 * @param commands List of commands.
	 */
	public PseudoModemSettingGroup(ArrayList<RCIError> errors, ArrayList<RCIAttribute> attributes,
			ArrayList<RCICommand> commands) {
		super(RCI_NAME, COMMENT, false, errors, attributes, commands);
	}
	
	@Override
	protected void initializeModelCommands() {
		RCICommand cmd=null;
		String description = "";
		String[] values = null;
		
		description = "Pmodem state (enable/disable)";
		values = new String[] {"on","off"};
		// Each command gets its own newly built {"on","off"} array, so the two commands never
		// share one array instance.
		cmd = new RCICommand(COMMAND_STATE,description, "", true, true, values, null);
		addTemplateCommand(cmd);
		
		description = "Telnet state (enable/disable)";
		values = new String[] {"on","off"};
		cmd = new RCICommand(COMMAND_TELNET_STATE,description, "", true, true, values, null);
		addTemplateCommand(cmd);	
	}
	
	@Override
	protected void initializeModelErrors() {
		RCIError error=null;
		String description="";
		
		description = "Internal error (load failed)";
		// The codes are given explicitly, so reordering these calls changes the order of addition
		// but not the numbers. Codes 1 to 4 are the generic failures, and 5 and 6 match the two
		// commands.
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
		
		description = "Invalid pmodem state";
		error = new RCIError(5, description);
		addTemplateError(error);
		
		description = "Invalid telnet state";
		error = new RCIError(6, description);
		addTemplateError(error);
	}
	
	@Override
	protected void initializeModelAttributes() {
		RCIAttribute attr=null;
		
		String key = "index";
		// The pattern admits exactly one digit from 1 to 9, so "0" and "10" are not whole-value
		// matches; the default "1" lies inside the range.
		String[] values = {"[1-9]{1}"};
		String def_val = "1";
		attr = new RCIAttribute(key, values, def_val);
		addTemplateAttribute(attr);
	}
		
}
