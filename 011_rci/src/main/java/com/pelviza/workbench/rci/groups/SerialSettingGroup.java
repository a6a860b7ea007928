/*
 * Defines the "serial" port settings group. Both constructors pass its name and comment to
 * AbstractRCICommandGroup, and the overridden hooks register ten command templates, twelve
 * numbered error templates and an "index" attribute for the port. Most commands take a fixed list
 * of values such as baud rates or parity names, while the two RTS toggle delays are checked by a
 * numeric range pattern. It also overrides clone, returning the superclass's copy unchanged.
 */
package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

/**
 * This class represents a Serial Port Setting Group.
 */
public class SerialSettingGroup extends AbstractRCICommandGroup implements Cloneable {
	
	public final static String COMMAND_BAUD_RATE 				= "baud";
	public final static String COMMAND_DATA_BITS 				= "databits";
	public final static String COMMAND_STOP_BITS 				= "stopbits";
	public final static String COMMAND_PARITY 					= "parity";
	public final static String COMMAND_FLOW_CONTROL 			= "flow_control";
	public final static String COMMAND_PORT_DESCRIPTION 		= "desc";
	public final static String COMMAND_RTS_TOGGLE 				= "rtsflow";
	public final static String COMMAND_RTS_TOGGLE_PRE_DELAY 	= "predelay";
	public final static String COMMAND_RTS_TOGGLE_POST_DELAY 	= "postdelay";
	public final static String COMMAND_RCI_OVER_SERIAL 			= "rciserial";
	public final static String COMMAND_FLOWCONTROL 				= "flowcontrol";
	
	public final static String RCI_NAME = "serial";
	private final static String COMMENT= "Attribute \"index\" specifies the serial port. Default is 1.";
	
