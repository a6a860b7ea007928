/*
 * Defines the gpio_alarm group: global mail and service settings plus an alarm command whose index
 * attribute selects one of 32 alarms and whose template children hold that alarm's settings. The
 * templates are registered once, from the base constructor, and the base class later clones them
 * on demand through newCommand and newError. The error table maps device error IDs 1 to 25 to
 * messages, and the group registers no group-level attributes.
 */
package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

public class AlarmsSettingGroup extends AbstractRCICommandGroup implements Cloneable {
	
	// *** Fixed command names ***
	public static final String COMMAND_SMTP_SERVER = "smtp_server";
	public static final String COMMAND_FROM = "from";
	/**
	 * state names both this global service switch and a child of alarm (SUB_COMMAND_STATE); they
	 * do not collide because the children are registered on the alarm template rather than on the
	 * group.
	 */
	public static final String COMMAND_STATE = "state";
	public static final String COMMAND_ALARM = "alarm";
	
	// *** Non-fixed command names ***
	public static final String SUB_COMMAND_STATE = "state";
	public static final String SUB_COMMAND_TRIGGER_ON = "trigger_on_state";
	public static final String SUB_COMMAND_ALARM_INTERVAL = "alarm_interval";
	public static final String SUB_COMMAND_THROTTLE = "alarm_throttle";
	public static final String SUB_COMMAND_GPIO_MONITOR_MASK = "gpio_monitor_mask";
	public static final String SUB_COMMAND_GPIO_STATE_MASK = "gpio_state_mask";
	public static final String SUB_COMMAND_PRIORITY = "priority";
	public static final String SUB_COMMAND_SUBJECT = "subject";
	public static final String SUB_COMMAND_TO = "to";
	public static final String SUB_COMMAND_CC = "cc";
	public static final String SUB_COMMAND_MATCH_STRING = "match_string";
	public static final String SUB_COMMAND_TRIGGER_MODE = "trigger_mode";
	public static final String SUB_COMMAND_ALARM_TYPE = "alarm_type";
	public static final String SUB_COMMAND_SERIAL_PORT = "port";
	
	// Patterns
	public static final String IP_PATTERN = "(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\\.(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\\.(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\\.(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])";
	
	/**
	 * Becomes the group's XML element name through the base constructor.
	 */
	public static final String RCI_NAME = "gpio_alarm";
	
	private static final String COMMENT = "There are 32 configurable alarms which are independently configured as indicated" +
			"by the alarm command.";
	
	/**
	 * Class constructor.
	 */
	public AlarmsSettingGroup() {
		// Null lists make the base class start with empty effective lists; rebootNeeded is false
		// for this group.
		super(RCI_NAME, COMMENT, false, null, null, null);
	}
	
	/**
	 * Class constructor.
	 * @param errors
	 * @param attributes
	 * @param commands
	 */
	public AlarmsSettingGroup(ArrayList<RCIError> errors, ArrayList<RCIAttribute> attributes, ArrayList<RCICommand> commands) {
		super(RCI_NAME, COMMENT, false, errors, attributes, commands);
	}
	
