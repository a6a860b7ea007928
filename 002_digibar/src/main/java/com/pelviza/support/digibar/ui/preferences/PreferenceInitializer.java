/*
 * Registers default values for the plugin's general and proxy preferences, used when no value has
 * been stored for a key.
 */
package com.pelviza.support.digibar.ui.preferences;

import com.pelviza.support.digibar.digiBarPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class PreferenceInitializer extends AbstractPreferenceInitializer{

    public void initializeDefaultPreferences() {
        IPreferenceStore store = digiBarPlugin.getDefault().getPreferenceStore();

        /* General configuration */
        
        store.setDefault("alertsPreference", ""); //$NON-NLS-1$
        store.setDefault("iconsPreference", ""); //$NON-NLS-1$
        store.setDefault("chekTimePreference", 15);
        // Empty means no download sites, so the keys page builds keys locally without any server
        // lookup.
        store.setDefault("downloadpathPreference",""); //$NON-NLS-1$
        store.setDefault("localFoldersPreference","");//$NON-NLS-1$
        store.setDefault("subdirectoriesPreference", true);
        
        /* proxy configuration */
        store.setDefault("hasProxyPreference", false);
        store.setDefault("proxyServerPreference", ""); //$NON-NLS-1$
        // Default proxy port. Proxy use itself defaults to off through hasProxyPreference.
        store.setDefault("proxyPortPreference", 8080);
        store.setDefault("proxyUserPreference", ""); //$NON-NLS-1$
        store.setDefault("proxyPassPreference", ""); //$NON-NLS-1$
        store.setDefault("proxyNeedAuthPreference", false);

    }
}
