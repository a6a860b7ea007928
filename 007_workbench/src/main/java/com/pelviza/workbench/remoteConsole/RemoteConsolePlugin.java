package com.pelviza.workbench.remoteConsole;

import com.pelviza.workbench.remoteConsole.ui.ConsoleManager;
import com.pelviza.workbench.ui.remoteConsole.view.RemoteConsoleFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle.
 */
public class RemoteConsolePlugin extends AbstractUIPlugin {
	// The plug-in ID.
	public static final String PLUGIN_ID = "com.pelviza.workbench.remoteConsole"; //$NON-NLS-1$
	
	// Preferences.
	public static final String P_CLEAR_CONSOLE = "clearRemoteConsole"; //$NON-NLS-1$
	public static final String P_MAX_LINES = "remoteConsoleMaxLines"; //$NON-NLS-1$
	public static final String P_CONSOLE_FONT = "remoteConsoleFont"; //$NON-NLS-1$
	public static final String P_CONSOLE_BACKGROUND_COLOR = "remoteConsoleBackgroundColor"; //$NON-NLS-1$
	public static final String P_CONSOLE_FONT_COLOR = "remoteConsoleFontColor"; //$NON-NLS-1$
	
	// Specific preferences to store the path where capture data is stored. 
	public static final String P_CONSOLE_PROMPT_CAPTURE_PATH = "remoteConsolePromptForCapturePath"; //$NON-NLS-1$
	public static final String P_CONSOLE_DEF_CAPTURE_PATH = "remoteConsoleDefaultCapturePath"; //$NON-NLS-1$

	// Additional preferences.
	public static final String P_CONSOLE_CONNECTED = "consoleConnected"; //$NON-NLS-1$	
	public static final String P_CONSOLE_CONNECTING = "consoleConnecting"; //$NON-NLS-1$
	
	// Tool preferences.
	public static final String P_SERIAL_LOCK_FILE = "serialLockFilePath"; 

	// Preferences defaults.
	public static final boolean DEFAULT_CLEAR_CONSOLE = true;
	/**
	 * Held as a string because the max lines preference is read and written as a string through
	 * the accessors below.
	 */
	public static final String DEFAULT_MAX_LINES = "10000"; //$NON-NLS-1$
	/**
	 * By default the console shows yellow text on a black background.
	 */
	public static final RGB DEFAULT_BACKGROUND_COLOR = new RGB (0, 0, 0);
	public static final RGB DEFAULT_FONT_COLOR = new RGB (255, 255, 0);
	public static final boolean DEFAULT_PROMPT_FOR_CAPTURE_PATH = true;
	/**
	 * This is evaluated once when the class loads. It ends with a slash so that a file name such
	 * as DEFAULT_CAPTURE_NAME can be appended directly.
	 */
	public static final String DEFAULT_CAPTURE_PATH = System.getProperty("user.home") + "/";  //$NON-NLS-1$//$NON-NLS-2$
	public static final String DEFAULT_CAPTURE_NAME = "remote_output.txt"; //$NON-NLS-1$
	public static final String DEFAULT_SERIAL_LOCK_FILE_PATH = "/var/lock/";
	
	// Font preference defaults.
	public static final String DEFAULT_FONT_NAME = "Courier New"; //$NON-NLS-1$
	public static final int DEFAULT_FONT_SIZE = 10;
	public static final int DEFAULT_FONT_STYLE = SWT.NORMAL;
	/**
	 * The array has one element because font preferences are arrays of FontData.
	 * getDefaultFontPreference returns this same shared array, so callers must not change it.
	 */
	static FontData[] fontDefault = new FontData[1];
	static{fontDefault[0] = new FontData(DEFAULT_FONT_NAME, DEFAULT_FONT_SIZE, DEFAULT_FONT_STYLE);}

	// The shared instance.
	private static RemoteConsolePlugin plugin;
	
	// Resource bundle.
	private static ResourceBundle resourceBundle;
	
	// Remote console view factory.
	private RemoteConsoleFactory remoteConsoleFactory;

	// Console manager.
	private ConsoleManager consoleManager;
	
	/**
	 * The constructor.
	 */
	public RemoteConsolePlugin() {
		// getDefault returns the most recently constructed instance, and returns null once stop
		// has run.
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
		
		// Make sure to shutdown the console factory before leaving.
		if (remoteConsoleFactory != null)
			remoteConsoleFactory.shutdown();
		
		// Make sure to shutdown the console manager before leaving.
		if (consoleManager != null)
			consoleManager.shutdown();
			
		// The factory and the manager are shut down before super.stop, and only if they were ever
		// created.
		super.stop(context);
		// After this point the static helpers that call getDefault (resource strings, logging)
		// must not be called, because getDefault is null.
		plugin = null;
		// Clearing the bundle makes a later start look it up again.
		resourceBundle = null;
	}

