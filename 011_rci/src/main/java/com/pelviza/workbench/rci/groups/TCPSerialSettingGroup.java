package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

/**
 * Rci group: TCPSerialSettings
 */
public class TCPSerialSettingGroup extends AbstractRCICommandGroup implements Cloneable {
	// `tcp_serial` command group constants
    public static final String COMMAND_SOCKETID_STATE = "socketid_state"; // Send socket ID
    /**
     * The wire names socketid_state and socketid_string are also used by udp_serial. Command names
     * only need to be unique within one group.
     */
    public static final String COMMAND_SOCKET_ID = "socketid_string";     // Socket ID to send
    public static final String COMMAND_HANGUP_DCD = "hangup_dcd";         // Drop on DCD   
    public static final String COMMAND_HANGUP_DSR = "hangup_dsr";         // Drop on DSR
    /**
     * idle_timeout is in milliseconds, from 0 to 65535, so the longest idle drop is about 65.5
     * seconds.
     */
    public static final String COMMAND_IDLE_TIMEOUT = "idle_timeout";     // Drop on timeout
    
    // Forwarding constants
    public static final String COMMAND_FWD_BUFFERED = "fwd_buffered";
    /**
     * fwd_count is a byte count from 0 to 65535. The count in udp_serial stops at 4096.
     */
    public static final String COMMAND_FWD_COUNT = "fwd_count";
    public static final String COMMAND_FWD_TRIGGER_ON_TIMEOUT = "fwd_trigger_on_timeout";
    /**
     * fwd_timeout uses the same millisecond range of 0 to 65535 as idle_timeout.
     */
    public static final String COMMAND_FWD_TIMEOUT = "fwd_timeout";
    public static final String COMMAND_FWD_TRIGGER_ON_PATTERN = "fwd_trigger_on_pattern";
    /**
     * fwd_pattern needs 1 to 16 characters, so an empty value fails. The pattern in udp_serial
     * accepts an empty value.
     */
    public static final String COMMAND_FWD_PATTERN = "fwd_pattern";
    public static final String COMMAND_FWD_STRIP_PATTERN = "fwd_strip_pattern";
    
    /**
     * RCI group name.
     */
    public static final String RCI_NAME = "tcp_serial";

    /**
     * RCI group comment.
     */
    private static final String COMMENT = "No attributes defined for this group.";

    /**
     * Builds the group with null error, attribute and command lists. The other constructor takes
     * these lists from the caller. Both pass the fixed group name and comment.
     */
    public TCPSerialSettingGroup() {
        super(RCI_NAME, COMMENT, false, null, null, null);
    }

    public TCPSerialSettingGroup(ArrayList<RCIError> definedErrors, ArrayList<RCIAttribute> definedAttributes, ArrayList<RCICommand> definedCommands){
        super(RCI_NAME,COMMENT, false, definedErrors,definedAttributes, definedCommands);
    }

