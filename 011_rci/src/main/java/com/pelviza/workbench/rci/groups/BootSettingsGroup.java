/*
 * Models the "boot" RCI group: IP assignment, Ethernet link and wireless settings, whose help text
 * says a reboot applies them. Both constructors hand the name, COMMENT and a true flag to the
 * parent; the other groups in this document pass false there. The overridden hooks add twenty-nine
 * template commands and thirty-seven numbered errors, and they add no attributes. Shared word
 * constants such as ON, OFF and AUTO feed the allowed-value arrays, so several commands offer the
 * same spellings.
 */
package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

public class BootSettingsGroup extends AbstractRCICommandGroup implements Cloneable {

	// Commands.
	public final static String COMMAND_DHCP = "dhcp";
	public final static String COMMAND_IP_ADDRESS = "ip";
	public final static String COMMAND_SUBNET_MASK = "subnet";
	public final static String COMMAND_DEFAULT_GATEWAY = "gateway";
	public final static String COMMAND_ETH_SPEED = "eth_speed";
	public final static String COMMAND_ETH_DUPLEX = "eth_duplex";
	public final static String COMMAND_AUTO_IP = "autoip";
	public final static String COMMAND_ADDP = "addp";
	public final static String COMMAND_STATIC_IP = "static";
	public final static String COMMAND_WIR_CHANNEL = "channel";
	public final static String COMMAND_WEP_ENCRYPTION = "wep_type";
	public final static String COMMAND_WEP_ENCYPT_KEY = "wepkey_index";
	public final static String COMMAND_WEP_ENCRYP_KEY_1 = "wepkey1";
	public final static String COMMAND_WEP_ENCRYP_KEY_2 = "wepkey2";
	public final static String COMMAND_WEP_ENCRYP_KEY_3 = "wepkey3";
	public final static String COMMAND_WEP_ENCRYP_KEY_4 = "wepkey4";
	public final static String COMMAND_WIR_PROTOCOL_MODE = "protocol_mode";
	public final static String COMMAND_WIR_SSID = "ssid";
	public final static String COMMAND_WIR_RTS_THRESHOLD = "rts_threshold";
	public final static String COMMAND_WIR_FRGMT_THRESHOLD = "fragment_threshold";
	public final static String COMMAND_WIR_MAX_TRANSMIT_RATE = "max_txrate";
	public final static String COMMAND_WIR_COUNTRY_CODE = "country_code";

	public final static String COMMAND_WIR_AUTHENTICATION = "authentication";
	public final static String COMMAND_WIR_ENCRYPTION = "encrypt";
	public final static String COMMAND_WIR_EAP = "eap";
	public final static String COMMAND_WIR_OPTIONS = "options";
	public final static String COMMAND_WPA_USER_NAME = "wpa_username";
	public final static String COMMAND_WPA_PASSWORD = "wpa_password";
	public final static String COMMAND_WPA_PRE_SHARED_KEY = "wpa_psk";

	// Static data.
	public final static String ON = "on";
	public final static String OFF = "off";
	public final static String AUTO = "auto";
	public final static String TEN = "10";
	public final static String HUNDRED = "100";
	public final static String HALF = "half";
	public final static String FULL = "full";
	public final static String _64_BIT = "64bit";
	public final static String _128_BIT = "128bit";
	public final static String NONE = "none";
	/**
	 * Same text as AutoconnectSettingGroup.IP_PATTERN but a separate constant, so editing one
	 * leaves the other unchanged; used for ip, subnet and gateway below.
	 */
	public final static String IP_PATTERN = "(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\\.(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\\.(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\\.(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])";
	public final static String RCI_NAME = "boot";

	private static final String COMMENT = 
			"A reboot is required for changes to take effect for boot settings";

	/**
	 * Constructor.
	 */
	public BootSettingsGroup() {
		// The third argument is true here, unlike the autoconnect and boot_stats groups; the three
		// lists are null.
		super(RCI_NAME, COMMENT, true, null, null, null);
	}

	/**
	 * Constructor.
	 */
	public BootSettingsGroup(ArrayList<RCIError> errors,  ArrayList<RCIAttribute> attributes, 
			ArrayList<RCICommand> commands) {
		super(RCI_NAME, COMMENT, true, errors,  attributes, commands);
	}

	/* (non-Javadoc)
	 * @see com.pelviza.workbench.rci.groups.AbstractRCICommandGroup#clone()
	 */
	@Override
	public Object clone() {
		// Delegates entirely to the parent and adds no copying of its own. The result is still
		// typed Object, so callers must cast it.
		return super.clone();
	}

