package com.pelviza.workbench.remoteConfiguration.core;

/**
 * Notification that a remote configuration has changed.
 */
public interface IRemoteConfigurationListener {

	/**
	 * A configuration has been added.
	 *
	 * @param configuration
	 *            the added configuration
	 */
	public void remoteConfigurationAdded(
			IRemoteConfiguration configuration);

	/**
	 * A configuration has been changed.
	 *
	 * @param configuration
	 *            the changed configuration
	 */
	public void remoteConfigurationChanged(
			IRemoteConfiguration configuration);

	/**
	 * A configuration has been removed.
	 *
	 * @param configuration
	 *            the removed configuration
	 */
	public void remoteConfigurationRemoved(
			IRemoteConfiguration configuration);
}
