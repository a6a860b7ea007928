package com.pelviza.workbench.tests;

import static com.pelviza.workbench.tests.CheckRunner.check;

import com.pelviza.workbench.WorkbenchPlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.Platform;

/**
 * The server page after a restart on the same workspace and secure storage: server, login and password stored
 * by ServerPreferencesCheck come back (login and password from secure storage).
 */
public class ServerRestartCheck implements Runnable {

	public void run() {
		try {
			// The first start's secure storage (-Dpelviza.keyring) becomes this start's, before
			// anything opens it.
			List<String> args = Arrays.asList(Platform.getCommandLineArgs());
			Path keyring = Path.of(args.get(args.indexOf("-eclipse.keyring") + 1)); //$NON-NLS-1$
			Files.copy(Path.of(System.getProperty("pelviza.keyring")), keyring, StandardCopyOption.REPLACE_EXISTING); //$NON-NLS-1$
			// Whatever opened the (empty) storage during this start reads it again.
			Platform.getBundle("org.eclipse.equinox.security") //$NON-NLS-1$
					.loadClass("org.eclipse.equinox.internal.security.storage.SecurePreferencesMapper") //$NON-NLS-1$
					.getMethod("clearDefault").invoke(null); //$NON-NLS-1$
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		WorkbenchPlugin plugin = WorkbenchPlugin.getDefault();
		check(ServerPreferencesCheck.SERVER.equals(plugin.getConfiguredIDigiServer()), "server lost: " + plugin.getConfiguredIDigiServer()); //$NON-NLS-1$
		check("user".equals(plugin.getIDigiLoginPreference()), "login lost: " + plugin.getIDigiLoginPreference()); //$NON-NLS-1$ //$NON-NLS-2$
		check("pa ss&".equals(plugin.getIDigiPasswordPreference()), "password lost"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
