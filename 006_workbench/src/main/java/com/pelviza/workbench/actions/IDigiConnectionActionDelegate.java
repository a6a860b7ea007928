/*
 * Opens the configured server's login form in a workbench browser, passing the stored login and
 * password as query parameters. init stores the window, which run later uses for its shell and
 * active page, so init must come before run. run reads the preferences and, if either value is
 * missing, shows an error and the preferences page. It then builds the URL and opens it in an
 * internal or external browser. Errors from browser creation, URL parsing or encoding are logged,
 * not shown to the user.
 */
package com.pelviza.workbench.actions;

import com.pelviza.workbench.WorkbenchPlugin;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.internal.browser.WebBrowserPreference;

/**
 * Action that opens the iDigi Platform in a browser, logging in with the
 * credentials configured in the IDE preferences.
 */
public class IDigiConnectionActionDelegate implements IWorkbenchWindowActionDelegate {
	
	private static final String HTTPS_PREFIX = "https://";
	private static final String IDIGI_PAGE = "/home.do/";
	private static final String FORM_NAME = "j_spring_security_check";
	private static final String PARAMS_INIT = "?";
	private static final String PARAMS_SEPARATOR = "&";
	private static final String EQUAL_STRING = "=";
	private static final String USER_STRING = "j_username";
	private static final String PASSWORD_STRING = "j_password";
	
	/**
	 * Set by init and null before it, so run needs init to have been called.
	 */
	private IWorkbenchWindow window;

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	public void dispose() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		String idigiLogin = WorkbenchPlugin.getDefault().getIDigiLoginPreference();
		String idigiPassword = WorkbenchPlugin.getDefault().getIDigiPasswordPreference();
		// Preferences are read fresh on every run.
		// Login and password must both be non-null and non-empty. Otherwise the user sees an error
		// and is sent to the preferences.
		if (idigiLogin == null || idigiPassword == null || idigiLogin.length() == 0 || idigiPassword.length() == 0) {
			// Show iDigi preferences pages.
			MessageDialog.openError(window.getShell(), "iDigi Settings not found",
									"You must fill the iDigi connection settings from the IDE preferences " +
									"in order to connect to iDigi Platform");

			// Open preferences dialog
			if (!WorkbenchPlugin.getDefault().showiDigiPreferences())
				return;
			
			// Check if we have the required info to proceed
			idigiLogin = WorkbenchPlugin.getDefault().getIDigiLoginPreference();
			idigiPassword = WorkbenchPlugin.getDefault().getIDigiPasswordPreference();
			// The values are read again after the dialog closes; if either is still empty, run
			// stops without a second error.
			if (idigiLogin == null || idigiPassword == null || idigiLogin.length() == 0 || idigiPassword.length() == 0)
				return;
		}
		// The same base string is also passed to createBrowser as the browser's tooltip.
		String SERVER = HTTPS_PREFIX + WorkbenchPlugin.getDefault().getConfiguredIDigiServer() + IDIGI_PAGE;
			
		IWorkbenchBrowserSupport browserSupport = PlatformUI.getWorkbench().getBrowserSupport();
		
		try {
			// URLEncoder escapes reserved characters, so a password "a b&c" becomes "a+b%26c" and
			// cannot add a query parameter.
			String urlString = SERVER + FORM_NAME +
				PARAMS_INIT +
				USER_STRING + EQUAL_STRING + URLEncoder.encode(idigiLogin, "UTF-8") +
				PARAMS_SEPARATOR +
				PASSWORD_STRING + EQUAL_STRING + URLEncoder.encode(idigiPassword, "UTF-8");

			URL url = new URL(urlString);
			// Both bars are requested for the internal and the external browser.
			int style = IWorkbenchBrowserSupport.NAVIGATION_BAR | IWorkbenchBrowserSupport.LOCATION_BAR;
			if (WebBrowserPreference.getBrowserChoice() == WebBrowserPreference.INTERNAL) {
				// When the editor area is hidden, the internal browser opens as a view rather than
				// an editor, so it stays visible.
				if (!window.getActivePage().isEditorAreaVisible())
					style |= IWorkbenchBrowserSupport.AS_VIEW;
				IWebBrowser browser = browserSupport.createBrowser(style, "org.eclipse.ui.browser", null, SERVER);
				browser.openURL(url);
			} else {						
				style |= IWorkbenchBrowserSupport.AS_EXTERNAL;
				IWebBrowser browser = browserSupport.createBrowser(style, "org.eclipse.ui.browser", null, SERVER);
				browser.openURL(url);
			}
		} catch (PartInitException e) {
			// Each failure is only logged, so the action ends silently for the user.
			WorkbenchPlugin.logError(e.getMessage(), e);
		} catch (MalformedURLException e) {
			WorkbenchPlugin.logError(e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			WorkbenchPlugin.logError(e.getMessage(), e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}
}
