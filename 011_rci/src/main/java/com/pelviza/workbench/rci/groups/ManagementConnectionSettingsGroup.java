/*
 * Builds the template for the "mgmtconnection" group: six scalar commands, one nested
 * "serverArray" command with its own index attribute and two child commands, fourteen numbered
 * errors and a group-level "index" attribute. The constructors give the base class the name and
 * comment, and the three overridden initialize hooks register the templates. The choice constants
 * such as CLIENT, ON or RANDOM_TIME are public and are the same strings the command templates
 * list, so other code can compare values against them.
 */
package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

public class ManagementConnectionSettingsGroup extends AbstractRCICommandGroup implements Cloneable {

    // Constants
    public static final String COMMAND_CONNECTION_TYPE = "connectionType";
    public static final String COMMAND_CONNECTION_ENABLED = "connectionEnabled";
    public static final String COMMAND_TIMED_CONNECTION_PERIOD = "timedConnectionPeriod";
    public static final String COMMAND_TIMED_CONNECTION_OFFSET = "timedConnectionOffset";
    public static final String COMMAND_LAST_KNOWN_ADDRESS_UPDATE_ENABLED = "lastKnownAddressUpdateEnabled";
    public static final String COMMAND_CLIENT_CONNECTION_RECONNECT_TIMEOUT = "clientConnectionReconnectTimeout";
    public static final String COMMAND_SERVER_ADDRESS_ARRAY = "serverArray";
    /**
     * Within this class the SUB_COMMAND names are used only for children of the serverArray
     * command, never as top-level commands.
     */
    public static final String SUB_COMMAND_SERVER_ADDRESS = "serverAddress";
    public static final String SUB_COMMAND_SECURITY_SETTINGS_INDEX = "securitySettingsIndex";
    public static final String RCI_NAME = "mgmtconnection";
    private static final String COMMENT = "Attribute \"index\" specifies the type of connection for this instance: 1->client, 2->timed, 3->server initiated. This index must match the connectionType RCI element. Defailt is 1.";
    public static final String CLIENT = "client";
    public static final String TIMED = "timed";
    public static final String SERVER_INITIATED = "serverInitiated";
    public static final String ON = "on";
    public static final String OFF = "off";
    public static final String INMEDIATE = "immediate";
    public static final String ONE_PERIOD = "onePeriod";
    public static final String RANDOM_TIME = "randomTime";

    // Constructors
    public ManagementConnectionSettingsGroup() {
        super(RCI_NAME, COMMENT, false, null, null, null);
    }

    /**
     * Takes ready-made error, attribute and command lists for the base class instead of the nulls
     * the no-argument constructor passes.
     */
    public ManagementConnectionSettingsGroup(ArrayList<RCIError> errors, ArrayList<RCIAttribute> attributes, ArrayList<RCICommand> commands) {
        super(RCI_NAME, COMMENT, false, errors, attributes, commands);
    }

