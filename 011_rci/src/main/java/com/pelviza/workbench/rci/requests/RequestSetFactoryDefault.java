/*
 * Declares the "set_factory_default" request with just its name and descriptions; clones made from
 * it come back with their groups cleared by the base class.
 */
package com.pelviza.workbench.rci.requests;

public class RequestSetFactoryDefault extends AbstractRCIRequest implements Cloneable {
	
	public static final String REQUEST_SET_FACTORY_DEFAULT = "set_factory_default";
	public static final String REQUEST_DESCRIPTION = "Sets device settings to factory defaults. Same semantics as \"set_setting\"";
	public static final String RESPONSE_DESCRIPTION = "Same semantics as \"set_setting\".";
	
	public RequestSetFactoryDefault() {
		super(REQUEST_SET_FACTORY_DEFAULT, REQUEST_DESCRIPTION, RESPONSE_DESCRIPTION);
	}
	
	@Override
	public Object clone() {
		return super.clone();
	}
	
}
