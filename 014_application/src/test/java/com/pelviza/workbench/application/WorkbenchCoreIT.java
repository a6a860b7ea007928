package com.pelviza.workbench.application;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The workbench core plug-in in the running workbench: cloud server preferences and the
 * portal action, the account dialog (started twice on one workspace and secure storage, to see the values come
 * back), the TFTP server view, register data, error parsers.
 */
class WorkbenchCoreIT {

	@Test
	void serverPreferencesTftpAndErrorParsers() throws Exception {
		// A loopback port where nothing listens (the portal URL points at it), and one for the
		// registration page that AccountDialogCheck serves.
		int port = freePort();
		int accountPort = freePort();
		String workspace = Files.createTempDirectory("core").resolve("workspace").toString();
		String output = WorkbenchRun.run("ServerPreferencesCheck,AccountDialogCheck,TftpServerCheck,ErrorParserCheck",
				List.of("-Dpelviza.cloudPort=" + port, "-Dpelviza.accountPort=" + accountPort,
						"-Dcom.pelviza.workbench.accountPage=http://127.0.0.1:" + accountPort + "/user_registration.do"),
				"-data", workspace);
		WorkbenchRun.assertPassed(output, "ServerPreferencesCheck", "AccountDialogCheck", "TftpServerCheck", "ErrorParserCheck");
		Matcher keyring = Pattern.compile("PELVIZA-KEYRING (\\S+)").matcher(output);
		keyring.find();
		WorkbenchRun.assertPassed(WorkbenchRun.run("ServerRestartCheck",
				List.of("-Dpelviza.cloudPort=" + port, "-Dpelviza.keyring=" + keyring.group(1)), "-data", workspace),
				"ServerRestartCheck");
	}

	private static int freePort() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}
}
