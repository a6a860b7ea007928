package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

/**
 * Rci group: Zigbee radio
 */
public class ZigbeeRadioGroup extends AbstractRCICommandGroup implements Cloneable {
	public static final String COMMAND_AGGREGATION = "aggregation";
	public static final String COMMAND_BROADCAST_HOPS = "broadcast_hops";
	public static final String COMMAND_DISCOVER_TIMEOUT = "discover_timeout";
	/**
	 * encrypt_enable takes a number here, not on/off like the switches in the other groups.
	 */
	public static final String COMMAND_ENCRYPT_ENABLE = "encrypt_enable";
	public static final String COMMAND_ENCRYPT_OPTIONS = "encrypt_options";
	public static final String COMMAND_EXT_PAN_ID = "ext_pan_id";
	/**
	 * initial_pan_id uses the same format as the user password: 0x followed by exactly 32 hex
	 * digits.
	 */
	public static final String COMMAND_INITIAL_PAN_ID = "initial_pan_id";
	public static final String COMMAND_JOIN_TIME = "join_time";
	public static final String COMMAND_LINK_KEY = "link_key";
	public static final String COMMAND_MAX_HOPS = "max_hops";
	public static final String COMMAND_NETWORK_KEY = "network_key";
	public static final String COMMAND_NODE_ID = "node_id";
	public static final String COMMAND_POWER_LEVEL = "power_level";
	public static final String COMMAND_POWER_MODE = "power_mode";
	public static final String COMMAND_SCAN_CHANNELS = "scan_channels";
	public static final String COMMAND_SCAN_DURATION = "scan_duration";
	public static final String COMMAND_SLEEP_COUNT = "sleep_count";
	public static final String COMMAND_SLEEP_PERIOD = "sleep_period";
	public static final String COMMAND_STACK_PROFILE = "stack_profile";


	/**
	 * RCI group name.
	 */
	public static final String RCI_NAME = "radio";

	/**
	 * RCI group comment.
	 */
	private static final String COMMENT = "No attributes defined for this group.";

	/**
	 * This group goes out under the name "radio". It builds with null lists; the three-list
	 * constructor takes the lists from the caller.
	 */
	public ZigbeeRadioGroup() {
		super(RCI_NAME, COMMENT, false, null, null, null);
	}

	public ZigbeeRadioGroup(ArrayList<RCIError> definedErrors, ArrayList<RCIAttribute> definedAttributes, ArrayList<RCICommand> definedCommands){
		super(RCI_NAME,COMMENT, false, definedErrors,definedAttributes, definedCommands);
	}

