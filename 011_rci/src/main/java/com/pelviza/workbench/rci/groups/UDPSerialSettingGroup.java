/*
 * Describes the udp_serial configuration group as templates. String constants name each command,
 * and initializeModelCommands registers the top-level commands with their allowed value formats,
 * plus one nested dest command that carries an index attribute and four child commands.
 * initializeModelErrors registers numbered error texts, and initializeModelAttributes registers
 * the group-level index attribute. Both constructors hand the fixed group name and comment to
 * AbstractRCICommandGroup; the no-argument one passes null lists, and the other passes lists
 * supplied by the caller. Allowed values are written as regular expressions or literal word lists
 * in String arrays, so changing a range means editing those patterns.
 */
package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

/**
 * Rci group: UDPSerialSettings
 */
public class UDPSerialSettingGroup extends AbstractRCICommandGroup implements Cloneable {
    /**
     * The same "state" string is reused by SUB_COMMAND_STATE; the two are told apart only by where
     * they are registered, one at the top level and the other as a child of dest.
     */
    public static final String COMMAND_STATE = "state";                     // UDP client service (enable/disable)
    
    /**
     * Both of these are on|off switches; the pattern text they act on is set separately through
     * COMMAND_TRIGGER_PATTERN.
     */
    public static final String COMMAND_TRIGGER_ON_PATTERN = "trigger_on_pattern"; 
    public static final String COMMAND_STRIP_PATTERN = "strip_pattern";
    
    /**
     * trigger_on_timeout is an on|off switch, while timeout holds the value in milliseconds,
     * limited to 0 to 65535 by its pattern.
     */
    public static final String COMMAND_TRIGGER_ON_TIMEOUT = "trigger_on_timeout";
    public static final String COMMAND_TIMEOUT = "timeout";
    
    /**
     * count is limited to 0 to 4096 bytes by its pattern. Matched as a whole value, 4095 takes
     * 409[0-5], 2500 takes [1-3][0-9]{3}, and 4097 fits no branch.
     */
    public static final String COMMAND_COUNT = "count";
    
    public static final String COMMAND_TRIGGER_PATTERN = "pattern";
    
    /**
     * These reuse the wire names socketid_state and socketid_string that the tcp_serial group also
     * uses, but here the socket text is limited to 0 to 32 characters.
     */
    public static final String COMMAND_INCLUDE_SOCKET_ID = "socketid_state";
    public static final String COMMAND_SOCKET_TEXT = "socketid_string";
    
    public static final String COMMAND_CLOSE_TIME = "closetime";         // Close Time
    // UDP Destination
    public static final String COMMAND_UDP_DESTINATION = "dest";        
    /**
     * These names are registered only as children of dest, so they apply inside an indexed dest
     * element and not at the top level of the group.
     */
    public static final String SUB_COMMAND_STATE = "state";
    public static final String SUB_COMMAND_ADDRESS = "address";
    public static final String SUB_COMMAND_PORT = "port";
    public static final String SUB_COMMAND_DESCRIPTION = "desc";
    
    // IPv4 address pattern
    public static final String IP_PATTERN = 
      "(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\\." +
      "(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\\." +
      "(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\\." +
      "(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])";
    
    /**
     * RCI group name.
     */
    public static final String RCI_NAME = "udp_serial";

    /**
     * RCI group comment.
     */
    private static final String COMMENT = "Attribute  \"index\" specifies the serial port. Default is 1. " +
    		"There may be up to 10 UDP destnations.";

    /**
     * Passes null for the error, attribute and command lists to the superclass.
     */
    public UDPSerialSettingGroup() {
        super(RCI_NAME, COMMENT, false, null, null, null);
    }

    /**
     * Forwards the caller's lists unchanged, together with the same fixed name and comment as the
     * no-argument constructor.
     */
    public UDPSerialSettingGroup(ArrayList<RCIError> definedErrors, ArrayList<RCIAttribute> definedAttributes, ArrayList<RCICommand> definedCommands){
        super(RCI_NAME,COMMENT, false, definedErrors,definedAttributes, definedCommands);
    }

