package com.pelviza.workbench.remoteConfiguration.internal.ui.remoteConfigurations;

import com.pelviza.workbench.remoteConfiguration.RemoteConfigurationPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationType;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;
import com.pelviza.workbench.remoteConfiguration.internal.ui.SWTUtil;
import com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationTab;
import com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationTabGroup;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Shows the tabs of a remote configuration's type and edits a working copy of the configuration
 * with them: its name, the tabs, Apply and Revert.
 */
public class RemoteConfigurationTabGroupViewer {

	private final RemoteTargetsConfigurationDialog dialog;
	private final Composite control;
	private final Text nameText;
	private final CTabFolder tabFolder;
	private final Button applyButton;
	private final Button revertButton;
	private IRemoteConfigurationWorkingCopy workingCopy;
	private IRemoteConfigurationTabGroup tabGroup;
	private IRemoteConfigurationType tabType;
	private boolean initializing;

	/**
	 * Creates the viewer's controls.
	 * 
	 * @param parent The parent composite.
	 * @param dialog The dialog the viewer is part of.
	 */
	public RemoteConfigurationTabGroupViewer(Composite parent, RemoteTargetsConfigurationDialog dialog) {
		this.dialog = dialog;
		control = new Composite(parent, SWT.NONE);
		control.setLayout(new GridLayout(2, false));
		SWTUtil.createLabel(control, "Name:"); //$NON-NLS-1$
		nameText = SWTUtil.createTextField(control);
		nameText.addModifyListener(e -> update());
		tabFolder = new CTabFolder(control, SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		tabFolder.setLayoutData(gd);
		Composite buttons = new Composite(control, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
		gd.horizontalSpan = 2;
		buttons.setLayoutData(gd);
		applyButton = SWTUtil.createPushButton(buttons, "Apply", null); //$NON-NLS-1$
		applyButton.addListener(SWT.Selection, e -> handleApplyPressed(false));
		revertButton = SWTUtil.createPushButton(buttons, "Revert", null); //$NON-NLS-1$
		revertButton.addListener(SWT.Selection, e -> handleRevertPressed());
	}

	private void update() {
		if (!initializing) {
			dialog.updateButtons();
			dialog.updateMessage();
		}
	}

	/**
	 * @return The viewer's top control.
	 */
	public Control getControl() {
		return control;
	}

	/**
	 * Shows a configuration: a saved one is edited through a new working copy, a working copy
	 * itself; a new working copy first gets its tabs' defaults.
	 * 
	 * @param configuration The configuration to show.
	 */
	public void setInput(IRemoteConfiguration configuration) {
		initializing = true;
		try {
			workingCopy = configuration.isWorkingCopy() ? (IRemoteConfigurationWorkingCopy) configuration
					: configuration.getWorkingCopy();
			showTabs(configuration.getType());
			if (workingCopy.getOriginal() == null)
				tabGroup.setDefaults(workingCopy);
			tabGroup.initializeFrom(workingCopy);
			nameText.setText(workingCopy.getName());
		} catch (CoreException e) {
			workingCopy = null;
			disposeTabs();
			ErrorDialog.openError(control.getShell(), "Device Manager", null, e.getStatus()); //$NON-NLS-1$
		} finally {
			initializing = false;
		}
		update();
	}

	private void showTabs(IRemoteConfigurationType type) throws CoreException {
		if (type == tabType)
			return;
		disposeTabs();
		tabGroup = type.getTabGroup();
		tabGroup.createTabs(dialog);
		for (IRemoteConfigurationTab tab : tabGroup.getTabs()) {
			tab.setRemoteConfigurationDialog(dialog);
			CTabItem item = new CTabItem(tabFolder, SWT.NONE);
			tab.createControl(tabFolder);
			item.setControl(tab.getControl());
			item.setText(tab.getName());
			item.setImage(tab.getImage());
		}
		tabType = type;
		tabFolder.setSelection(0);
		control.layout(true, true);
	}

	/**
	 * Disposes the tabs shown.
	 */
	public void disposeTabs() {
		for (CTabItem item : tabFolder.getItems()) {
			if (item.getControl() != null)
				item.getControl().dispose();
			item.dispose();
		}
		if (tabGroup != null)
			tabGroup.dispose();
		tabGroup = null;
		tabType = null;
	}

	/**
	 * @return The working copy being edited, or null.
	 */
	public IRemoteConfigurationWorkingCopy getWorkingCopy() {
		return workingCopy;
	}

	/**
	 * @return The tabs shown, empty when none.
	 */
	public IRemoteConfigurationTab[] getTabs() {
		return tabGroup == null ? new IRemoteConfigurationTab[0] : tabGroup.getTabs();
	}

	/**
	 * @return The index of the selected tab.
	 */
	public int getSelectedTab() {
		return tabFolder.getSelectionIndex();
	}

	/**
	 * Selects a tab.
	 * 
	 * @param index The tab index.
	 */
	public void setSelectedTab(int index) {
		tabFolder.setSelection(index);
	}

	/**
	 * Sets the name field.
	 * 
	 * @param name The configuration name.
	 */
	public void setName(String name) {
		nameText.setText(name);
	}

	/**
	 * Copies the values of the tabs and the name into the working copy.
	 */
	private void applyTabs(boolean forceSave) {
		tabGroup.performApply(workingCopy, forceSave);
		workingCopy.rename(nameText.getText().trim());
	}

	/**
	 * @return Whether the values shown differ from the saved configuration (a new one always).
	 */
	public boolean isDirty() {
		if (workingCopy == null || initializing)
			return false;
		IRemoteConfiguration original = workingCopy.getOriginal();
		if (original == null)
			return true;
		applyTabs(false);
		return !original.contentsEqual(workingCopy) || !original.getName().equals(workingCopy.getName());
	}

	/**
	 * @return The first error of the name or the tabs, or null.
	 */
	public String getErrorMesssage() {
		if (workingCopy == null)
			return null;
		String name = nameText.getText().trim();
		if (name.length() == 0)
			return "Configuration name cannot be empty"; //$NON-NLS-1$
		IRemoteConfiguration original = workingCopy.getOriginal();
		if ((original == null || !original.getName().equals(name))
				&& RemoteConfigurationPlugin.getDefault().getRemoteConfigurationManager().isExistingConfigurationName(name))
			return "A configuration with this name already exists"; //$NON-NLS-1$
		for (IRemoteConfigurationTab tab : getTabs())
			if (!tab.isValid(workingCopy) && tab.getErrorMessage() != null)
				return tab.getErrorMessage();
		return null;
	}

	/**
	 * @return Whether the working copy may be saved: a valid name and every tab can save.
	 */
	public boolean canSave() {
		if (workingCopy == null || getErrorMesssage() != null)
			return false;
		for (IRemoteConfigurationTab tab : getTabs())
			if (!tab.canSave())
				return false;
		return true;
	}

	/**
	 * Saves the working copy.
	 * 
	 * @param forceSave Passed on to the tabs' performApply.
	 */
	public void handleApplyPressed(boolean forceSave) {
		if (workingCopy == null)
			return;
		applyTabs(forceSave);
		try {
			IRemoteConfiguration saved = workingCopy.doSave();
			dialog.select(saved);
		} catch (CoreException e) {
			ErrorDialog.openError(control.getShell(), "Device Manager", null, e.getStatus()); //$NON-NLS-1$
		}
		update();
	}

	/**
	 * Shows the saved values again.
	 */
	public void handleRevertPressed() {
		if (workingCopy != null && workingCopy.getOriginal() != null)
			setInput(workingCopy.getOriginal());
	}

	/**
	 * Clears the viewer.
	 */
	public void clear() {
		workingCopy = null;
		disposeTabs();
		initializing = true;
		nameText.setText(""); //$NON-NLS-1$
		initializing = false;
	}

	/**
	 * Enables Apply and Revert.
	 */
	public void refresh() {
		boolean dirty = isDirty();
		applyButton.setEnabled(dirty && canSave());
		revertButton.setEnabled(dirty && workingCopy.getOriginal() != null);
		nameText.setEnabled(workingCopy != null);
	}
}
