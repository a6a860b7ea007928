package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

/**
 * Group responsible for the management of the RCI {@code portbuffer} RCI command.
 * 
 *
 */
public class PortBufferingSettingGroup extends AbstractRCICommandGroup implements Cloneable {

	/**
	 * State.
	 */
	public static final String COMMAND_STATE = "state";

	/**
	 * Size.
	 */
	public static final String COMMAND_SIZE = "size";

	/**
	 * Clear.
	 */
	public static final String COMMAND_CLEAR = "clear";

	public final static String RCI_NAME = "portbuffer";

	private final static String COMMENT = "Attribute  \"index\" specifies the serial port. Default is 1.";

	/**
	 * Constructor that will fill the list of commands and their 
	 * restrictions.
	 */
	public PortBufferingSettingGroup() {
		super(RCI_NAME, COMMENT, false, null, null, null);
	}

	/**
	 * Constructor that will fill the list of commands and their 
	 * restrictions.
	 * 
	 * @param errors List of possible RCI Errors.
	 * @param attributes List of possible RCI Attributes.
	 * @param commands List of possible RCI Commands.
	 */
	public PortBufferingSettingGroup(ArrayList<RCIError> errors, ArrayList<RCIAttribute> attributes, ArrayList<RCICommand> commands) {
		super(RCI_NAME, COMMENT, false, errors, attributes, commands);
	}

	@Override
	protected void initializeModelCommands() {
		String[] validStringRegexps;

		// <state>
		validStringRegexps = new String[] {"on", "off", "pause"};
		addTemplateCommand(new RCICommand(COMMAND_STATE,
				"Buffer state",
				"",
				true, true, validStringRegexps, null));

		// <size>
		validStringRegexps = new String[] {"1024|102[0-3]|10[0-1][0-9]|[0-9]{2,3}|[1-9]{1}"};
		addTemplateCommand(new RCICommand(COMMAND_SIZE,
				"Buffer size",
				"1 - 1024 (KB)",
				true, true, validStringRegexps, null));

		//	 <clear>
		addTemplateCommand(new RCICommand(COMMAND_CLEAR,
				"Clear  Buffer Data",
				"Write only command, value is ignored.",
				false, true, null, null));
	}

	@Override
	protected void initializeModelErrors() {
		// Numbering is per group: here 3 is permissions and 4 is a missing field, while the ppp
		// groups use 3 for a missing field.
		addTemplateError(new RCIError(1, "Internal error (load failed)"));
		addTemplateError(new RCIError(2, "Internal error (save failed)"));
		addTemplateError(new RCIError(3, "Insufficient permissions"));
		addTemplateError(new RCIError(4, "Field specified does not exist"));
		addTemplateError(new RCIError(5, "Invalid buffer size"));
		addTemplateError(new RCIError(6, "Internal error (unbale to set size)"));
		addTemplateError(new RCIError(7, "Invalid buffer state"));
		addTemplateError(new RCIError(8, "Internal error (unable to set state)"));
	}

	@Override
	protected void initializeModelAttributes() {
		// A single digit, 0 through 9, with a default of "1".
		RCIAttribute portAttribute = new RCIAttribute("index", new String[] {"[0-9]{1}"}, "1");
		addTemplateAttribute(portAttribute);
	}

}