	/* (non-Javadoc)
	 * @see com.pelviza.workbench.rci.groups.AbstractRCICommandGroup#initializeModelErrors()
	 */
	@Override
	protected void initializeModelErrors() {
		// Codes are the literal numbers given, not positions in the list.
		this.addTemplateError(new RCIError(1, "Internal error (load failed)"));
		this.addTemplateError(new RCIError(2, "Internal error (save failed)"));
		this.addTemplateError(new RCIError(3, "Insufficient permissions"));
		this.addTemplateError(new RCIError(4, "Field specified does not exist"));
		this.addTemplateError(new RCIError(5, "Invalid ethernet speed"));
		this.addTemplateError(new RCIError(6, "Invalid ethernet duplex"));
		this.addTemplateError(new RCIError(7, "Invalid DHCP setting"));
		this.addTemplateError(new RCIError(8, "Invalid IP address"));
		this.addTemplateError(new RCIError(9, "Invalid subnet mask"));
		this.addTemplateError(new RCIError(10, "Invalid gateway address"));
		// Numbering jumps from 10 to 14, so a new entry needs an explicitly chosen unused number
		// rather than the next position.
		this.addTemplateError(new RCIError(14, "ip address cannot start with 224-239 (class D network)"));
		this.addTemplateError(new RCIError(15, "ip address cannot start with 240-255 (class E network)"));
		this.addTemplateError(new RCIError(16, "Address cannot be the broadcast address"));
		this.addTemplateError(new RCIError(17, "Invalid network configuration (network or host portion is invalid)"));
		this.addTemplateError(new RCIError(18, "Invalid network configuration (no route from host to gateway)"));
		this.addTemplateError(new RCIError(19, "Invalid Auto IP setting"));
		this.addTemplateError(new RCIError(20, "Invalid RARP setting"));
		this.addTemplateError(new RCIError(21, "Invalid Ping"));
		this.addTemplateError(new RCIError(22, "Invalid ADDP setting"));
		this.addTemplateError(new RCIError(23, "Invalid Static IP setting"));
		this.addTemplateError(new RCIError(24, "Invalid wireless channel"));
		this.addTemplateError(new RCIError(25, "Invalid wireless security (WEP)"));
		this.addTemplateError(new RCIError(26, "Invalid wireless transmit key index"));
		this.addTemplateError(new RCIError(27, "Invalid wireless protocol mode"));
		this.addTemplateError(new RCIError(28, "Invalid wireless SSID"));
		this.addTemplateError(new RCIError(29, "Invalid WEP key"));
		this.addTemplateError(new RCIError(30, "Invalid wireless RTS threshold"));
		this.addTemplateError(new RCIError(31, "Invalid wireless fragmentation threshold"));
		this.addTemplateError(new RCIError(32, "Invalid wireless max transmit rate"));
		this.addTemplateError(new RCIError(33, "Invalid wireless country"));
		this.addTemplateError(new RCIError(34, "Invalid wireless authentication types"));
		this.addTemplateError(new RCIError(35, "Invalid wireless encryption types"));
		this.addTemplateError(new RCIError(36, "Invalid outer/inner EAP type"));
		this.addTemplateError(new RCIError(37, "Invalid wireless user name"));
		this.addTemplateError(new RCIError(38, "Invalid wireless password"));
		this.addTemplateError(new RCIError(39, "Invalid wireless PSK"));
		this.addTemplateError(new RCIError(40, "Invalid wireless options"));
	}

