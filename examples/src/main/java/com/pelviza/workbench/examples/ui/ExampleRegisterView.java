/*
 * Picks the first CPU, module and board register configuration files and builds a Device from
 * their names only when it is first asked for. Every register read and write passes through the
 * static Registers helper, which keeps one gdb launcher shared by the view, the cell editors and
 * the details dialog. This covers the view, the cell editors and the details dialog alike.
 * updateCurrentDevice clears the cached Device so that the next getDevice rebuilds it. Each table
 * tab gets a TableViewerRegisters at the first free index of tableViewer. Values are kept as
 * upper-cased hex text, and a failed read puts the register back to its default value.
 */
package com.pelviza.workbench.examples.ui;

import com.pelviza.workbench.core.registers.configuration.Device;
import com.pelviza.workbench.core.registers.configuration.Register;
import com.pelviza.workbench.core.registers.configuration.RegisterConfigurationFileFilter;
import com.pelviza.workbench.core.registers.configuration.RegisterGroup;
import com.pelviza.workbench.core.registers.configuration.UnSupportedDeviceException;
import com.pelviza.workbench.ui.dialogs.AbstractRegisterDetailsDialog;
import com.pelviza.workbench.ui.registers.AbstractFileCellEditor;
import com.pelviza.workbench.ui.registers.AbstractRegisterTextCellEditor;
import com.pelviza.workbench.ui.registers.AbstractTableViewerRegisters;
import com.pelviza.workbench.ui.views.AbstractRegisterView;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IMemento;

/**
 * Register view over the first CPU, module and base board register files of the data bundle. The
 * values are read and written through {@link ExampleGDBCommandLauncher} on the gdb remote target
 * that the system property {@value ExampleGDBCommandLauncher#TARGET_PROPERTY} names (default
 * {@value ExampleGDBCommandLauncher#DEFAULT_TARGET}).
 */
public class ExampleRegisterView extends AbstractRegisterView {

	/** The view id. */
	public static final String ID = "com.pelviza.workbench.examples.ui.registerView"; //$NON-NLS-1$

