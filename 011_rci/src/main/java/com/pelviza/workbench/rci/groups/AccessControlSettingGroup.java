/*
 * Describes the "accesscontrol" RCI group, which has no commands and no attributes. Its only model
 * is four error templates, with codes 1 to 4.
 */
package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIError;

/**
 * Access control settings group. No attributes are defined; only the four common error codes.
 */
public class AccessControlSettingGroup extends AbstractRCICommandGroup implements Cloneable {

    // Constants.
    public static final String RCI_NAME = "accesscontrol";
    private static final String COMMENT = "No attributes defined for this group.";

    // Constructors.
    public AccessControlSettingGroup() {
        super(RCI_NAME, COMMENT, false, null, null, null);
    }

    // Property overriden methods.
    @Override
    protected void initializeModelCommands() {
    }

    @Override
    protected void initializeModelErrors() {
        // Codes 1 to 4 are registered in ascending order.
        addTemplateError(new RCIError(1, "Internal error (load failed)"));
        addTemplateError(new RCIError(2, "Internal error (save failed)"));
        addTemplateError(new RCIError(3, "Field specified does not exist"));
        addTemplateError(new RCIError(4, "Insufficient permissions"));
    }

    /**
     * This is left empty, so the group has no attributes, as COMMENT says.
     */
    @Override
    protected void initializeModelAttributes() {
    }
}
