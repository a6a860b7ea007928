package com.pelviza.workbench;

import com.pelviza.workbench.core.errorParser.ErrorParserManager;
import com.pelviza.workbench.ui.preferences.DeviceCloudServerPreferencePage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The main plug-in class to be used in the desktop.
 */
public class WorkbenchPlugin extends AbstractUIPlugin {
	
	// The plug-in ID
	public static final String PLUGIN_ID = "com.pelviza.workbench"; //$NON-NLS-1$
	
	// The data plug-in ID
	public static final String DATA_PLUGIN_ID = "com.pelviza.workbench.data"; //$NON-NLS-1$
	
	// The tools plug-in ID (all platforms)
	public static final String TOOLS_PLUGIN_ID = "com.pelviza.workbench.tool"; //$NON-NLS-1$ 
	
	/**
	 * Identifier for the support page.
	 */
	public static final String DIGI_SUPPORT_PAGE = "com.pelviza.workbench.digi_support_page"; //$NON-NLS-1$
	
	public static String RESOURCES_DIR;
	public static String DEVICES_DIR;
	public static String REG_RESOURCES_DIR;
	public static String CPU_REG_DIR;
	public static String MODULE_REG_DIR;
	public static String BOARD_REG_DIR;
	
	// IP address format
	public static final String IP_FORMAT =
			"(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\\." + //$NON-NLS-1$
			"(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\\." + //$NON-NLS-1$
			"(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\\." + //$NON-NLS-1$
			"(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])"; //$NON-NLS-1$
	/**
	 * Six colon-separated hex pairs, for example 00:40:9D:aa:bb:cc. Like IP_FORMAT, it matches a
	 * whole value only with String.matches.
	 */
	public static final String MAC_FORMAT =
			"([\\da-fA-F]{2}:){5}[\\da-fA-F]{2}"; //$NON-NLS-1$
	/**
	 * Exactly fifteen decimal digits.
	 */
	public static final String IMEI_FORMAT =
			"[\\d]{15}"; //$NON-NLS-1$
	public static final String SERVER_LIST_FILE = "server.list";
	public static final String CUSTOM_SERVER_LIST_FILE = "custom_server.list";

	//Preference Strings
	public static final String P_CLOUD_IP_SELECTION 	= "CLOUDSERVER_IP_SELECTION"; //$NON-NLS-1$
	public static final String P_CLOUD_IP_ADDR 			= "CLOUDSERVER_IP_ADDR"; //$NON-NLS-1$
	public static final String P_CLOUD_HOST_NAME 		= "CLOUDSERVER_HOST_NAME"; //$NON-NLS-1$
	public static final String P_CLOUD_LOGIN 			= "CLOUDSERVER_LOGIN"; //$NON-NLS-1$
	public static final String P_CLOUD_PASSWORD 		= "CLOUDSERVER_PASSWORD"; //$NON-NLS-1$
	public static final String P_CLOUD_TIMEOUT_SELECTION = "CLOUDSERVER_TIMEOUT_SELECTION"; //$NON-NLS-1$
	public static final String P_CLOUD_TIMEOUT 			= "CLOUDSERVER_TIMEOUT"; //$NON-NLS-1$
	public static final String P_CLOUD_USE_INTERNAL_BROWSER = "CLOUDSERVER_USE_INTERNAL_BROWSER"; //$NON-NLS-1$
	public static final String P_CLOUD_VENDOR_ID		= "CLOUDSERVER_VENDOR_ID"; //$NON-NLS-1$
	
	// Defaults
	public static final boolean DEFAULT_CLOUD_IP_SELECTION = false;
	public static final String DEFAULT_CLOUD_IP_ADDR= ""; //$NON-NLS-1$
	public static final String DEFAULT_CLOUD_HOST_NAME= "login.cloudservice.example"; //$NON-NLS-1$
	public static final String DEFAULT_CLOUD_LOGIN= ""; //$NON-NLS-1$
	public static final String DEFAULT_CLOUD_PASSWORD= ""; //$NON-NLS-1$
	public static final boolean DEFAULT_CLOUD_TIMEOUT_SELECTION = false;
	public static final String DEFAULT_CLOUD_TIMEOUT= ""; //$NON-NLS-1$
	public static final boolean DEFAULT_CLOUD_USE_INTERNAL_BROWSER = false;
	
