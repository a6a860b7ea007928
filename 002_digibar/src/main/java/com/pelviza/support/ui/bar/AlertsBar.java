package com.pelviza.support.ui.bar;

import com.pelviza.support.digibar.CheckTimer;
import com.pelviza.support.digibar.core.BarAction;
import com.pelviza.support.digibar.digiBarPlugin;
import com.pelviza.support.digibar.utils.IdigiBar;
import com.pelviza.support.digibar.utils.NCViewUtils;

import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The notification bar: a tool bar in the status line of the active workbench window with one
 * {@link BarAction} per <code>DigiBarAction</code> contribution (extension point DigiBar) that the
 * "iconsPreference" list does not hide, and the {@link CheckTimer} that synchronizes them.
 */
public class AlertsBar extends ContributionItem
{
	private ToolBarManager toolBarManager;
	
	private ArrayList<BarAction> actions = new ArrayList<BarAction>();
	
	private IStatusLineManager statusLine;
	
	private CheckTimer timer;

	/**
	 * Creates one action per shown contribution.
	 * @param style the tool bar style
	 * @param id the id of this item in the status line
	 */
	public AlertsBar(int style, String id)
	{
		super(id);
		toolBarManager = new ToolBarManager(style);
		String hidden = digiBarPlugin.getDefault().getPreferenceStore().getString("iconsPreference"); //$NON-NLS-1$
		IConfigurationElement[] infos = Platform.getExtensionRegistry().getConfigurationElementsFor(digiBarPlugin.PLUGIN_ID, "DigiBar"); //$NON-NLS-1$
		for (int i = 0; i < infos.length; i++)
		{
			// Same substring test as the view and the preference page.
			if (!infos[i].getName().equals("DigiBarAction") || hidden.indexOf(infos[i].getAttribute("ID")) != -1) //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			try
			{
				BarAction action = new BarAction(infos[i].getAttribute("Notification"), IAction.AS_PUSH_BUTTON, toolBarManager); //$NON-NLS-1$
				action.setId(infos[i].getAttribute("ID")); //$NON-NLS-1$
				action.setToolTipText(infos[i].getAttribute("Name")); //$NON-NLS-1$
				action.setActionDelegate((IdigiBar) infos[i].createExecutableExtension("Class")); //$NON-NLS-1$
				action.setNormalImageDescriptor(getImage(infos[i], "Icon")); //$NON-NLS-1$
				action.setBlinkImageDescriptor(getImage(infos[i], "BlinkIcon")); //$NON-NLS-1$
				action.setImageDescriptor(action.getNormalImageDescriptor());
				actions.add(action);
				toolBarManager.add(action);
			}
			catch (CoreException e)
			{
				digiBarPlugin.logError("Notification action " + infos[i].getAttribute("ID") + " not created", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
	}

	private static ImageDescriptor getImage(IConfigurationElement info, String attribute)
	{
		ImageDescriptor descriptor = AbstractUIPlugin.imageDescriptorFromPlugin(info.getContributor().getName(), info.getAttribute(attribute));
		return descriptor != null ? descriptor : ImageDescriptor.getMissingImageDescriptor();
	}

	/**
	 * Puts the bar into the status line of the active workbench window and starts the timer that
	 * synchronizes the actions.
	 */
	public void createInActiveWindow()
	{
		NCViewUtils.getStandardDisplay().syncExec(new Runnable() {
			public void run()
			{
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0)
					window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
				if (window instanceof WorkbenchWindow)
				{
					statusLine = ((WorkbenchWindow) window).getStatusLineManager();
					statusLine.add(AlertsBar.this);
					statusLine.update(true);
				}
			}
		});
		timer = new CheckTimer(this);
		timer.start();
	}

	@Override
	public void fill(Composite parent)
	{
		toolBarManager.createControl(parent);
	}

	/**
	 * Stops the timers and removes the bar from the status line.
	 */
	@Override
	public void dispose()
	{
		if (timer != null)
			timer.stop();
		for (int i = 0; i < actions.size(); i++)
			if (actions.get(i).isBlinking())
				actions.get(i).stopBlinking();
		if (statusLine != null)
		{
			final IStatusLineManager line = statusLine;
			statusLine = null;
			NCViewUtils.getStandardDisplay().syncExec(new Runnable() {
				public void run()
				{
					line.remove(AlertsBar.this);
					line.update(true);
					toolBarManager.dispose();
				}
			});
		}
	}

	/**
	 * @return the actions of the bar
	 */
	public ArrayList<BarAction> getActions()
	{
		return actions;
	}
}
