package com.pelviza.workbench.core.io;

/**
 * A console view that the telnet and serial pipes feed with the parsed remote output.
 */
public interface IConsole {

	/**
	 * @return {@code true} once the console is disposed; the pipes then stop feeding it.
	 */
	boolean isDisposed();

	/**
	 * Shows one parsed chunk of remote output.
	 * @param toAppend the chunk
	 */
	void addText(StringWrapper toAppend);

	/**
	 * Closes the connection of the console; called when the remote end closed it.
	 */
	void disconnect();
}
