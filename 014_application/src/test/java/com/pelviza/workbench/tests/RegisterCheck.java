package com.pelviza.workbench.tests;

import static com.pelviza.workbench.tests.CheckRunner.check;
import static com.pelviza.workbench.tests.CheckRunner.pause;
import static com.pelviza.workbench.tests.CheckRunner.ui;

import com.pelviza.workbench.core.registers.configuration.BitField;
import com.pelviza.workbench.core.registers.configuration.Register;
import com.pelviza.workbench.core.registers.configuration.RegisterConfigurationFileFilter;
import com.pelviza.workbench.ui.registers.AbstractTableViewerRegisters;
import com.pelviza.workbench.ui.views.AbstractRegisterView;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * The register view lists the groups and registers of the data bundle's register file, sorts
 * them by the clicked column, writes an edited value and shows it read back, and its details
 * dialog shows and edits the bit fields.
 */
public class RegisterCheck implements Runnable {

	public void run() {
		AbstractRegisterView[] view = new AbstractRegisterView[1];
		ui(() -> {
			try {
				view[0] = (AbstractRegisterView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
						.showView("com.pelviza.workbench.examples.ui.registerView"); //$NON-NLS-1$
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		pause(500);
		UiChecks.screenshot("registers"); //$NON-NLS-1$
		AbstractTableViewerRegisters registers = view[0].tableViewer[0];
		TableViewer viewer = registers.getTableViewer();
		Register[] register = new Register[1];
		// the groups of the first CPU register file, which the view shows
		int groups;
		try {
			groups = Files.readString(RegisterConfigurationFileFilter.getCPUConfigurationFiles().get(0).toPath()).split("<reg_group").length - 1; //$NON-NLS-1$
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		ui(() -> {
			Table table = viewer.getTable();
			Combo combo = UiChecks.find(table.getParent().getParent().getParent(), Combo.class).get(0);
			check(combo.getItemCount() == groups && combo.getText().equals(view[0].selectedGroup.getName()), "groups: " + combo.getText()); //$NON-NLS-1$
			Register[] group = view[0].selectedGroup.getRegisters();
			check(table.getItemCount() == group.length && group.length > 1, "rows: " + table.getItemCount()); //$NON-NLS-1$
			// sorted by the name column, then by a click on the address column, then back
			check(sorted(table, 0, 1), "not sorted by name"); //$NON-NLS-1$
			table.getColumn(1).notifyListeners(SWT.Selection, new Event());
			check(sorted(table, 1, 1), "not sorted by address"); //$NON-NLS-1$
			table.getColumn(1).notifyListeners(SWT.Selection, new Event());
			check(sorted(table, 1, -1), "not sorted by address, descending"); //$NON-NLS-1$
			for (int i = 0; i < table.getItemCount(); i++)
				check(table.getItem(i).getText(3).matches("[0-9A-F]{" + 2 * ((Register) table.getItem(i).getData()).getLength() + "}"), //$NON-NLS-1$ //$NON-NLS-2$
						"value not read: " + table.getItem(i).getText(3)); //$NON-NLS-1$
			int row = 0;
			while (((Register) table.getItem(row).getData()).getLength() != 4)
				row++;
			register[0] = (Register) table.getItem(row).getData();
			// edit the value: Return applies it, the change is confirmed
			table.setSelection(row);
			viewer.editElement(register[0], 3);
			Text text = (Text) ((TextCellEditor) viewer.getCellEditors()[3]).getControl();
			text.notifyListeners(SWT.FocusIn, new Event());
			text.setText("1234ABCD"); //$NON-NLS-1$
			Event enter = new Event();
			enter.character = SWT.CR;
			Display.getCurrent().asyncExec(() -> {
				text.notifyListeners(SWT.KeyDown, enter);
				text.notifyListeners(SWT.DefaultSelection, new Event());
			});
		});
		// Return hides the editor, and the focus leaves it (where no window manager moves it, the
		// check moves it)
		if (UiChecks.findShell("Register Inspector", 1500) == null) //$NON-NLS-1$
			ui(() -> Display.getCurrent().asyncExec(() -> viewer.getCellEditors()[3].getControl().notifyListeners(SWT.FocusOut, new Event())));
		UiChecks.answer("Register Inspector", "OK"); //$NON-NLS-1$ //$NON-NLS-2$
		Shell again = UiChecks.findShell("Register Inspector", 500); //$NON-NLS-1$
		if (again != null)
			ui(() -> check(false, "asked twice: " + UiChecks.labels(again))); //$NON-NLS-1$
		pause(1000);
		String written = "1234ABCD"; //$NON-NLS-1$
		ui(() -> {
			check(written.equals(register[0].getRegValue()), "written: " + register[0].getRegValue()); //$NON-NLS-1$
			// read back from the target
			register[0].setDefaultValue();
			UiChecks.call(view[0], AbstractRegisterView.class, "loadRegisterValue", //$NON-NLS-1$
					new Class[] { Register.class, boolean.class }, register[0], true);
			check(written.equals(register[0].getRegValue()), "read back: " + register[0].getRegValue()); //$NON-NLS-1$
			viewer.refresh();
			Display.getCurrent().asyncExec(() -> registers.showDetailsDialog(1280, 1024, register[0]));
		});
		Shell details = UiChecks.shell("Register Details", 5000); //$NON-NLS-1$
		UiChecks.screenshot("register-details"); //$NON-NLS-1$
		ui(() -> {
			List<StyledText> bits = UiChecks.find(details, StyledText.class);
			check(bits.size() == 8 * register[0].getLength(), "bit boxes: " + bits.size()); //$NON-NLS-1$
			StyledText bit0 = bits.get(bits.size() - 1);
			check(bit0.getText().equals("1"), "bit 0: " + bit0.getText()); //$NON-NLS-1$ //$NON-NLS-2$
			bit0.setText("0"); //$NON-NLS-1$
			Display.getCurrent().asyncExec(() -> UiChecks.press(details, "OK")); //$NON-NLS-1$
		});
		UiChecks.answer("Register Inspector", "OK"); //$NON-NLS-1$ //$NON-NLS-2$
		pause(1000);
		String expected = Long.toHexString(Long.parseLong(written, 16) - 1).toUpperCase();
		ui(() -> {
			check(expected.equals(register[0].getRegValue()), "written from the details: " + register[0].getRegValue()); //$NON-NLS-1$
			BitField[] fields = register[0].getBitFields();
			check(fields[fields.length - 1].getBitFieldValue().endsWith("0"), "bit field " + fields[fields.length - 1].getBitFieldValue()); //$NON-NLS-1$ //$NON-NLS-2$
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().hideView(view[0]);
		});
	}

	/** Whether the rows are ordered by the column text in the direction. */
	private static boolean sorted(Table table, int column, int direction) {
		for (int i = 1; i < table.getItemCount(); i++)
			if (direction * table.getItem(i - 1).getText(column).compareTo(table.getItem(i).getText(column)) > 0)
				return false;
		return true;
	}
}
