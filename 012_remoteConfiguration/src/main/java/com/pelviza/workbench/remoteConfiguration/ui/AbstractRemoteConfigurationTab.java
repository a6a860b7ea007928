package com.pelviza.workbench.remoteConfiguration.ui;

import com.pelviza.workbench.remoteConfiguration.RemoteConfigurationPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;
import com.pelviza.workbench.remoteConfiguration.internal.core.RemoteConfigurationsManager;
import com.pelviza.workbench.remoteConfiguration.internal.ui.SWTUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * An abstract tab which can be added to a
 * {@link IRemoteConfigurationDialog}.
 */
public abstract class AbstractRemoteConfigurationTab implements IRemoteConfigurationTab
{
	// Private variables.
	private Control fControl;
	/**
	 * Null until a dialog attaches this tab; every dialog access below is guarded against that.
	 */
	private IRemoteConfigurationDialog fRemoteConfigurationDialog;
	private String fErrorMessage;
	private String fMessage;
	/**
	 * Starts true, so a new tab counts as changed until a subclass calls setDirty(false).
	 */
	private boolean fDirty = true;

	/**
	 * Listener for a browse button that opens a directory dialog and writes
	 * the selected path into the associated text field.
	 */
	protected class BrowseButtonListener implements SelectionListener
	{
		private String message = null;
		private Text field = null;

		public BrowseButtonListener(String message, Text field)
		{
			this.message = message;
			this.field = field;
		}

		@Override
		public void widgetSelected(SelectionEvent e)
		{
			// Parented on the active shell of the default display, not on this tab's own shell.
			DirectoryDialog dirDialog = new DirectoryDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
			dirDialog.setMessage(message);
			String path = dirDialog.open();
			// A cancelled dialog gives null, and an empty path is ignored too, so the field keeps
			// its previous text in both cases.
			if (path == null || path.length() == 0)
				return;
			field.setText(path);
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			// Do nothing.
		}
	}

	/**
	 * Returns the current {@link IRemoteConfigurationDialog remote configuration
	 * dialog} this tab is contained in or <code>null</code> if none.
	 * @return The current {@link IRemoteConfigurationDialog remote configuration
	 * 		   dialog} this tab is contained in or <code>null</code> if none.
	 */
	protected IRemoteConfigurationDialog getRemoteConfigurationDialog() {
		return fRemoteConfigurationDialog;
	}

	/**
	 * Updates the buttons and the message/error message of the dialog
	 * this tab is contained in, if any.
	 */
	protected void updateRemoteConfigurationDialog() {
		// No-op while the tab is not attached to a dialog, so subclasses can call it during
		// control creation.
		if (getRemoteConfigurationDialog() != null) {
			getRemoteConfigurationDialog().updateButtons();
			getRemoteConfigurationDialog().updateMessage();
		}
	}

	/*
	 * @see com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationTab#getControl()
	 */
	public Control getControl() {
		return fControl;
	}

	/**
	 * Sets the Control associated with this {@link IRemoteConfigurationTab
	 * remote configuration tab}.
	 * @param control The Control associated with this {@link IRemoteConfigurationTab
	 * 				  remote configuration tab}.
	 */
	protected void setControl(Control control) {
		this.fControl = control;
	}

	/**
	 * Returns the error message for this tab or <code>null</code> if none.
	 * @return The error message for this tab or <code>null</code> if none.
	 */
	public String getErrorMessage() {
		return fErrorMessage;
	}

	/**
	 * Returns the message for this tab or <code>null</code> if none.
	 * @return The message for this tab or <code>null</code> if none.
	 */
	public String getMessage() {
		return fMessage;
	}

	/**
	 * Sets the {@link IRemoteConfigurationDialog remote configuration
	 * dialog} this tab is contained in or <code>null</code> if none.
	 * @param dialog the new {@link IRemoteConfigurationDialog remote configuration
	 * 		  dialog} this tab is contained in.
	 */
	public void setRemoteConfigurationDialog(IRemoteConfigurationDialog dialog) {
		this.fRemoteConfigurationDialog = dialog;
	}

	/**
	 * Sets the error message for this tab to the given error message or
	 * <code>null</code> if no error message.
	 * @param errorMessage The error message for this tab to the given error
	 *		  message or <code>null</code> if no error message.
	 */
	protected void setErrorMessage(String errorMessage) {
		this.fErrorMessage = errorMessage;
	}

	/**
	 * Sets the message for this tab to the given message or <code>null</code>
	 * if no message.
	 * @param message The message for this tab to the given message or
	 * <code>null</code> if no message.
	 */
	protected void setMessage(String message) {
		this.fMessage = message;
	}

