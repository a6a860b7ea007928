/*
 * Forwards each call of the configuration dialog to its tabs, here one DeviceTab, in array order.
 * createTabs fills the array and must come first, since every other method loops over it.
 */
package com.pelviza.workbench.examples.remoteConfiguration;

import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;
import com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationDialog;
import com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationTab;
import com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationTabGroup;

/**
 * The example configuration type's tab group: one {@link DeviceTab}.
 */
public class DeviceTabGroup implements IRemoteConfigurationTabGroup {

	private IRemoteConfigurationTab[] tabs;

	/**
	 * Each call builds a new tab; its controls are created later by the dialog.
	 */
	public void createTabs(IRemoteConfigurationDialog dialog) {
		tabs = new IRemoteConfigurationTab[] { new DeviceTab() };
	}

	public IRemoteConfigurationTab[] getTabs() {
		return tabs;
	}

	/**
	 * Disposes each tab in turn; the array itself is kept.
	 */
	public void dispose() {
		for (IRemoteConfigurationTab tab : tabs)
			tab.dispose();
	}

	public void setDefaults(IRemoteConfigurationWorkingCopy configuration) {
		for (IRemoteConfigurationTab tab : tabs)
			tab.setDefaults(configuration);
	}

	/**
	 * The container element is passed through unchanged; DeviceTab ignores it.
	 */
	public void setDefaults(IRemoteConfigurationWorkingCopy configuration, Object containerElement) {
		for (IRemoteConfigurationTab tab : tabs)
			tab.setDefaults(configuration, containerElement);
	}

	public void initializeFrom(IRemoteConfiguration configuration) {
		for (IRemoteConfigurationTab tab : tabs)
			tab.initializeFrom(configuration);
	}

	/**
	 * forceSave is passed to each tab, which decides on its own how to apply.
	 */
	public void performApply(IRemoteConfigurationWorkingCopy configuration, boolean forceSave) {
		for (IRemoteConfigurationTab tab : tabs)
			tab.performApply(configuration, forceSave);
	}
}
