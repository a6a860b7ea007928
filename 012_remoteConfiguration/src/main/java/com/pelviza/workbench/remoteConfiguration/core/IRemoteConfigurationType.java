package com.pelviza.workbench.remoteConfiguration.core;

import com.pelviza.workbench.remoteConfiguration.internal.core.ConfigurationTypeAction;
import com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationInitialTab;
import com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationTabGroup;

import java.util.ArrayList;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Interface representing a remote configuration type.
 */
public interface IRemoteConfigurationType {

	/** The description of this configuration type
	 *
	 * @return the description of this configuration type
	 */
	public String getDescription();

	/** The unique identifier of this configuration type
	 *
	 * @return the unique identifier of this configuration type
	 */
	public String getIdentifier();

	/** The name of this configuration type
	 *
	 * @return the name of this configuration type
	 */
	public String getName();

	/**
	 * The plug-in identifier of the plug-in that declared this configuration type.
	 *
	 * @return identifier of the plug-in that declared this configuration type, or
	 *         <code>null</code> if none
	 */
	public String getPluginIdentifier();

	/**
	 * Returns the help context id for this remote configuration type.
	 *
	 * @return the help context id
	 */
	public String getHelpContextId();

	/**
	 * The image descriptor for this configuration type.
	 * Parses the icon attribute of the configuration element.
	 *
	 * @return image descriptor
	 */
	public ImageDescriptor getImageDescriptor();

	/**
	 * Returns the value of the specified extension attribute in the
	 * configuration element for this remote configuration type, or <code>null</code> if
	 * none.
	 *
	 * @param attributeName name of the attribute to return
	 * @return the value of the specified extension attribute in the
	 * configuration element for this remote configuration type, or
	 * <code>null</code> if none
	 */
	public String getAttribute(String attributeName);

	/**
	 * Returns a new remote configuration working copy of this type with the given name in the given
	 * container (project) (<code>null</code> for shared local configurations).
	 *
	 * @param container container (project) to store configuration in or <code>null</code>
	 *  for shared configurations
	 * @param name name of the configuration
	 * @return a new configuration working copy (instance) of this type with the given name in the given
	 * container (<code>null</code> for shared configurations)
	 * @exception CoreException if a new configuration cannot be
	 * created - for example, if the container does not exist
	 */
	public IRemoteConfigurationWorkingCopy newInstance(IContainer container,
			String name) throws CoreException;

	/**
	 * Returns the tab group used to create the tabs associated with
	 * this remote configuration type.
	 * @return the tab group for this type
	 *
	 * @exception CoreException if unable to create the tab group
	 */
	public IRemoteConfigurationTabGroup getTabGroup() throws CoreException;

	/**
	 * Returns the initial tab displayed in the remote configuration dialog.
	 * @return the initial tab used to set the values for a configuration for this configuration type.
	 * @exception CoreException if unable to create the initial tab
	 */
	public IRemoteConfigurationInitialTab getInitialTab() throws CoreException;

	/**
	 * Returns the actions offered for this configuration type. Each runs its delegate, which can
	 * use the confirmation requestor to save or discard unsaved edits in the visible dialog first.
	 * RemoteConfigurationType returns its stored list itself, not a copy, so callers that add or
	 * remove entries change the type's actions. An empty list means the type offers no actions.
	 */
	public ArrayList<ConfigurationTypeAction> getActions();
}
