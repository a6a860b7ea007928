package com.pelviza.workbench.tests;

import static com.pelviza.workbench.tests.AddpCheck.all;
import static com.pelviza.workbench.tests.AddpCheck.button;
import static com.pelviza.workbench.tests.AddpCheck.find;
import static com.pelviza.workbench.tests.AddpCheck.openDialog;
import static com.pelviza.workbench.tests.AddpCheck.press;
import static com.pelviza.workbench.tests.AddpCheck.select;
import static com.pelviza.workbench.tests.AddpCheck.toolItem;
import static com.pelviza.workbench.tests.AddpCheck.useCloudAccount;
import static com.pelviza.workbench.tests.AddpCheck.waitGone;
import static com.pelviza.workbench.tests.AddpCheck.waitRows;
import static com.pelviza.workbench.tests.AddpCheck.waitShell;
import static com.pelviza.workbench.tests.CheckRunner.check;
import static com.pelviza.workbench.tests.CheckRunner.ui;

import com.pelviza.device.DevicePlugin;
import com.pelviza.device.core.IDigiFinder;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/**
 * With the cloud account of the preferences (the cloud server stand-in named by the system
 * property pelviza.cloud), the discovery dialog registers the first ADDP device (its RCI service
 * asks for credentials, then its cloud connection is set over RCI) and the second one (no RCI:
 * the connection is set over ADDP EDP with its password; a wrong or cancelled one fails), removes the second
 * one's cloud record and registers it again, and the manual dialog registers devices by MAC and IMEI and refuses one already registered.
 */
public class AddpRegisterCheck implements Runnable {

	private static final String FIRST = "00:40:9D:5A:10:01"; //$NON-NLS-1$
	private static final String SECOND = "00:40:9D:5A:10:02"; //$NON-NLS-1$
	private static final String FIRST_ID = "00000000-00000000-00409DFF-FF5A1001"; //$NON-NLS-1$
	private static final String SECOND_ID = "00000000-00000000-00409DFF-FF5A1002"; //$NON-NLS-1$

	public void run() {
		useCloudAccount();
		IDigiFinder finder = DevicePlugin.getiDigiFinder(System.getProperty("pelviza.cloud"), "user", "secret", 10); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Shell dialog = openDialog();
		Table table = waitRows(dialog, 3);

		// the first device: registered, its RCI service answers 401 until the credentials are given
		select(table, FIRST);
		toolItem(dialog, "Register with iDigi"); //$NON-NLS-1$
		Shell credentials = waitShell("Authentication required", null); //$NON-NLS-1$
		ui(() -> {
			List<Text> fields = editable(credentials);
			fields.get(0).setText("root"); //$NON-NLS-1$
			fields.get(1).setText("secret"); //$NON-NLS-1$
		});
		press(credentials, "OK"); //$NON-NLS-1$
		press(waitShell("Device Registration", null), "OK"); //$NON-NLS-1$ //$NON-NLS-2$
		press(waitShell("Device successfully configured", null), "OK"); //$NON-NLS-1$ //$NON-NLS-2$
		waitRows(dialog, 4);
		check(finder.isRegistered(FIRST_ID, 10), "first device not registered"); //$NON-NLS-1$

		// the second device: no RCI service, so EDP over ADDP with the password typed for its
		// challenge; a wrong one fails the configuration
		Shell wrong = registerSecond(dialog, table, "wrong"); //$NON-NLS-1$
		press(waitShell("Root password", s -> s != wrong && all(s, Text.class).isEmpty()), "OK"); //$NON-NLS-1$ //$NON-NLS-2$
		press(waitShell("Device configuration failed", null), "OK"); //$NON-NLS-1$ //$NON-NLS-2$
		waitRows(dialog, 5);

		removeSecond(dialog, table, finder);

		// a cancelled password fails the configuration too
		select(table, SECOND);
		toolItem(dialog, "Register with iDigi"); //$NON-NLS-1$
		press(waitShell("Device Registration", null), "OK"); //$NON-NLS-1$ //$NON-NLS-2$
		press(waitShell("Root password", null), "Cancel"); //$NON-NLS-1$ //$NON-NLS-2$
		press(waitShell("Device configuration failed", null), "OK"); //$NON-NLS-1$ //$NON-NLS-2$
		waitRows(dialog, 5);
		removeSecond(dialog, table, finder);

		// registered again, with the right password
		registerSecond(dialog, table, "secret"); //$NON-NLS-1$
		press(waitShell("Device successfully configured", null), "OK"); //$NON-NLS-1$ //$NON-NLS-2$
		waitRows(dialog, 5);

		// the manual dialog: by MAC, by IMEI, and a device ID the account already holds
		ui(() -> {
			Link manual = find(dialog, Link.class, l -> l.getText().contains("Register Device Manually")); //$NON-NLS-1$
			manual.getDisplay().asyncExec(() -> manual.notifyListeners(SWT.Selection, new Event()));
		});
		Shell register = waitShell("Register", null); //$NON-NLS-1$
		registerManually(register, "Device MAC: ", 0, "00:40:9D:5A:10:09"); //$NON-NLS-1$ //$NON-NLS-2$
		press(waitShell("Device successfully registered", null), "OK"); //$NON-NLS-1$ //$NON-NLS-2$
		registerManually(register, "Device IMEI: ", 1, "123456789012345"); //$NON-NLS-1$ //$NON-NLS-2$
		press(waitShell("Device successfully registered", null), "OK"); //$NON-NLS-1$ //$NON-NLS-2$
		registerManually(register, "Device ID: ", 2, System.getProperty("pelviza.cloud.device")); //$NON-NLS-1$ //$NON-NLS-2$
		press(waitShell("Device already registered", null), "OK"); //$NON-NLS-1$ //$NON-NLS-2$
		check(finder.isRegistered("00000000-00000000-00409DFF-FF5A1009", 10), "MAC not registered"); //$NON-NLS-1$ //$NON-NLS-2$
		check(finder.isRegistered("00010000-00000000-01234567-89012345", 10), "IMEI not registered"); //$NON-NLS-1$ //$NON-NLS-2$
		press(register, "Close"); //$NON-NLS-1$
		waitGone(register);
		press(dialog, "Close"); //$NON-NLS-1$
		waitGone(dialog);
	}

