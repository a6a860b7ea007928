package com.pelviza.workbench.remoteConfiguration.ui;

import com.pelviza.workbench.remoteConfiguration.internal.ui.remoteConfigurations.RemoteConfigurationTabGroupViewer;

import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * Represents a framework dialog capable of performing configuration of remote
 * configurations.
 */
public interface IRemoteConfigurationDialog extends IRunnableContext
{
	/**
	 * Refreshes the dialog buttons based on this configurations switch being
	 * valid/invalid.
	 */
	public void updateButtons();

	/**
	 * Refreshes the dialog message and error message.
	 */
	public void updateMessage();

	/**
	 * Sets the currently configured remote configuration name.
	 * @param name
	 */
	public void setName(String name);

	/**
	 * Generates and returns a unique name based on the given name.
	 * @param name The name to use as a root to generate a unique name.
	 * @return A unique name based on the given name.
	 */
	public String generateName(String name);

	/**
	 * Returns the tabs in this dialog or <code>null</code> if none.
	 * @return The tabs in this dialog or <code>null</code> if none.
	 */
	public IRemoteConfigurationTab[] getTabs();

	/**
	 * Returns the active tab in this dialog or <code>null</code> if none.
	 * @return The active tab in this dialog or <code>null</code> if none.
	 */
	public IRemoteConfigurationTab getActiveTab();

	/**
	 * Sets the active tab in this dialog to the given tab.
	 * @param tab The new active tab in this dialog.
	 */
	public void setActiveTab(IRemoteConfigurationTab tab);

	/**
	 * Sets the active tab to the tab located at the given index in this dialog.
	 * @param index The index of the tab to set as active.
	 */
	public void setActiveTab(int index);

	/**
	 * Returns whether the currently configured remote configuration should be
	 * auto-seclect the default tab on open.
	 * @return <code>true</code> if the currently configured remote configuration
	 * 			should be auto-select the default tab on open, <code>false</code>
	 * 			otherwise.
	 */
	public boolean isAutoSelect();

	/**
	 * Returns the {@link RemoteConfigurationTabGroupViewer} of local & remote configuration types.
	 * @return The remote configuration tab group viewers.
	 */
	public RemoteConfigurationTabGroupViewer getTabViewer();

	/**
	 * Returns the viewer with all the configurations.
	 * @return viewer of all configurations.
	 */
	public TreeViewer getViewer();
}