	/**
	 * Returns the shared instance.
	 * 
	 * @return The shared instance.
	 */
	public static RemoteConsolePlugin getDefault() {
		return plugin;
	}
	
	/**
	 * Returns the string from the plugin's resource bundle,
	 * or 'key' if not found.
	 * 
	 * @param key The key to search for.
	 * 
	 * @return The corresponding value from the bundle or 
	 *         'key' if not found.
	 */
	public static String getResourceString(String key) {
		// The plug-in must be started here, because getDefault is dereferenced without a null
		// check.
		ResourceBundle bundle = RemoteConsolePlugin.getDefault().getResourceBundle();
		try {
			// A missing bundle and a missing key both return the key itself. For example, an
			// unknown key "foo" returns "foo".
			return (bundle != null) ? bundle.getString(key) : key;
		} catch (MissingResourceException e) {
			return key;
		}
	}
	
	/**
	 * Returns the plugin's resource bundle.
	 * 
	 * @return The plugin's resource bundle.
	 */
	public ResourceBundle getResourceBundle() {
		try {
			// The bundle is looked up once and cached in a static field. A failed lookup leaves
			// the field null, so the next call tries again.
			if (resourceBundle == null)
				resourceBundle = ResourceBundle.getBundle(getClass().getName());
		} catch (MissingResourceException x) {
			resourceBundle = null;
		}
		return resourceBundle;
	}

	/**
	 * Returns an image descriptor for the image file at the given plugin relative path.
	 * 
	 * @param path the path to the file.
	 * 
	 * @return The image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
	
	/**
	 * Returns the standard display to be used. The method first checks, if
	 * the thread calling this method has an associated display. If so, this
	 * display is returned. Otherwise the method returns the default display.
	 * 
	 * @return The swt display.
	 */
	public static Display getStandardDisplay() {
		Display display;
		// getCurrent is null on threads without a display. In that case the default display is
		// used.
		display = Display.getCurrent();
		if (display == null) {
			display = Display.getDefault();
		}
		return display;
	}
	
	/**
	 * Returns the remote console view factory.
	 * 
	 * @return The remote console view factory.
	 */
	public RemoteConsoleFactory getRemoteConsoleFactory() {
		// The factory is created lazily on first request.
		if (remoteConsoleFactory == null) {
			remoteConsoleFactory = new RemoteConsoleFactory();
		}
		return remoteConsoleFactory;
	}
	
	/**
	 * Logs warning message and exception.
	 * 
	 * @param warningMsg The warning message.
	 * @param t The exception that generates the warning.
	 */
	public static void logWarning(String warningMsg, Throwable t) {
		// The throwable goes only into the Status. buildMessage gets null, so no stack trace is
		// copied into the message text.
		Status status = new Status(IStatus.WARNING, PLUGIN_ID, IStatus.OK, buildMessage("A warning", warningMsg, null), t);  //$NON-NLS-1$
		getDefault().getLog().log(status);
	}

	/**
	 * Logs error message and exception.
	 * 
	 * @param errorMsg The error message.
	 * @param t The exception that generates the error.
	 */
	public static void logError(String errorMsg, Throwable t) {
		Status status = new Status(IStatus.ERROR, PLUGIN_ID, IStatus.OK, buildMessage("An error", errorMsg, null), t); //$NON-NLS-1$
		getDefault().getLog().log(status);
	}

	/**
	 * Builds a message to be logged.
	 * 
	 * @param text The type of the message.
	 * @param msg The message.
	 * @param t The exception.
	 * 
	 * @return The built message.
	 */
	private static String buildMessage(String text, String msg, Throwable t) {
		// For example, text "An error" and msg "x" give "An error occurred in the
		// com.pelviza.workbench.remoteConsole plug-in. \nx \n".
		StringBuffer out = new StringBuffer();
		out.append(text);
		out.append(" occurred in the ");  //$NON-NLS-1$
		out.append(PLUGIN_ID);
		out.append(" plug-in. \n");  //$NON-NLS-1$
		// A null message or throwable is left out of the text.
		if (msg != null) {
			out.append(msg + " \n");  //$NON-NLS-1$
		}
		if (t != null) {
			out.append(t.toString());
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			// The stack trace is appended right after toString, with no separator between them.
			t.printStackTrace(pw);
			out.append(sw.getBuffer().toString());
		}
		return out.toString();
	}
	
