package com.pelviza.workbench.tests;

import static com.pelviza.workbench.tests.CheckRunner.check;

import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.core.errorParser.IActionErrorParser;
import com.pelviza.workbench.core.registers.configuration.Device;

import java.util.List;

/**
 * The examples bundle's error parser is read by ErrorParserManager and returned by type with
 * its actions. In the workbench, the register configurations come from the data bundle.
 */
public class ErrorParserCheck implements Runnable {

	public void run() {
		List<IActionErrorParser> python = WorkbenchPlugin.getErrorParserManager().getPythonErrorParser();
		check(python.size() == 1, "python parsers: " + python.size()); //$NON-NLS-1$
		IActionErrorParser parser = python.get(0);
		check("ImportError: No module named (.*)".equals(parser.getErrorPattern()), "pattern"); //$NON-NLS-1$ //$NON-NLS-2$
		check(!parser.openHelp() && parser.getHelpPluginId() == null, "help"); //$NON-NLS-1$
		check(parser.openMessageDialog() && parser.getMessageDialogType() == 1, "popup"); //$NON-NLS-1$
		check(!parser.openProperties() && parser.getPropertyPageId() == null, "property page"); //$NON-NLS-1$
		check(WorkbenchPlugin.getErrorParserManager().getNETOSErrorParser().isEmpty(), "netos parsers"); //$NON-NLS-1$

		try {
			Device device = new Device("arm9", "core1", "dev1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			check(device.getCPURegisterGroup("System Control").getRegister("SYSCFG") != null, "cpu registers"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			check(device.getBoardAvailableRegisterGroups().length == 1, "board registers"); //$NON-NLS-1$
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