    /**
     * Registers each top-level command with a format array: two-entry arrays such as {"on","off"}
     * list literal values, and single entries are regular expressions. The numeric pattern used by
     * timeout and closetime spells out 0 to 65535 branch by branch; matched as a whole value,
     * 40000 takes [1-5][0-9]{4}, 65529 takes 655[0-2][0-9], and 65536 fits no branch. The dest
     * command is built last with a null format array, so it carries no value of its own, only its
     * index attribute and child commands.
     */
    @Override
    protected void initializeModelCommands() {    	
    	// <command name="state" description="UDP client service (enable/disable)" min="" max="" format="on|off"/>
    	addTemplateCommand(new RCICommand(COMMAND_STATE, "UDP client service (enable/disable)", "", true, true,
                new String[]{"on", "off"}, null));
    	// <command name="trigger_on_pattern" description="Send when pattern matched" min="" max="" format="on|off"/>
    	addTemplateCommand(new RCICommand(COMMAND_TRIGGER_ON_PATTERN, "Send when pattern matched", "", true, true,
                new String[]{"on", "off"}, null));
    	// <command name="strip_pattern" description="Strip pattern string before sending" min="" max="" format="on|off"/>
    	addTemplateCommand(new RCICommand(COMMAND_STRIP_PATTERN, "Strip pattern string before sending", "", true, true,
                new String[]{"on", "off"}, null));
    	// <command name="trigger_on_timeout" description="Send after idle timeout" min="" max="" format="on|off"/>
    	addTemplateCommand(new RCICommand(COMMAND_TRIGGER_ON_TIMEOUT, "Send after idle timeout", "", true, true,
                new String[]{"on", "off"}, null));
    	// <command name="timeout" description="Idle timeout" min="0" max="65535" uom="ms" format="65535|6553[0-4]|655[0-2][0-9]|65[0-4][0-9]{2}|6[0-4][0-9]{3}|[1-5][0-9]{4}|[0-9]{1,4}"/>
    	addTemplateCommand(new RCICommand(COMMAND_TIMEOUT, "Idle timeout", "0-65535 in milliseconds", true, true,
                new String[]{"65535|6553[0-4]|655[0-2][0-9]|65[0-4][0-9]{2}|6[0-4][0-9]{3}|[1-5][0-9]{4}|[0-9]{1,4}"}, null));
    	// <command name="count" description="Send data threshold" min="0" max="4096" uom="bytes" format="4096|409[0-5]|40[0-8][0-9]|[1-3][0-9]{3}|[0-9]{1,3}"/>
        addTemplateCommand(new RCICommand(COMMAND_COUNT, "Send data threshold", "0-4096 (in bytes)", true, true,
                new String[]{"4096|409[0-5]|40[0-8][0-9]|[1-3][0-9]{3}|[0-9]{1,3}"}, null));
        // <command name="pattern" description="Trigger pattern" min="" max="16" format=".{0,16}"/>
        addTemplateCommand(new RCICommand(COMMAND_TRIGGER_PATTERN, "Trigger pattern", "Max 16 characters", true, true,
                new String[]{".{0,16}"}, null));
        // <command name="socketid_state" description="Include socket id on send" min="" max="" format="on|off"/>
        addTemplateCommand(new RCICommand(COMMAND_INCLUDE_SOCKET_ID, "Include socket id on send", "", true, true,
                new String[]{"on", "off"}, null));
        // <command name="socketid_string" description="Socket id text to be included with data sent" min="" max="32" format=".{0,32}"/>
        addTemplateCommand(new RCICommand(COMMAND_SOCKET_TEXT, "Socket id text to be included with data sent.", "0-32 characters.", true, true,
                new String[]{".{0,32}"}, null));
        // <command name="closetime" description="Close Time" min="0" max="65535" uom="ms" format="65535|6553[0-4]|655[0-2][0-9]|65[0-4][0-9]{2}|6[0-4][0-9]{3}|[1-5][0-9]{4}|[0-9]{1,4}"/>
        addTemplateCommand(new RCICommand(COMMAND_CLOSE_TIME, "Close Time", "0-65535 in milliseconds", true, true,
                new String[]{"65535|6553[0-4]|655[0-2][0-9]|65[0-4][0-9]{2}|6[0-4][0-9]{3}|[1-5][0-9]{4}|[0-9]{1,4}"}, null));
        
        // UDP Destination
        RCICommand destination = new RCICommand(COMMAND_UDP_DESTINATION, "UDP Destinations 1 to 64", "Destinations 1 to 64 may be configured using attribute \"index\". Eg: <dest index=\"xx\">", true, true,
                null, null);
        // UDP Destination index
        RCIAttribute destinationIndex = new RCIAttribute("index", new String[]{"6[0-4]|[1-5][0-9]|[1-9]"});
        destination.addAttribute(destinationIndex);
        // UDP Destination sub-commands
        // <command name="state" description="UDP Destination (enable/disable)" min="" max="" format="on|off"/>
        destination.addTemplateChild(new RCICommand(SUB_COMMAND_STATE, "UDP Destination (enable/disable)", "", true, true,
                new String[]{"on", "off"}, null));
        // <command name="address" description="UDP Destination IP address" min="" max="" format="(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\.(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\.(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\.(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])"/>
        destination.addTemplateChild(new RCICommand(SUB_COMMAND_ADDRESS, "UDP Destination IP address", "Valid IP address", true, true, 
                new String[] {IP_PATTERN}, null));
        
        // <command name="port" description="UDP Destination socket to connect to" min="0" max="65535" format="65535|6553[0-4]|655[0-2][0-9]|65[0-4][0-9]{2}|6[0-4][0-9]{3}|[1-5][0-9]{4}|[0-9]{1,4}"/>
        destination.addTemplateChild(new RCICommand(SUB_COMMAND_PORT, "UDP Destination socket to connect to.", "0-65535 (UDP network port)", true, true,
                new String[]{"65535|6553[0-4]|655[0-2][0-9]|65[0-4][0-9]{2}|6[0-4][0-9]{3}|[1-5][0-9]{4}|[0-9]{1,4}"}, null));
        
        // <command name="desc" description="UDP Destination description" min="0" max="32" format=".{0,32}"/>
        destination.addTemplateChild(new RCICommand(SUB_COMMAND_DESCRIPTION, "UDP Destination description.", "0-32 characters", true, true,
                new String[]{".{0,32}"}, null));
        
        // add UDP Destination
        addTemplateCommand(destination);    	
    }