	/* (non-Javadoc)
	 * @see com.pelviza.workbench.rci.groups.AbstractRCICommandGroup#initializeModelCommands()
	 */
	@Override
	protected void initializeModelCommands() {
		// DHCP, Auto IP, ADDP and Static IP share the ON/OFF values; per the help text, several of
		// them can be enabled together until an address is found.
		this.addTemplateCommand(new RCICommand(COMMAND_DHCP,
				"DHCP (enable/disable)", "Used as an IP assignment method. Multiple methods may exist until IP found", 
				true, true, new String[]{ON, OFF}, null));
		this.addTemplateCommand(new RCICommand(COMMAND_IP_ADDRESS,
				"IP Address", "Valid IP address. Reboot required", 
				true, true, new String[]{IP_PATTERN}, null));
		this.addTemplateCommand(new RCICommand(COMMAND_SUBNET_MASK,
				"Subnet Mask", "Valid IP address. Reboot required", 
				true, true, new String[]{IP_PATTERN}, null));
		this.addTemplateCommand(new RCICommand(COMMAND_DEFAULT_GATEWAY,
				"Default Gateway", "Valid IP address. Reboot required", 
				true, true, new String[]{IP_PATTERN}, null));
		this.addTemplateCommand(new RCICommand(COMMAND_ETH_SPEED,
				"Ethernet Speed", "", 
				true, true, new String[]{AUTO, TEN, HUNDRED}, null));
		this.addTemplateCommand(new RCICommand(COMMAND_ETH_DUPLEX,
				"Ethernet Duplex", "", 
				true, true, new String[]{AUTO, HALF, FULL}, null));
		this.addTemplateCommand(new RCICommand(COMMAND_AUTO_IP,
				"Auto IP (enable/disable)", "Used as an IP assignment method. Multiple metods may exist until IP found", 
				true, true, new String[]{ON, OFF}, null));
		// ADDP is the only IP assignment method here whose first flag is false.
		this.addTemplateCommand(new RCICommand(COMMAND_ADDP,
				"ADDP (enable/disable)", "Used as an IP assignment method. Multiple metods may exist until IP found", 
				false, true, new String[]{ON, OFF}, null));
		this.addTemplateCommand(new RCICommand(COMMAND_STATIC_IP,
				"Static IP (enable/disable)", "Used as an IP assignment method. Multiple metods may exist until IP found", 
				true, true, new String[]{ON, OFF}, null));
		// "1[0-4]|[0-9]" covers 0 to 14: "7" takes the second branch, "12" the first, and "15"
		// neither.
		this.addTemplateCommand(new RCICommand(COMMAND_WIR_CHANNEL,
				"Wireless Channel", "Channel to use 0-14. Specify 0 for auto-scan", 
				true, true, new String[]{"1[0-4]|[0-9]"}, null));
		this.addTemplateCommand(new RCICommand(COMMAND_WEP_ENCRYPTION,
				"Wireless Encryption (WEP)", "", 
				true, true, new String[]{_64_BIT, _128_BIT, NONE}, null));
		// A single digit from 1 to 4 selects which of the four wepkey entries below is used to
		// transmit.
		this.addTemplateCommand(new RCICommand(COMMAND_WEP_ENCYPT_KEY,
				"Wireless Encryption (WEP) Transmit Key", "Key 1-4", 
				true, true, new String[]{"[1-4]"}, null));
		// First flag false and a null allowed-value array, so no pattern is attached. The 10 or 26
		// hex-character length rule lives only in the help text. The four key entries are
		// identical except for the key number in the example tag.
		this.addTemplateCommand(new RCICommand(COMMAND_WEP_ENCRYP_KEY_1,
				"WEP Encription Key", "Write only. The values are strings made up of hexadecimal characters that " +
						"represent the WEP key. When wep_mode is 64bit the key should be 10 characteres long. When " +
						"wep_mode is 128bit the key should be 26 characters long. Example of wepkey:\n<wepkey1>\n" +
						"\tab01ef02d8\n</wepkey1>", 
						false, true, null, null));
		this.addTemplateCommand(new RCICommand(COMMAND_WEP_ENCRYP_KEY_2,
				"WEP Encription Key", "Write only. The values are strings made up of hexadecimal characters that " +
						"represent the WEP key. When wep_mode is 64bit the key should be 10 characteres long. When " +
						"wep_mode is 128bit the key should be 26 characters long. Example of wepkey:\n<wepkey2>\n" +
						"\tab01ef02d8\n</wepkey2>", 
						false, true, null, null));
		this.addTemplateCommand(new RCICommand(COMMAND_WEP_ENCRYP_KEY_3,
				"WEP Encription Key", "Write only. The values are strings made up of hexadecimal characters that " +
						"represent the WEP key. When wep_mode is 64bit the key should be 10 characteres long. When " +
						"wep_mode is 128bit the key should be 26 characters long. Example of wepkey:\n<wepkey3>\n" +
						"\tab01ef02d8\n</wepkey3>", 
						false, true, null, null));
		this.addTemplateCommand(new RCICommand(COMMAND_WEP_ENCRYP_KEY_4,
				"WEP Encription Key", "Write only. The values are strings made up of hexadecimal characters that " +
						"represent the WEP key. When wep_mode is 64bit the key should be 10 characteres long. When " +
						"wep_mode is 128bit the key should be 26 characters long. Example of wepkey:\n<wepkey4>\n" +
						"\tab01ef02d8\n</wepkey4>", 
						false, true, null, null));
		// Offers four values, although the help text explains only bss_join and ibss_join.
		this.addTemplateCommand(new RCICommand(COMMAND_WIR_PROTOCOL_MODE,
				"Wireless Protocol Mode", 
				"bss_join - Infrastructure (access Points), ibss_join - Peer to Peer (Ad Hoc)", 
				true, true, new String[]{"bss_join", "ibss_join", "ibss_join_create", "any"}, null));
		// The class allows space, '!', '?', ASCII letters, digits, '_' and '-' (literal because it
		// sits last). Because of {0,32}, the empty string passes, which the help text treats as
		// joining any network.
		this.addTemplateCommand(new RCICommand(COMMAND_WIR_SSID,
				"Wireless Network Name (SSID)", 
				"0-32 characters string. Empty string denotes automatically connect to any available network", 
				true, true, new String[]{"[ !?a-zA-Z0-9_-]{0,32}"}, null));
		// Branches cover 2340-2347, 2300-2339, 2000-2299, any four digits starting 0 or 1
		// (0000-1999), and up to three digits (0-999). So "2347" passes, "2348" fails, and an
		// empty value also fits the last branch.
		this.addTemplateCommand(new RCICommand(COMMAND_WIR_RTS_THRESHOLD,
				"Wireless RTS Threshold", "Value between 0-2347", 
				true, true, new String[]{"234[0-7]|23[0-3][0-9]|2[0-2][0-9]{2}|[0-1][0-9]{3}|[0-9]{0,3}"}, null));
		// Branches cover 256-259, 260-299, 300-999, 1000-1999, 2000-2299, 2300-2339 and 2340-2346.
		// For example, "1500" takes the 1[0-9]{3} branch, while "255" and "2347" fail.
		this.addTemplateCommand(new RCICommand(COMMAND_WIR_FRGMT_THRESHOLD,
				"Wireless Fragment Threshold", "Value between 256-2346", 
				true, true, new String[]{
						"25[6-9]|2[6-9][0-9]|[3-9][0-9]{2}|1[0-9]{3}|2[0-2][0-9]{2}|23[0-3][0-9]|234[0-6]"}, null));
		// The 5.5 rate is spelled with an underscore, as "5_5MB".
		this.addTemplateCommand(new RCICommand(COMMAND_WIR_MAX_TRANSMIT_RATE,
				"Wireless Max Transmit Rate", "", 
				true, true, new String[]{"1MB", "2MB", "5_5MB", "11MB"}, null));
		// A null allowed-value array, so the country name is described only by its help text.
		this.addTemplateCommand(new RCICommand(COMMAND_WIR_COUNTRY_CODE,
				"Wireless Country Code", 
				"Name of country not case sensitive. For example: United states Canada", 
				true, true, null, null));

		// The arrays list single tokens, while the help text allows comma-separated combinations
		// such as "wpa_psk,leap"; the same applies to encrypt, eap and options below.
		this.addTemplateCommand(new RCICommand(COMMAND_WIR_AUTHENTICATION,
				"Wireless Authentication", "Specify multiple types by using comma separated list with no spaces.", 
				true, true, new String[]{"open", "sharedkey", "wep_auth", "wpa_psk", "wpa_auth", "leap"}, null));
		this.addTemplateCommand(new RCICommand(COMMAND_WIR_ENCRYPTION,
				"Wireless Encryption", "Specify multiple types by using comma separated list with no spaces.", 
				true, true, new String[]{"open", "wep", "tkip", "ccmp"}, null));
		this.addTemplateCommand(new RCICommand(COMMAND_WIR_EAP,
				"Wireless outer/inner EAP", "Specify multiple types by using comma separated list with no spaces.", 
				true, true, new String[]{"leap", "peap", "tls", "ttls", "gtc", "md5", "mschapv2", "otp", 
						"ttls-chap", "ttls-mschap", "ttls-mschapv2", "ttls-pap"}, null));
		this.addTemplateCommand(new RCICommand(COMMAND_WIR_OPTIONS,
				"Wireless Options", "Specify multiple types by using comma separated list with no spaces. " +
						"Diversity valid only on devices with mutiple antennane", 
						true, true, new String[]{"diversity", "shortpreamble", "verifycert"}, null));
		// First flag false, like the WEP keys. The value takes up to 32 characters from dot,
		// space, ASCII letters, digits, '_' and '-', so an empty value fits the pattern.
		this.addTemplateCommand(new RCICommand(COMMAND_WPA_USER_NAME,
				"User Name", "The username that will be used when wpa-auth is being established. Up to 32 characters", 
				false, true, new String[]{"[. a-zA-Z0-9_-]{0,32}"}, null));
		// Same pattern and flags as wpa_username.
		this.addTemplateCommand(new RCICommand(COMMAND_WPA_PASSWORD,
				"Password", "The password that will be used when wpa-auth is being established. Up to 32 characters", 
				false, true, new String[]{"[. a-zA-Z0-9_-]{0,32}"}, null));
		// Requires 8 to 64 characters from the listed set, which includes comma, '¿', '?' and '!'.
		// A seven-character phrase fails the length bound.
		this.addTemplateCommand(new RCICommand(COMMAND_WPA_PRE_SHARED_KEY,
				"Pre-shared Key", "A pass phrase that gets converted into a preshared key. Setting this value requires " +
						"a lengthy calculation that can take over 30 seconds. 8 to 64 characters" , 
						false, true, new String[]{"[. ,¿?!a-zA-Z0-9_-]{8,64}"}, null));
	}

	/* (non-Javadoc)
	 * @see com.pelviza.workbench.rci.groups.AbstractRCICommandGroup#initializeModelAttributes()
	 */
	@Override
	protected void initializeModelAttributes() {
	}
}
