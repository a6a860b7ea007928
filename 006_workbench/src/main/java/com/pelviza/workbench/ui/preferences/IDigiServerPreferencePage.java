package com.pelviza.workbench.ui.preferences;

import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.ui.IDigiAccountLinkComposite;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This page represents the iDigi server configuration.
 *
 */
public class IDigiServerPreferencePage extends AbstractWorkbenchProperties implements IWorkbenchPreferencePage {
	protected Button ipButton;
	protected Text ipText;
	protected Button hostButton;
	protected CCombo iDigiServersCombo;
	protected Text loginText;
	protected Text passwordText;
	protected Button timeoutButton;
	protected Text timeoutText;
	
	protected boolean ipSelection;
	protected boolean timeoutSelection;
	protected String ip;
	protected String host;
	protected String login;
	protected String password;
	protected String timeout;
	protected ArrayList<String> hostList;
	
	
	/**
	 * Creates a new preference page.
	 */
	public IDigiServerPreferencePage() {
		setDescription("Set iDigi Configuration:");
	}


	/**
	 * Initializes the page with the workbench plugin preference store.
	 *
	 * @param workbench the workbench
	 */
	public void init(IWorkbench workbench) {
		// Retrieve the preferences from the preference store
		setPreferenceStore(WorkbenchPlugin.getDefault().getPreferenceStore());
	}

	
	/**
	* Creates the top level control for this preference page
	* 
	*@return The top level control.
	*/
	protected Control createContents(Composite parent) {
		// Create the project composite
		Composite workbenchContainer = new Composite(parent, SWT.NONE);
		// The widgets must exist before initSavedValues, loadPageValues and checkState run below,
		// because those methods write to and read from them.
		GridData gridData2 = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
		gridData2.grabExcessHorizontalSpace = true;
		workbenchContainer.setLayoutData(gridData2);
		
		GridLayout layout = new GridLayout();
		// Two columns, so each label or radio button sits to the left of its input control.
		layout.numColumns = 2;
		workbenchContainer.setLayout(layout);
		
		applyDialogFont(workbenchContainer);

		// Create the iDigi settings groups
		addiDigiServerGroup(workbenchContainer);
		
		// Get saved values
		initSavedValues();
		// Loads the values from the saved data into the page fields
		loadPageValues();
		// Update page valid state
		setValid(checkState());
		
		// Set help context
		WorkbenchPlugin.getDefault().getWorkbench().getHelpSystem().setHelp(parent, "com.pelviza.workbench.dpdev_idigi_preferences"); //$NON-NLS-1$
		
		return workbenchContainer;
	}

	
	/**
	 * Creates the group controls for the iDigi server, account and general settings.
	 * @param workbenchContainer
	 */
	protected void addiDigiServerGroup(Composite workbenchContainer) {
		// Add iDigi server group
		Group iDigiServerSelectionGroup = new Group(workbenchContainer, SWT.NULL);
		// Each group spans both columns of the container, so the three groups stack vertically.
		GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1);
		iDigiServerSelectionGroup.setLayoutData(gridData);
		GridLayout gridLayout = new GridLayout(2, false);
		iDigiServerSelectionGroup.setLayout(gridLayout);
		iDigiServerSelectionGroup.setText("iDigi Server Settings");
		
