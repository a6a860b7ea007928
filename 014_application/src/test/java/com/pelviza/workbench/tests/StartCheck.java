/*
 * Checks a running workbench: every bundle whose symbolic name starts with com.pelviza must have
 * left the INSTALLED state, then on the UI thread the workbench and window advisors are compared
 * by class name and a file is opened in an editor so the window title can name it. After a pause
 * the shell's title is printed between brackets.
 */
package com.pelviza.workbench.tests;

import static com.pelviza.workbench.tests.CheckRunner.check;
import static com.pelviza.workbench.tests.CheckRunner.pause;
import static com.pelviza.workbench.tests.CheckRunner.ui;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * The window runs with the project's advisors, every project bundle is resolved, and the
 * title follows -showperspective / -showactivefile (printed for WorkbenchIT to compare).
 */
public class StartCheck implements Runnable {

	public void run() {
		// String.valueOf turns a null symbolic name into "null", so a bundle without one passes
		// instead of throwing.
		for (Bundle bundle : FrameworkUtil.getBundle(getClass()).getBundleContext().getBundles())
			check(!String.valueOf(bundle.getSymbolicName()).startsWith("com.pelviza") || bundle.getState() != Bundle.INSTALLED, //$NON-NLS-1$
					"unresolved bundle " + bundle.getSymbolicName()); //$NON-NLS-1$
		ui(() -> {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			check(window != null, "no workbench window"); //$NON-NLS-1$
			// field gives only the simple class name of the private field's value, so the package
			// of the advisor is not compared.
			check("ESPWorkbenchAdvisor".equals(field(PlatformUI.getWorkbench(), "advisor")), "workbench advisor"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			check("ESPWorkbenchWindowAdvisor".equals(field(window, "windowAdvisor")), "window advisor"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			try {
				IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("start"); //$NON-NLS-1$
				// Creating only when absent lets a kept workspace run the check again; the open
				// call follows because a newly created project is not open.
				if (!project.exists())
					project.create(null);
				project.open(null);
				IFile file = project.getFile("active.txt"); //$NON-NLS-1$
				if (!file.exists())
					file.create(new ByteArrayInputStream("text".getBytes()), true, null); //$NON-NLS-1$
				IDE.openEditor(window.getActivePage(), file);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// The pause gives the window time to change its title after the editor opens, before the
		// title is read.
		pause(500);
		ui(() -> System.out.println("PELVIZA-TITLE [" //$NON-NLS-1$
				+ PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getText() + "]")); //$NON-NLS-1$
	}

	private static String field(Object owner, String name) {
		try {
			// getDeclaredField looks only at the runtime class itself, so the field must be
			// declared there and not in a superclass.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner).getClass().getSimpleName();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
