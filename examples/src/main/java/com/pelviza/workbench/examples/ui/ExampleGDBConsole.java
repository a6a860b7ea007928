package com.pelviza.workbench.examples.ui;

import com.pelviza.workbench.ui.internal.flasher.AbstractGDBConsole;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * GDB console that runs gdb as a plain child process.
 */
public class ExampleGDBConsole extends AbstractGDBConsole {

	/**
	 * @param command the gdb executable
	 * @param params its arguments
	 */
	public ExampleGDBConsole(String command, String[] params) {
		super(command, params);
	}

	@Override
	public Process createProcess(String[] commandLine) {
		try {
			return new ProcessBuilder(commandLine).start();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
