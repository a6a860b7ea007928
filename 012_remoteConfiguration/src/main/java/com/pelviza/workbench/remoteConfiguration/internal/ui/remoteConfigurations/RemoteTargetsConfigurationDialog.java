/*
 * Shows a tree whose roots are the contributed configuration types and whose children are each
 * type's saved configurations, with a stacked page beside it holding the tab group viewer for a
 * configuration, a type's initial tab, or a description page. A change of tree selection first
 * goes through confirmUnsavedChanges, which may save, revert or cancel; on cancel the previously
 * shown selection is put back. The dialog registers itself with the manager as a configuration
 * listener when its content is created and removes itself in close, so saves and deletions refresh
 * the tree. The tab viewer calls back through updateButtons, updateMessage and select, and a
 * static field exposes the dialog while open runs.
 */
package com.pelviza.workbench.remoteConfiguration.internal.ui.remoteConfigurations;

import com.pelviza.workbench.remoteConfiguration.RemoteConfigurationPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationListener;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationType;
import com.pelviza.workbench.remoteConfiguration.internal.core.ConfigurationTypeAction;
import com.pelviza.workbench.remoteConfiguration.internal.core.RemoteConfigurationsManager;
import com.pelviza.workbench.remoteConfiguration.internal.ui.Dialog;
import com.pelviza.workbench.remoteConfiguration.internal.ui.SWTUtil;
import com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationDialog;
import com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationInitialTab;
import com.pelviza.workbench.remoteConfiguration.ui.IRemoteConfigurationTab;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * The Device Manager: the remote configuration types with their configurations in a tree, and
 * the tabs of the selected configuration (or the initial tab of the selected type) beside it.
 */
