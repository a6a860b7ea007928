package com.pelviza.workbench.addp;

import com.pelviza.device.core.model.IDevice;
import com.pelviza.workbench.ui.Dialog;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * This class manages the dialog window for ADDP plugin.
 * 
 */
public class AddpDialog extends Dialog {
	
	// The toolbar group identifiers
	public static final String ADDITIONS_GROUP = "additions";
	public static final String IDIGI_ACTIONS_GROUP = "iDigiActions";
	public static final String DEVICE_ACTIONS_GROUP = "deviceActions";
	public static final String CONTROL_ACTIONS_GROUP = "controlActions";
	
	/**
	 * Identifier of the progress cancel button. It is stored as the button's data and sent through
	 * buttonPressed, which clears the selected device for it and passes it on to
	 * super.buttonPressed because it is neither OK_ID nor CLOSE_ID.
	 */
	protected static final int ID_CANCEL_BUTTON = 1027;

	private AddpPanel panel;

	/**
	 * These cursors are null until an operation runs. Each aboutToStart sets both to
	 * new instances, and stopped disposes them and sets both fields to null.
	 */
	private Cursor waitCursor = null;
	private Cursor arrowCursor = null;
	
	// The iDigi account information
	private iDigiAccountInfo iDigiAccountInfo;
	
	// Flag to indicate if ADDP is discovering devices
	private boolean isWorking = false;
	
	// Flags to indicate which discovery options the user has selected
	private boolean searchUARTDevices = true;
	private boolean searchUSBDevices = true;
	private boolean searchLANDevices = true;
	private boolean searchiDigiDevices = true;
	
	// The progress monitor part. This component is in charge of managing the monitor progress
	private ProgressMonitorPart fProgressMonitorPart;
	private Button fProgressMonitorCancelButton;

	// The device selected by the user
	protected IDevice device = null;
	
