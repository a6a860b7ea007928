/*
 * Describes the "autoconnect" RCI group as a fixed model: a name, a help comment, a boolean flag
 * and three template lists handed to the parent class. The no-argument constructor passes null
 * lists, while the second constructor forwards lists given by the caller. The overridden
 * initialize hooks add ten commands, fourteen numbered errors and one "index" attribute through
 * the parent's addTemplate methods. Each command pairs a key with a label, help text, two flags
 * and an array of allowed values, which here are either fixed words or regular expressions.
 */
package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

public class AutoconnectSettingGroup extends AbstractRCICommandGroup implements Cloneable {

	// Commands.
	public final static String COMMAND_STATE = "state";
	public final static String COMMAND_CONNECT_TRIGGER = "trigger";
	public final static String COMMAND_CONNECTION_TYPE = "service";
	public final static String COMMAND_DESCRIPTION = "desc";
	public final static String COMMAND_DESTINATION_ADDR = "address";
	public final static String COMMAND_DESTIONATION_PORT = "port";
	public final static String COMMAND_STRIP_PATTERN = "strip_pattern";
	public final static String COMMAND_PATTERN = "pattern";
	public final static String COMMAND_KEEPALIVE = "keepalive";
	public final static String COMMAND_NODELAY = "nodelay";

	// Static data.
	public final static String IP_PATTERN = "(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\\.(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\\.(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\\.(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])";

	public final static String RCI_NAME = "autoconnect";

	private static final String COMMENT = 
			"Attribute \"index\" specifies the serial port. Default is 1.";

	/**
	 * Constructor.
	 */
	public AutoconnectSettingGroup() {
		// Passes false for the flag that BootSettingsGroup sets to true, and null for all three
		// lists.
		super(RCI_NAME, COMMENT, false, null, null, null);
	}

	/**
	 * Constructor.
	 */
	public AutoconnectSettingGroup(ArrayList<RCIError> errors,  ArrayList<RCIAttribute> attributes, 
			ArrayList<RCICommand> commands) {
		super(RCI_NAME, COMMENT, false, errors,  attributes, commands);
	}

	/* (non-Javadoc)
	 * @see com.pelviza.workbench.rci.groups.AbstractRCICommandGroup#initializeModelCommands()
	 */
	@Override
	protected void initializeModelCommands() {
		// Every autoconnect command sets both flags true, and the commands are added in the same
		// order as the constants above.
		this.addTemplateCommand(new RCICommand(COMMAND_STATE,
				"Autoconnect service (enable/disable)", "", 
				true, true, new String[]{"on", "off"}, null));
		this.addTemplateCommand(new RCICommand(COMMAND_CONNECT_TRIGGER,
				"Connect trigger", "", 
				true, true, new String[]{"always", "data", "dsr", "dcd", "string"}, null));
		this.addTemplateCommand(new RCICommand(COMMAND_CONNECTION_TYPE,
				"Connection type", "", 
				true, true, new String[]{"raw", "ssl", "telnet", "rlogin"}, null));
		// ".{0,32}" takes up to 32 characters, so an empty description also fits the pattern.
		this.addTemplateCommand(new RCICommand(COMMAND_DESCRIPTION,
				"Description", "Max 32 characters", 
				true, true, new String[]{".{0,32}"}, null));
		this.addTemplateCommand(new RCICommand(COMMAND_DESTINATION_ADDR,
				"Destination to connect", "Valid IP Address", 
				true, true, new String[]{IP_PATTERN}, null));
		// Port 0 to 65535 is spelled out in branches from the top down: 65535, 65530-65534,
		// 65500-65529, 65000-65499, 60000-64999, 10000-59999, then any one to four digits. For
		// example, 8080 takes the last branch, while 65536 fails every branch.
		this.addTemplateCommand(new RCICommand(COMMAND_DESTIONATION_PORT,
				"Socket on destination to connect to", "0-65535 (TCP Network Port)", 
				true, true, new String[]{"65535|6553[0-4]|655[0-2][0-9]|65[0-4][0-9]{2}|6[0-4][0-9]{3}|[1-5][0-9]{4}|[0-9]{1,4}"}, null));
		this.addTemplateCommand(new RCICommand(COMMAND_STRIP_PATTERN,
				"String connect pattern from data sent", "Not suggested unless trigger = string", 
				true, true, new String[]{"on", "off"}, null));
		this.addTemplateCommand(new RCICommand(COMMAND_PATTERN,
				"Connect when this pattern is detected on the serial port", 
				"Not suggested unless trigger = string. 0-32 characters that may include characters such as \\n, \\r, etc", 
				true, true, new String[]{".{0,32}"}, null));
		this.addTemplateCommand(new RCICommand(COMMAND_KEEPALIVE,
				"TCP keepalive setting", "", 
				true, true, new String[]{"on", "off"}, null));
		this.addTemplateCommand(new RCICommand(COMMAND_NODELAY,
				"TCP nodelay setting", "", 
				true, true, new String[]{"on", "off"}, null));
	}

	/* (non-Javadoc)
	 * @see com.pelviza.workbench.rci.groups.AbstractRCICommandGroup#initializeModelErrors()
	 */
	@Override
	protected void initializeModelErrors() {
		// Codes run 1 to 14 with no gaps. Codes 6 to 14 each name one command's value in the order
		// the commands are added; 12 covers the connect string, and strip_pattern has no separate
		// code.
		this.addTemplateError(new RCIError(1, "Internal error (load failed)"));
		this.addTemplateError(new RCIError(2, "Internal error (save failed)"));
		this.addTemplateError(new RCIError(3, "Insufficient permissions"));
		this.addTemplateError(new RCIError(4, "Field specified does not exist"));
		this.addTemplateError(new RCIError(5, "Read only field"));
		this.addTemplateError(new RCIError(6, "Invalid state"));
		this.addTemplateError(new RCIError(7, "Invalid connect trigger"));
		this.addTemplateError(new RCIError(8, "Invalid connect service"));
		this.addTemplateError(new RCIError(9, "Invalid destination description"));
		this.addTemplateError(new RCIError(10, "Invalid destination address"));
		this.addTemplateError(new RCIError(11, "Invalid destination port"));
		this.addTemplateError(new RCIError(12, "Invalid connect string"));
		this.addTemplateError(new RCIError(13, "Invalid keepalive"));
		this.addTemplateError(new RCIError(14, "Invalid nodelay"));
	}

	/* (non-Javadoc)
	 * @see com.pelviza.workbench.rci.groups.AbstractRCICommandGroup#initializeModelAttributes()
	 */
	@Override
	protected void initializeModelAttributes() {
		// Accepts exactly one digit from 1 to 9, so "0" and "10" fail. The default "1" matches the
		// serial port that COMMENT names.
		RCIAttribute portAttribute = new RCIAttribute("index", 
				new String[]{"[1-9]{1}"}, "1");
		this.addTemplateAttribute(portAttribute);
	}
}