	/**
	 * Returns the remote configurations manager of the plug-in.
	 * @return The remote configurations manager of the plug-in.
	 */
	protected RemoteConfigurationsManager getRemoteManager()
	{
		return RemoteConfigurationPlugin.getDefault().getRemoteConfigurationManager();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationTab#dispose()
	 */
	public void dispose() {
		// Do nothing.
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationTab#getimage()
	 */
	public Image getImage() {
		return null;
	}

	/**
	 * Returns this tab's Shell.
	 * @return This tab's Shell.
	 */
	protected Shell getShell() {
		// Null until a subclass has called setControl.
		Control control = getControl();
		if (control != null) {
			return control.getShell();
		}
		return null;
	}

	/**
	 * Returns a push button with the given text and/or a image.
	 * @param parent The parent component which the button will be created on.
	 * @param label The label of the button.
	 * @param image The image of the button.
	 * @return The push button.
	 */
	protected Button createPushButton(Composite parent, String label, Image image) {
		return SWTUtil.createPushButton(parent, label, image);
	}

	/**
	 * Returns a radio button with the given label.
	 * @param parent The parent component which the button will be created on.
	 * @param label The label of the radio button.
	 * @return The radio button.
	 */
	protected Button createRadioButton(Composite parent, String label) {
		return SWTUtil.createRadioButton(parent, label);
	}

	/**
	 * Returns a check button with the given label.
	 * @param parent The parent component which the button will be created on.
	 * @param label The label of the check button.
	 * @return The check button.
	 */
	protected Button createCheckButton(Composite parent, String label) {
		return SWTUtil.createCheckButton(parent, label);
	}

	/**
	 * Returns a new label.
	 * @param parent The parent composite.
	 * @param text The label text.
	 * @return The new label.
	 */
	protected Label createLabel(Composite parent, String text) {
		return SWTUtil.createLabel(parent, text);
	}

	/**
	 * Returns a text field.
	 * @param parent The parent composite.
	 * @return The text field.
	 */
	protected static Text createTextField(Composite parent) {
		return SWTUtil.createTextField(parent);
	}

	/**
	 * Returns a new combo with the given style.
	 * @param parent The parent component.
	 * @param style the SWT style.
	 * @return A new combo with the given style.
	 */
	protected Combo createCombo(Composite parent, int style) {
		return SWTUtil.createCombo(parent, style);
	}

	/**
	 * Returns a new browse button for the given text field.
	 * @param parent The parent composite.
	 * @param message The message to show in the dialog.
	 * @param textField The text field associated with the button.
	 * @return The new browse button.
	 */
	protected Button createBrowseButton(Composite parent, String message, Text textField) {
		// The ampersand makes B the button's mnemonic.
		Button button = createPushButton(parent, "&Browse ...", null);
		button.addSelectionListener(new BrowseButtonListener(message, textField));
		return button;
	}

	/**
	 * Returns a new text field that only accepts digits.
	 * @param parent The parent composite.
	 * @param colSpan The column span.
	 * @return The port field.
	 */
	public static Text createPortField(Composite parent, int colSpan) {
		Text portField = createTextField(parent);

		portField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, colSpan, 1));

		portField.addKeyListener(new KeyListener() {

			@Override
			public void keyReleased(KeyEvent e) {
				// Do nothing.
			}

			@Override
			public void keyPressed(KeyEvent e) {
				// Vetoes every key except digits, Delete, Backspace, Left, Right, Home and End.
				// Tab and other navigation keys are vetoed as well.
				if ("0123456789".indexOf(e.character) == -1 && e.character != '\u007F' // Delete key
					&& e.character != '\b' // Backspace key.
					&& e.keyCode != SWT.ARROW_LEFT && e.keyCode != SWT.ARROW_RIGHT
					&& e.keyCode != SWT.HOME && e.keyCode != SWT.END)
					e.doit = false;
			}

	    });

		return portField;
	}

