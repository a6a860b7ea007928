package com.pelviza.workbench.rci.groups;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.model.RCIError;

import java.util.ArrayList;

/**
 * Group responsible for the management of the RCI {@code mobile_stats} RCI command.
 *
 */
public class MobileStatsGroup extends AbstractRCICommandGroup implements Cloneable {

	/* All commands of the <mobile_stats> RCI command */

	/**
	 * Mobile Version.
	 */
	public static final String COMMAND_MOBILE_VERSION = "mobile_version";

	/**
	 * Modemtype.
	 */
	public static final String COMMAND_MODEMTYPE = "modemtype";

	/**
	 * SIM card Identification Number.
	 */
	public static final String COMMAND_ICCID = "iccid";

	/**
	 * Mobile module Manufacturer.
	 */
	public static final String COMMAND_MANUF = "manuf";

	/**
	 * GSM IMSI Number.
	 */
	public static final String COMMAND_IMSI = "imsi";

	/**
	 * Mobile Model ID.
	 */
	public static final String COMMAND_MODEL = "model";

	/**
	 * Serial number.
	 */
	public static final String COMMAND_SN = "sn";

	/**
	 * Revision ID.
	 */
	public static final String COMMAND_REV = "rev";

	/**
	 * Signal quality.
	 */
	public static final String COMMAND_QUALITY = "quality";

	/**
	 * Received Signal Strength Indicator.
	 */
	public static final String COMMAND_RSSI = "rssi";

	/**
	 * GSM location.
	 */
	public static final String COMMAND_LAC = "lac";

	/**
	 * GSM CellID.
	 */
	public static final String COMMAND_CID = "cid";

	/**
	 * Phone number.
	 */
	public static final String COMMAND_PHNUM = "phnum";

	/**
	 * Registration status.
	 */
	public static final String COMMAND_RSTAT = "rstat";

	/**
	 * Variable info for this modem.
	 */
	public static final String COMMAND_VARINFO = "varinfo";

	// Sub-Commands.

	/**
	 * Variable info description.
	 */
	public static final String SUBCOMMAND_DESC = "desc";

	/**
	 * Variable info data.
	 */
	public static final String SUBCOMMAND_STATE = "state";

	/**
	 * The name that identifies RCI mobile_stats group.
	 */
	public static final String RCI_NAME = "mobile_stats";

	/**
	 * Passed to the superclass as this group's comment. Its text matches
	 * initializeModelAttributes, which registers nothing.
	 */
	private static final String COMMENT = "No attributes defined for this group.";

