package com.pelviza.workbench.x3;

import com.pelviza.workbench.x3.core.X3RouterManager;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * This class controls the X3 functions: it holds the one {@link X3RouterManager} that keeps a
 * router for each serial port.
 */
public class X3Plugin extends Plugin {

	/**
	 * Plugin ID string
	 */
	public static final String PLUGIN_ID = "com.pelviza.workbench.x3";

	/**
	 * Active singleton object
	 */
	private static X3Plugin plugin;

	/**
	 * The X3RouterManager singleton instance.
	 */
	private static X3RouterManager x3RouterManager;

	/**
	 * Constructor. The instance is the shared one from here on, as {@link Logger} asks it whether
	 * debugging is on as soon as it is loaded.
	 */
	public X3Plugin() {
		super();
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 * 
	 * @return the shared instance.
	 */
	public static X3Plugin getDefault() {
		return plugin;
	}

	/**
	 * Gets the X3 routers manager, which keeps one router for each serial port.
	 * 
	 * @return The X3 routers manager singleton instance.
	 */
	public static X3RouterManager getX3RouterManager() {
		if (x3RouterManager == null)
			x3RouterManager = new X3RouterManager();
		return x3RouterManager;
	}

	/**
	 * Logs the specified error message and throwable as an error
	 * using this plug-in's log facility.
	 * 
	 * @param errorMsg the exception message.
	 * @param t the throwable.
	 */
	public static void log(String errorMsg, Throwable t) {
		Status status = new Status(IStatus.ERROR, PLUGIN_ID, IStatus.ERROR, "Error occurred in the " + PLUGIN_ID + " plug-in. \n" + errorMsg, t);
		if (getDefault() != null && getDefault().getLog() != null)
			getDefault().getLog().log(status);
	}
}
