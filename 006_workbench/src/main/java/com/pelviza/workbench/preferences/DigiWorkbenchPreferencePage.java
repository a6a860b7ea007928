package com.pelviza.workbench.preferences;

import com.pelviza.workbench.WorkbenchPlugin;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Top-level workbench preference page. It currently shows an empty two-column container and stores
 * nothing.
 */
public class DigiWorkbenchPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {

	protected Control createContents(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridData gridData = new GridData ();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		container.setLayoutData(gridData);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		container.setLayout(layout);
		return container;
	}

	public void init(IWorkbench workbench) {
		// Runs before createContents, so the page is bound to the plug-in's own preference store
		// when its contents are built.
		setPreferenceStore(WorkbenchPlugin.getDefault().getPreferenceStore());
	}

	/**
	 * Apply the values on the field editors to the preference store
	 */
	protected void performApply() {
		// Add apply preferences information here if there are any.
	}

	/**
	 * Inherited method
	 */
	protected void performDefaults() {
		// Add default preferences information here if there are any.
	}

	/**
	 * Inherited method
	 */
	public boolean performOk() {
		// OK applies the same values as Apply before the default handling. Both are currently
		// empty.
		performApply();
		return super.performOk();
	}
}