	/**
	 * Returns a new text field that only accepts numbers within the given range.
	 * @param parent The parent composite.
	 * @param colSpan The column span.
	 * @param minSeconds The minimal value the field can hold.
	 * @param maxSeconds The maximum value the field can hold.
	 * @return The timeout field.
	 */
	protected Text createTimeoutField(Composite parent, int colSpan, final int minSeconds, final int maxSeconds) {
		final Text timeoutField = createTextField(parent);

		timeoutField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, colSpan, 1));

		timeoutField.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent e) { }

			@Override
			public void keyPressed(KeyEvent e) {
				// Same key filter as the port field, plus a range check on digits.
				if ("0123456789".indexOf(e.character) == -1 && e.character != '\u007F' // Delete key
					&& e.character != '\b' // Backspace key.
					&& e.keyCode != SWT.ARROW_LEFT && e.keyCode != SWT.ARROW_RIGHT
					&& e.keyCode != SWT.HOME && e.keyCode != SWT.END)
					e.doit = false;
				else if ("0123456789".indexOf(e.character) != -1) {
					// Checks the value the text would have with the digit appended at the end,
					// whatever the caret position. For example, text "12" plus '3' gives 123,
					// which is rejected when maxSeconds is 120. Only digit keys reach this check,
					// so the parsed string is all digits.
					int newValue = Integer.parseInt(timeoutField.getText() + e.character);
					if (newValue > maxSeconds)
						e.doit = false;
				}
			}
	    });

		return timeoutField;
	}

	/**
	 * Returns a new spinner for timeout selection.
	 * @param parent The parent composite.
	 * @param colSpan The column span.
	 * @param minSeconds The minimal value the field can hold.
	 * @param maxSeconds The maximum value the field can hold.
	 * @return The timeout spinner.
	 *
	 * @see #createTimeoutField(Composite, int, int, int)
	 */
	protected Spinner createTimeoutSpinner(Composite parent, int colSpan, int minSeconds, int maxSeconds) {
		final Spinner timeoutSpinner = new Spinner(parent, SWT.BORDER);
		// SWT applies the minimum and maximum against the spinner's current limits, so the order
		// of these two calls matters when changing the defaults.
		timeoutSpinner.setMaximum(maxSeconds);
		timeoutSpinner.setMinimum(minSeconds);
		timeoutSpinner.setIncrement(1);
		// The arrow keys step by 1 second, and Page Up and Page Down step by 10.
		timeoutSpinner.setPageIncrement(10);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = colSpan;
		timeoutSpinner.setLayoutData(gd);
		return timeoutSpinner;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationTab#canSave()
	 */
	public boolean canSave() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationTab#isValid()
	 */
	public boolean isValid(IRemoteConfiguration configuration) {
		// May be overridden by subclasses.
		return true;
	}

	/**
	 * Creates a label that can be used as a vertical spacer.
	 * @param comp The parent composite.
	 * @param colSpan The column span.
	 */
	protected void createVerticalSpacer(Composite comp, int colSpan) {
		Label label = new Label(comp, SWT.NONE);
		GridData gd = new GridData();
		gd.horizontalSpan = colSpan;
		label.setLayoutData(gd);
		label.setFont(comp.getFont());
	}

	/**
	 * Creates an horizontal separator line.
	 * @param comp The parent composite.
	 * @param colSpan The column span.
	 */
	protected void createSeparator(Composite comp, int colSpan) {
		Label label = new Label(comp, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = colSpan;
		label.setLayoutData(gd);
	}

	/**
	 * Adds or removes an attribute if the given value is the default value.
	 * @param attribute The attribute to set/remove.
	 * @param configuration the {@link IRemoteConfigurationWorkingCopy
	 *		  working copy} of the configuration to be modified.
	 * @param value The new value of the attribute.
	 * @param defaultValue The default value of the attribute.
	 *
	 * @see IRemoteConfigurationWorkingCopy#setAttribute(String, String)
	 * @see IRemoteConfigurationWorkingCopy#setAttribute(String, boolean)
	 */
	protected void setAttribute(String attribute, IRemoteConfigurationWorkingCopy configuration,
								boolean value, boolean defaultValue) {
		// A value equal to the default is stored as a null string, which removes the attribute.
		// Only a non-default value is written as a boolean, so stored configurations hold only
		// overrides.
		if (value == defaultValue)
			configuration.setAttribute(attribute, (String)null);
		 else
			configuration.setAttribute(attribute, value);
	}

	/**
	 * Returns whether the properties shown in this tab have changed.
	 * @return <code>true</code> if the properties shown in this tab have changed,
	 * 		   <code>false</code> otherwise.
	 */
	protected boolean isDirty() {
		return this.fDirty;
	}

	/**
	 * Sets whether the properties shown in this tab have changed.
	 * @param dirty <code>true</code> if the properties shown in this tab have changed,
	 * 		   <code>false</code> otherwise.
	 */
	protected void setDirty(boolean dirty) {
		this.fDirty = dirty;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationTab#activated(com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy)
	 */
	@Override
	public void activated(IRemoteConfigurationWorkingCopy workingCopy) {
		// The controls are reloaded from the working copy on every activation, so edits made in
		// other tabs are picked up.
		initializeFrom(workingCopy);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationTab#deactivated(com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy)
	 */
	@Override
	public void deactivated(IRemoteConfigurationWorkingCopy workingCopy) {
		// Changes are applied to the working copy without forcing a save, so switching tabs never
		// persists the configuration.
		performApply(workingCopy, false);
	}
}
