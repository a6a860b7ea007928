package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

/**
 * Group responsible for the management of the RCI {@code ppp_stats} RCI command.
 * 
 *
 */
public class PPPStatsGroup extends AbstractRCICommandGroup implements Cloneable {

	// All commands of the <ppp_stats> RCI command.

	/**
	 * State.
	 */
	public static final String COMMAND_STATE = "state";

	/**
	 * IP address.
	 */
	public static final String COMMAND_IP_ADDRESS = "ip_address";

	/**
	 * Primary DNS address.
	 */
	public static final String COMMAND_DNS_ADDRESS_PRIMARY = "dns_address_primary";

	/**
	 * Secondary DNS address.
	 */
	public static final String COMMAND_DNS_ADDRESS_SECONDARY = "dns_address_secondary";

	/**
	 * Idle timer RX.
	 */
	public static final String COMMAND_IDLE_TIMER_RX = "idle_timer_rx";

	/**
	 * Idle timer TX.
	 */
	public static final String COMMAND_IDLE_TIMER_TX = "idle_timer_tx";

	/**
	 * Idle resets.
	 */
	public static final String COMMAND_IDLE_RESETS = "idle_resets";

	/**
	 * Carrier resets.
	 */
	public static final String COMMAND_CARRIER_RESETS = "carrier_resets";

	/**
	 * Service resets.
	 */
	public static final String COMMAND_SERVICE_RESETS = "service_resets";

	/**
	 * Administrative resets.
	 */
	public static final String COMMAND_ADMINISTRATIVE_RESETS = "administrative_resets";

	/**
	 * Non administrative resets.
	 */
	public static final String COMMAND_NON_ADMINISTRATIVE_RESETS = "non_administrative_resets";

	/**
	 * RX data.
	 */
	public static final String COMMAND_RX_DATA = "rx_data";

	/**
	 * TX data.
	 */
	public static final String COMMAND_TX_DATA = "tx_data";

	/**
	 * RX data session.
	 */
	public static final String COMMAND_RX_DATA_SESSION = "rx_data_session";

	/**
	 * TX data session.
	 */
	public static final String COMMAND_TX_DATA_SESSION = "tx_data_session";

	/**
	 * Last start.
	 */
	public static final String COMMAND_LAST_START = "last_start";

	/**
	 * Last time RX.
	 */
	public static final String COMMAND_LAST_TIME_RX = "last_time_rx";

	/**
	 * Last time TX.
	 */
	public static final String COMMAND_LAST_TIME_TX = "last_time_tx";

	/**
	 * Session uptime in seconds.
	 */
	public static final String COMMAND_SESSION_UPTIME_SEC = "session_uptime_sec";

	public final static String RCI_NAME = "ppp_stats";

	/**
	 * Index layout example with 2 ports: 1 and 2 are inbound statistics, 3 and 4 are outbound, so
	 * 3 is outbound port 1.
	 */
	private final static String COMMENT = "index attribute specifies the inbound or outbound " +
			"serial port. Index 1 through maximum port specifies the inbound " +
			"ppp statistics for ports 1 through maximum port. Index maximum " +
			"port plus 1 through 2 times maximum port specifies the outbound " +
			"ppp statistics for ports 1 through maximum port";

	/**
	 * Constructor that will fill the list of commands and their 
	 * restrictions.
	 */
	public PPPStatsGroup() {
		// Same name, comment and flag as the list-taking constructor, but all three lists are
		// null.
		super(RCI_NAME, COMMENT, false, null, null, null);
	}

	/**
	 * Constructor that will fill the list of commands and their 
	 * restrictions.
	 * 
	 * @param errors List of possible RCI Errors.
	 * @param attributes List of possible RCI Attributes.
	 * @param commands List of possible RCI Commands.
	 */
	public PPPStatsGroup(ArrayList<RCIError> errors, ArrayList<RCIAttribute> attributes, ArrayList<RCICommand> commands) {
		// The three lists are passed to the superclass as given.
		super(RCI_NAME, COMMENT, false, errors, attributes, commands);
	}