	/**
	 * This is an absolute node path in the secure store: "/" + PLUGIN_ID + ".CloudServer.auth".
	 */
	private static final String PREFERENCES_CONTEXT = "/"+ PLUGIN_ID+".CloudServer.auth";
	
	public final static String CLOUD_ACCOUNT_CREATION_PAGE = "https://myaccount.cloudservice.example"; //$NON-NLS-1$
	public final static String CLOUD_ACCOUNT_CREATION_GUIDE_PAGE = "http://docs.vendor.example/support/documentation/html/90002178/"; //$NON-NLS-1$
	
	public static final String BROWSER_ID = "org.eclipse.ui.browser"; //$NON-NLS-1$
	
	public static final String DEVICE_CLOUD_NAME = "Device Cloud by Etherios"; //$NON-NLS-1$
	public static final String DEVICE_CLOUD_SHORT_NAME = "Device Cloud"; //$NON-NLS-1$
	
	// Transfer timeout factor
	private static final double TRANSFER_TIMEOUT_FACTOR = 0.67;
	
	// Transfer maximum timeout: 10 minutes
	private static final int TRANSFER_MAX_TIMEOUT = 10*60;
	
	// Transfer minimum timeout: 20 seconds
	private static final int TRANSFER_MIN_TIMEOUT = 20;

	/**
	 * Folder name under the state location used by getWorkingDirectory().
	 */
	public final static String TEMP_DIR_NAME = "temp"; //$NON-NLS-1$
	
	/** 
	 * Setserial path. Linux only. 
	 */
	public static String SET_SERIAL_PARAMS;

	static {
		/* resolve the resource directories of the data plug-in */
		Bundle serialBundle = Platform.getBundle(DATA_PLUGIN_ID);
		// The data plug-in paths are resolved once, when the class loads. Each one stays null if
		// the bundle or folder is missing. After an IOException, the paths assigned before the
		// failure keep their values and the rest stay null.
		try {
			RESOURCES_DIR = getFileDirPath(serialBundle, "Digi/resources"); //$NON-NLS-1$
			DEVICES_DIR = getFileDirPath(serialBundle, "Digi/resources/devices"); //$NON-NLS-1$
			REG_RESOURCES_DIR = getFileDirPath(serialBundle, "Digi/resources/reg"); //$NON-NLS-1$
			CPU_REG_DIR = getFileDirPath(serialBundle, "Digi/resources/reg/cpus"); //$NON-NLS-1$
			MODULE_REG_DIR = getFileDirPath(serialBundle, "Digi/resources/reg/modules"); //$NON-NLS-1$
			BOARD_REG_DIR = getFileDirPath(serialBundle, "Digi/resources/reg/baseboards"); //$NON-NLS-1$
		} catch (IOException exc) {
			logError("Finding paths in " + DATA_PLUGIN_ID, exc); //$NON-NLS-1$
		}
		
		// On every other platform SET_SERIAL_PARAMS stays null.
		if (isLinux()) {
			serialBundle = Platform.getBundle(TOOLS_PLUGIN_ID);
			// Setserial is only available for Linux
			try {
				// The same bundle variable is reused for the tools plug-in.
				SET_SERIAL_PARAMS = getFileDirPath(serialBundle, "os/linux/x86/setserial_params"); //$NON-NLS-1$
			} catch (IOException exc) {
				logError("Finding paths in " + TOOLS_PLUGIN_ID, exc); //$NON-NLS-1$
			}
		}
	}

	// The shared instance
	private static WorkbenchPlugin plugin;
	
	// Resource bundle.
	private static ResourceBundle resourceBundle;

	private static ErrorParserManager errorParserManager;
	
	/**
	 * The constructor.
	 */
	public WorkbenchPlugin() {
		super();
	}

	/*
	 * (non-Javadoc) @see
	 * org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	/*
	 * (non-Javadoc) @see
	 * org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// The shared instance is cleared first, so getDefault() returns null while stopping.
		plugin = null;
    	if (errorParserManager != null)
			errorParserManager.shutdown();
		resourceBundle = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 */
	public static WorkbenchPlugin getDefault() {
		return plugin;
	}
	
