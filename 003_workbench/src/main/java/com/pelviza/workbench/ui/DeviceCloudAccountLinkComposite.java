/*
 * Builds a row, inside a caller-supplied parent, holding an icon label and a hyperlink; clicking
 * the link opens a dialog for creating a device cloud account. All widget creation and wiring
 * happens in the constructor, and the two fields only keep references to the created widgets.
 */
package com.pelviza.workbench.ui;

import com.pelviza.workbench.WorkbenchUIImages;
import com.pelviza.workbench.dialogs.CreateDeviceCloudAccountDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

public class DeviceCloudAccountLinkComposite {
	
	private Label cloudAccountLabel;
	private Link cloudAccountLink;
	
	public DeviceCloudAccountLinkComposite(final Composite parent, int numColumns) {
		// Delegates with fixed default link text and a 10-pixel vertical indent.
		this(parent, numColumns, "Create a new Device Cloud Account", 10);
	}
	public DeviceCloudAccountLinkComposite(final Composite parent, int numColumns, final String linkText, int verticalIndent) {
		
		Composite cloudAccountComposite = new Composite(parent, SWT.NONE);
		cloudAccountComposite.setBackground(parent.getBackground());
		// Two columns, not of equal width: the icon label fills the first cell and the link the
		// second.
		cloudAccountComposite.setLayout(new GridLayout(2, false));
		// Spans numColumns cells of the parent and grabs extra horizontal space only; GridData as
		// layout data assumes the parent uses a GridLayout.
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false, numColumns, 1);
		data.verticalIndent = verticalIndent;
		cloudAccountComposite.setLayoutData(data);
		
		cloudAccountLabel = new Label(cloudAccountComposite, SWT.NONE);
		cloudAccountLabel.setBackground(parent.getBackground());
		cloudAccountLabel.setImage(WorkbenchUIImages.getImage("ETOOL_DEVICE_CLOUD"));
		cloudAccountLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		
		cloudAccountLink = new Link(cloudAccountComposite, SWT.NONE);
		cloudAccountLink.setBackground(parent.getBackground());
		// The <a> tags make the whole text one anchor; linkText is inserted unescaped, so any
		// markup in it is parsed by Link.
		cloudAccountLink.setText("<a>" + linkText + "</a>");
		cloudAccountLink.setEnabled(true);
		cloudAccountLink.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		cloudAccountLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Title and message are fixed whatever linkText says.
				CreateDeviceCloudAccountDialog cloudAccountDialog = new CreateDeviceCloudAccountDialog(parent.getShell(), "Create a new Device Cloud Account", "You can create a new Device Cloud Account from this web page.");
				cloudAccountDialog.open();
			}
		});
	}
}
