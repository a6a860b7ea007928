package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

/**
 * This class represents the zigbee_state group.
 * 
 * <p>Extends {@link AbstractRCICommandGroup} to model the <b>zigbee_state</b> group.</p>
 */
public class ZigbeeStateGroup extends AbstractRCICommandGroup implements Cloneable {

	/*********************** COMMANDS ******************************/
	public static final String COMMAND_GATEWAY_ADDR = "gateway_addr";
	public static final String COMMAND_FIRMWARE_VERSION = "firmware_version";
	/*********************** COMMANDS ******************************/

	public static final String RCI_NAME = "zigbee_state";
	/**
	 * Reported as this group's comment text, which matches initializeModelAttributes adding
	 * nothing.
	 */
	private static final String COMMENT = "No attributes defined for this group.";

	/**
	 * Complete class constructor.
	 * 
	 * <p>Populates the group with all its commands, attributes and errors.</p>
	 * 
	 * @param errors - The list containing all possible {@link RCIError} for the group.
	 * @param attributes - The list containing all possible {@link RCIAttribute} for the group.
	 * @param commands - The list containing all possible group's {@link RCICommand}.
	 */
	public ZigbeeStateGroup(ArrayList<RCIError> errors, ArrayList<RCIAttribute> attributes, ArrayList<RCICommand> commands) {
		super(RCI_NAME, COMMENT, false, errors, attributes, commands);
	}

	/**
	 * Constructor.
	 * 
	 * <p>Creates the group without initial errors, attributes or commands.</p>
	 */
	public ZigbeeStateGroup() {
		// Passes null for all three lists; AbstractRCICommandGroup decides how null lists are
		// handled.
		super(RCI_NAME, COMMENT, false, null, null, null);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.workbench.rci.groups.AbstractRCICommandGroup#initializeModelCommands()
	 */
	@Override
	protected void initializeModelCommands() {
		// The template commands are registered in this order, gateway_addr first and then
		// firmware_version, with identical flags.
		addTemplateCommand(new RCICommand(COMMAND_GATEWAY_ADDR,
				"XBee extended address", "", true, false, 
				null, null));
		addTemplateCommand(new RCICommand(COMMAND_FIRMWARE_VERSION,
				"Firmware version", "", true, false, 
				null, null));
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.workbench.rci.groups.AbstractRCICommandGroup#initializeModelAttributes()
	 */
	@Override
	protected void initializeModelAttributes() {
		/* This group has no attributes. */
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.workbench.rci.groups.AbstractRCICommandGroup#initializeModelErrors()
	 */
	@Override
	protected void initializeModelErrors() {
		// The error codes are 1, 2, 3, 5 and 6; no template in this group carries code 4.
		addTemplateError(new RCIError(1, "Internal error (load failed)"));
		addTemplateError(new RCIError(2, "Internal error (save failed)"));
		addTemplateError(new RCIError(3, "Field specified does not exist"));
		addTemplateError(new RCIError(5, "Insufficient permissions"));
		addTemplateError(new RCIError(6, "Invalid provider"));
	}
}