public class RemoteTargetsConfigurationDialog extends Dialog implements IRemoteConfigurationDialog,
		IRemoteConfigurationListener {

	/**
	 * Set when open starts and cleared in a finally block when open returns or throws, so it is
	 * null outside that call.
	 */
	private static RemoteTargetsConfigurationDialog fgCurrentlyVisibleDialog;

	private TreeViewer viewer;
	private RemoteConfigurationTabGroupViewer tabViewer;
	private Composite pages;
	private Composite typePage;
	private Label typeDescription;
	private ToolBarManager typeActions;
	private Button newButton;
	private Button deleteButton;
	/**
	 * When false, confirmUnsavedChanges returns true without asking anything.
	 */
	private boolean autoSelect = true;
	/**
	 * Selection whose page is shown; selectionChanged compares against it to ignore repeated
	 * events and restores it when the user cancels.
	 */
	private IStructuredSelection shownSelection = StructuredSelection.EMPTY;
	/**
	 * Caches each type's initial tab control so it is created once and reused; its keys are also
	 * the types whose initial tabs close disposes.
	 */
	private final HashMap<IRemoteConfigurationType, Control> initialTabs = new HashMap<IRemoteConfigurationType, Control>();
	/**
	 * Bound to the dialog composite, so tree images created through it are released when that
	 * composite is disposed.
	 */
	private LocalResourceManager resources;

	/**
	 * @param parentShell The parent shell.
	 * @param title The shell title.
	 */
	public RemoteTargetsConfigurationDialog(Shell parentShell, String title) {
		super(parentShell, title);
		// Adds resize and maximize to the inherited shell style.
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
	}

	/**
	 * @return The Device Manager dialog that is open, or null.
	 */
	public static IRemoteConfigurationDialog getCurrentlyVisibleRemoteConfigurationDialog() {
		return fgCurrentlyVisibleDialog;
	}

	private static RemoteConfigurationsManager getManager() {
		return RemoteConfigurationPlugin.getDefault().getRemoteConfigurationManager();
	}

	@Override
	public int open() {
		// The finally block clears the field even when super.open throws.
		fgCurrentlyVisibleDialog = this;
		try {
			return super.open();
		} finally {
			fgCurrentlyVisibleDialog = null;
		}
	}

	@Override
	protected void addContent(Composite dialogComp) {
		resources = new LocalResourceManager(JFaceResources.getResources(), dialogComp);
		SashForm sash = new SashForm(dialogComp, SWT.HORIZONTAL);
		sash.setLayoutData(new GridData(GridData.FILL_BOTH));
		Composite left = new Composite(sash, SWT.NONE);
		left.setLayout(new GridLayout(2, true));
		newButton = SWTUtil.createPushButton(left, "New", null); //$NON-NLS-1$
		newButton.addListener(SWT.Selection, e -> newConfiguration());
		deleteButton = SWTUtil.createPushButton(left, "Delete", null); //$NON-NLS-1$
		deleteButton.addListener(SWT.Selection, e -> deleteConfiguration());
		viewer = new TreeViewer(left, SWT.BORDER | SWT.SINGLE);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		viewer.getControl().setLayoutData(gd);
		// Ignores the viewer input and asks the manager directly; getParent returns null, so the
		// tree cannot reveal an element by walking up to its parent.
		viewer.setContentProvider(new ITreeContentProvider() {
			public Object[] getElements(Object input) {
				return getManager().getRemoteConfigurationTypes();
			}

			public Object[] getChildren(Object parent) {
				return parent instanceof IRemoteConfigurationType
						? getManager().getRemoteConfigurations((IRemoteConfigurationType) parent) : new Object[0];
			}

			public Object getParent(Object element) {
				return null;
			}

			public boolean hasChildren(Object element) {
				// Answers by building the full filtered child list, so every call scans all saved
				// configurations.
				return getChildren(element).length > 0;
			}
		});
		viewer.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				return element instanceof IRemoteConfigurationType ? ((IRemoteConfigurationType) element).getName()
						: ((IRemoteConfiguration) element).getName();
			}

			public Image getImage(Object element) {
				try {
					IRemoteConfigurationType type = element instanceof IRemoteConfigurationType
							? (IRemoteConfigurationType) element : ((IRemoteConfiguration) element).getType();
					// A configuration whose type cannot be resolved throws CoreException and is
					// shown without an image.
					return type.getImageDescriptor() == null ? null : resources.create(type.getImageDescriptor());
				} catch (CoreException e) {
					return null;
				}
			}
		});
		viewer.addSelectionChangedListener(e -> selectionChanged((IStructuredSelection) e.getSelection()));
		Composite right = new Composite(sash, SWT.NONE);
		right.setLayout(new GridLayout());
		typeActions = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
		typeActions.createControl(right);
		pages = new Composite(right, SWT.NONE);
		pages.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The pages composite stacks the tab viewer, the type page and any initial tab controls;
		// showPage and newConfiguration pick the top one.
		pages.setLayout(new StackLayout());
		tabViewer = new RemoteConfigurationTabGroupViewer(pages, this);
		typePage = new Composite(pages, SWT.NONE);
		typePage.setLayout(new GridLayout());
		typeDescription = new Label(typePage, SWT.WRAP);
		typeDescription.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Gives the tree 30% of the width and the pages 70%.
		sash.setWeights(new int[] { 30, 70 });
		getManager().addRemoteConfigurationListener(this);
	}

	@Override
	protected void initializeContent() {
		setTitle("Device Manager"); //$NON-NLS-1$
		setMessage("Create, manage and configure remote devices"); //$NON-NLS-1$
		// The manager is only a non-null input; the content provider looks it up itself.
		viewer.setInput(getManager());
		viewer.expandAll();
		// With no element, showPage shows the type page with a prompt to pick a type.
		showPage(null);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.CLOSE_ID)
			close();
		else
			super.buttonPressed(buttonId);
	}

	@Override
	public boolean close() {
		// Returning false leaves the dialog open; the question is skipped once the shell is gone.
		if (getShell() != null && !getShell().isDisposed() && !confirmUnsavedChanges())
			return false;
		getManager().removeRemoteConfigurationListener(this);
		if (tabViewer != null)
			tabViewer.disposeTabs();
		// getInitialTab may throw CoreException for a type; that case is ignored here.
		for (IRemoteConfigurationType type : initialTabs.keySet()) {
			try {
				type.getInitialTab().dispose();
			} catch (CoreException e) {
				// Nothing was created for it.
			}
		}
		return super.close();
	}

	/**
	 * Asks what to do with the changes of the configuration shown, if any.
	 * 
	 * @return false if the user cancelled.
	 */
	private boolean confirmUnsavedChanges() {
		// isDirty copies the tab values into the working copy as a side effect, so the name read
		// next reflects the edits.
		if (!autoSelect || !tabViewer.isDirty())
			return true;
		String name = tabViewer.getWorkingCopy().getName();
		// Changes that fail validation cannot be saved, so the user may only discard them (revert)
		// or stay.
		if (!tabViewer.canSave()) {
			if (!MessageDialog.openQuestion(getShell(), "Discard changes?", "The configuration \"" + name //$NON-NLS-1$ //$NON-NLS-2$
					+ "\" has unsaved changes that CANNOT be saved because of the following error:\n" //$NON-NLS-1$
					+ tabViewer.getErrorMesssage() + "\nDo you wish to discard changes?")) //$NON-NLS-1$
				return false;
			tabViewer.handleRevertPressed();
			return true;
		}
		MessageDialog dialog = new MessageDialog(getShell(), "Save changes?", null, "The configuration \"" + name //$NON-NLS-1$ //$NON-NLS-2$
				+ "\" has unsaved changes.  Do you wish to save them?", MessageDialog.QUESTION, //$NON-NLS-1$
				new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL }, 0);
		// Button 0 (Yes) saves, 1 (No) reverts to the saved values, and any other result, such as
		// Cancel, keeps the current page.
		switch (dialog.open()) {
		case 0:
			tabViewer.handleApplyPressed(false);
			return true;
		case 1:
			tabViewer.handleRevertPressed();
			return true;
		default:
			return false;
		}
	}

	private void selectionChanged(IStructuredSelection selection) {
		// Also ends the event that the restoring setSelection call below fires, since that
		// selection equals shownSelection.
		if (selection.equals(shownSelection))
			return;
		if (!confirmUnsavedChanges()) {
			viewer.setSelection(shownSelection);
			return;
		}
		shownSelection = selection;
		showPage(selection.getFirstElement());
	}

	/**
	 * Shows the tabs of a configuration, the initial tab of a type, or nothing.
	 */
	private void showPage(Object element) {
		// Stays the type page when the element is null or not a configuration.
		Control page = typePage;
		IRemoteConfigurationType type = null;
		if (element instanceof IRemoteConfiguration) {
			tabViewer.setInput((IRemoteConfiguration) element);
			page = tabViewer.getControl();
			// The type is read from the tree selection, not from element.
			type = getSelectedType();
		} else {
			// Clearing drops the working copy, so isDirty returns false until another
			// configuration is shown.
			tabViewer.clear();
			if (element instanceof IRemoteConfigurationType) {
				type = (IRemoteConfigurationType) element;
				page = getInitialTab(type);
				typeDescription.setText(type.getDescription() == null ? "" : type.getDescription()); //$NON-NLS-1$
			} else
				typeDescription.setText("Select a configuration type and press New."); //$NON-NLS-1$
		}
		// The toolbar is rebuilt on every call so it only holds the current type's actions.
		typeActions.removeAll();
		if (type != null)
			for (ConfigurationTypeAction action : type.getActions())
				typeActions.add(action);
		typeActions.update(true);
		((StackLayout) pages.getLayout()).topControl = page;
		pages.layout(true, true);
		updateButtons();
		updateMessage();
	}

	private Control getInitialTab(IRemoteConfigurationType type) {
		// A type without an initialTab attribute uses the shared description page.
		if (type.getAttribute("initialTab") == null) //$NON-NLS-1$
			return typePage;
		Control control = initialTabs.get(type);
		try {
			IRemoteConfigurationInitialTab initialTab = type.getInitialTab();
			if (control == null) {
				initialTab.createControl(pages);
				control = initialTab.getControl();
				initialTabs.put(type, control);
			}
			// Called on every showing, not only when the control is first created.
			initialTab.updateState(type);
		} catch (CoreException e) {
			RemoteConfigurationPlugin.getDefault().getLog().log(e.getStatus());
			// Falls back to the description page when the initial tab cannot be created.
			return typePage;
		}
		return control;
	}

	private IRemoteConfigurationType getSelectedType() {
		// With an empty selection element is null; the instanceof test fails and casting null
		// returns null.
		Object element = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
		try {
			return element instanceof IRemoteConfiguration ? ((IRemoteConfiguration) element).getType()
					: (IRemoteConfigurationType) element;
		} catch (CoreException e) {
			return null;
		}
	}

	private void newConfiguration() {
		IRemoteConfigurationType type = getSelectedType();
		// Unsaved changes are settled before the new working copy replaces them.
		if (type == null || !confirmUnsavedChanges())
			return;
		try {
			// Setting shownSelection before setSelection makes the resulting selection event
			// return early, so it does not replace the new working copy.
			shownSelection = new StructuredSelection(type);
			viewer.setSelection(shownSelection);
			// The name is made unique, e.g. "New_configuration (1)" when "New_configuration" is
			// taken; the copy has no original, so setInput applies the tab defaults.
			tabViewer.setInput(type.newInstance(null, generateName("New_configuration"))); //$NON-NLS-1$
			((StackLayout) pages.getLayout()).topControl = tabViewer.getControl();
			pages.layout(true, true);
		} catch (CoreException e) {
			RemoteConfigurationPlugin.getDefault().getLog().log(e.getStatus());
		}
		updateButtons();
		updateMessage();
	}

	private void deleteConfiguration() {
		Object element = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
		if (!(element instanceof IRemoteConfiguration) || !MessageDialog.openQuestion(getShell(), "Delete configuration", //$NON-NLS-1$
				"Do you wish to delete the configuration \"" + ((IRemoteConfiguration) element).getName() + "\"?")) //$NON-NLS-1$ //$NON-NLS-2$
			return;
		try {
			// The viewer is cleared first so it holds no working copy of the configuration being
			// deleted.
			tabViewer.clear();
			((IRemoteConfiguration) element).delete();
		} catch (CoreException e) {
			RemoteConfigurationPlugin.getDefault().getLog().log(e.getStatus());
		}
	}

	/**
	 * Selects a configuration in the tree and shows its tabs (after it was saved).
	 * 
	 * @param configuration The configuration.
	 */
	void select(IRemoteConfiguration configuration) {
		// Refreshed before selecting so a newly saved configuration is already in the tree.
		viewer.refresh();
		viewer.expandAll();
		// As in newConfiguration, shownSelection is set first so the selection event returns early
		// and showPage runs once below.
		shownSelection = new StructuredSelection(configuration);
		viewer.setSelection(shownSelection, true);
		showPage(configuration);
	}

	/*
	 * IRemoteConfigurationListener: the tree follows the saved configurations.
	 */
	public void remoteConfigurationAdded(IRemoteConfiguration configuration) {
		refreshTree();
	}

	public void remoteConfigurationChanged(IRemoteConfiguration configuration) {
		refreshTree();
	}

	public void remoteConfigurationRemoved(IRemoteConfiguration configuration) {
		refreshTree();
	}

	private void refreshTree() {
		// Guards against notifications that arrive after the tree control has been disposed.
		if (viewer != null && !viewer.getControl().isDisposed()) {
			viewer.refresh();
			viewer.expandAll();
		}
	}

	/*
	 * IRemoteConfigurationDialog
	 */
	public void updateButtons() {
		// Refreshing the tab viewer calls isDirty, which copies the tab values into the working
		// copy.
		if (tabViewer.getWorkingCopy() != null)
			tabViewer.refresh();
		// New needs a selected type or a configuration whose type resolves.
		newButton.setEnabled(getSelectedType() != null);
		deleteButton.setEnabled(((IStructuredSelection) viewer.getSelection()).getFirstElement() instanceof IRemoteConfiguration);
	}

	public void updateMessage() {
		// A null message clears any shown error.
		setErrorMessage(tabViewer.getErrorMesssage());
	}

	public void setName(String name) {
		tabViewer.setName(name);
	}

	public String generateName(String name) {
		return getManager().generateUniqueName(name);
	}

	public IRemoteConfigurationTab[] getTabs() {
		return tabViewer.getTabs();
	}

	public IRemoteConfigurationTab getActiveTab() {
		IRemoteConfigurationTab[] tabs = getTabs();
		int index = tabViewer.getSelectedTab();
		// getSelectedTab gives -1 with no selection, which yields null here.
		return index >= 0 && index < tabs.length ? tabs[index] : null;
	}

	public void setActiveTab(IRemoteConfigurationTab tab) {
		IRemoteConfigurationTab[] tabs = getTabs();
		// Compares by identity, so only the same tab instance is selected.
		for (int i = 0; i < tabs.length; i++)
			if (tabs[i] == tab)
				setActiveTab(i);
	}

	public void setActiveTab(int index) {
		tabViewer.setSelectedTab(index);
	}

	public boolean isAutoSelect() {
		return autoSelect;
	}

	/**
	 * @param autoSelect false while a configuration is restored, so that nothing asks about its
	 *            changes.
	 */
	public void setAutoSelect(boolean autoSelect) {
		this.autoSelect = autoSelect;
	}

	public RemoteConfigurationTabGroupViewer getTabViewer() {
		return tabViewer;
	}

	public TreeViewer getViewer() {
		return viewer;
	}

	public void run(boolean fork, boolean cancelable, IRunnableWithProgress runnable)
			throws InvocationTargetException, InterruptedException {
		// Runs the runnable through ModalContext on the shell's display with a
		// NullProgressMonitor, so no progress is reported.
		ModalContext.run(runnable, fork, new NullProgressMonitor(), getShell().getDisplay());
	}
}
