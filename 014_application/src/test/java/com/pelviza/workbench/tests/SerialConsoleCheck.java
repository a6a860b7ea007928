package com.pelviza.workbench.tests;

import static com.pelviza.workbench.tests.CheckRunner.check;
import static com.pelviza.workbench.tests.CheckRunner.ui;
import static com.pelviza.workbench.tests.RemoteConsoleCheck.text;
import static com.pelviza.workbench.tests.RemoteConsoleCheck.twice;
import static com.pelviza.workbench.tests.RemoteConsoleCheck.type;
import static com.pelviza.workbench.tests.RemoteConsoleCheck.waitFor;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

import com.pelviza.workbench.remoteConsole.RemoteConsolePlugin;
import com.pelviza.workbench.ui.remoteConsole.view.RemoteConsole;

/**
 * Serial console: a launch (without prompt) on the near end of a pseudo-terminal pair (system
 * property pelviza.serial.port) with the shell stand-in on the far end; the port is set up through
 * setserial_params and its lock file is taken and released.
 */
public class SerialConsoleCheck implements Runnable {

	public void run() {
		try {
			String port = System.getProperty("pelviza.serial.port"); //$NON-NLS-1$
			File lockDir = Files.createTempDirectory("lock").toFile(); //$NON-NLS-1$
			RemoteConsolePlugin.getDefault().setLockFilePreference(lockDir.getPath());
			ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
					.getLaunchConfigurationType(RemoteConsoleCheck.TYPE).newInstance(null, "serial"); //$NON-NLS-1$
			wc.setAttribute("serialPort", port); //$NON-NLS-1$
			wc.setAttribute("baudrate", "9600"); //$NON-NLS-1$ //$NON-NLS-2$
			wc.doSave().launch("run", new NullProgressMonitor()); //$NON-NLS-1$
			RemoteConsole console = RemoteConsolePlugin.getDefault().getRemoteConsoleFactory().getLastLaunched();
			waitFor(() -> console.isConnect(), "serial console connected"); //$NON-NLS-1$
			File lock = new File(lockDir, "LCK.." + new File(port).getName()); //$NON-NLS-1$
			check(lock.isFile(), "lock file taken"); //$NON-NLS-1$
			String stty = new String(new ProcessBuilder("stty", "-F", port).start().getInputStream().readAllBytes()); //$NON-NLS-1$ //$NON-NLS-2$
			check(stty.contains("speed 9600"), "port set up: " + stty); //$NON-NLS-1$ //$NON-NLS-2$
			type(console, "echo serial\r"); //$NON-NLS-1$
			// without a prompt set, the console shows the shell's prompt as it comes
			waitFor(() -> text(console).endsWith("echo serial\nserial\n# "), "command over the serial line"); //$NON-NLS-1$
			type(console, "echo fast"); //$NON-NLS-1$
			twice(console, "\r"); //$NON-NLS-1$
			waitFor(() -> text(console).contains("echo fast\nfast\n"), "keys typed at once"); //$NON-NLS-1$
			ui(() -> RemoteConsolePlugin.getDefault().getRemoteConsoleFactory()
					.disconnectConsole(RemoteConsolePlugin.getDefault().getRemoteConsoleFactory().getSecondaryID(console)));
			check(!console.isConnect() && !lock.exists(), "lock file released"); //$NON-NLS-1$
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
