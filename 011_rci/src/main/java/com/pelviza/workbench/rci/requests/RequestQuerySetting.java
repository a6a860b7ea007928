/*
 * Declares the "query_setting" request, passing only its element name and descriptions to the base
 * class, so it starts with no attributes or groups and renders as "<query_setting/>" until groups
 * are added.
 */
package com.pelviza.workbench.rci.requests;

public class RequestQuerySetting extends AbstractRCIRequest implements Cloneable {
	
	public static final String REQUEST_QUERY_SETTING = "query_setting";
	public static final String REQUEST_DESCRIPTION = "Request for device settings. May contain setting group elements to subset query (only setting group subset supported. Subsetting below this level not supported).";
	public static final String RESPONSE_DESCRIPTION = "Returns requested config settings. Requests specifying no settings groups (eg. <query_setting/>) return all settings.";
	
	public RequestQuerySetting() {
		super(REQUEST_QUERY_SETTING, REQUEST_DESCRIPTION, RESPONSE_DESCRIPTION);
	}
	
	@Override
	public Object clone() {
		// The copy comes from the base class, which sets its groups to null.
		return super.clone();
	}
	
}
