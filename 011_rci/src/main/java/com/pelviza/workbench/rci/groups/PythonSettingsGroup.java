/*
 * Defines the "python" settings group. The constructors pass its fixed name and comment to
 * AbstractRCICommandGroup, and the overridden hooks register three command templates and one
 * "index" attribute; no errors are registered. The commands cover an on/off auto-start flag, the
 * command line to run and the action taken when the script ends.
 */
package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

/**
 * This class represents a Python Settings Group.
 */
public class PythonSettingsGroup extends AbstractRCICommandGroup implements Cloneable {
	
	public final static String COMMAND_STATE = "state";
	public final static String COMMAND_COMMAND = "command";
	public final static String COMMAND_ON_EXIT = "onexit";
	
	/**
	 * These constants supply the state command's allowed values; NONE, RESTART and REBOOT likewise
	 * feed both the onexit values and its help text.
	 */
	public final static String ON 				= "on";		
	public final static String OFF 				= "off";	
	
	public final static String NONE 	  = "none"; 
	public final static String RESTART = "restart"; 
	public final static String REBOOT = "reboot"; 
	
	public final static String RCI_NAME = "python";
	private final static String COMMENT= "Attribute \"index\" specifies the Python script to be used. Default is 1.";
	
	/**
	 * Constructor.
	 */
	public PythonSettingsGroup(){
		super(RCI_NAME, COMMENT, false, null, null, null);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param errors List of errors.
	 * @param attributes List of attributes.
	 * @param commands List of commands.
	 */
	public PythonSettingsGroup(ArrayList<RCIError> errors, ArrayList<RCIAttribute> attributes,
			ArrayList<RCICommand> commands) {
		super(RCI_NAME, COMMENT, false, errors, attributes, commands);
	}
	
	@Override
	protected void initializeModelCommands() {
		RCICommand cmd=null;
		String description = "", dependencies="";
		String[] regexes = null;
		
		description = "Enables Python auto-start script";
		cmd = new RCICommand(COMMAND_STATE,description, "", true, true, new String [] {ON,OFF},null);
		addTemplateCommand(cmd);
		
		description = "Python command to be executed";
		dependencies = "Complete path of python script followed by arguments";
		// ".+" asks for at least one character and sets no upper length, so any non-empty command
		// line fits.
		regexes = new String [] {".+"};
		cmd = new RCICommand(COMMAND_COMMAND,description, dependencies, true, true, regexes,null);
		addTemplateCommand(cmd);
		
		description = "What happends when script finishes";
		// This text is built from the same constants as the allowed values below, giving "Possible
		// options are: none, restart and reboot.". Renaming a constant therefore updates the text
		// and the values together.
		dependencies = "Possible options are: " + NONE + ", " + RESTART+ " and "  + REBOOT + ".";
		regexes = new String [] {NONE, RESTART, REBOOT};
		cmd = new RCICommand(COMMAND_ON_EXIT,description, dependencies, true, true, regexes,null);
		addTemplateCommand(cmd);
	}
	
	/**
	 * Left empty, so this group registers no template errors of its own.
	 */
	@Override
	protected void initializeModelErrors() {
	}
	
	@Override
	protected void initializeModelAttributes() {
		RCIAttribute attr=null;
		
		String key = "index";
		// A single digit from 1 to 4, with "1" as the default.
		String[] values = {"[1-4]"};
		String def_val = "1";
		attr = new RCIAttribute(key, values, def_val);
		addTemplateAttribute(attr);
	}
		
}
