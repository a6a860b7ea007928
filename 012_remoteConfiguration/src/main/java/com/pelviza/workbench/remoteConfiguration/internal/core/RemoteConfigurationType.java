/*
 * Wraps one extension configuration element as a remote configuration type. Name, id, description,
 * help context and other attributes are read from the element on every call. The tab group and
 * initial tab are created from the element once and then cached. New working copies are built
 * around this type, and the action list is supplied by the owner through setActions.
 */
package com.pelviza.workbench.remoteConfiguration.internal.core;

import com.pelviza.workbench.remoteConfiguration.RemoteConfigurationPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationType;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;
import com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationInitialTab;
import com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationTabGroup;

import java.util.ArrayList;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.jface.resource.ImageDescriptor;

public class RemoteConfigurationType extends PlatformObject implements
		IRemoteConfigurationType {

	/**
	 * The element is the only source of descriptive data; each getter reads it afresh, so this
	 * object keeps no copy of those values.
	 */
	private IConfigurationElement fElement;
	/**
	 * Stays null until first requested, then holds the created instance; if creation throws, it
	 * stays null and the next call tries again.
	 */
	private IRemoteConfigurationTabGroup tabGroup = null;
	private IRemoteConfigurationInitialTab initialTab = null;
	/**
	 * Starts empty, so getActions returns an empty list until setActions replaces it.
	 */
	private ArrayList<ConfigurationTypeAction> actions = new ArrayList<ConfigurationTypeAction>();

	protected RemoteConfigurationType(IConfigurationElement element) {
		setConfigurationElement(element);
	}

	private void setConfigurationElement(IConfigurationElement element) {
		fElement = element;
	}

	protected IConfigurationElement getConfigurationElement() {
		return fElement;
	}

	@Override
	public String getName() {
		return getConfigurationElement().getAttribute("name");
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return RemoteConfigurationPlugin.getImageDescriptor(getConfigurationElement(), "icon");
	}

	@Override
	public String getDescription() {
		return getConfigurationElement().getAttribute("description");
	}

	@Override
	public String getHelpContextId() {
		return getConfigurationElement().getAttribute("helpContextId");
	}

	@Override
	public String getIdentifier() {
		return getConfigurationElement().getAttribute("id");
	}

	@Override
	public String getAttribute(String attributeName) {
		return getConfigurationElement().getAttribute(attributeName);
	}

	@Override
	public IRemoteConfigurationWorkingCopy newInstance(IContainer container, String name) {
		return new RemoteConfigurationWorkingCopy(container, name, this);
	}

	@Override
	public String getPluginIdentifier() {
		// The plug-in id comes from the name of the element's contributor, not from an attribute.
		return fElement.getContributor().getName();
	}

	@Override
	public IRemoteConfigurationTabGroup getTabGroup() throws CoreException {
		// The class attribute names the tab group implementation, which is instantiated only on
		// the first successful call.
		if (tabGroup == null)
			tabGroup = (IRemoteConfigurationTabGroup) getConfigurationElement().createExecutableExtension("class");
		return tabGroup;
	}

	@Override
	public IRemoteConfigurationInitialTab getInitialTab() throws CoreException {
		if (initialTab == null)
			initialTab = (IRemoteConfigurationInitialTab) getConfigurationElement().createExecutableExtension("initialTab");
		return initialTab;
	}

	/**
	 * The given list is stored as is, and getActions returns that same list, so changes made
	 * through either reference are shared.
	 */
	protected void setActions(ArrayList<ConfigurationTypeAction> actions) {
		this.actions = actions;
	}

	@Override
	public ArrayList<ConfigurationTypeAction> getActions() {
		return actions;
	}

}
