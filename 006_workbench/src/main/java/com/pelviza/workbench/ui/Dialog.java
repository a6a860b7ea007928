package com.pelviza.workbench.ui;

import com.pelviza.workbench.WorkbenchPlugin;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Base for the workbench dialogs. A subclass supplies the content, the buttons, the settings
 * section name and the banner image. On create, addContent fills the dialog area, and
 * initializeContent runs once the whole dialog, button bar included, has been built.
 */
public abstract class Dialog extends TitleAreaDialog {

	public static Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

	/**
	 * Keys for the last shell position and size, stored in the subclass's settings section. They
	 * are written on close and read when the dialog next opens.
	 */
	public static final String DIALOG_ORIGIN_X = "com.pelviza.workbench.DIALOG_ORIGIN_X"; //$NON-NLS-1$
	public static final String DIALOG_ORIGIN_Y = "com.pelviza.workbench.DIALOG_ORIGIN_Y"; //$NON-NLS-1$
	public static final String DIALOG_WIDTH    = "com.pelviza.workbench.DIALOG_WIDTH"; //$NON-NLS-1$
	public static final String DIALOG_HEIGHT   = "com.pelviza.workbench.DIALOG_HEIGHT"; //$NON-NLS-1$

	protected Image fBannerImage;

	private int imageCode = 0;
	private String title = null;
	private String message = null;
	private Shell shell;
	private String shellTitle;

	public int dialogWidth;
	public int dialogHeight;
	/**
	 * A value of -1 means no minimum. configureShell applies a minimum only when both values are
	 * positive.
	 */
	public int minimumWidth = -1;
	public int minimumHeight = -1;

