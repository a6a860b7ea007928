/*
 * Templates the forwarding RCI group: a single state command, five numbered errors and no
 * attributes. Both constructors pass the same name, comment and false flag to
 * AbstractRCICommandGroup.
 */
package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

public class ForwardingSettingGroup extends AbstractRCICommandGroup implements Cloneable {

	public static final String COMMAND_STATE = "state";

	public static final String RCI_NAME = "forwarding";
	private static final String COMMENT = "No attributes ssdefined for this group.";

	public ForwardingSettingGroup() {
		super(RCI_NAME, COMMENT, false, null, null, null);
	}

	public ForwardingSettingGroup(ArrayList<RCIError> errors,
			ArrayList<RCIAttribute> attributes, ArrayList<RCICommand> commands) {
		super(RCI_NAME, COMMENT, false, errors, attributes, commands);
	}

	@Override
	protected void initializeModelCommands() {
		// state accepts exactly one of three words: disabled, passive or active.
		addTemplateCommand(new RCICommand(COMMAND_STATE, "Forwarding state", "", true, true, new String[] {"disabled", "passive", "active"}, null));
	}
	
	@Override
	protected void initializeModelErrors() {
	    addTemplateError(new RCIError(1, "Internal error (load failed)"));
	    addTemplateError(new RCIError(2, "Internal error (save failed)"));
	    addTemplateError(new RCIError(3, "Field specified does not exist"));
	    addTemplateError(new RCIError(5, "Invalid state"));
	    addTemplateError(new RCIError(6, "Insufficient permissions"));
	}

	@Override
	protected void initializeModelAttributes() {

	}

}
