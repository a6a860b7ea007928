package com.pelviza.workbench.ui;

import com.pelviza.workbench.WorkbenchPlugin;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class WorkbenchUIPlugin extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.pelviza.workbench.ui";
	public static final String DATA_PLUGIN_ID = "com.pelviza.workbench.data";
	public static final String TOOLS_PLUGIN_ID = "com.pelviza.workbench.tool";
	
	public static final String FLASHER_DIR_NAME = "flasher";

	// Singleton plug-in instance
	private static WorkbenchUIPlugin plugin;
	
	 // Resource Bundle of the plugin
	private static ResourceBundle resourceBundle;
	
	public static String RESOURCES_DIR;
	
	public static String IMAGES_DIR;
	
	// Resolve the resource directories from the data and UI bundles
	static {
		Bundle bundle = Platform.getBundle(DATA_PLUGIN_ID);
		try {
			// If this throws, IMAGES_DIR stays null and getFlasherImagesDirPath returns null.
			RESOURCES_DIR = WorkbenchPlugin.getFileDirPath(bundle, "Digi/resources");
			IMAGES_DIR = WorkbenchPlugin.getFileDirPath(bundle, "Digi/resources/flasher_images");
		} catch (IOException exc) {
			WorkbenchPlugin.logError("Finding resources in " + DATA_PLUGIN_ID, exc);
		}
		Bundle bundleui = Platform.getBundle(PLUGIN_ID);
		try {
			// Overwrites the RESOURCES_DIR set from the data bundle; that value remains only if
			// this lookup throws.
			RESOURCES_DIR = WorkbenchPlugin.getFileDirPath(bundleui, "resources");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The constructor
	 */
	public WorkbenchUIPlugin() {
		// The platform creates the activator, and this is the only place the singleton is set.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		// Once stopped, getDefault returns null, and the log methods and getResourceString
		// dereference it. Call them only while the plug-in is active.
		plugin = null;
		resourceBundle = null;
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static WorkbenchUIPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns whether the OS is windows or not.
	 * 
	 * @return <code>true</code> if the OS is windows, <code>false</code> otherwise.
	 */
	public static boolean isWindows() {
	    // Case-insensitive substring test on os.name.
	    if ((System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1)) {
	      return true;
	    }
	    return false;
	}

	/**
	 * Returns whether the OS is linux or not.
	 * 
	 * @return <code>true</code> if the OS is linux, <code>false</code> otherwise.
	 */
	public static boolean isLinux() {
	    if ((System.getProperty("os.name").toUpperCase().indexOf("LINUX") != -1)) {
	      return true;
	    }
	    return false;
	}
	
	public static Display getStandardDisplay() {
		// getCurrent is null off the UI thread; getDefault then supplies the application display.
		Display d = Display.getCurrent();
		if (d == null) {
			d = Display.getDefault();
		}
		return d;
	}
	
	public static String getResourcesDirPath() {
		return RESOURCES_DIR;
	}
	
	public static String getFlasherImagesDirPath() {
		return IMAGES_DIR;
	}
	
	/**
	 * Returns the string from the plugin's resource bundle, or 'key' if not found.
	 */
	public static String getResourceString(String key) {
		// Returns the key itself when there is no bundle or the key is missing.
		ResourceBundle bundle = WorkbenchUIPlugin.getDefault().getResourceBundle();
		try {
			return (bundle != null) ? bundle.getString(key) : key;
		} catch (MissingResourceException e) {
			return key;
		}
	}
	
	public ResourceBundle getResourceBundle() {
		try {
			if (resourceBundle == null) {
				// The base name is the class name, so the bundle is looked up as WorkbenchUIPlugin
				// properties in this package. On failure it stays null and is looked up again on
				// the next call.
				resourceBundle = ResourceBundle.getBundle(getClass().getName());
			}
		} catch (MissingResourceException exc) {
			resourceBundle = null;
		}
		return resourceBundle;
	}
	
	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path.
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
	
	public String getFlasherWorkingDirectory() {
		// Result is the state location with "flasher" and a trailing separator appended, and the
		// folder is created if absent. The result of mkdirs is not checked.
		String result = getStateLocation().toString();
		result = completePath(result);
		File dir = new File(result + FLASHER_DIR_NAME);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return completePath(dir.toString());
	}
	
	/**
	 * Completes the path with the file separator if required.
	 * 
	 * @param path
	 * - path to be completed with the file separator
	 * 
	 * @return
	 * completed path
	 */
	public static String completePath(String path) {
		// With "/" as separator, "a/b" becomes "a/b/". Null or empty input is returned unchanged.
		String separator = System.getProperty("file.separator", "/");

		if (path != null && path.length() > 0 && !path.endsWith(separator)) {
			return path + separator;
		} else {
			return path;
		}
	}
	
	/**
	 * Removes the final file separator of the path if present
	 * @param path path to process
	 * @return the path without its trailing file separator
	 */
	public static String removeSlash(String path) {
		String separator = System.getProperty("file.separator", "/");
		
		if (path != null && path.length() > 0 && path.endsWith(separator)) {
			// Drops only one trailing separator, so "a//" becomes "a/".
			return path.substring(0, path.lastIndexOf(separator));
		}
		return path;
	}
	
	/**
	 * Formats the remote path, so it always starts with the file separator.
	 * 
	 * @param path
	 * - remote path to format
	 * 
	 * @return
	 * - formatted path
	 */
	public static String formatRemotePath(String path) {		
		String separator = System.getProperty("file.separator", "/");
		
		// Uses the local file.separator, so on Windows the prefix is a backslash. "dir/" becomes
		// "/dir", and "" becomes "/". A null path throws here.
		path = removeSlash(path);
		
		if (!path.startsWith(separator)) {
			return separator + path;
		} else {
			return path;
		}
	}
	
	/**
	 * Writes a warning status to the plugin's log.
	 * 
	 * @param warningMsg Warning message to be logged. 
	 * @param t Throwable containing the warning details.
	 */
	public static void logWarning(String warningMsg, Throwable t) {
		// The throwable goes to the Status, not into the text; logError uses code IStatus.ERROR
		// and its own message instead of buildMessage.
		IStatus status = new Status(IStatus.WARNING, PLUGIN_ID, 0, buildMessage("A warning", warningMsg, null), t);
		getDefault().getLog().log(status);
	}

	/**
	 * Writes an error status to the plugin's log.
	 * 
	 * @param errorMsg Error message to be logged.
	 * @param t Throwable containing the error details.
	 */
	public static void logError(String errorMsg, Throwable t) {
		getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, IStatus.ERROR,
				"Error occurred in the " + PLUGIN_ID + " plug-in. \n" + errorMsg, t));
	}

	/**
	 * Writes a status to the plugin's log.
	 * 
	 * @param errorMsg Error message to be logged.
	 * @param t Throwable containing the error details.
	 */
	public static void log(String errorMsg, Throwable t) {
		IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, 0, buildMessage("An error", errorMsg, null), t);
		getDefault().getLog().log(status);
	}
	
	/**
	 * Produces severity, plug-in ID, then the message, and the stack trace only when t is
	 * non-null.
	 */
	private static String buildMessage(String severity, String msg, Throwable t) {
		StringBuffer out = new StringBuffer();

		out.append(severity);
		out.append(" occurred in the " + PLUGIN_ID + " plug-in. \n");
		if (msg != null) {
			out.append(msg + " \n");
		}
		if (t != null) {
			out.append(t.toString());
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			out.append(sw.getBuffer().toString());
		}
		return out.toString();
	}
}