	/**
	 * Most numeric fields share "[0-9]{1,6}". This means 1 to 6 digits, covering 0 through 999999
	 * with leading zeros allowed, e.g. "007". No field gets a narrower range. initial_pan_id and
	 * scan_channels require 0x and exactly 32 hex digits. Every help string here is empty.
	 */
	@Override
	protected void initializeModelCommands() {
		// <command name="aggregation" description="Aggregation route notification" min="" max="" format="[0-9]{1,6}" />
		addTemplateCommand(new RCICommand(COMMAND_AGGREGATION, "Aggregation route notification", "", true, true,
				new String[]{"[0-9]{1,6}"}, null));
		// <command name="broadcast_hops" description="Broadcast radius" min="" max="" format="[0-9]{1,6}" />
		addTemplateCommand(new RCICommand(COMMAND_BROADCAST_HOPS, "Broadcast radius", "", true, true,
				new String[]{"[0-9]{1,6}"}, null));
		// <command name="discover_timeout" description="Node discovery timeou" min="" max="" format="[0-9]{1,6}" />
		addTemplateCommand(new RCICommand(COMMAND_DISCOVER_TIMEOUT, "Node discovery timeou", "", true, true,
				new String[]{"[0-9]{1,6}"}, null));
		// <command name="encrypt_enable" description="Encryption enable" min="" max="" format="[0-9]{1,6}" />
		addTemplateCommand(new RCICommand(COMMAND_ENCRYPT_ENABLE, "Encryption enable", "", true, true,
				new String[]{"[0-9]{1,6}"}, null));
		// <command name="encrypt_options" description="Encryption options" min="" max="" format="[0-9]{1,6}" />
		addTemplateCommand(new RCICommand(COMMAND_ENCRYPT_OPTIONS, "Encryption options", "", true, true,
				new String[]{"[0-9]{1,6}"}, null));
		// <command name="ext_pan_id" description="Extended PAN identifier" min="" max="" format=".{1,18}" />
		addTemplateCommand(new RCICommand(COMMAND_EXT_PAN_ID, "Extended PAN identifier", "", true, true,
				new String[]{".{1,18}"}, null));
		// <command name="initial_pan_id" description="Initial PAN identifier" min="" max="" format="0x[0-9a-fA-F]{32}" />
		addTemplateCommand(new RCICommand(COMMAND_INITIAL_PAN_ID, "Initial PAN identifier", "", true, true,
				new String[]{"0x[0-9a-fA-F]{32}"}, null));
		// <command name="join_time" description="Node join time" min="" max="" format="[0-9]{1,6}" />
		addTemplateCommand(new RCICommand(COMMAND_JOIN_TIME, "Node join time", "", true, true,
				new String[]{"[0-9]{1,6}"}, null));
		// <command name="link_key" description="Link encryption key" min="" max="" format=".{1,34}" />
		addTemplateCommand(new RCICommand(COMMAND_LINK_KEY, "Link encryption key", "", true, true,
				new String[]{".{1,34}"}, null));
		// <command name="max_hops" description="Maximum hops" min="" max="" format="[0-9]{1,6}" />
		addTemplateCommand(new RCICommand(COMMAND_MAX_HOPS, "Maximum hops", "", true, true,
				new String[]{"[0-9]{1,6}"}, null));
		// <command name="network_key" description="Network encryption key" min="" max="" format=".{1,34}" />
		addTemplateCommand(new RCICommand(COMMAND_NETWORK_KEY, "Network encryption key", "", true, true,
				new String[]{".{1,34}"}, null));
		// <command name="node_id" description="Node identifier" min="" max="" format=".{1,20}" />
		addTemplateCommand(new RCICommand(COMMAND_NODE_ID, "Node identifier", "", true, true,
				new String[]{".{1,20}"}, null));
		// <command name="power_level" description="Transmit power level" min="" max="" format="[0-9]{1,6}" />
		addTemplateCommand(new RCICommand(COMMAND_POWER_LEVEL, "Transmit power level", "", true, true,
				new String[]{"[0-9]{1,6}"}, null));
		// <command name="power_mode" description="Power mode" min="" max="" format="[0-9]{1,6}" />
		addTemplateCommand(new RCICommand(COMMAND_POWER_MODE, "Power mode", "", true, true,
				new String[]{"[0-9]{1,6}"}, null));
		// <command name="scan_channels" description="Scan channels" min="" max="" format="0x[0-9a-fA-F]{32}" />
		addTemplateCommand(new RCICommand(COMMAND_SCAN_CHANNELS, "Scan channels", "", true, true,
				new String[]{"0x[0-9a-fA-F]{32}"}, null));
		// <command name="scan_duration" description="Scan duration" min="" max="" format="[0-9]{1,6}" />
		addTemplateCommand(new RCICommand(COMMAND_SCAN_DURATION, "Scan duration", "", true, true,
				new String[]{"[0-9]{1,6}"}, null));
		// <command name="sleep_count" description="Peripheral sleep count" min="" max="" format="[0-9]{1,6}" />
		addTemplateCommand(new RCICommand(COMMAND_SLEEP_COUNT, "Peripheral sleep count", "", true, true,
				new String[]{"[0-9]{1,6}"}, null));
		// <command name="sleep_period" description="Cyclic sleep period" min="" max="" format="[0-9]{1,6}" />
		addTemplateCommand(new RCICommand(COMMAND_SLEEP_PERIOD, "Cyclic sleep period", "", true, true,
				new String[]{"[0-9]{1,6}"}, null));
		// <command name="stack_profile" description="ZigBee stack profile" min="" max="" format="[0-9]{1,6}" />
		addTemplateCommand(new RCICommand(COMMAND_STACK_PROFILE, "ZigBee stack profile", "", true, true,
				new String[]{"[0-9]{1,6}"}, null));
	}

	/**
	 * Numbering differs from the other groups: 3 is "Field specified does not exist" and 5 is
	 * "Insufficient permissions". A message therefore cannot be looked up by number across groups.
	 */
	@Override
	protected void initializeModelErrors() {
		addTemplateError(new RCIError(1, "Internal error (load failed)"));
		addTemplateError(new RCIError(2, "Internal error (save failed)"));
		addTemplateError(new RCIError(3, "Field specified does not exist"));
		addTemplateError(new RCIError(5, "Insufficient permissions"));
		addTemplateError(new RCIError(6, "Invalid provider"));
	}

	/**
	 * radio takes no attributes, as COMMENT says.
	 */
	@Override
	protected void initializeModelAttributes() {
		// no attributes
	}

}
