/*
 * Opens the remote configuration dialog under a busy indicator, reusing one that is already
 * visible instead of opening a second. Before and after the dialog it fires a "gettingRemoteData"
 * property change, false to true and then true to false, through the plug-in's workbench actions
 * manager. Instances register for those events in init(IAction) and remove themselves in dispose.
 * While a source is loading, propertyChange disables the action.
 */
package com.pelviza.workbench.remoteConfiguration.ui;

import com.pelviza.workbench.remoteConfiguration.RemoteConfigurationPlugin;
import com.pelviza.workbench.remoteConfiguration.internal.ui.remoteConfigurations.RemoteTargetsConfigurationDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * This action displays the dialog for
 * configuring a remote connection.
 */
public class RemoteConfigurationAction
	extends Action
	implements IWorkbenchWindowActionDelegate,
			   IActionDelegate2,
			   IPropertyChangeListener
{
	private IWorkbenchWindow window;
	private IAction fAction = null;
	/**
	 * Event source that started the current loading phase, or null when none is tracked; only that
	 * source's next event can re-enable the action.
	 */
	private Object source = null;
	/**
	 * Written inside the runnable and read after BusyIndicator.showWhile returns, which runs the
	 * runnable on the calling thread before returning.
	 */
	private int result;

	/*
	 *  (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	@Override
	public void run(IAction action)
	{
		Runnable r= new Runnable() {
			@Override
			public void run() {
				RemoteConfigurationPlugin.getDefault().getWorkbenchActionsManager().
				firePropertyChange(RemoteConfigurationAction.this, "gettingRemoteData",
					new Boolean(false), new Boolean(true));
				RemoteTargetsConfigurationDialog dialog=
					(RemoteTargetsConfigurationDialog)RemoteTargetsConfigurationDialog.getCurrentlyVisibleRemoteConfigurationDialog();
				// A dialog that is already open counts as success, so the action does not stack a
				// second dialog.
				if (dialog != null)
					result = Window.OK;
				else {
					dialog = new RemoteTargetsConfigurationDialog(getShell(),
														"Device Manager");
					result = dialog.open();
				}
				RemoteConfigurationPlugin.getDefault().getWorkbenchActionsManager().
				firePropertyChange(RemoteConfigurationAction.this, "gettingRemoteData",
					new Boolean(true), new Boolean(false));
			}
		};
		BusyIndicator.showWhile(RemoteConfigurationPlugin.getStandardDisplay(), r);
		// Action.notifyResult reports success only for Window.OK; any other return code counts as
		// failure.
		notifyResult(result == Window.OK);
	}

	@Override
	public void run() {
		// Passing this works because Action itself implements IAction.
		this.run(this);
	}

	/*
	 *  (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		this.fAction = action;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	@Override
	public void dispose()
	{
		RemoteConfigurationPlugin.getDefault().getWorkbenchActionsManager().
			removePropertyChangeListener(this);
	}

	/*
	 *  (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	@Override
	public void init(IWorkbenchWindow window)
	{
		this.window = window;
	}

	/*
	 * Returns a shell to open the configuration dialog on.
	 * @return A shell to open the configuration dialog.
	 */
	private Shell getShell()
	{
		if (window != null)
			return window.getShell();
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate2#init(org.eclipse.jface.action.IAction)
	 */
	@Override
	public void init(IAction action)
	{
		this.fAction = action;
		RemoteConfigurationPlugin.getDefault().getWorkbenchActionsManager().
			addPropertyChangeListener(this);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate2#runWithEvent(org.eclipse.jface.action.IAction, org.eclipse.swt.widgets.Event)
	 */
	@Override
	public void runWithEvent(IAction action, Event event)
	{
		this.run(action);
	}

	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		String property = event.getProperty();
		if (((event.getSource() instanceof IWorkbenchWindowActionDelegate) &&
			 property.equals("gettingRemoteData"))
			|| ((event.getSource() instanceof IViewPart) &&
				property.equals("loadingRemoteRegisters"))) {
			// Cast assumes a Boolean new value, which is what run fires for "gettingRemoteData".
			boolean gettingData = ((Boolean)event.getNewValue()).booleanValue();
			// Example: A fires true, so source becomes A and the action is disabled. B then fires
			// true and is ignored because source is set. A fires false, so the action is enabled
			// and source is cleared. B's later false is ignored because source is null and
			// gettingData is false.
			if (source != null && source.equals(event.getSource())) {
				// fAction must already be set by init(IAction) or selectionChanged.
				fAction.setEnabled(!gettingData);
				source = null;
			} else if (source == null && gettingData) {
				source = event.getSource();
				fAction.setEnabled(!gettingData);
			}
		}
	}
}