	/**
	 * The AddpDialog constructor.
	 * 
	 * @param shell The parent shell of the dialog
	 * @param shellTitle The dialog window title
	 * @param title The dialog title
	 * @param message The message give to the user
	 * @param imageCode The image code 
	 */
	public AddpDialog(Shell shell, String shellTitle, String title, String message, int imageCode) {
		super(shell, shellTitle, title, message, imageCode);
		// SWT.RESIZE is added to the inherited shell style, so the user can resize the dialog.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}
	
	/**
	 * Sets the status of the 'search UART devices' flag.
	 * 
	 * @param searchUARTDevices <code>true</code> to search UART devices, <code>false</code> otherwise.
	 */
	public void searchUARTDevices(boolean searchUARTDevices) {
		this.searchUARTDevices = searchUARTDevices;
	}
	
	/**
	 * Sets the status of the 'search USB devices' flag.
	 * 
	 * @param searchUSBDevices <code>true</code> to search USB devices, <code>false</code> otherwise.
	 */
	public void searchUSBDevices(boolean searchUSBDevices) {
		this.searchUSBDevices = searchUSBDevices;
	}
	
	/**
	 * Sets the status of the 'search LAN devices' flag. 
	 * 
	 * @param searchLANDevices <code>true</code> to search LAN devices, <code>false</code> otherwise.
	 */
	public void searchLANDevices(boolean searchLANDevices) {
		this.searchLANDevices = searchLANDevices;
	}
	
	/**
	 * Sets the status of the 'search iDigi devices' flag.
	 * 
	 * @param searchiDigiDevices <code>true</code> to search iDigi devices, <code>false</code> otherwise.
	 */
	public void searchiDigiDevices(boolean searchiDigiDevices) {
		this.searchiDigiDevices = searchiDigiDevices;
	}
	
	/**
	 * Sets the iDigi account information.
	 * 
	 * @param server The iDigi account server.
	 * @param accountName The iDigi account name.
	 * 
	 * @see iDigiAccountInfo
	 */
	public void setiDigiInfo(String server, String accountName) {
		// Each call replaces the account info with a new instance. getiDigiInfo returns null until
		// this has been called once.
		iDigiAccountInfo = new iDigiAccountInfo(server, accountName);
	}
	
	/**
	 * Returns the iDigi account information.
	 * 
	 * @return The iDigi account information.
	 * 
	 * @see iDigiAccountInfo
	 */
	public iDigiAccountInfo getiDigiInfo() {
		return iDigiAccountInfo;
	}
	
	/**
	 * Returns the status of the 'search UART devices' flag.
	 * 
	 * @return {@code true} if the discovery process will look for UART devices, {@code false} otherwise.
	 */
	public boolean getSearchUARTDevices() {
		return searchUARTDevices;
	}
	
	/**
	 * Returns the status of the 'search USB devices' flag.
	 * 
	 * @return {@code true} if the discovery process will look for USB devices, {@code false} otherwise.
	 */
	public boolean getSearchUSBDevices() {
		return searchUSBDevices;
	}
	
	/**
	 * Returns the status of the 'search LAN devices' flag.
	 * 
	 * @return {@code true} if the discovery process will look for LAN devices, {@code false} otherwise.
	 */
	public boolean getSearchLANDevices() {
		return searchLANDevices;
	}
	
	/**
	 * Returns the status of the 'search iDigi devices' flag.
	 * 
	 * @return {@code true} if the discovery process will look for iDigi devices, {@code false} otherwise.
	 */
	public boolean getSearchiDigiDevices() {
		return searchiDigiDevices;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.workbench.ui.Dialog#addContent(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void addContent(Composite composite) {
		setTitleImage(getBannerImage());
		
		// The panel exists only after addContent. addButtonToToolbar and addDoubleClickListener
		// use it without a null check, so they must be called after this point. getSelectedDevice
		// does check for null.
		panel = new AddpPanel(composite, this);
		addHelpContext(getShell());
	}
	
	/**
	 * Adds the help context to the wizard using the help context identifier
	 * associated with this discovery dialog.
	 * 
	 * @param parent The parent control of the wizard
	 */
	protected void addHelpContext(Control parent) {
		AddpPlugin.getDefault().getWorkbench().getHelpSystem().setHelp(parent, "com.pelviza.workbench.addp.discovery_dialog");
	}
	
	/**
	 * Adds a new button to the dialog toolbar.
	 * 
	 * @param action The action to set in the button 
	 * @param group The name of the group to which the action belongs to.
	 */
	protected void addButtonToToolbar(Action action, String group) {
		panel.addButtonToToolbar(action, group);
	}
	
	/**
	 * Adds a double click listener to the devices tree.
	 * 
	 * @param createConfig The {@link ICreateConfig} to set.
	 */
	protected void addDoubleClickListener(ICreateConfig createConfig) {
		panel.addDoubleClickListener(createConfig);
	}
	
	/**
	 * Updates the state of the dialog buttons. Does nothing by default;
	 * sub-classes may override it.
	 * 
	 * @param object The object that will be updated
	 */
	protected void updateState(IDevice object) {
	}
	
	
	/*
	 * (non-Javadoc)
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// Only CLOSE button
		createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, false);
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#enableButton(int, boolean)
	 */
	protected void enableButton(int buttonId, boolean enabled) {
		// getButton returns null for an id that has no button. This dialog creates only CLOSE_ID,
		// so a request for any other id is ignored unless a subclass creates that button.
		if (getButton(buttonId) != null)
			super.enableButton(buttonId, enabled);
	}
	
	/*
	 * (non-Javadoc)
	 */
	protected void buttonPressed(int buttonId) {
		// The selection is taken only when OK is pressed. Every other button, including CLOSE and
		// the progress cancel button, resets device to null, so getDevice is non-null only after
		// OK.
		if (buttonId == IDialogConstants.OK_ID)
			device = getSelectedDevice();
		else 
			device = null;
		
		// Close counts as a normal finish: the return code is set to OK and the dialog closes,
		// bypassing the inherited buttonPressed handling.
		if (IDialogConstants.CLOSE_ID == buttonId) {
			setReturnCode(OK);
			close();
		} else {
			super.buttonPressed(buttonId);
		}
	}
	
	/**
	 * Returns the device to create a connection for. 
	 * 
	 * @return The device selected by the user to create a connection for, {@code null} 
	 *         if no device was selected.
	 * @see IDevice
	 */
	public IDevice getDevice() {
		return device;
	}
	
	/**
	 * Returns the selected {@link IDevice}.
	 * <p>If {@code null} was returned, the user has not 
	 * selected any device.</p>
	 * 
	 * @return The {@link IDevice} selected by the user.
	 *         {@code null} if no device was selected.
	 */
	protected IDevice getSelectedDevice() {
		// The panel is still null if the content has not been created yet.
		if (panel == null)
			return null;
		
		return panel.getSelectedDevice();
	}
	
	/**
	 * Returns the dialog bar buttons composite.
	 * <p>The composite also holds the progress monitor and its cancel
	 * button, hidden until an operation is run.</p>
	 */
	protected Control createButtonBar(Composite parent) {
		Font font = parent.getFont();
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Two columns: the help control, when present, and the monitor composite.
		// super.createButtonBar later adds its own button composite to the same parent.
		layout.numColumns = 2;
        layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);		
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));		
		composite.setFont(font);
		
		if (isHelpAvailable())
			createHelpControl(composite);
		
		// composite holding the progress monitor and its cancel button
		Composite monitorComposite = new Composite(composite, SWT.NONE);
		layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.numColumns = 2;
		monitorComposite.setLayout(layout);
		monitorComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// progress indicator
		GridLayout pmlayout = new GridLayout();
		// The progress monitor part and its cancel button share the monitor composite, so one
		// setVisible call shows or hides both.
		fProgressMonitorPart = new ProgressMonitorPart(monitorComposite, pmlayout);
		fProgressMonitorPart.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fProgressMonitorPart.setFont(font);
		
		fProgressMonitorCancelButton = new Button(monitorComposite, SWT.PUSH | SWT.FLAT);
		fProgressMonitorCancelButton.setImage(UIImages.getImage("icons/full/elcl16/terminate_co.gif"));
		fProgressMonitorCancelButton.setFont(font);
		// The id is stored on the widget, so the listener below can send it through buttonPressed
		// like any other dialog button.
		fProgressMonitorCancelButton.setData(new Integer(ID_CANCEL_BUTTON));
		fProgressMonitorCancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				buttonPressed(((Integer) event.widget.getData()).intValue());
			}
		});
		Shell shell = parent.getShell();
		if (shell != null) {
			// The cancel button is made the shell's default button. The CLOSE button is created as
			// non-default, so it does not take this role.
			shell.setDefaultButton(fProgressMonitorCancelButton);
		}
		// An SWT cursor holds a native resource that the garbage collector does not free. This one
		// belongs to the button and is disposed together with it.
		final Cursor cursor = new Cursor(parent.getDisplay(), SWT.CURSOR_HAND);
		fProgressMonitorCancelButton.setCursor(cursor);
		fProgressMonitorCancelButton.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				cursor.dispose();
				
			}
		});
		
		// The monitor area stays hidden until aboutToStart shows it for a running operation.
		monitorComposite.setVisible(false);
		
		// Use super class to avoid overriding current buttons label
		boolean helpAvailable = isHelpAvailable();
		// The help control was already added to this composite above. Help is turned off for the
		// superclass call so it does not add a second one, and the previous flag is restored right
		// after.
		setHelpAvailable(false);
		super.createButtonBar(composite);
		setHelpAvailable(helpAvailable);

		return composite;
	}
	
	/**
	 * Returns the image descriptor for the banner image.
	 * 
	 * @return The banner image descriptor
	 */
	protected Image getBannerImage() {
		// The banner image is created once and cached in fBannerImage. If the descriptor is null,
		// the image stays null and so does the title image.
		if (fBannerImage == null) {
			ImageDescriptor descriptor = AddpPlugin.getImageDescriptor("icons/full/wizban/discover_wiz.gif");
			if (descriptor != null) 
				fBannerImage = descriptor.createImage();
		}
		return fBannerImage;
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.workbench.ui.Dialog#getDialogSettingsSectionName()
	 */
	protected String getDialogSettingsSectionName() {
		return "com.pelviza.workbench.addp.ADDP_DIALOG_SECTION";
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.workbench.ui.Dialog#initializeContent()
	 */
	protected void initializeContent() {
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.workbench.ui.Dialog#canHandleShellCloseEvent()
	 */
	protected boolean canHandleShellCloseEvent() {
		// Closing the shell is refused while a runnable is in progress. isWorking is set in
		// aboutToStart and cleared in stopped.
		return !isWorking;
	}
	
    /**
	 * Executes the given runnable in a progress monitor. If <code>fork</code> is <code>false</code>, the
	 * runnable is run in the ui thread which this method is being called in; if <code>fork</code> is <code>true</code>,
	 * the runnable is run in a separate thread.
	 * <p>
	 * If the dialog is visible, its progress monitor part is used as the progress
	 * monitor for the runnable and no new dialog is opened; otherwise a
	 * {@link ProgressMonitorDialog} is used.
	 * </p>
	 * 
     * @param fork <code>true</code> if the runnable should be run in a separate thread, and <code>false</code> to run in the same 
     *        thread
     * @param cancelable <code>true</code> if the runnable can be canceled, and <code>false</code> if it cannot be canceled
	 * @param runnable the runnable to execute
     * 
	 * @throws InvocationTargetException if the run method must propagate a checked exception, it should wrap it inside an 
     *         <code>InvocationTargetException</code>; unchecked exceptions may be caught, logged, and wrapped inside a 
     *         <code>InvocationTargetException</code>
     * @throws InterruptedException if the operation detects a request to cancel, using <code>IProgressMonitor.isCanceled()</code>,
     *         it should exit by throwing <code>InterruptedException</code>
     *         
	 * @see org.eclipse.jface.operation.ModalContext
	 */
	public void run(boolean fork, boolean cancelable, IRunnableWithProgress runnable) throws InvocationTargetException, InterruptedException {
		// When the dialog is not shown, a separate ProgressMonitorDialog runs the operation. In
		// that case the embedded monitor, the cursors and isWorking are left untouched.
		if (!isVisible()) {
            IRunnableContext context = new ProgressMonitorDialog(getShell());
            context.run(fork, cancelable, runnable);
        } else {
			// stopped runs in finally, so the monitor area, cursors, CLOSE button and isWorking
			// are restored even when the runnable throws or is canceled.
			Object state = aboutToStart(cancelable);
			try {
                ModalContext.run(runnable, fork, fProgressMonitorPart, getShell().getDisplay());
			} finally {
				stopped(state);
			}
		}
	}
    
    /**
     * Method called just before the runnable is ran in the progress monitor. Shows the progress monitor, allows the user to
     * cancel the thread, sets the wait cursor on the shells and disables the close button.
     * <p>
     * This method should be called from the UI thread.
     * 
     * @param cancelable <code>true</code> if the runnable can be canceled, and <code>false</code> if it cannot be canceled
     * @return the saved state to be passed to the {@link #stopped(Object)} method once the runnable has completed;
     *         always <code>null</code>.
     */
    private Object aboutToStart(boolean cancelable) {
        // This value is never assigned, so aboutToStart always returns null and stopped does not
        // use it.
        Map<?, ?> savedState = null;
        if (getShell() != null) {
            Display d = getShell().getDisplay();
            // New cursors are created for every run. Each pair is disposed by the matching call to
            // stopped.
            waitCursor = new Cursor(d, SWT.CURSOR_WAIT);
            setDisplayCursor(waitCursor);
            arrowCursor = new Cursor(d, SWT.CURSOR_ARROW);
            fProgressMonitorCancelButton.setEnabled(cancelable);
            // Attaching the button lets a click mark the monitor as canceled. The runnable ends
            // early only if it checks isCanceled.
            fProgressMonitorPart.attachToCancelComponent(fProgressMonitorCancelButton);
            fProgressMonitorPart.getParent().setVisible(true);
            fProgressMonitorCancelButton.setFocus();
            // The CLOSE button is disabled and isWorking is set together, so neither the button
            // nor the shell can close the dialog during a run.
            getButton(IDialogConstants.CLOSE_ID).setEnabled(false);
            isWorking = true;
        }
        
        return savedState;
    }
    
    /**
     * Method called when the runnable completes. Restores the cursor on the shell and regains control to the GUI.
     * <p>
     * This method should be called from the UI thread.
     * 
     * @param savedState the saved GUI state from a previous call to {@link #aboutToStart(boolean)}
     */
    private void stopped(Object savedState) {
        if (getShell() != null) {
            // Undoes aboutToStart: hides the monitor, detaches the cancel button, clears the
            // cursor and re-enables CLOSE.
            fProgressMonitorPart.getParent().setVisible(false);
            fProgressMonitorPart.removeFromCancelComponent(fProgressMonitorCancelButton);
            // Passing null restores the default cursor on every shell of the display.
            setDisplayCursor(null);
            waitCursor.dispose();
            waitCursor = null;
            arrowCursor.dispose();
            arrowCursor = null;
            getButton(IDialogConstants.CLOSE_ID).setEnabled(true);
            isWorking = false;
        }
    }
    
    /**
     * Convenience method to check if the shell exists and is visible.
     * 
     * @return <code>true</code>, if the shell is not {@code null} and visible, <code>false</code> otherwise.
     */
    private boolean isVisible() {
        if (getShell() == null || !getShell().isVisible())
            return false;
        return true;
    }

    /**
     * Sets the given cursor for all shells of this dialog's display.
     * 
     * @param c the cursor to set
     */
    private void setDisplayCursor(Cursor c) {
        // The cursor is set on all shells of the display, not only this dialog's, so other open
        // windows also show the wait cursor during a run.
        Shell[] subShells = getShell().getDisplay().getShells();
        for (int i = 0; i < subShells.length; i++)
            subShells[i].setCursor(c);
    }
	
}
