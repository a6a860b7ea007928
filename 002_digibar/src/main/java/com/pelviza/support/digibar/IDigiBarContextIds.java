/*
 * String IDs, each made by appending a suffix to the shared PREFIX.
 */
package com.pelviza.support.digibar;

public interface IDigiBarContextIds 
{
	String PREFIX = "com.pelviza.support.digiBar."; //$NON-NLS-1$
	
	String NOTIFICATION_CENTER_PREFERENCES = PREFIX + "notification_center_preferences"; //$NON-NLS-1$
	
	String NOTIFICATION_CENTER_VIEW = PREFIX + "nc_view"; //$NON-NLS-1$
}
