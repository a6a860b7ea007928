/*
 * Registers the default values for the global console preference keys in the plugin's store. These
 * are the bare keys that the preference page reads and writes, and that the per-view keys extend.
 * Font and color defaults are delegated to the static helpers of
 * AbstractConsoleConfigurationPropertyPage.
 */
package com.pelviza.workbench.remoteConsole.preferences;

import com.pelviza.workbench.remoteConsole.RemoteConsolePlugin;
import com.pelviza.workbench.remoteConsole.internal.ui.AbstractConsoleConfigurationPropertyPage;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class RemoteConsolePreferenceInitializer extends
		AbstractPreferenceInitializer {

    public RemoteConsolePreferenceInitializer() {
	}

	public void initializeDefaultPreferences() {
		IPreferenceStore preferenceStore = RemoteConsolePlugin.getDefault().getPreferenceStore();
        preferenceStore.setDefault("clearRemoteConsole", true);
        // Stored as text, matching the String maxLines field used by the pages.
        preferenceStore.setDefault("remoteConsoleMaxLines", "10000");
        preferenceStore.setDefault("remoteConsolePromptForCapturePath", true);
        // The file name is appended directly to DEFAULT_CAPTURE_PATH with no separator inserted.
        preferenceStore.setDefault("remoteConsoleDefaultCapturePath", RemoteConsolePlugin.DEFAULT_CAPTURE_PATH+"remote_output.txt");
        preferenceStore.setDefault("serialLockFilePath", "/var/lock/");
        AbstractConsoleConfigurationPropertyPage.initializeFontDefaults(preferenceStore);
        AbstractConsoleConfigurationPropertyPage.initializeColorDefaults(preferenceStore);

	}

}