		// Create IP address radio button
		ipButton = createRadioButton(iDigiServerSelectionGroup, "IP Address:");
		// ipButton and hostButton share a parent, so SWT makes them mutually exclusive when
		// clicked; both the deselected and the selected button fire this event.
		ipButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				updateIPHostFields();
				// Call default selected listener
				setValid(checkState());
			};
		});
		// Create IP address text field
		ipText = createTextField(iDigiServerSelectionGroup);
		// This replaces the layout data set by createTextField, so the 200-pixel width hint no
		// longer applies here.
		ipText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		ipText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Update page valid state
				setValid(checkState());
			}
		});
		
		// Host name radio button
		hostButton = createRadioButton(iDigiServerSelectionGroup, "Host Name:");
		hostButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				updateIPHostFields();
				// Call default selected listener
				setValid(checkState());
			};
		});
		
		// Create iDigi servers combo
		iDigiServersCombo = new CCombo(iDigiServerSelectionGroup, SWT.BORDER);
		GridData gridFormData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		iDigiServersCombo.setLayoutData(gridFormData);
		// The modify listener covers typing a host name; the selection listener below covers
		// picking one from the list.
		iDigiServersCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Update page valid state
				setValid(checkState());
			}
		});
		iDigiServersCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Call default selected listener
				setValid(checkState());
			};
		});
		
		// Add iDigi account group
		Group iDigiAccountSelectionGroup = new Group(workbenchContainer, SWT.NULL);
		gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1);
		iDigiAccountSelectionGroup.setLayoutData(gridData);
		gridLayout = new GridLayout(2, false);
		iDigiAccountSelectionGroup.setLayout(gridLayout);
		iDigiAccountSelectionGroup.setText("iDigi Account Settings");
		
		// Create login text field
		Label loginLabel = createLabel(iDigiAccountSelectionGroup, "User Name:");
		// This replaces the layout data set by createLabel, indenting the label by 20 pixels.
		GridData loginLabelData = new GridData();
		loginLabelData.horizontalIndent = 20;
		loginLabel.setLayoutData(loginLabelData);
		loginText = createTextField(iDigiAccountSelectionGroup);
		loginText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Update page valid state
				setValid(checkState());
			}
		});
		
		// Create password text field
		Label passwordLabel = createLabel(iDigiAccountSelectionGroup, "Password:");
		GridData pwLabelData = new GridData();
		pwLabelData.horizontalIndent = 20;
		passwordLabel.setLayoutData(pwLabelData);
		passwordText = createTextField(iDigiAccountSelectionGroup);
		// The echo character masks the typed password on screen.
		passwordText.setEchoChar('*');
		passwordText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Update page valid state
				setValid(checkState());
			}
		});
		
		// Create empty labels for spacing
		new Label(iDigiAccountSelectionGroup, SWT.NONE);
		new Label(iDigiAccountSelectionGroup, SWT.NONE);
		// Add the custom get an iDigi account link
		new IDigiAccountLinkComposite(iDigiAccountSelectionGroup, 2);
		
		// Add iDigi general group
		Group iDigiGeneralSelectionGroup = new Group(workbenchContainer, SWT.NULL);
		gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1);
		iDigiGeneralSelectionGroup.setLayoutData(gridData);
		gridLayout = new GridLayout(2, false);
		iDigiGeneralSelectionGroup.setLayout(gridLayout);
		iDigiGeneralSelectionGroup.setText("iDigi General Settings");
		
		// Create timeout check button and text field
		timeoutButton = createCheckButton(iDigiGeneralSelectionGroup, "Use custom iDigi timeout");
		// The check box spans both columns, so the timeout label and field sit on the next row.
		timeoutButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));
		timeoutButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				timeoutText.setEnabled(timeoutButton.getSelection());
				// Update page valid state
				setValid(checkState());
			}
		});
		
		// Create timeout
		Label timeoutLabel = createLabel(iDigiGeneralSelectionGroup, "iDigi timeout:");
		GridData timeoutLabelData = new GridData();
		// The deeper 40-pixel indent places the timeout label visually under its check box.
		timeoutLabelData.horizontalIndent = 40;
		timeoutLabel.setLayoutData(timeoutLabelData);

		timeoutText = createTextField(iDigiGeneralSelectionGroup);
		// At most five characters are allowed, so digits-only input is at most 99999, which fits
		// in an int.
		timeoutText.setTextLimit(5);
		timeoutText.addKeyListener(new KeyListener() {
			// Setting doit to false cancels the keystroke; only digits, Backspace, Delete and the
			// left and right arrows get through.
			public void keyPressed(KeyEvent e) {
				// Only digits and editing keys are accepted
				if (((e.character > '9') || (e.character < '0')) &&
						(e.keyCode != SWT.BS) && (e.keyCode != SWT.DEL) && 
						(e.keyCode != SWT.ARROW_LEFT) && 
						(e.keyCode != SWT.ARROW_RIGHT))
					e.doit = false;
			}
			// Validation runs on key release, when the field text already includes the keystroke.
			public void keyReleased(KeyEvent e) {
				// Update page valid state
				setValid(checkState());
			}
		});
		timeoutText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Update page valid state
				setValid(checkState());
			}
		});
	}
	
	/**
	 * Updates the IP address and host name fields according to IP button's state
	 */
	private void updateIPHostFields() {		
		// Exactly one of the IP field and the host combo is enabled at any time.
		ipText.setEnabled(ipButton.getSelection());
		iDigiServersCombo.setEnabled(!ipButton.getSelection());
	}
	
	/**
	 * Returns whether IP is selected or host name
	 * @return True if the IP address is selected, false otherwise.
	 */
	protected boolean isIPSelected() {
		return ipButton.getSelection();
	}
	
	/**
	 * Returns the selected IP address
	 */
	protected String getIP() {
		// IP and host are trimmed before validation, while login and password are used exactly as
		// typed.
		return ipText.getText().trim();
	}
	
	/**
	 * Returns the selected host
	 */
	protected String getHostName() {
		return iDigiServersCombo.getText().trim();
	}
	
	/**
	 * Returns the login
	 */
	protected String getLogin() {
		return loginText.getText();
	}
	
	/**
	 * Returns the password
	 */
	protected String getPassword() {
		return passwordText.getText();
	}
	
	/**
	 * Returns the iDigi list of hosts
	 */
	private ArrayList<String> getHostList(String iDigiServerListPreference) {
		// The list is stored as one string with a literal ** separator, e.g. "a.com**b.com" gives
		// [a.com, b.com]. A null or empty string gives an empty list, and trailing separators add
		// no empty entries.
		ArrayList<String> list = new ArrayList<String>();
		
		if (iDigiServerListPreference == null || iDigiServerListPreference.length() == 0)
			return list;
		
		String[] array = iDigiServerListPreference.split("\\*\\*");
		for (int i=0; i< array.length; i++)
			list.add(array[i]);
		return list;
	}
	
	/* # # # # # # # # # # # # # # # # # # # # # #
	 * # # # # # # Abstract Methods  # # # # # # # 
	 * # # # # # # # # # # # # # # # # # # # # # */
	
	@Override
	protected void initDefaults() {
		// Every cached field, including hostList, is replaced, so loadPageValues then shows only
		// the defaults.
		ipSelection = WorkbenchPlugin.getDefault().getDefaultIDigiIPSelectionPreference();
		ip = WorkbenchPlugin.getDefault().getDefaultIDigiIPPreference();
		host = WorkbenchPlugin.getDefault().getDefaultIDigiHostNamePreference();
		login = WorkbenchPlugin.getDefault().getDefaultIDigiLoginPreference();
		password = WorkbenchPlugin.getDefault().getDefaultIDigiPasswordPreference();
		hostList = getHostList(WorkbenchPlugin.getDefault().getDefaultIDigiServersListPreference());
		timeoutSelection = WorkbenchPlugin.getDefault().getDefaultIDigiTimeoutSelectionPreference();
		timeout = WorkbenchPlugin.getDefault().getDefaultIDigiTimeoutPreference();
	}

	@Override
	protected void initSavedValues() {
		ipSelection = WorkbenchPlugin.getDefault().getIDigiIPSelectionPreference();
		ip = WorkbenchPlugin.getDefault().getIDigiIPPreference();
		host = WorkbenchPlugin.getDefault().getIDigiHostNamePreference();
		login = WorkbenchPlugin.getDefault().getIDigiLoginPreference();
		password = WorkbenchPlugin.getDefault().getIDigiPasswordPreference();
		hostList = getHostList(WorkbenchPlugin.getDefault().getIDigiServersListPreference());
		timeoutSelection = WorkbenchPlugin.getDefault().getIDigiTimeoutSelectionPreference();
		timeout = WorkbenchPlugin.getDefault().getIDigiTimeoutPreference();
	}
	
	
	@Override
	protected void loadPageValues() {
		// Both radio buttons are set explicitly, because setSelection does not deselect the other
		// button in the group.
		ipButton.setSelection(ipSelection);
		hostButton.setSelection(!ipSelection);
		
		// ip, host, login, password and timeout must be non-null, since SWT setText throws
		// IllegalArgumentException on null.
		ipText.setText(ip);
		ipText.setEnabled(ipSelection);
		
		iDigiServersCombo.setItems(hostList.toArray(new String[hostList.size()]));
		iDigiServersCombo.setEnabled(!ipSelection);
		// The text is set after the item list, so the saved host is shown even when it is not one
		// of the items.
		iDigiServersCombo.setText(host);
		
		loginText.setText(login);
		passwordText.setText(password);
		
		timeoutButton.setSelection(timeoutSelection);
		timeoutText.setText(timeout);
		timeoutText.setEnabled(timeoutSelection);
	}

	/**
	 * Checks run in a fixed order: server, timeout, login, then password. Only the first failure's
	 * message is shown.
	 */
	@Override
	public boolean checkState() {
			// Check whether IP is selected or host name
			if (isIPSelected()) {
				String IPAddress = getIP();
				// Check IP address field
				if (IPAddress.length() < 1) {
					setErrorMessage("iDigi Server IP Address must be specified");
					return false;
				} else {
					// Check the IP address is correct
					Pattern pattern = Pattern.compile("(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\\.(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\\.(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])\\.(?:(?:[0-1]?[0-9])?[0-9]|2[0-4][0-9]|25[0-5])");
					Matcher patternMatcher = pattern.matcher(IPAddress);
					if (!patternMatcher.matches()) {
						setErrorMessage("The IP " + IPAddress + " is not a correct IP.");
						return false;
					}
				}
			} else if (hostButton.getSelection()) {		
				String iDigiServerName = getHostName();
				// Check iDigi server name field
				if (iDigiServerName.length() < 1) {
					setErrorMessage("iDigi Server Host Name must be specified");
					return false;
				}
			} else {
				// Reached only when neither radio button is selected.
				setErrorMessage("iDigi Server IP Address or Host Name required for remote configuration");
				return false;
			}
			
			// Check timeout if selected
			if (timeoutButton.getSelection()) {
				String timeoutString = timeoutText.getText().trim();
				// Check timeout field
				if (timeoutString.length() < 1) {
					setErrorMessage("iDigi timeout must be specified");
					return false;
				} else {
					// Check the timeout is correct
					try {
						// Any integer the field can hold passes, including 0; the value is only
						// parsed, not range-checked.
						Integer.parseInt(timeoutString);
					} catch (NumberFormatException e) {
						setErrorMessage("iDigi timeout is not valid");
						return false;
					}
				}
			}
			
			// Check user login field
			String loginString = loginText.getText();
			if (loginString == null || loginString.length() == 0) {
				setErrorMessage("iDigi Account login must be specified");
				return false;
			}
			
			// Check user password field
			String passwordString = passwordText.getText();
			if (passwordString == null || passwordString.length() == 0) {
				setErrorMessage("iDigi Account password must be specified");
				return false;
			}
			// Clears any earlier error and restores the normal page message.
			setErrorMessage(null);
			setMessage("iDigi Configuration");	
		return true;
	}
	
	protected void performDefaults() {
		// Initialize default values
		initDefaults();
		// Load default values
		loadPageValues();
		// Update page valid state
		setValid(checkState());
		super.performDefaults();
	}


	/**
	 * Method invoked on the OK button.
	 *  Applies the page values before finishing.
	 * 
	 * @return True if the OK request was performed correctly, false otherwise.
	 */
	public boolean performOk() {
		// Finish property page
		performApply();
		return super.performOk();
	}

	
	/**
	 * Applies current values into the corresponding fields in the workbench preferences.
	 */
	protected void performApply() {
		// Store selected preferences
		WorkbenchPlugin.getDefault().setIDigiIPSelectionPreference(ipButton.getSelection());
		// The IP is stored trimmed, the same value that validation used.
		WorkbenchPlugin.getDefault().setIDigiIPPreference(getIP());
		WorkbenchPlugin.getDefault().setIDigiLoginPreference(loginText.getText());
		WorkbenchPlugin.getDefault().setIDigiPasswordPreference(passwordText.getText());
		// Timeout
		WorkbenchPlugin.getDefault().setIDigiTimeoutSelectionPreference(timeoutButton.getSelection());
		WorkbenchPlugin.getDefault().setIDigiTimeoutPreference(timeoutText.getText());
		// Set the default host name
		String selection = iDigiServersCombo.getText();
		WorkbenchPlugin.getDefault().setIDigiHostNamePreference(selection);
		
		// Update the list of already used servers
		if (!hostList.contains(selection)) {
			hostList.add(selection);
			WorkbenchPlugin.getDefault().addIDigiServerToList(selection);
		}
		
		// Update servers in the combo
		StringBuffer serversString = new StringBuffer();
		for (String string : hostList) {
			serversString.append(string);
			serversString.append("**");
		}
		// Refreshes the combo so a newly added host shows up without reopening the page.
		iDigiServersCombo.setItems(hostList.toArray(new String[hostList.size()]));
	}
}
