package com.pelviza.workbench.core.registers.configuration;

import com.pelviza.workbench.WorkbenchPlugin;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class RegisterConfigurationFileFilter implements FilenameFilter {

	/*
	 ***************************************
	 * Constants.
	 ***************************************
	 */

	private static final Pattern PATTERN = Pattern
			.compile("[rR][eE][gG]+_[a-zA-Z0-9]+.*xml");
	/**
	 * One shared Matcher is reset for every name. Matcher is not thread-safe. matches() needs the
	 * whole name: "reg" in any case with one or more g's, an underscore, letters or digits, then
	 * anything ending in "xml".
	 */
	private static final Matcher MATCHER = PATTERN.matcher("");
	private static final String FORMAT_CUSTOM = "custom.xml";

	/*
	 ***************************************
	 * Public methods.
	 ***************************************
	 */

	/**
	 * Returns all CPU register configuration files.
	 * 
	 * @return List of all CPU register configuration files.
	 */
	public static List<File> getCPUConfigurationFiles() {
		return getConfigurationFiles(WorkbenchPlugin.CPU_REG_DIR);
	}

	/**
	 * Returns all module register configuration files.
	 * 
	 * @return List of all module register configuration files.
	 */
	public static List<File> getModuleConfigurationFiles() {
		return getConfigurationFiles(WorkbenchPlugin.MODULE_REG_DIR);
	}

	/**
	 * Returns all register configuration files available for boards.
	 * 
	 * @return List of all board register configuration files.
	 */
	public static List<File> getBoardConfigurationFiles() {
		return getConfigurationFiles(WorkbenchPlugin.BOARD_REG_DIR);
	}

	/**
	 * Returns all register configuration files in the given directory.
	 * 
	 * @param path
	 *            Directory containing the register configuration files.
	 * 
	 * @return List of all register configuration files.
	 */
	public static List<File> getConfigurationFiles(String path) {
		// A missing directory shows an error dialog and gives an empty list. If listFiles returns
		// null, an empty list comes back without a dialog.
		File registerDir = new File(path);
		if (registerDir.exists()) {
			RegisterConfigurationFileFilter fileFilter = new RegisterConfigurationFileFilter();
			File[] fileNames = registerDir.listFiles(fileFilter);
			if (fileNames != null) {
				// Arrays.asList is fixed size, so callers cannot add or remove entries.
				return Arrays.asList(fileNames);
			}
		} else
			MessageDialog.openError(Display.getDefault().getActiveShell(),
					"Error",
					"Digi Workbench path does not exist:  " + path
							+ "\nThe Digi Workbench may not be installed properly");

		return new ArrayList<File>(0);
	}

	@Override
	public boolean accept(File dir, String name) {
		return MATCHER.reset(name).matches();
	}
}
