/*
 * Toggles capture of a TCP console's output into a file. When run is checked while the console is
 * connected, it picks a path, either from a save dialog or from the console's configured path. It
 * opens a FileWriter and hands it to the console, keyed by that path, and unchecking removes the
 * writer by the same path. The action also listens on the plugin's ConsoleManager. When its own
 * console reports "consoleConnected" as false while capture is on, it stops capture and unchecks
 * itself.
 */
package com.pelviza.workbench.remoteConsole.view.actions;

import com.pelviza.workbench.remoteConsole.RemoteConsolePlugin;
import com.pelviza.workbench.remoteConsole.internal.ui.AbstractTCPConsole;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;

public class RedirectToFileAction implements IObjectActionDelegate, IViewActionDelegate, IPropertyChangeListener {
	private IWorkbenchPart targetPart;
	private FileDialog dialog;
	private String capturePath;
	private FileWriter writer;
	private IAction fAction=null;


	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		// bindTo runs before targetPart is replaced, because it compares the old part with the new
		// one.
		bindTo(targetPart);
		this.targetPart = targetPart;
	}

	public void run(IAction action) {
		// isChecked gives the state after the click, so true means the user asked to start
		// capture.
		if (action.isChecked()) {
			if (isConnected()) {
				startCapture(action);
				// startCapture unchecks the action on cancel or error, so the tooltip changes only
				// if capture really started.
				if (action.isChecked())
					action.setToolTipText("Stop the remote data capture.");
			} else {
				// When disconnected, the toggle is reverted and no file is opened.
				action.setChecked(false);
			}
		} else {
			// removeWriter uses the current capturePath, the same path that was passed to
			// addWriter.
			stopCapture();
			action.setToolTipText("Capture remote data to a file.");
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
        // Keeps the action so that propertyChange can uncheck it. Until a selection event arrives,
        // fAction is null and disconnect events are ignored.
        fAction=action;
     }
	
	private void selectCaptureFile() {
		if (targetPart instanceof AbstractTCPConsole){
			boolean promptCapturePath = ((AbstractTCPConsole)targetPart).getPromptCaptureFilePath();
			if (promptCapturePath){
				// Home directory as a fallback only; startCapture replaces it with the dialog
				// result.
				capturePath = System.getProperty("user.home");
				// The dialog is created once and reused. It is cleared when prompting is off, so
				// startCapture then uses capturePath directly.
				if (dialog == null){
					dialog = new FileDialog(targetPart.getSite().getShell(), SWT.SAVE);
					dialog.setText("Select a file to redirect the Console output");
					dialog.setFileName(System.getProperty("user.home"));
				}
			} else {
				dialog = null;
				if (targetPart instanceof AbstractTCPConsole){
					capturePath = ((AbstractTCPConsole)targetPart).getCaptureFilePath();
				}
			}
		}
	}

	public void init(IViewPart view) {
		bindTo(view);
		targetPart = view;
	}

	private void startCapture(IAction action) {
		selectCaptureFile();
		String newCapturePath = capturePath;
		if (dialog != null) {
			// open() returns null on cancel, which leads to the else branch below.
			newCapturePath = dialog.open();
		}
		if (newCapturePath != null) {
			capturePath = newCapturePath;
			File captureFile = new File(capturePath);
			try {
				// FileWriter(File) truncates any existing file at that path.
				writer = new FileWriter(captureFile);
				if (targetPart instanceof AbstractTCPConsole)
					((AbstractTCPConsole) targetPart).addWriter(writer, capturePath);
			} catch (IOException e) {
				action.setChecked(false);
				setError(e.getMessage());
			}
		} else {
			action.setChecked(false);
			final IAction ac=action;
			// The tooltip reset is posted to the display thread asynchronously.
			RemoteConsolePlugin.getStandardDisplay().asyncExec(new Runnable(){
				public void run() {
					ac.setToolTipText("Capture remote data to a file.");
				}
			});
			
		}
	}

	private void stopCapture() {
		if (targetPart instanceof AbstractTCPConsole)
			((AbstractTCPConsole) targetPart).removeWriter(capturePath);
	}

	private boolean isConnected() {
		// Parts that are not TCP consoles count as disconnected, so capture never starts for them.
		if (targetPart instanceof AbstractTCPConsole)
			return ((AbstractTCPConsole) targetPart).isConnect();
		return false;
	}

	protected void setError(String message) {
		MessageDialog.openError(targetPart.getSite().getShell(),
				"Console", message);  
	}
	
	public void propertyChange(PropertyChangeEvent event) {
		// Only events whose source is this action's own console are handled.
		if (event.getSource() instanceof AbstractTCPConsole && ((AbstractTCPConsole)event.getSource()).equals((AbstractTCPConsole)targetPart)) {
			String property = event.getProperty();
			boolean connected;
			 if (property.equals("consoleConnected")) {
				connected = ((Boolean) event.getNewValue()).booleanValue();
				// Capture is stopped only when it is on and the new connection value is false.
				if (fAction!=null && fAction.isChecked() && !connected) {
					stopCapture();
					fAction.setToolTipText("Capture remote data to a file.");
					fAction.setChecked(false);
				}
			 }
		}
	}
	
	private void bindTo(IWorkbenchPart part) {
		// ConsoleManager's list compares listeners by identity and ignores duplicate adds. So
		// binding to the same part again still leaves one registration.
		if ((targetPart!=null) && !targetPart.equals(part)) {
			RemoteConsolePlugin.getDefault().getConsoleManager().removePropertyChangeListener(this);
		}

		if (part!= null) {
			RemoteConsolePlugin.getDefault().getConsoleManager().addPropertyChangeListener(this);
		}
	}

}
