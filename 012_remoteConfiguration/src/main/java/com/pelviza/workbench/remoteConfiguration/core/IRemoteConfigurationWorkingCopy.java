package com.pelviza.workbench.remoteConfiguration.core;

import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;

/**
 * A configuration working copy is a configuration that is in the process
 * of being created or modified. Once all changes have been made to a
 * working copy, it is saved which recreates the corresponding configuration.
 */
public interface IRemoteConfigurationWorkingCopy extends IRemoteConfiguration, IAdaptable {

	/**
	 * Sets the name of this configuration to the given name.
	 *
	 * @param name name for the configuration. <code>null</code>
	 *  is not a valid name.
	 */
	public void rename(String name);

	/**
	 * Sets the value of the String attribute with the given key.
	 *
	 * @param attributeKey
	 *            the String attribute key
	 * @param value
	 *            the attribute value
	 */
	public void setAttribute(String attributeKey, String value);

	/**
	 * Sets the value of the int attribute with the given key.
	 *
	 * @param attributeKey
	 *            the int attribute key
	 * @param value
	 *            the attribute value
	 */
	public void setAttribute(String attributeKey, int value);

	/**
	 * Sets the value of the boolean attribute with the given key.
	 *
	 * @param attributeKey
	 *            the boolean attribute key
	 * @param value
	 *            the attribute value
	 */
	public void setAttribute(String attributeKey, boolean value);

	/**
	 * Sets the value of the list attribute with the given key.
	 *
	 * @param attributeKey
	 *            the list attribute key
	 * @param value
	 *            the attribute value
	 */
	public void setAttribute(String attributeKey, List<?> value);

	/**
	 * Sets the value of the map attribute with the given key.
	 *
	 * @param attributeKey
	 *            the map attribute key
	 * @param value
	 *            the attribute value
	 */
	public void setAttribute(String attributeKey, Map<?, ?> value);

	/**
	 * Sets the container of this working copy to the given remote target.
	 *
	 * @param target remote target which this working copy will be associated with.
	 */
	public void setContainer(IContainer target);

	/**
	 * Returns whether this working copy is different from the original configuration.
	 *
	 * @return whether this working copy is different from the original configuration
	 */
	public boolean isDirty();

	/**
	 * Sets all the attributes of this configuration.
	 *
	 * @param attributes a map attributes settings in this working copy. <code>null</code> indicates
	 *  that the working copy should have no attributes set.
	 */
	public void setAttributes(Map<?, ?> attributes);

	/**
	 * Returns the original configuration backing this working copy, or
	 * <code>null</code> if this is a new configuration working copy
	 * created to a factory method.
	 *
	 * @return the original configuration backing this working copy, or
	 * <code>null</code> if this is a new configuration working copy
	 */
	public IRemoteConfiguration getOriginal();

	/**
	 * Saves changes to this working copy, and returns the resulting configuration.
	 *
	 * @return resulting configuration or <code>null</code> if the configuration was not
	 *  successfully created/saved.
	 * @exception CoreException
	 *                if unable to save this configuration.
	 */
	public IRemoteConfiguration doSave() throws CoreException;
}
