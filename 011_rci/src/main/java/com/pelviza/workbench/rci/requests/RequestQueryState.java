/*
 * Declares the "query_state" request with no attributes of its own; without groups it renders as
 * "<query_state/>", and any added groups become its child elements.
 */
package com.pelviza.workbench.rci.requests;

public class RequestQueryState extends AbstractRCIRequest implements Cloneable {
	
	public static final String REQUEST_QUERY_STATE = "query_state";
	public static final String REQUEST_DESCRIPTION = "Request current device state such as statistics and status. Sub-element may be suplied to subset results.";
	public static final String RESPONSE_DESCRIPTION = "Returns requested state. Requests specifying no groups (eg. <query_state/>) return all state.";
	
	public RequestQueryState() {
		super(REQUEST_QUERY_STATE, REQUEST_DESCRIPTION, RESPONSE_DESCRIPTION);
	}
	
	@Override
	public Object clone() {
		return super.clone();
	}
	
}
