package com.pelviza.workbench.ui;

import com.pelviza.workbench.WorkbenchUIImages;
import com.pelviza.workbench.dialogs.CreateIDigiAccountDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

/**
 * This class is not itself a widget. It adds a two-column composite (icon, then link) to the
 * parent. The parent must use a GridLayout, because the composite's GridData spans the given
 * number of columns.
 */
public class IDigiAccountLinkComposite {

	private Label iDigiAccountLabel;
	private Link iDigiAccountLink;

	/**
	 * Creates a composite with a new iDigi account link.
	 *
	 * @param parent The parent composite.
	 * @param span The number of columns to use.
	 */
	public IDigiAccountLinkComposite(Composite parent, int span) {
		Composite linkComposite = new Composite(parent, SWT.NONE);
		linkComposite.setLayout(new GridLayout(2, false));
		linkComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, span, 1));
		// Create an iDigi icon.
		iDigiAccountLabel = new Label(linkComposite, SWT.NONE);
		iDigiAccountLabel.setImage(WorkbenchUIImages.getImage("ETOOL_IDIGI")); //$NON-NLS-1$
		iDigiAccountLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		// Create the link.
		iDigiAccountLink = new Link(linkComposite, SWT.NONE);
		// Only the anchored text is clickable and fires the selection event.
		iDigiAccountLink.setText("<a>Create a new iDigi Account</a>"); //$NON-NLS-1$
		iDigiAccountLink.setEnabled(true);
		iDigiAccountLink.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Open the account creation dialog when the link is selected.
		iDigiAccountLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// The parent's shell is used to parent the account dialog.
				CreateIDigiAccountDialog dialog = new CreateIDigiAccountDialog(
						parent.getShell(),
						"Create a new iDigi Account",
						"You can create a new iDigi Account from this web page.");
				dialog.open();
			}
		});
	}
}
