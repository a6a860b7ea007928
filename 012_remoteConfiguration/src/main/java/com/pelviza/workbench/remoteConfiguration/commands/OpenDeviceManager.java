/*
 * Opens the device manager dialog from a command, unless one is already visible, and ties the life
 * of a temporary parent shell to that dialog.
 */
package com.pelviza.workbench.remoteConfiguration.commands;

import com.pelviza.workbench.remoteConfiguration.RemoteConfigurationPlugin;
import com.pelviza.workbench.remoteConfiguration.internal.ui.remoteConfigurations.RemoteTargetsConfigurationDialog;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IHandlerListener;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Shell;

public class OpenDeviceManager implements IHandler {

	@Override
	public void addHandlerListener(IHandlerListener handlerListener) {}

	@Override
	public void dispose() {}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				RemoteTargetsConfigurationDialog rtcd =
						(RemoteTargetsConfigurationDialog) RemoteTargetsConfigurationDialog.getCurrentlyVisibleRemoteConfigurationDialog();
				// A new dialog is opened only when none is currently visible; an open one is left
				// as it is.
				if (rtcd == null) {
					// This shell exists only to parent the dialog, so the branches below must
					// dispose it.
					final Shell parent = new Shell();
					rtcd = new RemoteTargetsConfigurationDialog(parent,
							"Device Manager");
							rtcd.open();
					Shell[] children = parent.getShells();
					// If no child shell remains after open, nothing holds the parent and it is
					// disposed at once; otherwise it is disposed when the first child shell is
					// disposed.
					if (children.length == 0) {
						parent.dispose();
					} else {
						children[0].addDisposeListener(new DisposeListener() {
							@Override
							public void widgetDisposed(DisposeEvent e) {
								parent.dispose();
							}
						});
					}
				}
			}
		};

		// showWhile runs the runnable on the calling thread and shows a busy cursor on the display
		// until it returns.
		BusyIndicator.showWhile(RemoteConfigurationPlugin.getStandardDisplay(),
			r);

		return null;
	}

	/**
	 * The handler is always enabled and handled, and listeners are never stored, so its state
	 * never changes.
	 */
	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean isHandled() {
		return true;
	}

	@Override
	public void removeHandlerListener(IHandlerListener handlerListener) {}

}
