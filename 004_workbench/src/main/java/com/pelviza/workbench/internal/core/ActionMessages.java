/*
 * Static message strings filled by Eclipse NLS from a bundle named after this class.
 */
package com.pelviza.workbench.internal.core;

import org.eclipse.osgi.util.NLS;

public class ActionMessages extends NLS {
	
	/**
	 * Bound with three arguments: host page, URL-encoded user and URL-encoded password.
	 */
	public static String PAGE_TEMPLATE;
	
	static{
		NLS.initializeMessages(ActionMessages.class.getName(), ActionMessages.class);
	}
}
