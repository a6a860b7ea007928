/*
 * Templates the devicesecurity RCI group: seven commands for server authentication, encryption
 * schemes and key material, eleven numbered errors and no attributes. initializeModelCommands
 * registers one RCICommand per constant, and initializeModelErrors registers one RCIError per
 * number. Both constructors pass the same name, comment and false flag to AbstractRCICommandGroup.
 * Unlike device_info, every command here passes the flag pair true, true.
 */
package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

public class DeviceSecuritySettingGroup extends AbstractRCICommandGroup implements Cloneable {

    public static final String COMMAND_IDENTITY_VERIFICATION_FORM = "identityVerificationForm";
    public static final String COMMAND_DISCOVERY_CODING_SCHEME = "discoveryCodingScheme";
    public static final String COMMAND_MESSAGE_PASSING_SCHEME = "messagePassingScheme";
    public static final String COMMAND_CLIENT_KEY_SIZE = "clientKeySize";
    public static final String COMMAND_KEY_ENCRYPTING_KEY = "keyEncryptingKey";
    public static final String COMMAND_KEY_GENERATING_KEY = "keyGeneratingKey";
    public static final String COMMAND_KEY_SEED = "keySeed";

    public static final String RCI_NAME = "devicesecurity";
	private static final String COMMENT = "Valid only if MicroClient supported. No attributes defined for this group.";


    /**
     * Passes null for the error, attribute and command lists.
     */
    public DeviceSecuritySettingGroup() {
		super(RCI_NAME, COMMENT, false, null, null, null);
	}

	/**
	 * Forwards the caller's lists unchanged.
	 */
	public DeviceSecuritySettingGroup(ArrayList<RCIError> errors,
			ArrayList<RCIAttribute> attributes, ArrayList<RCICommand> commands) {
		super(RCI_NAME, COMMENT, false, errors, attributes, commands);
	}

	@Override
	protected void initializeModelAttributes() {
		// Group doesn't have any attributes
	}

	@Override
	protected void initializeModelCommands() {
		addTemplateCommand(new RCICommand(COMMAND_IDENTITY_VERIFICATION_FORM, "Type of server authentication", "", true, true, new String[] {"simple", "crypto"}, null));
        addTemplateCommand(new RCICommand(COMMAND_DISCOVERY_CODING_SCHEME, "Encryption methods used during discovery", "", true, true, new String[] {"noneNone", "aesMd5", "noneMd5"}, null));
        addTemplateCommand(new RCICommand(COMMAND_MESSAGE_PASSING_SCHEME, "Encryption methods used during message passing", "", true, true, new String[] {"noneNone", "aesMd5", "noneMd5"}, null));
        addTemplateCommand(new RCICommand(COMMAND_CLIENT_KEY_SIZE, "Key size for AES encryption", "", true, true, new String[] {"default", "128Bit", "192Bit", "256Bit"}, null));
        addTemplateCommand(new RCICommand(COMMAND_KEY_ENCRYPTING_KEY, "Key encrypting key", "64 hexadecimal digits preceded by 0x", true, true, new String[] {"0x[0-9a-fA-F]{64}"}, null));
        addTemplateCommand(new RCICommand(COMMAND_KEY_GENERATING_KEY, "Key generating key", "64 hexadecimal digits preceded by 0x", true, true, new String[] {"0x[0-9a-fA-F]{64}"}, null));
        addTemplateCommand(new RCICommand(COMMAND_KEY_SEED, "Key seed", "32 hexadecimal digits preceded by 0x", true, true, new String[] {"0x[0-9a-fA-F]{32}"}, null));
	}

	@Override
	protected void initializeModelErrors() {
	    addTemplateError(new RCIError(1, "Internal error (load failed)"));
	    addTemplateError(new RCIError(2, "Internal error (save failed)"));
	    addTemplateError(new RCIError(3, "Field specified does not exist"));
	    addTemplateError(new RCIError(4, "Invalid Identity Verification form"));
	    addTemplateError(new RCIError(5, "Invalid discovery coding scheme"));
	    addTemplateError(new RCIError(6, "Invalid message passing scheme"));
	    addTemplateError(new RCIError(7, "Invalid client key size"));
	    addTemplateError(new RCIError(8, "Invalid key encrypting key"));
	    addTemplateError(new RCIError(9, "Invalid key generation key"));
	    addTemplateError(new RCIError(10, "Invalid key seed"));
	    addTemplateError(new RCIError(11, "Insufficient Permissions"));
	}

}
