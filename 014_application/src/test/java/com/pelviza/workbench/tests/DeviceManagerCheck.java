package com.pelviza.workbench.tests;

import static com.pelviza.workbench.tests.CheckRunner.check;
import static com.pelviza.workbench.tests.CheckRunner.pause;
import static com.pelviza.workbench.tests.CheckRunner.ui;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

import com.pelviza.workbench.remoteConfiguration.RemoteConfigurationPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationType;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;
import com.pelviza.workbench.remoteConfiguration.internal.core.RemoteConfigurationsManager;
import com.pelviza.workbench.remoteConfiguration.internal.ui.remoteConfigurations.RemoteTargetsConfigurationDialog;
import com.pelviza.workbench.remoteConfiguration.ui.RemoteConfigurationAction;

/**
 * The Device Manager, opened by its command and by its action set's action, creates,
 * edits, applies (a saved one without asking again), reverts and deletes a configuration of the
 * example type; a tab error blocks Apply; closing with unsaved changes asks, and discarding
 * keeps the saved values. Also the manager's rules: types from the registry, configurations saved
 * and read back, attribute removal.
 */
public class DeviceManagerCheck implements Runnable {

	private static final String TYPE = "com.pelviza.workbench.examples.remoteConfiguration.device"; //$NON-NLS-1$
	private static final String HOST = "com.pelviza.workbench.examples.host"; //$NON-NLS-1$

	private RemoteTargetsConfigurationDialog dialog;

