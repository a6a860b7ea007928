package com.pelviza.workbench.tests;

import static com.pelviza.workbench.tests.CheckRunner.check;
import static com.pelviza.workbench.tests.CheckRunner.pause;
import static com.pelviza.workbench.tests.CheckRunner.ui;

import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.ui.preferences.IDigiServerPreferencePage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.Predicate;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.internal.WorkbenchWindow;

/**
 * The portal action without login (error, then the server page, whose server the run opens), the server page (it refuses a malformed IP,
 * stores host, login and password) and the portal action with login (the portal's login URL in the browser).
 * ServerRestartCheck reads the values back after a restart.
 */
public class ServerPreferencesCheck implements Runnable {

	static final String PAGE = "com.pelviza.workbench.ui.preferences.IDigiServerPreferencePage"; //$NON-NLS-1$
	static final String SERVER = "127.0.0.1:" + Integer.getInteger("pelviza.cloudPort", 1); //$NON-NLS-1$ //$NON-NLS-2$

	public void run() {
		// The portal opens in the internal browser (the user's choice in the Web Browser
		// preferences; this machine has no external one).
		ui(() -> {
			try {
				Platform.getBundle("org.eclipse.ui.browser").loadClass("org.eclipse.ui.internal.browser.WebBrowserPreference") //$NON-NLS-1$ //$NON-NLS-2$
						.getMethod("setBrowserChoice", int.class).invoke(null, 0); //$NON-NLS-1$
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		// the portal action with no login: the action's error, then the server page; the run opens the server
		// entered there.
		runPortalAction();
		Shell error = waitShell(s -> "iDigi Settings not found".equals(s.getText())); //$NON-NLS-1$
		ui(() -> ((Window) error.getData()).close());
		Shell settings = waitShell(s -> s.getData() instanceof PreferenceDialog);
		ui(() -> {
			PreferenceDialog dialog = (PreferenceDialog) settings.getData();
			check(dialog.getSelectedPage() instanceof IDigiServerPreferencePage, "server page not shown"); //$NON-NLS-1$
			IDigiServerPreferencePage page = (IDigiServerPreferencePage) dialog.getSelectedPage();
			this.<CCombo> field(page, "iDigiServersCombo").setText("localhost:1"); //$NON-NLS-1$ //$NON-NLS-2$
			this.<Text> field(page, "loginText").setText("first"); //$NON-NLS-1$ //$NON-NLS-2$
			this.<Text> field(page, "passwordText").setText("pw"); //$NON-NLS-1$ //$NON-NLS-2$
			okPressed(dialog);
		});
		String first = browserURL();
		check("https://localhost:1/home.do/j_spring_security_check?j_username=first&j_password=pw".equals(first), "browser URL " + first); //$NON-NLS-1$ //$NON-NLS-2$
		// the server page starts again from no login.
		ui(() -> {
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
			WorkbenchPlugin.getDefault().setIDigiLoginPreference(""); //$NON-NLS-1$
		});
		pause(300);

		// Window > Preferences, the server page under the root category.
		ui(() -> {
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(shell, PAGE, null, null);
			check(PlatformUI.getWorkbench().getPreferenceManager()
					.find("com.pelviza.workbench.preferences.DigiWorkbenchPreferencePage/" + PAGE) != null, "page not under the root"); //$NON-NLS-1$ //$NON-NLS-2$
			dialog.setBlockOnOpen(false);
			dialog.open();
			IDigiServerPreferencePage page = (IDigiServerPreferencePage) dialog.getSelectedPage();
			CCombo servers = field(page, "iDigiServersCombo"); //$NON-NLS-1$
			check(Arrays.asList(servers.getItems()).contains(WorkbenchPlugin.DEFAULT_IDIGI_HOST_NAME), "server.list not offered"); //$NON-NLS-1$
			select(field(page, "ipButton"), field(page, "hostButton")); //$NON-NLS-1$ //$NON-NLS-2$
			this.<Text> field(page, "ipText").setText("256.1.1.1"); //$NON-NLS-1$ //$NON-NLS-2$
			check("The IP 256.1.1.1 is not a correct IP.".equals(page.getErrorMessage()), "malformed IP: " + page.getErrorMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			check(!page.isValid(), "malformed IP accepted"); //$NON-NLS-1$
			this.<Text> field(page, "ipText").setText("127.0.0.1"); //$NON-NLS-1$ //$NON-NLS-2$
			check(page.getErrorMessage().contains("login"), "IP refused: " + page.getErrorMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			select(field(page, "hostButton"), field(page, "ipButton")); //$NON-NLS-1$ //$NON-NLS-2$
			servers.setText(SERVER);
			this.<Text> field(page, "loginText").setText("user"); //$NON-NLS-1$ //$NON-NLS-2$
			this.<Text> field(page, "passwordText").setText("pa ss&"); //$NON-NLS-1$ //$NON-NLS-2$
			check(page.isValid() && page.getErrorMessage() == null, "valid values refused: " + page.getErrorMessage()); //$NON-NLS-1$
			okPressed(dialog);
			WorkbenchPlugin plugin = WorkbenchPlugin.getDefault();
			check(SERVER.equals(plugin.getConfiguredIDigiServer()), "server not stored"); //$NON-NLS-1$
			check("user".equals(plugin.getIDigiLoginPreference()) && "pa ss&".equals(plugin.getIDigiPasswordPreference()), "login not stored"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			check(Arrays.asList(plugin.getIDigiServersListPreference().split("\\*\\*")).contains(SERVER), "server not added to the list"); //$NON-NLS-1$ //$NON-NLS-2$
		});

		// the portal action with login: the portal's login URL in the internal browser.
		runPortalAction();
		String expected = "https://" + SERVER + "/home.do/j_spring_security_check?j_username=user&j_password=pa+ss%26"; //$NON-NLS-1$ //$NON-NLS-2$
		String url = browserURL();
		check(expected.equals(url), "browser URL " + url); //$NON-NLS-1$
		// For ServerRestartCheck: where this start keeps its secure storage.
		java.util.List<String> args = Arrays.asList(Platform.getCommandLineArgs());
		System.out.println("PELVIZA-KEYRING " + args.get(args.indexOf("-eclipse.keyring") + 1)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The URL of the browser editor, once one is open. */
	static String browserURL() {
		String[] url = new String[1];
		for (int i = 0; i < 50 && url[0] == null; i++) {
			pause(100);
			ui(() -> {
				for (IEditorReference editor : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences())
					try {
						Object input = editor.getEditorInput();
						url[0] = (String) input.getClass().getMethod("getURL").invoke(input).toString(); //$NON-NLS-1$
					} catch (Exception e) {
						// not a browser
					}
			});
		}
		return url[0];
	}

	/** Presses the dialog's OK button. */
	static void okPressed(PreferenceDialog dialog) {
		try {
			Method ok = PreferenceDialog.class.getDeclaredMethod("okPressed"); //$NON-NLS-1$
			ok.setAccessible(true);
			ok.invoke(dialog);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the action set's menu item, as the menu does, without waiting for its dialogs. */
	static void runPortalAction() {
		ui(() -> {
			WorkbenchWindow window = (WorkbenchWindow) PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			// The action set's menu, then its item (each wrapped by the action set).
			IContributionItem item = window.getMenuBarManager().find("com.pelviza.workbench.menu"); //$NON-NLS-1$
			while (item instanceof SubContributionItem)
				item = ((SubContributionItem) item).getInnerItem();
			check(item instanceof IMenuManager, "no portal menu: " + item); //$NON-NLS-1$
			item = ((IMenuManager) item).find("com.pelviza.workbench.actions.IDigiConnectionActionDelegate"); //$NON-NLS-1$
			while (item instanceof SubContributionItem)
				item = ((SubContributionItem) item).getInnerItem();
			check(item instanceof ActionContributionItem, "no portal menu item: " + item); //$NON-NLS-1$
			ActionContributionItem action = (ActionContributionItem) item;
			Display.getCurrent().asyncExec(() -> action.getAction().run());
		});
	}

	/** Waits for a visible shell. */
	static Shell waitShell(Predicate<Shell> test) {
		Shell[] found = new Shell[1];
		for (int i = 0; i < 100 && found[0] == null; i++) {
			pause(100);
			ui(() -> {
				for (Shell shell : Display.getCurrent().getShells())
					if (!shell.isDisposed() && shell.isVisible() && test.test(shell))
						found[0] = shell;
			});
		}
		check(found[0] != null, "no such shell"); //$NON-NLS-1$
		return found[0];
	}

	/** Selects one radio button of two, as a click does. */
	static void select(Button on, Button off) {
		off.setSelection(false);
		on.setSelection(true);
		on.notifyListeners(SWT.Selection, null);
	}

	@SuppressWarnings("unchecked")
	<T> T field(Object owner, String name) {
		try {
			Field field = IDigiServerPreferencePage.class.getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