    /**
     * Each error is created with an explicit numeric code paired with its message text.
     */
    @Override
    protected void initializeModelErrors() {
        addTemplateError(new RCIError(1, "Internal error (load failed)"));
        addTemplateError(new RCIError(2, "Internal error (save failed)"));
        addTemplateError(new RCIError(3, "Insufficient permissions"));
        addTemplateError(new RCIError(4, "Field specified does not exist"));
        addTemplateError(new RCIError(5, "Field is read only"));
        addTemplateError(new RCIError(6, "Invalid state"));
        addTemplateError(new RCIError(7, "Invalid trigger on pattern state"));
        addTemplateError(new RCIError(8, "Invalid pattern length"));
        addTemplateError(new RCIError(9, "Invalid trigger on timeout state"));
        addTemplateError(new RCIError(10, "Invalid timeout value"));
        addTemplateError(new RCIError(11, "Invalid close time"));
        addTemplateError(new RCIError(13, "Invalid count"));
        addTemplateError(new RCIError(14, "Invalid destination state"));
        addTemplateError(new RCIError(15, "Invalid destination description"));
        addTemplateError(new RCIError(16, "Invalid destination address"));
        addTemplateError(new RCIError(17, "Invalid destination network port"));
    }

    /**
     * The group-level index accepts exactly one digit from 1 to 9 and defaults to "1"; a value
     * such as 10 or 0 does not match.
     */
    @Override
    protected void initializeModelAttributes() {
    	// <attribute name="index" description="serial port" default="1" format="[1-9]{1}"/>
        RCIAttribute portAttribute = new RCIAttribute("index", new String[]{"[1-9]{1}"}, "1");
        addTemplateAttribute(portAttribute);
    }
    
}
