/*
 * Registers default values for the cloud server preferences in the plugin's preference store;
 * these defaults apply only where no value has been explicitly stored.
 */
package com.pelviza.workbench.ui.preferences;

import com.pelviza.workbench.WorkbenchPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize default preference values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	@Override
	public void initializeDefaultPreferences() {
		IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();
		
		// Default Cloud server values.
		store.setDefault("CLOUDSERVER_IP_SELECTION", false);
		// IP selection defaults to off and the address to empty, leaving the host name as the only
		// filled-in server value by default.
		store.setDefault("CLOUDSERVER_IP_ADDR", "");
		store.setDefault("CLOUDSERVER_HOST_NAME", "cloudserver.example");
		store.setDefault("CLOUDSERVER_USE_INTERNAL_BROWSER", false);
	}
}
