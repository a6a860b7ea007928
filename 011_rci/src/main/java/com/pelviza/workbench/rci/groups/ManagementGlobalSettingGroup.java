/*
 * Describes the "mgmtglobal" group as a template with a single "deviceId" command, five numbered
 * errors and no attributes. Either constructor hands the group name and comment to the base class,
 * and the initialize hooks fill in the templates.
 */
package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

public class ManagementGlobalSettingGroup extends AbstractRCICommandGroup implements Cloneable {
	
	// Constants.
	public static final String COMMAND_DEVICE_ID   = "deviceId";
    public static final String RCI_NAME = "mgmtglobal";
    private static final String COMMENT = "No attributes defined for this group.";
	
    // Constructors.
    public ManagementGlobalSettingGroup() {
        super(RCI_NAME, COMMENT, false, null, null, null);
    }
    
    /**
     * Passes the caller's error, attribute and command lists through to the base class.
     */
    public ManagementGlobalSettingGroup(ArrayList<RCIError> errors, ArrayList<RCIAttribute> attributes, ArrayList<RCICommand> commands) {
        super(RCI_NAME, COMMENT, false, errors, attributes, commands);
    }

    // Property overriden methods.
    @Override
    protected void initializeModelCommands() {
        // The pattern needs a lowercase "0x" prefix followed by exactly 32 hexadecimal digits in
        // either case, 34 characters in all. An "0X" prefix or 31 digits do not fit.
        addTemplateCommand(new RCICommand(COMMAND_DEVICE_ID, "Device ID", "32 hexadecimal digits preceded by 0x", true, true, new String[]{ "0x[0-9a-fA-F]{32}" }, null));
    }

    @Override
    protected void initializeModelErrors() {
        addTemplateError(new RCIError(1, "Internal error (load failed)"));
        addTemplateError(new RCIError(2, "Internal error (save failed)"));
        addTemplateError(new RCIError(3, "Field specified does not exist"));
        addTemplateError(new RCIError(4, "Invalid device ID"));
        addTemplateError(new RCIError(5, "Insufficient permissions"));
    }

    @Override
    protected void initializeModelAttributes() {
    	// No attributes. 
    }
}
