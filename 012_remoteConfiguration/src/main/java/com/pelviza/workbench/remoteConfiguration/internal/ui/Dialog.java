package com.pelviza.workbench.remoteConfiguration.internal.ui;

import com.pelviza.workbench.remoteConfiguration.RemoteConfigurationPlugin;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.actions.ActionFactory;

public abstract class Dialog extends TitleAreaDialog {

	/* Dialog geometry keys */
	public static final String DIALOG_ORIGIN_X = "com.pelviza.workbench.remoteConfiguration.DIALOG_ORIGIN_X"; //$NON-NLS-1$

	public static final String DIALOG_ORIGIN_Y = "com.pelviza.workbench.remoteConfiguration.DIALOG_ORIGIN_Y"; //$NON-NLS-1$

	public static final String DIALOG_WIDTH = "com.pelviza.workbench.remoteConfiguration.DIALOG_WIDTH"; //$NON-NLS-1$

	public static final String DIALOG_HEIGHT = "com.pelviza.workbench.remoteConfiguration.DIALOG_HEIGHT"; //$NON-NLS-1$

	public static final String DIALOG_SASH_WEIGHTS_1 = "com.pelviza.workbench.remoteConfiguration.DIALOG_SASH_WEIGHTS_1"; //$NON-NLS-1$

	public static final String DIALOG_SASH_WEIGHTS_2 = "com.pelviza.workbench.remoteConfiguration.DIALOG_SASH_WEIGHTS_2"; //$NON-NLS-1$

	public static final String DIALOG_EXPANDED_NODES = "com.pelviza.workbench.remoteConfiguration.EXPANDED_NODES"; //$NON-NLS-1$

	/* Constant String values */
	public static final String EMPTY_STRING = ""; //$NON-NLS-1$

	public static final String DELIMITER = ", "; //$NON-NLS-1$

	/**
	 * The default initial size of the dialog, used when no size has been persisted. The default value is: 800 x 640
	 */
	protected static final Point DEFAULT_INITIAL_DIALOG_SIZE = new Point(800, 640);

	public static final String COPY_ACTION = ActionFactory.COPY.getId();

	public static final String CUT_ACTION = ActionFactory.CUT.getId();

	public static final String DOUBLE_CLICK_ACTION = "Double_Click_ActionId"; //$NON-NLS-1$

	public static final String FIND_ACTION = ActionFactory.FIND.getId();

	public static final String PASTE_ACTION = ActionFactory.PASTE.getId();

	public static final String REMOVE_ACTION = "Remove_ActionId"; //$NON-NLS-1$

	public static final String SELECT_ALL_ACTION = ActionFactory.SELECT_ALL.getId();

	private String shellTitle;

	public int dialogWidth;

	public int dialogHeight;


	/**
	 * Creates a new dialog.
	 * 
	 * @param parentShell parent shell for this dialog.
	 * @param shellTitle the shell title.
	 */
	public Dialog(Shell parentShell, String shellTitle) {
		super(parentShell);
		this.shellTitle = shellTitle;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(shellTitle);
	}

	/**
	 * Enables, or disables button of ID {@code buttonId}.
	 * 
	 * @param buttonId the ID of the button to modify.
	 * @param enable whether set it enabled or disabled.
	 */
	protected void enableButton(int buttonId, boolean enable) {
		// getButton returns null for an unknown id or before the button bar exists. Call this only
		// with ids of created buttons, after createContents.
		getButton(buttonId).setEnabled(enable);
	}

	@Override
	protected Control createContents(Composite parent) {
		// The superclass builds the dialog area and the button bar first. That way
		// initializeContent can already reach the buttons, for example through enableButton.
		Control result = super.createContents(parent);
		initializeContent();
		return result;
	}

