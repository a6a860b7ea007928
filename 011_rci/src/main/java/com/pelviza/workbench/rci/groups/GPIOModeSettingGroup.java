/*
 * Templates the gpio_mode RCI group: fifteen commands, one per pin, that set the pin's mode, plus
 * five numbered errors and no attributes. initializeModelCommands registers one RCICommand per pin
 * constant, and initializeModelErrors registers the error list. Both constructors pass the same
 * name, comment and false flag to AbstractRCICommandGroup. Each command accepts one of the three
 * modes, and GPIOSettingGroup's error 5 refers to the out mode set here.
 */
package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

public class GPIOModeSettingGroup extends AbstractRCICommandGroup implements Cloneable {

    /**
     * These strings, pin1 to pin5, repeat the command names in GPIOSettingGroup. The command text
     * alone does not tell the two groups apart; only the RCI name, gpio_mode or gpio, does.
     */
    public static final String COMMAND_PIN_1 = "pin1";
    public static final String COMMAND_PIN_2 = "pin2";
    public static final String COMMAND_PIN_3 = "pin3";
    public static final String COMMAND_PIN_4 = "pin4";
    public static final String COMMAND_PIN_5 = "pin5";
    public static final String COMMAND_PIN_6 = "pin6";
    public static final String COMMAND_PIN_7 = "pin7";
    public static final String COMMAND_PIN_8 = "pin8";
    public static final String COMMAND_PIN_9 = "pin9";
    public static final String COMMAND_PIN_10 = "pin10";
    public static final String COMMAND_PIN_11 = "pin11";
    public static final String COMMAND_PIN_12 = "pin12";
    public static final String COMMAND_PIN_13 = "pin13";
    public static final String COMMAND_PIN_14 = "pin14";
    public static final String COMMAND_PIN_15 = "pin15";

	public static final String RCI_NAME = "gpio_mode";
	private static final String COMMENT = "No attributes for this group.";
	

	/**
	 * Passes null for the error, attribute and command lists.
	 */
	public GPIOModeSettingGroup() {
		super(RCI_NAME, COMMENT, false, null, null, null);
	}

	/**
	 * Forwards the caller's lists unchanged.
	 */
	public GPIOModeSettingGroup(ArrayList<RCIError> errors,
			ArrayList<RCIAttribute> attributes, ArrayList<RCICommand> commands) {
		super(RCI_NAME, COMMENT, false, errors, attributes, commands);
	}

	@Override
	protected void initializeModelCommands() {
		addTemplateCommand(new RCICommand(COMMAND_PIN_1, "GPIO Pin 1 Mode", "\"Invalid\" is returned on internal error. Pin cannot be set to \"invalid\".", true, true, new String[] {"serial", "in", "out"}, null));
	    addTemplateCommand(new RCICommand(COMMAND_PIN_2, "GPIO Pin 2 Mode", "\"Invalid\" is returned on internal error. Pin cannot be set to \"invalid\".", true, true, new String[] {"serial", "in", "out"}, null));
	    addTemplateCommand(new RCICommand(COMMAND_PIN_3, "GPIO Pin 3 Mode", "\"Invalid\" is returned on internal error. Pin cannot be set to \"invalid\".", true, true, new String[] {"serial", "in", "out"}, null));
	    addTemplateCommand(new RCICommand(COMMAND_PIN_4, "GPIO Pin 4 Mode", "\"Invalid\" is returned on internal error. Pin cannot be set to \"invalid\".", true, true, new String[] {"serial", "in", "out"}, null));
	    addTemplateCommand(new RCICommand(COMMAND_PIN_5, "GPIO Pin 5 Mode", "\"Invalid\" is returned on internal error. Pin cannot be set to \"invalid\".", true, true, new String[] {"serial", "in", "out"}, null));
	    addTemplateCommand(new RCICommand(COMMAND_PIN_6, "GPIO Pin 6 Mode", "\"Invalid\" is returned on internal error. Pin cannot be set to \"invalid\".", true, true, new String[] {"serial", "in", "out"}, null));
	    addTemplateCommand(new RCICommand(COMMAND_PIN_7, "GPIO Pin 7 Mode", "\"Invalid\" is returned on internal error. Pin cannot be set to \"invalid\".", true, true, new String[] {"serial", "in", "out"}, null));
	    addTemplateCommand(new RCICommand(COMMAND_PIN_8, "GPIO Pin 8 Mode", "\"Invalid\" is returned on internal error. Pin cannot be set to \"invalid\".", true, true, new String[] {"serial", "in", "out"}, null));
	    addTemplateCommand(new RCICommand(COMMAND_PIN_9, "GPIO Pin 9 Mode", "\"Invalid\" is returned on internal error. Pin cannot be set to \"invalid\".", true, true, new String[] {"serial", "in", "out"}, null));
	    addTemplateCommand(new RCICommand(COMMAND_PIN_10, "GPIO Pin 10 Mode", "\"Invalid\" is returned on internal error. Pin cannot be set to \"invalid\".", true, true, new String[] {"serial", "in", "out"}, null));
	    addTemplateCommand(new RCICommand(COMMAND_PIN_11, "GPIO Pin 11 Mode", "\"Invalid\" is returned on internal error. Pin cannot be set to \"invalid\".", true, true, new String[] {"serial", "in", "out"}, null));
	    addTemplateCommand(new RCICommand(COMMAND_PIN_12, "GPIO Pin 12 Mode", "\"Invalid\" is returned on internal error. Pin cannot be set to \"invalid\".", true, true, new String[] {"serial", "in", "out"}, null));
	    addTemplateCommand(new RCICommand(COMMAND_PIN_13, "GPIO Pin 13 Mode", "\"Invalid\" is returned on internal error. Pin cannot be set to \"invalid\".", true, true, new String[] {"serial", "in", "out"}, null));
	    addTemplateCommand(new RCICommand(COMMAND_PIN_14, "GPIO Pin 14 Mode", "\"Invalid\" is returned on internal error. Pin cannot be set to \"invalid\".", true, true, new String[] {"serial", "in", "out"}, null));
	    addTemplateCommand(new RCICommand(COMMAND_PIN_15, "GPIO Pin 15 Mode", "\"Invalid\" is returned on internal error. Pin cannot be set to \"invalid\".", true, true, new String[] {"serial", "in", "out"}, null));
	}

	@Override
	protected void initializeModelErrors() {
		addTemplateError(new RCIError(1, "Internal error (load failed)"));
	    addTemplateError(new RCIError(2, "Internal error (save failed)"));
	    addTemplateError(new RCIError(3, "Insufficient permissions"));
	    addTemplateError(new RCIError(4, "Invalid pin"));
	    addTemplateError(new RCIError(5, "Invalid mode"));
	}

	@Override
	protected void initializeModelAttributes() {
		// This group give no attributes
	}

}
