/*
 * Backs the global console settings page. init binds the page to the plugin's preference store,
 * and every other method reads or writes through that store. initDefaults fills the inherited page
 * fields from the plugin's default values, and initSavedValues fills them from the values
 * currently saved. performApply writes the fields back under the global keys, which carry no
 * per-view suffix. The color editors load and store themselves against the same store. The dialog
 * title, settings section and size getters return null or zero here.
 */
package com.pelviza.workbench.remoteConsole.internal.ui;

import com.pelviza.workbench.remoteConsole.RemoteConsolePlugin;

import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * <p>
 * The console configuration preference page is used for showing/changing the global console settings.
 * 
 * 
 * @see AbstractConsoleConfigurationPropertyPage
 */
public class ConsoleConfigurationPreferencePage extends
		AbstractConsoleConfigurationPropertyPage implements
		IWorkbenchPreferencePage {


	public ConsoleConfigurationPreferencePage() {
		super();
	}

	public void init(IWorkbench workbench) {
		// Must run before any load or apply, because initDefaults, initSavedValues and
		// performApply all go through getPreferenceStore().
		setPreferenceStore(RemoteConsolePlugin.getDefault().getPreferenceStore());
	}

	@Override
	protected void initDefaults() {
		clearConsole = RemoteConsolePlugin.getDefault().getDefaultClearConsolePreference();
		maxLines = RemoteConsolePlugin.getDefault().getDefaultMaxLinesPreference();

		// Font and color defaults are put into the store before loadDefaultValues runs, so the
		// default entries exist when values are loaded.
		initializeFontDefaults(getPreferenceStore());
		initializeColorDefaults(getPreferenceStore());

		loadDefaultValues();

		// fontData is set after the load step from the plugin's default font, and
		// updateFontDisplay then shows that font.
		fontData = RemoteConsolePlugin.getDefault().getDefaultFontPreference();
		updateFontDisplay();
		promptForCapturePath = RemoteConsolePlugin.getDefault().getDefaultPromptForCapturePath();
		defaultCapturePath = RemoteConsolePlugin.getDefault().getDefaultCapturePath();
	}

	@Override
	protected void initSavedValues() {
		clearConsole = RemoteConsolePlugin.getDefault().getClearConsolePreference();
		maxLines = RemoteConsolePlugin.getDefault().getMaxLinesPreference();

		backgroundColorEditor.load();
		foregroundColorEditor.load();

		// Reads the bare global key "remoteConsoleFont", the same key performApply writes.
		// Per-view pages add ".<view id>.<secondary id>" to it.
		fontData = PreferenceConverter.getFontDataArray(getPreferenceStore(),
		    "remoteConsoleFont");
		promptForCapturePath = RemoteConsolePlugin.getDefault().getPromptForCapturePath();
		defaultCapturePath = RemoteConsolePlugin.getDefault().getCapturePath();
	}

	@Override
	protected void performApply() {
		RemoteConsolePlugin.getDefault().setClearConsolePreference(getClearConsole());
		RemoteConsolePlugin.getDefault().setMaxLinesPreference(getMaxLines());
		PreferenceConverter.setValue(getPreferenceStore(),
				"remoteConsoleFont", fontData);
		// The editors write their selected colors into the page's store themselves, so no key is
		// named here.
		backgroundColorEditor.store();
		foregroundColorEditor.store();
		RemoteConsolePlugin.getDefault().setPromptForCapturePathPreference(getPromptForCapturePath());
		RemoteConsolePlugin.getDefault().setCapturePathPreference(getDefaultCapturePath());
	}

	/**
	 * Unlike RemoteConsolePropertyPage, this page supplies no dialog section, title or size.
	 */
	public String getSettingsSectionName() {
		return null;
	}

	public String getShellTitle() {
		return null;
	}

	public int getWidth() {
		return 0;
	}

	public int getHeigh() {
		return 0;
	}

}
