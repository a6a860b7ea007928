package com.pelviza.workbench.tests;

import static com.pelviza.workbench.tests.CheckRunner.check;
import static com.pelviza.workbench.tests.CheckRunner.ui;

import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.core.errorParser.IActionErrorParser;
import com.pelviza.workbench.core.registers.configuration.Device;
import com.pelviza.workbench.ui.AutoResizeTableLayout;

import java.util.List;

import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * J7: the examples bundle's error parser is read by ErrorParserManager and returned by type with
 * its actions. J6 in the workbench: the register configurations come from the data bundle. And
 * AutoResizeTableLayout shares a table's width by weight on every resize.
 */
public class ErrorParserCheck implements Runnable {

	public void run() {
		List<IActionErrorParser> python = WorkbenchPlugin.getErrorParserManager().getPythonErrorParser();
		check(python.size() == 1, "python parsers: " + python.size()); //$NON-NLS-1$
		IActionErrorParser parser = python.get(0);
		check("ImportError: No module named (.*)".equals(parser.getErrorPattern()), "pattern"); //$NON-NLS-1$ //$NON-NLS-2$
		check(parser.openHelp() && "com.pelviza.workbench.examples".equals(parser.getHelpPluginId()), "help"); //$NON-NLS-1$ //$NON-NLS-2$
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

		ui(() -> {
			Shell shell = new Shell();
			shell.setLayout(new FillLayout());
			Table table = new Table(shell, SWT.NONE);
			new AutoResizeTableLayout(table);
			AutoResizeTableLayout layout = new AutoResizeTableLayout(table);
			int listeners = table.getListeners(SWT.Resize).length;
			layout = new AutoResizeTableLayout(table);
			check(table.getListeners(SWT.Resize).length == listeners, "listeners pile up"); //$NON-NLS-1$
			for (int i = 0; i < 3; i++)
				new TableColumn(table, SWT.NONE);
			layout.addColumnData(new ColumnPixelData(50));
			layout.addColumnData(new ColumnWeightData(1, 30));
			layout.addColumnData(new ColumnWeightData(3, 30));
			shell.setSize(500, 200);
			shell.layout(true, true);
			int free = table.getClientArea().width - 50;
			check(table.getColumn(0).getWidth() == 50, "pixel column"); //$NON-NLS-1$
			check(table.getColumn(2).getWidth() == free * 3 / 4, "weight column " + table.getColumn(2).getWidth()); //$NON-NLS-1$
			shell.setSize(120, 200);
			check(table.getColumn(1).getWidth() == 30, "minimum width " + table.getColumn(1).getWidth()); //$NON-NLS-1$
			shell.dispose();
		});
	}
}
