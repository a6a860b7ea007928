/*
 * Describes the "menu" group as a template with no commands and no attributes, only four numbered
 * errors. The two constructors pass the group name and comment to the base class, and of the three
 * initialize hooks only the error hook adds anything.
 */
package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

public class MenuSettingGroup extends AbstractRCICommandGroup implements Cloneable {

    // Constants.
    public static final String RCI_NAME = "menu";
    private static final String COMMENT = "No attributes defined for this group.";

    // Constructors.
    public MenuSettingGroup() {
        super(RCI_NAME, COMMENT, false, null, null, null);
    }

    /**
     * Lets a caller supply ready error, attribute and command lists, where the no-argument
     * constructor passes null for all three.
     */
    public MenuSettingGroup(ArrayList<RCIError> errors, ArrayList<RCIAttribute> attributes, ArrayList<RCICommand> commands) {
        super(RCI_NAME, COMMENT, false, errors, attributes, commands);
    }

    // Property overriden methods.
    @Override
    protected void initializeModelCommands() {
    }

    @Override
    protected void initializeModelErrors() {
        // The codes run from 1 to 4, with "Insufficient permissions" taking code 4 because no
        // command-specific error sits before it.
        addTemplateError(new RCIError(1, "Internal error (load failed)"));
        addTemplateError(new RCIError(2, "Internal error (save failed)"));
        addTemplateError(new RCIError(3, "Field specified does not exist"));
        addTemplateError(new RCIError(4, "Insufficient permissions"));
    }

    @Override
    protected void initializeModelAttributes() {
    }
}
