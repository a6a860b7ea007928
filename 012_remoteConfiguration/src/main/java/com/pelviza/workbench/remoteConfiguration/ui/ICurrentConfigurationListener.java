package com.pelviza.workbench.remoteConfiguration.ui;

import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;

/**
 * This interface can be implemented by those classes that needs to be updated
 * when the current remote configuration is changed. 
 */
public interface ICurrentConfigurationListener
{
    /**
	 * This method should be called by an object to notify an ICurrentConfigurationListener
	 * when the current remote configuration changed.
	 *
	 * @param newRemoteConfig The new current remote configuration or null if none.
	 */
	void currentremoteConfigurationChanged(IRemoteConfiguration newRemoteConfig);
}
