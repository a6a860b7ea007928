/*
 * Builds the template for the "mgmtnetwork" group: thirteen commands covering network type,
 * connect method, proxy details and the MT and MDH keep-alive and wait-count settings, seventeen
 * numbered errors, and a group-level "index" attribute limited to 1, 2 or 3. The constructors pass
 * the group name and comment to the base class, and the overridden initialize hooks register the
 * templates. Numeric ranges are written as regular-expression alternations that split the range
 * into digit bands, so changing a range means rewriting every band that touches the new bound.
 */
package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

public class ManagementNetworkSettingGroup extends AbstractRCICommandGroup implements Cloneable {

	// Constants.
	public static final String COMMAND_NETWORK_TYPE   = "networkType";
	public static final String COMMAND_CONNECT_METHOD   = "connectMethod";
	public static final String COMMAND_PROXY_ADDRESS   = "proxyAddress";
	public static final String COMMAND_PROXY_PORT   = "proxyPort";
	public static final String COMMAND_PROXY_LOGIN   = "proxyLogin";
	public static final String COMMAND_PROXY_PASSWORD   = "proxyPassword";
	public static final String COMMAND_PROXY_PERSISTENT_CONNECTION   = "proxyPersistentConnection";
	public static final String COMMAND_MT_RX_KEEP_ALIVE   = "mtRxKeepAlive";
	public static final String COMMAND_MT_TX_KEEP_ALIVE   = "mtTxKeepAlive";
	public static final String COMMAND_MT_WAIT_COUNT   = "mtWaitCount";
	public static final String COMMAND_MDH_RX_KEEP_ALIVE   = "mdhRxKeepAlive";
	public static final String COMMAND_MDH_TX_KEEP_ALIVE   = "mdhTxKeepAlive";
	public static final String COMMAND_MDH_WAIT_COUNT   = "mdhWaitCount";
    public static final String RCI_NAME = "mgmtnetwork";
    private static final String COMMENT = "Attribute \"index\" specifies the type of network for this instance: 1->modem PPP, 2->ethernet, 3->802.11. This index must match the networkType RCI element. Defailt is 1.";

    // Constructors.
    public ManagementNetworkSettingGroup() {
        super(RCI_NAME, COMMENT, false, null, null, null);
    }
    
    /**
     * Hands the caller's error, attribute and command lists to the base class, where the
     * no-argument constructor passes nulls.
     */
    public ManagementNetworkSettingGroup(ArrayList<RCIError> errors, ArrayList<RCIAttribute> attributes, ArrayList<RCICommand> commands) {
        super(RCI_NAME, COMMENT, false, errors, attributes, commands);
    }

