package com.pelviza.workbench.addp;

/**
 * ADDP context help IDs.
 */
public interface IADDPContextIds {

	// PREFIX.
	public static final String PREFIX = "com.pelviza.workbench.addp."; //$NON-NLS-1$

	// ADDP discovery dialog.
	public static final String ADDP_DISCOVERY_DIALOG = PREFIX + "discovery_dialog"; //$NON-NLS-1$
	// ADDP network configuration dialog.
	public static final String ADDP_NETWORK_CONFIG_DIALOG = PREFIX + "network_dialog"; //$NON-NLS-1$
	// ADDP register to iDigi dialog
	public static final String ADDP_REGISTER_TO_IDIGI_DIALOG = PREFIX + "register_to_iDigi_dialog"; //$NON-NLS-1$
}