	/**
	 * Gets the console clear preference default.
	 * 
	 * @return The default console clear.
	 */
	public boolean getDefaultClearConsolePreference() {
		// This reads the registered default, not the value the user stored.
		return getPreferenceStore().getDefaultBoolean(P_CLEAR_CONSOLE);
	}

	/**
	 * Gets the console clear preference.
	 * 
	 * @return The console clear preference.
	 */
	public boolean getClearConsolePreference() {
		return getPreferenceStore().getBoolean(P_CLEAR_CONSOLE);
	}
	
	/**
	 * Sets the console clear preference.
	 * 
	 * @param clearConsole A boolean indicating whether the
	 *                     console is cleared out or not.
	 */
	public void setClearConsolePreference(boolean clearConsole) {
		getPreferenceStore().setValue(P_CLEAR_CONSOLE, clearConsole);
	}
	
	/**
	 * Gets the maximum lines preference default.
	 * 
	 * @return The default maximum lines preference.
	 */
	public String getDefaultMaxLinesPreference() {
		return getPreferenceStore().getDefaultString(P_MAX_LINES);
	}
	
	/**
	 * Gets the maximum lines preference.
	 * 
	 * @return The maximum lines preference.
	 */
	public String getMaxLinesPreference() {
		return getPreferenceStore().getString(P_MAX_LINES);
	}

	/**
	 * Sets the maximum lines preference.
	 * 
	 * @param maxLines The maximum lines preference.
	 */
	public void setMaxLinesPreference(String maxLines) {
		getPreferenceStore().setValue(P_MAX_LINES, maxLines);
	}

	/**
	 * Gets the default prompt for capture path preference.
	 * 
	 * @return The default prompt for capture path preference.
	 */
	public boolean getDefaultPromptForCapturePath() {
		return getPreferenceStore().getDefaultBoolean(P_CONSOLE_PROMPT_CAPTURE_PATH);
	}
	
	/**
	 * Gets the prompt for capture path preference.
	 * 
	 * @return The prompt for capture path preference.
	 */
	public boolean getPromptForCapturePath() {
		return getPreferenceStore().getBoolean(P_CONSOLE_PROMPT_CAPTURE_PATH);
	}

	/**
	 * Sets the prompt for capture path preference.
	 * 
	 * @param usePrompt The boolean indicating whether to 
	 *                  use the prompt or not.
	 */
	public void setPromptForCapturePathPreference(boolean usePrompt) {
		getPreferenceStore().setValue(P_CONSOLE_PROMPT_CAPTURE_PATH, usePrompt);
	}

	/**
	 * Gets the default capture path preference.
	 * 
	 * @return The default capture path preference.
	 */
	public String getDefaultCapturePath() {
		return getPreferenceStore().getDefaultString(P_CONSOLE_DEF_CAPTURE_PATH);
	}

	/**
	 * Gets the capture path preference.
	 * 
	 * @return The capture path preference.
	 */
	public String getCapturePath() {
		return getPreferenceStore().getString(P_CONSOLE_DEF_CAPTURE_PATH);
	}
	
	/**
	 * Sets the capture path preference.
	 * 
	 * @param path The path of the preference.
	 */
	public void setCapturePathPreference(String path) {
		getPreferenceStore().setValue(P_CONSOLE_DEF_CAPTURE_PATH, path);
	}

	/**
	 * Gets the default font preference.
	 * 
	 * @return The default font preference.
	 */
	public FontData[] getDefaultFontPreference() {
		// This returns the shared static array, not a copy.
		return fontDefault;
	}
	
	/**
	 * Gets the console manager, creating it on first use.
	 * 
	 * @return The console manager.
	 */
	public ConsoleManager getConsoleManager() {
		// The manager is created lazily. stop shuts it down only if it was ever created.
		if (consoleManager == null)
			consoleManager = new ConsoleManager();
		return consoleManager;
	}
	
	/**
	 * Gets the default serial lock file path preference.
	 * 
	 * @return The default serial lock file path preference.
	 */
	public String getDefaultLockFilePreference() {
		return getPreferenceStore().getDefaultString(P_SERIAL_LOCK_FILE);
	}
	
	/**
	 * Gets the serial lock file path preference.
	 * 
	 * @return The serial lock file path preference.
	 */
	public String getLockFilePreference() {
		return getPreferenceStore().getString(P_SERIAL_LOCK_FILE);
	}
	
	/**
	 * Sets the serial lock file path preference.
	 * 
	 * @param file The serial lock file preference.
	 */
	public void setLockFilePreference(String file) {
		getPreferenceStore().setValue(P_SERIAL_LOCK_FILE, file);
	}

}
