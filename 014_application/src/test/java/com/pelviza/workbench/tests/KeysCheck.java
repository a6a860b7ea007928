package com.pelviza.workbench.tests;

import static com.pelviza.workbench.tests.CheckRunner.check;
import static com.pelviza.workbench.tests.CheckRunner.ui;
import static com.pelviza.workbench.tests.DigiBarDialogs.answering;
import static com.pelviza.workbench.tests.DigiBarDialogs.call;
import static com.pelviza.workbench.tests.DigiBarDialogs.field;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import com.pelviza.support.digibar.digiBarPlugin;
import com.pelviza.support.digibar.internal.core.Keyverify;
import com.pelviza.support.digibar.ui.preferences.KeysPreferencePage;
import com.pelviza.support.digibar.utils.Key;
import com.pelviza.support.digibar.utils.KeysUtils;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/**
 * The keys file is written and read back in its format; descriptions are read from the listed
 * servers (the file's are kept when none answers); the Keys page lists the installed key, refuses
 * a key that is too short, one already listed and one Keyverify refuses, and Restore Defaults with
 * Apply rewrites the keys file, keeping a backup. Only keys that Keyverify refuses are used.
 */
public class KeysCheck implements Runnable {

	private static final String LISTED = "ZZZZZ-ZZZZZ-ZZZZZ"; //$NON-NLS-1$

	private static final String REFUSED = "00000-00000-00000"; //$NON-NLS-1$

	public void run() {
		for (String key : new String[] { LISTED, REFUSED })
			for (int type = 0; type < 17; type++)
				check(Keyverify.verify(4, new String[] { "-t", Integer.toString(type), "-s", key }) == 0, "not refused"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		File keys = new File(digiBarPlugin.getDigiESPPath() + "plugins/com.pelviza.support.digiBar.store/installedkeys"); //$NON-NLS-1$
		File backup = new File(keys.getPath() + ".backup"); //$NON-NLS-1$
		IPreferenceStore store = digiBarPlugin.getDefault().getPreferenceStore();
		try {
			check(KeysUtils.create_keys_file(), "keys file not created"); //$NON-NLS-1$
			KeysUtils.write_key(new Key(LISTED, "/opt/listed", "Listed by the test.", "Listed key", "none")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			Key read = KeysUtils.read_file_keys().get(LISTED);
			check("/opt/listed".equals(read.getPath()) && "Listed by the test.".equals(read.getDescription()) //$NON-NLS-1$ //$NON-NLS-2$
					&& "Listed key".equals(read.getMiniDescription()) && "none".equals(read.getShortCut()), "key read back"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			check(Arrays.equals(new String[] { LISTED }, KeysUtils.get_file_keys()), "keys of the file"); //$NON-NLS-1$

			store.setValue("downloadpathPreference", "http://127.0.0.1:1/*"); //$NON-NLS-1$ //$NON-NLS-2$
			check("Listed by the test.".equals(KeysUtils.read_keys().get(LISTED).getDescription()), "file's description lost"); //$NON-NLS-1$ //$NON-NLS-2$
			// the server lists no feature of a refused key: its description is the server's (none)
			store.setValue("downloadpathPreference", System.getProperty("pelviza.test.keys") + "*"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			check("none".equals(KeysUtils.read_keys().get(LISTED).getDescription()), "server not read"); //$NON-NLS-1$ //$NON-NLS-2$

			ui(() -> {
				PreferenceDialog dialog = DigiBarDialogs.open("com.pelviza.support.digibar.preferences.KeysPreferencePage"); //$NON-NLS-1$
				try {
					KeysPreferencePage page = (KeysPreferencePage) dialog.getSelectedPage();
					Table table = field(page, "keystable"); //$NON-NLS-1$
					check(table.getItemCount() == 1 && LISTED.equals(table.getItem(0).getText(0)), "installed key not listed"); //$NON-NLS-1$
					Text key1 = field(page, "key1"), key2 = field(page, "key2"), key3 = field(page, "key3"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					Button add = field(page, "validate"); //$NON-NLS-1$
					key1.setText("ZZZ"); //$NON-NLS-1$
					key2.setText("ZZZZZ"); //$NON-NLS-1$
					key3.setText("ZZZZZ"); //$NON-NLS-1$
					check(!add.getEnabled(), "Add enabled for a short key"); //$NON-NLS-1$
					check(invalid(answering("OK", () -> call(page, "validatekey", "ZZZ-ZZZZZ-ZZZZZ"))), "short key"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					key1.setText("ZZZZZ"); //$NON-NLS-1$
					List<String> messages = answering("OK", () -> add.notifyListeners(SWT.Selection, new Event())); //$NON-NLS-1$
					check(messages.size() == 1 && messages.get(0).contains("The entered key is already registered."), "duplicate " + messages); //$NON-NLS-1$ //$NON-NLS-2$
					for (Text field : new Text[] { key1, key2, key3 })
						field.setText("00000"); //$NON-NLS-1$
					check(invalid(answering("OK", () -> add.notifyListeners(SWT.Selection, new Event()))), "refused key"); //$NON-NLS-1$ //$NON-NLS-2$
					check(table.getItemCount() == 1, "refused key listed"); //$NON-NLS-1$
					for (Text field : new Text[] { key1, key2, key3 })
						field.setText(""); //$NON-NLS-1$

					answering("Yes", () -> call(page, "performDefaults")); //$NON-NLS-1$ //$NON-NLS-2$
					check(table.getItemCount() == 0, "keys left after Restore Defaults"); //$NON-NLS-1$
					check(page.performOk(), "Apply failed"); //$NON-NLS-1$
				} finally {
					dialog.close();
				}
			});
			String backupText = Files.readString(backup.toPath()), keysText = Files.readString(keys.toPath());
			check(backupText.contains("key ** " + LISTED) && !keysText.contains("key **") && keysText.startsWith("#####"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					"keys file not rewritten:\n" + keysText); //$NON-NLS-1$
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		} finally {
			keys.delete();
			backup.delete();
			store.setToDefault("downloadpathPreference"); //$NON-NLS-1$
		}
	}

	private static boolean invalid(List<String> messages) {
		return messages.size() == 1 && messages.get(0).contains("The Key entered is invalid. Please try again."); //$NON-NLS-1$
	}
}
