package com.pelviza.workbench.ui.dialogs;

import com.pelviza.workbench.ui.Dialog;
import com.pelviza.workbench.ui.WorkbenchUIPlugin;
import com.pelviza.workbench.ui.internal.flasher.AbstractFlashTargetHandler;
import com.pelviza.workbench.ui.internal.flasher.AbstractGDBCommandLauncher;
import com.pelviza.workbench.ui.internal.flasher.FlashCommand;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public abstract class AbstractFlasherDialog extends Dialog {
	public static final int WIDTH  = 400;
	public static final int HEIGHT = 480;
	public static final int MINIMUM_WIDTH  = WIDTH;
	public static final int MINIMUM_HEIGHT = HEIGHT;
	public static final int TIMEOUT = 500;
	
	public static final String BIN_EXTENSION = ".bin";
	
	/**
	 * These custom ids sit above IDialogConstants.CLIENT_ID (1024), so they cannot clash with the
	 * standard JFace button ids.
	 */
	protected static final int ID_EXIT_BUTTON   = 1025;
	protected static final int ID_UPDATE_BUTTON = 1026;
	
	// Label constants.
	protected static final String EXIT_LABEL   = "Exit";
	protected static final String START_LABEL  = "Start";
	
	private Button update;
	private Button exit;
	private Button programOnly;
	private Button programAndVerify;
	private Button verifyOnly;

	private Button imageButton;

	protected Boolean program = true;
	protected Boolean verifyAfterFlash = true;
	
	private Link imagesDetails;
	
	protected String selectedPlatform;

	protected String imagePath;
	
	// To indicate when the flasher is working or configuring, to disable the exit button.
	private boolean working = false;
	private boolean filling = false;
	
	private Cursor waitCursor;
	private Cursor arrowCursor;
	
	private AbstractFlasherDialog dialog;
	
	protected Combo platforms;

	private Text imageText; // Image Text Field
	
	/**
	 * the {@link ProgressMonitorPart}
	 */
	private ProgressMonitorPart fProgressMonitorPart;
	/** Whether the image chooser is open over this dialog. */
	private boolean choosingImage;
	/**
	 * Constructor.
	 * 
	 * @param shell Parent shell.
	 * @param shellTitle Title of the shell.
	 * @param title Title of the dialog.
	 * @param message Message of the dialog.
	 * @param imageCode Code of the image to display.
	 */
	public AbstractFlasherDialog(Shell shell, String shellTitle, String title, String message, int imageCode) {
		super(shell, shellTitle, title, message, imageCode);
		// Kept so the anonymous Runnable in makeDialogVisible can reach the dialog.
		dialog = this;
		setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		// open() returns at once instead of blocking until the dialog closes.
		setBlockOnOpen(false);
	}
	
	/*
	 * @see com.pelviza.workbench.ui.Dialog#addContent(Composite)
	 */
	@Override
	protected void addContent(Composite parent) {
		setTitleImage(getBannerImage());
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		layout.makeColumnsEqualWidth = true;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		createImagesGroup(composite);
		createOptionsGroup(composite);
		createProgramOptionsGroup(composite);
		createMonitorGroup(composite);
		
		// Fill the information initially.
		filling = true;
		fillPlatforms();
		filling = false;
		
		composite.layout();
	}
	
	/**
	 * Creates the composite for the images selection to flash.
	 * 
	 * @param composite Parent composite.
	 */
	private void createImagesGroup(Composite composite) {
		Group imageGroup = new Group(composite, SWT.NONE);
		imageGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		imageGroup.setText("Select the image to flash");
		imageGroup.setLayout(new GridLayout(3, false));

		// Create the widgets of the images selection area
		createImagesWidgets(imageGroup);
		
		imagesDetails = new Link(imageGroup, SWT.NONE);
		imagesDetails.setText("<a>View selected images details</a>");
		imagesDetails.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleLinkPressed();
			}
		});
		imagesDetails.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
	}
	
	/**
	 * Creates the widgets that belong to the images selection composite.
	 * 
	 * @param imageGroup Parent group.
	 */
	protected void createImagesWidgets(Composite imageGroup) {
		createLabel(imageGroup, "Application image.bin: ");
		imageText = createTextField(imageGroup);
		imageText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				imagePath = imageText.getText();
				validatePage();
			}
		});

		imageButton = createButton(imageGroup, "Select...");
		imageButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleImageButtonPressed();
				validatePage();
			}
		});
	}
	
	/**
	 * Creates the composite for the options selection.
	 * 
	 * @param composite Parent composite.
	 */
	private void createOptionsGroup(Composite composite) {
		Group options = new Group(composite, SWT.NONE);
		options.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		options.setText("Settings");
		options.setLayout(new GridLayout(5, false));
		
		// Platform combo.
		createLabel(options, "Target Platform: ");
		platforms = createCombo(options, 4);
		platforms.setEnabled(true);
		GridData data = new GridData(SWT.FILL, SWT.FILL, false, false);
		data.widthHint = 150;
		platforms.setLayoutData(data);
		
		platforms.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				validatePage();
			}
		});
		
		platforms.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				selectedPlatform = platforms.getItem(platforms.getSelectionIndex());
				
				if (!filling)
					validatePage();
			}
		});
		
		// Disable the platforms box.
		platforms.setEnabled(false);
		platforms.setVisibleItemCount(8);
		
		// filler
		createSpace(options);
		createSpace(options);
		createSpace(options);
	}
	
	/**
	 * Creates the composite for the specific program options selection.
	 * 
	 * @param composite Parent composite.
	 */
	private void createProgramOptionsGroup(Composite composite) {
		Group programOptions = new Group(composite, SWT.NONE);
		programOptions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		programOptions.setText("Program Options");
		programOptions.setLayout(new GridLayout(1, false));
		
		programOnly = createRadioButton(programOptions, "Program Only");
		// The three radios set program and verifyAfterFlash as (true, false), (true, true) and
		// (false, true). The initial selection matches the field defaults of (true, true).
		programOnly.setSelection(false);
		
		programOnly.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				program = true;
				verifyAfterFlash = false;
				validatePage();
			}
		});
		
		programAndVerify = createRadioButton(programOptions, "Program and Verify");
		programAndVerify.setSelection(true);

		programAndVerify.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				program = true;
				verifyAfterFlash = true;
				validatePage();
			}
		});
		
		verifyOnly = createRadioButton(programOptions, "Verify Only");
		verifyOnly.setSelection(false);

		verifyOnly.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				program = false;
				verifyAfterFlash = true;
				validatePage();
			}
		});
	}
	
	/**
	 * Creates the composite for the dialog's progress monitor.
	 * 
	 * @param composite Parent composite.
	 */
	private void createMonitorGroup(Composite composite) {
		Composite monitorComposite = new Composite(composite, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		monitorComposite.setLayout(layout);
		monitorComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		GridLayout pmLayout = new GridLayout();
		fProgressMonitorPart = new ProgressMonitorPart(monitorComposite, pmLayout);
		fProgressMonitorPart.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fProgressMonitorPart.setFont(composite.getFont());
		
		monitorComposite.setVisible(false);
	}
	
	/*
	 * @see com.pelviza.workbench.ui.Dialog#initializeContent()
	 */
	@Override
	protected void initializeContent() {
		getShell().addShellListener(new ShellListener() {
			
			@Override
			public void shellIconified(ShellEvent e) {}
			
			@Override
			public void shellDeiconified(ShellEvent e) {}
			
			@Override
			public void shellDeactivated(ShellEvent e) {
				// A deactivation pulls the shell back to the front, so the user cannot switch
				// away from this dialog while it is open; a dialog opened over it (a message or
				// the image chooser) keeps the front.
				if (getShell().getShells().length > 0 || choosingImage)
					return;
				getShell().setActive();
				getShell().setVisible(true);
				makeDialogVisible();
			}
			
			@Override
			public void shellClosed(ShellEvent e) {}
			
			@Override
			public void shellActivated(ShellEvent e) {}
		});
	}
	
	/*
	 * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == ID_UPDATE_BUTTON) {
			boolean doIt = true;
			String message = preLaunchCheck();
			if (message != null && message.length() > 0) {
				message = "The following errors were found:\n\n" + message + "Flash process may fail. Are you sure you want to continue?";
				MessageDialog dialog = new MessageDialog(getShell(), 
						"Danger!", null, message, MessageDialog.ERROR, new String[] { "Force", IDialogConstants.NO_LABEL }, 1);
				// Index 1 is the No button, which is also the default, so pressing Enter cancels
				// the flash. Choosing Force (index 0) goes ahead.
				if (dialog.open() != 0)
					doIt = false;
			}
			if (doIt) {
				// While working is true, handleExit ignores both the Exit button and the shell
				// close box.
				working = true;
				handleUpdate();
				working = false;
			}
		}
		else if (buttonId == ID_EXIT_BUTTON) {
			handleExit();
		}
		else {
			super.buttonPressed(buttonId);
		}
	}
	
	/**
	 * Handles the 'close' event.
	 */
	protected void handleExit() {
		if (!working)
			super.cancelPressed();
	}
	
	/*
	 * @see com.pelviza.workbench.ui.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		update = createButton(parent, ID_UPDATE_BUTTON, START_LABEL, false);
		// Start stays disabled until validatePage finds every field valid. Exit is the default
		// button.
		enableButton(ID_UPDATE_BUTTON, false);
		exit = createButton(parent, ID_EXIT_BUTTON, EXIT_LABEL, true);
		validatePage();
	}
	
	/*
	 * @see com.pelviza.workbench.ui.Dialog#handleShellCloseEvent()
	 */
	@Override
	protected void handleShellCloseEvent() {
		handleExit();
	}
	
	/**
	 * Validates that all the fields and setting are correct 
	 */
	public void validatePage() {
		// The checks run in order and the first failure wins. The image must be set, end in ".bin"
		// (case-sensitive) and exist before the platform is checked.
		if (imageText.getText() == null || imageText.getText().trim().equals("")) {
			setErrorMessage("Please, select an image to flash.");
			update.setEnabled(false);
			// With no usable image the platform combo is enabled again. A platform error below
			// leaves its enabled state unchanged.
			platforms.setEnabled(true);
			return;
		}
		else if (imageText.getText() != null && !imageText.getText().trim().equals("")) {
			File image = new File(imageText.getText());
			if (!image.toString().endsWith(BIN_EXTENSION)) {
				setErrorMessage("Selected image is not valid.");
				update.setEnabled(false);
				platforms.setEnabled(true);
				return;
			}
			else if (!image.exists()) {
				setErrorMessage("Selected image does not exist.");
				update.setEnabled(false);
				platforms.setEnabled(true);
				return;
			}
		}
		
		// "Platform unresolved." is a text the combo can show that counts as no valid platform.
		if (platforms.getSelectionIndex() == -1 || platforms.getText().equals("Platform unresolved."))	{
			setErrorMessage("Platform not valid.");
			update.setEnabled(false);
			return;
		}
		
		setErrorMessage(null);
		update.setEnabled(true);
	}
	
	/*
	 * @see com.pelviza.workbench.ui.Dialog#getDialogSettingsSectionName()
	 */
	@Override
	protected String getDialogSettingsSectionName() {
		return "com.pelviza.workbench.ui.UPDATE_FLASH_DIALOG_SECTION";
	}
	
	/*
	 * @see com.pelviza.workbench.ui.Dialog#getBannerImage()
	 */
	@Override
	protected Image getBannerImage() {
		// The banner image is created once and cached. It stays null if the descriptor cannot be
		// found.
		if (fBannerImage == null) {
			ImageDescriptor descriptor = WorkbenchUIPlugin.getImageDescriptor("icons/full/wizban/update_flash_wiz.gif");
			if (descriptor != null)
				fBannerImage = descriptor.createImage();
		}
		return fBannerImage;
	}
	
	/**
	 * Sets the dialog as the visible active dialog of the shell stack.
	 */
	private void makeDialogVisible() {
		// syncExec lets this run from a non-UI thread and blocks until the shell has been
		// reactivated.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				dialog.getShell().setActive();
				dialog.getShell().setVisible(true);
			}
		});
	}
	
	/**
	 * Handler for the images button.
	 */
	private void handleImageButtonPressed() {
		FileDialog fDialog = new FileDialog(getShell(), SWT.OPEN);
		
		fDialog.setFilterExtensions(new String[] { "*" + BIN_EXTENSION });
		
		// open() returns null when the user cancels, and the text is then left unchanged.
		choosingImage = true;
		String file = fDialog.open();
		choosingImage = false;

		if (file != null) {
			// Setting the text fires the modify listener, which updates imagePath and validates
			// again.
			imageText.setText(file);
		}
	}
	
	public abstract void fillPlatforms();
	public abstract void handleUpdate();
	public abstract void handleLinkPressed();
	public abstract String preLaunchCheck();
	
	/**
	 * Executes the specified command, waiting while the device executes the
	 * command so that the next orders have no problem to execute.
	 * 
	 * @param command Command to execute.
	 * @return {@code true} if everything executed successfully, {@code false} otherwise.
	 */
	protected boolean sendCommand(AbstractFlashTargetHandler handler, FlashCommand command, FlashCommand answer, int extraSleep) {
		// First, send the command.
		boolean success = handler.sendCommand(command, answer);
		// On failure the widgets are re-enabled here, because the caller gets only false back and
		// does not restore them.
		if (!success) {
			showError("Timeout.", "Timeout executing command " + FlashCommand.COMMAND_NAMES.get(command.getId()));
			enableWidgets();
			return false;
		}
		
		// Resume the target's execution
		this.resume(handler.getCommandLauncher());
		
		// Wait for the command to execute.
		this.waitForExecution(command);
		
		// Sleep if extra time is necessary.
		if (extraSleep > 0)
			this.sleep(extraSleep);
		
		// Wait until control flow has returned to the ESP Bootloader.
		if (!waitUntilControl(handler))
			return false;
		
		return true;
	}
	
	/**
	 * Waits for the command to execute.
	 * 
	 * @param command Command to wait for.
	 */
	private void waitForExecution(FlashCommand command) {
		// The wait time comes from COMMANDS_DURATION, keyed by the same command id used for
		// COMMAND_NAMES.
		sleep(FlashCommand.COMMANDS_DURATION.get(command.getId()));
	}
	
	/**
	 * Suspends the devices' execution using GDB.
	 */
	public abstract void suspend(AbstractGDBCommandLauncher launcher);
	
	/**
	 * Resumes the devices' execution with GDB.
	 */
	private void resume(AbstractGDBCommandLauncher launcher) {
		// "c" is the GDB continue command.
		launcher.sendCommand("c", -1);
	}
	
	/**
	 * Disables the dialog widgets to avoid interaction with the user.
	 */
	protected void disableWidgets() {
		// These calls touch widgets directly, so they must be made on the UI thread.
		update.setEnabled(false);
		exit.setEnabled(false);
		imageText.setEnabled(false);
		imageButton.setEnabled(false);
		platforms.setEnabled(false);
		programOnly.setEnabled(false);
		programAndVerify.setEnabled(false);
		verifyOnly.setEnabled(false);
	}
	
	/**
	 * Enables the dialog widgets.
	 */
	protected void enableWidgets() {
		// syncExec makes this callable from the worker thread of a forked run. Update is not
		// enabled directly; validatePage decides whether it can be.
		WorkbenchUIPlugin.getStandardDisplay().syncExec(new Runnable() {
			
			@Override
			public void run() {
				exit.setEnabled(true);
				imageText.setEnabled(true);
				imageButton.setEnabled(true);
				programOnly.setEnabled(true);
				programAndVerify.setEnabled(true);
				verifyOnly.setEnabled(true);
				platforms.setEnabled(true);
				validatePage();
			}
		});
	}
	
	/**
	 * Waits for the devices' execution to return the control to the debug port,
	 * so the next commands can be executed.
	 * 
	 * @param flashHandler		 Flash Handler.
	 * @return {@code true} if control was returned correctly, {@code false} otherwise.
	 */
	private boolean waitUntilControl(final AbstractFlashTargetHandler flashHandler) {
		// Up to sixteen resume/sleep/suspend rounds run, with counter 15 down to 0. Each sleep is
		// 1000 + 300 * counter ms, so 5500 ms first and 1000 ms last, about 52 seconds in total if
		// control never comes back.
		int counter = 15;

		// The target is halted before the command buffer is read. Each round resumes it, waits,
		// then halts it again before the next read.
		suspend(flashHandler.getCommandLauncher());
		if (flashHandler.readCommandBuff() == null) {
			showError("Error reading commands buffer.", flashHandler.getCommandLauncher().getErrorMessage());
			enableWidgets();
			return false;
		}

		// The loop stops as soon as espHasControl reports true, or once counter drops below zero.
		while (!flashHandler.espHasControl() && counter >= 0) {
			resume(flashHandler.getCommandLauncher());
			// Sleep 300 milliseconds less each time.
			sleep(1000 + (300 * counter));
			counter--;
			suspend(flashHandler.getCommandLauncher());
			if (flashHandler.readCommandBuff() == null) {
				showError("Error reading commands buffer.", flashHandler.getCommandLauncher().getErrorMessage());
				enableWidgets();
				return false;
			}
		}
		
		// Control has not come back when every round was used up.
		if (!flashHandler.espHasControl()) {
			showError("Timeout.", "Timeout executing command.");
			enableWidgets();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Sleeps a given amount of milliseconds.
	 * 
	 * @param msecs Milliseconds to sleep.
	 */
	private void sleep(int msecs) {
		// Zero or negative values return at once. An interrupt just ends the sleep early.
		if (msecs > 0) {
			try {
				Thread.sleep(msecs);
			} catch (InterruptedException e) { }
		}
	}
	
	/**
	 * Shows an error message dialog with the specified title and message. This method can be invoked from outside the
	 * SWT UI thread.
	 *
	 * @param title message dialog title
	 * @param message message dialog message
	 */
	public static void showError(final String title, final String message) {
		// syncExec blocks the calling thread until the error dialog call returns.
		WorkbenchUIPlugin.getStandardDisplay().syncExec(new Runnable() {
			public void run() {
				Dialog.showError(title, message);
			}
		});
	}
	
	/**
	 * Runs the given operation. If the dialog is visible, the operation is run
	 * with this dialog's progress monitor; otherwise the workbench progress
	 * service is used.
	 */
	public void run(boolean fork, boolean cancelable, IRunnableWithProgress runnable) throws InvocationTargetException, InterruptedException {
		// When the dialog is shown, the work reports to the embedded progress part. Otherwise the
		// workbench progress service runs it.
		if (isVisible()) {
			Control focusControl = getShell().getDisplay().getFocusControl();
			if (focusControl != null && focusControl.getShell() != getShell()) {
				focusControl = null;
			}
			Object state = aboutToStart();
			try {
				ModalContext.run(runnable, fork, fProgressMonitorPart, getShell().getDisplay());
			} finally {
				// This runs even when the operation throws, so the cursor, the monitor and the
				// widgets are always restored.
				stopped(state);
			}
		} 
		else {
			PlatformUI.getWorkbench().getProgressService().run(fork, cancelable, runnable);
		}
	}	
	
	private Object aboutToStart() {
		Map<?, ?> savedState = null;
		if (getShell() != null) {
			Display d = getShell().getDisplay();
			// Fresh cursors are created for every run because stopped disposes them and sets the
			// fields to null.
			waitCursor = new Cursor(d, SWT.CURSOR_WAIT);
			setDisplayCursor(waitCursor);
			arrowCursor = new Cursor(d, SWT.CURSOR_ARROW);
			// The monitor's parent composite is hidden in createMonitorGroup and shown only while
			// an operation runs.
			fProgressMonitorPart.getParent().setVisible(true);
		}
		// This is always null; stopped ignores the value.
		return savedState;
	}
	
	private void stopped(Object savedState) {
		if (getShell() != null) {
			fProgressMonitorPart.getParent().setVisible(false);
			// A null cursor gives every shell of the display its default cursor again.
			setDisplayCursor(null);
			waitCursor.dispose();
			waitCursor = null;
			arrowCursor.dispose();
			arrowCursor = null;
			enableWidgets();
		}
	}
	
	/**
	 * <p>
	 * Return whether or not this dialog is visible. 
	 * </p> 
	 * 
	 * @return Current visibility status
	 */
	private boolean isVisible() {
		if (getShell() != null && getShell().isVisible()) {
			return true;
		}
		return false;
	}
	
	private void setDisplayCursor(Cursor c) {
		Shell[] shells = getShell().getDisplay().getShells();
		for (int i = 0; i < shells.length; i++) {
			shells[i].setCursor(c);
		}
	}
}
