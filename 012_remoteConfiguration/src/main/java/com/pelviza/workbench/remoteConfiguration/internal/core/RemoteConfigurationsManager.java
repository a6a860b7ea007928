package com.pelviza.workbench.remoteConfiguration.internal.core;

import com.pelviza.workbench.remoteConfiguration.RemoteConfigurationPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IConfigurationTypeActionDelegate;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationListener;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationType;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IAction;

/**
 * Reads the remote configuration types contributed to the extension point
 * <code>com.pelviza.workbench.remoteConfiguration.remoteConfigurationTypes</code>, keeps the
 * <code>*.remoteConfiguration</code> files and notifies the configuration listeners.
 */
public class RemoteConfigurationsManager {

	/** Simple id of the configuration types extension point. */
	public static final String EXTENSION_POINT_TYPES = "remoteConfigurationTypes"; //$NON-NLS-1$

	private final IPath localLocation;
	private LinkedHashMap<String, RemoteConfigurationType> types;
	private ArrayList<IRemoteConfiguration> configurations;
	private final ListenerList listeners = new ListenerList();

	/**
	 * @param localLocation Folder that holds the local configurations.
	 */
	public RemoteConfigurationsManager(IPath localLocation) {
		this.localLocation = localLocation;
	}

	/**
	 * Returns the folder that holds the configurations that are not in a workspace container.
	 * 
	 * @return The local configurations folder.
	 */
	public IPath getLocalLocation() {
		return localLocation;
	}

	/**
	 * Returns the contributed configuration types.
	 * 
	 * @return The configuration types.
	 */
	public synchronized IRemoteConfigurationType[] getRemoteConfigurationTypes() {
		if (types == null) {
			types = new LinkedHashMap<String, RemoteConfigurationType>();
			for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(
					RemoteConfigurationPlugin.PLUGIN_ID, EXTENSION_POINT_TYPES)) {
				RemoteConfigurationType type = new RemoteConfigurationType(element);
				ArrayList<ConfigurationTypeAction> actions = new ArrayList<ConfigurationTypeAction>();
				for (IConfigurationElement actionElement : element.getChildren("action")) { //$NON-NLS-1$
					try {
						ConfigurationTypeAction action = new ConfigurationTypeAction(actionElement.getAttribute("label"), IAction.AS_PUSH_BUTTON); //$NON-NLS-1$
						action.setId(actionElement.getAttribute("id")); //$NON-NLS-1$
						action.setImageDescriptor(RemoteConfigurationPlugin.getImageDescriptor(actionElement, "icon")); //$NON-NLS-1$
						action.setActionDelegate((IConfigurationTypeActionDelegate) actionElement.createExecutableExtension("class")); //$NON-NLS-1$
						actions.add(action);
					} catch (CoreException e) {
						RemoteConfigurationPlugin.getDefault().getLog().log(e.getStatus());
					}
				}
				type.setActions(actions);
				types.put(type.getIdentifier(), type);
			}
		}
		return types.values().toArray(new IRemoteConfigurationType[types.size()]);
	}

	/**
	 * Returns the configuration type with the given identifier.
	 * 
	 * @param id The type identifier.
	 * @return The type, or null if none has that identifier.
	 */
	public IRemoteConfigurationType getRemoteConfigurationType(String id) {
		getRemoteConfigurationTypes();
		return types.get(id);
	}

	/**
	 * Returns the saved configurations: the local ones and those in the workspace.
	 * 
	 * @return The configurations.
	 */
	public synchronized IRemoteConfiguration[] getRemoteConfigurations() {
		if (configurations == null) {
			configurations = new ArrayList<IRemoteConfiguration>();
			File[] files = localLocation.toFile().listFiles();
			if (files != null)
				for (File file : files)
					load(null, file);
			try {
				ResourcesPlugin.getWorkspace().getRoot().accept(resource -> {
					if (resource.getType() == IResource.FILE
							&& IRemoteConfiguration.REMOTE_CONFIGURATION_FILE_EXTENSION.equals(resource.getFileExtension()))
						load(resource.getParent(), resource.getLocation().toFile());
					return true;
				});
			} catch (CoreException e) {
				RemoteConfigurationPlugin.getDefault().getLog().log(e.getStatus());
			}
		}
		return configurations.toArray(new IRemoteConfiguration[configurations.size()]);
	}

	/**
	 * Returns the saved configurations of the given type.
	 * 
	 * @param type The configuration type.
	 * @return The configurations of that type.
	 */
	public IRemoteConfiguration[] getRemoteConfigurations(IRemoteConfigurationType type) {
		ArrayList<IRemoteConfiguration> result = new ArrayList<IRemoteConfiguration>();
		for (IRemoteConfiguration configuration : getRemoteConfigurations()) {
			try {
				if (configuration.getType() == type)
					result.add(configuration);
			} catch (CoreException e) {
				// A configuration whose type is gone is not listed.
			}
		}
		return result.toArray(new IRemoteConfiguration[result.size()]);
	}

	/**
	 * Returns whether a saved configuration has the given name.
	 * 
	 * @param name The name.
	 * @return Whether the name is taken.
	 */
	public boolean isExistingConfigurationName(String name) {
		for (IRemoteConfiguration configuration : getRemoteConfigurations())
			if (configuration.getName().equals(name))
				return true;
		return false;
	}

	/**
	 * Returns the given name, or the name followed by the first free " (n)".
	 * 
	 * @param name The base name.
	 * @return A name no saved configuration has.
	 */
	public String generateUniqueName(String name) {
		String result = name;
		for (int i = 1; isExistingConfigurationName(result); i++)
			result = name + " (" + i + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		return result;
	}

	private void load(org.eclipse.core.resources.IContainer container, File file) {
		if (!file.getName().endsWith("." + IRemoteConfiguration.REMOTE_CONFIGURATION_FILE_EXTENSION)) //$NON-NLS-1$
			return;
		try {
			configurations.add(RemoteConfigurationWorkingCopy.load(container, file, this));
		} catch (CoreException e) {
			RemoteConfigurationPlugin.getDefault().getLog().log(e.getStatus());
		}
	}

	/**
	 * Adds a listener that is told when configurations are added, changed or removed.
	 * 
	 * @param listener The listener.
	 */
	public void addRemoteConfigurationListener(IRemoteConfigurationListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes a configuration listener.
	 * 
	 * @param listener The listener.
	 */
	public void removeRemoteConfigurationListener(IRemoteConfigurationListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Called when a configuration was saved: replaces the one kept for its file, or for the file
	 * it was saved under before.
	 */
	void configurationSaved(IRemoteConfiguration previous, IRemoteConfiguration saved) {
		getRemoteConfigurations();
		boolean changed = configurations.removeIf(c -> c.getLocation().equals(saved.getLocation())
				|| previous != null && c.getLocation().equals(previous.getLocation()));
		configurations.add(saved);
		for (Object listener : listeners.getListeners()) {
			if (changed)
				((IRemoteConfigurationListener) listener).remoteConfigurationChanged(saved);
			else
				((IRemoteConfigurationListener) listener).remoteConfigurationAdded(saved);
		}
	}

	/**
	 * Called when a configuration was deleted.
	 */
	void configurationRemoved(IRemoteConfiguration configuration) {
		getRemoteConfigurations();
		configurations.removeIf(c -> c.getLocation().equals(configuration.getLocation()));
		for (Object listener : listeners.getListeners())
			((IRemoteConfigurationListener) listener).remoteConfigurationRemoved(configuration);
	}
}
