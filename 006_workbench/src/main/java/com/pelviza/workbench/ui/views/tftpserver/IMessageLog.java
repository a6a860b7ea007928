package com.pelviza.workbench.ui.views.tftpserver;

/**
 * Receives the messages of a TFTP server.
 */
public interface IMessageLog {
	/**
	 * Logs a message.
	 * 
	 * @param message
	 *            The message to log.
	 */
	public void log(Object message);

	/**
	 * Shows the logged messages again.
	 */
	public void refresh();
}
