package com.pelviza.support.digibar;

import com.pelviza.support.digibar.core.BarAction;
import com.pelviza.support.digibar.ui.views.NotificationsView;
import com.pelviza.support.digibar.utils.NCStoreVariables;
import com.pelviza.support.digibar.utils.NCViewUtils;
import com.pelviza.support.ui.bar.AlertsBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class digiBarPlugin extends AbstractUIPlugin implements IStartup
{
	
	public static final String PLUGIN_ID = "com.pelviza.support.digiBar";
	
	public static final String NOTIFICATION_PLUGIN_FOLDER = "com.pelviza.support.digiBar.store";
	
	/**
	 * Computed once when the class loads, and "plugins" is appended with no separator, so the path
	 * must end with one.
	 */
	public static final String ESP_PATH = NCStoreVariables.findESPPath();
	
	public static File VARIABLES_PATH = new File(ESP_PATH + "plugins"
			+ File.separator + NOTIFICATION_PLUGIN_FOLDER);
	
	private static final String FILE_LOCATION;
	static {
		// Creating the store folder here lets FILE_LOCATION be used without a directory check.
		if (!VARIABLES_PATH.exists())
			VARIABLES_PATH.mkdirs();
		// Despite the extension, this file holds java.util.Properties text.
		FILE_LOCATION = VARIABLES_PATH.getAbsolutePath() + File.separator + "Notification.bin";
	}
	
	public static final String DATE_VARIABLE = "date";

	private static digiBarPlugin plugin;

	private AlertsBar launchBar;
	
	public static String activatorId = null;
	
	public String activeSection = "";
	
	public Thread synchronizeThread;

	private volatile boolean synchronizing = false;
	
	public String forumDate;
	
	private static IViewPart notificationsView;
	
	private static String VERSION = "";

	public ArrayList<Section> CompositeList = new ArrayList<Section>();
	
	@Override
	public void start(BundleContext context) throws Exception
	{
		super.start(context);
		plugin = this;
		// If the Bundle-Version header is absent, this becomes the string "null", not a null
		// reference.
		VERSION = String.valueOf((Object) digiBarPlugin.getDefault().getBundle().getHeaders().get(org.osgi.framework.Constants.BUNDLE_VERSION));
	}

	@Override
	public void stop(BundleContext context) throws Exception
	{
		// After this, getDefault() returns null until the next start.
		plugin = null;
		super.stop(context);
	}

	public static digiBarPlugin getDefault()
	{
		return plugin;
	}

	public static ImageDescriptor getImageDescriptor(String path)
	{
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	public static String getVersion()
	{
		return VERSION;
	}
	
	public static String getDigiESPPath(){
		return ESP_PATH;
	}

	public void createIdigiBar()
	{
		// Disposes any existing bar first, so only one bar exists at a time.
		if (launchBar != null)
			launchBar.dispose();

		launchBar = new AlertsBar(256, "pageId"); //$NON-NLS-1$
		launchBar.createInActiveWindow();
	}

	/**
	 * Creates the bar once the workbench window is up (extension org.eclipse.ui.startup).
	 */
	public void earlyStartup()
	{
		getDefault().createIdigiBar();
	}

	public void deleteIdigiBar()
	{
		if (launchBar != null)
			launchBar.dispose();
	}

	public AlertsBar getLaunchBar()
	{
		return launchBar;
	}
	
	/**
	 * Returns an int correspondent to the check time selected.
	 * @return the checking timer
	 */
	public static int getCheckTimer()
	{
		IPreferenceStore store = digiBarPlugin.getDefault().getPreferenceStore();
		// The value is in minutes, because CheckTimer multiplies it by 60000. The key must match
		// the one the value is stored under.
		return store.getInt("chekTimePreference");
	}
	
	public String getActiveSection(){
		return activeSection;
	}
	
	public void setActiveSection(String activeSection){
		this.activeSection = activeSection;
	}

	public boolean isSynchronizing()
	{
		return synchronizing;
	}

	public void setSynchronizing(boolean synchronizing)
	{
		this.synchronizing = synchronizing;
	}

	/**
	 * Executes a Thread that synchronize all the Actions with the Server
	 */
	public synchronized void Synchronize()
	{
		// Does nothing while a run is flagged or before the bar exists.
		if (!isSynchronizing() && launchBar != null)
		{
			synchronizeThread = new Thread()
			{
				@Override
				public void run() 
				{
					setSynchronizing(true);
					NotificationsView view = null;
					// The view is looked up again at each step because it may be opened or closed
					// while the sync runs.
					if(digiBarPlugin.getNotificationCenterView() != null)
						view = (NotificationsView) digiBarPlugin.getNotificationCenterView(); 
					else
						view = null;
					if (view != null)
					{
						NCViewUtils.refreshNotificationCenterView();
						view.enableButtons(false);
						view.startSpin();
						view.setTopText("Synchronizing...");
					}					
					
					ArrayList<BarAction> actions = launchBar.getActions();
					Iterator<BarAction> it = actions.iterator();
					while (it.hasNext())
					{
						BarAction myAction = it.next();
						IPreferenceStore store = digiBarPlugin.getDefault().getPreferenceStore();
						
						// Substring match: an action is skipped if its id appears anywhere in the
						// preference string.
						if (store.getString("alertsPreference").indexOf(myAction.getId()) == -1)
						{
							if(digiBarPlugin.getNotificationCenterView() != null)
								view = (NotificationsView) digiBarPlugin.getNotificationCenterView(); 
							else
								view = null;
							if (view != null)
								view.setTopText("Synchronizing " + myAction.getText() + "...");
							
							// The preference is tested again after checkSomethingNew, so an alert
							// turned off during the check does not blink.
							if (myAction.checkSomethingNew() && store.getString("alertsPreference").indexOf(myAction.getId()) == -1)
								myAction.startBlinking();
						}
					}
					
					if(digiBarPlugin.getNotificationCenterView() != null)
						view = (NotificationsView) digiBarPlugin.getNotificationCenterView(); 
					else
						view = null;
					// The flag is cleared before the view is restored, so controls never come back
					// while the flag is still set.
					setSynchronizing(false);
					if (view != null)
					{
						view.stopSpin();
						view.enableButtons(true);
						view.refreshLayout();
					}
				}
			};
			setSynchronizing(true);
			synchronizeThread.start();
		}
	}

	/**
	 * Cancels the synchronization 
	 */
	public void stopSynchronizing()
	{
		NotificationsView view = null;
		if(getNotificationCenterView() != null)
			view = (NotificationsView) getNotificationCenterView(); 
		else
			view = null;
		if (view != null)
		{
			view.stopSpin();
			view.enableButtons(true);
			view.refreshLayout();
		}
		if(synchronizeThread != null)
			synchronizeThread.stop();
		setSynchronizing(false);
	}

	/**
	 * Sets the attribute given like key and his value
	 * @param variable
	 * @param value
	 */
	public static void setVariable(String variable, String value)
	{
		// Reads the whole file, changes one key, then rewrites every key.
		File f = new File(FILE_LOCATION);
		if (!f.exists())
			createFile();
		FileReader fr = null;
		Properties forumProperties = new Properties();
		
		try
		{
			fr = new FileReader(f);
			// A read failure is ignored, so the rewrite then contains only this key.
			forumProperties.load(fr);
			fr.close();
		} catch (FileNotFoundException ex){}
		  catch (IOException ex){}

		forumProperties.setProperty(variable, value);
		
		try
		{
			FileWriter fw = new FileWriter(f);
			forumProperties.store(fw, "");
			fw.close();
		}catch (FileNotFoundException ex){ }
		 catch (IOException ex){ }
	}
	
	/**
	 * returns the value of a setted variable
	 * if this value does not exist, it return null
	 * @param variable
	 */
	public static String getVariable(String variable)
	{
		File f = new File(FILE_LOCATION);
		if (!f.exists()){
			createFile();
			// A missing file is seeded with a default DATE_VARIABLE value before it is read.
			setVariable(DATE_VARIABLE, "Sep 15, 2000 2:30:24 PM");
		}
		FileReader fr = null;
		Properties forumProperties = new Properties();
		
		try
		{
			fr = new FileReader(f);
			forumProperties.load(fr);
			fr.close();
		} catch (FileNotFoundException ex){}
		   catch (IOException ex) { }
			
		// Returns null when the key is absent or the file could not be read.
		return forumProperties.getProperty(variable);
	}
	
	/**
	 * Creates the file that saves the notifications store variables
	 */
	public static void createFile(){
		File f = new File(FILE_LOCATION);
		if (!f.exists()){
			try 
			{ 
				// Creation failures are ignored; later reads then find no keys.
				f.createNewFile(); 
			} 
			catch (IOException ex) { }
		}
	}
	
	/**
	 * Opens the Notification Center view.
	 */
	public void openNotificationCenter(){
		// syncExec blocks the caller until the view is shown on the UI thread; PartInitException
		// is ignored.
		getDefault().getWorkbench().getDisplay().syncExec(new Runnable(){
			public void run()
			{
				try {
					getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("com.pelviza.support.digibar.views.NotificationsView");
				} catch (PartInitException e) { }
			}
		});
	}
	
	public static IViewPart getNotificationCenterView(){
		// The static field carries the result out of the UI runnable. It stays null with no active
		// window or page, or when the view is not open.
		notificationsView = null;
		getDefault().getWorkbench().getDisplay().syncExec(new Runnable(){
			public void run(){
				if(getDefault()!= null && getDefault().getWorkbench().getActiveWorkbenchWindow() != null && getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage() != null)
					notificationsView = getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("com.pelviza.support.digibar.views.NotificationsView");
			}
		});
		
		return notificationsView;
	}
	
	public void stopBlinking(String blinkingId){
		if (launchBar == null)
			return;
		ArrayList<BarAction> actions = launchBar.getActions();
		Iterator<BarAction> it = actions.iterator();
		while (it.hasNext()){
			BarAction myAction = it.next();
			// Matches on the action's text, not its id.
			if (myAction.getText().equals(blinkingId) && myAction.isBlinking())
				myAction.stopBlinking();
		}
	}
	
	public static boolean isWindows() {
		// Case-insensitive containment test, so "Mac OS X" makes isMACOS true.
		if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1)
			return true;
		return false;
	}
	
	public static boolean isLinux() {
		if (System.getProperty("os.name").toUpperCase().indexOf("LINUX") != -1)
			return true;
		return false;
	}
	
	public static boolean isMACOS(){
		if (System.getProperty("os.name").toUpperCase().indexOf("MAC OS") != -1)
			return true;
		return false;
	}

	public static void debugPrintln(Object message)
	{
		// Returns silently when the plugin has not started or has stopped.
		if(digiBarPlugin.getDefault() == null)
			return;
		if (digiBarPlugin.getDefault().isDebugging())
			System.out.println(message);
	}

	public static void debugPrint(Object message)
	{
		if (digiBarPlugin.getDefault().isDebugging())
			System.out.print(message);
	}

	public static void debugPrintStackTrace(Exception e)
	{
		if (digiBarPlugin.getDefault().isDebugging())
		  e.printStackTrace();
	}
	
	/**
	 * Logs an information to error log.
	 * @param msg The message to log.
	 */
	public static void log(String msg) {
		// Messages are prefixed with "** ", and the INFO severity is also used as the status code.
		getDefault().getLog().log(new Status(IStatus.INFO, PLUGIN_ID, IStatus.INFO, "** " + msg, null)); //$NON-NLS-1$		
	}
	
	/**
	 * Logs an error to error log.
	 * @param msg The message to log.
	 * @param throwable Throwable which originated the error.
	 */
	public static void logError(String msg, Throwable throwable) {
		getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, IStatus.ERROR, "** " + msg, throwable)); //$NON-NLS-1$
	}
	
	/**
	 * Checks if the users has configured the proxy in the preferences.
	 * @return true if the user has a proxy, false otherwise.
	 */
	public static boolean isProxyConfigured() {
		return getDefault().getPreferenceStore().getBoolean("hasProxyPreference");
	}
	
	/**
	 * Obtains the proxy server configured in the preferences.
	 * @return the proxy server configured in the preferences.
	 */
	public static String getProxyServerPreference() {
		return getDefault().getPreferenceStore().getString("proxyServerPreference");
	}
	
	/**
	 * Obtains the proxy port configured in the preferences.
	 * @return the proxy port configured in the preferences.
	 */
	public static String getProxyPortPreference() {
		return getDefault().getPreferenceStore().getString("proxyPortPreference");
	}
	
	/**
	 * Obtains the proxy user configured in the preferences.
	 * @return the proxy user configured in the preferences.
	 */
	public static String getProxyUserPreference() {
		return getDefault().getPreferenceStore().getString("proxyUserPreference");
	}
	
	/**
	 * Obtains the proxy password configured in the preferences.
	 * @return the proxy password configured in the preferences.
	 */
	public static String getProxyPassPreference() {
		return getDefault().getPreferenceStore().getString("proxyPassPreference");
	}
	
	/**
	 * Obtains the proxy needs authentication configured in the preferences.
	 * @return the proxy needs authentication configured in the preferences.
	 */
	public static Boolean getProxyAuthNeededPreference() {
		// The primitive boolean is autoboxed, so this never returns null.
		return getDefault().getPreferenceStore().getBoolean("proxyNeedAuthPreference");
	}
}
