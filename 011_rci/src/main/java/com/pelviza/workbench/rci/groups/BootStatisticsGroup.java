/*
 * Models the "boot_stats" RCI group, a report of boot-time network state: whether each IP
 * assignment method is on, the addresses in effect and the Ethernet link. Every command is added
 * with its second flag false, where the boot settings group sets it true, and the group adds no
 * errors or attributes. Most command keys reuse spellings from BootSettingsGroup, plus rarp and
 * arping, but they are declared here as separate constants.
 */
package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

public class BootStatisticsGroup extends AbstractRCICommandGroup implements Cloneable {

	// Commands.
	public final static String COMMAND_DHCP = "dhcp";
	public final static String COMMAND_IP = "ip";
	public final static String COMMAND_SUBNET = "subnet";
	public final static String COMMAND_GATEWAY = "gateway";
	public final static String COMMAND_AUTO_IP = "autoip";
	public final static String COMMAND_RARP = "rarp";
	public final static String COMMAND_ARP_PING = "arping";
	public final static String COMMAND_STATIC_IP = "static";

	public final static String COMMAND_ETH_SPEED = "eth_speed";
	public final static String COMMAND_ETH_DUPLEX= "eth_duplex";

	// Static data.
	public final static String RCI_NAME = "boot_stats";

	private static final String COMMENT = 
			"No attributes defined for this group.";

	/**
	 * Constructor.
	 */
	public BootStatisticsGroup() {
		// Passes false for the third argument and null for all three lists, like
		// AutoconnectSettingGroup.
		super(RCI_NAME, COMMENT, false, null, null, null);
	}

	/**
	 * Constructor.
	 */
	public BootStatisticsGroup(ArrayList<RCIError> errors, ArrayList<RCIAttribute> attributes, 
			ArrayList<RCICommand> commands) {
		super(RCI_NAME, COMMENT, false, errors, attributes, commands);
	}

	/* (non-Javadoc)
	 * @see com.pelviza.workbench.rci.groups.AbstractRCICommandGroup#initializeModelCommands()
	 */
	@Override
	protected void initializeModelCommands() {
		// The on/off values are written inline here rather than taken from BootSettingsGroup.ON
		// and OFF.
		this.addTemplateCommand(new RCICommand(COMMAND_DHCP,
				"DHCP (enabled/disabled)", "", 
				true, false, new String[]{"on", "off"}, null));
		// Unlike the matching boot settings commands, ip, subnet and gateway carry a null
		// allowed-value array, so no IP_PATTERN is attached.
		this.addTemplateCommand(new RCICommand(COMMAND_IP,
				"IP Address", "", 
				true, false, null, null));
		this.addTemplateCommand(new RCICommand(COMMAND_SUBNET,
				"Subnet Mask", "", 
				true, false, null, null));
		this.addTemplateCommand(new RCICommand(COMMAND_GATEWAY,
				"Default Gateway", "", 
				true, false, null, null));
		this.addTemplateCommand(new RCICommand(COMMAND_AUTO_IP,
				"Auto IP (enabled/disabled)", "", 
				true, false, new String[]{"on", "off"}, null));
		this.addTemplateCommand(new RCICommand(COMMAND_RARP,
				"RARP (enabled, disabled)", "", 
				true, false, new String[]{"on", "off"}, null));
		this.addTemplateCommand(new RCICommand(COMMAND_ARP_PING,
				"ARP PING (enabled/disabled)", "", 
				true, false, new String[]{"on", "off"}, null));
		this.addTemplateCommand(new RCICommand(COMMAND_STATIC_IP,
				"Static IP Address (enabled/disabled)", "", 
				true, false, new String[]{"on", "off"}, null));
		this.addTemplateCommand(new RCICommand(COMMAND_ETH_SPEED,
				"Ethernet speed", "", 
				true, false, new String[]{"auto", "10", "100"}, null));
		// The values are the same three words as in BootSettingsGroup's eth_duplex, listed in a
		// different order.
		this.addTemplateCommand(new RCICommand(COMMAND_ETH_DUPLEX,
				"Ethernet duplex", "", 
				true, false, new String[]{"half", "auto", "full"}, null));
	}

	/* (non-Javadoc)
	 * @see com.pelviza.workbench.rci.groups.AbstractRCICommandGroup#initializeModelErrors()
	 */
	@Override
	protected void initializeModelErrors() {
		// no error for this group.
	}

	/* (non-Javadoc)
	 * @see com.pelviza.workbench.rci.groups.AbstractRCICommandGroup#initializeModelAttributes()
	 */
	@Override
	protected void initializeModelAttributes() {
		// no attributes for this group.
	}
}
