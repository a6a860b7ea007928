/*
 * Declares the "reboot" request, which carries only its name and descriptions and renders as
 * "<reboot/>" while no groups are added.
 */
package com.pelviza.workbench.rci.requests;

public class RequestReboot extends AbstractRCIRequest implements Cloneable {
	
	public static final String REQUEST_REBOOT = "reboot";
	public static final String REQUEST_DESCRIPTION = "Reboots device immediately.";
	public static final String RESPONSE_DESCRIPTION = "No expected answer.";
	
	public RequestReboot() {
		super(REQUEST_REBOOT, REQUEST_DESCRIPTION, RESPONSE_DESCRIPTION);
	}
	
	@Override
	public Object clone() {
		return super.clone();
	}
	
}
