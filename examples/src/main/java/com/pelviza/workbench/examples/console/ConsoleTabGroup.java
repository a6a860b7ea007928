package com.pelviza.workbench.examples.console;

import static com.pelviza.workbench.examples.console.ConsoleLaunchDelegate.*;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The tab group of the "Remote Console Example" launch configuration type, as Run Configurations
 * shows it: one tab with a text field per attribute that {@link ConsoleLaunchDelegate} reads.
 */
public class ConsoleTabGroup extends AbstractLaunchConfigurationTabGroup {

	/** The attributes, one field each; an empty field leaves the attribute unset. */
	static final String[] ATTRIBUTES = { HOST, PORT, PROMPT, USER, PASSWORD, PROGRAM, COMMAND, SERIAL_PORT, BAUDRATE };

	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		setTabs(new ILaunchConfigurationTab[] { new ConsoleTab() });
	}

	/** The tab: a label and a text field per attribute; the port is kept as a number. */
	static class ConsoleTab extends AbstractLaunchConfigurationTab {

		private final Text[] fields = new Text[ATTRIBUTES.length];

		public void createControl(Composite parent) {
			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayout(new GridLayout(2, false));
			for (int i = 0; i < ATTRIBUTES.length; i++) {
				new Label(composite, SWT.NONE).setText(ATTRIBUTES[i] + ":"); //$NON-NLS-1$
				fields[i] = new Text(composite, SWT.BORDER);
				fields[i].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				fields[i].addModifyListener(e -> updateLaunchConfigurationDialog());
			}
			setControl(composite);
		}

		public String getName() {
			return "Console"; //$NON-NLS-1$
		}

		public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
			// the delegate's defaults apply
		}

		public void initializeFrom(ILaunchConfiguration configuration) {
			try {
				for (int i = 0; i < ATTRIBUTES.length; i++) {
					Object value = configuration.getAttributes().get(ATTRIBUTES[i]);
					fields[i].setText(value == null ? "" : value.toString()); //$NON-NLS-1$
				}
			} catch (CoreException e) {
				setErrorMessage(e.getMessage());
			}
		}

		public void performApply(ILaunchConfigurationWorkingCopy configuration) {
			for (int i = 0; i < ATTRIBUTES.length; i++) {
				String text = fields[i].getText();
				if (PORT.equals(ATTRIBUTES[i]))
					configuration.setAttribute(PORT, text.matches("[0-9]{1,5}") ? (Object) Integer.valueOf(text) : null); //$NON-NLS-1$
				else
					configuration.setAttribute(ATTRIBUTES[i], text.isEmpty() ? null : text);
			}
		}

		@Override
		public boolean isValid(ILaunchConfiguration launchConfig) {
			setErrorMessage(fields[1].getText().matches("[0-9]{0,5}") ? null : "port must be a number"); //$NON-NLS-1$ //$NON-NLS-2$
			return getErrorMessage() == null;
		}
	}
}
