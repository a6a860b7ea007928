package com.pelviza.workbench.remoteConfiguration.ui;

import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationType;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Defines the interface of an initial configuration tab that will be added
 * to all remote configuration tab groups. This initial tab is shared among
 * all the tab groups existing for the same configuration type.
 *
 * @see IRemoteConfigurationType
 */
public interface IRemoteConfigurationInitialTab
{
	/**
	 * Creates this tab's control.
	 * <p>
	 * Implementors must ensure that this method is called exactly once.
	 * </p>
	 * @param parent The parent composite.
	 */
	void createControl(Composite parent);

	/**
	 * Disposes this tab.
	 */
	void dispose();

	/**
	 * Notifies this initial tab that the given remote configuration has been
	 * selected.
	 * @param configurationType The selected remote configuration type by user.
	 */
	void updateState(IRemoteConfigurationType configurationType);

	/**
	 * Returns this tab's control.
	 * @return This tab's control.
	 */
	Control getControl();
}
