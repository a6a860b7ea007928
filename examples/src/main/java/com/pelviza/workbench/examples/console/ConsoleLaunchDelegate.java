package com.pelviza.workbench.examples.console;

import com.pelviza.workbench.remoteConsole.RemoteConsolePlugin;
import com.pelviza.workbench.ui.remoteConsole.view.RemoteConsoleFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.swt.widgets.Display;

/**
 * The launch of a target plug-in, at its shortest: opens a Remote Console on the target and runs
 * the configuration's command in it, over telnet (host, port, prompt, optional user and password)
 * or over a serial port (serialPort, baudrate).
 */
public class ConsoleLaunchDelegate implements ILaunchConfigurationDelegate {

	/** Attributes of the configuration. */
	public static final String HOST = "host", PORT = "port", PROMPT = "prompt", USER = "user", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			PASSWORD = "password", PROGRAM = "program", COMMAND = "command", TIMEOUT = "timeout", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			SERIAL_PORT = "serialPort", BAUDRATE = "baudrate"; //$NON-NLS-1$ //$NON-NLS-2$

	public void launch(ILaunchConfiguration config, String mode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException {
		String host = config.getAttribute(HOST, "127.0.0.1"); //$NON-NLS-1$
		int port = config.getAttribute(PORT, 23);
		String prompt = config.getAttribute(PROMPT, (String) null);
		String user = config.getAttribute(USER, (String) null);
		String password = config.getAttribute(PASSWORD, (String) null);
		String program = config.getAttribute(PROGRAM, (String) null);
		String command = config.getAttribute(COMMAND, (String) null);
		int timeout = config.getAttribute(TIMEOUT, 5);
		String serialPort = config.getAttribute(SERIAL_PORT, (String) null);
		String baudrate = config.getAttribute(BAUDRATE, "115200"); //$NON-NLS-1$
		Display.getDefault().syncExec(() -> {
			RemoteConsoleFactory factory = RemoteConsolePlugin.getDefault().getRemoteConsoleFactory();
			if (serialPort != null)
				factory.openConsole(config, program, serialPort, baudrate, prompt, command, host, port, true, false);
			else
				factory.openConsole(config, program, host, port, prompt, command, user, password, true, false, timeout);
		});
	}
}