	/**
	 * Constructor that will fill the list of commands and their 
	 * restrictions.
	 */
	public MobileStatsGroup() {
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
	public MobileStatsGroup(ArrayList<RCIError> errors, ArrayList<RCIAttribute> attributes, ArrayList<RCICommand> commands) {
		// The three lists are passed to the superclass as given.
		super(RCI_NAME, COMMENT, false, errors, attributes, commands);
	}

	/**
	 * Registers one template command per constant above, all with the same flag pair. Only rssi
	 * has value patterns; quality, rstat and varinfo also carry a numeric attribute.
	 */
	@Override
	protected void initializeModelCommands() {

		// <mobile_version>
		RCICommand mobileVersion_cmd = new RCICommand(COMMAND_MOBILE_VERSION,
				"Version",
				"",
				true,
				false,
				null,
				null);
		addTemplateCommand(mobileVersion_cmd);

		// <modemtype>
		RCICommand modemtype_cmd = new RCICommand(COMMAND_MODEMTYPE,
				"Modem type",
				"",
				true,
				false,
				null,
				null);
		addTemplateCommand(modemtype_cmd);

		// <iccid>
		RCICommand iccid_cmd = new RCICommand(COMMAND_ICCID,
				"ICCID",
				"",
				true,
				false,
				null,
				null);
		addTemplateCommand(iccid_cmd);

		// <manuf>
		RCICommand manuf_cmd = new RCICommand(COMMAND_MANUF,
				"Manufacturer ID",
				"",
				true,
				false,
				null,
				null);
		addTemplateCommand(manuf_cmd);

		// <imsi>
		RCICommand imsi_cmd = new RCICommand(COMMAND_IMSI,
				"GSM IMSI",
				"",
				true,
				false,
				null,
				null);
		addTemplateCommand(imsi_cmd);					

		// <model>
		RCICommand model_cmd = new RCICommand(COMMAND_MODEL,
				"Model ID",
				"",
				true,
				false,
				null,
				null);
		addTemplateCommand(model_cmd);			

		// <sn>
		RCICommand sn_cmd = new RCICommand(COMMAND_SN,
				"Serial number",
				"",
				true,
				false,
				null,
				null);
		addTemplateCommand(sn_cmd);				

		// <rev>
		RCICommand rev_cmd = new RCICommand(COMMAND_REV,
				"Revision ID",
				"",
				true,
				false,
				null,
				null);
		addTemplateCommand(rev_cmd);							

		// <quality>
		RCICommand quality_cmd = new RCICommand(COMMAND_QUALITY,
				"Signal quality",
				"",
				true,
				false,
				null,
				null);
		// 'max' attribute
		RCIAttribute quality_max_attribute = new RCIAttribute("max", new String[] {"[0-9]{1,6}"});
		// The max attribute takes 1 to 6 digits with no sign, so 0 through 999999.
		quality_cmd.addAttribute(quality_max_attribute);
		addTemplateCommand(quality_cmd);							

		// <rssi>
		String[] validRegexps = new String[] {"[0-9]{1,6}"};
		// RSSI is the only command here with value patterns: 1 to 6 digits, with no sign and no
		// decimal point.
		RCICommand rssi_cmd = new RCICommand(COMMAND_RSSI,
				"RSSI",
				"",
				true,
				false,
				validRegexps,
				null);
		addTemplateCommand(rssi_cmd);			

		// <lac>
		RCICommand lac_cmd = new RCICommand(COMMAND_LAC,
				"GSM location",
				"",
				true,
				false,
				null,
				null);
		addTemplateCommand(lac_cmd);							

		// <cid>
		RCICommand cid_cmd = new RCICommand(COMMAND_CID,
				"GSM Cell ID",
				"",
				true,
				false,
				null,
				null);
		addTemplateCommand(cid_cmd);						

		// <phnum>
		RCICommand phnum_cmd = new RCICommand(COMMAND_PHNUM,
				"Phone number",
				"",
				true,
				false,
				null,
				null);
		addTemplateCommand(phnum_cmd);						

		// <rstat>
		RCICommand rstat_cmd = new RCICommand(COMMAND_RSTAT,
				"Registration status",
				"",
				true,
				false,
				null,
				null);
		// 'code' attribute
		RCIAttribute rstat_code_attribute = new RCIAttribute("code", new String[] {"[0-9]{1,6}"});
		// The code attribute takes 1 to 6 digits, for example "1" or "000005".
		rstat_cmd.addAttribute(rstat_code_attribute);
		addTemplateCommand(rstat_cmd);			

		// <varinfo>
		RCICommand varinfo_cmd = new RCICommand(COMMAND_VARINFO,
				"Variable info for this modem",
				"",
				true,
				false,
				null,
				null);
		// 'index' attribute
		RCIAttribute varinfo_index_attribute = new RCIAttribute("index", new String[] {"[0-9]{1,6}"});
		// The index attribute takes 1 to 6 digits, the same shape as the other attributes in this
		// group.
		varinfo_cmd.addAttribute(varinfo_index_attribute);

		// <desc> child command of <varinfo> 
		RCICommand desc_cmd = new RCICommand(SUBCOMMAND_DESC,
				"Variable info description",
				"",
				true,
				false,
				null,
				null);
		// desc and state are attached to varinfo rather than to the group, so they appear only as
		// children of varinfo.
		varinfo_cmd.addTemplateChild(desc_cmd);

		// <state> child command of <varinfo> 
		RCICommand state_cmd = new RCICommand(SUBCOMMAND_STATE,
				"Variable info data",
				"",
				true,
				false,
				null,
				null);
		varinfo_cmd.addTemplateChild(state_cmd);
		// varinfo is added to the group only after its attribute and both children have been
		// attached.
		addTemplateCommand(varinfo_cmd);
	}

	/**
	 * Codes are fixed numbers and 4 is not defined here. Permissions is 5 in this group but 29 in
	 * the ppp group.
	 */
	@Override
	protected void initializeModelErrors() {

		addTemplateError(new RCIError(1, "Internal error (load failed)"));
		addTemplateError(new RCIError(2, "Internal error (save failed)"));
		addTemplateError(new RCIError(3, "Field specified does not exist"));
		addTemplateError(new RCIError(5, "Insufficient permissions"));
		addTemplateError(new RCIError(6, "Invalid provider"));

	}

	@Override
	protected void initializeModelAttributes() {
		// Do nothing (no attributes defined for this group)
	}

}