    /**
     * Each entry in a format array is one allowed alternative, so "on|off" from the descriptor
     * becomes two entries. The 0 to 65535 pattern splits the range by leading digits: 65535,
     * 65530-65534, 65500-65529, 65000-65499, 60000-64999, 10000-59999 and 0-9999. So "70000"
     * fails, while "0100" fits the last branch. socketid_string accepts an empty string.
     */
    @Override
    protected void initializeModelCommands() {    	
    	//<command name="socketid_state"  description="Send socket ID" min="" max="" format="on|off"/>
    	addTemplateCommand(new RCICommand(COMMAND_SOCKETID_STATE, "Send socket ID", "", true, true,
                new String[]{"on", "off"}, null));
    	//<command name="socketid_string" description="Socket ID to send" min="0" max="256" format=".{0,256}"/>
    	addTemplateCommand(new RCICommand(COMMAND_SOCKET_ID, "Socket ID to send", "0-256 characters", true, true,
                new String[]{".{0,256}"}, null));
    	// <command name="hangup_dcd" description="Drop TCP connection when DCD goes low" min="" max="" format="on|off"/>
    	addTemplateCommand(new RCICommand(COMMAND_HANGUP_DCD, "Drop TCP connection when DCD goes low", "", true, true,
                new String[]{"on", "off"}, null));
    	// <command name="hangup_dsr" description="Drop TCP connection when DSR goes low" min="" max="" format="on|off"/>
    	addTemplateCommand(new RCICommand(COMMAND_HANGUP_DSR, "Drop TCP connection when DSR goes low", "", true, true,
                new String[]{"on", "off"}, null));
    	// <command name="idle_timeout" description="Drop TCP connection on timeout" min="0" max="65535" uom="ms" format="65535|6553[0-4]|655[0-2][0-9]|65[0-4][0-9]{2}|6[0-4][0-9]{3}|[1-5][0-9]{4}|[0-9]{1,4}"/>
    	addTemplateCommand(new RCICommand(COMMAND_IDLE_TIMEOUT, "Drop TCP connection on timeout.", "0-65535 in milliseconds", true, true,
                new String[]{"65535|6553[0-4]|655[0-2][0-9]|65[0-4][0-9]{2}|6[0-4][0-9]{3}|[1-5][0-9]{4}|[0-9]{1,4}"}, null));
    	
    	// <command name="fwd_buffered" description="Forward Serial Data" min="" max="" format="on|off"/>
    	addTemplateCommand(new RCICommand(COMMAND_FWD_BUFFERED, "Forward Serial Data", "", true, true,
                new String[]{"on", "off"}, null));
    	// <command name="fwd_count" description="Forward on Bytes" min="0" max="65535" uom="Bytes" format="65535|6553[0-4]|655[0-2][0-9]|65[0-4][0-9]{2}|6[0-4][0-9]{3}|[1-5][0-9]{4}|[0-9]{1,4}"/>
    	addTemplateCommand(new RCICommand(COMMAND_FWD_COUNT, "Forward on Bytes.", "0-65535 in bytes", true, true,
                new String[]{"65535|6553[0-4]|655[0-2][0-9]|65[0-4][0-9]{2}|6[0-4][0-9]{3}|[1-5][0-9]{4}|[0-9]{1,4}"}, null));
    	// <command name="fwd_trigger_on_timeout" description="Forward on Timeout" min="" max="" format="on|off"/>
    	addTemplateCommand(new RCICommand(COMMAND_FWD_TRIGGER_ON_TIMEOUT, "Forward on Timeout", "", true, true,
                new String[]{"on", "off"}, null));
    	// <command name="fwd_timeout" description="Forwarding Timeout" min="0" max="65535" uom="ms" format="65535|6553[0-4]|655[0-2][0-9]|65[0-4][0-9]{2}|6[0-4][0-9]{3}|[1-5][0-9]{4}|[0-9]{1,4}"/>
        addTemplateCommand(new RCICommand(COMMAND_FWD_TIMEOUT, "Forwarding Timeout.", "0-65535 in milliseconds", true, true,
                new String[]{"65535|6553[0-4]|655[0-2][0-9]|65[0-4][0-9]{2}|6[0-4][0-9]{3}|[1-5][0-9]{4}|[0-9]{1,4}"}, null));
    	// <command name="fwd_trigger_on_pattern" description="Forward on Pattern" min="" max="" format="on|off"/>
    	addTemplateCommand(new RCICommand(COMMAND_FWD_TRIGGER_ON_PATTERN, "Forward on Pattern", "", true, true,
                new String[]{"on", "off"}, null));
    	// <command name="fwd_pattern" description="Forwarding Pattern" min="1" max="16" format=".{1,16}"/>
    	addTemplateCommand(new RCICommand(COMMAND_FWD_PATTERN, "Forwarding Pattern", "1-16 characters", true, true,
                new String[]{".{1,16}"}, null));
    	// <command name="fwd_strip_pattern" description="Strip Pattern" min="" max="" format="on|off"/>
    	addTemplateCommand(new RCICommand(COMMAND_FWD_STRIP_PATTERN, "Strip Pattern", "", true, true,
                new String[]{"on", "off"}, null));
    }

    /**
     * Each number stays paired with its message. A number can mean something else in another
     * group: 5 is "Invalid state" here but "Field is read only" in udp_serial.
     */
    @Override
    protected void initializeModelErrors() {
        addTemplateError(new RCIError(1, "Internal error (load failed)"));
        addTemplateError(new RCIError(2, "Internal error (save failed)"));
        addTemplateError(new RCIError(3, "Insufficient permissions"));
        addTemplateError(new RCIError(4, "Field specified does not exist"));
        addTemplateError(new RCIError(5, "Invalid state"));
        addTemplateError(new RCIError(6, "Invalid socket ID"));
        addTemplateError(new RCIError(7, "Invalid timeout"));
        addTemplateError(new RCIError(8, "Invalid forward buffer"));
        addTemplateError(new RCIError(9, "Invalid forward count"));
        addTemplateError(new RCIError(10, "Invalid trigger on timeout"));
        addTemplateError(new RCIError(11, "Invalid forward timeout"));
        addTemplateError(new RCIError(12, "Invalid trigger on pattern"));
        addTemplateError(new RCIError(13, "Invalid pattern lenght"));
        addTemplateError(new RCIError(14, "Invalid strip pattern"));
        addTemplateError(new RCIError(15, "Invalid pattern"));
    }

    /**
     * tcp_serial takes no attributes, as COMMENT says.
     */
    @Override
    protected void initializeModelAttributes() {
        // no attributes
    }
    
}
