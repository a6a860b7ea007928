package com.pelviza.workbench.tests;

import static com.pelviza.workbench.tests.CheckRunner.check;
import static com.pelviza.workbench.tests.CheckRunner.pause;
import static com.pelviza.workbench.tests.CheckRunner.ui;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationPresentationManager;
import org.eclipse.debug.ui.ILaunchConfigurationTabGroup;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.dialogs.PreferencesUtil;

import com.pelviza.lxnetes.internal.RemoteCommandLauncher;
import com.pelviza.workbench.remoteConsole.RemoteConsolePlugin;
import com.pelviza.workbench.remoteConsole.core.IOConnection;
import com.pelviza.workbench.remoteConsole.internal.ui.AbstractTCPConsole;
import com.pelviza.workbench.ui.remoteConsole.view.RemoteConsole;

/**
 * Telnet console, redirect to file, configuration, program tracking: launches of
 * the examples' launch configuration, filled in through its tab, against the telnet shell stand-in
 * (port in the system property pelviza.telnet.port; with login user/secret on pelviza.telnet.loginPort).
 */
public class RemoteConsoleCheck implements Runnable {

	static final String TYPE = "com.pelviza.workbench.examples.console.launchType"; //$NON-NLS-1$

	public void run() {
		try {
			int port = Integer.getInteger("pelviza.telnet.port"); //$NON-NLS-1$
			File capture = File.createTempFile("capture", ".txt"); //$NON-NLS-1$ //$NON-NLS-2$

			// the preference page sets the buffer and the capture file of the consoles opened next
			ui(() -> {
				PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null,
						"com.pelviza.workbench.remoteConsole.preferencePage", null, null); //$NON-NLS-1$
				dialog.setBlockOnOpen(false);
				dialog.open();
				Shell shell = dialog.getShell();
				find(shell, Text.class, t -> t.getText().equals("10000")).setText("500"); //$NON-NLS-1$ //$NON-NLS-2$
				Button always = find(shell, Button.class, b -> b.getText().equals("Always use:")); //$NON-NLS-1$
				select(always);
				find(always.getParent(), Text.class, t -> true).setText(capture.getPath());
				select(find(shell, Button.class, b -> b.getText().contains("Apply and Close") || b.getText().equals("OK"))); //$NON-NLS-1$ //$NON-NLS-2$
			});
			check("500".equals(RemoteConsolePlugin.getDefault().getMaxLinesPreference()), "max lines preference"); //$NON-NLS-1$ //$NON-NLS-2$
			check(capture.getPath().equals(RemoteConsolePlugin.getDefault().getCapturePath()), "capture path preference"); //$NON-NLS-1$

			// the launch opens a connected console, runs the command and finds its PID
			launch("telnet", port, null, null, "# ", "./hello"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			RemoteConsole console = RemoteConsolePlugin.getDefault().getRemoteConsoleFactory().getLastLaunched();
			waitFor(() -> console.isConnect(), "telnet console connected"); //$NON-NLS-1$
			waitFor(() -> console.getChildProcessPID() > 0, "PID of the launched program"); //$NON-NLS-1$
			int pid = console.getChildProcessPID();
			check(pidof(port, "hello").equals("" + pid), "pidof hello = " + pid); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			waitFor(() -> text(console).contains("hello running, pid " + pid), "program output shown"); //$NON-NLS-1$ //$NON-NLS-2$
			check(console.getMaxLines() == 500 && !console.getPromptCaptureFilePath(), "preferences of the new console: " //$NON-NLS-1$
					+ console.getMaxLines() + " " + console.getPromptCaptureFilePath()); //$NON-NLS-1$

			// Kill sends ^C: the program ends
			ui(() -> action(console, a -> a.getText() != null && a.getText().startsWith("Kill")).run()); //$NON-NLS-1$
			waitFor(() -> text(console).contains("^C"), "^C echoed"); //$NON-NLS-1$
			check(pidof(port, "hello").isEmpty(), "program killed"); //$NON-NLS-1$

			// capture while typed commands show their output, with backspace and escape output
			IAction redirect = action(console, a -> "com.pelviza.workbench.remoteConsole.redirectToFileAction".equals(a.getId())); //$NON-NLS-1$
			ui(() -> {
				redirect.setChecked(true);
				redirect.run();
			});
			type(console, "echo abX\bc\r"); //$NON-NLS-1$
			waitFor(() -> text(console).endsWith("echo abc\nabc\n"), "typed command and output"); //$NON-NLS-1$
			type(console, "echo -e 12\\b3\\e[1mX\r"); //$NON-NLS-1$
			waitFor(() -> text(console).endsWith("\n13X\n"), "escape sequences in output"); //$NON-NLS-1$
			ui(() -> {
				redirect.setChecked(false);
				redirect.run();
			});
			String captured = Files.readString(capture.toPath());
			check(captured.contains("abc\n") && captured.contains("13X\n"), "captured: " + captured); //$NON-NLS-1$

			// Clear and Scroll Lock
			ui(() -> action(console, a -> "Clear Console".equals(a.getToolTipText()) || a.getClass().getSimpleName().equals("ClearOutputAction")).run()); //$NON-NLS-1$ //$NON-NLS-2$
			check(text(console).isEmpty(), "cleared"); //$NON-NLS-1$
			type(console, "echo -e 1\\n2\\n3\\n4\\n5\\n6\\n7\\n8\\n9\\n10\\n11\\n12\\n13\\n14\\n15\\n16\\n17\\n18\\n19\\n20\\n21\\n22\\n23\\n24\\n25\\n26\\n27\\n28\\n29\\n30\\n31\\n32\\n33\\n34\\n35\\n36\\n37\\n38\\n39\\n40\r"); //$NON-NLS-1$
			waitFor(() -> text(console).endsWith("\n40\n"), "long output"); //$NON-NLS-1$
			type(console, "./loop\r"); //$NON-NLS-1$
			waitFor(() -> text(console).contains("loop running"), "program started"); //$NON-NLS-1$
			int[] top = new int[1];
			ui(() -> {
				IAction lock = action(console, a -> "Scroll Lock".equals(a.getText())); //$NON-NLS-1$
				lock.setChecked(true);
				lock.run();
				widget(console).setTopIndex(0);
				top[0] = widget(console).getTopIndex();
				action(console, a -> a.getText() != null && a.getText().startsWith("Kill")).run(); //$NON-NLS-1$
			});
			waitFor(() -> text(console).endsWith("^C\n"), "output under scroll lock"); //$NON-NLS-1$
			ui(() -> check(widget(console).getTopIndex() == top[0], "scroll lock keeps the view")); //$NON-NLS-1$

			// the console's configuration dialog changes the open console
			Display.getDefault().asyncExec(() -> action(console, a -> "com.pelviza.workbench.remoteConsole.configAction".equals(a.getId())).run()); //$NON-NLS-1$
			waitFor(() -> shell("Remote Console Configuration") != null, "configuration dialog"); //$NON-NLS-1$
			ui(() -> {
				Shell shell = shell("Remote Console Configuration"); //$NON-NLS-1$
				find(shell, Text.class, t -> t.getText().equals("500")).setText("20"); //$NON-NLS-1$ //$NON-NLS-2$
				select(find(shell, Button.class, b -> b.getText().equals("OK"))); //$NON-NLS-1$
			});
			waitFor(() -> console.getMaxLines() == 20, "max lines of the open console"); //$NON-NLS-1$
			String key = "." + console.getViewSite().getId() + "." + console.getViewSite().getSecondaryId(); //$NON-NLS-1$ //$NON-NLS-2$
			check(RemoteConsolePlugin.getDefault().getPreferenceStore().contains("remoteConsoleFontColor" + key), //$NON-NLS-1$
					"colour kept for the console"); //$NON-NLS-1$
			ui(() -> check(widget(console).getLineCount() <= 21, "buffer cut to 20 lines")); //$NON-NLS-1$

			// a capture ended by a disconnect keeps its text
			ui(() -> {
				redirect.setChecked(true);
				redirect.run();
			});
			type(console, "echo last\r"); //$NON-NLS-1$
			waitFor(() -> text(console).endsWith("\nlast\n"), "last output"); //$NON-NLS-1$
			ui(() -> RemoteConsolePlugin.getDefault().getRemoteConsoleFactory()
					.disconnectConsole(RemoteConsolePlugin.getDefault().getRemoteConsoleFactory().getSecondaryID(console)));
			check(!console.isConnect(), "disconnected"); //$NON-NLS-1$
			check(Files.readString(capture.toPath()).contains("last\n"), "capture ended by disconnect"); //$NON-NLS-1$

			// with login
			int loginPort = Integer.getInteger("pelviza.telnet.loginPort"); //$NON-NLS-1$
			launch("login", loginPort, "user", "secret", "$ ", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			RemoteConsole login = RemoteConsolePlugin.getDefault().getRemoteConsoleFactory().getLastLaunched();
			waitFor(() -> login.isConnect(), "console with login connected"); //$NON-NLS-1$
			type(login, "echo in\r"); //$NON-NLS-1$
			waitFor(() -> text(login).endsWith("echo in\nin\n"), "command after login"); //$NON-NLS-1$
			type(login, "echo fast"); //$NON-NLS-1$
			twice(login, "\r"); //$NON-NLS-1$
			waitFor(() -> text(login).contains("echo fast\nfast\n"), "keys typed at once"); //$NON-NLS-1$
			ui(() -> login.disconnect());

			// a missing prompt ends disconnected, a wrong port in the code's error
			launch("noprompt", port, null, null, "never> ", null); //$NON-NLS-1$ //$NON-NLS-2$
			RemoteConsole noPrompt = RemoteConsolePlugin.getDefault().getRemoteConsoleFactory().getLastLaunched();
			pause(3000);
			waitFor(() -> !noPrompt.isConnect() && noPrompt.getContentDescription().startsWith("Disconnected"), "missing prompt"); //$NON-NLS-1$ //$NON-NLS-2$
			int closed;
			try (ServerSocket free = new ServerSocket(0)) {
				closed = free.getLocalPort();
			}
			launch("wrongport", closed, null, null, "# ", null); //$NON-NLS-1$ //$NON-NLS-2$
			waitFor(() -> shell("Remote Console") != null, "error on a wrong port"); //$NON-NLS-1$
			ui(() -> {
				Shell error = shell("Remote Console"); //$NON-NLS-1$
				check(find(error, Control.class, c -> c.toString().contains("Could not find IP")) != null, "error text"); //$NON-NLS-1$
				error.close();
			});
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void launch(String name, int port, String user, String password, String prompt, String command) throws Exception {
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType(TYPE)
				.newInstance(null, name);
		// the fields of the type's tab, as Run Configurations creates and applies them
		ui(() -> {
			try {
				ILaunchConfigurationTabGroup group = LaunchConfigurationPresentationManager.getDefault().getTabGroup(wc, "run"); //$NON-NLS-1$
				group.createTabs(null, "run"); //$NON-NLS-1$
				Shell shell = new Shell();
				group.getTabs()[0].createControl(shell);
				group.setDefaults(wc);
				group.initializeFrom(wc);
				field(shell, "host", "127.0.0.1"); //$NON-NLS-1$ //$NON-NLS-2$
				field(shell, "port", "" + port); //$NON-NLS-1$ //$NON-NLS-2$
				field(shell, "prompt", prompt); //$NON-NLS-1$
				field(shell, "program", "hello"); //$NON-NLS-1$ //$NON-NLS-2$
				field(shell, "user", user); //$NON-NLS-1$
				field(shell, "password", password); //$NON-NLS-1$
				field(shell, "command", command); //$NON-NLS-1$
				group.performApply(wc);
				shell.dispose();
			} catch (CoreException e) {
				throw new AssertionError(e);
			}
		});
		wc.setAttribute("timeout", 2); //$NON-NLS-1$
		wc.doSave().launch("run", new NullProgressMonitor()); //$NON-NLS-1$
	}

	/** Types the value (if any) into the tab's text field after the attribute's label. */
	static void field(Composite tab, String attribute, String value) {
		if (value == null)
			return;
		Label label = find(tab, Label.class, l -> l.getText().equals(attribute + ":")); //$NON-NLS-1$
		List<Control> fields = List.of(label.getParent().getChildren());
		((Text) fields.get(fields.indexOf(label) + 1)).setText(value);
	}

	/** What pidof answers on a second connection, through RemoteCommandLauncher. */
	static String pidof(int port, String name) {
		RemoteCommandLauncher launcher = RemoteCommandLauncher.connect("127.0.0.1", port, "# ", 3); //$NON-NLS-1$ //$NON-NLS-2$
		check(launcher.isConnected() && launcher.sendCommand("pidof " + name, 3000), "pidof " + launcher.getErrorMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		String answer = launcher.getAnswer().trim();
		launcher.disconnect();
		return answer;
	}

	static void waitFor(BooleanSupplier condition, String what) {
		for (int i = 0; i < 100; i++) {
			boolean[] ok = new boolean[1];
			ui(() -> ok[0] = condition.getAsBoolean());
			if (ok[0])
				return;
			pause(100);
		}
		throw new AssertionError("timed out: " + what); //$NON-NLS-1$
	}

	/** Writes the keys to the console's connection twice at once: the second comes before the first is sent. */
	static void twice(RemoteConsole console, String keys) {
		ui(() -> {
			IOConnection io = (IOConnection) UiChecks.field(console, AbstractTCPConsole.class, "connectionIO"); //$NON-NLS-1$
			io.write(keys, 0);
			io.write(keys, 0);
		});
	}

	static StyledText widget(RemoteConsole console) {
		return (StyledText) console.getAdapter(Widget.class);
	}

	static String text(RemoteConsole console) {
		String[] text = new String[1];
		ui(() -> text[0] = widget(console).getText());
		return text[0];
	}

	/** Types the keys into the console as the user does. */
	static void type(RemoteConsole console, String keys) {
		for (char c : keys.toCharArray()) {
			ui(() -> {
				Event e = new Event();
				e.character = c;
				e.keyCode = c;
				widget(console).notifyListeners(SWT.KeyDown, e);
			});
			pause(20);
		}
	}

	static IAction action(RemoteConsole console, Predicate<IAction> which) {
		for (IContributionItem item : console.getViewSite().getActionBars().getToolBarManager().getItems())
			if (item instanceof ActionContributionItem && which.test(((ActionContributionItem) item).getAction()))
				return ((ActionContributionItem) item).getAction();
		throw new AssertionError("no such action"); //$NON-NLS-1$
	}

	static Shell shell(String title) {
		for (Shell s : Display.getDefault().getShells())
			if (s.isVisible() && title.equals(s.getText()))
				return s;
		return null;
	}

	/** Selects the button as a click does (a radio button deselects its siblings). */
	static void select(Button button) {
		if ((button.getStyle() & SWT.RADIO) != 0)
			for (Control sibling : button.getParent().getChildren())
				if (sibling instanceof Button && (sibling.getStyle() & SWT.RADIO) != 0)
					((Button) sibling).setSelection(false);
		button.setSelection(true);
		button.notifyListeners(SWT.Selection, new Event());
	}

	static <T extends Control> T find(Composite parent, Class<T> type, Predicate<T> which) {
		List<Control> todo = new ArrayList<>(List.of(parent.getChildren()));
		while (!todo.isEmpty()) {
			Control c = todo.remove(0);
			if (type.isInstance(c) && which.test(type.cast(c)))
				return type.cast(c);
			if (c instanceof Composite)
				todo.addAll(List.of(((Composite) c).getChildren()));
		}
		return null;
	}
}