	/** Removes the second device's cloud record (the row with its ID that is not the LAN one). */
	private static void removeSecond(Shell dialog, Table table, IDigiFinder finder) {
		ui(() -> {
			for (int i = 0; i < table.getItemCount(); i++)
				if (table.getItem(i).getText(6).equals(SECOND_ID) && !table.getItem(i).getText(3).equals(SECOND)) {
					table.setSelection(i);
					Event event = new Event();
					event.item = table.getItem(i);
					table.notifyListeners(SWT.Selection, event);
					return;
				}
			throw new AssertionError("no cloud row for the second device"); //$NON-NLS-1$
		});
		toolItem(dialog, "Remove from iDigi"); //$NON-NLS-1$
		press(waitShell("Device successfully removed", null), "OK"); //$NON-NLS-1$ //$NON-NLS-2$
		waitRows(dialog, 4);
		check(!finder.isRegistered(SECOND_ID, 10), "second device still registered"); //$NON-NLS-1$
	}

	/** Registers the second device with the given password for its challenge; returns the password dialog. */
	private static Shell registerSecond(Shell dialog, Table table, String password) {
		select(table, SECOND);
		toolItem(dialog, "Register with iDigi"); //$NON-NLS-1$
		press(waitShell("Device Registration", null), "OK"); //$NON-NLS-1$ //$NON-NLS-2$
		Shell shell = waitShell("Root password", null); //$NON-NLS-1$
		ui(() -> all(shell, Text.class).get(0).setText(password));
		press(shell, "OK"); //$NON-NLS-1$
		return shell;
	}

	/** The text fields one can type in, in order. */
	private static List<Text> editable(Shell shell) {
		return all(shell, Text.class).stream().filter(t -> (t.getStyle() & SWT.READ_ONLY) == 0).toList();
	}

	/** Picks the identification by its radio label, types it into its field and presses Register. */
	private static void registerManually(Shell register, String radio, int field, String value) {
		ui(() -> {
			for (Button button : all(register, Button.class))
				if ((button.getStyle() & SWT.RADIO) != 0 && button.getText().startsWith("Device ")) //$NON-NLS-1$
					button.setSelection(button.getText().equals(radio));
			find(register, Button.class, b -> b.getText().equals(radio)).notifyListeners(SWT.Selection, new Event());
			editable(register).get(field).setText(value);
			check(button(register, "Register").isEnabled(), "Register refused " + value); //$NON-NLS-1$ //$NON-NLS-2$
		});
		press(register, "Register"); //$NON-NLS-1$
	}
}
