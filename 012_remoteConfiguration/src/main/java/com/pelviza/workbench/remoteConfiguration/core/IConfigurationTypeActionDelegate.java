/*
 * Lets a configuration type action hand its run to a delegate, which is given a requestor for
 * confirmation.
 */
package com.pelviza.workbench.remoteConfiguration.core;

import org.eclipse.jface.action.IAction;

public interface IConfigurationTypeActionDelegate {
	
	public interface IConfirmationRequestor {
		public boolean getConfirmation();
	}

	public void setConfirmationRequestor(IConfirmationRequestor requestor);
	public void run(IAction action);

}
