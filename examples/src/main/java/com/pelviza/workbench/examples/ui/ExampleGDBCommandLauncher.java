package com.pelviza.workbench.examples.ui;

import com.pelviza.workbench.ui.internal.flasher.AbstractGDBCommandLauncher;
import com.pelviza.workbench.ui.internal.flasher.AbstractGDBConsole;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * GDB launcher that drives Debian's {@code gdb} against a gdb remote target: the host:port in the
 * system property {@value #TARGET_PROPERTY} (default {@value #DEFAULT_TARGET}).
 */
public class ExampleGDBCommandLauncher extends AbstractGDBCommandLauncher {

	/** System property naming the gdb remote target, host:port. */
	public static final String TARGET_PROPERTY = "pelviza.gdb.target"; //$NON-NLS-1$
	/** The target when the property is not set. */
	public static final String DEFAULT_TARGET = "127.0.0.1:2331"; //$NON-NLS-1$
	/** The init file this launcher writes and hands in. */
	private static final File INIT_FILE = new File(WORKING_DIR + GDBINIT_FILE);

	/**
	 * Writes the init file and hands it in.
	 *
	 * @param platform the platform whose flasher image (platform.elf) gdb loads
	 */
	public ExampleGDBCommandLauncher(String platform) {
		super(platform, INIT_FILE);
		generateGDBInitFile();
	}

	@Override
	public AbstractGDBConsole instanceNewGDBConsole(String gdb, String[] parameters) {
		return new ExampleGDBConsole(gdb, parameters);
	}

	@Override
	public String getExecutable() {
		return "gdb"; //$NON-NLS-1$
	}

	/**
	 * Writes the init file: the prompt, the big-endian byte order of the devices, the connection to
	 * the target, the flasher image's symbols, and hex as the examine format.
	 */
	@Override
	public boolean generateGDBInitFile() {
		try {
			Files.writeString(INIT_FILE.toPath(), PROMPT_LINE + " " + PROMPT + "\nset endian big\nset confirm off\ntarget remote " //$NON-NLS-1$ //$NON-NLS-2$
					+ System.getProperty(TARGET_PROPERTY, DEFAULT_TARGET) + "\nfile " + IMAGE_RAM + "\nx/0x 0\n"); //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		} catch (IOException e) {
			setErrorMessage("Could not write " + INIT_FILE + ": " + e.getMessage(), -1, false); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
	}
}
