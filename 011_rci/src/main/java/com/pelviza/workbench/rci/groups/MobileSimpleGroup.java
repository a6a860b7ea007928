/*
 * Describes the "mobile_simple" group as a template with five commands: APN, user name, password,
 * GSM band and PIN. It also holds five numbered errors and no attributes. Either constructor hands
 * the group name and comment to the base class, and the initialize hooks fill in the templates.
 * Four of the commands share the same free-text pattern, and the band command is limited to a
 * fixed list of literals.
 */
package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

public class MobileSimpleGroup extends AbstractRCICommandGroup implements Cloneable {
	
	// Constants.
	public static final String COMMAND_APN   = "apn";
	public static final String COMMAND_USERNAME    = "username";
	public static final String COMMAND_PASSWORD    = "password";
	public static final String COMMAND_MOBILE_GSM_BAND = "mobile_gsm_band";
	public static final String COMMAND_PIN   = "pin";
	public static final String RCI_NAME = "mobile_simple";
    private static final String COMMENT = "No attributes defined for this group.";

    // Constructors.
    public MobileSimpleGroup() {
        super(RCI_NAME, COMMENT, false, null, null, null);
    }
    
    /**
     * Hands the caller's error, attribute and command lists to the base class, where the
     * no-argument constructor passes nulls.
     */
    public MobileSimpleGroup(ArrayList<RCIError> errors, ArrayList<RCIAttribute> attributes, ArrayList<RCICommand> commands) {
        super(RCI_NAME, COMMENT, false, errors, attributes, commands);
    }

    // Property overriden methods.
    @Override
    protected void initializeModelCommands() {
    	// An access point name is text, such as "internet.provider.com".
    	addTemplateCommand(new RCICommand(COMMAND_APN, "APN", "", true, true, 
    			new String[]{ ".{1,64}" }, null));
    	
    	// The user name shares the APN pattern: 1 to 64 characters, where the dot excludes line
    	// terminators by default.
    	addTemplateCommand(new RCICommand(COMMAND_USERNAME, "SIM user name", "", true, true, 
    			new String[]{ ".{1,64}" }, null));
    	
    	// The password uses the same 1-to-64-character single-line pattern.
    	addTemplateCommand(new RCICommand(COMMAND_PASSWORD, "SIM user password", "", true, true, 
    			new String[]{ ".{1,64}" }, null));
    	
    	// The band value must be one of seven literal strings, listed in a fixed order that is not
    	// sorted.
    	addTemplateCommand(new RCICommand(COMMAND_MOBILE_GSM_BAND, "Manufacturer ID", "", 
    			true, true, new String[]{ "9", "6", "1", "2", "4", "8", "10" }, null));
    	
    	// The PIN uses the same 1-to-64-character pattern as the text fields above, with no
    	// restriction to digits.
    	addTemplateCommand(new RCICommand(COMMAND_PIN, "SIM PIN", "", true, true, 
    			new String[]{ ".{1,64}" }, null));

    }

    @Override
    protected void initializeModelErrors() {
        // The codes are explicit and form the same set as the mobile group's: 1, 2, 3, 5 and 6.
        addTemplateError(new RCIError(1, "Internal error (load failed)"));
        addTemplateError(new RCIError(2, "Internal error (save failed)"));
        addTemplateError(new RCIError(3, "Field specified does not exist"));
        addTemplateError(new RCIError(5, "Insufficient permissions"));
        addTemplateError(new RCIError(6, "Invalid provider"));
    }

    @Override
    protected void initializeModelAttributes() {
    	// No attributes. 
    }
}
