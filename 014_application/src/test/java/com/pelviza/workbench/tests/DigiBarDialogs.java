package com.pelviza.workbench.tests;

import static com.pelviza.workbench.tests.CheckRunner.ui;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Helpers of the notification center checks: answering the message dialogs the pages
 * open, opening a preference page in the workbench's preference dialog, reading private fields.
 */
final class DigiBarDialogs {

	private DigiBarDialogs() {
	}

	/**
	 * Runs the task in the UI thread, answering each message dialog it opens with the given button.
	 * @return the messages of the dialogs answered
	 */
	static List<String> answering(String button, Runnable task) {
		List<String> messages = new ArrayList<>();
		Runnable poll = new Runnable() {
			public void run() {
				for (Shell shell : Display.getCurrent().getShells())
					if (!shell.isDisposed() && shell.isVisible() && shell.getData() instanceof MessageDialog) {
						messages.add(text(shell, Label.class));
						press(shell, button);
					}
				Display.getCurrent().timerExec(100, this);
			}
		};
		ui(() -> {
			Display.getCurrent().timerExec(100, poll);
			try {
				task.run();
			} finally {
				Display.getCurrent().timerExec(-1, poll);
			}
		});
		return messages;
	}

	/** @return the texts of the widgets of the given type under the control, one a line */
	static String text(Control control, Class<?> type) {
		StringBuilder text = new StringBuilder();
		if (type.isInstance(control)) {
			try {
				text.append(control.getClass().getMethod("getText").invoke(control)).append('\n'); //$NON-NLS-1$
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				text.append(text(child, type));
		return text.toString();
	}

	/** Presses the button with the given text under the control. */
	static boolean press(Control control, String label) {
		if (control instanceof Button && label.equals(((Button) control).getText())) {
			control.notifyListeners(SWT.Selection, new Event());
			return true;
		}
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				if (press(child, label))
					return true;
		return false;
	}

	/** Opens the workbench preference dialog on the page (not blocking); call in the UI thread. */
	static PreferenceDialog open(String pageId) {
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), pageId, null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/** @return the value of the field declared by the object's class or one of its super classes */
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) {
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the super class
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name); //$NON-NLS-1$
	}

	/** Calls the method (without parameters, or with one String) declared by the object's class. */
	static Object call(Object owner, String name, Object... args) {
		try {
			java.lang.reflect.Method method = args.length == 0 ? owner.getClass().getDeclaredMethod(name)
					: owner.getClass().getDeclaredMethod(name, String.class);
			method.setAccessible(true);
			return method.invoke(owner, args);
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw new AssertionError(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