	/**
	 * Initializes the content for this dialog.
	 */
	protected abstract void initializeContent();

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogComp = (Composite)super.createDialogArea(parent);
		// Subclass content is added before the separator, so the separator always sits below it.
		// The dialog font is applied last so that it also reaches the subclass widgets.
		addContent(dialogComp);
		Label separator = new Label(dialogComp, SWT.HORIZONTAL|SWT.SEPARATOR);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		separator.setLayoutData(gd);
		dialogComp.layout(true);
		applyDialogFont(dialogComp);
		return dialogComp;
	}

	/**
	 * Adds all the data to the dialog. Leave it blank to use the default TitleAreaDialog area.
	 * 
	 * @param dialogComp the composite that contains the title and all the content.
	 */
	protected abstract void addContent(Composite dialogComp);

	@Override
	protected Point getInitialLocation(Point initialSize) {
		IDialogSettings settings = getDialogSettings();
		try {
			// getInt throws NumberFormatException when a key has never been stored, so both
			// coordinates must be present. If either is missing, the superclass computes the
			// location instead.
			int x = settings.getInt(DIALOG_ORIGIN_X);
			int y = settings.getInt(DIALOG_ORIGIN_Y);
			return new Point(x, y);
		} catch (NumberFormatException exception) {
			return super.getInitialLocation(initialSize);
		}
	}

	@Override
	protected Point getInitialSize() {
		IDialogSettings settings = getDialogSettings();
		Point defaultLocation = null;
		try {
			// Stored sizes are used exactly as saved. The 800 x 640 default applies only when
			// width or height has never been written.
			int x = settings.getInt(DIALOG_WIDTH);
			int y = settings.getInt(DIALOG_HEIGHT);
			defaultLocation = new Point(x, y);
		} catch (NumberFormatException exception) {
			defaultLocation = DEFAULT_INITIAL_DIALOG_SIZE;
		}
		return defaultLocation;
	}

	/**
	 * Returns the dialog settings object used to maintain state between instances of this dialog.
	 * 
	 * @return the dialog settings to be used
	 */
	protected IDialogSettings getDialogSettings() {
		IDialogSettings settings = RemoteConfigurationPlugin.getDefault().getDialogSettings();
		// The section is created on first use, so later reads and puts never receive null.
		// Subclasses that override the section name keep their own geometry apart from other
		// dialogs.
		IDialogSettings section = settings.getSection(getDialogSettingsSectionName());
		if (section == null)
			section = settings.addNewSection(getDialogSettingsSectionName());
		return section;
	}

	/**
	 * Returns the name of the section that this dialog
	 * should use in the dialog settings.The default implementation
	 * of this method returns
	 * <code>"com.pelviza.workbench.remoteConfiguration.REMOTE_CONFIGURATIONS_DIALOG_SECTION"</code>.
	 * Subclasses may override.
	 * 
	 * @return the dialog settings section name
	 */
	protected String getDialogSettingsSectionName() {
		return "com.pelviza.workbench.remoteConfiguration.REMOTE_CONFIGURATIONS_DIALOG_SECTION"; //$NON-NLS-1$
	}

	/**
	 * Persists the current geometry of the shell.
	 */
	protected void persistShellGeometry() {
		// This must run while the shell still exists, for example before close. All four keys are
		// written together so the next open finds both the location pair and the size pair.
		Point shellLocation = getShell().getLocation();
		Point shellSize = getShell().getSize();
		IDialogSettings settings = getDialogSettings();
		settings.put(DIALOG_ORIGIN_X, shellLocation.x);
		settings.put(DIALOG_ORIGIN_Y, shellLocation.y);
		settings.put(DIALOG_WIDTH, shellSize.x);
		settings.put(DIALOG_HEIGHT, shellSize.y);
	}

	/**
	 * Create a label that is a vertical Filler
	 * @param parent
	 */
	protected static void createSpace(Composite parent)
	{
		// An empty label fills one grid cell, shifting the following widgets by one column.
		Label vfiller = new Label(parent, SWT.LEFT);
		GridData gridData = new GridData();
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.BEGINNING;
		gridData.grabExcessHorizontalSpace = false;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.grabExcessVerticalSpace = false;
		vfiller.setLayoutData(gridData);		
	}

	/**
	 * Creates a button of the appropriate size.
	 * 
	 * @param parent parent container for this button.
	 * @param label the label of the button.
	 * @return the button created.
	 */
	protected Button createButton(Composite parent, String label) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(label);
		// This sizes the button with the dialog's standard button layout data instead of its bare
		// text width.
		setButtonLayoutData(button);
		return button;
	}

	/**
	 * Creates a button of the appropriate size.
	 * An attached listener will also allow the user to browse
	 * for a particular directory.
	 * 
	 * @param parent parent container for this button.
	 * @param message the message shown in the directory dialog
	 * @param textField the field containing the browsed text
	 */
	protected Button createBrowseButton(Composite parent, String message, Text textField) {

		Button button = createButton(parent, "&Browse ..."); //$NON-NLS-1$
		// Each browse button gets its own listener holding the message and the target field.
		button.addSelectionListener(new BrowseButtonListener(message, textField));
		return button;
	}

	/**
	 * Creates a check button.
	 * 
	 * @param parent parent container for this button.
	 * @param label the label of the button.
	 * @return the button created.
	 */
	protected static Button createCheckButton(Composite parent, String label) {
		Button button = new Button(parent, SWT.LEFT | SWT.CHECK);
		button.setText(label);
		return button;
	}

	/**
	 * Creates a combo of the specified size, and inserted inside the specified
	 * parent composite.
	 * 
	 * @param parent parent composite
	 * @return the combo created
	 */
	protected static Combo createCombo(Composite parent, int style) {
		Combo combo = new Combo(parent, style);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		// The width hint sets a preferred width of 200 pixels. Filling and grabbing let the combo
		// widen with the dialog.
		data.widthHint = 200;
		data.grabExcessHorizontalSpace = true;
		combo.setLayoutData(data);
		return combo;
	}

	/**
	 * Creates a TextField of the specified size, and inserted inside the specified
	 * parent composite.
	 *
	 * @param parent parent composite
	 * @return the text created
	 */
	protected static Text createTextField(Composite parent) {
		Text text = new Text(parent, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		// Same sizing rule as createCombo: preferred width 200, growing with spare horizontal
		// space.
		data.widthHint = 200;
		data.grabExcessHorizontalSpace = true;
		text.setLayoutData(data);
		return text;
	}

	/**
	 * Creates a label of the specified text, and inserted inside the specified
	 * parent composite.
	 * 
	 * @param parent parent composite.
	 * @param text the label text.
	 * @return the label.
	 */
	protected static Label createLabel(Composite parent, String text) {
		Label label = new Label(parent, SWT.LEFT);
		label.setText(text);
		GridData data = new GridData();
		data.horizontalSpan = 1;
		data.horizontalAlignment = GridData.FILL;
		label.setLayoutData(data);
		return label;
	}

	/**
	 * The Listener for the browse button
	 */
	protected class BrowseButtonListener implements SelectionListener {

		private String message;
		private Text field;
		public BrowseButtonListener(String message, Text field) {
			this.message = message;
			this.field = field;
		}


		public void widgetDefaultSelected(SelectionEvent e) {
		}

		public void widgetSelected(SelectionEvent e) {
			// The directory dialog is parented to the shell that is active at click time, normally
			// this dialog.
			DirectoryDialog dirDialog = new DirectoryDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
			dirDialog.setMessage(message);
			String path = dirDialog.open();
			// open returns null when the user cancels. Null and empty results leave the field's
			// current text unchanged.
			if (path != null && path.length() != 0) {
				field.setText(path);
			}
		}
	}
}
