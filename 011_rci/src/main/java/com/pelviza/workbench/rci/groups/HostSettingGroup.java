/*
 * Describes the "host" configuration group as a template with one "name" command, five numbered
 * errors and no attributes. Either constructor hands the group name and comment to the base class,
 * and the three overridden initialize hooks fill in the templates.
 */
package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

public class HostSettingGroup extends AbstractRCICommandGroup implements Cloneable {
	
	// Constants.
	public static final String COMMAND_NAME        = "name";
    public static final String RCI_NAME = "host";
    private static final String COMMENT = "Valid only if DHCP option 12 supported. No attributes defined for this group.";

    // Constructors.
    public HostSettingGroup() {
        super(RCI_NAME, COMMENT, false, null, null, null);
    }
    
    /**
     * Passes caller-supplied error, attribute and command lists to the base class, where the
     * no-argument constructor passes null for all three.
     */
    public HostSettingGroup(ArrayList<RCIError> errors, ArrayList<RCIAttribute> attributes, ArrayList<RCICommand> commands) {
        super(RCI_NAME, COMMENT, false, errors, attributes, commands);
    }

    // Property overriden methods.
    @Override
    protected void initializeModelCommands() {
        // The Java literal doubles the backslash, so the pattern is [^@\.]{1,31}: 1 to 31
        // characters, none of them "@" or ".". For example "my-host_1" fits it, while "a.b"
        // contains an excluded character.
        addTemplateCommand(new RCICommand(COMMAND_NAME, "Host name", 
                "Maxium of 31 characters that cannot contain \"@\" or \".\"", true, true, new String[]{ "[^@\\.]{1,31}" }, null));
    }

    @Override
    protected void initializeModelErrors() {
        addTemplateError(new RCIError(1, "Internal error (load failed)"));
        addTemplateError(new RCIError(2, "Internal error (save failed)"));
        addTemplateError(new RCIError(3, "Field specified does not exist"));
        addTemplateError(new RCIError(4, "Invalid host name"));
        addTemplateError(new RCIError(5, "Insufficient permissions"));
    }

    @Override
    protected void initializeModelAttributes() {
    	// No attributes. 
    }
}
