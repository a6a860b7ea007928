package com.pelviza.workbench.ui.preferences;

import com.pelviza.workbench.WorkbenchPlugin;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * This class represents abstract class to add and handle property pages and
 * preferences pages in the Digi International Workbench.
 *
 */
public abstract class AbstractWorkbenchProperties extends PropertyPage {

	// Class
	/**
	 * This class represents a listener for buttons which change the text of the
	 *  text fields associated with the button.  The button has to be a 'browse' 
	 *  for function dialog.
	 *
	 */
	protected class BrowseButtonListener implements SelectionListener {
		// Private variables
		private String message;
		private Text field;
		
		/**
		 * Constructs an instance listener.
		 * 
		 * @param message Message for the dialog
		 * @param field Text field
		 */
		public BrowseButtonListener(String message, Text field) {
			this.message = message;
			this.field = field;
		}
		
		/* (non-JavaDoc)
		 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
		 */
		public void widgetDefaultSelected(SelectionEvent e) {
			// Do nothing
		}
		
		/* (non-JavaDoc)
		 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
		 */
		public void widgetSelected(SelectionEvent event) {
			// The dialog is parented to whatever shell is active when the button is pressed, so it
			// opens modal over the preference dialog.
			DirectoryDialog dialog = new DirectoryDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
			dialog.setMessage(message);
			// Seeding the filter path with the current field text makes the dialog open at the
			// directory already entered.
			dialog.setFilterPath(field.getText());
			String selectedFile = dialog.open();
			// open() returns null when the dialog is cancelled, so the field keeps its old value
			// on cancel or on an empty result.
			if (selectedFile != null && selectedFile.length() != 0) {
				// On Windows the stored path uses forward slashes, e.g. C:\work\sdk becomes
				// C:/work/sdk.
				if (WorkbenchPlugin.isWindows())
					field.setText(dialog.getFilterPath().replace('\\', '/'));
				else
					field.setText(selectedFile);
			}
			// Update page valid state
			setValid(checkState());
		}
	}
	
	
	/**
	 * This class represents a listener for buttons which change the text of the
	 *  text fields associated with the button.  The button has to be a 'browse' 
	 *  for function dialog.
	 *
	 */
	protected class BrowseFileButtonListener implements SelectionListener {
		
		// Private variables
		private String message;
		private Text field;
		
		/**
		 * Constructs an instance listener.
		 * 
		 * @param message Message for the dialog
		 * @param field Text field
		 */
		public BrowseFileButtonListener(String message, Text field) {
			this.message = message;
			this.field = field;
		}
		
		/* (non-JavaDoc)
		 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
		 */
		public void widgetDefaultSelected(SelectionEvent e) {
			// Do nothing
		}
		
		/* (non-JavaDoc)
		 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
		 */
		public void widgetSelected(SelectionEvent event) {
			// Same shape as the directory listener, but the field receives a full file path built
			// from the chosen directory and file name.
			FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
			dialog.setText(message);
			dialog.open();
			
			// The return value of open() is not used; a cancelled dialog leaves the file name
			// empty, so the field is left unchanged.
			String filename = dialog.getFileName();
			if ((filename != null) && (filename.length() != 0)) {
				String directory = dialog.getFilterPath(); 
				// The path is joined with the platform separator, e.g. directory /home/dev and
				// file app.bin give /home/dev/app.bin.
				field.setText(directory + File.separator + filename);
			}
		}
	}
	

	/**
	 * Initializes the page default values.
	 *
	 */
	protected abstract void initDefaults();

	/**
	 * Initializes the stored page values.
	 *
	 */
	protected abstract void initSavedValues();

	/**
	 * Loads the page values to the associated fields of the page.
	 */
	protected abstract void loadPageValues();

	/**
	 * Checks the state of the string fields of the page and returns whether 
	 *  the fields are valid or not.
	 *
	 * @return True if the states of all fields are valid. False otherwise. 
	 */
	public abstract boolean checkState();
	

	/**
	 * Performs special processing when this page's Restore Defaults button
	 *  has been pressed.
	 *
	 */
	protected void performDefaults() {
		// Initialize default values
		initDefaults();		
		// Load default values
		loadPageValues();
		// Update page valid state
		setValid(checkState());
		// Order matters: defaults are copied into the fields, pushed into the widgets, and only
		// then validated, because checkState reads the widgets.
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
		// Values are stored before the base class closes the page, so OK always saves the current
		// widget values.
		return super.performOk();
	}
	
	/**
	 * Creates an empty space.
	 * 
	 * @param composite Parent composite
	 */
	protected static void createSpace(Composite composite) {
		// Fills a single grid column.
		createSpace(composite, 1);
	}

