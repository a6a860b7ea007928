/*
 * Opens a new flasher dialog on the active workbench window's shell each time the command runs.
 */
package com.pelviza.workbench.examples.ui;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the flasher dialog.
 */
public class UpdateFlashHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) {
		new ExampleFlasherDialog(HandlerUtil.getActiveWorkbenchWindow(event).getShell()).open();
		// Returns null as the command's result.
		return null;
	}
}
