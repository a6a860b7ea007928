/*
 * Describes the "mobile" group as a template with one "mobile_provider" command limited to five
 * literal choices, five numbered errors and no attributes. Either constructor hands the group name
 * and comment to the base class, and the initialize hooks fill in the templates.
 */
package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

public class MobileSettingGroup extends AbstractRCICommandGroup implements Cloneable {
	
	// Constants.
	public static final String COMMAND_MOBILE_PROVIDER   = "mobile_provider";
	
    public static final String RCI_NAME = "mobile";
    private static final String COMMENT = "No attributes defined for this group.";

    // Constructors.
    public MobileSettingGroup() {
        super(RCI_NAME, COMMENT, false, null, null, null);
    }
    
    /**
     * Passes the caller's error, attribute and command lists through to the base class.
     */
    public MobileSettingGroup(ArrayList<RCIError> errors, ArrayList<RCIAttribute> attributes, ArrayList<RCICommand> commands) {
        super(RCI_NAME, COMMENT, false, errors, attributes, commands);
    }

    // Property overriden methods.
    @Override
    protected void initializeModelCommands() {
        // The provider value is one of five fixed literal strings rather than a pattern, so adding
        // a provider means extending this array.
        addTemplateCommand(new RCICommand(COMMAND_MOBILE_PROVIDER, "Mobile provider", "", true, true, 
        		new String[]{ "cingular_blue", "cingular_orange", "sprint_pcs", "verizon" , "custom"}, null));
    }

    @Override
    protected void initializeModelErrors() {
        // Codes are assigned explicitly, so the registered set is 1, 2, 3, 5 and 6, with no error
        // registered under code 4.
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
