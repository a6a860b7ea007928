/*
 * Templates the gpio RCI group: five commands for pin state, five numbered errors and no
 * attributes. Each command accepts asserted, unasserted or unknown. Both constructors pass the
 * same name, comment and false flag to AbstractRCICommandGroup.
 */
package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

public class GPIOSettingGroup extends AbstractRCICommandGroup implements Cloneable {

    public static final String COMMAND_PIN1 = "pin1";
    public static final String COMMAND_PIN2 = "pin2";
    public static final String COMMAND_PIN3 = "pin3";
    public static final String COMMAND_PIN4 = "pin4";
    public static final String COMMAND_PIN5 = "pin5";

	public static final String RCI_NAME = "gpio";
	private static final String COMMENT = "No attributes defined for this group.";
	
	/**
	 * Passes null for the error, attribute and command lists.
	 */
	public GPIOSettingGroup() {
		super(RCI_NAME, COMMENT, false, null, null, null);
	}

	/**
	 * Forwards the caller's lists unchanged.
	 */
	public GPIOSettingGroup(ArrayList<RCIError> errors,
			ArrayList<RCIAttribute> attributes, ArrayList<RCICommand> commands) {
		super(RCI_NAME, COMMENT, false, errors, attributes, commands);
	}

	@Override
	protected void initializeModelCommands() {
		addTemplateCommand(new RCICommand(COMMAND_PIN1, "Pin 1 State", "Unknown will only be returned if an internal error occurred", true, true, new String[] {"asserted", "unasserted", "unknown"}, null));
	    addTemplateCommand(new RCICommand(COMMAND_PIN2, "Pin 2 State", "Unknown will only be returned if an internal error occurred", true, true, new String[] {"asserted", "unasserted", "unknown"}, null));
	    addTemplateCommand(new RCICommand(COMMAND_PIN3, "Pin 3 State", "Unknown will only be returned if an internal error occurred", true, true, new String[] {"asserted", "unasserted", "unknown"}, null));
	    addTemplateCommand(new RCICommand(COMMAND_PIN4, "Pin 4 State", "Unknown will only be returned if an internal error occurred", true, true, new String[] {"asserted", "unasserted", "unknown"}, null));
	    addTemplateCommand(new RCICommand(COMMAND_PIN5, "Pin 5 State", "Unknown will only be returned if an internal error occurred", true, true, new String[] {"asserted", "unasserted", "unknown"}, null));
	}

	
	@Override
	protected void initializeModelErrors() {
	    addTemplateError(new RCIError(1, "Internal error (load failed)"));
	    addTemplateError(new RCIError(2, "Internal error (save failed)"));
	    addTemplateError(new RCIError(3, "Insufficient permissions"));
	    addTemplateError(new RCIError(4, "GPIO set failed (internal error)"));
	    addTemplateError(new RCIError(5, "Set not allowed (GPIO pin not in out mode)"));

	}

	@Override
	protected void initializeModelAttributes() {
		// This group give no attributes
	}

}
