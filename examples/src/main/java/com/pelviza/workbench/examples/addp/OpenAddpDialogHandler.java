package com.pelviza.workbench.examples.addp;

import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.addp.AddpDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the device discovery dialog as a plug-in would that lets the user pick a device, with the
 * cloud account of the workbench preferences.
 */
public class OpenAddpDialogHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) {
		AddpDialog dialog = new AddpDialog(HandlerUtil.getActiveShell(event), "Device Discovery", //$NON-NLS-1$
				"Discover devices", "Select a device on the LAN, in the cloud or on a serial port.", //$NON-NLS-1$ //$NON-NLS-2$
				IMessageProvider.NONE);
		String server = WorkbenchPlugin.getDefault().getConfiguredIDigiServer();
		if (server != null && server.length() > 0)
			dialog.setiDigiInfo(server, null);
		dialog.setSize(900, 520, 700, 400);
		dialog.open();
		return null;
	}
}