	public void run() {
		managerRules();
		Display display = Display.getDefault();
		display.asyncExec(() -> {
			try {
				PlatformUI.getWorkbench().getService(IHandlerService.class)
						.executeCommand("com.pelviza.workbench.remoteConfiguration.commands.openDeviceManager", null); //$NON-NLS-1$
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		waitForDialog();
		RemoteConfigurationsManager manager = RemoteConfigurationPlugin.getDefault().getRemoteConfigurationManager();
		IRemoteConfigurationType type = manager.getRemoteConfigurationType(TYPE);
		ui(() -> {
			check(Arrays.asList(manager.getRemoteConfigurationTypes()).contains(type), "example type listed"); //$NON-NLS-1$
			dialog.getViewer().setSelection(new StructuredSelection(type));
			press(dialog.getShell(), "New"); //$NON-NLS-1$
			check(dialog.getErrorMessage() != null && !button(dialog.getShell(), "Apply").isEnabled(), //$NON-NLS-1$
					"empty host shows an error and blocks Apply"); //$NON-NLS-1$
			host().setText("127.0.0.1"); //$NON-NLS-1$
			check(dialog.getErrorMessage() == null && button(dialog.getShell(), "Apply").isEnabled(), "Apply enabled"); //$NON-NLS-1$ //$NON-NLS-2$
			press(dialog.getShell(), "Apply"); //$NON-NLS-1$
		});
		File file = manager.getLocalLocation().append("New_configuration.remoteConfiguration").toFile(); //$NON-NLS-1$
		check(file.isFile(), "saved as " + file); //$NON-NLS-1$
		ui(() -> {
			host().setText("changed.example"); //$NON-NLS-1$
			press(dialog.getShell(), "Revert"); //$NON-NLS-1$
			check("127.0.0.1".equals(host().getText()), "revert"); //$NON-NLS-1$ //$NON-NLS-2$
			host().setText("changed.example"); //$NON-NLS-1$
		});
		display.asyncExec(() -> dialog.close());
		answer("Save changes?", "No"); //$NON-NLS-1$ //$NON-NLS-2$
		pause(300);
		check(RemoteTargetsConfigurationDialog.getCurrentlyVisibleRemoteConfigurationDialog() == null, "closed"); //$NON-NLS-1$
		check("127.0.0.1".equals(savedHost(manager.getRemoteConfigurations(type)[0])), "discard keeps"); //$NON-NLS-1$ //$NON-NLS-2$

		check(Arrays.stream(Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.actionSets")) //$NON-NLS-1$
				.flatMap(set -> Arrays.stream(set.getChildren("action"))) //$NON-NLS-1$
				.anyMatch(action -> RemoteConfigurationAction.class.getName().equals(action.getAttribute("class"))), //$NON-NLS-1$
				"action set registered"); //$NON-NLS-1$
		display.asyncExec(() -> {
			RemoteConfigurationAction action = new RemoteConfigurationAction();
			action.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
			action.init(action);
			action.run(action);
		});
		waitForDialog();
		ui(() -> {
			IRemoteConfiguration saved = manager.getRemoteConfigurations(type)[0];
			dialog.getViewer().setSelection(new StructuredSelection(saved));
			check("127.0.0.1".equals(host().getText()), "listed again after reopening"); //$NON-NLS-1$ //$NON-NLS-2$
			host().setText("applied.example"); //$NON-NLS-1$
		});
		display.asyncExec(() -> press(dialog.getShell(), "Apply")); //$NON-NLS-1$
		check(!answered("Save changes?", "No", 10), "Apply on a saved configuration asks again"); //$NON-NLS-1$ //$NON-NLS-2$
		check("applied.example".equals(savedHost(manager.getRemoteConfigurations(type)[0])), "applied"); //$NON-NLS-1$ //$NON-NLS-2$
		ui(() -> check("applied.example".equals(host().getText()), "tabs not shown after Apply")); //$NON-NLS-1$ //$NON-NLS-2$
		display.asyncExec(() -> press(dialog.getShell(), "Delete")); //$NON-NLS-1$
		answer("Delete configuration", "Yes"); //$NON-NLS-1$ //$NON-NLS-2$
		pause(300);
		check(!file.exists() && manager.getRemoteConfigurations(type).length == 0, "deleted"); //$NON-NLS-1$
		ui(() -> dialog.close());
	}

	/** Types from the registry, save and read back, attribute removal. */
	private static void managerRules() {
		RemoteConfigurationsManager manager = RemoteConfigurationPlugin.getDefault().getRemoteConfigurationManager();
		IRemoteConfigurationType type = manager.getRemoteConfigurationType(TYPE);
		check(type != null && "Example device".equals(type.getName()) && type.getActions().size() == 1 //$NON-NLS-1$
				&& "Show Target".equals(type.getActions().get(0).getText()), "type and its action read from the registry"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			IRemoteConfigurationWorkingCopy copy = type.newInstance(null, "rules"); //$NON-NLS-1$
			copy.setAttribute("s", "text"); //$NON-NLS-1$ //$NON-NLS-2$
			copy.setAttribute("i", 7); //$NON-NLS-1$
			copy.setAttribute("b", true); //$NON-NLS-1$
			copy.setAttribute("l", List.of("a", "b")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			copy.setAttribute("m", Map.of("k", "v")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			copy.setAttribute("gone", "x"); //$NON-NLS-1$ //$NON-NLS-2$
			copy.setAttribute("gone", (String) null); //$NON-NLS-1$
			check(!copy.getAttributes().containsKey("gone"), "null removes the attribute"); //$NON-NLS-1$ //$NON-NLS-2$
			IRemoteConfiguration saved = copy.doSave();
			IRemoteConfiguration read = new RemoteConfigurationsManager(manager.getLocalLocation()).getRemoteConfigurations()[0];
			check("rules".equals(read.getName()) && TYPE.equals(read.getType().getIdentifier()) && read.contentsEqual(saved) //$NON-NLS-1$
					&& read.getAttribute("i", 0) == 7 && read.getAttribute("l", List.of()).equals(List.of("a", "b")), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					"read back"); //$NON-NLS-1$
			saved.delete();
			check(manager.getRemoteConfigurations().length == 0, "deleted"); //$NON-NLS-1$
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static String savedHost(IRemoteConfiguration configuration) {
		try {
			return configuration.getAttribute(HOST, ""); //$NON-NLS-1$
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private void waitForDialog() {
		for (int i = 0; i < 100 && RemoteTargetsConfigurationDialog.getCurrentlyVisibleRemoteConfigurationDialog() == null; i++)
			pause(100);
		dialog = (RemoteTargetsConfigurationDialog) RemoteTargetsConfigurationDialog.getCurrentlyVisibleRemoteConfigurationDialog();
		check(dialog != null, "dialog open"); //$NON-NLS-1$
		pause(300);
	}

	private Text host() {
		return (Text) find(dialog.getTabs()[0].getControl(), c -> c instanceof Text);
	}

	/** Waits for a modal dialog with the given title and presses one of its buttons. */
	private static void answer(String title, String label) {
		if (!answered(title, label, 100))
			throw new AssertionError("no dialog " + title); //$NON-NLS-1$
	}

	/** Waits up to tries x 100 ms for a modal dialog with the given title and presses one of its buttons; false if none came. */
	private static boolean answered(String title, String label, int tries) {
		for (int i = 0; i < tries; i++) {
			pause(100);
			Shell[] found = new Shell[1];
			ui(() -> Arrays.stream(Display.getCurrent().getShells()).filter(s -> title.equals(s.getText())).findFirst()
					.ifPresent(s -> found[0] = s));
			if (found[0] != null) {
				Display.getDefault().asyncExec(() -> press(found[0], label));
				return true;
			}
		}
		return false;
	}

	private static void press(Composite root, String label) {
		button(root, label).notifyListeners(SWT.Selection, new Event());
	}

	private static Button button(Composite root, String label) {
		Button button = (Button) find(root, c -> c instanceof Button && label.equals(((Button) c).getText().replace("&", ""))); //$NON-NLS-1$ //$NON-NLS-2$
		check(button != null, "button " + label); //$NON-NLS-1$
		return button;
	}

	private static Control find(Control control, java.util.function.Predicate<Control> test) {
		if (test.test(control))
			return control;
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren()) {
				Control found = find(child, test);
				if (found != null)
					return found;
			}
		return null;
	}
}
