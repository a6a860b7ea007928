package com.pelviza.workbench.remoteConfiguration.internal.core;

import com.pelviza.workbench.remoteConfiguration.RemoteConfigurationPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IConfigurationTypeActionDelegate;
import com.pelviza.workbench.remoteConfiguration.internal.ui.remoteConfigurations.RemoteConfigurationTabGroupViewer;
import com.pelviza.workbench.remoteConfiguration.internal.ui.remoteConfigurations.RemoteTargetsConfigurationDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Action that forwards run() to a delegate and gives that delegate a requestor for resolving
 * unsaved edits in the visible dialog.
 */
public class ConfigurationTypeAction extends Action {
	private IConfigurationTypeActionDelegate delegate;

	public ConfigurationTypeAction(String text, int style) {
		super(text, style);
	}

	public void setActionDelegate(IConfigurationTypeActionDelegate delegate) {
		this.delegate = delegate;
		// Must be called with a non-null delegate before run(), which dereferences delegate.
		delegate.setConfirmationRequestor(requestor);
	}

	@Override
	public void run() {
		delegate.run(this);
	}

	/**
	 * Field initializers run before the constructor body, so requestor is already set when
	 * setActionDelegate hands it on.
	 */
	IConfigurationTypeActionDelegate.IConfirmationRequestor requestor = new IConfigurationTypeActionDelegate.IConfirmationRequestor(){
		@Override
		public boolean getConfirmation() {
			int status = shouldSaveCurrentConfig();
			if( status == 2) {
				// Save current configuration
				getTabViewer().handleApplyPressed(false);
				return true;
			} else if( status == 3) {
				// Discard current configuration changes
				getTabViewer().handleRevertPressed();
				return true;
			}
			// Any other code (1 for cancel, 1028 for a declined discard) returns false, so the
			// delegate should not proceed.
			return false;
		}
	};

	/**
	 * Call only while a RemoteTargetsConfigurationDialog is visible; the static lookup is cast and
	 * dereferenced without a null check.
	 */
	private RemoteConfigurationTabGroupViewer getTabViewer() {
		return ((RemoteTargetsConfigurationDialog) RemoteTargetsConfigurationDialog.getCurrentlyVisibleRemoteConfigurationDialog()).getTabViewer();
	}

	/**
	 * Returns whether the current remote configuration should be saved based on the dirty/writable state
	 * of the currently selected remote configuration.
	 *
	 * @return 2 to save, 3 to discard changes, any other value to cancel
	 */
	protected int shouldSaveCurrentConfig() {
		if (getTabViewer().isDirty()) {
			if (getTabViewer().canSave()) {
				return showSaveChangesDialog();
			}

			// Can't save, so ask if user wishes revert to unmodified content
			return showUnsavedChangesDialog();
		}

		// A clean viewer returns 3, so getConfirmation still calls handleRevertPressed before
		// returning true.
		return 3;
	}

	/**
	 * Shows the message dialog indicating that a currently selected configuration has unsaved changes.
	 * The appropriate actions are then taken based upon the user's response.
	 *
	 * @return 2 to save, 3 to discard changes, any other value to cancel
	 */
	private int showUnsavedChangesDialog() {
		if (getTabViewer().canSave()) {
			return showSaveChangesDialog();
		} else {
			return showDiscardChangesDialog();
		}
	}

	private int showSaveChangesDialog() {
		String message = "The configuration \"" + getTabViewer().getWorkingCopy().getName() + "\" has unsaved changes.  Do you wish to save them?";
		MessageDialog dialog = new MessageDialog(
				RemoteConfigurationPlugin.getStandardDisplay().getActiveShell(), "Save changes?", null,
				message, MessageDialog.QUESTION, new String[] { "Yes", "No", "Cancel" }, 0);
		// open() returns the index of the pressed button.
		int ret =  dialog.open();
		// 1 = cancel, 2 = save, 3 = discard
		int val = 1;
		// Yes (0) maps to 2 (save) and No (1) maps to 3 (discard); Cancel or any other return
		// stays 1.
		if ( ret == 0 || ret == 1) {
			val = ret == 0 ? 2 : 3;
		}
		return val;
	}

	private int showDiscardChangesDialog() {
		StringBuffer buffer = new StringBuffer("The configuration \"" + getTabViewer().getWorkingCopy().getName() + "\" has unsaved changes that CANNOT be saved because of the following error:\n");

		// Get the error message from the current remote configuration
		buffer.append(getTabViewer().getErrorMesssage());
		buffer.append("\nDo you wish to discard changes?\n");

		MessageDialog dialog = new MessageDialog(
				RemoteConfigurationPlugin.getStandardDisplay().getActiveShell(), "Discard changes?", null,
				buffer.toString(), MessageDialog.QUESTION, new String[] { "Yes", "No" }, 1);

		// Declining to discard cancels the operation: 1028 is neither 2 nor 3, so getConfirmation
		// returns false.
		int val = 1028;
		if (dialog.open() == 0) {
			// Don't let the config change selection. Otherwise will have problems
			// adding it to the cfg list while we are restoring it
			((RemoteTargetsConfigurationDialog) RemoteTargetsConfigurationDialog.getCurrentlyVisibleRemoteConfigurationDialog())
				.setAutoSelect(false);
			// Discard changes is specified.  Restore configuration
			getTabViewer().handleRevertPressed();
			// Returning 3 lets getConfirmation go on without saving the discarded changes.
			val = 3;
			// Set auto select back to true
			((RemoteTargetsConfigurationDialog) RemoteTargetsConfigurationDialog.getCurrentlyVisibleRemoteConfigurationDialog())
			.setAutoSelect(true);
		}
		return val;
	}
}
