package com.pelviza.workbench.tests;

import static com.pelviza.workbench.tests.CheckRunner.pause;
import static com.pelviza.workbench.tests.CheckRunner.ui;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IViewPart;

/**
 * Helpers of the monitoring, register and flasher checks: find shells and widgets, press
 * buttons, run a view's tool bar actions, reach private members, take a screenshot.
 */
final class UiChecks {

	private UiChecks() {
	}

	/** Waits (off the UI thread) for a visible shell with the title. */
	static Shell shell(String title, long millis) {
		Shell shell = findShell(title, millis);
		if (shell == null)
			throw new AssertionError("no shell " + title); //$NON-NLS-1$
		return shell;
	}

	/** Waits (off the UI thread) for a visible shell with the title; null if none comes. */
	static Shell findShell(String title, long millis) {
		long end = System.currentTimeMillis() + millis;
		Shell[] found = new Shell[1];
		while (found[0] == null && System.currentTimeMillis() < end) {
			pause(200);
			ui(() -> {
				for (Shell shell : Display.getCurrent().getShells())
					if (shell.isVisible() && title.equals(shell.getText()))
						found[0] = shell;
			});
		}
		return found[0];
	}

	/** The widgets of the type under the composite, depth first. */
	static <T extends Widget> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Composite)
				found.addAll(find((Composite) child, type));
		}
		return found;
	}

	/** The button with the label. */
	static Button button(Composite parent, String label) {
		for (Button button : find(parent, Button.class))
			if (label.equals(button.getText()))
				return button;
		throw new AssertionError("no button " + label); //$NON-NLS-1$
	}

	/** Presses the button with the label (UI thread). */
	static void press(Composite parent, String label) {
		button(parent, label).notifyListeners(SWT.Selection, new Event());
	}

	/** Waits for the shell with the title and presses its button with the label. */
	static void answer(String title, String label) {
		Shell shell = shell(title, 5000);
		ui(() -> press(shell, label));
	}

	/** The texts of the labels under the composite, joined. */
	static String labels(Composite parent) {
		StringBuilder text = new StringBuilder();
		for (Label label : find(parent, Label.class))
			text.append(label.getText()).append('\n');
		return text.toString();
	}

	/** The view's tool bar action with the text. */
	static IAction action(IViewPart view, String text) {
		for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems())
			if (item instanceof ActionContributionItem && text.equals(((ActionContributionItem) item).getAction().getText()))
				return ((ActionContributionItem) item).getAction();
		throw new AssertionError("no action " + text); //$NON-NLS-1$
	}

	/** A field declared by the class. */
	static Object field(Object owner, Class<?> declaring, String name) {
		try {
			Field field = declaring.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls a method declared by the class. */
	static Object call(Object owner, Class<?> declaring, String name, Class<?>[] types, Object... args) {
		try {
			Method method = declaring.getDeclaredMethod(name, types);
			method.setAccessible(true);
			return method.invoke(owner, args);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls a public method without arguments. */
	static Object invoke(Object owner, String name) {
		try {
			return owner.getClass().getMethod(name).invoke(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Saves a screenshot of the display when -Dpelviza.shots names a folder. */
	static void screenshot(String name) {
		String folder = System.getProperty("pelviza.shots"); //$NON-NLS-1$
		if (folder == null)
			return;
		pause(1000);
		try {
			new ProcessBuilder("import", "-window", "root", folder + "/" + name + ".png").start().waitFor(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		} catch (Exception e) {
			System.out.println("no screenshot: " + e); //$NON-NLS-1$
		}
	}
}
