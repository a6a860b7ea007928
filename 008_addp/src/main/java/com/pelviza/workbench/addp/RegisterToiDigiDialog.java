/*
 * Collects a device identifier (MAC address, IMEI or device ID, chosen by radio buttons) and the
 * account credentials, then registers the device through RegisterToiDigi when Register is pressed.
 * The credentials either come from the workbench preferences or are typed in by the user. Every
 * radio toggle and every text edit calls validatePage. It checks the selected identifier against
 * its regex, then checks that server, user and password are not blank, and reports the first
 * failure through setError. setError shows the message and switches the Register button on or off.
 * addContent builds the widgets and loads the preference values, initializeContent runs the first
 * validation, and create fixes the minimum shell size.
 */
package com.pelviza.workbench.addp;

import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.ui.Dialog;
import com.pelviza.workbench.ui.IDigiAccountLinkComposite;

import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Convenience dialog that let the user to register devices on the iDigi
 * Platform using the device MAC address, IMEI or ID.
 * 
 */
public class RegisterToiDigiDialog extends Dialog {
	
	// Constants.
	public static final int WIDTH = 360;
	public static final int HEIGHT = 490;
	public static final int MINIMUM_WIDTH = 360;
	public static final int MINIMUM_HEIGHT = 490;
	
	/**
	 * Button ids passed to createButton and compared in buttonPressed; only ID_OK_BUTTON is
	 * handled here, any other id goes to the superclass.
	 */
	protected static final int ID_OK_BUTTON = 0;
	protected static final int ID_CANCEL_BUTTON = 1;
	
	/**
	 * Pattern.matches needs the whole text to match: five two-hex-digit pairs each followed by a
	 * colon, then a final pair, so "00:40:9D:12:34:AB" passes but "00-40-9D-12-34-AB" or a
	 * trailing space fails.
	 */
	private static final String MAC_PATTERN = "([A-Fa-f\\d]{2}:){5}[A-Fa-f\\d]{2}";
	/**
	 * Four blocks of eight hex digits joined by hyphens, 35 characters in all, e.g.
	 * "00000000-00000000-00409DFF-FF123456".
	 */
	private static final String ID_PATTERN = "([A-Fa-f\\d]{8}-){3}[A-Fa-f\\d]{8}";
	/**
	 * Exactly fifteen decimal digits with no separators; fourteen or sixteen digits fail.
	 */
	private static final String IMEI_PATTERN = "[\\d]{15}";
	/**
	 * These formats are appended after the "Invalid ... format. " prefix built in validatePage.
	 */
	private static final String MAC_MESSAGE = "MAC Format:\nXX:XX:XX:XX:XX:XX";
	private static final String ID_MESSAGE = "ID Format:\nXXXXXXXX-XXXXXXXX-XXXXXXXX-XXXXXXXX";
	private static final String IMEI_MESSAGE = "IMEI Format:\nNNNNNNNNNNNNNNN (15 digits)";
	private static final String DESCRIPTION_TEXT = "Enter a device's MAC address, if the device doesn't have a MAC address then add it by IMEI number or device ID.";
	
	// Variables.
	private Button okButton;
	
	/**
	 * Only the field whose radio button is selected is enabled, and only its text is validated and
	 * sent for registration.
	 */
	private Text deviceIDText;
	private Text deviceMACText;
	private Text deviceIMEIText;
	
	/**
	 * The three device radios share deviceGroup and exclude each other; the current/custom pair
	 * shares the settings group.
	 */
	private Button currentiDigiConfigButton;
	private Button deviceIDButton;
	private Button deviceMACButton;
	private Button deviceIMEIButton;
	private Button customiDigiConfigButton;
	
	private Label iDigiServerLabel;
	private Text iDigiServerText;
	
	private Label iDigiUserLabel;
	private Text iDigiUserText;
	private Label iDigiPasswordLabel;
	private Text iDigiPasswordText;
	
	private Label descriptionLabel;
	/**
	 * Enabled only while the current-account radio is selected.
	 */
	private Link iDigiAccountLink;