	@Override
	protected void initializeModelAttributes() {
		// Exactly one digit from 1 to 9, so 0 and two-digit indexes such as 10 do not match. This
		// is narrower than the ppp group's 1 to 9 digit index. The default is "1".
		RCIAttribute indexAttribute = new RCIAttribute("index", new String[] {"[1-9]{1}"}, "1");
		addTemplateAttribute(indexAttribute);
	}

	/**
	 * Every command here uses the same flag pair. Only state and session_uptime_sec have value
	 * patterns; the rest pass null.
	 */
	@Override
	protected void initializeModelCommands() {
		String[] validRegexps;


		// <state>
		validRegexps = new String[] {"inactive", "active"};
		addTemplateCommand(new RCICommand(COMMAND_STATE,
				"State",
				"",
				true, false, validRegexps, null));

		// <ip_address> 
		addTemplateCommand(new RCICommand(COMMAND_IP_ADDRESS,
				"IP Address",
				"",
				true, false, null, null));

		// <dns_address_primary> 
		addTemplateCommand(new RCICommand(COMMAND_DNS_ADDRESS_PRIMARY,
				"Primary DNS Address",
				"",
				true, false, null, null));

		// <dns_address_secondary> 
		addTemplateCommand(new RCICommand(COMMAND_DNS_ADDRESS_SECONDARY,
				"Secondary DNS Address",
				"",
				true, false, null, null));

		// <idle_timer_rx> 
		addTemplateCommand(new RCICommand(COMMAND_IDLE_TIMER_RX,
				"Receive idle timer",
				"",
				true, false, null, null));

		// <idle_timer_tx> 
		addTemplateCommand(new RCICommand(COMMAND_IDLE_TIMER_TX,
				"Transmit idle timer",
				"",
				true, false, null, null));


		// <idle_resets>
		addTemplateCommand(new RCICommand(COMMAND_IDLE_RESETS,
				"Number of idle resets",
				"",
				true, false, null, null));

		// <carrier_resets>
		addTemplateCommand(new RCICommand(COMMAND_CARRIER_RESETS,
				"Number of carrier resets",
				"",
				true, false, null, null));

		// <service_resets>
		addTemplateCommand(new RCICommand(COMMAND_SERVICE_RESETS,
				"Number of service resets",
				"",
				true, false, null, null));

		// <administrative_resets>
		addTemplateCommand(new RCICommand(COMMAND_ADMINISTRATIVE_RESETS,
				"Number of administrative resets",
				"",
				true, false, null, null));

		// <non_administrative_resets>
		addTemplateCommand(new RCICommand(COMMAND_NON_ADMINISTRATIVE_RESETS,
				"Number of non administrative resets",
				"",
				true, false, null, null));

		// <rx_data>
		addTemplateCommand(new RCICommand(COMMAND_RX_DATA,
				"Total received data",
				"",
				true, false, null, null));

		// <tx_data>
		addTemplateCommand(new RCICommand(COMMAND_TX_DATA,
				"Total transmitted data",
				"",
				true, false, null, null));

		// <rx_data_session>
		addTemplateCommand(new RCICommand(COMMAND_RX_DATA_SESSION,
				"Received data this session",
				"",
				true, false, null, null));

		// <tx_data_session>
		addTemplateCommand(new RCICommand(COMMAND_TX_DATA_SESSION,
				"Transmitted data this session",
				"",
				true, false, null, null));

		// <last_start>
		addTemplateCommand(new RCICommand(COMMAND_LAST_START,
				"Last start",
				"",
				true, false, null, null));

		// <last_time_rx>
		addTemplateCommand(new RCICommand(COMMAND_LAST_TIME_RX,
				"Last time receive",
				"",
				true, false, null, null));

		// <last_time_tx>
		addTemplateCommand(new RCICommand(COMMAND_LAST_TIME_TX,
				"Last time transmit",
				"",
				true, false, null, null));

		// <session_uptime_sec>
		validRegexps = new String[] {"[0-9]+"};
		addTemplateCommand(new RCICommand(COMMAND_SESSION_UPTIME_SEC,
				"Session uptime (seconds)",
				"",
				true, false, validRegexps, null));
	}

	@Override
	protected void initializeModelErrors() {
		// No errors defined for this group
	}

}
