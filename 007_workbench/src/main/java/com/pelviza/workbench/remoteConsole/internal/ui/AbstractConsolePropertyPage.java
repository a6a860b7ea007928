/*
 * Ties the console configuration page to one console view: the plugin preference store backs it,
 * and initSavedValues loads each setting from a key built from a setting prefix, the view id and
 * the secondary view id, falling back to the console's current value when that key is absent. The
 * console is kept for these lookups and returned by getConsole.
 */
package com.pelviza.workbench.remoteConsole.internal.ui;

import com.pelviza.workbench.remoteConsole.RemoteConsolePlugin;

import org.eclipse.jface.preference.PreferenceConverter;

public abstract class AbstractConsolePropertyPage extends AbstractConsoleConfigurationPropertyPage {

	protected AbstractTCPConsole console;

	public AbstractConsolePropertyPage(AbstractTCPConsole console) {
		super();
		this.console = console;
		// Sets the preference store at construction, so it is in place before createContents calls
		// initSavedValues.
		init();
	}
	
	public void init() {
		setPreferenceStore(RemoteConsolePlugin.getDefault()
				.getPreferenceStore());		
	}	

	
	/**
	 * Key example: view id v and secondary id s give remoteConsoleMaxLines.v.s; a null secondary
	 * id becomes the text null through string concatenation. Each setting is read only when its
	 * key exists, else taken from the console.
	 */
	protected void initSavedValues() {
		/* get saved clear console setting */	
		if (getPreferenceStore().contains(
				"clearRemoteConsole." +
				console.getViewSite().getId() + "." +
				console.getViewSite().getSecondaryId())) {
			clearConsole = getPreferenceStore().getBoolean(
					"clearRemoteConsole." +
					console.getViewSite().getId() + "." +
					console.getViewSite().getSecondaryId());
		}
		else {
			clearConsole = console.getClearConsole();
		}
		
		/* get saved max lines setting */	
		if (getPreferenceStore().contains(
				"remoteConsoleMaxLines." +
				console.getViewSite().getId() + "." +
				console.getViewSite().getSecondaryId())) {
			maxLines = getPreferenceStore().getString(
					"remoteConsoleMaxLines." +
					console.getViewSite().getId() + "." +
					console.getViewSite().getSecondaryId());				
			// Writes the restored line limit with its key to standard output.
			System.out.println("restoring remoteConsoleMaxLines." +
				console.getViewSite().getId() + "." +
				console.getViewSite().getSecondaryId() + " = " +
				maxLines);
		}
		else {
			// The console's int limit becomes text, matching the string form the line-limit field
			// expects.
			maxLines = String.valueOf(console.getMaxLines());
		}
		
		/* get saved color settings */			
		if (getPreferenceStore().contains(
				"remoteConsoleBackgroundColor." +
				console.getViewSite().getId() + "." +
				console.getViewSite().getSecondaryId())) {
			// Colors go straight into the editors' selectors rather than into value fields, so
			// loadPageValues and initDefaults leave them alone.
			backgroundColorEditor.getColorSelector().setColorValue(PreferenceConverter.getColor(
					getPreferenceStore(),
					"remoteConsoleBackgroundColor." +
					console.getViewSite().getId() + "." +						
					console.getViewSite().getSecondaryId()));
		}
		else {
			backgroundColorEditor.getColorSelector().setColorValue(console.getBackColor().getRGB());
		}
		if (getPreferenceStore().contains(
				"remoteConsoleFontColor." +
				console.getViewSite().getId() + "." +
				console.getViewSite().getSecondaryId())) {
			foregroundColorEditor.getColorSelector().setColorValue(PreferenceConverter.getColor(
					getPreferenceStore(),
					"remoteConsoleFontColor." +
					console.getViewSite().getId() + "." +
					console.getViewSite().getSecondaryId()));
		}
		else {
			foregroundColorEditor.getColorSelector().setColorValue(console.getForeColor().getRGB());
		}
		if (getPreferenceStore().contains(
				"remoteConsoleFont." +
				console.getViewSite().getId() + "." + 
				console.getViewSite().getSecondaryId())) {
			fontData = PreferenceConverter.getFontDataArray(
					getPreferenceStore(),
					"remoteConsoleFont." +
					console.getViewSite().getId() + "." + 
					console.getViewSite().getSecondaryId());
		}
		else {			
			// Without a stored font, the console's current font supplies the font data array.
			fontData = console.getFont().getFontData();
		}
		if (getPreferenceStore().contains(
				"remoteConsolePromptForCapturePath." +
				console.getViewSite().getId() + "." +
				console.getViewSite().getSecondaryId())) {
			promptForCapturePath = getPreferenceStore().getBoolean(
					"remoteConsolePromptForCapturePath." +
					console.getViewSite().getId() + "." +
					console.getViewSite().getSecondaryId());
		}
		else {
			promptForCapturePath = console.getPromptCaptureFilePath();
		}
		if (getPreferenceStore().contains(
				"remoteConsoleDefaultCapturePath." +
				console.getViewSite().getId() + "." +
				console.getViewSite().getSecondaryId())) {
			defaultCapturePath = getPreferenceStore().getString(
					"remoteConsoleDefaultCapturePath." +
					console.getViewSite().getId() + "." +
					console.getViewSite().getSecondaryId());
		}
		else {
			// Used as the path for the Always use option when no per-view path is stored.
			defaultCapturePath = console.getCaptureFilePath();
		}		
	}
	
	public AbstractTCPConsole getConsole() {
		return console;
	}
}
