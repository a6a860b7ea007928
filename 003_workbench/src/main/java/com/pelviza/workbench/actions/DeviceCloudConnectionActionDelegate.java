/*
 * Opens the configured cloud server in a workbench browser when the action runs. run reads the
 * login, password and server from plugin preferences, and sends the user to the preference page
 * when either credential is empty. It then fills the page template with those three values, writes
 * the result to a temporary HTML file and opens that file, falling back to the server address when
 * writing fails. init must be called before run, because the window it stores supplies the shell
 * and the active page.
 */
package com.pelviza.workbench.actions;

import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.internal.core.ActionMessages;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.SecureRandom;
import java.util.Date;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.internal.browser.WebBrowserPreference;
import org.eclipse.ui.internal.browser.WebBrowserUtil;

/**
 * An ActionDelegate for connecting to Device Cloud by Etherios.
 * 
 *
 */
@SuppressWarnings("restriction")
public class DeviceCloudConnectionActionDelegate implements
		IWorkbenchWindowActionDelegate {

	/**
	 * Set by init and read by run for dialog shells and the active page, so init must come first.
	 */
	private IWorkbenchWindow window;

	private static final String HTTPS_PREFIX = "https://"; //$NON-NLS-1$
	
	/**
	 * Page written by the latest run; the next run deletes it first, and it is also marked for
	 * deletion when the JVM exits.
	 */
	private File tempFile = null;
	
	/**
	 * Created on the first run and reused afterwards to randomise temp file names.
	 */
	private SecureRandom random = null;
	
	/**
	 * <p>Creates a new instance of the Device Cloud Connection
	 * action delegate.
	 */
	public DeviceCloudConnectionActionDelegate() {
		
	}

	@Override
	public void dispose() {
	}

	@Override
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	@Override
	public void run(IAction action) {
		String cloudUser = null, cloudPass = null, cloudPage = null;
		
		cloudUser = WorkbenchPlugin.getDefault().getDeviceCloudLoginPreference();
		cloudPass = WorkbenchPlugin.getDefault().getDeviceCloudPasswordPreference();
		cloudPage = HTTPS_PREFIX + WorkbenchPlugin.getDefault().getConfiguredDeviceCloudServer();
		
		// If login and/or password is/are not set, open the preferences.
		if (cloudUser == null || cloudPass == null ||
				cloudUser.length() == 0 || cloudPass.length() == 0) {
			MessageDialog.openError(window.getShell(), "Device Cloud by Etherios Settings not found", //$NON-NLS-1$
					"You must fill the Device Cloud Connection settings from the IDE preferences in order to connect to Device Cloud"); //$NON-NLS-1$
			// If this returns false the action stops without reading the preferences a second
			// time.
			if (!WorkbenchPlugin.getDefault().showDeviceCloudPreferences())
				return;
			// Read settings again! Everything could be changed from the preferences.
			cloudUser = WorkbenchPlugin.getDefault().getDeviceCloudLoginPreference();
			cloudPass = WorkbenchPlugin.getDefault().getDeviceCloudPasswordPreference();
			// If they are still invalid, return.
			if (cloudUser == null || cloudPass == null ||
					cloudUser.length() == 0 || cloudPass.length() == 0)
				return;
		}
		
		IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
		
		try {
			// openConnection returns null, but these URLs are only handed to the browser as
			// addresses and are never opened as streams here.
			URLStreamHandler streamHandler = new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL u) throws IOException {
					return null;
				}
			};
			
			// Template arguments in order: server URL, login, password.
			String page = NLS.bind(ActionMessages.PAGE_TEMPLATE, new String[]{cloudPage, cloudUser, cloudPass});
			NLS.bind(ActionMessages.JAVASCRIPT_CALL, new String[]{page});
			
			// The internal browser is chosen only when the preference asks for it and the platform
			// can host one.
			boolean useInternalBrowser = WorkbenchPlugin.getDefault().getDeviceCloudInternalBrowserSelectionPreference() && WebBrowserUtil.canUseInternalWebBrowser();
			
			URL cloudURL = null;
			IWebBrowser browser = null;
			
			int defaultBrowserChoice, style = 0;
			// Saved so the finally block below can restore the global choice.
			defaultBrowserChoice = WebBrowserPreference.getBrowserChoice();
			
			if(tempFile != null && tempFile.exists())
				tempFile.delete();
			
			if (random == null)
				random = new SecureRandom();
			
			// Write the login page to a temporary file; fall back to the server page on failure.
			double prefix = new Date().getTime() + random.nextLong();
			try {
				// A double's string form always has at least three characters, such as 0.0, which
				// createTempFile requires of its prefix.
				tempFile = File.createTempFile(prefix+"",".tmp.html");
				tempFile.deleteOnExit();
				// Read and write access is removed for everyone and then granted back to the owner
				// only, so the credential page is readable by the current user alone where the
				// file system supports it.
				tempFile.setReadable(false, false);
				tempFile.setReadable(true, true);
				tempFile.setWritable(false, false);
				tempFile.setWritable(true, true);
				
				BufferedWriter out = new BufferedWriter(new FileWriter(tempFile));
				out.write(page);
				out.close();
			} catch (IOException e) {
				// Without a file, the plain server address is opened instead.
				cloudURL = new URL(null, cloudPage, streamHandler);
			}
			
			if(tempFile != null && tempFile.exists()) {
				cloudURL = new URL(null, "file:"+File.separator+File.separator+tempFile.getAbsolutePath(), streamHandler);
			}
			
			// The workbench-wide browser choice is forced to match useInternalBrowser before the
			// browser is created. The choice saved in defaultBrowserChoice is put back afterwards,
			// whether or not the page could be opened.
			setBrowserChoice(useInternalBrowser);
			try {
			
			if (useInternalBrowser) {//internal browser
				// The page opens as a view when the editor area is hidden, and as an editor
				// otherwise.
				if (!window.getActivePage().isEditorAreaVisible()) {
					style |= IWorkbenchBrowserSupport.AS_VIEW;
				} else {
					style |= IWorkbenchBrowserSupport.AS_EDITOR;
				}
				browser = support.createBrowser(style, "org.eclipse.ui.browser", "Device Cloud by Etherios", cloudPage); //$NON-NLS-1$
			} else {
				browser = support.createBrowser(style | IWorkbenchBrowserSupport.AS_EXTERNAL,
						"org.eclipse.ui.browser",
						"Device Cloud by Etherios", cloudPage);
			}
			if(browser != null) {
				if(WorkbenchPlugin.isWindows()&&useInternalBrowser){
					// Load a blank page first on Windows with the internal browser
					browser.openURL(new URL(null, "about:blank", streamHandler));
				}
				browser.openURL(cloudURL);
			}
			
			} finally {
				WebBrowserPreference.setBrowserChoice(defaultBrowserChoice);
			}
			
		} catch (PartInitException e) {
			// Only messages mentioning browser preferences are shown to the user, but every
			// PartInitException is logged.
			if (e.getMessage().contains("Browser preferences")) {
				MessageDialog.openError(window.getShell(), "Error opening Device Cloud by Etherios", e.getMessage());
			}
			WorkbenchPlugin.logError(e.getMessage(), e);
		} catch (MalformedURLException e) {
			WorkbenchPlugin.logError(e.getMessage(), e);
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}
	
	/**
	 * Maps the flag onto the workbench preference values: 0 means internal and 1 means external.
	 */
	private void setBrowserChoice(boolean internal) {
		int choice;
		if (internal) {
			choice = 0;
		} else {
			choice = 1;
		}
		WebBrowserPreference.setBrowserChoice(choice);
	}

}