	/**
	 * Each RCICommand receives a name, a label, a help text, two flags passed as true for every
	 * entry here, and either plain choices such as on and off, regular expressions, or null.
	 * IP_PATTERN accepts four dot-separated octets from 0 to 255: 192 matches the first branch,
	 * 249 the second and 255 the third, while 256 fits none when the whole octet must match.
	 */
	@Override
	protected void initializeModelCommands() {
		
		// *** <smtp_server> ***
		addTemplateCommand(new RCICommand(COMMAND_SMTP_SERVER, "SMTP Mail Server used to send email", "Valid ip address",
				true, true, new String[] {IP_PATTERN}, null));
		
		// *** <from> ***
		addTemplateCommand(new RCICommand(COMMAND_FROM, "From: originator of email", "Max 64 characters", 
				true, true, new String[] {".{0,64}"}, null));
		
		// *** <state> ***
		addTemplateCommand(new RCICommand(COMMAND_STATE, "GPIO Alarm Service (enabled/disabled)", 
			"", true, true, new String[] {"on", "off"}, null));
		
		// *** <alarm> ***
		RCICommand alarm = new RCICommand(COMMAND_ALARM, "Alarms 1 to 32", "Use attribute index to specify which alarm 1 to 32.",
				true, true, null, null);
		
		// Read as a whole-value match, the alternatives cover 1 to 32: 7 via [1-9], 19 via
		// [12][0-9] and 32 via 3[0-2], while 0 and 33 fit none.
		RCIAttribute alarmIndex = new RCIAttribute("index", new String[] {"3[0-2]|[12][0-9]|[1-9]"});
		alarm.addAttribute(alarmIndex);
		
		// <alarm> <state>
		alarm.addTemplateChild(new RCICommand(SUB_COMMAND_STATE, "Turns on/off this alarm"
			, "", true, true, new String[] {"on", "off"}, null));
		
		// <alarm> <trigger_on_state>
		alarm.addTemplateChild(new RCICommand(SUB_COMMAND_TRIGGER_ON, "Triger on (transition/state)", 
			"", true, true, new String[] {"on", "off"}, null));
		
		// <alarm> <alarm_interval>
		alarm.addTemplateChild(new RCICommand(SUB_COMMAND_ALARM_INTERVAL, "Alarm Interval Time", "In seconds. "
				+ "If state trigger, then is the interval to wait between sending alarms if trigger state achieved "
				+ "and is constant.", true, true, null, null));
		
		// <alarm> <alarm_throttle>
		alarm.addTemplateChild(new RCICommand(SUB_COMMAND_THROTTLE, "Alarm Throttle Time", "In seconds. "
				+ "Alarms caused by transitions can be sent only once every alarm_throttle.",
				true, true, null, null));
		
		// <alarm> <gpio_monitor_mask>
		alarm.addTemplateChild(new RCICommand(SUB_COMMAND_GPIO_MONITOR_MASK, "GPIO Monitor Mask", "Identifies the GPIO pins" +
			" that will be monitored for this trigger. This is a bit mask field, with the least significant 5 bits " +
			"representing the GPIO lines. GPIO pin 1 is the least significant bit. The rest of the mask must be " +
			"set to zero. Value must be a 4 byte hex max. Ex: 0x00000000", true, true, new String[] {"0x[0-9a-fA-F]{1,8}"}, null));
		
		// <alarm> <gpio_state_mask>
		alarm.addTemplateChild(new RCICommand(SUB_COMMAND_GPIO_STATE_MASK, "GPIO Monitor Mask", "Identifies the " +
			"GPIO state (asserted/unasserted) to trigger on. This is a bit mask field, and the " +
			"state bits correspond to the monitor mask. " +
			"Value must be a 4 byte hex max. Ex: 0x00000000", true, true, new String[] {"0x[0-9a-fA-F]{1,8}"}, null));

		// <alarm> <priority>
		alarm.addTemplateChild(new RCICommand(SUB_COMMAND_PRIORITY, "Priority", 
			"", true, true, new String[] {"normal", "high"}, null));
		
		// <alarm> <subject>
		alarm.addTemplateChild(new RCICommand(SUB_COMMAND_SUBJECT, "Subject in email", "", 
			true, true, null, null));

		// <alarm> <to>
		alarm.addTemplateChild(new RCICommand(SUB_COMMAND_TO, "To: in email", "Max 64 characters.", 
			true, true, new String[] {".{0,64}"}, null));

		// <alarm> <cc>
		alarm.addTemplateChild(new RCICommand(SUB_COMMAND_CC, "Cc: in email", "Max 64 characters.", 
			true, true, new String[] {".{0,64}"}, null));
		
		// <alarm> <match_string>
		alarm.addTemplateChild(new RCICommand(SUB_COMMAND_MATCH_STRING, "Serial data match string", 
			"Valid when \"trigger_mode\" is \"pattern_match\"", true, true, null, null));

		// <alarm> <trigger_mode>
		alarm.addTemplateChild(new RCICommand(SUB_COMMAND_TRIGGER_MODE, "Trigger on GPIO line or serial pattern match", 
			"", true, true, new String[] {"gpio", "pattern_match"}, null));
		
		// <alarm> <alarm_type>
		alarm.addTemplateChild(new RCICommand(SUB_COMMAND_ALARM_TYPE, "Type of alarm to generate", 
			"", true, true, new String[] {"email", "snmptrap", "all"}, null));

		// <alarm> <port>
		alarm.addTemplateChild(new RCICommand(SUB_COMMAND_SERIAL_PORT, "Serial port to match strings", "Valid for multi-port devices only. Specify port index."
				, true, true, new String[] {"[1-9]"}, null));

		// The alarm template is registered only after all its children are attached. Both mask
		// children take 0x followed by one to eight hex digits, so at most four bytes: 0x1F
		// passes, while 0x123456789 has nine digits and fails under a whole match. Per the
		// monitor-mask help, the five low bits select GPIO pins 1 to 5, so 0x1F watches all five.
		addTemplateCommand(alarm);
		
	}

	/**
	 * The IDs 1 to 25 are unique, which getTemplateError and newError rely on because they return
	 * the first entry with a given ID; a new device error needs the next free number.
	 */
	@Override
	protected void initializeModelErrors() {
		
		addTemplateError(new RCIError(1, "Internal error (load failed)"));
		addTemplateError(new RCIError(2, "Internal error (save failed)"));
		addTemplateError(new RCIError(3, "Insufficient permissions"));
		addTemplateError(new RCIError(4, "Field specified does not exist"));
		addTemplateError(new RCIError(5, "Invalid alarm index"));
		addTemplateError(new RCIError(6, "Invalid global alarm state"));
		addTemplateError(new RCIError(7, "Recipient too long"));
		addTemplateError(new RCIError(8, "Invalid recipient"));
		addTemplateError(new RCIError(9, "CC too long"));
		addTemplateError(new RCIError(10, "Invalid CC"));
		addTemplateError(new RCIError(11, "Sender too long"));
		addTemplateError(new RCIError(12, "Invalid sender"));
		addTemplateError(new RCIError(13, "Subject too long"));
		addTemplateError(new RCIError(14, "Invalid subject"));
		addTemplateError(new RCIError(15, "Invalid priority"));
		addTemplateError(new RCIError(16, "Invalid smtp address"));
		addTemplateError(new RCIError(17, "Invalid alarm interval"));
		addTemplateError(new RCIError(18, "Invalid throttle interval"));
		addTemplateError(new RCIError(19, "Invalid monitor mask"));
		addTemplateError(new RCIError(20, "Invalid state mask"));
		addTemplateError(new RCIError(21, "Invalid match string"));
		addTemplateError(new RCIError(22, "Match string too long"));
		addTemplateError(new RCIError(23, "Invalid trigger mode"));
		addTemplateError(new RCIError(24, "Invalid serial port for serial pattern matching (valid on multi-port devices only)"));
		addTemplateError(new RCIError(25, "Invalid alarm type"));
	}

	/**
	 * No template attributes are registered, so templateAttributes stays null and newAttribute
	 * returns null for every name; the alarm index lives on the alarm command instead.
	 */
	@Override
	protected void initializeModelAttributes() {
		
	}
}
