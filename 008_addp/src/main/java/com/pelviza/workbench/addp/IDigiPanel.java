/*
 * Builds a bordered "iDigi" panel with a description and two icon-and-link rows for registering a
 * device. The automatic link starts disabled. enableRegisterLink enables it, swaps its text and
 * icon, and stores the selected device that the link's handler later hands to RegisterToiDigi.
 * That handler first checks the login, password and server preferences; if any is missing it opens
 * the preferences once and gives up if they are still missing. The manual link is always enabled
 * and opens a registration dialog without any device.
 */
package com.pelviza.workbench.addp;

import com.pelviza.device.core.model.IDevice;
import com.pelviza.workbench.WorkbenchPlugin;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

public class IDigiPanel extends Composite {
		
	/**
	 * Link acting on the selected device; its text and the icon in regSelectedLabel switch between
	 * register and remove in enableRegisterLink.
	 */
	private Link regSelectedLink;
	private Link regManualLink;
	private Label regSelectedLabel;
	private Label regManualLabel;
	private Label descriptionLabel;
	/**
	 * Device last passed to enableRegisterLink and read by the automatic link's handler when
	 * clicked; it is null whenever that link is disabled.
	 */
	private IDevice device;
		
	/**
	 * Constructor
	 * 
	 * @param rootPanel Instance of Root panel
	 * @param parent Instance of parent composite
	 */
	public IDigiPanel(final AddpPanel rootPanel, final Composite parent) {
		super(parent, SWT.FLAT);
		initComponents();
	}
	
	/**
	 * Method to initialize the components of this composite
	 */
	private void initComponents() {
		GridLayout layout = new GridLayout(1, false);
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayout(layout);

		ViewForm viewForm = new ViewForm(this, SWT.BORDER | SWT.FLAT);
		viewForm.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		Composite viewFormContents = new Composite(viewForm, SWT.FLAT);
		layout = new GridLayout(1, false);
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		viewFormContents.setLayout(layout);
		
		// Description composite
		Composite lComposite = new Composite(viewFormContents, SWT.NONE);
		lComposite.setLayout(new GridLayout(1, false));
		lComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		lComposite.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));

		Label titleLabel = new Label(lComposite, SWT.LEFT);
		titleLabel.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		// Same bold 10-point title font as the label's own font with the style replaced, freed by
		// the dispose listener below.
		FontData fontData = titleLabel.getFont().getFontData()[0];
		fontData.setStyle(SWT.BOLD);
		fontData.setHeight(10);
		final Font newFont = new Font(null, fontData);
		titleLabel.setFont(newFont);
		titleLabel.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				newFont.dispose();
			}
		});
		GridData gridData = new GridData(GridData.FILL, GridData.CENTER, true, false);
		titleLabel.setLayoutData(gridData);
		titleLabel.setText("iDigi");

		// Separator
		Label separator = new Label(viewFormContents, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));

		// Two columns: an icon label on the left and its link on the right, with the description
		// spanning both.
		Composite iDigiComposite = new Composite(viewFormContents, SWT.WRAP);
		iDigiComposite.setLayout(new GridLayout(2, false));
		iDigiComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		
		descriptionLabel = new Label(iDigiComposite, SWT.WRAP);
		descriptionLabel.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false, 2, 1));

		// Empty labels to adjust layout
		new Label(iDigiComposite, SWT.LEFT);
		new Label(iDigiComposite, SWT.LEFT);
		
		regSelectedLabel = new Label(iDigiComposite, SWT.NONE);
		regSelectedLink = new Link(iDigiComposite, SWT.NONE);
		
		regManualLabel = new Label(iDigiComposite, SWT.NONE);
		regManualLink = new Link(iDigiComposite, SWT.NONE);
		
		descriptionLabel.setText("You can register a Digi device into an iDigi account from this dialog.");
		
		regSelectedLink.setText("<a>Register Device Automatically</a>");
		// Stays disabled until enableRegisterLink gets a non-null device, so the handler below
		// never runs while device is null.
		regSelectedLink.setEnabled(false);
		regSelectedLink.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				String iDigiUser = WorkbenchPlugin.getDefault().getIDigiLoginPreference();
				String iDigiPass = WorkbenchPlugin.getDefault().getIDigiPasswordPreference();
				String iDigiServer = WorkbenchPlugin.getDefault().getConfiguredIDigiServer();
				// Empty strings count as missing just as null does, so all three settings must be
				// non-empty to go on.
				if (iDigiUser == null || iDigiPass == null || iDigiServer == null
						|| iDigiUser.length() == 0 || iDigiPass.length() == 0 || iDigiServer.length() == 0){
					
					MessageDialog.openError(getShell(), "iDigi Settings not found", 
							"You must fill the iDigi connection settings from the IDE preferences " +
							"in order to connect to iDigi Platform");
					
					// Open iDigi properties dialog
					if (!WorkbenchPlugin.getDefault().showiDigiPreferences())
						return;
					
					// Check the settings again
					iDigiUser = WorkbenchPlugin.getDefault().getIDigiLoginPreference();
					// A false return from showiDigiPreferences stops the handler before these
					// re-reads; otherwise the values may have changed in the dialog and are
					// checked once more below.
					iDigiPass = WorkbenchPlugin.getDefault().getIDigiPasswordPreference();
					iDigiServer = WorkbenchPlugin.getDefault().getConfiguredIDigiServer();
					if (iDigiUser == null || iDigiPass == null || iDigiServer == null
						|| iDigiUser.length() == 0 || iDigiPass.length() == 0 || iDigiServer.length() == 0){
						return;
					}
				}
				RegisterToiDigi iDigiRegistrator = new RegisterToiDigi(getShell(), device);
				// The flag is false only for devices of type 3, the same type for which
				// enableRegisterLink shows the remove text and icon.
				iDigiRegistrator.performiDigiRegistration(device.getType() != 3);
			}
		});
		
		regSelectedLabel.setImage(UIImages.getImage("icons/full/etool16/idigi_icon.png"));
		
		regManualLink.setText("<a>Register Device Manually</a>");
		regManualLink.setEnabled(true);
		regManualLink.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Unlike the automatic path, this dialog is not given the selected device.
				RegisterToiDigiDialog dialog = new RegisterToiDigiDialog(getShell(), 
						"Register", "Register Device", "This dialog allows the devices registration to iDigi",
						SWT.NONE);
				dialog.setSize(360, 490, 360, 490);
				dialog.open();
			}
		});

		regManualLabel.setImage(UIImages.getImage("icons/full/etool16/idigi_icon.png"));
		
		viewForm.setContent(viewFormContents);		
	}
	
	/**
	 * Enables or disables the register device link depending
	 * on a selected device
	 * @param device - the selected device, or null if none is selected
	 */
	public void enableRegisterLink(final IDevice device) {
		// Guards against a call before initComponents has created the link.
		if (regSelectedLink == null)
			return;
		
		// A null device disables the link but keeps its last text and icon, and the stored device
		// becomes null at the end.
		regSelectedLink.setEnabled(device != null);
		
		// For example, a type 3 device gets "Remove Selected Device" with the remove icon, and any
		// other non-null device gets the register text and icon back.
		if (device != null && device.getType() == 3) {
			regSelectedLink.setText("<a>Remove Selected Device</a>");
			regSelectedLabel.setImage(UIImages.getImage("icons/full/etool16/remove_idigi.png"));
		} else if (device != null) {
			regSelectedLink.setText("<a>Register Device Automatically</a>");
			regSelectedLabel.setImage(UIImages.getImage("icons/full/etool16/idigi_icon.png"));
		}
		this.device = device;
	}
}