    // Property overriden methods.
    @Override
    protected void initializeModelCommands() {
        // The network type choices are listed in the order of the index meanings in COMMENT: 1 for
        // modem PPP, 2 for ethernet and 3 for 802.11.
        addTemplateCommand(new RCICommand(COMMAND_NETWORK_TYPE, "Network type", "", true, true, new String[]{ "modemPPP", "ethernet", "802.11" }, null));
        addTemplateCommand(new RCICommand(COMMAND_CONNECT_METHOD, "Firewal traversal method", "", true, true, new String[]{ "auto", "none",
    			"mt", "mdh", "proxy" }, null));
        // The dot excludes line terminators by default, so this allows 1 to 63 characters on one
        // line.
        addTemplateCommand(new RCICommand(COMMAND_PROXY_ADDRESS, "Proxy host address", "Maxium of 63 characters.", true, true,
    			new String[]{ ".{1,63}" }, null));
        // The bands cover the port range from the top down: 65535, 65530-65534, 65500-65529,
        // 65000-65499, 60000-64999, 10000-59999 and 0-9999. For example 8080 fits [0-9]{1,4} and
        // 65000 fits 65[0-4][0-9]{2}.
        addTemplateCommand(new RCICommand(COMMAND_PROXY_PORT, "Proxy host port", "0-65535 (TCP network)", true, true,
    			new String[]{ "65535|6553[0-4]|655[0-2][0-9]|65[0-4][0-9]{2}|6[0-4][0-9]{3}|[1-5][0-9]{4}|[0-9]{1,4}" }, null));
        addTemplateCommand(new RCICommand(COMMAND_PROXY_LOGIN, "Proxy login string", "Maxium of 31 characters.", true, true,
        		new String[]{ ".{1,31}" }, null));
        addTemplateCommand(new RCICommand(COMMAND_PROXY_PASSWORD, "Proxy password string", "Maxium of 31 characters.", true, true,
    			new String[]{ ".{1,31}" }, null));
        addTemplateCommand(new RCICommand(COMMAND_PROXY_PERSISTENT_CONNECTION, "Proxy persistent connection", "", true, true,
    			new String[]{ "on", "off" }, null));
        // The upper five bands are the same as the proxy port's. The lower range starts at 5
        // instead of 0: [1-9][0-9]{1,3} covers 10 to 9999 and [5-9]{1} covers 5 to 9. For example
        // 300 fits the first of these two.
        addTemplateCommand(new RCICommand(COMMAND_MT_RX_KEEP_ALIVE, "MT transmit keep alive time", "5-65535", true, true,
    			new String[]{ "65535|6553[0-4]|655[0-2][0-9]|65[0-4][0-9]{2}|6[0-4][0-9]{3}|[1-5][0-9]{4}|[1-9][0-9]{1,3}|[5-9]{1}" }, null));
        addTemplateCommand(new RCICommand(COMMAND_MT_TX_KEEP_ALIVE, "MT receive keep alive time", "5-65535", true, true,
        		new String[]{ "65535|6553[0-4]|655[0-2][0-9]|65[0-4][0-9]{2}|6[0-4][0-9]{3}|[1-5][0-9]{4}|[1-9][0-9]{1,3}|[5-9]{1}" }, null));
        // The wait-count bands are 6[0-4] for 60 to 64, [1-5][0-9] for 10 to 59 and [2-9] for 2 to
        // 9. For example 33 fits the middle band.
        addTemplateCommand(new RCICommand(COMMAND_MT_WAIT_COUNT, "MT wait count", "2-64", true, true,
    			new String[]{ "6[0-4]|[1-5][0-9]|[2-9]" }, null));
        // The upper bands match the MT keep-alive ones, but the lower range starts at 30:
        // [1-9][0-9]{2,3} covers 100 to 9999 and [3-9][0-9] covers 30 to 99. For example 45 fits
        // the last band.
        addTemplateCommand(new RCICommand(COMMAND_MDH_RX_KEEP_ALIVE, "MDH transmit keep alive time", "30-65535", true, true,
    			new String[]{ "65535|6553[0-4]|655[0-2][0-9]|65[0-4][0-9]{2}|6[0-4][0-9]{3}|[1-5][0-9]{4}|[1-9][0-9]{2,3}|[3-9][0-9]" }, null));
        addTemplateCommand(new RCICommand(COMMAND_MDH_TX_KEEP_ALIVE, "MDH receive keep alive time", "30-65535", true, true,
    			new String[]{ "65535|6553[0-4]|655[0-2][0-9]|65[0-4][0-9]{2}|6[0-4][0-9]{3}|[1-5][0-9]{4}|[1-9][0-9]{2,3}|[3-9][0-9]" }, null));
        addTemplateCommand(new RCICommand(COMMAND_MDH_WAIT_COUNT, "MDH wait count", "2-64", true, true,
    			new String[]{ "6[0-4]|[1-5][0-9]|[2-9]" }, null));
    }

    @Override
    protected void initializeModelErrors() {
        // The error codes run from 1 to 17 without gaps, one per validated command plus the load,
        // save, unknown field and permission errors.
        addTemplateError(new RCIError(1, "Internal error (load failed)"));
        addTemplateError(new RCIError(2, "Internal error (save failed)"));
        addTemplateError(new RCIError(3, "Field specified does not exist"));
        addTemplateError(new RCIError(4, "Invalid network type"));
        addTemplateError(new RCIError(5, "Invalid connect method"));
        addTemplateError(new RCIError(6, "Invalid proxy address lenght"));
        addTemplateError(new RCIError(7, "Invalid proxy port"));
        addTemplateError(new RCIError(8, "Invalid proxy login lenght"));
        addTemplateError(new RCIError(9, "Invalid proxy password lenght"));
        addTemplateError(new RCIError(10, "Invalid proxy persistent connection"));
        addTemplateError(new RCIError(11, "Invalid MT receive keep alive"));
        addTemplateError(new RCIError(12, "Invalid MT transmit keep alive"));
        addTemplateError(new RCIError(13, "Invalid MT wait count"));
        addTemplateError(new RCIError(14, "Invalid MDH receive keep alive"));
        addTemplateError(new RCIError(15, "Invalid MDH transmit keep alive"));
        addTemplateError(new RCIError(16, "Invalid MDH wait count"));
        addTemplateError(new RCIError(17, "Insufficient permissions"));
    }

    @Override
    protected void initializeModelAttributes() {
        // The group-level "index" accepts 1, 2 or 3, and the trailing "1" is the default that
        // COMMENT names.
        RCIAttribute typeAttribute = new RCIAttribute("index", new String[] { "[123]" }, "1");
        addTemplateAttribute(typeAttribute);
    }
}
