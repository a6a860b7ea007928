package com.pelviza.workbench.addp;

import com.pelviza.workbench.ui.Dialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A dialog that prompts the user for a login name and a password.
 * 
 */
public class CredentialsDialog extends Dialog {

	/**
	 * The constructor always replaces these values and turns null arguments into empty strings.
	 */
	private String username = "";
	private String password = "";
	private Text usernameField;
	private Text passwordField;
	private boolean isCanceled = false;

	/**
	 * Creates a new dialog under the given parent shell and
	 * with the given dialog title, dialog message 
	 * and initial login values.
	 * 
	 * @param shell parent shell for this dialog, or <code>null</code> to create a top-level dialog
	 * @param shellTitle shell title
	 * @param title dialog title
	 * @param message dialog message
	 * @param initialLogin initial login name to be displayed, or <code>null</code>
	 * @param initialPassword initial password, or <code>null</code>
	 */
	public CredentialsDialog(Shell shell, String shellTitle, String title, String message, String initialLogin, String initialPassword) {
		super(shell, shellTitle, title, message, IMessageProvider.NONE);
		// SWT.ON_TOP keeps the credentials prompt above other windows.
		setShellStyle(getShellStyle() | SWT.ON_TOP);
		
		// Set the provided initial values
		if (initialLogin == null) {
			username = "";
		} else {
			username = initialLogin;
		}
		if (initialPassword == null) {
			password = "";
		} else {
			password = initialPassword;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.workbench.ui.Dialog#addContent(org.eclipse.swt.widgets.Composite)
	 */
	protected void addContent(Composite composite) {
		setTitleImage(getBannerImage());
		// The parameter is reassigned to a nested two-column composite. All labels and fields
		// below go into it, not into the composite that was passed in.
		composite = new Composite(composite, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout topLayout = new GridLayout(2, false);
		topLayout.marginHeight = 5;
		topLayout.marginWidth = 5;
		composite.setLayout(topLayout);
		
		// The user name label
		Label userLabel = new Label(composite, SWT.NONE);
		userLabel.setText("Username:");

		// The user name field
		usernameField = new Text(composite, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		usernameField.setLayoutData(data);
		usernameField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Perform validation on every change
				validateInput();
			}
		});

		// The password label
		Label passLabel = new Label(composite, SWT.NONE);
		passLabel.setText("Password:");
		
		// The password field
		passwordField = new Text(composite, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		passwordField.setLayoutData(data);
		// Typed characters are shown as '*'.
		passwordField.setEchoChar('*');
		passwordField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Perform validation on every change
				validateInput();
			}
		});
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.workbench.ui.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// Create OK and CANCEL buttons by default
		createButton(parent, OK, IDialogConstants.OK_LABEL, true);
		// OK is created as the default button, so Enter submits the credentials.
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
		
		// put focus in usernameField
		usernameField.setFocus();
		// The fields are filled here rather than in addContent. The OK button exists by now, so
		// the modify event from setText can update it. username is never null at this point,
		// because the constructor replaces null with an empty string.
		if (username != null) {
			usernameField.setText(username);
			usernameField.selectAll();
		}
		passwordField.setText(password == null ? "" : password);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#enableButton(int, boolean)
	 */
	protected void enableButton(int buttonId, boolean enabled) {
		// Ids without a created button are ignored instead of being passed to the superclass.
		if (getButton(buttonId) != null)
			super.enableButton(buttonId, enabled);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
	 */
	protected void buttonPressed(int buttonId) {
		// The values are copied from the fields only on OK, while the widgets still exist. Any
		// other button sets both to null, and the getters then report null.
		if (buttonId == OK) {
			username = usernameField.getText();
			password = passwordField.getText();
		} else {
			username = null;
			password = null;
		}
		super.buttonPressed(buttonId);
	}
	
	// No field is mandatory, so the input is always accepted
	private void validateInput() {
		// errorMessage is never set, so every edit clears the error message and leaves OK enabled.
		String errorMessage = null;
		setErrorMessage(errorMessage);
		Control okButton = getButton(OK);
		if (okButton != null) {
			okButton.setEnabled(errorMessage == null);
		}
	}
	
	/**
	 * Returns the image descriptor for the banner image.
	 * 
	 * @return The banner image descriptor
	 */
	protected Image getBannerImage() {
		if (fBannerImage == null) {
			// Created once and cached; with no descriptor the banner stays null.
			ImageDescriptor descriptor = UIImages.getImageDescriptor("IMG_CREDENTIALS_WIZARD");
			if (descriptor != null) 
				fBannerImage = descriptor.createImage();
		}
		return fBannerImage;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.workbench.ui.Dialog#initializeContent()
	 */
	protected void initializeContent() {
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.workbench.ui.Dialog#getDialogSettingsSectionName()
	 */
	protected String getDialogSettingsSectionName() {
		return null;
	}
	
	/**
	 * Returns the current name from the login name field. 
	 * This value is only available after the dialog is closed.
	 * 
	 * @return The text in the login name field. {@code null} if the dialog was canceled.
	 */
	public String getUserName() {
		return username;
	}
	
	/**
	 * Returns the current name from the login password field. 
	 * This value is only available after the dialog is closed.
	 * 
	 * @return The text in the login password field. {@code null} if the dialog was canceled.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Whether or not the dialog was cancelled.
	 * 
	 * @return whether the dialog was cancelled by the user
	 */
	public boolean isCanceled() {
		return isCanceled;
	}

	/**
	 * Opens this dialog, blocks until it is closed, and returns the dialog's return code.
	 * 
	 * @return the dialog's return code
	 * 
	 * @see #isCanceled()
	 */
	public int open() {
		int value = super.open();
		// JFace OK is 0, so any other return code counts as canceled. That includes Cancel and
		// closing the window by other means.
		isCanceled = (value != 0);
		return value;
	}
	
}
