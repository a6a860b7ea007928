/*
 * Defines the RCI schema for the ppp group: the group name and help text, an index attribute, the
 * settings commands with the value patterns each accepts, and the numbered errors the group can
 * report. The public constants name each command element so other code can refer to them without
 * repeating the strings. The three initializeModel overrides register everything through
 * addTemplateCommand, addTemplateError and addTemplateAttribute inherited from
 * AbstractRCICommandGroup, and when they run is decided by that base class. Every command carries
 * a regex array, either a fixed word list or a numeric range written as an alternation of digit
 * patterns.
 */
package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

/**
 * Group responsible for the management of the RCI {@code ppp} RCI command.
 * 
 *
 */
public class PPPSettingGroup extends AbstractRCICommandGroup implements Cloneable {

	// All commands of the <ppp> RCI command.

	/**
	 * PPP enabled.
	 */
	public static final String COMMAND_ENABLED = "enabled";

	/**
	 * Authentication method.
	 */
	public static final String COMMAND_AUTHENTICATION_METHOD = "auth_method_local";

	/**
	 * Passive.
	 */
	public static final String COMMAND_PASSIVE = "passive";

	/**
	 * Remote address.
	 */
	public static final String COMMAND_ADDRESS_REMOTE = "address_remote";

	/**
	 * Local address.
	 */
	public static final String COMMAND_ADDRESS_LOCAL = "address_local";

	/**
	 * Subnet mask.
	 */
	public static final String COMMAND_ADDRESS_MASK = "address_mask";

	/**
	 * Default gateway.
	 */
	public static final String COMMAND_DEFAULT_GATEWAY = "default_gateway";

	/**
	 * Compression protocol.
	 */
	public static final String COMMAND_COMPRESSION_PROTOCOL = "compression_protocol";

	/**
	 * Compression address.
	 */
	public static final String COMMAND_COMPRESSION_ADDRESS = "compression_address";

	/**
	 * Compression header.
	 */
	public static final String COMMAND_COMPRESSION_HEADER = "compression_header";

	/**
	 * Async map.
	 */
	public static final String COMMAND_ASYNC_MAP = "asyncmap";

	/**
	 * MRU.
	 */
	public static final String COMMAND_MRU = "mru";

	/**
	 * MTU.
	 */
	public static final String COMMAND_MTU = "mtu";

	/**
	 * Init script
	 */
	public static final String COMMAND_INIT_SCRIPT = "init_script";

	/**
	 * Dial script
	 */
	public static final String COMMAND_DIAL_SCRIPT = "dial_script";

	/**
	 * Login script
	 */
	public static final String COMMAND_LOGIN_SCRIPT = "login_script";

	/**
	 * CHAP ID
	 */
	public static final String COMMAND_CHAP_ID = "chap_id";

	/**
	 * CHAP key
	 */
	public static final String COMMAND_CHAP_KEY = "chap_key";

	/**
	 * PAP ID
	 */
	public static final String COMMAND_PAP_ID = "pap_id";

	/**
	 * PAP password.
	 */
	public static final String COMMAND_PAP_PASSWORD = "pap_password";

	/**
	 * Phone number 1.
	 */
	public static final String COMMAND_N1 = "n1";

	/**
	 * Phone number 2.
	 */
	public static final String COMMAND_N2 = "n2";

	/**
	 * Phone number 3.
	 */
	public static final String COMMAND_N3 = "n3";

	/**
	 * Phone number 4.
	 */
	public static final String COMMAND_N4 = "n4";

	/**
	 * Redial attempts.
	 */
	public static final String COMMAND_REDIAL_ATTEMPTS = "redial_attempts";

	/**
	 * Redial delay.
	 */
	public static final String COMMAND_REDIAL_DELAY = "redial_delay";

	/**
	 * Idle timer RX.
	 */
	public static final String COMMAND_IDLE_TIMER_RX = "idle_timer_rx";

	/**
	 * Idle timer TX.
	 */
	public static final String COMMAND_IDLE_TIMER_TX = "idle_timer_tx";

