package com.pelviza.support.digibar.utils;

import com.pelviza.support.digibar.digiBarPlugin;
import com.pelviza.support.digibar.ui.views.NotificationsView;
import com.pelviza.workbench.WorkbenchPlugin;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.internal.browser.WebBrowserPreference;

public class NCViewUtils {

	/**
	 * Create an error label with the specified message.
	 * 
	 * @param parent
	 * @param message
	 */
	public static void createErrorLabel(Composite parent, String message) {
		// Create the label.
		Label errorLabel = new Label(parent, SWT.WRAP);
		// GridData requires the parent to use a GridLayout. The label fills horizontally and takes
		// extra width so the wrapped text reflows.
		errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		errorLabel.setText(message);
		// System colors belong to the display and must not be disposed here.
		errorLabel.setForeground(getStandardDisplay().getSystemColor(SWT.COLOR_RED));
	}

	/**
	 * Notifies NC view that layout must be updated (add or remove controls)
	 */
	public static void refreshNotificationCenterView() {
		// Does nothing while the view is not open. The cast assumes the registered view is a
		// NotificationsView.
		if (digiBarPlugin.getNotificationCenterView() != null)
			((NotificationsView)(digiBarPlugin.getNotificationCenterView())).refreshLayout();
	}
	
	/**
	 * Notifies NC view that the scrolled area must be refreshed
	 */
	public static void refreshScroll() {
		if (digiBarPlugin.getNotificationCenterView() != null)
			((NotificationsView)(digiBarPlugin.getNotificationCenterView())).refreshScrolled();
	}

	/**
	 * Returns wether the NC is still waiting for a server answer or not
	 * @return
	 */
	public static boolean isNCSynchronizing() {
		return digiBarPlugin.getDefault().isSynchronizing();
	}

	/**
	 * Open a browser showing the specified page.
	 * 
	 * @param url URL to open.
	 * @param showNavBar Show or not the browser navigation bar.
	 */
	public static void openBrowser(String url, boolean showNavBar) {
		// Open browser.
		IWorkbenchBrowserSupport browserSupport = PlatformUI.getWorkbench().getBrowserSupport();
		try {
			URL idigiURL = new URL(url);
			// Uses the internal browser, with or without the navigation bar, or otherwise an
			// external browser. The url also serves as the browser id, so opening the same url
			// again reuses that instance.
			if (WebBrowserPreference.getBrowserChoice()==WebBrowserPreference.INTERNAL)
				if (showNavBar)
					browserSupport.createBrowser(IWorkbenchBrowserSupport.LOCATION_BAR |
							IWorkbenchBrowserSupport.NAVIGATION_BAR, 
							url, 
							null, 
							null).openURL(idigiURL);
				else	
					browserSupport.createBrowser(0,
							url, 
							null, 
							null).openURL(idigiURL);
			else 
				browserSupport.createBrowser(IWorkbenchBrowserSupport.AS_EXTERNAL |
						IWorkbenchBrowserSupport.NAVIGATION_BAR |
						IWorkbenchBrowserSupport.LOCATION_BAR, 
						"org.eclipse.ui.browser", // This is an id for an html browser instance, NOT A URL.
						null, 
						null).openURL(idigiURL);

		} catch (PartInitException e) {
			// Failures are only logged, and the caller gets no error.
			WorkbenchPlugin.logError(e.getMessage(), e);
		} catch (MalformedURLException e) {
			WorkbenchPlugin.logError(e.getMessage(), e);
		}
	}
	
	/**
	 * Open the sections instance of the NC and show the element that matches the ID
	 * @param ID
	 */
	public static void openSection(String ID){
		// The section is set before opening so the view shows it. The layout is then refreshed to
		// add or remove controls.
		digiBarPlugin.getDefault().setActiveSection(ID);
		digiBarPlugin.getDefault().openNotificationCenter();
		refreshNotificationCenterView();
	}
	
	/**
	 * Get the current display
	 * @return Display
	 */
	public static Display getStandardDisplay(){
		return digiBarPlugin.getDefault().getWorkbench().getDisplay();
	}
	
	/**
	 * Executes a synchronize function on the NC
	 */
	public static void NCSynchronize(){
		digiBarPlugin.getDefault().Synchronize();
	}

}
