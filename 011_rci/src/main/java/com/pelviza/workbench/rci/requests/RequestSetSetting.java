/*
 * Declares the "set_setting" request; the base class renders it self-closing until groups are
 * added, and each group is written as a child one tab deeper.
 */
package com.pelviza.workbench.rci.requests;

public class RequestSetSetting extends AbstractRCIRequest implements Cloneable {
	
	public static final String REQUEST_SET_SETTING = "set_setting";
	public static final String REQUEST_DESCRIPTION = "Set settings specified in setting element. Settings data required.";
	public static final String RESPONSE_DESCRIPTION = "Empty setting groups in reply indicate success. Errors returned as error format.";
	
	public RequestSetSetting() {
		super(REQUEST_SET_SETTING, REQUEST_DESCRIPTION, RESPONSE_DESCRIPTION);
	}
	
	@Override
	public Object clone() {
		return super.clone();
	}
	
}