	/**
	 * Creates an empty space.
	 * 
	 * @param composite Parent composite
	 * @param totalSpans Total horizontal spans of this space
	 */
	protected static void createSpace(Composite composite, int totalSpans) {
		// An empty label takes up grid cells, which keeps the controls that follow aligned in
		// their columns.
		Label label = new Label(composite, SWT.LEFT);
		GridData gridData = new GridData();
		gridData = new GridData();
		// Spans the given number of columns, e.g. 2 fills a whole row of a two-column grid.
		gridData.horizontalSpan = totalSpans;
		gridData.horizontalAlignment = GridData.BEGINNING;
		gridData.grabExcessHorizontalSpace = false;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.grabExcessVerticalSpace = false;
		label.setLayoutData(gridData);
	}
	
	/**
	 * Method to create a button.
	 * 
	 * @param composite Parent composite
	 * @param text Text of the button
	 * @return Instance of the button
	 */
	protected Button createButton(Composite composite, String text) {
		Button button = new Button(composite, SWT.PUSH);
		button.setText(text);
		// Add the button to the form
		setButtonLayoutData(button);
		return button;
	}

	/**
	 * Creates a browse button on the given composite.
	 * 
	 * @param composite Parent composite
	 * @param message Dialog message
	 * @param textField Associated text field
	 * @return Instance of the button
	 */
	protected Button createBrowseButton(Composite composite, String message, Text textField) {
		// The ampersand makes B the mnemonic key of the button.
		Button browseButton = createButton(composite, "&Browse ..."); //$NON-NLS-1$
		browseButton.addSelectionListener(new BrowseButtonListener(message, textField));
		// Add the button to the form
		setButtonLayoutData(browseButton);
		return browseButton;
	}
	
	/**
	 * Creates a browse a file button on the given composite.
	 * 
	 * @param composite Parent composite
	 * @param message Dialog message
	 * @param textField Associated text field
	 * @return Instance of the button
	 */
	protected Button createFileBrowseButton(Composite composite, String message, Text textField) {
		Button browseButton = createButton(composite, "&Browse ..."); //$NON-NLS-1$
		browseButton.addSelectionListener(new BrowseFileButtonListener(message, textField));
		// Add the button to the form
		setButtonLayoutData(browseButton);
		return browseButton;
	}
	
	/**
	 * Method to create a check box button.
	 * 
	 * @param composite Parent composite
	 * @param text Text next to the button
	 * @return Instance of the button
	 */
	protected static Button createCheckButton(Composite composite, String text) {
		Button checkButton = new Button(composite, SWT.CHECK | SWT.LEFT);
		checkButton.setText(text);
		return checkButton;
	}

	/**
	 * Method to create a radio button.
	 * 
	 * @param composite Parent composite
	 * @param text Text next to the button
	 * @return Instance of the button
	 */
	protected static Button createRadioButton(Composite composite, String text) {
		Button radioButton = new Button(composite, SWT.RADIO | SWT.LEFT);
		radioButton.setText(text);
		return radioButton;
	}
	
	/**
	 * Method to create a combo box.
	 * 
	 * @param composite Parent composite
	 * @param style Style of the combo
	 * @return Instance of the combo
	 */
	protected static Combo createCombo(Composite composite, int style) {
		Combo combo = new Combo(composite, style);
		// Fills the column horizontally, with a preferred width of 200 pixels.
		GridData gridData2 = new GridData(GridData.FILL_HORIZONTAL);
		gridData2.widthHint = 200;
		gridData2.grabExcessHorizontalSpace = true;
		combo.setLayoutData(gridData2);
		return combo;
	}
	
	/**
	 * Creates a single line text field on the given composite.
	 * 
	 * @param composite Parent composite
	 * @return Instance of the text field
	 */
	protected static Text createTextField(Composite composite) {
		// The default style is a single-line, left-aligned field with a border.
		return createTextField(composite, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
	}

	/**
	 * Creates a text field on the given composite.
	 * 
	 * @param composite Parent composite
	 * @param style Text field style
	 * @return Instance of the text field
	 */
	protected static Text createTextField(Composite composite, int style) {
		Text textField = null;
		textField = new Text(composite, style);
		GridData gridData2 = new GridData(GridData.FILL_HORIZONTAL);
		gridData2.widthHint = 200;
		gridData2.grabExcessHorizontalSpace = true;
		textField.setLayoutData(gridData2);
		return textField;
	}
	
	/**
	 * Method to create a label.
	 * 
	 * @param composite Parent composite
	 * @param text Text of the label
	 * @return Instance of the label
	 */
	protected static Label createLabel(Composite composite, String text) {
		Label label = new Label(composite, SWT.LEFT);
		label.setText(text);
		GridData gridData = new GridData();
		// The label takes one column and fills its cell horizontally.
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.FILL;
		label.setLayoutData(gridData);
		return label;
	}

}
