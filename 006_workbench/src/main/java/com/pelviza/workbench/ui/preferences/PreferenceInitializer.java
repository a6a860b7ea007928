package com.pelviza.workbench.ui.preferences;

import com.pelviza.workbench.WorkbenchPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * This class represents an initializer of the preferences of the workbench.
 *
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

	/**
	 * Initializes the values of the preferences of the workbench plugin if the
	 * values do not exist in the preferences store by default.
	 *
	 */
	public void initializeDefaultPreferences() {
		// Retrieve the preferences from the preference store
		IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();
		// # # # # # # # # # # # # # # # # # # # # # #
		// # # # # # #  iDigi Server Preferences # # # # #
		// # # # # # # # # # # # # # # # # # # # # # #
		store.setDefault("IDIGISERVER_IP_SELECTION", false);
		// Host-name mode is the default, so the empty IP address is not validated unless the IP
		// radio button is selected.
		store.setDefault("IDIGISERVER_IP_ADDR", "");
		store.setDefault("IDIGISERVER_HOST_NAME", "developer.idigi.com");
	}
}
