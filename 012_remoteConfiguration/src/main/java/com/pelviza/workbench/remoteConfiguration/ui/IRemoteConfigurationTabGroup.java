package com.pelviza.workbench.remoteConfiguration.ui;

import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;

/**
 * Defines the interface of a tab group. Populates an {@link IRemoteConfigurationDialog
 * remote configuration dialog} with tabs whose contents can be used
 * to configure a type of remote configuration.
 *
 * @see IRemoteConfigurationTab
 * @see IRemoteConfigurationDialog
 */
public interface IRemoteConfigurationTabGroup
{
	/**
	 * Creates tabs in the given {@link IRemoteConfigurationDialog}.
	 * <p>
	 * Implementors must ensure that this method is called exactly once.
	 * </p>
	 * @param dialog The {@link IRemoteConfigurationDialog} to create
	 *		  tabs for.
	 */
	void createTabs(IRemoteConfigurationDialog dialog);

	/**
	 * Returns the tabs for this tab group.
	 * @return The tabs for this tab group.
	 */
	IRemoteConfigurationTab[] getTabs();

	/**
	 * Disposes all tabs for this tab group.
	 */
	void dispose();

	/**
	 * Sets the default {@link IRemoteConfigurationTab}s for a new remote
	 * configuration being created for the given type of {@link IRemoteConfiguration
	 * remote configuration}.
	 * @param configuration The current {@link IRemoteConfigurationWorkingCopy
	 * 		  working copy} of the configuration.
	 */
	void setDefaults(IRemoteConfigurationWorkingCopy configuration);

	/**
	 * Sets the default {@link IRemoteConfigurationTab}s for a new remote
	 * configuration being created for the given type of {@link IRemoteConfiguration
	 * remote configuration}.
	 * @param configuration The current {@link IRemoteConfigurationWorkingCopy
	 * 		  working copy} of the configuration.
	 * @param containerElement target container for the configuration.
	 */
	void setDefaults(IRemoteConfigurationWorkingCopy configuration, Object containerElement);

	/**
	 * Initializes each tab's controls from the given {@link IRemoteConfiguration
	 * remote configuration}.
	 * @param configuration The remote configuration to initialize tabs from.
	 */
	void initializeFrom(IRemoteConfiguration configuration);

	/**
	 * Applies changes made in this tab group to the given remote configuration.
	 * @param configuration The remote configuration to apply changes to.
	 * @param forceSave Whether the configuration should be saved.
	 */
	void performApply(IRemoteConfigurationWorkingCopy configuration, boolean forceSave);
}
