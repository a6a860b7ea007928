/*
 * Templates the device_registry RCI group: six commands for device features, each restricted by a
 * list of allowed values, with no errors and no attributes. initializeModelCommands turns each
 * constant into an RCICommand through addTemplateCommand. Both constructors pass the same name,
 * comment and false flag to AbstractRCICommandGroup.
 */
package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

public class DeviceRegistryGroup extends AbstractRCICommandGroup implements Cloneable {

	public static final String COMMAND_CELLULAR = "cellular";
	public static final String COMMAND_SERIAL_PORTS = "serial_ports";
	public static final String COMMAND_FILE_SYSTEM_RCI = "file_system_rci";
	public static final String COMMAND_FS_RCI_VERSION = "fs_rci_version";
	public static final String COMMAND_CONNECTWARE = "connectware";
	public static final String COMMAND_PYTHON = "python";
	
	public static final String RCI_NAME = "device_registry";
	
	private static final String COMMENT="This group has not any attribute";

	/**
	 * Passes null for all three lists; the other constructor forwards the caller's lists instead.
	 */
	public DeviceRegistryGroup() {
		super(RCI_NAME, COMMENT, false, null, null, null);
	}

	public DeviceRegistryGroup(ArrayList<RCIError> errors,
			ArrayList<RCIAttribute> attributes, ArrayList<RCICommand> commands) {
		super(RCI_NAME, COMMENT, false, errors, attributes, commands);
	}

	@Override
	protected void initializeModelAttributes() {
		// This group has no attributes
	}

	@Override
	protected void initializeModelCommands() {
		addTemplateCommand(new RCICommand(COMMAND_CELLULAR, "Cellular radio", "", true, false, new String[] {"on", "off"}, null));
		addTemplateCommand(new RCICommand(COMMAND_SERIAL_PORTS, "Number of serial ports", "", true, false, new String[] {"[0-9]{1,6}"}, null));
		addTemplateCommand(new RCICommand(COMMAND_FILE_SYSTEM_RCI, "RCI file system", "", true, false, new String[] {"on", "off"}, null));
		addTemplateCommand(new RCICommand(COMMAND_FS_RCI_VERSION, "RCI file system version", "", true, false, new String[] {"[0-9]{1,6}"}, null));
		addTemplateCommand(new RCICommand(COMMAND_CONNECTWARE, "iDigi", "", true, false, new String[] {"on", "off"}, null));
		addTemplateCommand(new RCICommand(COMMAND_PYTHON, "Python", "", true, false, new String[] {"on", "off"}, null));
	}

	@Override
	protected void initializeModelErrors() {
		
	}

}
