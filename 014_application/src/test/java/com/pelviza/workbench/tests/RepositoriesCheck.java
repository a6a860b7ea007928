package com.pelviza.workbench.tests;

import static com.pelviza.workbench.tests.CheckRunner.check;
import static com.pelviza.workbench.tests.CheckRunner.ui;
import static com.pelviza.workbench.tests.DigiBarDialogs.field;

import com.pelviza.support.digibar.digiBarPlugin;
import com.pelviza.support.digibar.ui.preferences.RepositoriesPreferencePage;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.List;

/**
 * The Repositories page stores its list of download URLs (each ending with a slash), its
 * local folders and the subdirectories choice; the next page shows them again.
 */
public class RepositoriesCheck implements Runnable {

	private static final String PAGE = "com.pelviza.support.digibar.preferences.RepositoriesPreferencePage"; //$NON-NLS-1$

	public void run() {
		IPreferenceStore store = digiBarPlugin.getDefault().getPreferenceStore();
		try {
			ui(() -> {
				PreferenceDialog dialog = DigiBarDialogs.open(PAGE);
				try {
					RepositoriesPreferencePage page = (RepositoriesPreferencePage) dialog.getSelectedPage();
					List urls = field(field(page, "httpdirs"), "list"); //$NON-NLS-1$ //$NON-NLS-2$
					urls.add("http://127.0.0.1:1/repo"); //$NON-NLS-1$
					urls.add("https://127.0.0.1:2/other/"); //$NON-NLS-1$
					DigiBarDialogs.<List> field(field(page, "folderList"), "list").add("/opt/packages"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					DigiBarDialogs.<Button> field(page, "subdirectories").setSelection(false); //$NON-NLS-1$
					check(page.performOk(), "OK failed"); //$NON-NLS-1$
				} finally {
					dialog.close();
				}
			});
			check("http://127.0.0.1:1/repo/*https://127.0.0.1:2/other/*".equals(store.getString("downloadpathPreference")), //$NON-NLS-1$ //$NON-NLS-2$
					"urls " + store.getString("downloadpathPreference")); //$NON-NLS-1$ //$NON-NLS-2$
			check(store.getString("localFoldersPreference").startsWith("/opt/packages") //$NON-NLS-1$ //$NON-NLS-2$
					&& !store.getBoolean("subdirectoriesPreference"), "folders"); //$NON-NLS-1$ //$NON-NLS-2$
			ui(() -> {
				PreferenceDialog dialog = DigiBarDialogs.open(PAGE);
				try {
					List urls = field(field(dialog.getSelectedPage(), "httpdirs"), "list"); //$NON-NLS-1$ //$NON-NLS-2$
					check(urls.getItemCount() == 2 && "http://127.0.0.1:1/repo/".equals(urls.getItem(0)), "urls not shown again"); //$NON-NLS-1$ //$NON-NLS-2$
				} finally {
					dialog.close();
				}
			});
		} finally {
			store.setToDefault("downloadpathPreference"); //$NON-NLS-1$
			store.setToDefault("localFoldersPreference"); //$NON-NLS-1$
			store.setToDefault("subdirectoriesPreference"); //$NON-NLS-1$
		}
	}
}
