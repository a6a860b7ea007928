package com.pelviza.workbench.actions;

import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.internal.core.ActionMessages;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.URLStreamHandler;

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

/**
 * Delegate class connected to the iDigi Connection menu action.
 *
 */
public class IDigiConnectionActionDelegate implements IWorkbenchWindowActionDelegate {
	
	private static final String 	HTTPS_PREFIX	= "https://";
	
	// Variables.
	private IWorkbenchWindow 	window;

	/**
	 * @see IWorkbenchWindowActionDelegate#dispose()
	 */
	@Override
	public void dispose() {}

	/**
	 * @see IWorkbenchWindowActionDelegate#init(IWorkbenchWindow)
	 */
	@Override
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	/**
	 * @see IActionDelegate#run(IAction)
	 */
	@Override
	public void run(IAction action) {
		String iDigiUser = WorkbenchPlugin.getDefault().getIDigiLoginPreference(); //iDigi user
		String iDigiPass = WorkbenchPlugin.getDefault().getIDigiPasswordPreference(); //iDigi Password
		String iDigiPage = HTTPS_PREFIX + WorkbenchPlugin.getDefault().getConfiguredIDigiServer(); //iDigi host URL
		
		if(iDigiUser== null || iDigiPass==null || iDigiUser.length() == 0 || iDigiPass.length() == 0){
			MessageDialog.openError(window.getShell(), "iDigi Settings not found", "You must fill the iDigi connection settings from the IDE preferences in order to connect to iDigi Platform");
			
			if (!WorkbenchPlugin.getDefault().showiDigiPreferences())
				return;
			//if the settings are finally ok, retrieve the stored info.
			iDigiUser = WorkbenchPlugin.getDefault().getIDigiLoginPreference(); //iDigi user
			iDigiPass = WorkbenchPlugin.getDefault().getIDigiPasswordPreference(); //iDigi Password
			if(iDigiUser== null || iDigiPass==null || iDigiUser.length() == 0 || iDigiPass.length() == 0){
				//Settings not filled, do not launch de iDigi Connection.
				return;
			}
		}
		
		IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
		try {
			
			//URL stream handler that opens no connection; the URLs are only handed to the browser.
			URLStreamHandler streamHandler = new URLStreamHandler(){

				@Override
				protected URLConnection openConnection(URL u)
						throws IOException {
					return null;
				}
				
			};
			
			String url = NLS.bind(ActionMessages.PAGE_TEMPLATE, new String[]{iDigiPage,
					URLEncoder.encode(iDigiUser, "UTF-8"), URLEncoder.encode(iDigiPass, "UTF-8")});
			URL idigiURL = new URL(null, url, streamHandler);
			
			IWebBrowser browser = null;
			int style = IWorkbenchBrowserSupport.LOCATION_BAR| IWorkbenchBrowserSupport.NAVIGATION_BAR;
			if (WebBrowserPreference.getBrowserChoice() == WebBrowserPreference.INTERNAL) {
				//If the editor area is not visible, open as a view
				if (!this.window.getActivePage().isEditorAreaVisible()) {
					style = style | IWorkbenchBrowserSupport.AS_VIEW;
				}
				//create internal browser
				browser = support.createBrowser(
						style,
						"org.eclipse.ui.browser",
						null, iDigiPage);
			}
			else {
				//open on external browser
				browser = support.createBrowser(style| IWorkbenchBrowserSupport.AS_EXTERNAL,
						"org.eclipse.ui.browser",null, iDigiPage);
			}
			//Open Browser
			if (browser != null){
				if (WorkbenchPlugin.isWindows()){
					// WORKAROUND: on Windows a blank page is launched first,
					//     before the iDigi page is opened.
					browser.openURL(new URL(null, "about:blank", streamHandler));
				}
				
				browser.openURL(idigiURL);
			}
		} 
		catch (PartInitException e) {	WorkbenchPlugin.logError(e.getMessage(), e);	}
		catch (MalformedURLException e)	{	WorkbenchPlugin.logError(e.getMessage(), e);	}
		catch (UnsupportedEncodingException e)	{	WorkbenchPlugin.logError(e.getMessage(), e);	}
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection) {}

}
