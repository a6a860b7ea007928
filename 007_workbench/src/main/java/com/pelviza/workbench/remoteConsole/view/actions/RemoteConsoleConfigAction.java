package com.pelviza.workbench.remoteConsole.view.actions;

import com.pelviza.workbench.remoteConsole.internal.ui.RemoteConsolePropertyPage;
import com.pelviza.workbench.ui.PropertyPageDialog;
import com.pelviza.workbench.ui.remoteConsole.view.RemoteConsole;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;

/**
 * <p>
 * This action opens a property page dialog used to configure the console view.
 * 
 * 
 * @see RemoteConsole
 */
public class RemoteConsoleConfigAction implements IObjectActionDelegate, IViewActionDelegate {
	private IWorkbenchPart targetPart;

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		this.targetPart = targetPart;
	}

	public void run(IAction action) {
		// targetPart must be a RemoteConsole, or the cast throws ClassCastException. The dialog
		// is parented by the part's shell.
		RemoteConsolePropertyPage propertyPage = new RemoteConsolePropertyPage((RemoteConsole) targetPart);
		PropertyPageDialog dialog = new PropertyPageDialog(targetPart.getSite().getShell(), propertyPage);
		dialog.setSize(propertyPage.getWidth(), propertyPage.getHeigh(), 430, 530);
		dialog.open();
	}

	/**
	 * The selection is ignored. The action always configures the part it was bound to.
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void init(IViewPart view) {
		targetPart = view;
	}
}
