package com.pelviza.workbench;

import com.pelviza.workbench.core.errorParser.ErrorParserManager;
import com.pelviza.workbench.ui.preferences.IDigiServerPreferencePage;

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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class WorkbenchPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.pelviza.workbench";
	public static final String DATA_PLUGIN_ID = "com.pelviza.workbench.data";
	public static final String TOOLS_PLUGIN_ID = "com.pelviza.workbench.tool";

	public static final String DIGI_SUPPORT_PAGE = 
			"com.pelviza.workbench.digi_support_page";

	// Resource directories
	public static String RESOURCES_DIR;
	public static String DEVICES_DIR;
	public static String REG_RESOURCES_DIR;
	public static String CPU_REG_DIR;
	public static String MODULE_REG_DIR;
	public static String BOARD_REG_DIR;
	
	static {
		// Runs once, at class load. A directory field is null when the data bundle is absent or
		// the path is not found in it. An IOException skips the remaining assignments, and those
		// fields stay null too.
		Bundle dataBundle = Platform.getBundle(DATA_PLUGIN_ID);
		
		try {
			RESOURCES_DIR = getFileDirPath(dataBundle, "Digi/resources");
			DEVICES_DIR = getFileDirPath(dataBundle, "Digi/resources/devices");
			REG_RESOURCES_DIR = getFileDirPath(dataBundle, "Digi/resources/reg");
			CPU_REG_DIR = getFileDirPath(dataBundle, "Digi/resources/reg/cpus");
			MODULE_REG_DIR = getFileDirPath(dataBundle, "Digi/resources/reg/modules");
			BOARD_REG_DIR = getFileDirPath(dataBundle, "Digi/resources/reg/baseboards");
		} catch (IOException e) {
			logError("Finding paths in " + DATA_PLUGIN_ID, e);
		}

		// On other systems SET_SERIAL_PARAMS stays null.
		if (isLinux()) {
			Bundle toolBundle = Platform.getBundle(TOOLS_PLUGIN_ID);
			try {
				// SET_SERIAL_PARAMS is declared further down with no initializer, so the value set
				// here survives. Giving it an initializer there would overwrite this value,
				// because static initializers run in text order.
				SET_SERIAL_PARAMS = getFileDirPath(toolBundle, "os/linux/x86/setserial_params");
			} catch (IOException e) {
				logError("Finding paths in " + TOOLS_PLUGIN_ID, e);
			}
		}
	}
	// iDigi Server ip format
	public static final String IP_FORMAT = "(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\\." + 
		"(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\\." +
		"(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\\." +
		"(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])";

	// Servers list
	public static final String SERVER_LIST_FILE = "server.list"; //$NON-NLS-1$
	public static final String CUSTOM_SERVER_LIST_FILE = "custom_server.list"; //$NON-NLS-1$

	// iDigi preferences
	public static final String P_IDIGI_IP_SELECTION = "IDIGISERVER_IP_SELECTION"; //$NON-NLS-1$
	public static final String P_IDIGI_IP_ADDR= "IDIGISERVER_IP_ADDR"; //$NON-NLS-1$
	public static final String P_IDIGI_HOST_NAME= "IDIGISERVER_HOST_NAME"; //$NON-NLS-1$
	public static final String P_IDIGI_LOGIN = "IDIGISERVER_LOGIN"; //$NON-NLS-1$
	public static final String P_IDIGI_PASSWORD = "IDIGISERVER_PASSWORD"; //$NON-NLS-1$
	public static final String P_IDIGI_TIMEOUT_SELECTION = "IDIGISERVER_TIMEOUT_SELECTION"; //$NON-NLS-1$
	public static final String P_IDIGI_TIMEOUT= "IDIGISERVER_TIMEOUT"; //$NON-NLS-1$
	
	// iDigi default preferences
	public static final boolean DEFAULT_IDIGI_IP_SELECTION = false;
	public static final String DEFAULT_IDIGI_IP_ADDR= ""; //$NON-NLS-1$
	public static final String DEFAULT_IDIGI_HOST_NAME= "developer.idigi.com"; //$NON-NLS-1$
	public static final String DEFAULT_IDIGI_LOGIN = ""; //$NON-NLS-1$
	public static final String DEFAULT_IDIGI_PASSWORD = ""; //$NON-NLS-1$
	public static final boolean DEFAULT_IDIGI_TIMEOUT_SELECTION = false;
	public static final String DEFAULT_IDIGI_TIMEOUT= ""; //$NON-NLS-1$

	// Secure prefecences node
	private static final String PREFERENCES_CONTEXT = "/com.pelviza.workbench.iDigiServer.auth";

	/**
	 * Seconds of transfer time per 1000 bytes of file. With the clamp below, every size-based
	 * timeout lies between 20 and 600 seconds.
	 */
	private static final double TRANSFER_TIMEOUT_FACTOR = 0.5;
	private static final int TRANSFER_MAX_TIMEOUT = 10 * 60;
	private static final int TRANSFER_MIN_TIMEOUT = 20;

	/**
	 * Folder name under the state location used by getWorkingDirectory().
	 */
	public final static String TEMP_DIR_NAME = "temp"; //$NON-NLS-1$

	//The shared instance.
	private static WorkbenchPlugin plugin;

	//Resource bundle.
	private static ResourceBundle resourceBundle;

	private static ErrorParserManager errorParserManager;

	//Setserialparams
	public static String SET_SERIAL_PARAMS;
	
	/**
	 * The constructor.
	 */
	public WorkbenchPlugin() {
		super();
		plugin = this;
	}

	/**
	 * This method is called upon plug-in activation
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
	}

	/**
	 * This method is called when the plug-in is stopped
	 */
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		// The manager is created only on first request, so it may not exist at stop.
		if (errorParserManager != null)
			errorParserManager.shutdown();
		plugin = null;
		resourceBundle = null;
	}

	/** 
	 * Returns the shared instance.
	 */
	public static WorkbenchPlugin getDefault() {
		return plugin;
	}

	/**
	 * Detect if current operation system is Windows or not
	 * @return
	 * true if current operation system is Windows, otherwise, false 
	 */
	public static boolean isWindows(){
		// Substring match on the upper-cased os.name, so any name containing "WINDOWS" matches.
		if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1){
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Detect if current operation system is Linux or not
	 * @return
	 * true if current operation system is Linux, otherwise, false 
	 */
	public static boolean isLinux(){
		if (System.getProperty("os.name").toUpperCase().indexOf("LINUX") != -1){
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Detect if current operation system is Mac OS or not
	 * @return
	 * true if current operation system is Mac OS, otherwise, false 
	 */
	public static boolean isMACOS(){
		// A name such as "Mac OS X" matches as well.
		if (System.getProperty("os.name").toUpperCase().indexOf("MAC OS") != -1){
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Returns the current or default Display instance.
	 */
	public static Display getStandardDisplay() {
		// getCurrent is null off the UI thread, and the default Display is used then.
		Display display =  Display.getCurrent();
		if(display == null){
			display = Display.getDefault();
		}
		return display;
	}

	public static ErrorParserManager getErrorParserManager() {
		if (errorParserManager == null)
			errorParserManager = new ErrorParserManager();
		return errorParserManager;
	}

	/**
	 * Returns the string from the plugin's resource bundle,
	 * or 'key' if not found.
	 */
	public static String getResourceString(String key) {
		// Needs the plugin instance: getDefault() is null before construction and after stop.
		ResourceBundle bundle = WorkbenchPlugin.getDefault().getResourceBundle();
		try {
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
			// A missing bundle leaves the field null, so the lookup is retried on every call.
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
	 * @param path the path
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	/**
	 * Return the complete path in the file system for the specified relative path.
	 * 
	 * @param bundle The bundle containing the path.
	 * @param relativePath The relative path.
	 * 
	 * @return The absolute file path, or null if not found
	 * @throws IOException 
	 */
	public static String getFileDirPath(Bundle bundle, String relativePath) throws IOException{

		// A null result means the bundle or the path is absent, and callers must handle it.
		if (bundle == null)
			return null;

		URL iconsFolderURL = FileLocator.find(bundle, new Path(relativePath), null);

		if (iconsFolderURL == null)
			return null;

		// For a bundle packed as a jar, toFileURL extracts the entry to a cache and returns that
		// location.
		return FileLocator.toFileURL(iconsFolderURL).getFile();
	}

	/**
	 * Returns a non existent project name based on the given one.
	 * 
	 * @param name The base name for the new project.
	 * 
	 * @return A non existent project name based on the given one.
	 */
	public static String getUniqueProjectName(String name) {
		IWorkspaceRoot wsroot = ResourcesPlugin.getWorkspace().getRoot();
		int suffix = 0;
		String newProjectName = name;
		// Checks both the workspace project and an existing directory under the workspace
		// location, since either would clash. Candidates run name, name-1, name-2, and so on.
		while (wsroot.getProject(newProjectName).exists()
				|| wsroot.getLocation().append(newProjectName).toFile().exists()) {
			suffix++;
			newProjectName = name + "-" + suffix;
		}
		return newProjectName;
	}

	/**
	 * Completes the given path with the System separator character if necesary.
	 * 
	 * @param path The path to complete.
	 * 
	 * @return The given path completed with the System separator character.
	 */
	public static String completePath(String path) {
		String separator = System.getProperty("file.separator", "/");

		// null and "" are returned unchanged.
		if (path != null && path.length() > 0 && !path.endsWith(separator))
			return path + separator;

		return path;
	}

	/**
	 * Removes a slash at the end of the path.
	 * <p>
	 * If the specified path has a slash at the end it
	 * is deleted, else the same specified path is returned.
	 * </p>
	 * 
	 * @param path The path to format.
	 * @return The path whitout a slash at the end.
	 */
	public static String removeSlash(String path) {
		String separator = System.getProperty("file.separator", "/");

		// Only one trailing separator is removed, so "a//" becomes "a/". The separator is the
		// local one, which is "\" on Windows.
		if (path != null && path.length() > 0 && path.endsWith(separator))
			return path.substring(0, path.lastIndexOf(separator));

		return path;
	}
	
	/**
	 * Formats the remote path.
	 * <p>
	 * Removes the trailing System separator and, if the path does not have
	 * a leading System separator, this method adds it.
	 * </p>
	 * 
	 * @param path The path to format.
	 * @return The path correctly formatted.
	 */
	public static String formatRemotePath(String path) {

		String separator = System.getProperty("file.separator", "/");
		// path must not be null, because removeSlash returns null and startsWith would then fail.
		// "" becomes the bare separator.
		String auxPath = WorkbenchPlugin.removeSlash(path);
		if (!auxPath.startsWith(separator))
			auxPath = separator + auxPath;
		return auxPath;
	}

	/**
	 * logs a warning in the error log file
	 * @param msg	Message to be logged
	 * @param e		Exception thrown
	 */
	public static void logWarning(String msg, Throwable e) {
		IStatus status = new Status(
				IStatus.WARNING,
				PLUGIN_ID, IStatus.OK, buildMessage("A warning", msg, null), e);
		getDefault().getLog().log(status);
	}

	/**
	 * logs an error in the error log file
	 * @param msg	Message to be logged
	 * @param e		Exception thrown
	 */
	public static void logError(String msg, Throwable e) {
		// Unlike log, this uses IStatus.ERROR as the status code and does not go through
		// buildMessage.
		// In the static initializer the plug-in is not created yet, so the bundle's log is used.
		(getDefault() != null ? getDefault().getLog() : Platform.getLog(Platform.getBundle(PLUGIN_ID))).log(
				new Status(IStatus.ERROR, PLUGIN_ID, IStatus.ERROR,
						"Error occurred in the " //$NON-NLS-1$
						+ PLUGIN_ID + " plug-in. \n" + msg, e)); //$NON-NLS-1$
	}

	/**
	 * record an error
	 * @param msg  Message to be logged
	 * @param e     Exception thrown
	 */
	public static void log(String msg, Throwable e) {
		IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, IStatus.OK,
				buildMessage("An error", msg, null), e); //$NON-NLS-1$
		getDefault().getLog().log(status);
	}

	private static String buildMessage(String severityText, String msg,
			Throwable t) {
		// Create the message.
		StringBuffer buffer = new StringBuffer();
		buffer.append(severityText);
		buffer.append(" occurred in the "); //$NON-NLS-1$
		buffer.append(PLUGIN_ID);
		buffer.append(" plug-in. \n"); //$NON-NLS-1$
		if (msg != null)
			buffer.append(msg + " \n"); //$NON-NLS-1$
		// Callers in this class pass null for t, so the throwable reaches the log only through the
		// Status.
		if (t != null) {
			buffer.append(t.toString());
			StringWriter writer = new StringWriter();
			t.printStackTrace(new PrintWriter(writer));
			buffer.append(writer.getBuffer().toString());
		}
		return buffer.toString();
	}
	/**
	 * Visualize iDigi properties preference page
	 * 
	 * @return
	 *   true if user "OK" was pressed; and false if "cancel" was pressed
	 */
	public boolean showiDigiPreferences(){

		PreferenceManager mgr = new PreferenceManager();
		IPreferencePage pageSerial = new IDigiServerPreferencePage();
		pageSerial.setTitle("iDigi Configuration");
		// The node id "1" must match the id passed to setSelectedNode below.
		IPreferenceNode nodeSerial = new PreferenceNode("1", pageSerial);
		mgr.addToRoot(nodeSerial);
		Shell shell = getStandardDisplay().getActiveShell();

		PreferenceDialog dlg = new PreferenceDialog(shell, mgr);
		dlg.setSelectedNode("1"); 

		// The dialog is created before open so the selected node is shown on opening.
		dlg.create();

		if (dlg.open() == PreferenceDialog.OK){

			return true;
		}	

		return false;

	}

	/**
	 * Returns the default value of the selection of the IP or host name of iDigi preferences
	 * @return
	 * default value of the selection of the IP or host name of iDigi preferences 
	 */
	public boolean getDefaultIDigiIPSelectionPreference(){
		return getPreferenceStore().getDefaultBoolean(P_IDIGI_IP_SELECTION);
	}

	/**
	 * Returns the value of the selection of the IP or host name of iDigi preferences
	 * @return
	 * current value of the selection of the IP or host name of iDigi preferences 
	 */
	public boolean getIDigiIPSelectionPreference(){
		return getPreferenceStore().getBoolean(P_IDIGI_IP_SELECTION);
	}

	/**
	 * Sets the value of the selection of the IP or host name of iDigi Preferences
	 * @param value
	 * New value of the selection of the IP or host name of iDigi preferences
	 */
	public void setIDigiIPSelectionPreference(boolean value){
		getPreferenceStore().setValue(P_IDIGI_IP_SELECTION, value);
	}

	/**
	 * Returns the default value of the IP of iDigi preferences
	 * @return
	 * default value of the ip of iDigi preferences
	 */
	public String getDefaultIDigiIPPreference(){
		return getPreferenceStore().getDefaultString(P_IDIGI_IP_ADDR);
	}

	/**
	 * Returns the value of the IP of iDigi preferences
	 * @return
	 * current value of the IP of iDigi preferences
	 */
	public String getIDigiIPPreference(){
		return getPreferenceStore().getString(P_IDIGI_IP_ADDR);
	}
	/**
	 * Sets the value of the IP of iDigi Preferences
	 * @param ip
	 * New value of the IP of iDigi preferences
	 */
	public void setIDigiIPPreference(String ip){
		getPreferenceStore().setValue(P_IDIGI_IP_ADDR, ip);
	}

	/**
	 * Returns the default value of the host name of iDigi preferences
	 * @return
	 * default value of the host name of iDigi preferences
	 */
	public String getDefaultIDigiHostNamePreference(){
		return getPreferenceStore().getDefaultString(P_IDIGI_HOST_NAME);
	}

	/**
	 * Returns the value of the host name of iDigi preferences
	 * @return
	 * current value of the host name of iDigi preferences
	 */
	public String getIDigiHostNamePreference(){
		return getPreferenceStore().getString(P_IDIGI_HOST_NAME);
	}

	/**
	 * Sets the value of the host name of iDigi preferences
	 * @param ip
	 * New value of the host name of iDigi preferences
	 */
	public void setIDigiHostNamePreference(String ip){
		getPreferenceStore().setValue(P_IDIGI_HOST_NAME, ip);
	}

	/**
	 * Get the default list of iDigi servers from the text file.
	 *  
	 * @return The default list of iDigi servers.
	 */
	public String getDefaultIDigiServersListPreference() {
		try {
			// The list files live in the plugin's root directory. Any I/O failure yields an empty
			// default list.
			String serversFilePath = FileLocator.toFileURL(FileLocator.find(
					getBundle(), new Path(""), null)).getFile();
			return readServerListFile(serversFilePath + "/" + SERVER_LIST_FILE);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return "";
	}

	/**
	 * Get the currently configured list of iDigi servers by the user.
	 * 
	 * @return 
	 * the currently configured list of iDigi servers by the user
	 */
	public String getIDigiServersListPreference() {

		String list = getDefaultIDigiServersListPreference();

		// Guarantees a "**" separator before the custom entries. When the default list is empty
		// the result starts with "**", and splitting turns that into an empty first entry.
		if (!list.endsWith("**")) {
			list = list + "**";
		}
		String custom_list = "";		

		try {
			String serversFilePath = FileLocator.toFileURL(FileLocator.find(
					getBundle(), new Path(""), null)).getFile();
			// A missing or unreadable custom file leaves only the default entries.
			custom_list = readServerListFile(serversFilePath + "/" + CUSTOM_SERVER_LIST_FILE);

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		list += custom_list;
		return list;
	}
	
	/**
	 * Return the currently configured iDigi server (IP or host name)
	 * @return
	 * the currently configured iDigi server (IP or host name)
	 */
	public String getConfiguredIDigiServer(){
		
		// true selects the IP address preference, false the host name.
		if (getPreferenceStore().getBoolean(P_IDIGI_IP_SELECTION)){
			return getIDigiIPPreference();
		}else {
			return getIDigiHostNamePreference();
		}
	}

	/**
	 * Sets the value of iDigi servers list preferences
	 * 
	 * @param list
	 * New value of the iDigi servers list preferences
	 */
	public void setIDigiServersListPreference(String list){

		try {
			String serversFilePath = FileLocator.toFileURL(FileLocator.find(
					getBundle(), new Path(""), null)).getFile();
			// I/O failures here are logged.
			writeServerListToFile(list,serversFilePath + "/" +CUSTOM_SERVER_LIST_FILE);

		} catch (IOException e) {
			logError("Writing " + CUSTOM_SERVER_LIST_FILE, e);
		}	
	}

	/**
	 * Adds the given iDigi server to the custom list file.
	 * 
	 * @param server
	 * The iDigi server to add to the list.
	 */
	public void addIDigiServerToList(String server){
		try {
			String serversFilePath = FileLocator.toFileURL(FileLocator.find(
					getBundle(), new Path(""), null)).getFile();
			addServerToFile(server,serversFilePath + "/" +CUSTOM_SERVER_LIST_FILE);

		} catch (IOException e) {
			logError("Adding server to " + CUSTOM_SERVER_LIST_FILE, e);
		}	
	}
	
	/**
	 * Reads a server list file and returns a string containing all servers
	 * separated by "**".
	 *
	 * @param path The path of the file to read.
	 * @return The servers that are listed on the file separated by "**". An
	 *     empty string if the file is not valid.
	 * @throws FileNotFoundException file not found.
	 * @throws IOException error reading the data.
	 */
	private String readServerListFile(String path) throws FileNotFoundException, IOException {
		if (path == null || path.length() == 0)
			return "";

		File serverListFile = new File(path);
		if (!serverListFile.exists() || !serverListFile.isFile())
			return "";

		StringBuffer list = new StringBuffer();
		String line = "";
		FileReader reader = new FileReader(serverListFile);
		BufferedReader buffer = new BufferedReader(reader);

		while ((line = buffer.readLine()) != null) {
			// Every line, blank ones included, is followed by "**". A non-empty result therefore
			// always ends with the separator, and an empty file gives "".
			list.append(line + "**");
		}
		reader.close();
		buffer.close();
		return list.toString();
	}

	/**
	 * Adds the given server to the custom's server list.
	 * 
	 * @param server The iDigi server to add to the list.
	 * @param path The path of the custom servers list file.
	 * @throws IOException Error writing new custom server.
	 */
	private void addServerToFile(String server, String path) throws IOException {
		
		if (path == null || path.length() == 0 || server == null || server.length() == 0)
			return;

		File custom_servers_file = new File(path);

		if (!custom_servers_file.exists() || !custom_servers_file.isFile()){
			//file does not exist, let's create it
			custom_servers_file.createNewFile();
		}

		//check if file is created
		if (!custom_servers_file.exists())
			return;

		//write server info into the file
		FileOutputStream os = new FileOutputStream(custom_servers_file, true);

		// The stream above is opened in append mode. No check is made for a server already in the
		// file.
		PrintWriter pw = new PrintWriter(os, true); 
		pw.println(server);
		pw.flush();
		pw.close();
	}

	/**
	 * Writes the given servers list to the custom's servers list file.
	 * 
	 * @param list The servers lis to write.
	 * @param path The path of the custom servers list file.
	 * @throws IOException Error writing server list.
	 */
	private void writeServerListToFile(String list, String path) throws IOException {
		// An empty list returns before the file is touched, so this method cannot clear the custom
		// list.
		if (path == null || path.length() == 0 || list == null || list.length() == 0)
			return;

		File custom_servers_file = new File(path);

		if (!custom_servers_file.exists() || !custom_servers_file.isFile()){
			//file does not exist, let's create it
			custom_servers_file.createNewFile();
		}

		//check if file is created
		if (!custom_servers_file.exists())
			return;

		// Splits on the literal "**". Trailing empty entries are dropped by split, but empty
		// entries at the start or between separators are written as blank lines.
		String[] serverList = list.split("\\*\\*");

		//write server info into the file
		FileOutputStream os = new FileOutputStream(custom_servers_file);

		// The stream above truncates the file, so the given list replaces all previous custom
		// entries.
		PrintWriter pw = new PrintWriter(os, true); 
		for (int i = 0; i < serverList.length; i++)
			pw.println(serverList[i]);
		pw.flush();
		pw.close();
	}
	/**
	 * Returns the default value of the login of iDigi preferences
	 * @return
	 * default value of the login of iDigi preferences
	 */
	public String getDefaultIDigiLoginPreference(){
		return getPreferenceStore().getDefaultString(P_IDIGI_LOGIN);
	}

	/**
	 * Returns the value of the login of iDigi preferences
	 * @return
	 * current value of the login of iDigi preferences
	 */
	public String getIDigiLoginPreference(){
		// Lookup order: first the "default" secure node. With no secure store, the
		// preference-store default is used. On a storage failure, the plain preference-store value
		// is used.
		ISecurePreferences node = getNode();
		if (node == null)
			return getPreferenceStore().getDefaultString(P_IDIGI_LOGIN);
		try {
			return node.get(P_IDIGI_LOGIN, getDefaultIDigiLoginPreference());
		} catch (StorageException e) {
			WorkbenchPlugin.logError(e.getMessage(), e);
			return getPreferenceStore().getString(P_IDIGI_LOGIN);
		}
	}

	/**
	 * Returns the value of the login of a given connection type of iDigi preferences
	 * @return
	 * current value of the login of the connection type of iDigi preferences
	 */
	public String getIDigiLoginConfiguration(String target){
		// A target without its own login falls back to the "default" node's value, through
		// getIDigiLoginPreference.
		ISecurePreferences node = getNode(target);
		if (node == null)
			return getIDigiLoginPreference();
		try {
			return node.get(P_IDIGI_LOGIN, getIDigiLoginPreference());
		} catch (StorageException e) {
			WorkbenchPlugin.logError(e.getMessage(), e);
			return getPreferenceStore().getString(P_IDIGI_LOGIN);
		}
	}

	/**
	 * Sets the value of the login of iDigi Preferences
	 * @param login
	 * New value of the login of iDigi preferences
	 */
	public void setIDigiLoginPreference(String login){
		// Without a secure store the login is dropped silently. A null login removes the stored
		// entry, and a value is stored encrypted.
		ISecurePreferences node = getNode();
		if(node == null)
			return;
		try {
			// store login with encryption
			if(login != null)
				node.put(P_IDIGI_LOGIN, login, true);
			else node.remove(P_IDIGI_LOGIN);
		} catch (StorageException e) {
			logError(e.getMessage(), e);
			return;
		}

		try {
			// Reached only after a successful put or remove. It persists the change to secure
			// storage.
			node.flush();
		} catch (IOException e) {
			logError(e.getMessage(), e);
		}
	}

	/**
	 * Sets the value of the login of a given connection type of iDigi Preferences
	 * @param login
	 * New value of the login of the connection type of iDigi preferences
	 * @param target
	 * The connection type
	 */
	public void setIDigiLoginConfiguration(String login, String target){
		// Same rules as setIDigiLoginPreference, applied to the target's own node.
		ISecurePreferences node = getNode(target);
		if(node == null)
			return;
		try {
			// store login with encryption
			if(login != null)
				node.put(P_IDIGI_LOGIN, login, true);
			else node.remove(P_IDIGI_LOGIN);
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


	/**
	 * Returns the default value of the password of iDigi preferences
	 * @return
	 * default value of the password of iDigi preferences
	 */
	public String getDefaultIDigiPasswordPreference(){
		return getPreferenceStore().getDefaultString(P_IDIGI_PASSWORD);
	}

	/**
	 * Returns the value of the password of iDigi preferences
	 * @return
	 * current value of the password of iDigi preferences
	 */
	public String getIDigiPasswordPreference(){
		// Same lookup order as getIDigiLoginPreference, for the password.
		ISecurePreferences node = getNode();
		if (node == null)
			return getPreferenceStore().getDefaultString(P_IDIGI_PASSWORD);
		try {
			return node.get(P_IDIGI_PASSWORD, getDefaultIDigiPasswordPreference());
		} catch (StorageException e) {
			WorkbenchPlugin.logError(e.getMessage(), e);
			return getPreferenceStore().getString(P_IDIGI_PASSWORD);
		}
	}

	/**
	 * Returns the value of the password of a given connection type of iDigi preferences
	 * @return
	 * current value of the password of a given connection type of iDigi preferences
	 */
	public String getIDigiPasswordConfiguration(String target){
		// A target without its own password falls back to the "default" node's value.
		ISecurePreferences node = getNode(target);
		if (node == null)
			return getIDigiPasswordPreference();
		try {
			return node.get(P_IDIGI_PASSWORD, getIDigiPasswordPreference());
		} catch (StorageException e) {
			WorkbenchPlugin.logError(e.getMessage(), e);
			return getPreferenceStore().getString(P_IDIGI_PASSWORD);
		}
	}
	/**
	 * Sets the value of the password of iDigi Preferences
	 * @param password
	 * New value of the password of iDigi preferences
	 */
	public void setIDigiPasswordPreference(String password){
		// Same rules as setIDigiLoginPreference, for the password.
		ISecurePreferences node = getNode();
		if(node == null)
			return;
		try {
			// store password with encryption
			if(password != null)
				node.put(P_IDIGI_PASSWORD, password, true);
			else node.remove(P_IDIGI_PASSWORD);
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

	/**
	 * Sets the value of the password of a given connection type of iDigi Preferences
	 * @param password
	 * New value of the password of a given connection type of iDigi preferences
	 * @param target
	 * The connection type
	 */
	public void setIDigiPasswordConfiguration(String password, String target){
		ISecurePreferences node = getNode(target);
		if(node == null)
			return;
		try {
			// store password with encryption
			if(password != null)
				node.put(P_IDIGI_PASSWORD, password, true);
			else node.remove(P_IDIGI_PASSWORD);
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

	/**
	 * Returns the node from encrypted store
	 * @return ISecurePreferences node from encrypted store
	 */
	private ISecurePreferences getNode(){
		// Untargeted settings live in the child node "default" under PREFERENCES_CONTEXT. A target
		// named "default" therefore shares them.
		return getNode("default");
	}
	
	/**
	 * Returns the node from encrypted store
	 * @return ISecurePreferences node from encrypted store
	 */
	private ISecurePreferences getNode(String target){
		// retrieve the default store
		ISecurePreferences store = SecurePreferencesFactory.getDefault();
		if(store == null) // if none available -> the function will return null.
			return null;
		// get some node in the defined context 
		ISecurePreferences node = store.node(PREFERENCES_CONTEXT);
		// A null target returns the context node itself, which is a different node from the
		// "default" child.
		if(target != null)
			node = node.node(target);
		return node;
	}

	/**
	 * Returns the value of the timeout selection of iDigi preferences
	 * @return
	 * current value of the timeout selection of iDigi preferences
	 */
	public boolean getIDigiTimeoutSelectionPreference(){
		return getPreferenceStore().getBoolean(P_IDIGI_TIMEOUT_SELECTION);
	}

	/**
	 * Returns the default value of the timeout selection of iDigi preferences
	 * @return
	 * default value of the timeout selection of iDigi preferences
	 */
	public boolean getDefaultIDigiTimeoutSelectionPreference(){
		return getPreferenceStore().getDefaultBoolean(P_IDIGI_TIMEOUT_SELECTION);
	}

	/**
	 * Sets the value of the selection of the timeout of iDigi Preferences
	 * @param value
	 * New value of the timeout selection of iDigi preferences
	 */
	public void setIDigiTimeoutSelectionPreference(boolean value){
		getPreferenceStore().setValue(P_IDIGI_TIMEOUT_SELECTION, value);
	}
	
	/**
	 * Returns the value of the timeout of iDigi preferences
	 * @return
	 * current value of the timeout of iDigi preferences
	 */
	public String getIDigiTimeoutPreference(){
		return getPreferenceStore().getString(P_IDIGI_TIMEOUT);
	}

	/**
	 * Returns the default value of the timeout of iDigi preferences
	 * @return
	 * default value of the timeout of iDigi preferences
	 */
	public String getDefaultIDigiTimeoutPreference(){
		return getPreferenceStore().getDefaultString(P_IDIGI_TIMEOUT);
	}


	/**
	 * Sets the value of the timeout of iDigi Preferences
	 * @param timeout
	 * New value of the timeout of iDigi preferences
	 */
	public void setIDigiTimeoutPreference(String timeout){
		getPreferenceStore().setValue(P_IDIGI_TIMEOUT, timeout);
	}

	/**
	 * Obtains the transfer timeout to use.
	 *  
	 * @param fileSize
	 *            The size of the file to transfer.
	 *            
	 * @return The transfer timeout to use.
	 */
	public int getiDigiTransferTimeout(long fileSize) {
		// The fallback when there is no valid user timeout and fileSize is zero or negative is 600
		// s. Example of the size rule: 100,000 bytes gives 0.5*100000/1000 = 50, plus 1 = 51 s.
		// 10,000 bytes gives 6 s, raised to 20. 2,000,000 bytes gives 1001 s, cut to 600.
		int timeout = TRANSFER_MAX_TIMEOUT;

		// A user timeout is returned as parsed, without the 20..600 second clamp, so 0 or a
		// negative value is passed through. Unparsable text falls through to the size-based value.
		if (getDefault().getIDigiTimeoutSelectionPreference()) {
			if (getDefault().getIDigiTimeoutPreference().length() > 0) {
				try {
					timeout = Integer.parseInt(getDefault().getIDigiTimeoutPreference());
					return timeout;
				} catch (Exception e) {
					// If invalid get default
				}
			}
		}

		// If no timeout is set obtain one depending on the file length.
		if (fileSize > 0) {
			// Calculate the timeout in seconds depending on the length of the
			// file (multiplying the factor transfer timeout by the kilobytes
			// of the file).
			int calcTimeout = (int) ((TRANSFER_TIMEOUT_FACTOR * fileSize) / 1000);

			// Add 1 second to the calculated timeout for rounding purpose.
			calcTimeout += 1;

			// Validate the calculated timeout.
			timeout = Math.min(Math.max(calcTimeout, TRANSFER_MIN_TIMEOUT), TRANSFER_MAX_TIMEOUT);
		}

		return timeout;
	}

	/**
	 * Returns the plug-in's working directory for temporary files.
	 * 
	 * @return The directory path, with a trailing separator.
	 */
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
