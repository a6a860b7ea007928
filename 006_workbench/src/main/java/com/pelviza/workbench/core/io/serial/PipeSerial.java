package com.pelviza.workbench.core.io.serial;

import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.core.io.IConsole;
import com.pelviza.workbench.core.io.StringWrapper;

/**
 * Forwards the parsed output of a serial port to an IConsole, always on the UI thread.
 */
public class PipeSerial {

	private IConsole remoteConsole;

	/**
	 * Constructor.
	 * @param remoteConsole the console to feed
	 */
	public PipeSerial(IConsole remoteConsole) {
		this.remoteConsole = remoteConsole;
	}

	/**
	 * Shows the chunks in the console; {@code null} (end of stream) disconnects it.
	 * @param answer the parsed chunks
	 */
	public void writeConsole(final StringWrapper[] answer) {
		if (!remoteConsole.isDisposed()) {
			WorkbenchPlugin.getDefault().getWorkbench().getDisplay().syncExec(new Runnable() {
				public void run() {
					if (remoteConsole.isDisposed())
						return;
					if (answer == null) {
						remoteConsole.disconnect();
						return;
					}
					for (int i = 0; i < answer.length; i++)
						remoteConsole.addText(answer[i]);
				}
			});
		}
	}
}
