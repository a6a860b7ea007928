/*
 * Defines the "simple_password" group. Both constructors pass its name and a comment on encrypted
 * passwords to AbstractRCICommandGroup, and the overridden hooks register four commands and seven
 * numbered errors, with no attributes. The username, password and SSH key are limited in length by
 * patterns, and the mode command picks one of three fixed words.
 */
package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

/**
 * 
 * This class represents a Simple Password Group.
 */
public class SimplePasswordSettingGroup extends AbstractRCICommandGroup implements Cloneable {
	
	public final static String COMMAND_USERNAME = "username";
	public final static String COMMAND_PASSWORD = "password";
	public final static String COMMAND_PASSWORD_MODE = "password_mode";
	public final static String COMMAND_SSH_PUBLIC_KEY = "public_key";
	
	public final static String RCI_NAME = "simple_password";
	private final static String COMMENT= "Passwords are saved encrypted over RCI. "
			+ "Only the encrypted password can be returned in queries. Only the encrypted " 
					+ "password should be uploaded.";
	
	/**
	 * Constructor.
	 */
	public SimplePasswordSettingGroup(){
		super(RCI_NAME, COMMENT, false, null, null, null);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param errors List of errors.
	 * @param attributes List of attributes.
	 * @param commands List of commands.
	 */
	public SimplePasswordSettingGroup(ArrayList<RCIError> errors, ArrayList<RCIAttribute> attributes,
			ArrayList<RCICommand> commands) {
		super(RCI_NAME, COMMENT, false, errors, attributes, commands);
	}
	
	@Override
	protected void initializeModelCommands() {
		RCICommand cmd=null;
		String description = "";
		String dependencies = "";
		String[] values = null;
		
		description = "User name";
		dependencies = "Max 16 characters.";
		// Requires one to sixteen characters, so an empty name is not a whole-value match even
		// though the text mentions only the maximum.
		values = new String [] {".{1,16}"};
		cmd = new RCICommand(COMMAND_USERNAME,description, dependencies, true, true, values, null);
		addTemplateCommand(cmd);
		
		description = "User password";
		dependencies = "Max 16 characters. If the password is " +
				"lost, device must be reset to factory defaults.";
		values = new String [] {".{1,16}"};
		// The fourth constructor argument is false for this command and the next two, and true
		// only for the username.
		cmd = new RCICommand(COMMAND_PASSWORD, description, dependencies, false, true, values, null);
		addTemplateCommand(cmd);
		
		description = "Security mode";
		dependencies = "\"always_reject\" disables this username. " +
				"\"always_accept\" disables password checking. \"test_password\" checks for correct password.";
		// The allowed values are the three literal words named in the text, so any other spelling,
		// such as "accept", has no match.
		values = new String [] {"always_reject","always_accept","test_password"};
		cmd = new RCICommand(COMMAND_PASSWORD_MODE,description, dependencies, false, true, values, null);
		addTemplateCommand(cmd);
		
		description = "SSH public key";
		dependencies = "max 511 characters";
		// One to 511 characters, a wider limit than the other text fields in this group.
		values = new String [] {".{1,511}"};
		cmd = new RCICommand(COMMAND_SSH_PUBLIC_KEY,description, dependencies, false, true, values, null);
		addTemplateCommand(cmd);
	}
	
	@Override
	protected void initializeModelErrors() {
		RCIError error=null;
		String description="";
		
		description = "Internal error (load failed)";
		// Unlike the pmodem, SNMP, serial and system groups, code 3 here is the unknown-field
		// error and no permissions error is defined. As a result, codes 4 to 7 line up with the
		// four commands in the order they are added.
		error = new RCIError(1, description);
		addTemplateError(error);
		
		description = "Internal error (save failed)";
		error = new RCIError(2, description);
		addTemplateError(error);
	
		description = "Field specified does not exist";
		error = new RCIError(3, description);
		addTemplateError(error);
		
		description = "Invalid username";
		error = new RCIError(4, description);
		addTemplateError(error);
		
		description = "Invalid password";
		error = new RCIError(5, description);
		addTemplateError(error);
		
		description = "Invalid mode";
		error = new RCIError(6, description);
		addTemplateError(error);
		
		description = "Invalid SSH public key";
		error = new RCIError(7, description);
		addTemplateError(error);
	}
	
	@Override
	protected void initializeModelAttributes() {
		// this group has no attributes
	}
		
}
