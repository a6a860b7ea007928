/*
 * Edits the settings of a single RemoteConsole view. initDefaults seeds the page fields from the
 * current global preferences before the controls are loaded. performApply reads the controls back
 * and compares each setting with the live console. For each setting that differs, it fires a
 * change event through the plugin's ConsoleManager, with the console's value as old and the page's
 * value as new. It then stores the value under a per-view key of the form property + "." + view id
 * + "." + secondary id. The size getters derive the dialog size from the screen size.
 */
package com.pelviza.workbench.remoteConsole.internal.ui;

import com.pelviza.workbench.remoteConsole.RemoteConsolePlugin;
import com.pelviza.workbench.ui.PropertyPageDialog;
import com.pelviza.workbench.ui.remoteConsole.view.RemoteConsole;

import java.util.Arrays;

import org.eclipse.jface.preference.PreferenceConverter;

/**
 * <p>
 * The console configuration property page is used for showing/changing console specific settings.
 * 
 * 
 * @see AbstractConsolePropertyPage
 */
public class RemoteConsolePropertyPage extends AbstractConsolePropertyPage {

	public RemoteConsolePropertyPage(RemoteConsole console) {
		super(console);

		setTitle("Remote Console Configuration");
		setMessage("Set Remote Console appearance settings");
		init();

	}

	@Override
	protected void initDefaults() {
		// All fields are filled from the plugin's global preferences first. loadPageValues is
		// called last so that it sees every one of them.
		clearConsole = RemoteConsolePlugin.getDefault().getClearConsolePreference();
		maxLines = RemoteConsolePlugin.getDefault().getMaxLinesPreference();
		backgroundColorEditor.load();
		foregroundColorEditor.load();
		fontData = PreferenceConverter.getFontDataArray(getPreferenceStore(), "remoteConsoleFont");
		promptForCapturePath = RemoteConsolePlugin.getDefault().getPromptForCapturePath();
		defaultCapturePath = RemoteConsolePlugin.getDefault().getCapturePath();
		loadPageValues();

	}

	@Override
	protected void performApply() {
		// The controls are read back into the fields first, so each comparison below uses what the
		// user entered.
		clearConsole = getClearConsole();
		maxLines = getMaxLines();
		promptForCapturePath = getPromptForCapturePath();
		defaultCapturePath = getDefaultCapturePath();
		
		// Each block below fires an event and stores a value only on a difference. For example,
		// view id "x.y" with secondary id "2" gives the key "clearRemoteConsole.x.y.2". A null
		// secondary id becomes the text "null" in the key.
		if (console.getClearConsole() != clearConsole) {
			RemoteConsolePlugin.getDefault().getConsoleManager().firePropertyChange(this, "clearRemoteConsole",
					new Boolean(console.getClearConsole()), new Boolean(clearConsole));
			// putValue stores the string without sending a preference-store change event, unlike
			// setValue used for max lines.
			getPreferenceStore().putValue(
					"clearRemoteConsole" + "." + console.getViewSite().getId() + "." + console.getViewSite().getSecondaryId(),
					"" + clearConsole); //$NON-NLS-1$
		}

		// maxLines is a String, so the console's int is turned into text to compare: "10000"
		// equals 10000. new Integer(maxLines) below throws NumberFormatException if the text is
		// not a number.
		if (!maxLines.equals("" + console.getMaxLines())) { //$NON-NLS-1$
			RemoteConsolePlugin.getDefault().getConsoleManager().firePropertyChange(this, "remoteConsoleMaxLines",
					new Integer(console.getMaxLines()), new Integer(maxLines));
			getPreferenceStore().setValue(
					"remoteConsoleMaxLines" + "." + console.getViewSite().getId() + "." + console.getViewSite().getSecondaryId(), maxLines); //$NON-NLS-1$
		}

		// When fontData is null, the font block is skipped entirely. Arrays.equals compares the
		// FontData entries one by one.
		if (fontData != null && !Arrays.equals(fontData, console.getFont().getFontData())) {
			RemoteConsolePlugin.getDefault().getConsoleManager().firePropertyChange(this, "remoteConsoleFont",
					console.getFont().getFontData(), fontData);
			PreferenceConverter.setValue(getPreferenceStore(),
					"remoteConsoleFont" + "." + console.getViewSite().getId() + "." + console.getViewSite().getSecondaryId(), fontData); //$NON-NLS-1$
		}

		// The selector's RGB is compared by value with the console's background color.
		if (!backgroundColorEditor.getColorSelector().getColorValue().equals(console.getBackColor())) {
			RemoteConsolePlugin.getDefault().getConsoleManager().firePropertyChange(this, "remoteConsoleBackgroundColor",
					console.getBackColor(), backgroundColorEditor.getColorSelector()
							.getColorValue());
			PreferenceConverter.setValue(getPreferenceStore(),
					"remoteConsoleBackgroundColor" + "." + console.getViewSite().getId() + "." + console.getViewSite().getSecondaryId(), backgroundColorEditor.getColorSelector()
					.getColorValue());
		}

		if (!foregroundColorEditor.getColorSelector().getColorValue().equals(console.getForeColor())) {
			RemoteConsolePlugin.getDefault().getConsoleManager().firePropertyChange(this, "remoteConsoleFontColor",
					console.getForeColor(), foregroundColorEditor.getColorSelector()
					.getColorValue());
			PreferenceConverter.setValue(getPreferenceStore(),
					"remoteConsoleFontColor" + "." + console.getViewSite().getId() + "." + console.getViewSite().getSecondaryId(), foregroundColorEditor.getColorSelector()
					.getColorValue());
		}
		
		// Both sides are primitive booleans, so != compares values.
		if (console.getPromptCaptureFilePath()!=promptForCapturePath){
			RemoteConsolePlugin.getDefault().getConsoleManager().firePropertyChange(this,"remoteConsolePromptForCapturePath", new Boolean(console.getPromptCaptureFilePath()),new Boolean(promptForCapturePath));
			getPreferenceStore().putValue(
					"remoteConsolePromptForCapturePath" + "." + console.getViewSite().getId() + "." + console.getViewSite().getSecondaryId(),
					"" + promptForCapturePath); //$NON-NLS-1$
		}
		// defaultCapturePath must be non-null here. Prefixing "" turns a null console path into
		// the text "null" before the comparison.
		if (!defaultCapturePath.equals(""+console.getCaptureFilePath())){
			RemoteConsolePlugin.getDefault().getConsoleManager().firePropertyChange(this, "remoteConsoleDefaultCapturePath", console.getCaptureFilePath(), defaultCapturePath);
			getPreferenceStore().setValue("remoteConsoleDefaultCapturePath"+ "." + console.getViewSite().getId() + "." + console.getViewSite().getSecondaryId(), defaultCapturePath);
		}

	}

	
	
	public int getHeigh() {
		// Half the screen height. Multiplying before dividing keeps integer precision: a height of
		// 1080 gives 540.
		return 50 * PropertyPageDialog.screenSize.height / 100;
	}

	public int getWidth() {
		// A quarter of the screen width: a width of 1920 gives 480.
		return 25 * PropertyPageDialog.screenSize.width / 100;
	}

	public String getSettingsSectionName() {
		return "com.pelviza.workbench.remoteConsole.REMOTE_CONSOLE_CONFIG_SECTION";
	}

	public String getShellTitle() {
		return "Remote Console Configuration";
	}

}
