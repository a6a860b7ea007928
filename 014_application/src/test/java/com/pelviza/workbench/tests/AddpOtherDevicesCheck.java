package com.pelviza.workbench.tests;

import static com.pelviza.workbench.tests.AddpCheck.find;
import static com.pelviza.workbench.tests.AddpCheck.openDialog;
import static com.pelviza.workbench.tests.AddpCheck.press;
import static com.pelviza.workbench.tests.AddpCheck.toolItem;
import static com.pelviza.workbench.tests.AddpCheck.useCloudAccount;
import static com.pelviza.workbench.tests.AddpCheck.waitShell;
import static com.pelviza.workbench.tests.AddpCheck.waitGone;
import static com.pelviza.workbench.tests.AddpCheck.waitRows;
import static com.pelviza.workbench.tests.CheckRunner.check;
import static com.pelviza.workbench.tests.CheckRunner.ui;

import com.pelviza.serial.ports.utils.COMPortUtils;
import com.pelviza.workbench.x3.X3Plugin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

/**
 * With the cloud account of the preferences (the cloud server stand-in named by the
 * system property pelviza.cloud) and the X3 device stand-in on a serial port (pelviza.x3.port),
 * the discovery dialog lists the account's device and the X3 device beside the LAN ones; the
 * cloud device restarts through the cloud server; the X3 device is registered in the cloud,
 * its cloud connection set over RCI through the router and, as offered, restarted.
 */
public class AddpOtherDevicesCheck implements Runnable {

	public void run() {
		useCloudAccount();
		Shell dialog = openDialog();
		Table table = waitRows(dialog, 4);
		String id = System.getProperty("pelviza.cloud.device"); //$NON-NLS-1$
		ui(() -> {
			int row = -1;
			for (int i = 0; i < table.getItemCount(); i++)
				if (table.getItem(i).getText(6).equals(id))
					row = i;
			check(row >= 0, "cloud device not listed"); //$NON-NLS-1$
			check(table.getItem(row).getText(5).equals("Pelviza Gateway X4"), "cloud device type"); //$NON-NLS-1$ //$NON-NLS-2$
			String mac = table.getItem(row).getText(3);
			check(mac.length() > 0, "cloud device MAC"); //$NON-NLS-1$
		});
		ui(() -> {
			for (int i = 0; i < table.getItemCount(); i++)
				if (table.getItem(i).getText(6).equals(id)) {
					table.setSelection(i);
					Event event = new Event();
					event.item = table.getItem(i);
					table.notifyListeners(SWT.Selection, event);
				}
			check(find(dialog, Label.class, l -> l.getText().equals("Connected")) != null, "cloud device status"); //$NON-NLS-1$ //$NON-NLS-2$
		});
		// the cloud device restarts through the cloud server (RCI over SCI)
		toolItem(dialog, "Restart device"); //$NON-NLS-1$
		press(waitShell("Reboot device", null), "Yes"); //$NON-NLS-1$ //$NON-NLS-2$
		waitRows(dialog, 4);
		// the X3 device on its port
		String port = System.getProperty("pelviza.x3.port"); //$NON-NLS-1$
		ui(() -> {
			for (int i = 0; i < table.getItemCount(); i++)
				if (table.getItem(i).getText(4).equals(port)) {
					check(table.getItem(i).getText(2).equals("NA"), "serial device IP"); //$NON-NLS-1$ //$NON-NLS-2$
					check(table.getItem(i).getText(5).equals("Pelviza Gateway X4"), "serial device type"); //$NON-NLS-1$ //$NON-NLS-2$
					table.setSelection(i);
					Event event = new Event();
					event.item = table.getItem(i);
					table.notifyListeners(SWT.Selection, event);
					check(find(dialog, Label.class, l -> l.getText().equals("COM Port: " + port)) != null, "serial device port"); //$NON-NLS-1$ //$NON-NLS-2$
					return;
				}
			throw new AssertionError("serial device not listed"); //$NON-NLS-1$
		});
		// the X3 device registered; its cloud connection is set, then the restart offered
		toolItem(dialog, "Register with iDigi"); //$NON-NLS-1$
		press(waitShell("Device Registration", null), "OK"); //$NON-NLS-1$ //$NON-NLS-2$
		press(waitShell("Device restart", null), "OK"); //$NON-NLS-1$ //$NON-NLS-2$
		press(waitShell("Device successfully configured", null), "OK"); //$NON-NLS-1$ //$NON-NLS-2$
		waitRows(dialog, 5);
		String settings = X3Plugin.getX3RouterManager().getX3Router(port, COMPortUtils.USB_SERIAL_PARAMS)
				.sendRCIATCommand("<query_setting><mgmtconnection/></query_setting>", true); //$NON-NLS-1$
		check(settings.contains("<serverAddress>en://" + System.getProperty("pelviza.cloud") + "</serverAddress>") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				&& settings.contains("<connectionEnabled>on</connectionEnabled>"), settings); //$NON-NLS-1$
		press(dialog, "Close"); //$NON-NLS-1$
		waitGone(dialog);
	}
}
