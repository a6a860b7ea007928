/*
 * Defines the autocmd group: a plain command template plus numbered templates command_1 to
 * command_11, each taking a non-empty script path with arguments, and an index attribute limited
 * to 1 to 11. It registers no error templates, so getTemplateError and newError return null for
 * every ID.
 */
package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

public class AutocmdSettingsGroup extends AbstractRCICommandGroup implements Cloneable {
	
	// *** Non-fixed command names ***
	public static final String COMMAND_COMMAND_PREFIX = "command";
	/**
	 * The index attribute's regex hard-codes the same 1 to 11 range and the loop below starts from
	 * a literal 1, so changing these bounds does not change the accepted index values.
	 */
	public static final int MIN_INDEX = 1;
	public static final int MAX_INDEX = 11;
	public static final String COMMAND_COMMAND = "command";
	public static final String COMMAND_COMMAND_1 = "command_1";
	public static final String COMMAND_COMMAND_2 = "command_2";
	public static final String COMMAND_COMMAND_3 = "command_3";
	public static final String COMMAND_COMMAND_4 = "command_4";
	public static final String COMMAND_COMMAND_5 = "command_5";
	public static final String COMMAND_COMMAND_6 = "command_6";
	public static final String COMMAND_COMMAND_7 = "command_7";
	public static final String COMMAND_COMMAND_8 = "command_8";
	public static final String COMMAND_COMMAND_9 = "command_9";
	public static final String COMMAND_COMMAND_10 = "command_10";
	public static final String COMMAND_COMMAND_11 = "command_11";
	
	public static final String RCI_NAME = "autocmd";
	
	private static final String COMMENT = "Attribute \"index\" specifies the Python script to be used. Default is 1.";
	
	/**
	 * Class constructor.
	 */
	public AutocmdSettingsGroup() {
		super(RCI_NAME, COMMENT, false, null, null, null);
	}
	
	/**
	 * Class constructor.
	 * @param errors
	 * @param attributes
	 * @param commands
	 */
	public AutocmdSettingsGroup(ArrayList<RCIError> errors, ArrayList<RCIAttribute> attributes, ArrayList<RCICommand> commands) {
		super(RCI_NAME, COMMENT, false, errors, attributes, commands);
	}

	@Override
	protected void initializeModelCommands() {
		
		// *** <command> ***
		addTemplateCommand(new RCICommand(COMMAND_COMMAND, "Python command to be executed", "Complete path of python script " +
				"followed by arguments", true, true, new String[] {".+"}, null));
		
		// Names are built from prefix, underscore and counter, matching the COMMAND_COMMAND_n
		// constants: i = 3 gives command_3, described as 3 Python command to be executed. Together
		// with the plain command this registers 12 templates.
		for (int i = 1; i <= MAX_INDEX; i++) {
			addTemplateCommand(new RCICommand((COMMAND_COMMAND_PREFIX + "_" + i), i + " Python command to be executed", 
					"Complete path of python script " + i + " followed by arguments", true, true, new String[] {".+"}, null));
		}
	}

	@Override
	protected void initializeModelErrors() {
		
	}

	@Override
	protected void initializeModelAttributes() {
		
		// Read as a whole-value match, [1-9] covers 1 to 9 and 1[01] covers 10 and 11, so 12 fits
		// neither. The third argument 1 matches the default named in COMMENT.
		RCIAttribute indexAttribute = new RCIAttribute("index", 
				new String[]{"[1-9]|1[01]"}, "1");
		
		addTemplateAttribute(indexAttribute);
	}
}
