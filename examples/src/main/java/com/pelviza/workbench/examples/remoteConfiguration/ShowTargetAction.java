/*
 * Once the confirmation requestor agrees, reads the working copy of the remote configuration
 * dialog that is currently visible and shows its host attribute in an information dialog. If
 * reading the attribute fails, an error dialog is shown instead. setConfirmationRequestor has to
 * be called before run, because run uses the requestor directly.
 */
package com.pelviza.workbench.examples.remoteConfiguration;

import com.pelviza.workbench.remoteConfiguration.core.IConfigurationTypeActionDelegate;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;
import com.pelviza.workbench.remoteConfiguration.internal.ui.remoteConfigurations.RemoteTargetsConfigurationDialog;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * The example type's action: asks to save or discard pending changes, then shows the host the
 * configuration targets.
 */
public class ShowTargetAction implements IConfigurationTypeActionDelegate {

	private IConfirmationRequestor requestor;

	public void setConfirmationRequestor(IConfirmationRequestor requestor) {
		this.requestor = requestor;
	}

	public void run(IAction action) {
		// A refusal returns before the dialog or its working copy is touched.
		if (!requestor.getConfirmation())
			return;
		// The visible dialog is cast to RemoteTargetsConfigurationDialog. A null working copy is
		// reported as "No configuration" rather than read.
		IRemoteConfigurationWorkingCopy configuration = ((RemoteTargetsConfigurationDialog) RemoteTargetsConfigurationDialog
				.getCurrentlyVisibleRemoteConfigurationDialog()).getTabViewer().getWorkingCopy();
		try {
			// A host that is not set shows as "Target: " with nothing after it, because the
			// attribute lookup defaults to an empty text.
			MessageDialog.openInformation(Display.getDefault().getActiveShell(), action.getText(), configuration == null
					? "No configuration" : "Target: " + configuration.getAttribute(DeviceTab.ATTR_HOST, "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} catch (CoreException e) {
			MessageDialog.openError(Display.getDefault().getActiveShell(), action.getText(), e.getMessage());
		}
	}
}