	/**
	 * Group name passed as the first argument by both constructors, so every instance identifies
	 * itself as ppp.
	 */
	public static final String RCI_NAME = "ppp";

	/**
	 * Help text handed to the base class with the name; it documents the index attribute
	 * registered in initializeModelAttributes, including its default of 1.
	 */
	private static final String COMMENT = "Attribute \"index\" specifies the inbound or outbound serial port. Index 1 through maximum port specifies the inbound ppp settings for ports 1 through maximum port. Index maximum port 1 through 2 times maximum port specifies the outbound ppp settings for ports 1 through maximum port. Default is 1.";

	public static final String IP_PATTERN = "(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\\." +
			"(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\\." +
			"(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\\." +
			"(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])";

	/**
	 * Constructor that will fill the list of commands and their 
	 * restrictions.
	 */
	public PPPSettingGroup() {
		// Passes null for the error, attribute and command lists, while the other constructor
		// hands in lists from the caller; what the base class does with null is decided there.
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
	public PPPSettingGroup(ArrayList<RCIError> errors, ArrayList<RCIAttribute> attributes, ArrayList<RCICommand> commands) {
		super(RCI_NAME, COMMENT, false, errors, attributes, commands);
	}

	@Override
	protected void initializeModelCommands() {
		// Reassigned to a freshly built array before each command, so no two commands are handed
		// the same array instance.
		String[] validRegexps;

		// <enabled>
		validRegexps = new String[] {"disabled", "enabled"};
		// Only the literal words disabled and enabled are listed, so as a whole-value match any
		// other spelling or letter case fails.
		RCICommand enabled_cmd = new RCICommand(COMMAND_ENABLED,
				"PPP enabled",
				"",
				true,
				true,
				validRegexps,
				null);
		addTemplateCommand(enabled_cmd);

		// <auth_method_local>
		validRegexps = new String[] {"none", "PAP", "CHAP", "PAPCHAP"};
		// The four methods are matched as listed, in upper case, so a lower-case value such as pap
		// fails.
		RCICommand auth_method_local_cmd = new RCICommand(COMMAND_AUTHENTICATION_METHOD,
				"Authentication method",
				"",
				true,
				true,
				validRegexps,
				null);
		addTemplateCommand(auth_method_local_cmd);

		// <passive>
		validRegexps = new String[] {"active", "passive"};
		RCICommand passive_cmd = new RCICommand(COMMAND_PASSIVE,
				"Passive or active",
				"",
				true,
				true,
				validRegexps,
				null);
		addTemplateCommand(passive_cmd);

		// <address_remote>
		validRegexps = new String[] {IP_PATTERN};
		RCICommand address_remote_cmd = new RCICommand(COMMAND_ADDRESS_REMOTE,
				"Remote IP address",
				"Valid IP address",
				true,
				true,
				validRegexps,
				null);
		addTemplateCommand(address_remote_cmd);

		// <address_local>
		validRegexps = new String[] {IP_PATTERN};
		RCICommand address_local_cmd = new RCICommand(COMMAND_ADDRESS_LOCAL,
				"Local IP address",
				"Valid IP address",
				true,
				true,
				validRegexps,
				null);
		addTemplateCommand(address_local_cmd);

		// <address_mask>
		validRegexps = new String[] {IP_PATTERN};
		RCICommand address_mask_cmd = new RCICommand(COMMAND_ADDRESS_MASK,
				"Subnet mask",
				"Valid subnet mask",
				true,
				true,
				validRegexps,
				null);
		addTemplateCommand(address_mask_cmd);

		// <default_gateway>
		validRegexps = new String[] {"yes", "no"};
		// Accepts only yes or no, while the compression commands below use on and off.
		RCICommand default_gateway_cmd = new RCICommand(COMMAND_DEFAULT_GATEWAY,
				"Default gateway",
				"PPP outbound only",
				true,
				true,
				validRegexps,
				null);
		addTemplateCommand(default_gateway_cmd);

		// <compression_protocol>
		validRegexps = new String[] {"on", "off"};
		RCICommand compression_protocol_cmd = new RCICommand(COMMAND_COMPRESSION_PROTOCOL,
				"Protocol compression",
				"",
				true,
				true,
				validRegexps,
				null);
		addTemplateCommand(compression_protocol_cmd);

		// <compression_address>
		validRegexps = new String[] {"on", "off"};
		RCICommand compression_address_cmd = new RCICommand(COMMAND_COMPRESSION_ADDRESS,
				"Address compression",
				"",
				true,
				true,
				validRegexps,
				null);
		addTemplateCommand(compression_address_cmd);

		// <compression_header>
		validRegexps = new String[] {"on", "off"};
		RCICommand compression_header_cmd = new RCICommand(COMMAND_COMPRESSION_HEADER,
				"Header compression",
				"",
				true,
				true,
				validRegexps,
				null);
		addTemplateCommand(compression_header_cmd);

		// <asyncmap>
		validRegexps = new String[] {"[a-fA-F0-9]{1,8}"};
		// One to eight hex digits in either case, so the largest value is FFFFFFFF, eight digits,
		// and a ninth digit fails, matching the 0 through FFFFFFFF range in the description.
		RCICommand async_map_cmd = new RCICommand(COMMAND_ASYNC_MAP,
				"Asynchronous control character map",
				"Hexadecimal string 0 through FFFFFFFF",
				true,
				true,
				validRegexps,
				null);
		addTemplateCommand(async_map_cmd);

		// <mru>
		validRegexps = new String[] {"204[0-8]|20[0-3][0-9]|1[0-9]{3}|[0-9]{1,3}"};
		// Covers 0-2048 in four branches: 204[0-8] gives 2040-2048, 20[0-3][0-9] gives 2000-2039,
		// 1[0-9]{3} gives 1000-1999 and [0-9]{1,3} gives 0-999. Tracing 2049, no branch fits, so
		// as a whole-value match it fails.
		RCICommand mru_cmd = new RCICommand(COMMAND_MRU,
				"Maximum received unit",
				"0-2048",
				true,
				true,
				validRegexps,
				null);
		addTemplateCommand(mru_cmd);

		// <mtu>
		validRegexps = new String[] {"204[0-8]|20[0-3][0-9]|1[0-9]{3}|[0-9]{1,3}"};
		// Same pattern and 0-2048 range as the MRU command above.
		RCICommand mtu_cmd = new RCICommand(COMMAND_MTU,
				"Maximum transmission unit",
				"0-2048",
				true,
				true,
				validRegexps,
				null);
		addTemplateCommand(mtu_cmd);

		// <init_script>
		validRegexps = new String[] {".{0,104}"};
		// The dot in a Java regex does not match line terminators by default, so a script must be
		// a single line of at most 104 characters; an empty script also matches.
		RCICommand init_script_cmd = new RCICommand(COMMAND_INIT_SCRIPT,
				"Initialization script",
				"0-104 characters",
				true,
				true,
				validRegexps,
				null);
		addTemplateCommand(init_script_cmd);

		// <dial_script>
		validRegexps = new String[] {".{0,104}"};
		RCICommand dial_script_cmd = new RCICommand(COMMAND_DIAL_SCRIPT,
				"Dial script",
				"0-104 characters. PPP outbound only",
				true,
				true,
				validRegexps,
				null);
		addTemplateCommand(dial_script_cmd);

		// <login_script>
		validRegexps = new String[] {".{0,104}"};
		RCICommand login_script_cmd = new RCICommand(COMMAND_LOGIN_SCRIPT,
				"Login script",
				"0-104 characters. PPP outbound only",
				true,
				true,
				validRegexps,
				null);
		addTemplateCommand(login_script_cmd);

		// <chap_id>
		validRegexps = new String[] {".{0,33}"};
		// IDs allow up to 33 characters, while the key and password below allow up to 16.
		RCICommand chap_id_cmd = new RCICommand(COMMAND_CHAP_ID,
				"CHAP ID",
				"0-33 characters. PPP outbound only",
				true,
				true,
				validRegexps,
				null);
		addTemplateCommand(chap_id_cmd);

		// <chap_key>
		validRegexps = new String[] {".{0,16}"};
		RCICommand chap_key_cmd = new RCICommand(COMMAND_CHAP_KEY,
				"CHAP key",
				"0-16 characters. PPP outbound only",
				true,
				true,
				validRegexps,
				null);
		addTemplateCommand(chap_key_cmd);

		// <pap_id>
		validRegexps = new String[] {".{0,33}"};
		RCICommand pap_id_cmd = new RCICommand(COMMAND_PAP_ID,
				"PAP ID",
				"0-33 characters. PPP outbound only",
				true,
				true,
				validRegexps,
				null);
		addTemplateCommand(pap_id_cmd);

		// <pap_password>
		validRegexps = new String[] {".{0,16}"};
		RCICommand pap_password_cmd = new RCICommand(COMMAND_PAP_PASSWORD,
				"PAP password",
				"0-16 characters. PPP outbound only",
				true,
				true,
				validRegexps,
				null);
		addTemplateCommand(pap_password_cmd);

		// Phone number commands of <ppp>
		// <n1>
		validRegexps = new String[] {"[0-9]{0,20}"};
		// Digits only, from none up to 20, so an empty number matches while separators such as
		// spaces or dashes fail.
		RCICommand n1_cmd = new RCICommand(COMMAND_N1,
				"Phone number 1",
				"0-20 digits. PPP outbound only",
				true,
				true,
				validRegexps,
				null);
		addTemplateCommand(n1_cmd);

		// <n2>
		validRegexps = new String[] {"[0-9]{0,20}"};
		RCICommand n2_cmd = new RCICommand(COMMAND_N2,
				"Phone number 2",
				"0-20 digits. PPP outbound only",
				true,
				true,
				validRegexps,
				null);
		addTemplateCommand(n2_cmd);

		// <n3>
		validRegexps = new String[] {"[0-9]{0,20}"};
		RCICommand n3_cmd = new RCICommand(COMMAND_N3,
				"Phone number 3",
				"0-20 digits. PPP outbound only",
				true,
				true,
				validRegexps,
				null);
		addTemplateCommand(n3_cmd);

		// <n4>
		validRegexps = new String[] {"[0-9]{0,20}"};
		RCICommand n4_cmd = new RCICommand(COMMAND_N4,
				"Phone number 4",
				"0-20 digits. PPP outbound only",
				true,
				true,
				validRegexps,
				null);
		addTemplateCommand(n4_cmd);

		// <redial_attempts>
		validRegexps = new String[] {"[0-9]{0,20}"};
		// Reuses the phone-number pattern, so any string of up to 20 digits matches, including an
		// empty one, and the description states no numeric range.
		RCICommand redial_attempts_cmd = new RCICommand(COMMAND_REDIAL_ATTEMPTS,
				"Redial attempts",
				"PPP outbound only",
				true,
				true,
				validRegexps,
				null);
		addTemplateCommand(redial_attempts_cmd);

		// <redial_delay>
		validRegexps = new String[] {"64000|6[0-3][0-9]{3}|[1-5][0-9]{4}|[1-9][0-9]{1,3}|[1-9]"};
		// Covers 1-64000 without leading zeros: 64000 itself, 6[0-3][0-9]{3} for 60000-63999,
		// [1-5][0-9]{4} for 10000-59999, [1-9][0-9]{1,3} for 10-9999 and [1-9] for 1-9. Tracing 0
		// and 64001, no branch fits, so both fail.
		RCICommand redial_delay_cmd = new RCICommand(COMMAND_REDIAL_DELAY,
				"Redial delay",
				"1-64000. PPP outbound only",
				true,
				true,
				validRegexps,
				null);
		addTemplateCommand(redial_delay_cmd);

		// <idle_timer_rx>
		validRegexps = new String[] {"86400|86[0-3][0-9]{2}|8[0-5][0-9]{3}|[1-7][0-9]{4}|[0-9]{1,4}"};
		// Covers 0-86400: 86400 itself, 86[0-3][0-9]{2} for 86000-86399, 8[0-5][0-9]{3} for
		// 80000-85999, [1-7][0-9]{4} for 10000-79999 and [0-9]{1,4} for 0-9999. Tracing 86401, the
		// first branch is exact and the others stop at 86399, so it fails.
		RCICommand idle_timer_rx_cmd = new RCICommand(COMMAND_IDLE_TIMER_RX,
				"Receive idle time",
				"0-86400. PPP outbound only",
				true,
				true,
				validRegexps,
				null);
		addTemplateCommand(idle_timer_rx_cmd);

		// <idle_timer_tx>
		validRegexps = new String[] {"86400|86[0-3][0-9]{2}|8[0-5][0-9]{3}|[1-7][0-9]{4}|[0-9]{1,4}"};
		// Same pattern and 0-86400 range as the receive idle timer.
		RCICommand idle_timer_tx_cmd = new RCICommand(COMMAND_IDLE_TIMER_TX,
				"Transmit idle time",
				"0-86400. PPP outbound only",
				true,
				true,
				validRegexps,
				null);
		addTemplateCommand(idle_timer_tx_cmd);
	}

	@Override
	protected void initializeModelErrors() {
		// Codes are registered in ascending order from 1 to 29 with no code 4; each number is
		// paired with the message the group reports for it.
		addTemplateError(new RCIError(1, "Internal error (load failed)"));
		addTemplateError(new RCIError(2, "Internal error (save failed)"));
		addTemplateError(new RCIError(3, "Field specified does not exist"));
		addTemplateError(new RCIError(5, "Invalid enabled"));
		addTemplateError(new RCIError(6, "Invalid authentication method"));
		addTemplateError(new RCIError(7, "Invalid passive"));
		addTemplateError(new RCIError(8, "Invalid remote address"));
		addTemplateError(new RCIError(9, "Invalid local address"));
		addTemplateError(new RCIError(10, "Invalid address mask"));
		addTemplateError(new RCIError(11, "Invalid protocol compression"));
		addTemplateError(new RCIError(12, "Invalid address compression"));
		addTemplateError(new RCIError(13, "Internal header compression"));
		addTemplateError(new RCIError(14, "Internal asynchronous map"));
		addTemplateError(new RCIError(15, "Invalid MRU"));
		addTemplateError(new RCIError(16, "Invalid MTU"));
		addTemplateError(new RCIError(17, "Invalid initialization script"));
		addTemplateError(new RCIError(18, "Invalid dial script"));
		addTemplateError(new RCIError(19, "Invalid login script"));
		addTemplateError(new RCIError(20, "Invalid CHAP ID"));
		addTemplateError(new RCIError(21, "Invalid CHAP key"));
		addTemplateError(new RCIError(22, "Invalid PAP ID"));
		addTemplateError(new RCIError(23, "Invalid PAP password"));
		addTemplateError(new RCIError(24, "Invalid default gateway"));
		// A single code covers all four phone-number commands, and code 28 below likewise covers
		// both idle timers.
		addTemplateError(new RCIError(25, "Invalid phone number"));
		addTemplateError(new RCIError(26, "Invalid redial attempts"));
		addTemplateError(new RCIError(27, "Invalid redial delay"));
		addTemplateError(new RCIError(28, "Invalid idle timer"));
		addTemplateError(new RCIError(29, "Insufficient permissions"));

	}

	@Override
	protected void initializeModelAttributes() {
		// The index must be one to nine digits and defaults to 1 when omitted; nine digits keep
		// the largest value, 999999999, below the int maximum of 2147483647.
		RCIAttribute portAttribute = new RCIAttribute("index", new String[] {"[0-9]{1,9}"}, "1");
		addTemplateAttribute(portAttribute);
	}

}
