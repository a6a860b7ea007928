/*
 * Describes the device_info RCI group as a fixed template: fourteen commands naming identity and
 * software revision values, with no errors and no attributes. Each string constant is a command
 * name, and initializeModelCommands turns each one into an RCICommand through addTemplateCommand.
 * Both constructors pass the same name, comment and false flag to AbstractRCICommandGroup. Nothing
 * in this class calls the three initializeModel hooks; they are overrides that the superclass side
 * invokes.
 */
package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

public class DeviceInformationGroup extends AbstractRCICommandGroup implements Cloneable {
	
   	/**
   	 * Command names as sent in RCI. Each constant is used exactly once in initializeModelCommands,
   	 * so a new constant must also be registered there or it stays out of the template.
   	 */
   	public static final String COMMAND_MAC = "mac";
   	public static final String COMMAND_PRODUCT = "product";
   	public static final String COMMAND_COMPANY = "company";
   	public static final String COMMAND_VENDOR_ID = "vendorid";
   	public static final String COMMAND_BOOT = "boot";
   	public static final String COMMAND_POST = "post";
   	public static final String COMMAND_FIRMWARE = "firmware";
   	public static final String COMMAND_BOOT_SOFT_REV_STR = "bootsoftrevstr";
   	public static final String COMMAND_POST_SOFT_REV_STR = "postsoftrevstr";
   	public static final String COMMAND_FIRMWARE_SOFT_REV_STR = "firmwaresoftrevstr";
   	public static final String COMMAND_BOOT_SOFT_REV = "bootsoftrev";
   	public static final String COMMAND_POST_SOFT_REV = "postsoftrev";
   	public static final String COMMAND_FIRMWARE_SOFT_REV = "firmwaresoftrev";
   	public static final String COMMAND_FIRMWARE_VERSION = "firmwareversion";
	
	/**
	 * Group name handed to the superclass by both constructors.
	 */
	public static final String RCI_NAME = "device_info";
	
	private static final String COMMENT = "No attributes defined for this group.";
	
	/**
	 * Passes null for the error, attribute and command lists.
	 */
	public DeviceInformationGroup() {
		super(RCI_NAME, COMMENT, false, null, null, null);
	}
	
	/**
	 * Forwards the caller's lists unchanged, with the same name, comment and flag as the
	 * no-argument form.
	 */
	public DeviceInformationGroup(ArrayList<RCIError> errors,
			ArrayList<RCIAttribute> attributes, ArrayList<RCICommand> commands) {
		super(RCI_NAME, COMMENT, false, errors, attributes, commands);
	}

	@Override
	protected void initializeModelCommands() {
	   	addTemplateCommand(new RCICommand(COMMAND_MAC, "MAC Address", "Mac address in the form of aa:bb:cc:dd:ee:ff", true, false, null, null));
	   	addTemplateCommand(new RCICommand(COMMAND_PRODUCT, "Model (aka: Product Name)", "Ex. Acme Module", true, false, null, null));
	   	addTemplateCommand(new RCICommand(COMMAND_COMPANY, "Manufacturer", "Ex. Acme Devices Ltd.", true, false, null, null));
	   	addTemplateCommand(new RCICommand(COMMAND_VENDOR_ID, "Vendor ID", "Ex. 44494749", true, false, null, null));
	   	addTemplateCommand(new RCICommand(COMMAND_BOOT, "BOOT Version", "Ex. Release_82000869_A", true, false, null, null));
	   	addTemplateCommand(new RCICommand(COMMAND_POST, "POST Version", "Ex. Release_82000867_A", true, false, null, null));
	   	addTemplateCommand(new RCICommand(COMMAND_FIRMWARE, "Firmware Version", "Ex. Version 82000869_A 07/31/2003 16:45:34 CD", true, false, null, null));
	   	addTemplateCommand(new RCICommand(COMMAND_BOOT_SOFT_REV_STR, "", "", true, false, null, null));
	   	addTemplateCommand(new RCICommand(COMMAND_POST_SOFT_REV_STR, "", "", true, false, null, null));
	   	addTemplateCommand(new RCICommand(COMMAND_FIRMWARE_SOFT_REV_STR, "", "", true, false, null, null));
	   	addTemplateCommand(new RCICommand(COMMAND_BOOT_SOFT_REV, "", "", true, false, null, null));
	   	addTemplateCommand(new RCICommand(COMMAND_POST_SOFT_REV, "", "", true, false, null, null));
	   	addTemplateCommand(new RCICommand(COMMAND_FIRMWARE_SOFT_REV, "", "", true, false, null, null));
	   	addTemplateCommand(new RCICommand(COMMAND_FIRMWARE_VERSION, "", "", true, false, null, null));
	}

	/**
	 * The group defines no errors and, below, no attributes.
	 */
	@Override
	protected void initializeModelErrors() {
		
	}

	@Override
	protected void initializeModelAttributes() {
		
	}

}