	/**
	 * Constructor.
	 */
	public SerialSettingGroup(){
		super(RCI_NAME, COMMENT, false, null, null, null);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param errors List of errors.
	 * @param attributes List of attributes.
	 * @param commands List of commands.
	 */
	public SerialSettingGroup(ArrayList<RCIError> errors, ArrayList<RCIAttribute> attributes,
			ArrayList<RCICommand> commands) {
		super(RCI_NAME, COMMENT, false, errors, attributes, commands);
	}
	
	/**
	 * Returns a clone of this object.
	 * 
	 * @return Object Instance of this object clone.
	 */
	@Override
	public Object clone(){		
		// This compiles without a try block only because the superclass clone declares no checked
		// exception. Nothing is copied here separately, since this class declares only static
		// constants.
		return super.clone();
	}
	
	@Override
	protected void initializeModelCommands() {
		RCICommand cmd=null;
		String description = "", dependencies="";
		String[] values = null;
		
		description = "Baud Rate";
		// Nineteen rates from 50 to 115200, given as strings; a rate such as 230400 is not among
		// them.
		values = new String[] {"50","75","110","134","150","200","300",
				"600","1200","1800","2400","4800","9600","14400","19200",
				"28800","38400","57600","115200"};
		cmd = new RCICommand(COMMAND_BAUD_RATE,description, "", true, true, values, null);
		addTemplateCommand(cmd);
		
		description = "Data Bits";
		values = new String [] {"5","6","7","8"};
		cmd = new RCICommand(COMMAND_DATA_BITS, description, "", true, true, values, null);
		addTemplateCommand(cmd);
		
		description = "Stop Bits";
		values = new String [] {"1","2"};
		cmd = new RCICommand(COMMAND_STOP_BITS, description, "", true, true, values, null);
		addTemplateCommand(cmd);
		
		description = "Parity";
		values = new String [] {"none", "odd", "even", "mark", "space"};
		cmd = new RCICommand(COMMAND_PARITY,description, "", true, true, values, null);
		addTemplateCommand(cmd);
		
		description = "Flow Control";
		values = new String [] {"none","software","hardware"};
		cmd = new RCICommand(COMMAND_FLOW_CONTROL,description, "", true, true, values, null);
		addTemplateCommand(cmd);
		
		description = "RTS Toggle";
		values = new String [] {"on","off", "toggle"};
		cmd = new RCICommand(COMMAND_RTS_TOGGLE,description, "", true, true, values, null);
		addTemplateCommand(cmd);
		
		description = "RTS Toggle Pre-Delay";
		dependencies = "0 to 5000 in ms.";
		// The alternatives are exactly 5000, four digits starting 1 to 4 (1000 to 4999), or one to
		// three digits (0 to 999, with leading zeros such as "050" included). So "4999" fits the
		// second branch, while "5001" and "6000" fit none as a whole value.
		String [] regex = {"5000|[1-4][0-9]{3}|[0-9]{1,3}|0"};
		cmd = new RCICommand(COMMAND_RTS_TOGGLE_PRE_DELAY,description, 
				dependencies, true, true, regex, null);
		addTemplateCommand(cmd);
		
		description = "RTS Toggle Post-Delay";
		dependencies = "0 to 5000 in ms.";
		// Same pattern as the pre-delay but in a separate array, so editing one leaves the other
		// unchanged.
		String [] regex1 = {"5000|[1-4][0-9]{3}|[0-9]{1,3}|0"};
		cmd = new RCICommand(COMMAND_RTS_TOGGLE_POST_DELAY,description, 
				dependencies, true, true, regex1, null);
		addTemplateCommand(cmd);
		
		description = "RCI over serial";
		// The first-port restriction appears only in this text; the values themselves are the
		// plain on/off pair.
		dependencies = "Setting only valid on first serial port.";
		values = new String [] {"on","off"};
		cmd = new RCICommand(COMMAND_RCI_OVER_SERIAL,description, 
				dependencies, true, true, values, null);
		addTemplateCommand(cmd);
		
		description = "Flow control";
		// A second flow control command under the name "flowcontrol", with a narrower value set
		// (none or hardware) than "flow_control" above.
		values = new String [] {"none", "hardware"};
		cmd = new RCICommand(COMMAND_FLOWCONTROL,description, "",
				true, true, values, null);
		addTemplateCommand(cmd);
	}
	
	@Override
	protected void initializeModelErrors() {
		RCIError error=null;
		String description="";
		
		description = "Internal error (load failed)";
		// The codes are explicit. 1 to 4 are the generic failures and 5 to 9 follow the first five
		// settings. The sequence then resumes at 11 for description, 12 for the RTS delay (shared
		// by pre- and post-delay) and 13 for RCI over serial.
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
		
		description = "Invalid baud rate";
		error = new RCIError(5, description);
		addTemplateError(error);
		
		description = "Invalid databits";
		error = new RCIError(6, description);
		addTemplateError(error);
		
		description = "Invalid stopbits";
		error = new RCIError(7, description);
		addTemplateError(error);	
		
		description = "Invalid parity";
		error = new RCIError(8, description);
		addTemplateError(error);	
		
		description = "Invalid flow control";
		error = new RCIError(9, description);
		addTemplateError(error);
		
		description = "Invalid description";
		error = new RCIError(11, description);
		addTemplateError(error);
		
		description = "Invalid RTS toggle delay (pre-delay or post-delay)";
		error = new RCIError(12, description);
		addTemplateError(error);
		
		description = "Invalid RCI over serial setting";
		error = new RCIError(13, description);
		addTemplateError(error);
	}
	
	@Override
	protected void initializeModelAttributes() {
		RCIAttribute attr=null;
		
		String key = "index";
		// Unlike the other serial-port groups, this pattern admits the digit 0 as well as 1 to 9;
		// the default stays "1".
		String[] values = {"[0-9]{1}"};
		String def_val = "1";
		attr = new RCIAttribute(key, values, def_val);
		addTemplateAttribute(attr);
	}
		
}
