/*
 * Builds a preference page for the status bar: a table with Show and Alert flags for each
 * contributed action, a spinner for the event check interval in minutes, and proxy settings with
 * optional authentication. Values travel from the plug-in preference store into fields
 * (initSavedValues or initDefaults), from the fields into the widgets (loadPageValues), and from
 * the widgets back to the store in performApply, which then rebuilds the bar. Every widget
 * listener calls validatePage. It runs checkState first and then the proxy field checks, which
 * keeps the page's valid state and error message in step with the input. Hidden and silenced
 * actions are saved as strings of their ids, each id prefixed with "@@".
 */
package com.pelviza.support.digibar.ui.preferences;

import com.pelviza.support.digibar.digiBarPlugin;
import com.pelviza.support.ui.bar.AlertsBar;
import com.pelviza.workbench.ui.preferences.AbstractWorkbenchProperties;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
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
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents a preference page that is contributed to the
 * Preferences dialog.
 * <p>
 * This page is used to modify preferences only. They are stored in the
 * preference store that belongs to the main plug-in class. That way,
 * preferences can be accessed directly via the preference store.
 */

public class DigiBarPage extends AbstractWorkbenchProperties 
	implements IWorkbenchPreferencePage {
	
	/**
	 * Bounds of the check interval in minutes, used by both the spinner limits and the error text
	 * in checkState.
	 */
	private static final int MIN_NUMBER_MIN = 5;
	private static final int MAX_NUMBER_MIN = 999;
	
	protected String notShow;
	/**
	 * Same format, for actions whose alerts are turned off.
	 */
	protected String notAlerts;
	
	protected AlertsBar digibar;
	protected Spinner minutesField;
	/**
	 * Check interval in minutes. checkState copies it from the spinner on each successful check,
	 * and performApply saves it.
	 */
	protected int minutes;
	
	protected Table table;
	protected TableEditor editor;
	/**
	 * One entry per DigiBarAction configuration element, each tied to its table row.
	 * loadPageValues and performApply walk it in order.
	 */
	private ArrayList<preferenceElement> elements = new ArrayList<preferenceElement>();	
	
	private Button hasProxy;
	private Button needAuth;
	private Text proxyServer;
	private Text proxyUser;
	private Text proxyPass;
	private Text proxyPort;
	private Label proxyServerLabel;
	private Label proxyPortLabel;
	private Label proxyUserLabel;
	private Label proxyPassLabel;
	private boolean has_proxy;
	private boolean proxy_need_auth;
	/**
	 * Mirrors the last result of validatePage, while setValid carries the state that the dialog
	 * uses.
	 */
	private boolean valid = false;
	private String proxy_server;
	private String proxy_user;
	private String proxy_pass;
	private String proxy_port;

	/**
	 * This method checks that modifications is allowed
	 */	
   	public boolean checkState() {
   		
   		// validateLimits parses the text, so the short-circuit order matters. validateMinutes must
   		// first confirm one to three digits, or parseInt would throw on empty or non-numeric text.
   		// Both failures show the same range message.
   		if (!validateMinutes() || !validateLimits()) {
   			setErrorMessage("The number of minutes should be between "
   					+ MIN_NUMBER_MIN + " and " + MAX_NUMBER_MIN);
   			return false;
   		} else {
   			// Only a validated value reaches minutes, so a rejected entry leaves the previous
   			// value in place.
   			minutes = Integer.valueOf(minutesField.getText());
	        setErrorMessage(null);
	        return true;
   		}
        
	}
	private boolean validateMinutes() {
		if (!minutesField.getText().equals("")) {
			// Accepts one to three ASCII digits only. A sign, a space or a fourth digit fails,
			// e.g. "-5" or "1000".
			Pattern pattern = Pattern.compile("\\d{1,3}");
			Matcher matcher = pattern.matcher(minutesField.getText());
			
			return matcher.matches();
		} else {
			return false;
		}
	}
	private boolean validateLimits() {
		// Inclusive range check: 4 fails, while 5 and 999 pass.
		if (Integer.parseInt(minutesField.getText()) <= MAX_NUMBER_MIN 
				&& Integer.parseInt(minutesField.getText()) >= MIN_NUMBER_MIN)
			return true;
		else 
			return false;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * This implementation obtains the default values for page and stores it to
	 * certain variables.
	 * 
	 */
	@Override
	protected void initDefaults() {
		// Loads the store defaults into the same fields that initSavedValues fills, so
		// loadPageValues can show either set.
		IPreferenceStore store = digiBarPlugin.getDefault().getPreferenceStore();

		this.notShow = store.getDefaultString("iconsPreference");
		this.notAlerts = store.getDefaultString("alertsPreference");
		this.minutes = store.getDefaultInt("chekTimePreference");
		
		this.has_proxy = digiBarPlugin.getDefault().
		getPreferenceStore().getDefaultBoolean("hasProxyPreference");
		this.proxy_server = digiBarPlugin.getDefault().
		getPreferenceStore().getDefaultString("proxyServerPreference");
		this.proxy_port = digiBarPlugin.getDefault().
		getPreferenceStore().getDefaultString("proxyPortPreference");
		this.proxy_user = digiBarPlugin.getDefault().
		getPreferenceStore().getDefaultString("proxyUserPreference");
		this.proxy_pass = digiBarPlugin.getDefault().
		getPreferenceStore().getDefaultString("proxyPassPreference");
		this.proxy_need_auth = digiBarPlugin.getDefault().
		getPreferenceStore().getDefaultBoolean("proxyNeedAuthPreference");
		
	}	
	
	/**
	 * {@inheritDoc}
	 * 
	 * This implementation obtains the saved values for page and stores it to
	 * certain variables.
	 * 
	 */	
	@Override
	protected void initSavedValues() {
		// Same keys as initDefaults, but reads the current values instead of the defaults.
		IPreferenceStore store = digiBarPlugin.getDefault().getPreferenceStore();
		
		this.notShow = store.getString("iconsPreference");
		this.notAlerts = store.getString("alertsPreference");
		this.minutes = store.getInt("chekTimePreference");
		
		
		this.proxy_need_auth = digiBarPlugin.getDefault().
		getPreferenceStore().getBoolean("proxyNeedAuthPreference");
		this.proxy_server = digiBarPlugin.getDefault().
		getPreferenceStore().getString("proxyServerPreference");
		this.proxy_user = digiBarPlugin.getDefault().
		getPreferenceStore().getString("proxyUserPreference");
		this.proxy_pass = digiBarPlugin.getDefault().
		getPreferenceStore().getString("proxyPassPreference");
		this.proxy_port = digiBarPlugin.getDefault().
		getPreferenceStore().getString("proxyPortPreference");
		this.has_proxy = digiBarPlugin.getDefault().
		getPreferenceStore().getBoolean("hasProxyPreference");
	}	
	
	/**
	 * {@inheritDoc}
	 * 
	 * This implementation fills visuals elements that is created for page with
	 * the values.
	 * 
	 */	
	@Override
	protected void loadPageValues() {
		
		// An action's box is ticked when its id does not occur in the hidden or silenced string,
		// so empty strings tick every box.
		for (int i = 0; i < elements.size(); i++) {
			elements.get(i).setShowButton(notShow.indexOf(elements.get(i).getId()) == -1);
			elements.get(i).setAlertsButton(notAlerts.indexOf(elements.get(i).getId()) == -1);
		}
		
		minutesField.setSelection(minutes);
		proxyServer.setText(proxy_server);
		proxyUser.setText(proxy_user);
		proxyPass.setText(proxy_pass);
		proxyPort.setText(proxy_port);
		
		//Proxy settings
		if (has_proxy) {
			// With a proxy, host, port and the auth box are enabled. User and password are left to
			// the auth block below.
			hasProxy.setSelection(true);
			proxyServerLabel.setEnabled(true);
			proxyServer.setEnabled(true);
			proxyPortLabel.setEnabled(true);
			proxyPort.setEnabled(true);
			needAuth.setEnabled(true);
		} else {
			// Without a proxy, every proxy widget is disabled, whatever the auth flag says.
			hasProxy.setSelection(false);
			proxyServerLabel.setEnabled(false);
			proxyServer.setEnabled(false);
			proxyPortLabel.setEnabled(false);
			proxyPort.setEnabled(false);
			proxyUserLabel.setEnabled(false);
			proxyUser.setEnabled(false);
			proxyPassLabel.setEnabled(false);
			proxyPass.setEnabled(false);
			needAuth.setEnabled(false);
		}
		if (proxy_need_auth) {
			// The auth box keeps its saved tick even when no proxy is used. User and password are
			// enabled only when both flags are set.
			needAuth.setSelection(true);
			if (has_proxy) {
				proxyUserLabel.setEnabled(true);
				proxyUser.setEnabled(true);
				proxyPassLabel.setEnabled(true);
				proxyPass.setEnabled(true);
			}
		} else {
			needAuth.setSelection(false);
		}
		
	}	
	
	/**
	 * {@inheritDoc}
	 * 
	 * This implementation stores page's values to IPreferenceStore and
	 * recreates visual elements that is placed on top-bar.
	 * 
	 */	
	@Override
	protected void performApply() {	
		// Both strings are rebuilt from the checkboxes. For example, ids a, b and c with b hidden
		// and c silenced give notShow "@@b" and notAlerts "@@c".
		this.notShow = "";
		this.notAlerts = "";
		
		for(int i = 0; i < elements.size(); i++)	{
			if(elements.get(i).getShow() == false) {
				this.notShow += "@@" + elements.get(i).getId();
			}
			if(elements.get(i).getAlerts() == false) {
				this.notAlerts += "@@" + elements.get(i).getId();
			}
		}	
		
		IPreferenceStore store = digiBarPlugin.getDefault().getPreferenceStore();
		
		store.setValue("iconsPreference", this.notShow);
		store.setValue("alertsPreference", this.notAlerts);	
		
		// Saves the value last accepted by checkState.
		store.setValue("chekTimePreference", this.minutes);
		
		//Let active section changes in case the section is removed
		if(digiBarPlugin.getDefault().getActiveSection() != null){
			// If the active section's id appears among the hidden ids, the active section is
			// cleared so that it does not name a hidden section.
			if (this.notShow.indexOf(digiBarPlugin.getDefault().getActiveSection()) != -1)
				digiBarPlugin.getDefault().setActiveSection(null);
		}
		
		
		if(hasProxy.getSelection()){
			store.setValue("hasProxyPreference", true);
		}
		else{
			store.setValue("hasProxyPreference", false);	
		}	
		if(needAuth.getSelection()){
			store.setValue("proxyNeedAuthPreference", true);
		}
		else{
			store.setValue("proxyNeedAuthPreference", false);	
		}
		//Store Proxy Settings
		store.setValue("proxyServerPreference", proxyServer.getText().trim());
		// Like the host above, each proxy text is trimmed and saved whatever the checkboxes show,
		// so values in disabled fields are kept for later.
		store.setValue("proxyPortPreference", proxyPort.getText().trim());	
		store.setValue("proxyUserPreference", proxyUser.getText().trim());	
		store.setValue("proxyPassPreference", proxyPass.getText().trim());
		
		// The bar is rebuilt only after every value above has been stored.
		digiBarPlugin.getDefault().createIdigiBar();
		
	}	
	/**
	 * Creates visual elements of page contains checkBox list for section
	 * visibility and spinner for check time settings
	 */
	protected Control createContents(Composite parent) {
		final Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setLayout(new GridLayout(1, false));
		
		//UI elements for Icons settings Group
		final Group iconsSettingsGroup = new Group(composite, SWT.NONE);
		iconsSettingsGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		iconsSettingsGroup.setLayout(new GridLayout(1, false));
		iconsSettingsGroup.setText("Status Bar Settings");
		
		createTable(iconsSettingsGroup);
		
		//UI elements for check time settings group
		final Group timeSettingsGroup = new Group(composite, SWT.NONE);
		timeSettingsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		timeSettingsGroup.setLayout(new GridLayout(3, false));
		timeSettingsGroup.setText("Check Time Settings");
		
		createLabel(timeSettingsGroup, "Check new events every");		
		
		// The spinner bounds match MIN_NUMBER_MIN and MAX_NUMBER_MIN, and the 3-character limit
		// matches the three-digit pattern in validateMinutes.
		minutesField = new Spinner(timeSettingsGroup, SWT.BORDER);
		minutesField.setMinimum(MIN_NUMBER_MIN);
		minutesField.setMaximum(MAX_NUMBER_MIN);
		minutesField.setIncrement(1);
		minutesField.setPageIncrement(10);
		minutesField.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		minutesField.setTextLimit(3);
		
		minutesField.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
                // Each edit revalidates the whole page, which also refreshes minutes through
                // checkState.
                validatePage();
            }
		});   
		
		Label phrase2Label = createLabel(timeSettingsGroup, "minutes.");
        phrase2Label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1));
        
        
        // Proxy group
        
        final Group proxy = new Group(composite, SWT.NONE);
		proxy.setText("Proxy Settings");
		proxy.setLayout(new GridLayout(4, false));
		proxy.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		
		hasProxy = new Button(proxy, SWT.CHECK);
		hasProxy.setText("I use proxy to connect to internet.");
		hasProxy.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) { 
				// Turning the proxy on enables host, port and the auth box, and enables user and
				// password only if auth is already ticked. Turning it off disables all of them but
				// keeps their text.
				if(hasProxy.getSelection()){
					proxyServerLabel.setEnabled(true);
					proxyServer.setEnabled(true);
					proxyPortLabel.setEnabled(true);
					proxyPort.setEnabled(true);
					needAuth.setEnabled(true);
					if (needAuth.getSelection()) {
						proxyUserLabel.setEnabled(true);
						proxyUser.setEnabled(true);
						proxyPassLabel.setEnabled(true);
						proxyPass.setEnabled(true);
					}
				} else {
					proxyServerLabel.setEnabled(false);
					proxyServer.setEnabled(false);
					proxyPortLabel.setEnabled(false);
					proxyPort.setEnabled(false);
					needAuth.setEnabled(false);
					proxyUserLabel.setEnabled(false);
					proxyUser.setEnabled(false);
					proxyPassLabel.setEnabled(false);
					proxyPass.setEnabled(false);
				}
				 validatePage();
			}
		});
		hasProxy.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));	
		
		// Proxy widgets start disabled, and loadPageValues enables them from the saved flags.
		proxyServerLabel = new Label(proxy, SWT.NONE);
		proxyServerLabel.setText("Host: ");
		proxyServerLabel.setEnabled(false);
		
		proxyServer = new Text(proxy, SWT.BORDER);
		proxyServer.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validatePage();
			}
		});
		proxyServer.setEnabled(false);
		proxyServer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		proxyPortLabel = new Label(proxy, SWT.RIGHT);
		proxyPortLabel.setText("Port: ");
		proxyPortLabel.setEnabled(false);
		proxyPortLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		
		proxyPort = new Text(proxy, SWT.BORDER);
		proxyPort.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validatePage();
			}
		});
		// Port is free text of up to 6 characters, and validatePage only checks that it is not
		// empty.
		proxyPort.setTextLimit(6);
		proxyPort.setEnabled(false);
		proxyPort.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));	
		
		needAuth = new Button(proxy, SWT.CHECK);
		needAuth.setText("My proxy requires authentication");
		needAuth.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) { 
				// Reachable only while hasProxy is ticked, because needAuth is disabled otherwise.
				if (needAuth.getSelection()) {
					proxyUserLabel.setEnabled(true);
					proxyUser.setEnabled(true);
					proxyPassLabel.setEnabled(true);
					proxyPass.setEnabled(true);
				} else {
					proxyUserLabel.setEnabled(false);
					proxyUser.setEnabled(false);
					proxyPassLabel.setEnabled(false);
					proxyPass.setEnabled(false);
				}
				validatePage();
			}
		});
		needAuth.setEnabled(false);
		needAuth.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));	
		
		proxyUserLabel = new Label(proxy, SWT.NONE);
		proxyUserLabel.setText("User: ");
		proxyUserLabel.setEnabled(false);
		
		proxyUser = new Text(proxy, SWT.BORDER);
		proxyUser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		proxyUser.setEnabled(false);
		proxyUser.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validatePage();
			}
		});
		
		proxyPassLabel = new Label(proxy, SWT.NONE);
		proxyPassLabel.setText("Password: ");
		proxyPassLabel.setEnabled(false);
		
		// SWT.PASSWORD masks the typed characters.
		proxyPass = new Text(proxy, SWT.BORDER | SWT.PASSWORD);
		proxyPass.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		proxyPass.setEnabled(false);
		proxyPass.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validatePage();
			}
		});
        
        // End of Proxy group
		
		initSavedValues();
		// Order matters: the widgets must exist before loadPageValues writes into them, and
		// checkState needs the spinner filled. setValid here uses only checkState, so the proxy
		// fields are not checked until an edit triggers validatePage.
		loadPageValues();
		setValid(checkState());	
		
		// Links the page to a help context id.
		digiBarPlugin.getDefault().getWorkbench().getHelpSystem().setHelp(parent, "com.pelviza.support.digiBar.notification_center_preferences");
				
		return composite;
	}
	
	@Override
	public void init(IWorkbench workbench) {
		// Gives the base page the plug-in's preference store.
		setPreferenceStore(digiBarPlugin.getDefault().getPreferenceStore());		
	}
	
	/**
	 * Creates table for icons(sections) visibility settings
	 * 
	 * @param parent Composite to place table on
	 */
	private void createTable(Composite parent) {
		
		// One row per contributed action. The columns are the plug-in name, Show and Alert.
		table = new Table(parent, SWT.MULTI | SWT.BORDER);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));	  
		
        //table headers
		TableColumn column = new TableColumn(table, SWT.NULL);
		column.setWidth(200);
        column.setText("Plug-in");	     
        
		column = new TableColumn(table, SWT.NULL);
        column.setWidth(90);
        column.setText("Show");
        column.setAlignment(SWT.CENTER);
	     
		column = new TableColumn(table, SWT.NULL);
        column.setWidth(90);
        column.setText("Alert");
        column.setAlignment(SWT.CENTER);
        
        //Getting the Extension Points in order to add the icons
		IExtensionPoint point = Platform.getExtensionRegistry()
		.getExtensionPoint("com.pelviza.support.digiBar", "DigiBar");

		IConfigurationElement[] infos = point.getConfigurationElements();
		String infoName = "";
		
		//Create a data for each of the different icons
		for (int y = 0; y < infos.length; y++) {
			// One row is added for each configuration element, whatever its name, so items[i]
			// lines up with infos[i] in the loop below.
			new TableItem(table, SWT.NULL);
		}
		
		TableItem[] items = table.getItems();
		//Create a preferenceElement for each icon to display in the page
		for (int i = 0; i < infos.length; i++) {
			IConfigurationElement info = infos[i];
			infoName = info.getName();
			// Only DigiBarAction elements get a preferenceElement and take part in loading and
			// saving.
			if (infoName.equals("DigiBarAction")) {								
				preferenceElement element = new preferenceElement(table, items[i], info);
				elements.add(element);
			}
		}
	}
	
	/**
	 * Checks run in order and stop at the first failure, showing one message: first the interval
	 * range, then host and port if a proxy is used, then user and password if authentication is
	 * also ticked.
	 */
	private void validatePage()  {
		
		if (!checkState()) {
			valid = false;
			setValid(false);
			return;
		}
		if (hasProxy.getSelection()){
			// Empty proxy fields are not allowed
			if (proxyServer.getText().equals("")) {
				setErrorMessage("Please enter the proxy host name");
				valid = false;
				setValid(false);
				return;
			}
			if (proxyPort.getText().equals("")) {
				setErrorMessage("Please enter the proxy port");
				valid = false;
				setValid(false);
				return;
			}
			if (needAuth.getSelection()){
				if (proxyUser.getText().equals("")) {
					setErrorMessage("Please enter the proxy login user");
					valid = false;
					setValid(false);
					return;
				}
				if (proxyPass.getText().equals("")) {
					setErrorMessage("Please enter the proxy login password");
					valid = false;
					setValid(false);
					return;
				}
			}
		}
		// Clears any earlier message only once all checks pass.
		setErrorMessage(null);
		setValid(true);
		valid = true;
	}
	
}
