/*
 * Shows a resizable dialog that embeds an SWT browser on the account-creation page, below an
 * optional message and a link to a creation guide. configureShell sizes the shell and centres it
 * on the primary monitor, while createDialogArea builds the message, the link and the browser. The
 * only button is Close, which carries the cancel id, and buttonPressed closes the dialog when it
 * is pressed. Clicking the link opens its href in an external workbench browser, and the dialog
 * area is bound to the account-creation help context.
 */
package com.pelviza.workbench.dialogs;

import com.pelviza.workbench.IWorkbenchContextIds;
import com.pelviza.workbench.WorkbenchPlugin;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

/**
 * Create Device Cloud by Etherios account dialog
 *
 */
@SuppressWarnings("restriction")
public class CreateDeviceCloudAccountDialog extends TrayDialog {

	/**
	 * Initial shell size in pixels, set before centring; the minimum size applied in
	 * configureShell is smaller, at 850 by 650.
	 */
	private static final int WIDTH = 1000;
	private static final int HEIGHT = 900;
	
	/**
	 * May be null, in which case the shell text is left unset.
	 */
	private String title;
	/**
	 * A null message leaves out the label entirely.
	 */
	private String message;
	private Browser browser;
	
	/**
	 * getCancelButton returns this field, so the dialog's cancel button is this Close button.
	 */
	protected Button cancelButton;
	
	public CreateDeviceCloudAccountDialog(Shell parentShell, String title, String msg) {
		super(parentShell);
		// The shell style becomes exactly RESIZE | MAX, replacing the style the dialog would
		// otherwise use.
		super.setShellStyle(SWT.RESIZE | SWT.MAX);

		this.title = title;
		this.message = msg;
	}
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null) { 
			shell.setText(title);
		}
		
		// Resize
		shell.setSize(WIDTH, HEIGHT);
		shell.setMinimumSize(850, 650);
		
		// Center
		Display display = WorkbenchPlugin.getStandardDisplay();
		Monitor primary = display.getPrimaryMonitor();
		Rectangle bounds = primary.getBounds();
		Rectangle rect = shell.getBounds();

		// Centres the shell on the primary monitor: with bounds 0,0 1920x1080 and a 1000x900
		// shell, x = 460 and y = 90.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;

		shell.setLocation(x, y);
	}
	
	@Override
	protected void buttonPressed(int id) {
		// Only the cancel id is acted on; any other id is ignored and not passed to the
		// superclass.
		if (id == IDialogConstants.CANCEL_ID) {
			close();
		}
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The cancel id with the Close label sends the button through the cancel branch of
		// buttonPressed.
		cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
	}
	
	@Override
	protected Control createDialogArea(final Composite parent) {
		
		// Main container
		Composite cMain = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.horizontalSpacing = 10;
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		layout.verticalSpacing = 10;
		cMain.setLayout(layout);
		cMain.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Messages label
		if (message != null) {
			Label messageLabel = new Label(cMain, SWT.WRAP);
			messageLabel.setText(message);
		}
		
		// Device Cloud Account Creation guide link
		Link deviceCloudHelpLink = new Link(cMain, SWT.NONE);
		// Uses the parent's background so the link blends with the dialog.
		deviceCloudHelpLink.setBackground(parent.getBackground());
		deviceCloudHelpLink.setText(
				"If you need help creating an account, follow the steps outlined in the " + //$NON-NLS-1$
				"<a href=\"http://docs.example/account-guide/\">" + //$NON-NLS-1$ 
				"Device Cloud Account Creation Guide</a>."); //$NON-NLS-1$
		deviceCloudHelpLink.setEnabled(true);
		deviceCloudHelpLink.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		// Add selection listener
		deviceCloudHelpLink.addSelectionListener(new SelectionAdapter() {
			// e.text carries the href of the clicked anchor, which serves as both the browser
			// tooltip and the URL to open.
			public void widgetSelected(SelectionEvent e) {
				try {
					IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
					int style = 0;
					IWebBrowser browser = support.createBrowser(style | IWorkbenchBrowserSupport.AS_EXTERNAL,
							"org.eclipse.ui.browser", //$NON-NLS-1$
							"Device Cloud by Etherios", //$NON-NLS-1$
							e.text);
					if(browser != null) {
						browser.openURL(new URL(e.text));
					}
				} catch (PartInitException ex) {
					// Failures are only logged, and the dialog stays open.
					WorkbenchPlugin.logError(ex.getMessage(), ex);
				} catch (MalformedURLException ex) {
					WorkbenchPlugin.logError(ex.getMessage(), ex);
				}
		    }
		});
		
		// Browser composite container
		Composite browserComposite = new Composite(cMain, SWT.BORDER);
		// Zero margins and spacing let the browser fill the bordered composite edge to edge.
		layout = new GridLayout(1, false);
		layout.horizontalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		browserComposite.setLayout(layout);
		browserComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Internal browser
		browser = new Browser(browserComposite, SWT.NONE);
		browser.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Link to create Device Cloud account
		browser.setUrl("https://account.example"); //$NON-NLS-1$
		
		// Set help
		WorkbenchPlugin.getDefault().getWorkbench().getHelpSystem().setHelp(parent, IWorkbenchContextIds.DEVICE_CLOUD_ACCOUNT_CREATION);
		
		// The parent composite is returned as the dialog area, with cMain and its children already
		// inside it.
		return parent;
	}
	
	@Override
	protected Button getCancelButton() {
		return cancelButton;
	}
}
