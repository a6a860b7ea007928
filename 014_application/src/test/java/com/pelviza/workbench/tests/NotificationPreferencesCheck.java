package com.pelviza.workbench.tests;

import static com.pelviza.workbench.tests.CheckRunner.check;
import static com.pelviza.workbench.tests.CheckRunner.ui;
import static com.pelviza.workbench.tests.DigiBarDialogs.field;
import static com.pelviza.workbench.tests.NotificationCheck.NEWS;
import static com.pelviza.workbench.tests.NotificationCheck.action;

import java.util.List;

import com.pelviza.support.digibar.core.BarAction;
import com.pelviza.support.digibar.digiBarPlugin;
import com.pelviza.support.digibar.ui.preferences.DigiBarPage;
import com.pelviza.support.digibar.ui.preferences.preferenceElement;
import com.pelviza.support.digibar.utils.NCStoreVariables;
import com.pelviza.support.digibar.utils.NCViewUtils;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * The Notification Center page hides and shows the example's action in the bar and turns its
 * alerts off and on (the "@@id" lists, applied at once), refuses check intervals out of 5..999,
 * and stores the proxy only with its host and port; once the open section's action was hidden, news
 * still make it blink in the open view.
 */
public class NotificationPreferencesCheck implements Runnable {

	public void run() {
		IPreferenceStore store = digiBarPlugin.getDefault().getPreferenceStore();
		ui(() -> {
			PreferenceDialog dialog = DigiBarDialogs.open("com.pelviza.support.digibar.preferences.DigiBarPage"); //$NON-NLS-1$
			try {
				DigiBarPage page = (DigiBarPage) dialog.getSelectedPage();
				preferenceElement element = null;
				for (preferenceElement e : DigiBarDialogs.<List<preferenceElement>> field(page, "elements")) //$NON-NLS-1$
					if (NEWS.equals(e.getId()))
						element = e;
				check(element != null && element.getShow() && element.getAlerts(), "example row shown"); //$NON-NLS-1$
				element.setShowButton(false);
				check(!element.getAlerts(), "a hidden action keeps its alerts"); //$NON-NLS-1$
				page.performOk();
				check(("@@" + NEWS).equals(store.getString("iconsPreference")) //$NON-NLS-1$ //$NON-NLS-2$
						&& ("@@" + NEWS).equals(store.getString("alertsPreference")), "hidden lists"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				check(action(digiBarPlugin.getDefault().getLaunchBar()) == null, "hidden action still in the bar"); //$NON-NLS-1$
				// the open view is built again (as at each synchronization) while the action is hidden
				NCViewUtils.refreshNotificationCenterView();
				element.setShowButton(true);
				element.setAlertsButton(false);
				page.performOk();
				check("".equals(store.getString("iconsPreference")) && ("@@" + NEWS).equals(store.getString("alertsPreference")), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"alerts list"); //$NON-NLS-1$
				check(action(digiBarPlugin.getDefault().getLaunchBar()) != null, "shown action not in the bar"); //$NON-NLS-1$

				Spinner minutes = field(page, "minutesField"); //$NON-NLS-1$
				minutes.setMinimum(0);
				minutes.setSelection(4);
				check(!page.checkState() && page.getErrorMessage().startsWith("The number of minutes should be between 5 and 999"), //$NON-NLS-1$
						"4 minutes accepted"); //$NON-NLS-1$
				minutes.setSelection(10);
				check(page.checkState(), "10 minutes refused"); //$NON-NLS-1$

				Button hasProxy = field(page, "hasProxy"); //$NON-NLS-1$
				hasProxy.setSelection(true);
				hasProxy.notifyListeners(SWT.Selection, new Event());
				check(!page.isValid() && "Please enter the proxy host name".equals(page.getErrorMessage()), "proxy without host"); //$NON-NLS-1$ //$NON-NLS-2$
				DigiBarDialogs.<Text> field(page, "proxyServer").setText("127.0.0.1"); //$NON-NLS-1$ //$NON-NLS-2$
				DigiBarDialogs.<Text> field(page, "proxyPort").setText("3128"); //$NON-NLS-1$ //$NON-NLS-2$
				check(page.isValid(), "proxy with host and port refused"); //$NON-NLS-1$
				page.performOk();
				check(store.getInt("chekTimePreference") == 10 && digiBarPlugin.getCheckTimer() == 10, "interval not stored"); //$NON-NLS-1$ //$NON-NLS-2$
				check(digiBarPlugin.isProxyConfigured() && "127.0.0.1".equals(digiBarPlugin.getProxyServerPreference()) //$NON-NLS-1$
						&& "3128".equals(digiBarPlugin.getProxyPortPreference()), "proxy not stored"); //$NON-NLS-1$ //$NON-NLS-2$
			} finally {
				dialog.close();
			}
		});
		store.setToDefault("hasProxyPreference"); //$NON-NLS-1$

		// with the alerts off, news make the action blink no more; with them on, they do (the view
		// stays open: the hidden action's section is no longer the open one)
		NCStoreVariables.setVariable(NEWS, "2000-01-01 00:00"); //$NON-NLS-1$
		check(!synchronize().isBlinking(), "blinks with the alerts off"); //$NON-NLS-1$
		store.setToDefault("alertsPreference"); //$NON-NLS-1$
		check(synchronize().isBlinking(), "does not blink with the alerts on"); //$NON-NLS-1$
	}

	private static BarAction synchronize() {
		try {
			CheckRunner.pause(1000);
			if (digiBarPlugin.getDefault().synchronizeThread != null)
				digiBarPlugin.getDefault().synchronizeThread.join(20000);
			digiBarPlugin.getDefault().Synchronize();
			digiBarPlugin.getDefault().synchronizeThread.join(20000);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		return action(digiBarPlugin.getDefault().getLaunchBar());
	}
}
