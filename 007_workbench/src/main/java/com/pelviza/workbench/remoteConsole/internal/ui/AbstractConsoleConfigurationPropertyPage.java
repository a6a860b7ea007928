/*
 * Builds a property page for a remote console view: one two-column grid holding a
 * clear-before-connect checkbox, a digits-only line-limit field, a font chooser, background and
 * text color editors, and a capture-path group with prompt and always radio buttons.
 * createContents builds the controls, then asks the subclass through initSavedValues to fill the
 * protected value fields, copies them into the controls with loadPageValues and runs checkState.
 * Every edit listener re-runs checkState and passes the result to setValid, so the page's valid
 * flag and error message follow each change. Subclasses supply initSavedValues and initDefaults
 * and read the edited values back through the get methods.
 */
package com.pelviza.workbench.remoteConsole.internal.ui;

import com.pelviza.workbench.remoteConsole.RemoteConsolePlugin;
import com.pelviza.workbench.ui.AbstractDialogPropertyPage;

import java.io.File;

import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public abstract class AbstractConsoleConfigurationPropertyPage extends
		AbstractDialogPropertyPage {
	
	protected Button clearConsoleButton;
	
	protected Button alwaysDefCapturePathButton;
	
	protected Button promptforDefCapturePathButton;
	
	protected Text capturePathField;
	
	protected Button capturePathBrowseButton;
	
	protected Text numberLinesField;
	
	protected Label fontLabel;
		
	protected Button chooseFontButton;

	/**
	 * Bound to the plugin preference store under the shared background color key; the subclass's
	 * initSavedValues may overwrite the shown color with a per-view value through the color
	 * selector.
	 */
	protected ColorFieldEditor backgroundColorEditor;
	
	protected ColorFieldEditor foregroundColorEditor;
	
	/**
	 * Value fields filled by initSavedValues or initDefaults and copied into the controls by
	 * loadPageValues; the current edits are read back from the controls through the get methods,
	 * not from these fields.
	 */
	protected boolean clearConsole;
	
	protected String maxLines;
	
	protected boolean promptForCapturePath;
	
	protected String defaultCapturePath;
	
	/**
	 * Only element 0 is shown or replaced by the font dialog; null makes the label read Font:
	 * default.
	 */
	protected FontData[] fontData;
	
	public AbstractConsoleConfigurationPropertyPage(){
		super();
	}
	
	protected Control createContents(Composite parent) {
		// All groups go in this two-column grid; each group spans both columns, while the
		// line-limit label and field share one row.
		Composite composite = new Composite(parent, SWT.NONE);
		GridData data = new GridData(GridData.VERTICAL_ALIGN_FILL |
				GridData.HORIZONTAL_ALIGN_FILL);
		data.grabExcessHorizontalSpace = true;
		composite.setLayoutData(data);		
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);
		applyDialogFont(composite);
		
		/* add general console settings controls */
		addGeneralConsoleSettings(composite);
		
		/* add the font settings group */
		addFontSettingsGroup(composite);		
		
		addColorSettingsGroup(composite);
		
		addCaptureGroup(composite);
		
		// Must follow control creation: the subclass writes straight into the color editors'
		// selectors, and loadPageValues sets every control from the value fields, so calling
		// either earlier would meet null controls.
		initSavedValues();
		loadPageValues();
		// Sets the initial valid state and error message before the user edits anything, so a
		// saved limit below 10 shows its error at once.
		setValid(checkState());
		
		// Registers the console help context on the parent so the help key opens it for this page.
		RemoteConsolePlugin.getDefault().getWorkbench().getHelpSystem().setHelp(parent,
				"com.pelviza.workbench.remoteConsole.remote_console_pref");			
		
		return composite;
	}

	/* adds general console settings preference controls */
	protected void addGeneralConsoleSettings(Composite parent) {
		// Spans both columns so the checkbox takes its own row above the line-limit row.
		clearConsoleButton = createCheckButton(parent,
				"Always clear console before connect");
		GridData data = new GridData();
		data.horizontalSpan = 2;
		data.grabExcessHorizontalSpace = true;
		clearConsoleButton.setLayoutData(data);
		clearConsoleButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e){
					setValid(checkState());
				}
		});
		
		createLabel(parent, "Limit console output (# lines):");
		numberLinesField = createTextField(parent);
		// Rejects the whole insertion if any character is not a digit, so pasting 12a inserts
		// nothing rather than 12; deletions arrive with empty text and pass the loop unchanged.
		numberLinesField.addVerifyListener(new VerifyListener() {
			  public void verifyText(VerifyEvent e) {
				    /* only digits may be entered */
					  e.text = e.text.toUpperCase();
					  boolean doit = true;
					  for (int i = 0; i < e.text.length(); i++) {
						  if ("0123456789".indexOf(e.text.charAt(i)) == -1) {
							  doit = false;
							  break;
						  }
					  }
					  e.doit = doit;
				  }
				}
		);
		// Fires on every change, including setText from loadPageValues, so validation also follows
		// programmatic updates.
		numberLinesField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				setValid(checkState());
			}
		});
	}
	
	/* adds the font settings group */
	protected void addFontSettingsGroup(Composite parent) {
		/* font settings group */
		Group fontSettingsGroup = new Group(parent, SWT.NONE);
		fontSettingsGroup.setText("Font Settings");
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		fontSettingsGroup.setLayout(layout);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		data.grabExcessHorizontalSpace = true;	
		fontSettingsGroup.setLayoutData(data);
		
		/* font label */
		fontLabel = createLabel(fontSettingsGroup, "Courier New - regular - 10");		
		// Reuses the GridData that createLabel set so the label widens to fill the row beside the
		// button.
		data = (GridData) fontLabel.getLayoutData();
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		fontLabel.setLayoutData(data);
		
		/* choose font button */
	    chooseFontButton = createButton(fontSettingsGroup,
	    		"Choose Font ...");
	    chooseFontButton.addSelectionListener(new FontButtonListener());
	}
	
	/* adds the color settings group */
	protected void addColorSettingsGroup(Composite parent) {
		/* color settings group */
		Group colorSettingsGroup = new Group(parent, SWT.NONE);
		colorSettingsGroup.setText("Color Settings");
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		colorSettingsGroup.setLayout(layout);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		data.grabExcessHorizontalSpace = true;	
		colorSettingsGroup.setLayoutData(data);
		
		/* create background color entry */
		createLabel(colorSettingsGroup, "Console Background Color:");
		Composite backgroundPanel = new Composite(colorSettingsGroup, SWT.NONE);
		GridLayout colorBgLayout = new GridLayout();
		colorBgLayout.numColumns = 1;
		backgroundPanel.setLayout(colorBgLayout);
		backgroundPanel.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, true,
				false));
		// The empty label text leaves the caption to the separate label created just before,
		// placing the color button alone at the row's end.
		backgroundColorEditor = new ColorFieldEditor("remoteConsoleBackgroundColor",
				"",
				backgroundPanel);
		backgroundColorEditor.setPage(this);
		backgroundColorEditor.setPreferenceStore(RemoteConsolePlugin.getDefault().getPreferenceStore());
		
		/* create foreground color entry */
		createLabel(colorSettingsGroup, "Console Text Color:");
		Composite foregroundPanel = new Composite(colorSettingsGroup, SWT.NONE);
		GridLayout colorFgLayout = new GridLayout();
		colorFgLayout.numColumns = 1;
		foregroundPanel.setLayout(colorFgLayout);
		foregroundPanel.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, true,
				false));
		foregroundColorEditor = new ColorFieldEditor("remoteConsoleFontColor",
				"",
				foregroundPanel);
		foregroundColorEditor.setPage(this);
		foregroundColorEditor.setPreferenceStore(RemoteConsolePlugin.getDefault().getPreferenceStore());		
		
	}
	
	
	/**
	 * Three columns: the prompt radio spans the whole first row, and the second row holds the
	 * always radio, the path field and the browse button.
	 */
	protected void addCaptureGroup(Composite parent) {
		Group captureGroup = new Group(parent, SWT.NONE);
		captureGroup.setText("Use the default file path to capture remote data");
		captureGroup.setLayout(new GridLayout(3, false));
		captureGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		promptforDefCapturePathButton = createRadioButton(captureGroup,
				"Prompt for file path");
		promptforDefCapturePathButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		// Both radios share the same handler so switching either way updates enablement and
		// revalidation.
		promptforDefCapturePathButton.addSelectionListener(new SelectionListener() {			
			public void widgetSelected(SelectionEvent e) {
				updateCaptureGroup();
				setValid(checkState());
			}
			public void widgetDefaultSelected(SelectionEvent e) { }
		});
		
		alwaysDefCapturePathButton = createRadioButton(captureGroup,
				"Always use:");
		alwaysDefCapturePathButton.addSelectionListener(new SelectionListener() {			
			public void widgetSelected(SelectionEvent e) {
				updateCaptureGroup();
				setValid(checkState());
			}
			public void widgetDefaultSelected(SelectionEvent e) { }
		});
		capturePathField = createTextField(captureGroup);
		capturePathField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		capturePathField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				setValid(checkState());
			}
		});
		// The browse button writes the chosen file into capturePathField and then revalidates.
		capturePathBrowseButton = createFileBrowseButton(captureGroup,
				"Select a file",
				capturePathField);

	}
	
	/**
	 * Shows only the first FontData; the style must equal one of the listed values exactly,
	 * anything else shows regular. Example: name Courier New, style SWT.BOLD, height 10 gives
	 * Courier New-bold-10.
	 */
	protected void updateFontDisplay() {
		if (fontData == null) {
			fontLabel.setText("Font: default");
		}
		else {
			String style = "regular";
			if (fontData[0].getStyle() == SWT.BOLD)
				style = "bold";
			else if (fontData[0].getStyle() == SWT.ITALIC)
				style = "italic";
			else if (fontData[0].getStyle() == (SWT.BOLD | SWT.ITALIC))
				style = "bold italic";
			
			fontLabel.setText(fontData[0].getName() + '-' + style + '-' + fontData[0].getHeight());
		}
	}
	
	/**
	 * Enables the path field and browse button only while Always use is selected; selecting it
	 * also resets the field to defaultCapturePath, so a path typed earlier is replaced by the
	 * loaded value.
	 */
	protected void updateCaptureGroup() {
		capturePathField.setEnabled(alwaysDefCapturePathButton.getSelection());
		capturePathBrowseButton.setEnabled(alwaysDefCapturePathButton.getSelection());
		if (alwaysDefCapturePathButton.getSelection()) {
			capturePathField.setText(defaultCapturePath);
		}
	}
	
	/**
	 * Sets the default console font in the given preference store.
	 */
	public static void initializeFontDefaults(IPreferenceStore store) {		
		// Registers the default console font under the shared font key, taken from the plugin's
		// default font preference.
		PreferenceConverter.setDefault(store, "remoteConsoleFont",
				RemoteConsolePlugin.getDefault().getDefaultFontPreference());
	}
	
	/**
	 * Sets the default console colors in the given preference store.
	 */
	public static void initializeColorDefaults(IPreferenceStore store) {
		
		// Registers default colors under the same keys the two color editors are bound to.
		PreferenceConverter.setDefault(store, "remoteConsoleBackgroundColor",
				RemoteConsolePlugin.DEFAULT_BACKGROUND_COLOR);
		PreferenceConverter.setDefault(store, "remoteConsoleFontColor",
				RemoteConsolePlugin.DEFAULT_FONT_COLOR);
	}	
	
	/**
	 * Called by performDefaults before loadPageValues; must reset the value fields that
	 * loadPageValues copies into the controls.
	 */
	protected abstract void initDefaults();
	
		
	/**
	 * Called once from createContents after every control exists; must set clearConsole, maxLines,
	 * fontData, promptForCapturePath and defaultCapturePath, since loadPageValues reads them next.
	 */
	protected abstract void initSavedValues(); 
	
	/**
	 * Initializes states of the controls from the current page values.
	 */
	protected void loadPageValues() {
		// maxLines must not be null here, since it goes straight into setText.
		clearConsoleButton.setSelection(clearConsole);
		numberLinesField.setText(maxLines);		
		updateFontDisplay();
		// Both radios are set explicitly as complements, because setting one radio's selection in
		// code does not clear its sibling in SWT.
		alwaysDefCapturePathButton.setSelection(!promptForCapturePath);
		promptforDefCapturePathButton.setSelection(promptForCapturePath);
		if (!promptForCapturePath)
			capturePathField.setText(defaultCapturePath);
		updateCaptureGroup();
	}
	
	/**
	 * Initializes states of the color editors using default values 
	 * in the preference store.
	 */
	protected void loadDefaultValues() {
		// Resets only the color editors to the defaults registered by initializeColorDefaults; the
		// other value fields are untouched.
		backgroundColorEditor.loadDefault();
		foregroundColorEditor.loadDefault();		
	}
	
	protected boolean getClearConsole(){
		return clearConsoleButton.getSelection();
	}
	
	protected String getMaxLines(){
		// Trimmed, so surrounding spaces never reach parseInt in checkState.
		return numberLinesField.getText().trim();
	}
	
	protected boolean getPromptForCapturePath() {
		return promptforDefCapturePathButton.getSelection();
	}
	
	protected String getDefaultCapturePath(){
		return capturePathField.getText().trim();
	}
	
	/* validates the line limit and the capture path */
	public boolean checkState() {
		/* check numberLinesField */
		if (numberLinesField != null) {
			// Stops at the first failing rule, so only one error message shows; the null guards
			// let it run before the controls exist. The limit must parse as an int and be at least
			// 10: 9 fails, 10 passes, and 2147483648 makes parseInt throw and lands in the catch.
			if (getMaxLines() == null || getMaxLines().length() <= 0) {
				setErrorMessage("Limit console output must be an Integer between 10 and 2,147,483,647");
				setMessage(null);
				return false;
			}
			try {
				int num = Integer.parseInt(getMaxLines());			
				if (num < 10 || num > Integer.MAX_VALUE) {
					setErrorMessage("Limit console output must be an Integer between 10 and 2,147,483,647");
					setMessage(null);
					return false;
				}	
			}
			catch (NumberFormatException e) {
				setErrorMessage("Limit console output must be an Integer between 10 and 2,147,483,647");
				setMessage(null);
				return false;
			}
		}
		
		// Path rules apply only when Always use is selected; the path must name an existing file,
		// not a directory, and a relative path is resolved against the working directory, as the
		// absolute path in the message shows.
		if (alwaysDefCapturePathButton != null) {
			if (alwaysDefCapturePathButton.getSelection()) {
				if (getDefaultCapturePath().length() < 1) {
					setErrorMessage("Capture path must be specified");
					setMessage(null);
					return false;
				}
				File f = new File(getDefaultCapturePath());
				if (!f.exists()) {
					setErrorMessage("File " +
							f.getAbsolutePath() +
							" does not exist");
					setMessage(null);
					return false;
				}
				else if (f.isDirectory()) {
					setErrorMessage(f.getAbsolutePath() +
							" is a directory. A file path must be specified");
					setMessage(null);
					return false;
				}
			}
		}
		
		// Passing every rule clears any earlier error.
		setErrorMessage(null);
		return true;
	}
	
	protected void performDefaults() {
		// Resets the value fields first, then pushes them into the controls and revalidates before
		// the superclass handles its own defaults.
		initDefaults();
		loadPageValues();
		
		setValid(checkState());
		super.performDefaults();
	}

	public boolean performOk() {
		// Applies the page before returning the superclass result, so the edited values are stored
		// when the page closes with OK.
		performApply();
		return super.performOk();			
	}
	
	protected Button createButton(Composite parent, String label) {
	    Button button = new Button(parent, SWT.PUSH);
	    button.setText(label);
	    // Uses the dialog page's standard button sizing, which is why this helper is not static
	    // like the others.
	    setButtonLayoutData(button);
	    return button;
	}
	
	protected static Button createCheckButton(Composite parent, String label) {
		Button button = new Button(parent, SWT.CHECK | SWT.LEFT);
		button.setText(label);
		return button;
	}
	
	protected static Button createRadioButton(Composite parent, String label) {
		Button button = new Button(parent, SWT.RADIO | SWT.LEFT);
		button.setText(label);
		return button;
	}
	
	protected static Text createTextField(Composite parent) {
		Text text = new Text(parent, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
		// Width hint 200 sets the preferred width; the field still widens with its column.
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 200;
		data.grabExcessHorizontalSpace = true;
		text.setLayoutData(data);
		return text;
	}	
	
	protected static Combo createCombo(Composite parent, int style) {
		Combo combo = new Combo(parent, style);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 200;
		data.grabExcessHorizontalSpace = true;
		combo.setLayoutData(data);
		return combo;
	}
	
	protected static Label createLabel(Composite parent, String text) {
		Label label = new Label(parent, SWT.LEFT);
		label.setText(text);
		GridData data= new GridData();
		data.horizontalSpan = 1;
		data.horizontalAlignment = GridData.FILL;
		label.setLayoutData(data);
		return label;
	}
	
	protected Button createDirBrowseButton(Composite parent, String message, Text textField) {
		// The ampersand marks B as the button's mnemonic.
		Button button = createButton(parent, "&Browse ...");
		button.addSelectionListener(new DirectoryBrowseButtonListener(message, textField));
		return button;
	}
	
	protected Button createFileBrowseButton(Composite parent, String message, Text textField) {
		Button button = createButton(parent, "&Browse ...");
		button.addSelectionListener(new FileBrowseButtonListener(message, textField));
		return button;
	}	
	
	/* dialog that opens up when the Browse button is selected */
	protected class DirectoryBrowseButtonListener implements SelectionListener {
		private String message;
		private Text field;
		
		public DirectoryBrowseButtonListener(String message, Text field){
			this.message = message;
			this.field = field;
		}
		
		/**
		 * A null or empty result means the dialog was cancelled, so the field keeps its text, but
		 * validation still runs.
		 */
		public void widgetSelected(SelectionEvent e){
			DirectoryDialog dirDialog = new DirectoryDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
			dirDialog.setMessage(message);
			String path = dirDialog.open();
			if(path != null && path.length() != 0)
				field.setText(path);
			
			setValid(checkState());			
		}
		
		public void widgetDefaultSelected(SelectionEvent e){
			// do nothing
		}
	}
	
	protected class FileBrowseButtonListener implements SelectionListener {
		private String message;
		private Text field;
		
		public FileBrowseButtonListener(String message, Text field){
			this.message = message;
			this.field = field;
		}
		
		public void widgetSelected(SelectionEvent e){
			// Here message becomes the dialog title, whereas the directory listener shows it as
			// the dialog message.
			FileDialog fileDialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
			fileDialog.setText(message);
			String path = fileDialog.open();
			if(path != null && path.length() != 0)
				field.setText(path);
			
			setValid(checkState());	
		}
		
		public void widgetDefaultSelected(SelectionEvent e){
			// do nothing
		}
	}	

	protected class FontButtonListener implements SelectionListener {
		public FontButtonListener() {
			super();
		}
		public void widgetSelected(SelectionEvent e) {
			FontDialog fontDialog = new FontDialog(
					Display.getDefault().getActiveShell(),
					SWT.OPEN);
			// Preselects the current font; on cancel open returns null and fontData is kept,
			// otherwise it becomes a one-element array and the label is refreshed.
			if (fontData != null)
				fontDialog.setFontList(fontData);
			FontData data = fontDialog.open();			
			if (data != null) {
				fontData = new FontData[1];
				fontData[0] = data;
				updateFontDisplay();
			}
			
			setValid(checkState());	
		}
		public void widgetDefaultSelected(SelectionEvent e) {
			// do nothing
		}		
	}	

		
}
