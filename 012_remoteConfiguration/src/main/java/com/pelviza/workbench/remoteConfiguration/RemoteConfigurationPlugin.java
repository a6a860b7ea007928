package com.pelviza.workbench.remoteConfiguration;

import com.pelviza.workbench.remoteConfiguration.internal.core.RemoteConfigurationsManager;
import com.pelviza.workbench.remoteConsole.ui.ConsoleManager;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The Device Manager plug-in: remote configuration types, their configurations and the dialog
 * that edits them.
 */
public class RemoteConfigurationPlugin extends AbstractUIPlugin {

	/** The plug-in ID. */
	public static final String PLUGIN_ID = "com.pelviza.workbench.remoteConfiguration"; //$NON-NLS-1$

	// The shared instance.
	private static RemoteConfigurationPlugin plugin;

	private RemoteConfigurationsManager remoteConfigurationManager;
	private ConsoleManager workbenchActionsManager;

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		if (workbenchActionsManager != null)
			workbenchActionsManager.shutdown();
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 * 
	 * @return The shared instance.
	 */
	public static RemoteConfigurationPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns the display of the calling thread if it has one, the default display otherwise.
	 * 
	 * @return The standard display.
	 */
	public static Display getStandardDisplay() {
		Display display = Display.getCurrent();
		if (display == null)
			display = Display.getDefault();
		return display;
	}

	/**
	 * Returns the manager of the remote configuration types and configurations.
	 * 
	 * @return The remote configurations manager.
	 */
	public synchronized RemoteConfigurationsManager getRemoteConfigurationManager() {
		if (remoteConfigurationManager == null)
			remoteConfigurationManager = new RemoteConfigurationsManager(getStateLocation().append(".remoteConfigurations")); //$NON-NLS-1$
		return remoteConfigurationManager;
	}

	/**
	 * Returns the manager that tells the workbench actions which of them is busy.
	 * 
	 * @return The workbench actions manager.
	 */
	public synchronized ConsoleManager getWorkbenchActionsManager() {
		if (workbenchActionsManager == null)
			workbenchActionsManager = new ConsoleManager();
		return workbenchActionsManager;
	}

	/**
	 * Returns the image descriptor of the image that an attribute of a contribution names, a path
	 * in the contributing plug-in.
	 * 
	 * @param element The contributed element.
	 * @param attribute The attribute holding the image path.
	 * @return The image descriptor, or null if the attribute is not set.
	 */
	public static ImageDescriptor getImageDescriptor(IConfigurationElement element, String attribute) {
		String path = element.getAttribute(attribute);
		if (path == null)
			return null;
		Bundle bundle = Platform.getBundle(element.getContributor().getName());
		URL url = bundle == null ? null : FileLocator.find(bundle, new Path(path), null);
		return url == null ? ImageDescriptor.getMissingImageDescriptor() : ImageDescriptor.createFromURL(url);
	}
}