	public Dialog(Shell parentShell, String shellTitle, String title, String message, int imageCode) {
		super(parentShell);
		this.shellTitle = shellTitle;
		this.imageCode = imageCode;
		this.title = title;
		this.message = message;
		this.shell = parentShell;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// The minimum is read here, so setSize must be called before create or open for it to take
		// effect.
		shell.setText(shellTitle);
		// Set minimum size
		if (minimumHeight > 0 && minimumWidth > 0)
			shell.setMinimumSize(minimumWidth, minimumHeight);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);
		// Subclass content comes first so the separator always ends up as the last row, directly
		// above the button bar.
		addContent(composite);
		Label label = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		composite.layout(true);
		applyDialogFont(composite);
		return composite;
	}

	protected abstract void addContent(Composite composite);

	@Override
	protected Control createContents(Composite parent) {
		Control control = super.createContents(parent);
		// Once all of the elements are created, set up the texts and values
		initializeContent();
		return control;
	}

	protected abstract void initializeContent();

	@Override
	protected Point getInitialLocation(Point size) {
		IDialogSettings settings = getDialogSettings();
		// getInt throws NumberFormatException when a key is missing, as on the first open. The
		// dialog then falls back to the default placement.
		try {
			int x, y;
			x = settings.getInt(DIALOG_ORIGIN_X);
			y = settings.getInt(DIALOG_ORIGIN_Y);
			return new Point(x, y);
		}
		catch(NumberFormatException e) {
			// Ignore
		}
		return super.getInitialLocation(size);
	}

	@Override
	protected Point getInitialSize() {
		IDialogSettings settings = getDialogSettings();
		try {
			int width, height;
			width = settings.getInt(DIALOG_WIDTH);
			height = settings.getInt(DIALOG_HEIGHT);
			return new Point(width, height);
		}
		catch(NumberFormatException e) {
			// Ignore
		}
		// This fallback is the size from setSize, with each dimension already raised to its
		// minimum.
		return new Point(dialogWidth, dialogHeight);
	}

	protected IDialogSettings getDialogSettings() {
		IDialogSettings settings = WorkbenchPlugin.getDefault().getDialogSettings();
		// The section is created on first use so persistShellGeometry always has somewhere to
		// write. Dialogs returning the same section name share one stored geometry.
		IDialogSettings section = settings.getSection(getDialogSettingsSectionName());
		if (section == null)
			section = settings.addNewSection(getDialogSettingsSectionName());
		return section;
	}

	protected abstract String getDialogSettingsSectionName();

	protected void persistShellGeometry() {
		Point origin = getShell().getLocation();
		Point size = getShell().getSize();
		IDialogSettings settings = getDialogSettings();
		settings.put(DIALOG_ORIGIN_X, origin.x);
		settings.put(DIALOG_ORIGIN_Y, origin.y);
		settings.put(DIALOG_WIDTH, size.x);
		settings.put(DIALOG_HEIGHT, size.y);
	}

	protected abstract Image getBannerImage();

	@Override
	public boolean close() {
		// Geometry must be read before super.close disposes the shell.
		persistShellGeometry();
		// The banner image is disposed on every close, so getBannerImage must return an image
		// owned by this dialog, not a shared one.
		Image image = getBannerImage();
		// Dispose of the banner image
		if (image != null)
			image.dispose();
		return super.close();
	}

	/**
	 * Each size is raised to its minimum. For example, setSize(300, 200, 400, 150) gives a size of
	 * 400x200 and a minimum of 400x150.
	 */
	public void setSize(int width, int height, int minWidth, int minHeight) {
		if (minWidth > width)
			dialogWidth = minWidth;
		else
			dialogWidth = width;

		if (minHeight > height)
			dialogHeight = minHeight;
		else
			dialogHeight = height;

		minimumHeight = minHeight;
		minimumWidth = minWidth;
	}

	@Override
	public void create() {
		super.create();
		// The title area exists only after super.create, so the title and message are set here.
		setTitle(title);
		setMessage(message, imageCode);
		Point size = getInitialSize();
		if (size.x <= 0 || size.y <= 0)
			getShell().pack();
	}

	@Override
	protected abstract void createButtonsForButtonBar(Composite parent);

	@Override
	protected void buttonPressed(int buttonId) {
		super.buttonPressed(buttonId);
	}

	/**
	 * The id must belong to a button created in createButtonsForButtonBar; otherwise getButton
	 * returns null.
	 */
	protected void enableButton(int id, boolean enable) {
		getButton(id).setEnabled(enable);
		getButton(id).update();
	}

	public static void showError(final String title, final String message) {
		MessageDialog.openError(WorkbenchPlugin.getStandardDisplay().getActiveShell(), title, message);
	}

	public static void showInformation(final String title, final String message) {
		MessageDialog.openInformation(WorkbenchPlugin.getStandardDisplay().getActiveShell(), title, message);
	}

	/**
	 * Creates an empty placeholder label.
	 *
	 * @param parent the base parent composite
	 */
	public static void createSpace(final Composite parent) {
		// A text-less label that only fills one grid cell, keeping later controls in their
		// columns.
		final Label space = new Label(parent, SWT.LEFT);
		GridData gd = new GridData();
		gd = new GridData();
		gd.horizontalAlignment = GridData.BEGINNING;
		gd.grabExcessHorizontalSpace = false;
		gd.verticalAlignment = GridData.CENTER;
		gd.grabExcessVerticalSpace = false;
		space.setLayoutData(gd);
	}

	/**
	 * Create a button with passed label.
	 *
	 * @param parent the base parent composite
	 * @param label
	 *
	 * @return the new Button
	 */
	public Button createButton (final Composite parent, final String label) {
		final Button button = new Button(parent, SWT.PUSH);
		button.setText(label);
		setButtonLayoutData(button);
		return button;
	}

	/**
	 * Create and configure a browse button.
	 *
	 * @param parent The composite the button will be made a part of
	 * @param message The message to display at the top of the dialog
	 * @param text The text field the button is associated with
	 *
	 * @return the new Button
	 */
	protected Button createBrowseButton(Composite parent, String message, Text text) {
		// The ampersand makes B the keyboard mnemonic.
		Button button = createButton(parent, "&Browse ..."); //$NON-NLS-1$
		button.addSelectionListener(new BrowseButtonListener(message, text));
		return button;
	}

	/**
	 * Manages what happens when the browse button is selected.
	 */
	protected class BrowseButtonListener implements SelectionListener {

		private String message;
		private Text field;

		/**
		 * Saves a reference to the text field that this button is associated with
		 *
		 * @param message
		 * @param field
		 */
		public BrowseButtonListener(String message, Text field) {
			this.message = message;
			this.field = field;
		}

		/**
		 * Fires up the directory dialog and saves the results to the field
		 *
		 * @param se
		 */
		public void widgetSelected(SelectionEvent se) {
			// Create a dialog and retrieve a user selected directory
			DirectoryDialog dialog = new DirectoryDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
			dialog.setMessage(message);
			// open returns null when the user cancels, and the field is then left unchanged.
			String userDir = dialog.open();

			// If the user selected a valid directory, update the text field
			if (userDir != null && userDir.length() != 0)
				field.setText(userDir);
		}

		/**
		 * There is no alternate action if nothing is selected
		 *
		 * @param se
		 */
		public void widgetDefaultSelected(SelectionEvent se) { }

	}

	/**
	 * Creates and configures a file browse button
	 *
	 * @param parent the base parent composite
	 * @param message
	 * @param field
	 * @param filterExtensions
	 * @return the new Button
	 */
	protected Button createFileBrowseButton(Composite parent, String message, Text field, String[] filterExtensions) {
		Button button = createButton(parent, "&Browse ..."); //$NON-NLS-1$
		button.addSelectionListener(new BrowseFileButtonListener(message, field, filterExtensions));
		setButtonLayoutData(button);
		return button;
	}

	/**
	 * Manages what happens when the file browse button is selected.
	 */
	protected class BrowseFileButtonListener implements SelectionListener {

		private String message;
		private Text field;
		private String[] filterExtensions;

		/**
		 * Saves a reference to the text field that this button is associated with
		 *
		 * @param message
		 * @param field
		 */
		public BrowseFileButtonListener(String message, Text field, String[] filterExtensions) {
			this.message = message;
			this.field = field;
			this.filterExtensions = filterExtensions;
		}

		/**
		 * Fires up the file dialog and saves the results to the field
		 *
		 * @param se
		 */
		public void widgetSelected(SelectionEvent se) {
			// Create a dialog and retrieve a user selected file
			FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
			dialog.setText(message);
			// With null extensions no filter is set, and the dialog lists files unfiltered.
			if (filterExtensions != null)
				dialog.setFilterExtensions(filterExtensions);
			dialog.open();
			// The selection is rebuilt from the chosen name and directory. For example, a filter
			// path of /home/u and a name of a.txt give /home/u/a.txt.
			String fileName = dialog.getFileName();
			// If the user selected a file, update the text field
			if (fileName != null && fileName.length() != 0) {
				String path = dialog.getFilterPath();
				field.setText(path + File.separator + fileName);
			}
		}

		/**
		 * There is no alternate action if nothing is selected
		 *
		 * @param se
		 */
		public void widgetDefaultSelected(SelectionEvent se) { }

	}

	/**
	 * Creates a default configured checkbox
	 *
	 * @param parent the base parent composite
	 * @param label
	 *
	 * @return the new CheckBox
	 */
	public static Button createCheckButton(final Composite parent, final String label) {
		final Button button = new Button(parent, SWT.CHECK | SWT.LEFT);
		button.setText(label);
		return button;
	}

	/**
	 * Creates a default configured radio button
	 *
	 * @param parent the base parent composite
	 * @param label
	 *
	 * @return the new RadioButton
	 */
	protected static Button createRadioButton(final Composite parent, final String label) {
		final Button button = new Button(parent, SWT.RADIO | SWT.LEFT);
		button.setText(label);
		return button;
	}

	/**
	 * Creates a configured Combobox
	 *
	 * @param parent the base parent composite
	 * @param flags the style flags
	 *
	 * @return the new Combo
	 */
	protected static Combo createCombo(final Composite parent, final int flags) {
		final Combo comboField = new Combo(parent, flags);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		// The combo prefers a width of 200 pixels and can grow wider with the column.
		gd.widthHint = 200;
		gd.grabExcessHorizontalSpace = true;
		comboField.setLayoutData(gd);
		return comboField;
	}

	/**
	 * Creates a configured Textbox
	 *
	 * @param parent the base parent composite
	 *
	 * @return the new Textbox (Text)
	 */
	public static Text createTextField(final Composite parent) {
		final Text textField = new Text(parent, SWT.BORDER | SWT.SINGLE | SWT.LEFT);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 200;
		gd.grabExcessHorizontalSpace = true;
		textField.setLayoutData(gd);
		return textField;
	}

	/**
	 * Creates a password textbox
	 *
	 * @param parent the base parent composite
	 *
	 * @return the new (Password) Textbox
	 */
	public static Text createPasswordTextField(final Composite parent) {
		// The password style masks the characters as they are typed.
		final Text textField = new Text(parent, SWT.PASSWORD | SWT.BORDER | SWT.SINGLE | SWT.LEFT);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 200;
		gd.grabExcessHorizontalSpace = true;
		textField.setLayoutData(gd);
		return textField;
	}

	/**
	 * Quickly creates a label with a prepared GridData
	 *
	 * @param parent the base parent composite
	 * @param label
	 *
	 * @return the new Label
	 */
	public static Label createLabel(final Composite parent, final String label) {
		final Label text = new Label(parent, SWT.LEFT);
		text.setText(label);
		GridData gd = new GridData();
		gd.horizontalSpan = 1;
		gd.horizontalAlignment = GridData.FILL;
		text.setLayoutData(gd);
		return text;
	}

}
