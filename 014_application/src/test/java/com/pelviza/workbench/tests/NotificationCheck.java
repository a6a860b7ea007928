package com.pelviza.workbench.tests;

import static com.pelviza.workbench.tests.CheckRunner.check;
import static com.pelviza.workbench.tests.CheckRunner.pause;
import static com.pelviza.workbench.tests.CheckRunner.ui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.BooleanSupplier;

import com.pelviza.support.digibar.core.BarAction;
import com.pelviza.support.digibar.digiBarPlugin;
import com.pelviza.support.digibar.ui.views.NotificationsView;
import com.pelviza.support.ui.bar.AlertsBar;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PlatformUI;

/**
 * The bar is up from the start with the example's action, which blinks as its news file
 * (served by DigiBarIT) has news; clicking it opens the Notification Center at its section and
 * stops the blinking; Refresh reads the news again; opening an item shows its URL in the browser.
 */
public class NotificationCheck implements Runnable {

	/** The ID of the examples' contribution. */
	static final String NEWS = "com.pelviza.workbench.examples.digibar.news"; //$NON-NLS-1$

	public void run() {
		AlertsBar bar = digiBarPlugin.getDefault().getLaunchBar();
		check(bar != null, "no bar after the start"); //$NON-NLS-1$
		BarAction action = action(bar);
		check(action != null && "Example News".equals(action.getText()), "example action"); //$NON-NLS-1$ //$NON-NLS-2$
		waitFor(() -> action.isBlinking(), "the action does not blink"); //$NON-NLS-1$

		ui(() -> action.run());
		check(!action.isBlinking(), "still blinking after the click"); //$NON-NLS-1$
		check(NEWS.equals(digiBarPlugin.getDefault().getActiveSection()), "section not opened"); //$NON-NLS-1$
		NotificationsView view = (NotificationsView) digiBarPlugin.getNotificationCenterView();
		check(view != null, "view not opened"); //$NON-NLS-1$
		ui(() -> check(links(view).contains("<a>First news</a>") //$NON-NLS-1$
				&& sections().contains("Example News"), "section and items shown")); //$NON-NLS-1$ //$NON-NLS-2$

		try {
			Files.writeString(Path.of(System.getProperty("pelviza.test.news")), "2026-02-01 10:00|Second news|" //$NON-NLS-1$ //$NON-NLS-2$
					+ System.getProperty("pelviza.news.url").replace("news.txt", "item2.html") + "|The second item.\n", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					StandardOpenOption.APPEND);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		ui(() -> {
			for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems())
				if (item instanceof ActionContributionItem && "Refresh".equals(((ActionContributionItem) item).getAction().getText())) //$NON-NLS-1$
					((ActionContributionItem) item).getAction().run();
		});
		waitFor(() -> {
			String[] links = new String[1];
			ui(() -> links[0] = links(view));
			return links[0].contains("<a>Second news</a>"); //$NON-NLS-1$
		}, "Refresh shows no new item"); //$NON-NLS-1$

		// the user's choice General > Web Browser > internal (the platform's default is external)
		InstanceScope.INSTANCE.getNode("org.eclipse.ui.browser").putInt("browser-choice", 0); //$NON-NLS-1$ //$NON-NLS-2$
		ui(() -> find(view.scrollComposite, "<a>Second news</a>").notifyListeners(SWT.Selection, new Event())); //$NON-NLS-1$
		pause(1000);
		ui(() -> {
			String urls = ""; //$NON-NLS-1$
			for (IEditorReference editor : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences()) {
				try {
					Object input = editor.getEditorInput();
					urls += input.getClass().getMethod("getURL").invoke(input) + " "; //$NON-NLS-1$ //$NON-NLS-2$
				} catch (Exception e) {
					// not a browser
				}
			}
			check(urls.contains("/item2.html"), "browser shows " + urls); //$NON-NLS-1$ //$NON-NLS-2$
		});
	}

	static BarAction action(AlertsBar bar) {
		for (BarAction action : bar.getActions())
			if (NEWS.equals(action.getId()))
				return action;
		return null;
	}

	static void waitFor(BooleanSupplier condition, String message) {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			pause(100);
		check(condition.getAsBoolean(), message);
	}

	/** @return the titles of the view's sections (forms' Section, not visible to this bundle) */
	private static String sections() {
		String titles = ""; //$NON-NLS-1$
		for (Object section : (java.util.List<?>) digiBarPlugin.getDefault().CompositeList) {
			try {
				titles += section.getClass().getMethod("getText").invoke(section) + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
		return titles;
	}

	private static String links(NotificationsView view) {
		return DigiBarDialogs.text(view.scrollComposite, Link.class);
	}

	private static Link find(Control control, String text) {
		if (control instanceof Link && text.equals(((Link) control).getText()))
			return (Link) control;
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren()) {
				Link link = find(child, text);
				if (link != null)
					return link;
			}
		return null;
	}
}