	/**
	 * Contructor using the provided parameters.
	 * 
	 * @param shell Parent shell.
	 * @param shellTitle Dialog title.
	 * @param title Dialog top label title text.
	 * @param message Dialog top label description text.
	 * @param imageCode Image type.
	 */
	public RegisterToiDigiDialog(Shell shell, String shellTitle, String title, 
			String message, int imageCode) {
		
		super(shell, shellTitle, title, message, imageCode);
		// Adds SWT.RESIZE so the shell can be resized; create then sets a minimum size.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void addContent(Composite parent) {
		setTitleImage(getBannerImage());
		
		Composite mainComp = new Composite(parent, SWT.NONE);
		mainComp.setLayout(new GridLayout(1, false));
		mainComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// ----------- Device identification data.
		Group deviceGroup = new Group(mainComp, SWT.NONE);
		deviceGroup.setText("Device Identification");
		deviceGroup.setLayout(new GridLayout(2, false));
		deviceGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		descriptionLabel = new Label(deviceGroup, SWT.WRAP);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		// A width hint makes the wrapping label break at a fixed width instead of growing to the
		// full length of its text.
		data.widthHint = 340;
		data.horizontalSpan = 2;
		descriptionLabel.setLayoutData(data);
		descriptionLabel.setText(DESCRIPTION_TEXT);
		
		// Two empty labels fill both columns of the two-column grid, leaving a blank row under the
		// description.
		new Label(deviceGroup, SWT.WRAP);
		new Label(deviceGroup, SWT.WRAP);
		
		deviceMACButton = new Button(deviceGroup, SWT.RADIO);
		deviceMACButton.setText("Device MAC: ");
		// MAC is selected at start, which matches deviceMACText being the only enabled identifier
		// field.
		deviceMACButton.setSelection(true);
		deviceMACButton.setToolTipText("A MAC address is a unique network identifier for your device. If a device has a MAC address you should always add it using this.");
		// SWT sends a selection event to both the newly selected radio and the one being
		// deselected. The handler recomputes all three enable states from the current selections,
		// so the result is consistent whichever event arrives.
		deviceMACButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				deviceIDText.setEnabled(deviceIDButton.getSelection());
				deviceMACText.setEnabled(deviceMACButton.getSelection());
				deviceIMEIText.setEnabled(deviceIMEIButton.getSelection());
				validatePage();
			}
		});
		deviceMACText = new Text(deviceGroup, SWT.BORDER);
		deviceMACText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		deviceMACText.setEnabled(true);
		deviceMACText.setToolTipText("A MAC address is a unique network identifier for your device. If a device has a MAC address you should always add it using this.");
		deviceMACText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				validatePage();
			}
		});
		
		// Same handler as the MAC radio; any of the three radios recomputes all enable states.
		deviceIMEIButton = new Button(deviceGroup, SWT.RADIO);
		deviceIMEIButton.setText("Device IMEI: ");
		deviceIMEIButton.setSelection(false);
		deviceIMEIButton.setToolTipText("An IMEI (International Mobile Equipment Identity) number is a unique identifier for a mobile device.");
		deviceIMEIButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				deviceIDText.setEnabled(deviceIDButton.getSelection());
				deviceMACText.setEnabled(deviceMACButton.getSelection());
				deviceIMEIText.setEnabled(deviceIMEIButton.getSelection());
				validatePage();
			}
		});
		deviceIMEIText = new Text(deviceGroup, SWT.BORDER);
		deviceIMEIText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Disabled until its radio is selected, so its modify listener only matters once the user
		// can type.
		deviceIMEIText.setEnabled(false);
		deviceIMEIText.setToolTipText("An IMEI (International Mobile Equipment Identity) number is a unique identifier for a mobile device.");
		deviceIMEIText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				validatePage();
			}
		});
		
		deviceIDButton = new Button(deviceGroup, SWT.RADIO);
		deviceIDButton.setText("Device ID: ");
		deviceIDButton.setSelection(false);
		deviceIDButton.setToolTipText("A device ID is a unique identifier for your device used by the iDigi Platform.");
		deviceIDButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				deviceIDText.setEnabled(deviceIDButton.getSelection());
				deviceMACText.setEnabled(deviceMACButton.getSelection());
				deviceIMEIText.setEnabled(deviceIMEIButton.getSelection());
				validatePage();
			}
		});
		deviceIDText = new Text(deviceGroup, SWT.BORDER);
		deviceIDText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		deviceIDText.setEnabled(false);
		deviceIDText.setToolTipText("A device ID is a unique identifier for your device used by the iDigi Platform.");
		deviceIDText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				validatePage();
			}
		});
		
		// ----------- iDigi account settings.
		Group iDigiSettingsGroup = new Group(mainComp, SWT.SHADOW_IN);
		iDigiSettingsGroup.setText("iDigi Account Settings");
		iDigiSettingsGroup.setLayout(new GridLayout(2, false));
		iDigiSettingsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		currentiDigiConfigButton = new Button(iDigiSettingsGroup, SWT.RADIO | SWT.LEFT);
		currentiDigiConfigButton.setText("Use the current iDigi account");
		// The current account is the default, so the credential fields start disabled and are
		// filled from the preferences at the end of addContent.
		currentiDigiConfigButton.setSelection(true);
		currentiDigiConfigButton.setLayoutData(new GridData(SWT.FILL, 
				SWT.FILL, false, false, 1, 1));
		currentiDigiConfigButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Selecting the current account disables the typed fields and reloads them from
				// the preferences, overwriting anything the user entered.
				// fillSettingsFromPreferences may switch back to custom if the preferences are
				// still incomplete.
				iDigiServerText.setEnabled(!currentiDigiConfigButton.getSelection());
				iDigiUserText.setEnabled(!currentiDigiConfigButton.getSelection());
				iDigiPasswordText.setEnabled(!currentiDigiConfigButton.getSelection());
				iDigiAccountLink.setEnabled(currentiDigiConfigButton.getSelection());
				if (currentiDigiConfigButton.getSelection())
					fillSettingsFromPreferences();
				validatePage();
			}
		});
		
		// Hyperlink to configure and iDigi account.
		iDigiAccountLink = new Link(iDigiSettingsGroup, SWT.NONE);
		iDigiAccountLink.setText("<a>Configure Account</a>");
		iDigiAccountLink.setEnabled(true);
		iDigiAccountLink.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		iDigiAccountLink.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only opens the preferences; the fields are not refreshed afterwards until the
				// current-account radio is selected again.
				WorkbenchPlugin.getDefault().showiDigiPreferences();
			}
		});
		
		customiDigiConfigButton = new Button(iDigiSettingsGroup, SWT.RADIO | SWT.LEFT);
		customiDigiConfigButton.setText("Specify a custom iDigi account");
		// Spans both columns so it sits on its own row below the radio-and-link pair.
		customiDigiConfigButton.setLayoutData(new GridData(SWT.FILL, 
				SWT.FILL, true, false, 2, 1));
		customiDigiConfigButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				iDigiServerText.setEnabled(customiDigiConfigButton.getSelection());
				iDigiUserText.setEnabled(customiDigiConfigButton.getSelection());
				iDigiPasswordText.setEnabled(customiDigiConfigButton.getSelection());
				// The link follows the current-account radio, which is now deselected, so the link
				// becomes disabled.
				iDigiAccountLink.setEnabled(currentiDigiConfigButton.getSelection());
				validatePage();
			}
		});
		
		Composite settingsComposite = new Composite(iDigiSettingsGroup, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		// Zero margins keep the nested credential grid flush with the group; the labels get a
		// 20-pixel indent to sit under the radio text.
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		settingsComposite.setLayout(layout);
		settingsComposite.setLayoutData(new GridData(SWT.FILL, 
				SWT.FILL, true, true, 2, 1));
		
		iDigiServerLabel = new Label(settingsComposite, SWT.LEFT);
		iDigiServerLabel.setText("iDigi Server: ");
		GridData labelData = new GridData();
		labelData.horizontalIndent = 20;
		iDigiServerLabel.setLayoutData(labelData);
		
		iDigiServerText = new Text(settingsComposite, SWT.BORDER | SWT.LEFT);
		iDigiServerText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		iDigiServerText.setEnabled(false);
		iDigiServerText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				validatePage();
			}
		});
		
		iDigiUserLabel = new Label(settingsComposite, SWT.LEFT);
		iDigiUserLabel.setText("iDigi User: ");
		labelData = new GridData();
		labelData.horizontalIndent = 20;
		iDigiUserLabel.setLayoutData(labelData);
		
		iDigiUserText = new Text(settingsComposite, SWT.BORDER | SWT.LEFT);
		iDigiUserText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		iDigiUserText.setEnabled(false);
		iDigiUserText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				validatePage();
			}
		});
		
		iDigiPasswordLabel = new Label(settingsComposite, SWT.LEFT);
		iDigiPasswordLabel.setText("iDigi Password:");
		labelData = new GridData();
		labelData.horizontalIndent = 20;
		iDigiPasswordLabel.setLayoutData(labelData);
		
		// SWT.PASSWORD masks the typed characters.
		iDigiPasswordText = new Text(settingsComposite, SWT.BORDER | SWT.LEFT | SWT.PASSWORD);
		iDigiPasswordText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		iDigiPasswordText.setEnabled(false);
		iDigiPasswordText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				validatePage();
			}
		});

		// Link to the iDigi account.
		new IDigiAccountLinkComposite(iDigiSettingsGroup, 2);
		
		// Fill the settings fields with the IDE preferences.
		fillSettingsFromPreferences();
		
		// Set the help context.
		AddpPlugin.getDefault().getWorkbench().getHelpSystem().setHelp(
				parent, "com.pelviza.workbench.addp.register_to_iDigi_dialog");
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Create the 'Register' and 'Close' buttons.
		okButton = createButton(parent, ID_OK_BUTTON, "Register", false);
		createButton(parent, ID_CANCEL_BUTTON, "Close", true);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// The identifier comes from the selected radio, with IMEI as the fallback branch. The
		// credential texts are passed untrimmed, although validatePage checks them trimmed. This
		// branch does not close the dialog, so more devices can be registered.
		if (buttonId == ID_OK_BUTTON) {
			String deviceInfo = "";
			if (deviceIDButton.getSelection())
				deviceInfo = deviceIDText.getText();
			else if (deviceMACButton.getSelection())
				deviceInfo = deviceMACText.getText();
			else
				deviceInfo = deviceIMEIText.getText();
			
			// Register the device on the iDigi Platform.
			RegisterToiDigi iDigiRegistrator = new RegisterToiDigi(
					getShell(), deviceInfo, iDigiUserText.getText(), 
					iDigiPasswordText.getText(), iDigiServerText.getText());
			iDigiRegistrator.performiDigiRegistration(true);
		} else
			super.buttonPressed(buttonId);
	}
	
	@Override
	public void create() {
		super.create();
		
		// Packing computes the preferred size of the finished content; that size becomes the
		// minimum, so the user can enlarge the shell but not shrink it below the layout.
		this.getShell().pack(true);
		minimumHeight = this.getShell().getSize().y;
		minimumWidth = this.getShell().getSize().x;
		this.getShell().setMinimumSize(minimumWidth, minimumHeight);
	}
	
	@Override
	protected Image getBannerImage() {
		// The image is created once and cached in fBannerImage. If the descriptor is null, the
		// field stays null and creation is retried on the next call.
		if (fBannerImage == null) {
			ImageDescriptor descriptor = AddpPlugin.getImageDescriptor(
					"icons/full/wizban/register_wiz.gif");
			if (descriptor != null)
				fBannerImage = descriptor.createImage();
		}
		return fBannerImage;
	}
	
	@Override
	protected String getDialogSettingsSectionName() {
		return null;
	}
	
	@Override
	protected void initializeContent() {
		// Validate page.
		validatePage();
	}
	
	/**
	 * Fills the iDigi settings fields with the iDigi data stored in the
	 * preferences.
	 */
	private void fillSettingsFromPreferences() {
		// Get iDigi configuration from the preferences.
		String iDigiServer = WorkbenchPlugin.getDefault().getConfiguredIDigiServer();
		String iDigiUser = WorkbenchPlugin.getDefault().getIDigiLoginPreference();
		String iDigiPass = WorkbenchPlugin.getDefault().getIDigiPasswordPreference();
		
		// If the current iDigi configuration is null, then show the iDigi
		// preferences to fill this data.
		if (iDigiUser == null || iDigiPass == null || iDigiServer == null ||
				iDigiUser.length() == 0 || iDigiPass.length() == 0 || iDigiServer.length() == 0) {
			MessageDialog.openError(getShell(), "iDigi Settings not found", 
					"You must fill the iDigi connection settings from the IDE " +
					"preferences in order to use them as current iDigi configuration.");
			
			// The values are re-read after this call, so anything saved in the preferences by the
			// time it returns is used.
			WorkbenchPlugin.getDefault().showiDigiPreferences();
			
			iDigiServer = WorkbenchPlugin.getDefault().getConfiguredIDigiServer();
			iDigiUser = WorkbenchPlugin.getDefault().getIDigiLoginPreference();
			iDigiPass = WorkbenchPlugin.getDefault().getIDigiPasswordPreference();
			
			if (iDigiUser == null || iDigiPass == null || iDigiServer == null ||
					iDigiUser.length() == 0 || iDigiPass.length() == 0 || iDigiServer.length() == 0) {
				// setSelection on a radio does not fire selection listeners, so the enable states
				// the custom-radio listener would set are applied here by hand.
				currentiDigiConfigButton.setSelection(false);
				customiDigiConfigButton.setSelection(true);
				iDigiServerText.setEnabled(true);
				iDigiUserText.setEnabled(true);
				iDigiPasswordText.setEnabled(true);
				return;
			}
		}
		
		// Set the information on the fields.
		iDigiServerText.setText(iDigiServer);
		iDigiUserText.setText(iDigiUser);
		iDigiPasswordText.setText(iDigiPass);
	}
	
	/**
	 * Validates the page content.
	 */
	private void validatePage() {
		// Validate the device identification data.
		if (deviceIDButton.getSelection()) {
			if (!Pattern.matches(ID_PATTERN, deviceIDText.getText())) {
				setError("Invalid ID format. " + ID_MESSAGE);
				return;
			}
		} else if (deviceMACButton.getSelection()) {
			if (!Pattern.matches(MAC_PATTERN, deviceMACText.getText())) {
				setError("Invalid MAC format. " + MAC_MESSAGE);
				return;
			}
		} else {
			if (!Pattern.matches(IMEI_PATTERN, deviceIMEIText.getText())) {
				setError("Invalid IMEI format. " + IMEI_MESSAGE);
				return;
			}
		}
		
		// Validate the iDigi settings.
		if (iDigiServerText.getText() == null || iDigiServerText.getText().trim().length() == 0) {
			setError("You must enter the iDigi server where the device will be registered.");
			return;
		}

		if (iDigiUserText.getText() == null || iDigiUserText.getText().trim().length() == 0) {
			setError("You must enter the user name of your iDigi account.");
			return;
		}

		if (iDigiPasswordText.getText() == null || iDigiPasswordText.getText().trim().length() == 0) {
			setError("You must enter the password of your iDigi account.");
			return;
		}

		// All checks passed; this clears the message and enables Register.
		setError(null);
	}

	/**
	 * Updates the page status bar displaying the given error message and
	 * enabling/disabling the ok button.
	 * 
	 * @param error Error message to display. {@code null} in order to not show
	 * any error message.
	 */
	private void setError(String error) {
		// okButton is null until createButtonsForButtonBar runs, so earlier validation only
		// updates the message.
		if (error == null) {
			if (okButton != null)
				okButton.setEnabled(true);
		} else {
			if (okButton != null)
				okButton.setEnabled(false);
		}
		// A null message clears any error shown before.
		setErrorMessage(error);
	}
}
