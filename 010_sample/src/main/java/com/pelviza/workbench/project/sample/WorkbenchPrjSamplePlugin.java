package com.pelviza.workbench.project.sample;

import com.pelviza.workbench.project.sample.internal.core.SampleProjectManager;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * This class controls the UI Plug-in life cycle.
 */
@SuppressWarnings("restriction")
public class WorkbenchPrjSamplePlugin extends AbstractUIPlugin {
	
	// PLUG-IN ID
	/** The plug-in ID. */
	public static final String PLUGIN_ID = "com.pelviza.workbench.project.sample";
	
	// CONSTANTS
	/** Readme filename. */
	public static final String README_FILE = "ReadMe.txt";
	
	// VARIABLES
	private static WorkbenchPrjSamplePlugin plugin;

	/**
	 * Created lazily by getSampleProjectManager, so it stays null until someone first asks for it.
	 * Stop shuts it down only if it was ever created.
	 */
	private SampleProjectManager fSamplesManager;
	
	/**
	 * Creates a new plugin instance.
	 */
	public WorkbenchPrjSamplePlugin() {}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// getDefault, logWarning and logError rely on this being set, so they work only after
		// start has run.
		plugin = this;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// The manager is shut down before the shared instance is cleared and before the bundle
		// stops, while plugin services are still available to it.
		if (fSamplesManager != null)
			fSamplesManager.shutdown();
		// From here on getDefault returns null, so logWarning and logError must not be called
		// after stop.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 *
	 * @return the shared instance
	 */
	public static WorkbenchPrjSamplePlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns the workspace instance.
	 *
	 * @return the workspace instance
	 */
	public static IWorkspace getWorkspace() {
		return ResourcesPlugin.getWorkspace();
	}

	/**
	 * Returns the standard display to be used. The method first checks, if
	 * the thread calling this method has an associated disaply. If so, this
	 * display is returned. Otherwise the method returns the default display.
	 * 
	 * @return The standard display.
	 */
	public static Display getStandardDisplay() {
		// getCurrent returns a display only on a thread that owns one, such as the UI thread.
		// Other threads fall back to the default display.
		Display display= Display.getCurrent();
		if (display == null) {
			display= Display.getDefault();
		}
		return display;
	}
	

	/**
	 * Log a warning message
	 *
	 * @param warningMsg Warning message string to log
	 * @param t error throwable to log
	 */
	public static void logWarning(String warningMsg, Throwable t) {
		getDefault().getLog().log(new Status(IStatus.WARNING, PLUGIN_ID, 4, "A warning occurred in the " + PLUGIN_ID + " plug-in. \n" + warningMsg, t));

	}
	
	/**
	 * Log an error message
	 *
	 * @param errorMsg Error message string to log
	 * @param t error throwable to log
	 */
	public static void logError(String errorMsg, Throwable t) {
		getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, 4, "Error occurred in the " + PLUGIN_ID + " plug-in. \n" + errorMsg, t));

	}
	
	public SampleProjectManager getSampleProjectManager() {
		// The first call creates the manager and later calls return that same instance.
		if (fSamplesManager == null)
			fSamplesManager = new SampleProjectManager();
		return fSamplesManager;
	}
	
	
	
}
