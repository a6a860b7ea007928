/*
 * A one-field configuration tab whose host text field edits the ATTR_HOST attribute.
 * initializeFrom fills the field, each edit asks the dialog to update itself, and performApply
 * writes the trimmed text back. isValid and canSave both require a non-blank host.
 */
package com.pelviza.workbench.examples.remoteConfiguration;

import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;
import com.pelviza.workbench.remoteConfiguration.ui.AbstractRemoteConfigurationTab;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * The example configuration tab: the device's host.
 */
public class DeviceTab extends AbstractRemoteConfigurationTab {

	/** Attribute holding the host. */
	public static final String ATTR_HOST = "com.pelviza.workbench.examples.host"; //$NON-NLS-1$

	private Text host;

	/**
	 * Must run before the other methods, since host is null until it is created here.
	 */
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		createLabel(composite, "Host:"); //$NON-NLS-1$
		host = createTextField(composite);
		host.addModifyListener(e -> updateRemoteConfigurationDialog());
		setControl(composite);
	}

	public String getName() {
		return "Device"; //$NON-NLS-1$
	}

	public void setDefaults(IRemoteConfigurationWorkingCopy configuration) {
		// no defaults
	}

	/**
	 * The container element is ignored; both variants set the same, empty, defaults.
	 */
	public void setDefaults(IRemoteConfigurationWorkingCopy configuration, Object containerElement) {
		setDefaults(configuration);
	}

	public void initializeFrom(IRemoteConfiguration configuration) {
		try {
			// A missing attribute shows as an empty field.
			host.setText(configuration.getAttribute(ATTR_HOST, "")); //$NON-NLS-1$
		} catch (CoreException e) {
			setErrorMessage(e.getMessage());
		}
	}

	public void performApply(IRemoteConfigurationWorkingCopy configuration, boolean forceSave) {
		// Blank text is stored as null rather than an empty string, e.g. "  " gives null and " h "
		// gives "h".
		String value = host.getText().trim();
		configuration.setAttribute(ATTR_HOST, value.length() == 0 ? null : value);
	}

	@Override
	public boolean isValid(IRemoteConfiguration configuration) {
		// The message is cleared once the host is not blank, so the dialog's error follows the
		// field.
		setErrorMessage(host.getText().trim().length() == 0 ? "Host cannot be empty" : null); //$NON-NLS-1$
		return getErrorMessage() == null;
	}

	@Override
	public boolean canSave() {
		// Uses the same trimmed test as isValid, so a host of spaces can neither be valid nor
		// saved.
		return host.getText().trim().length() > 0;
	}
}
