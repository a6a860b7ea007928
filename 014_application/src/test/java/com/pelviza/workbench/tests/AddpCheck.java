package com.pelviza.workbench.tests;

import static com.pelviza.workbench.tests.CheckRunner.check;
import static com.pelviza.workbench.tests.CheckRunner.pause;
import static com.pelviza.workbench.tests.CheckRunner.ui;

import com.pelviza.workbench.WorkbenchPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * The discovery dialog (opened by the examples' command) lists the two ADDP device
 * stand-ins with their details and sorts by a column; the network settings dialog refuses a
 * malformed address and changes the device; each device restarts over ADDP, the second one after
 * a wrong and then the right password typed for its challenge.
 */
public class AddpCheck implements Runnable {

	private static final String FIRST = "00:40:9D:5A:10:01"; //$NON-NLS-1$
	private static final String SECOND = "00:40:9D:5A:10:02"; //$NON-NLS-1$

	public void run() {
		// the dialog's cloud search goes to a closed port of this machine
		WorkbenchPlugin.getDefault().setIDigiHostNamePreference("127.0.0.1:1"); //$NON-NLS-1$
		Shell dialog = openDialog();
		Table table = waitRows(dialog);

		// the list, the details of the selected device, sorting by the MAC column
		ui(() -> {
			check(text(table, FIRST, 2).equals("127.0.0.1"), "IP of the first device"); //$NON-NLS-1$ //$NON-NLS-2$
			check(text(table, SECOND, 2).equals("127.0.0.2"), "IP of the second device"); //$NON-NLS-1$ //$NON-NLS-2$
			check(text(table, FIRST, 5).equals("Pelviza Gateway X4"), "device type"); //$NON-NLS-1$ //$NON-NLS-2$
			check(text(table, FIRST, 6).equals("00000000-00000000-00409DFF-FF5A1001"), "device ID"); //$NON-NLS-1$ //$NON-NLS-2$
		});
		select(table, FIRST);
		ui(() -> {
			for (String detail : new String[] { "IP address: 127.0.0.1", "Subnet mask: 255.255.255.0", //$NON-NLS-1$ //$NON-NLS-2$
					"Default gateway: 127.0.0.1", "Firmware: 2.17.0", "Configured (DHCP)" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				check(find(dialog, Label.class, l -> l.getText().equals(detail)) != null, "detail " + detail); //$NON-NLS-1$
		});
		List<String> order = new ArrayList<>();
		for (int click = 0; click < 2; click++) {
			ui(() -> {
				table.getColumn(3).notifyListeners(SWT.Selection, new Event());
				order.add(table.getItem(0).getText(3));
			});
		}
		check(!order.get(0).equals(order.get(1)), "sorting by MAC " + order); //$NON-NLS-1$

		// network settings over RCI, seen by the next discovery
		select(table, FIRST);
		toolItem(dialog, "Configure network settings"); //$NON-NLS-1$
		Shell network = waitShell("Network settings", null); //$NON-NLS-1$
		ui(() -> {
			Button fixed = find(network, Button.class, b -> b.getText().startsWith("Use the following")); //$NON-NLS-1$
			Button dhcp = find(network, Button.class, b -> b.getText().startsWith("Obtain")); //$NON-NLS-1$
			dhcp.setSelection(false);
			fixed.setSelection(true);
			dhcp.notifyListeners(SWT.Selection, new Event());
			List<Text> fields = all(network, Text.class);
			fields.get(0).setText("127.0.0.300"); //$NON-NLS-1$
			check(!button(network, "OK").isEnabled(), "malformed address accepted"); //$NON-NLS-1$ //$NON-NLS-2$
			fields.get(0).setText("127.0.0.1"); //$NON-NLS-1$
			fields.get(1).setText("255.0.0.0"); //$NON-NLS-1$
			fields.get(2).setText("127.0.0.9"); //$NON-NLS-1$
			check(button(network, "OK").isEnabled(), "valid address refused"); //$NON-NLS-1$ //$NON-NLS-2$
		});
		press(network, "OK"); //$NON-NLS-1$
		waitGone(network);
		waitRows(dialog);
		select(table, FIRST);
		ui(() -> {
			check(find(dialog, Label.class, l -> l.getText().equals("Subnet mask: 255.0.0.0")) != null, "new subnet mask"); //$NON-NLS-1$ //$NON-NLS-2$
			check(find(dialog, Label.class, l -> l.getText().equals("Default gateway: 127.0.0.9")) != null, "new gateway"); //$NON-NLS-1$ //$NON-NLS-2$
			check(find(dialog, Label.class, l -> l.getText().equals("Configured (Static)")) != null, "static address"); //$NON-NLS-1$ //$NON-NLS-2$
		});

		// restart the first device with its default password
		restart(dialog, table, FIRST);
		waitRows(dialog);
		// the second device sends a challenge; a wrong password gives the code's message
		restart(dialog, table, SECOND);
		Shell password = waitShell("Root password", null); //$NON-NLS-1$
		ui(() -> all(password, Text.class).get(0).setText("wrong")); //$NON-NLS-1$
		press(password, "OK"); //$NON-NLS-1$
		Shell failure = waitShell("Root password", s -> find(s, Label.class, l -> l.getText().equals("Authentication Failure")) != null); //$NON-NLS-1$ //$NON-NLS-2$
		press(failure, "OK"); //$NON-NLS-1$
		waitGone(failure);
		waitRows(dialog);
		restart(dialog, table, SECOND);
		Shell again = waitShell("Root password", null); //$NON-NLS-1$
		ui(() -> all(again, Text.class).get(0).setText("secret")); //$NON-NLS-1$
		press(again, "OK"); //$NON-NLS-1$
		waitGone(again);
		waitRows(dialog);
		press(dialog, "Close"); //$NON-NLS-1$
		waitGone(dialog);
	}

	/** Opens the discovery dialog through the examples' command. */
	static Shell openDialog() {
		Display.getDefault().asyncExec(() -> {
			try {
				PlatformUI.getWorkbench().getService(IHandlerService.class)
						.executeCommand("com.pelviza.workbench.examples.addp.openDialog", null); //$NON-NLS-1$
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		return waitShell("Device Discovery", null); //$NON-NLS-1$
	}

	static void restart(Shell dialog, Table table, String mac) {
		select(table, mac);
		toolItem(dialog, "Restart device"); //$NON-NLS-1$
		Shell question = waitShell("Reboot device", null); //$NON-NLS-1$
		press(question, "Yes"); //$NON-NLS-1$
	}

	/** The text of a column of the row with the given MAC. */
	static String text(Table table, String mac, int column) {
		for (int i = 0; i < table.getItemCount(); i++)
			if (table.getItem(i).getText(3).equals(mac))
				return table.getItem(i).getText(column);
		throw new AssertionError("no row for " + mac); //$NON-NLS-1$
	}

	static void select(Table table, String mac) {
		ui(() -> {
			for (int i = 0; i < table.getItemCount(); i++) {
				if (table.getItem(i).getText(3).equals(mac)) {
					table.setSelection(i);
					Event event = new Event();
					event.item = table.getItem(i);
					table.notifyListeners(SWT.Selection, event);
					return;
				}
			}
			throw new AssertionError("no row for " + mac); //$NON-NLS-1$
		});
	}

	/** Runs the toolbar action whose tooltip starts with the text (later: it may open a dialog). */
	static void toolItem(Shell shell, String tooltip) {
		ui(() -> {
			for (ToolBar bar : all(shell, ToolBar.class))
				for (ToolItem item : bar.getItems())
					if (item.getToolTipText() != null && item.getToolTipText().startsWith(tooltip) && item.isEnabled()) {
						item.getDisplay().asyncExec(() -> item.notifyListeners(SWT.Selection, new Event()));
						return;
					}
			throw new AssertionError("no enabled tool item " + tooltip); //$NON-NLS-1$
		});
	}

	/** Presses the button with the given label (later: it may open a dialog). */
	static void press(Shell shell, String label) {
		ui(() -> {
			Button button = button(shell, label);
			button.getDisplay().asyncExec(() -> button.notifyListeners(SWT.Selection, new Event()));
		});
	}

	static Button button(Shell shell, String label) {
		Button button = find(shell, Button.class, b -> b.getText().replace("&", "").equals(label)); //$NON-NLS-1$ //$NON-NLS-2$
		check(button != null, "no button " + label); //$NON-NLS-1$
		return button;
	}

	/** Waits until the table lists both devices and no discovery runs. */
	static Table waitRows(Shell dialog) {
		return waitRows(dialog, 2);
	}

	/** Waits until the table lists the given number of devices and no discovery runs. */
	static Table waitRows(Shell dialog, int rows) {
		for (int i = 0; i < 150; i++) {
			pause(200);
			Table[] table = new Table[1];
			ui(() -> {
				Table t = find(dialog, Table.class, x -> true);
				Button close = button(dialog, "Close"); //$NON-NLS-1$
				if (t != null && t.getItemCount() == rows && close.isEnabled())
					table[0] = t;
			});
			if (table[0] != null)
				return table[0];
		}
		throw new AssertionError("the devices were not listed"); //$NON-NLS-1$
	}

	static Shell waitShell(String title, Predicate<Shell> also) {
		for (int i = 0; i < 150; i++) {
			pause(200);
			Shell[] found = new Shell[1];
			ui(() -> {
				for (Shell shell : Display.getCurrent().getShells())
					if (shell.isVisible() && title.equals(shell.getText()) && (also == null || also.test(shell)))
						found[0] = shell;
			});
			if (found[0] != null)
				return found[0];
		}
		throw new AssertionError("no window " + title); //$NON-NLS-1$
	}

	static void waitGone(Shell shell) {
		for (int i = 0; i < 150; i++) {
			pause(200);
			boolean[] gone = new boolean[1];
			ui(() -> gone[0] = shell.isDisposed());
			if (gone[0])
				return;
		}
		throw new AssertionError("window stays open"); //$NON-NLS-1$
	}

	static <T extends Widget> T find(Control root, Class<T> type, Predicate<T> test) {
		for (T widget : all(root, type))
			if (test.test(widget))
				return widget;
		return null;
	}

	static <T extends Widget> List<T> all(Control root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root))
			found.add(type.cast(root));
		if (root instanceof Composite)
			for (Control child : ((Composite) root).getChildren())
				found.addAll(all(child, type));
		return found;
	}

	/** Points the cloud preferences at the cloud server stand-in (system property pelviza.cloud) and its account. */
	static void useCloudAccount() {
		WorkbenchPlugin plugin = WorkbenchPlugin.getDefault();
		plugin.setIDigiIPSelectionPreference(false);
		plugin.setIDigiHostNamePreference(System.getProperty("pelviza.cloud")); //$NON-NLS-1$
		plugin.setIDigiLoginPreference("user"); //$NON-NLS-1$
		plugin.setIDigiPasswordPreference("secret"); //$NON-NLS-1$
	}
}
