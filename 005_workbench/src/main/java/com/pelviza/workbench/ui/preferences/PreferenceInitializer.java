/*
 * Sets the fallback values for the workbench plug-in's server connection settings in its
 * preference store.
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
	 * 
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer
	 * #initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
		// Defaults are written to the plug-in's own store, so code reading these keys from that
		// store sees them until a user value is saved.
		IPreferenceStore store = WorkbenchPlugin.getDefault()
				.getPreferenceStore();
		
		// setDefault only sets the fallback, so a value already stored for the same key still
		// wins.
		store.setDefault("IDIGISERVER_IP_SELECTION", false);
		store.setDefault("IDIGISERVER_IP_ADDR", "");

		store.setDefault("IDIGISERVER_HOST_NAME", "cloud.example");

		store.setDefault("IDIGISERVER_USE_INTERNAL_BROWSER", false);
		
	}

}