	/**
	 * Returns whether current platform is Windows.
	 * 
	 * @return <code>true</code> if current platform is Windows, <code>false</code> otherwise.
	 */
	public static boolean isWindows() {
		// This is a case-insensitive substring match on os.name.
		if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1) //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		return false;
	}
	
	/**
	 * Returns whether current platform is Linux.
	 * 
	 * @return <code>true</code> if current platform is Linux, <code>false</code> otherwise.
	 */
	public static boolean isLinux() {
		if (System.getProperty("os.name").toUpperCase().indexOf("LINUX") != -1) //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		return false;
	}
	
	/**
	 * Returns whether current platform is Mac OS.
	 * 
	 * @return <code>true</code> if current platform is Mac OS, <code>false</code> otherwise.
	 */
	public static boolean isMACOS() {
		if (System.getProperty("os.name").toUpperCase().indexOf("MAC OS") != -1) //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		return false;
	}
	
	/**
	 * Convenience method to return the first available display, if it exists.
	 * 
	 * This is necessary for popups to be guaranteed to appear in the right window.
	 * 
	 * @return the current display
	 */
	public static Display getStandardDisplay() {
		// getCurrent() is null off the UI thread, so the default display is used there.
		Display display = Display.getCurrent();
		if (display == null)
			display = Display.getDefault();
		return display;
	}

	public static ErrorParserManager getErrorParserManager() {
		// The manager is created lazily on first use and shut down in stop().
		if (errorParserManager == null)
			errorParserManager = new ErrorParserManager();
		return errorParserManager;
	}
	
	/**
	 * Returns the string from the plugin's resource bundle, or 'key' if not found.
	 */
	public static String getResourceString(String key) {
		// The plug-in must already be started, because getDefault() is null before start and after
		// stop.
		ResourceBundle bundle = getDefault().getResourceBundle();
		try {
			// A missing bundle or a missing key returns the key itself.
			return (bundle != null) ? bundle.getString(key) : key;
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * Returns the plugin's resource bundle,
	 */
	public ResourceBundle getResourceBundle() {
		try {
			// A failed lookup leaves the field null, so the bundle is looked up again on the next
			// call.
			if (resourceBundle == null)
				resourceBundle = ResourceBundle.getBundle(getClass().getName());
		} catch (MissingResourceException x) {
			resourceBundle = null;
		}
		return resourceBundle;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in
	 * relative path.
	 * 
	 * @param path
	 *            the path
	 * @return the image descriptor.
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
	
	/**
	 * Returns the local file system path of a file, which is specified
	 * by a path relative to the given bundle.
	 * 
	 * <p><code>getFileDirPath(Platform.getBundle("bundle1"), "report.doc")</code></p>
	 * 
	 * @param bundle
	 *            the bundle object of the Eclipse plugin to search in. To get a bundle
	 *            object use <code>Platform.getBundle("bundle_name")</code> statement.
	 * @param relativePath
	 *            the relative path to the file to search for.
	 * 
	 * @return the local path of the given file, or <code>null</code> if the bundle
	 *         or the file cannot be found.
	 * 
	 * @throws IOException if the absolute path of the bundle cannot be obtained.
	 */
	public static String getFileDirPath(Bundle bundle, String relativePath) throws IOException {
		if (bundle == null)
			return null;
		
		Path path = new Path(relativePath);
		URL fileURL = FileLocator.find(bundle, path, null);
		if (fileURL == null)
			return null;
		
		// This resolves the bundle entry to a local file URL, extracting it first if the bundle is
		// packed. Only the path part of the URL is returned.
		URL absoluteFileURL = FileLocator.toFileURL(fileURL);
		return absoluteFileURL.getFile();
	}

	/**
	 * Verifies if a given project name already exists in the workspace,
	 * and returns a name with a numeric suffix if it does.
	 * 
	 * @param name The base name for the project.
	 * 
	 * @return The valid formatted project name.
	 */
	public static String getUniqueProjectName(String name) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IWorkspaceRoot root = workspace.getRoot();

        String projectName = name;
        int renameSuffix = 0;
        IProject projectHandle = root.getProject(projectName);

        // A name counts as taken if a workspace project has it or a folder of that name exists
        // under the workspace root location. If "app" is taken, "app-1" is tried, then "app-2",
        // and so on.
        while (projectHandle.exists() || root.getLocation().append(projectName).toFile().exists()) {
        	renameSuffix++;
        	projectName = name + '-' + renameSuffix;
            projectHandle = root.getProject(projectName);
        }
        
        return projectName;
	}

	/**
	 * Add a slash in the end of a string path.
	 * 
	 * @param path The path to complete.
	 * 
	 * @return Completed path.
	 */
	public static String completePath(String path) {
		String separator = System.getProperty("file.separator", "/"); //$NON-NLS-1$ //$NON-NLS-2$
		// Null and empty paths are returned unchanged, so no lone separator is produced.
		if (path != null && path.length() > 0 && !path.endsWith(separator))
			return path + separator;
		return path;
	}

	/**
	 * Remove a slash in the end of a string path.
	 * 
	 * @param path The path to modify.
	 * 
	 * @return The path without slash at the end.
	 */
	public static String removeSlash(String path) {
		String separator = System.getProperty("file.separator", "/"); //$NON-NLS-1$ //$NON-NLS-2$
		if (path != null && path.length() > 0 && path.endsWith(separator))
			path = path.substring(0, path.lastIndexOf(separator));
		return path;
	}
	
	/**
	 * Adds slash to the init path, removes it from the end and keeps only
	 * one slash.
	 * 
	 * @param path The path to modify.
	 * 
	 * @return The formatted path.
	 */
	public static String formatRemotePath(String path) {
		String separator = System.getProperty("file.separator", "/"); //$NON-NLS-1$ //$NON-NLS-2$
		// This uses the local file.separator. With "/", "dir/" becomes "/dir" and "" becomes "/".
		// The path must not be null.
		path = removeSlash(path);
		if (!path.startsWith(separator))
			return separator + path;
		return path;
	}

	/**
	 * Logs the specified warning message using this plug-in's log.
	 *
	 * @param warningMsg
	 *            the message that describes the warning.
	 * @param t
	 *            the exception that caused this warning.
	 */
	public static void logWarning(final String warningMsg, final Throwable t) {
		Status status = new Status(IStatus.WARNING, PLUGIN_ID, IStatus.OK, buildMessage("A warning", warningMsg, null), t); //$NON-NLS-1$
		getDefault().getLog().log(status);
	}
	
	/**
	 * Logs the specified error message using this plug-in's log.
	 *
	 * @param errorMsg
	 *            the message that describes the error.
	 * @param t
	 *            the exception that caused this error.
	 */
	public static void logError(final String errorMsg, final Throwable t) {
		// Unlike log(), this uses IStatus.ERROR as the status code and puts the message text in
		// directly.
		(getDefault() != null ? getDefault().getLog() : Platform.getLog(Platform.getBundle(PLUGIN_ID))).log(new Status(IStatus.ERROR, PLUGIN_ID, IStatus.ERROR, 
				"Error occurred in the " + PLUGIN_ID + " plug-in. \n" + errorMsg, t)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Logs the specified message using this plug-in's log.
	 *
	 * @param errorMsg
	 *            the message that describes the error.
	 * @param t
	 *            the exception that caused this error.
	 */
	public static void log(final String errorMsg, final Throwable t) {
		Status status = new Status(IStatus.ERROR, PLUGIN_ID, IStatus.OK, buildMessage("An error", errorMsg, null), t); //$NON-NLS-1$
		getDefault().getLog().log(status);
	}
	
	/**
	 * Builds a message.
	 * 
	 * @param severity the severity of the message to log.
	 * @param msg the message to log.
	 * @param t the exception that caused this error.
	 * 
	 * @return The message.
	 */
	private static String buildMessage(String severity, String msg, Throwable t) {
		StringBuffer out = new StringBuffer();
		out.append(severity);
		out.append(" occurred in the " + PLUGIN_ID + " plug-in. \n"); //$NON-NLS-1$ //$NON-NLS-2$
		// A null message adds no line. The throwable's text and stack trace are added only when
		// one is passed.
		if (msg != null)
			out.append(msg + " \n"); //$NON-NLS-1$
			
		if(t != null){	
			out.append(t.toString());
	        StringWriter sw = new StringWriter();
	        PrintWriter pw = new PrintWriter( sw );
	        t.printStackTrace(pw);
	        out.append(sw.getBuffer().toString());
		}
		
		return out.toString();
	}
	
	/**
	 * Shows the Device Cloud preferences page.
	 */
	public boolean showDeviceCloudPreferences() {
		
		PreferenceManager mgr = new PreferenceManager();
		
		IPreferencePage page = new DeviceCloudServerPreferencePage();
		page.setTitle(DEVICE_CLOUD_NAME + " Configuration");
		// The dialog is built on a private manager holding only this page, so no other preference
		// pages appear. The node id must match the one selected below.
		IPreferenceNode node = new PreferenceNode("1", page); //$NON-NLS-1$
		mgr.addToRoot(node);
		
		Shell shell = getStandardDisplay().getActiveShell();
		PreferenceDialog dialog = new PreferenceDialog(shell, mgr);
		dialog.setSelectedNode("1");
		// The dialog is created before opening so the selected node is shown first.
		dialog.create();
		
		// Returns true only when the user confirms with OK.
		if (dialog.open() == Window.OK)
			return true;
		return false;
	}
	
	public boolean getDefaultDeviceCloudIPSelectionPreference() {
		return getPreferenceStore().getDefaultBoolean(P_CLOUD_IP_SELECTION);
	}

	public boolean getDeviceCloudIPSelectionPreference() {
		return getPreferenceStore().getBoolean(P_CLOUD_IP_SELECTION);
	}
	
	public void setDeviceCloudIPSelectionPreference(boolean IPSelection) {
		getPreferenceStore().setValue(P_CLOUD_IP_SELECTION, IPSelection);
	}
	
	public String getDefaultDeviceCloudIPPreference() {
		return getPreferenceStore().getDefaultString(P_CLOUD_IP_ADDR);
	}
	
	public String getDeviceCloudIPPreference() {
		return getPreferenceStore().getString(P_CLOUD_IP_ADDR);
	}
	
	public void setDeviceCloudIPPreference(String IP) {
		getPreferenceStore().setValue(P_CLOUD_IP_ADDR, IP);
	}
	
	public String getDefaultDeviceCloudHostNamePreference() {
		return getPreferenceStore().getDefaultString(P_CLOUD_HOST_NAME);
	}
	
	public String getDeviceCloudHostNamePreference() {
		return getPreferenceStore().getString(P_CLOUD_HOST_NAME);
	}
	
	public void setDeviceCloudHostNamePreference(String hostName) {
		getPreferenceStore().setValue(P_CLOUD_HOST_NAME, hostName);
	}
	
	public String getDefaultDeviceCloudServersListPreference() {
		String path;
		try {
			// The list files are read from and written to the root of this plug-in's own bundle
			// location.
			URL url = FileLocator.find(getBundle(), new Path(""), null);
			path = FileLocator.toFileURL(url).getFile();
			return readServerListFile(path + "/" + SERVER_LIST_FILE);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		// Any read failure gives an empty default list.
		return "";
	}
	
	public String getDeviceCloudServersListPreference() {
		String path;
		String defaultServers = getDefaultDeviceCloudServersListPreference();
		// Server lists are one string with every entry followed by "**". The default list is given
		// a trailing "**" so the custom entries start a new entry. An empty default becomes "**",
		// which adds an empty first entry.
		if(!defaultServers.endsWith("**"))
			defaultServers += "**";
		
		String customServers = "";
		try {
			URL url = FileLocator.find(getBundle(), new Path(""), null);
			path = FileLocator.toFileURL(url).getFile();
			customServers = readServerListFile(path + "/" + CUSTOM_SERVER_LIST_FILE);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		
		return defaultServers + customServers;
	}
	
	public String getConfiguredDeviceCloudServer() {
		// The IP selection flag decides whether the IP address or the host name is the configured
		// server.
		if (getPreferenceStore().getBoolean(P_CLOUD_IP_SELECTION))
			return getDeviceCloudIPPreference();
		else return getDeviceCloudHostNamePreference();
	}
	
	public void setDeviceCloudServersListPreference(String hostsList) {
		String path;
		try {
			URL url = FileLocator.find(getBundle(), new Path(""), null);
			path = FileLocator.toFileURL(url).getFile();
			writeServerListToFile(hostsList, path + "/" + CUSTOM_SERVER_LIST_FILE);
		} catch (IOException e) {
			logError(e.getMessage(), e);
		}
	}
	
	public void addDeviceCloudServerToList(String hostName) {
		String path;
		try {
			URL url = FileLocator.find(getBundle(), new Path(""), null);
			path = FileLocator.toFileURL(url).getFile();
			addServerToFile(hostName, path + "/" + CUSTOM_SERVER_LIST_FILE);
		} catch (IOException e) {
			logError(e.getMessage(), e);
		}
	}

	private String readServerListFile(String path) throws FileNotFoundException, IOException {

		File file;

		if (path == null || path.length() == 0)
			return "";
		file = new File(path);
		
		// A missing path, or a path naming a directory, gives an empty list rather than an error.
		if (!file.exists() || !file.isFile()) 
			return "";
		else {
			
			StringBuffer buffer = new StringBuffer();
			FileReader fr = new FileReader(file);
			BufferedReader brStore = new BufferedReader(fr);
			String line;

			// Every line, including blank ones, is followed by "**". A file with lines "a" and "b"
			// gives "a**b**".
			while ((line = brStore.readLine()) != null) 
				buffer.append(line).append("**");

			fr.close();
			brStore.close();
			return buffer.toString();
		}
	}
	
	private void addServerToFile(String server, String path) throws IOException{
		File file;
		FileOutputStream out;
		PrintWriter writer;

		// An empty server or path is ignored silently.
		if (path == null || path.length() == 0 || server == null || server.length() == 0)
			return;

		file = new File(path);
		if (!file.exists() || !file.isFile()) 
			file.createNewFile();
		if (!file.exists())
			return;

		// Append mode adds the server after the existing entries. Duplicates are not checked.
		out = new FileOutputStream(file, true);		
		writer = new PrintWriter(out, true);
		writer.println(server);
		writer.flush();
		writer.close();
	}
	
	private void writeServerListToFile(String serverList, String path) throws IOException{
		File file;
		FileOutputStream out;
		PrintWriter writer;

		// An empty or null list returns before the file is opened, so the existing custom list
		// stays unchanged.
		if (path == null || path.length() == 0 || serverList == null || serverList.length() == 0)
			return;

		file = new File(path);
		if (!file.exists() || !file.isFile()) 
			file.createNewFile();
		if (!file.exists())
			return;

		// The split drops trailing empty strings, so "a**b**" writes two lines. Empty entries in
		// the middle are kept as blank lines.
		String hosts[] = serverList.split("\\*\\*");
		// Without the append flag the custom list file is overwritten, not extended.
		out = new FileOutputStream(file);		
		writer = new PrintWriter(out, true);
		for (int i = 0; i < hosts.length ; i++)
			writer.println(hosts[i]);

		writer.flush();
		writer.close();
	}
	
	public String getDefaultDeviceCloudLoginPreference() {
		return getPreferenceStore().getDefaultString(P_CLOUD_LOGIN);
	}

	public String getDeviceCloudLoginPreference() {
		ISecurePreferences node = getNode();
		if (node == null)
			return getPreferenceStore().getDefaultString(P_CLOUD_LOGIN);
		try {
			return node.get(P_CLOUD_LOGIN, getDefaultDeviceCloudLoginPreference());
		} catch (StorageException e) {
			logError(e.getMessage(), e);
			// If the secure store fails, the plain preference store value is used instead of the
			// default.
			return getPreferenceStore().getString(P_CLOUD_LOGIN);
		}
	}
	
	public String getDeviceCloudLoginConfiguration(String configName) {
		ISecurePreferences node = getNode(configName);
		if (node == null)
			return getDeviceCloudLoginPreference();
		try {
			// Lookup order is the named configuration, then the global "default" node, then the
			// preference store default.
			return node.get(P_CLOUD_LOGIN, getDeviceCloudLoginPreference());
		} catch (StorageException e) {
			logError(e.getMessage(), e);
			return getPreferenceStore().getString(P_CLOUD_LOGIN);
		}
	}
	
	public void setDeviceCloudLoginPreference(String login) {
		ISecurePreferences node = getNode();
		if (node == null)
			return;
		try {
			// The value is stored encrypted. Null deletes the key, so later reads fall back to the
			// defaults.
			if (login != null)
				node.put(P_CLOUD_LOGIN, login, true);
			else
				node.remove(P_CLOUD_LOGIN);
		} catch (StorageException e) {
			logError(e.getMessage(), e);
			// After a failed put or remove, nothing is flushed.
			return;
		}
		try {
			// Flush writes the change to disk. A flush failure is only logged.
			node.flush();
		} catch (IOException e) {
			logError(e.getMessage(), e);
		}
	}
	
	public void setDeviceCloudLoginConfiguration(String login, String configName) {
		ISecurePreferences node = getNode(configName);
		if (node == null)
			return;
		try {
			if (login != null)
				node.put(P_CLOUD_LOGIN, login, true);
			else
				node.remove(P_CLOUD_LOGIN);
		} catch (StorageException e) {
			logError(e.getMessage(), e);
			return;
		}
		try {
			node.flush();
		} catch (IOException e) {
			logError(e.getMessage(), e);
		}
	}
	
	public String getDefaultDeviceCloudPasswordPreference() {
		return getPreferenceStore().getDefaultString(P_CLOUD_PASSWORD);
	}

	public String getDeviceCloudPasswordPreference() {
		ISecurePreferences node = getNode();
		if (node == null)
			return getPreferenceStore().getDefaultString(P_CLOUD_PASSWORD);
		try {
			return node.get(P_CLOUD_PASSWORD, getDefaultDeviceCloudPasswordPreference());
		} catch (StorageException e) {
			logError(e.getMessage(), e);
			return getPreferenceStore().getString(P_CLOUD_PASSWORD);
		}
	}
	
	public String getDeviceCloudPasswordConfiguration(String configName) {
		ISecurePreferences node = getNode(configName);
		if (node == null)
			return getDeviceCloudPasswordPreference();
		try {
			return node.get(P_CLOUD_PASSWORD, getDeviceCloudPasswordPreference());
		} catch (StorageException e) {
			logError(e.getMessage(), e);
			return getPreferenceStore().getString(P_CLOUD_PASSWORD);
		}
	}
	
	public void setDeviceCloudPasswordPreference(String password) {
		ISecurePreferences node = getNode();
		if (node == null)
			return;
		try {
			if (password != null)
				node.put(P_CLOUD_PASSWORD, password, true);
			else
				node.remove(P_CLOUD_PASSWORD);
		} catch (StorageException e) {
			logError(e.getMessage(), e);
			return;
		}
		try {
			node.flush();
		} catch (IOException e) {
			logError(e.getMessage(), e);
		}
	}
	
	public void setDeviceCloudPasswordConfiguration(String password, String configName) {
		ISecurePreferences node = getNode(configName);
		if (node == null)
			return;
		try {
			if (password != null)
				node.put(P_CLOUD_PASSWORD, password, true);
			else
				node.remove(P_CLOUD_PASSWORD);
		} catch (StorageException e) {
			logError(e.getMessage(), e);
			return;
		}
		try {
			node.flush();
		} catch (IOException e) {
			logError(e.getMessage(), e);
		}
	}
	
	private ISecurePreferences getNode() {
		// The global login and password are kept in the child node "default".
		return getNode("default");
	}
	
	/**
	 * Secure entries live under PREFERENCES_CONTEXT and then under a child node per configuration
	 * name. A null name uses the context node itself. Null is returned only when no secure storage
	 * is available.
	 */
	private ISecurePreferences getNode(String name) {
		ISecurePreferences root = SecurePreferencesFactory.getDefault();
		if (root == null)
			return null;
		ISecurePreferences node = root.node(PREFERENCES_CONTEXT);
		if (name != null)
			return node.node(name);
		return node;
	}
	
	public boolean getDeviceCloudTimeoutSelectionPreference() {
		return getPreferenceStore().getBoolean(P_CLOUD_TIMEOUT_SELECTION);
	}

	public boolean getDefaultDeviceCloudTimeoutSelectionPreference() {
		return getPreferenceStore().getDefaultBoolean(P_CLOUD_TIMEOUT_SELECTION);
	}
	
	public void setDeviceCloudTimeoutSelectionPreference(boolean timeoutSelection) {
		getPreferenceStore().setValue(P_CLOUD_TIMEOUT_SELECTION, timeoutSelection);
	}
	
	public String getDeviceCloudTimeoutPreference() {
		return getPreferenceStore().getString(P_CLOUD_TIMEOUT);
	}

	public String getDefaultDeviceCloudTimeoutPreference() {
		return getPreferenceStore().getDefaultString(P_CLOUD_TIMEOUT);
	}
	
	public void setDeviceCloudTimeoutPreference(String timeout) {
		getPreferenceStore().setValue(P_CLOUD_TIMEOUT, timeout);
	}
	
	public boolean getDeviceCloudInternalBrowserSelectionPreference() {
		return getPreferenceStore().getBoolean(P_CLOUD_USE_INTERNAL_BROWSER);
	}

	public boolean getDefaultDeviceCloudInternalBrowserSelectionPreference() {
		return getPreferenceStore().getDefaultBoolean(P_CLOUD_USE_INTERNAL_BROWSER);
	}
	
	public void setDeviceCloudInternalBrowserSelectionPreference(boolean useInternalBrowser) {
		getPreferenceStore().setValue(P_CLOUD_USE_INTERNAL_BROWSER, useInternalBrowser);
	}
	
	public String getVendorIDPreference() {
		return getPreferenceStore().getString(P_CLOUD_VENDOR_ID);
	}
	
	public String getDefaultVendorIDPreference() {
		return getPreferenceStore().getDefaultString(P_CLOUD_VENDOR_ID);
	}
	
	public void setVendorIDPreference(String vendorID) {
		getPreferenceStore().setValue(P_CLOUD_VENDOR_ID, vendorID);
	}
	
	/**
	 * Returns the timeout for data transfers, which is based on the size of the
	 * file to be transferred.<p>
	 * It uses the {@code TRANSFER_TIMEOUT_FACTOR} along with the maximum/minimum
	 * values.
	 * 
	 * <p>If {@code size} is greater than a certain value, a maximum timeout limit
	 * of {@code TRANSFER_MAX_TIMEOUT} seconds is returned. If it is lower than
	 * another value, a minimum timeout limit of {@code TRANSFER_MIN_TIMEOUT} seconds
	 * is returned.</p>
	 * 
	 * <p>If the user has established a timeout value in the preferences, the value
	 * will be returned and not the one calculated by this method.</p>
	 * 
	 * @param size The size of the file to be transferred.
	 * 
	 * @return The transfer timeout in seconds based on the size.
	 */
	public int getDeviceCloudTransferTimeout(long size) {
		// When size is zero or negative the scaling is skipped and the 600 second maximum is
		// returned.
		int timeout = TRANSFER_MAX_TIMEOUT; // already in seconds
		
		// If there is a timeout preference, return it
		if (WorkbenchPlugin.getDefault().getDeviceCloudTimeoutSelectionPreference() &&
				WorkbenchPlugin.getDefault().getDeviceCloudTimeoutPreference().length() > 0) {
			// A value that is not an integer is ignored, and the timeout is computed from the size
			// instead.
			try {
				timeout = Integer.parseInt(WorkbenchPlugin.getDefault().getDeviceCloudTimeoutPreference());
				return timeout;
			} catch (Exception e) { }
		}
		
		// The size is scaled by TRANSFER_TIMEOUT_FACTOR, divided by 1000 and truncated. For
		// example, 100000 gives 67, then 68 after the added second. 10000 gives 6 + 1 = 7, which
		// is raised to the 20 second minimum. 1000000 gives 671, which is cut to the 600 second
		// maximum.
		if (size > 0) {
			// Scale the size by the factor and convert to seconds
			timeout = (int)(size * TRANSFER_TIMEOUT_FACTOR / 1000.0);
			// Add one second to compensate the truncation
			timeout = timeout + 1;
			// Apply the minimum timeout restriction
			timeout = Math.max(timeout, TRANSFER_MIN_TIMEOUT);
			// Apply the maximum timeout restriction
			timeout = Math.min(timeout, TRANSFER_MAX_TIMEOUT);
		}
		return timeout;
	}
	
	public String getWorkingDirectory() {
		String location = getStateLocation().toString();
		location = completePath(location);
		// The working directory is "temp" under this plug-in's state location. It is created if
		// missing and returned with a trailing separator.
		File tempDir = new File(location + TEMP_DIR_NAME);
		if (!tempDir.exists())
			tempDir.mkdirs();
		return completePath(tempDir.toString());
	}
}
