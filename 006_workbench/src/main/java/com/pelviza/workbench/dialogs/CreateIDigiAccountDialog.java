/*
 * Shows a resizable, non-modal dialog that loads a registration page in an embedded browser, with
 * an optional wrapped message above it and a single Close button. The constructor stores the title
 * and message. configureShell applies the title, sets the size to 700x650 and centers the shell on
 * the primary monitor. createDialogArea builds the message label and the browser. buttonPressed
 * closes the dialog when the button's cancel id arrives.
 */
package com.pelviza.workbench.dialogs;

import com.pelviza.workbench.WorkbenchPlugin;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class CreateIDigiAccountDialog extends TrayDialog {
	// CONSTANTS------------------------------------------------------------
	/** The registration page; the system property points it at another server (e.g. this machine). */
	private static final String IDIGI_PAGE = System.getProperty("com.pelviza.workbench.accountPage", "https://developer.portal.example/user_registration.do");
	
	// CLASS VARIABLES------------------------------------------------------
	private String title;
	private String message;

	/**
	 * Created in createDialogArea, so it stays null until the dialog contents exist.
	 */
	private Browser browser;
	
	// buttons
	protected Button cancelButton;


	// CONSTRUCTORS---------------------------------------------------------
	public CreateIDigiAccountDialog(Shell parentShell, String title, String message) {
		super(parentShell);
		// TO MAKE DIALOG NON-MODAL.
		super.setShellStyle(SWT.MAX | SWT.RESIZE);
		this.title = title;
		this.message = message;
	}

	// METHODS--------------------------------------------------------------
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		if( title != null )
			newShell.setText(title);
		
		// Set the dialog size
		newShell.setSize(700, 650);
		// The minimum equals the initial size, so resizing can only enlarge the dialog.
		newShell.setMinimumSize(700, 650);

		// Center dialog.
		Rectangle primaryRectangle = WorkbenchPlugin.getStandardDisplay().getPrimaryMonitor().getBounds(); 
		// Read after setSize, so centering uses the 700x650 size; for example, a monitor at x=0
		// and 1920 wide gives x = (1920 - 700) / 2 = 610.
		Rectangle shellRectangle = newShell.getBounds();
		newShell.setLocation(primaryRectangle.x	+ (primaryRectangle.width - shellRectangle.width) / 2,
				primaryRectangle.y + (primaryRectangle.height - shellRectangle.height) / 2);
	}
	
	/*
	 * @see Dialog.buttonPressed(int)
	 */
	protected void buttonPressed(int buttonId) {
		// Only the cancel id is handled, and the single button created below carries that id with
		// the Close label.
		if (buttonId == IDialogConstants.CANCEL_ID)
			close();
	}

	/* (non-Javadoc)
	 * Method declared in Dialog.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// Add a close button.
		cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.horizontalSpacing = 10;
		gridLayout.marginHeight = 10;
		gridLayout.marginWidth = 10;
		gridLayout.verticalSpacing = 10;
		composite.setLayout(gridLayout);
		// FILL_BOTH on this composite and on the browser below lets the page grow as the shell is
		// resized.
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		if (message != null) {
			// A null message skips the label, so the browser sits at the top of the area.
			Label messageLabel = new Label (composite, SWT.WRAP);
			messageLabel.setText(message);
		}
				
		Composite contentComposite = new Composite(composite, SWT.BORDER);
		GridLayout contentGridLayout = new GridLayout(1, false);
		contentGridLayout.horizontalSpacing = 0;
		contentGridLayout.marginHeight = 0;
		contentGridLayout.marginWidth = 0;
		contentGridLayout.verticalSpacing = 0;
		contentComposite.setLayout(contentGridLayout);
		contentComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Create browser showing the registration page
		browser = new Browser(contentComposite, SWT.NONE);
		browser.setLayoutData(new GridData(GridData.FILL_BOTH));
		browser.setUrl(IDIGI_PAGE);
		
		return parent;
	}
	
	protected Button getCancelButton()
	{
		// Null until createButtonsForButtonBar has run.
		return cancelButton;
	}
}
