package com.pelviza.workbench.remoteConfiguration.core;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;

/**
 * Interface representing a remote configuration.
 */
public interface IRemoteConfiguration extends IAdaptable {

	/**
	 * Name of the remote configuration files extension
	 */
	public static final String REMOTE_CONFIGURATION_FILE_EXTENSION = "remoteConfiguration"; //$NON-NLS-1$

	/**
	 * Returns the name of this configuration
	 *
	 * @return the name of this configuration
	 */
	public String getName();

	/**
	 * Returns the location of this configuration in the local file system,
	 * or <code>null</code> if this configuration does not exist in the local file system.
	 *
	 * @return the location of this configuration in the local file system, or <code>null</code>
	 */
	public IPath getLocation();

	/**
	 * Returns this configurations's type
	 *
	 * @return the type that this configuration belongs to
	 * @exception CoreException
	 *                if this configuration does not exist, or if an exception occurs
	 *                while accessing its type
	 */
	public IRemoteConfigurationType getType() throws CoreException;

	/**
	 * Returns whether this configuration is local to the workbench.
	 *
	 * @return whether this configuration is local to the workbench
	 */
	public boolean isLocal();

	/**
	 * Returns the value of the String attribute with the given key, or the
	 * given default value if none.
	 *
	 * @param attributeKey
	 *            the String attribute key
	 * @param defaultValue
	 *            the default value
	 * @return the value of the String attribute with the given key, or the
	 *         given default value if none
	 * @exception CoreException
	 *                if this configuration does not exist, or if an exception occurs
	 *                while accessing its attributes
	 */
	public String getAttribute(String attributeKey, String defaultValue)
			throws CoreException;

	/**
	 * Returns the value of the int attribute with the given key, or the
	 * given default value if none.
	 *
	 * @param attributeKey
	 *            the int attribute key
	 * @param defaultValue
	 *            the default value
	 * @return the value of the int attribute with the given key, or the given
	 *         default value if none
	 * @exception CoreException
	 *                if this configuration does not exist, or if an exception occurs
	 *                while accessing its attributes
	 */
	public int getAttribute(String attributeKey, int defaultValue)
			throws CoreException;

	/**
	 * Returns the value of the boolean attribute with the given key, or the
	 * given default value if none.
	 *
	 * @param attributeKey
	 *            the boolean attribute key
	 * @param defaultValue
	 *            the default value
	 * @return the value of the boolean attribute with the given key, or the
	 *         given default value if none
	 * @exception CoreException
	 *                if this configuration does not exist, or if an exception occurs
	 *                while accessing its attributes
	 */
	public boolean getAttribute(String attributeKey, boolean defaultValue)
			throws CoreException;

	/**
	 * Returns the value of the map attribute with the given key, or the given
	 * default value if none.
	 *
	 * @param attributeKey
	 *            the map attribute key
	 * @param defaultValue
	 *            the default value
	 * @return the value of the map attribute with the given key, or the given
	 *         default value if none.
	 * @exception CoreException
	 *                if this configuration does not exist, or if an exception occurs
	 *                while accessing its attributes
	 */
	public Map<?, ?> getAttribute(String attributeKey, Map<?, ?> defaultValue)
			throws CoreException;

	/**
	 * Returns the value of the list attribute with the given key, or the given
	 * default value if none.
	 *
	 * @param attributeKey
	 *            the list attribute key
	 * @param defaultValue
	 *            the default value
	 * @return the value of the list attribute with the given key, or the given
	 *         default value if none.
	 * @exception CoreException
	 *                if this configuration does not exist, or if an exception occurs
	 *                while accessing its attributes
	 */
	public List<?> getAttribute(String attributeKey, List<?> defaultValue)
			throws CoreException;

	/**
	 * Returns a copy of the attributes tracked by this configuration
	 *
	 * @return a copy of the attributes tracked by this configuration
	 * @exception CoreException
	 *                if this configuration does not exist, or if an exception occurs
	 *                while accessing its attributes
	 */
	public Map<?, ?> getAttributes() throws CoreException;

	/**
	 * Returns whether this configuration exists in the underlying file system
	 *
	 * @return whether this configuration exists in the underlying file system
	 */
	public boolean exists();

	/**
	 * Returns a memento for this remote configuration.
	 *
	 * @return a memento for this configuration
	 * @exception CoreException
	 *                if this configuration does not exist, or if an exception occurs
	 *                while accessing its attributes
	 */
	public String getMemento() throws CoreException;

	/**
	 * Returns if the contents of this configuration and the specified configuration are equal
	 *
	 * @param configuration
	 *            the configuration to compare with
	 * @return whether the contents of this configuration and the specified
	 *         configuration are equal
	 */
	public boolean contentsEqual(IRemoteConfiguration configuration);

	/**
	 * Returns a working copy of this configuration.
	 *
	 * @return a working copy of this configuration
	 * @exception CoreException
	 *                if this configuration does not exist, or if an exception occurs
	 *                while accessing its attributes
	 */
	public IRemoteConfigurationWorkingCopy getWorkingCopy() throws CoreException;

	/**
	 * Returns a new working copy of this configuration with the specified name.
	 *
	 * @param name new working copy name
	 * @return a new working copy of this configuration with the specified name
	 * @exception CoreException
	 *                if an exception occurs initializing the copy of this
	 *                configuration
	 */
	public IRemoteConfigurationWorkingCopy copy(String name) throws CoreException;

	/**
	 * Returns whether this configuration is a working copy.
	 *
	 * @return whether this configuration is a working copy
	 */
	public boolean isWorkingCopy();

	/**
	 * Deletes this configuration from the underlying file system.
	 *
	 * @exception CoreException
	 *                if this configuration could not be deleted
	 */
	public void delete() throws CoreException;
}
