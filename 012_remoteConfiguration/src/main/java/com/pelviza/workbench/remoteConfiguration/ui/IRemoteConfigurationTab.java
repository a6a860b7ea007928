package com.pelviza.workbench.remoteConfiguration.ui;

import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Defines the interface of a remote configuration tab that can be added to
 * an {@link IRemoteConfigurationDialog}.
 * <p>
 * This interface is not intended to be implemented directly. Instead clients
 * should subclass {@link AbstractRemoteConfigurationTab}.
 * </p>
 *
 * @see AbstractRemoteConfigurationTab
 */
public interface IRemoteConfigurationTab
{
	/**
	 * Creates the tab control.
	 * <p>
	 * Implementors must ensure that this method is called exactly once.
	 * </p>
	 * @param parent The parent composite.
	 */
	void createControl(Composite parent);

	/**
	 * Returns the tab's control.
	 * @return The tab's control.
	 */
	Control getControl();

	/**
	 * Sets the default attributes for the associated {@link IRemoteConfiguration
	 * remote configuration} with the given {@link IRemoteConfigurationWorkingCopy
	 * working copy} of the configuration.
	 * @param configuration The current {@link IRemoteConfigurationWorkingCopy
	 * 		  working copy} of the configuration.
	 */
	void setDefaults(IRemoteConfigurationWorkingCopy configuration);

	/**
	 * Sets the default attributes for the associated {@link IRemoteConfiguration
	 * remote configuration} with the given {@link IRemoteConfigurationWorkingCopy
	 * working copy} of the configuration and the specific remote configuration
	 * type.
	 * @param configuration The current {@link IRemoteConfigurationWorkingCopy
	 * 		  working copy} of the configuration.
	 * @param containerElement target container for the configuration.
	 */
	void setDefaults(IRemoteConfigurationWorkingCopy configuration, Object containerElement);

	/**
	 * Initializes the controls with the attributes retrieved from the given
	 * {@link IRemoteConfiguration remote configuration}.
	 * @param configuration The configuration from which the attributes used
	 * 		  to initialize the controls will be retrieved.
	 */
	void initializeFrom(IRemoteConfiguration configuration);

	/**
	 * Closes this tab and releases any system resources obtained by this tab.
	 */
	void dispose();

	/**
	 * Applies changes made in the tab to the given {@link IRemoteConfigurationWorkingCopy
	 * working copy}.
	 * @param configuration Current {@link IRemoteConfigurationWorkingCopy
	 * 		  working copy} of the configuration to be modified.
	 * @param forceSave When <code>true</code>, the configuration
	 * 		  will be saved if dirty.
	 */
	void performApply(IRemoteConfigurationWorkingCopy configuration, boolean forceSave);

	/**
	 * Returns the current error message for this tab or <code>null</code> if none.
	 * <p>
	 * This is a read-only property.
	 * </p>
	 * @return The current error message for this tab or <code>null</code> if none.
	 */
	String getErrorMessage();

	/**
	 * Returns the current message for this tab or <code>null</code> if none.
	 * <p>
	 * This is a read-only property.
	 * </p>
	 * @return The current message for this tab or <code>null</code> if none.
	 */
	String getMessage();

	/**
	 * Returns whether the current contents of this tab are valid for the
	 * given remote configuration.
	 * <p>
	 * The implementation should not change a message or image. The
	 * implementation should not put out an error message or warning message.
	 * </p>
	 * @param configuration The current {@link IRemoteConfiguration remote
	 * 		  	  configuration} to be checked.
	 * @return Flag indicating whether the current contents of the tab are valid.
	 */
	boolean isValid(IRemoteConfiguration configuration);

	/**
	 * Returns whether the Save button should be enabled.
	 * <p>
	 * This is a read-only property.
	 * </p>
	 * @return <code>true</code> if the Save button should be enabled,
	 * 		   <code>false</code> if Save button should be disabled.
	 */
	boolean canSave();

	/**
	 * Sets the {@link IRemoteConfigurationDialog remote configuration
	 * dialog} this tab is contained in.
	 * @param dialog the new {@link IRemoteConfigurationDialog remote configuration
	 * 		  dialog} this tab is contained in.
	 */
	void setRemoteConfigurationDialog(IRemoteConfigurationDialog dialog);

	/**
	 * Returns the tab name or <code>null</code> if none.
	 * @return The tab name or <code>null</code> if none.
	 */
	String getName();

	/**
	 * Returns the tab image or <code>null</code> if none.
	 * @return The tab image or <code>null</code> if none.
	 */
	Image getImage();

	/**
	 * Notification that this tab has been activated.
	 * <p>
	 * The intended use is to intialize this tab from
	 * the given working copy.
	 * </p>
	 * @param workingCopy The working copy.
	 */
	void activated(IRemoteConfigurationWorkingCopy workingCopy);

	/**
	 * Notification that this tab has been deactivated.
	 * <p>
	 * The intended use is to retrieve information from
	 * this tab and apply it to the given working copy.
	 * </p>
	 * @param workingCopy The working copy.
	 */
	void deactivated(IRemoteConfigurationWorkingCopy workingCopy);
}