	/**
	 * Listed in the same order as {processor, module, board} in updateElementLabel, so one index
	 * picks both the label and its name.
	 */
	private static final String[] ELEMENTS = { "CPU", "Module", "Base Board" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * Cached by getDevice. It is null until built, after updateCurrentDevice, or when the device
	 * is unsupported.
	 */
	private Device device;

	@Override
	protected void addViewerListener() {
		// no remote configuration viewer
	}

	@Override
	protected void removeViewerListener() {
		// Disconnects the launcher that the cell editors and dialogs share with the view; their
		// next call reconnects through Registers.connect.
		Registers.disconnect();
	}

	@Override
	protected String getProcessor() {
		return firstName(RegisterConfigurationFileFilter.getCPUConfigurationFiles());
	}

	@Override
	protected String getModule() {
		return firstName(RegisterConfigurationFileFilter.getModuleConfigurationFiles());
	}

	@Override
	protected String getBaseBoard() {
		return firstName(RegisterConfigurationFileFilter.getBoardConfigurationFiles());
	}

	/** The configuration name of the first file (reg_NAME.xml), null if there is none. */
	private static String firstName(List<File> files) {
		// A null or empty list gives a null name.
		if (files == null || files.isEmpty())
			return null;
		String name = files.get(0).getName();
		// Keeps the text between the first underscore and the last dot, e.g. "reg_abc.xml" gives
		// "abc". Without an underscore, indexOf gives -1, so the name starts at 0.
		return name.substring(name.indexOf('_') + 1, name.lastIndexOf('.'));
	}

	@Override
	protected Device getDevice() {
		// When the constructor throws, the error is shown and device stays null. Each later call
		// then tries again and returns null.
		if (device == null) {
			try {
				device = new Device(processor, module, board);
			} catch (UnSupportedDeviceException e) {
				setError("Unsupported device: " + e.getMessage()); //$NON-NLS-1$
			}
		}
		return device;
	}

	@Override
	protected void updateCurrentDevice() {
		// Clearing the cache makes getDevice rebuild the device from the current processor, module
		// and board.
		device = null;
	}

	@Override
	protected void addHelpContext(Composite parent) {
		// no help
	}

	@Override
	protected AbstractTableViewerRegisters generateTableViewerRegisters(Composite informationArea, IMemento m) {
		int index = 0;
		// Takes the first empty slot as the new tab's index, e.g. with slots 0 and 1 filled, the
		// new table gets index 2.
		while (tableViewer[index] != null)
			index++;
		return new TableViewerRegisters(informationArea, index, m);
	}

	@Override
	protected void updateElementLabel(String description, int idx) {
		String[] names = { processor, module, board };
		// A given description wins; otherwise, e.g., idx 1 gives "Module: " followed by the module
		// name.
		elementLabel.setText(description != null ? description : ELEMENTS[idx] + ": " + names[idx]); //$NON-NLS-1$
	}

	@Override
	protected void updateRemoteConfigurationDesc() {
		// Shows the target named by the system property, whether or not gdb is connected.
		setContentDescription("Target " + Registers.target()); //$NON-NLS-1$
	}

	@Override
	public String getViewId() {
		return ID;
	}

	@Override
	protected String loadRegisterValue(Register register) {
		return Registers.read(register);
	}

	@Override
	protected String getConnectionErrorMessage() {
		return Registers.error();
	}

	@Override
	protected boolean connect() {
		return Registers.connect();
	}

	@Override
	protected boolean disconnect() {
		return Registers.disconnect();
	}

	@Override
	protected void readRegisterValues(RegisterGroup registerGroup, boolean showDialog) {
		// Readability is checked once per group. An unreadable group resets each register to its
		// default without asking the target.
		boolean readable = canReadGroup(registerGroup);
		for (Register register : registerGroup.getRegisters())
			if (readable)
				readRegisterValue(register, showDialog);
			else
				register.setDefaultValue();
	}

	@Override
	protected void readRegisterValue(Register register, boolean showDialog) {
		// Registers.read connects first if needed. On failure the register falls back to its
		// default, and the launcher's error is shown only when showDialog is set.
		String value = Registers.read(register);
		if (value != null)
			register.setRegValue(value);
		else {
			register.setDefaultValue();
			if (showDialog)
				setError("Error reading register " + register.getMnemonic() + ": " + Registers.error()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	protected String decodeProcessor(String processor) {
		// String.valueOf turns a null processor into "null", which becomes "NULL".
		return String.valueOf(processor).toUpperCase();
	}

	/** The table of one tab. */
	static class TableViewerRegisters extends AbstractTableViewerRegisters {

		TableViewerRegisters(Composite parent, int tabIndex, IMemento memento) {
			super(parent, tabIndex, memento);
		}

		@Override
		public int showDetailsDialog(int screenWidth, int screenHeight, Register register) {
			// The screen size is not used; the dialog sets its own size.
			return new DetailsDialog(getTableViewer().getControl().getShell(), register).open();
		}

		@Override
		public AbstractRegisterTextCellEditor createRegisterTextCellEditor(Table parent) {
			return new AbstractRegisterTextCellEditor(parent) {
				@Override
				public boolean connect() {
					return Registers.connect();
				}

				@Override
				public boolean disconnect() {
					// Does nothing, so the shared launcher stays open for the view and the other
					// editors.
					return true;
				}

				@Override
				public boolean writeRegisterValue(Register register) {
					// Writes the register's current value, as held in the register, to its
					// address.
					return Registers.write(register, register.getRegValue());
				}

				@Override
				public String loadRegisterValue(Register register) {
					return Registers.read(register);
				}

				@Override
				public String getConnectionErrorMessage() {
					return Registers.error();
				}
			};
		}

		@Override
		public CellEditor getFileCellEditor(Table parent, AbstractTableViewerRegisters tableRegisters) {
			return new AbstractFileCellEditor(parent, tableRegisters) {
				@Override
				public int showDetailsDialog(Register register) {
					return new DetailsDialog(parent.getShell(), register).open();
				}
			};
		}
	}

	/** The details dialog: shows and edits the bit fields. */
	static class DetailsDialog extends AbstractRegisterDetailsDialog {

		DetailsDialog(Shell shell, Register register) {
			super(shell, "Register Details", register.getMnemonic() + " (" + register.getName() + ")", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					"Edit the bit fields of the register.", IMessageProvider.NONE, register); //$NON-NLS-1$
			setSize(WIDTH, HEIGHT, MINIMUM_WIDTH, HEIGHT);
		}

		@Override
		protected void setHelpContext(Shell shell) {
			// no help
		}

		@Override
		protected boolean writeRegisterValue(String registerValue, IProgressMonitor monitor, Register register) {
			// Connects, then writes. If either step fails, the launcher's message is shown and
			// false tells the dialog the write failed.
			if (!Registers.connect() || !Registers.write(register, registerValue)) {
				showError("Error while writing register " + register.getMnemonic() + ". " + Registers.error()); //$NON-NLS-1$ //$NON-NLS-2$
				return false;
			}
			// Reads the value back so the register shows what the target holds. If that read
			// fails, the written text is kept.
			String value = Registers.read(register);
			register.setRegValue(value != null ? value : registerValue);
			return true;
		}
	}

	/** Register values on the target through gdb. */
	static final class Registers {

		/**
		 * Created on the first connect and kept afterwards; disconnect does not clear it, so the
		 * same launcher is reconnected later.
		 */
		private static ExampleGDBCommandLauncher launcher;

		private Registers() {
		}

		/** The gdb remote target. */
		static String target() {
			return System.getProperty(ExampleGDBCommandLauncher.TARGET_PROPERTY, ExampleGDBCommandLauncher.DEFAULT_TARGET);
		}

		static boolean connect() {
			if (launcher == null)
				launcher = new ExampleGDBCommandLauncher(ExampleFlasherDialog.platformNames()[0]);
			// Called before every read and write; it succeeds when the launcher's connect returns
			// non-null.
			return launcher.connect() != null;
		}

		static boolean disconnect() {
			// True when no launcher was ever created, since there is nothing to disconnect.
			return launcher == null || launcher.disconnect();
		}

		/** The register's value in hex, null on an error. */
		static String read(Register register) {
			// Upper-cases the hex text, e.g. "1a2b" becomes "1A2B"; null passes through unchanged.
			String value = connect() ? launcher.loadRegisterValue(register.getAddress()) : null;
			return value == null ? null : value.toUpperCase();
		}

		static boolean write(Register register, String value) {
			return connect() && launcher.writeRegisterValue(register.getAddress(), value);
		}

		static String error() {
			// Before the first connect there is no launcher, so the message is empty.
			return launcher == null ? "" : launcher.getErrorMessage(); //$NON-NLS-1$
		}
	}
}