    @Override
    protected void initializeModelCommands() {
        // The three choices appear in the same order as the index meanings 1, 2 and 3 that COMMENT
        // gives for client, timed and server initiated.
        addTemplateCommand(new RCICommand(COMMAND_CONNECTION_TYPE, "Connection type", "", true, true, new String[] { CLIENT, TIMED,
                SERVER_INITIATED }, null));
        addTemplateCommand(new RCICommand(COMMAND_CONNECTION_ENABLED, "Connection enabled", "", true, true, new String[] { ON, OFF }, null));
        // The period pattern allows 1 to 9 decimal digits, so the largest value it describes is
        // 999999999. Leading zeros such as "007" also fit.
        addTemplateCommand(new RCICommand(COMMAND_TIMED_CONNECTION_PERIOD, "Timed Connection Period", "", true, true,
                new String[] { "[0-9]{1,9}" }, null));
        addTemplateCommand(new RCICommand(COMMAND_TIMED_CONNECTION_OFFSET, "Timed Connection Offset", "", true, true, new String[] {
                INMEDIATE, ONE_PERIOD, RANDOM_TIME }, null));
        addTemplateCommand(new RCICommand(COMMAND_LAST_KNOWN_ADDRESS_UPDATE_ENABLED, "Last know address update enabled", "", true, true,
                new String[] { ON, OFF }, null));
        // There are two entries: the literal "-32768" and an alternation that covers 0 to 32767
        // from the top band down. For example 32766 fits 3276[0-6], 31999 fits 3[01][0-9]{3},
        // 15000 fits [12][0-9]{4} and 4 fits [0-9]{1,4}. No entry covers other negative numbers
        // such as -1.
        addTemplateCommand(new RCICommand(COMMAND_CLIENT_CONNECTION_RECONNECT_TIMEOUT, "Timed Connection Offset", "-32768, 0-32767", true,
                true, new String[] { "-32768", "32767|3276[0-6]|327[0-5][0-9]|32[0-6][0-9]{2}|3[01][0-9]{3}|[12][0-9]{4}|[0-9]{1,4}" }, null));
        
        // The server array is built on a local command first. It gets an "index" attribute limited
        // to one digit from 1 to 8 and two child templates, and only after that is it added to the
        // group.
        RCICommand serverAddressArray = new RCICommand(COMMAND_SERVER_ADDRESS_ARRAY, "Server addresses 1 to 8",
                "Configure up to 8 server addresses using attribute \"index\". Eg: <serverArray index=\"xx\">", true, true, null, null);
        RCIAttribute addressmIndex = new RCIAttribute("index", new String[] { "[1-8]{1}" });
        serverAddressArray.addAttribute(addressmIndex);
        // The dot does not match line terminators by default, so the pattern describes 1 to 255
        // characters on a single line.
        serverAddressArray.addTemplateChild(new RCICommand(SUB_COMMAND_SERVER_ADDRESS, "Server address", "Maxium 255 characters", true, true,
                new String[] { ".{1,255}" }, null));
        // The security settings index uses the same 1-to-9-digit pattern as the timed connection
        // period.
        serverAddressArray.addTemplateChild(new RCICommand(SUB_COMMAND_SECURITY_SETTINGS_INDEX, "Security setting index", "", true, true,
                new String[] { "[0-9]{1,9}" }, null));
        addTemplateCommand(serverAddressArray);
    }

    @Override
    protected void initializeModelErrors() {
        // Each error carries an explicit numeric code rather than relying on list position. The
        // codes run without gaps from 1 to 14, with "Insufficient permissions" last.
        addTemplateError(new RCIError(1, "Internal error (load failed)"));
        addTemplateError(new RCIError(2, "Internal error (save failed)"));
        addTemplateError(new RCIError(3, "Field specified does not exist"));
        addTemplateError(new RCIError(4, "Invalid server address lenght"));
        addTemplateError(new RCIError(5, "Invalid server address index"));
        addTemplateError(new RCIError(6, "Invalid security settings index"));
        addTemplateError(new RCIError(7, "Invalid security settings index index"));
        addTemplateError(new RCIError(8, "Invalid connection type"));
        addTemplateError(new RCIError(9, "Invalid connection enabled"));
        addTemplateError(new RCIError(10, "Invalid timed connection period"));
        addTemplateError(new RCIError(11, "Invalid timed connection offset"));
        addTemplateError(new RCIError(12, "Invalid last known address update enabled"));
        addTemplateError(new RCIError(13, "Invalid client connection reconnect timeout"));
        addTemplateError(new RCIError(14, "Insufficient permissions"));
    }

    @Override
    protected void initializeModelAttributes() {
        // The group-level "index" accepts only 1, 2 or 3. The trailing "1" matches the default
        // that COMMENT states.
        RCIAttribute typeAttribute = new RCIAttribute("index", new String[] { "[123]" }, "1");
        addTemplateAttribute(typeAttribute);
    }

}
