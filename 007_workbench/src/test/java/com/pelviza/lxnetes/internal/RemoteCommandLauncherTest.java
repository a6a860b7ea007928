/*
 * Tests JavaTelnet and RemoteCommandLauncher against a local telnet shell. Two listeners start
 * once for the whole class: one shows the prompt "# " with no login, the other needs user "user"
 * and password "secret" and shows "$ ". Their ports are kept in static fields that all tests
 * share. Other tests use plain server sockets to send the prompt slowly or to refuse the
 * connection.
 */
package com.pelviza.lxnetes.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.pelviza.stubs.telnet.TelnetShell;
import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.core.io.telnet.JavaTelnet;
import com.pelviza.workbench.core.io.telnet.TelnetTimeOutException;

/**
 * JavaTelnet and RemoteCommandLauncher against the telnet shell stand-in, with and
 * without login, and their error paths.
 */
class RemoteCommandLauncherTest {

	private static int port;
	private static int loginPort;

	@BeforeAll
	static void start() throws Exception {
		// the threads read the plug-in's debug flag
		new WorkbenchPlugin();
		// Port 0 lets the system pick a free port; the port in use is read from the name of the
		// object that listen returns.
		port = Integer.parseInt(TelnetShell.listen(0, "# ", null, null).getName());
		loginPort = Integer.parseInt(TelnetShell.listen(0, "$ ", "user", "secret").getName());
	}

	@Test
	void findsThePidOfAProgramStartedInAnotherSession() throws Exception {
		JavaTelnet session = new JavaTelnet("127.0.0.1", port, "# ", 2);
		// Sends nothing and waits up to 2000 ms for the first prompt, so the following command
		// starts from a clean answer.
		session.newCommand(null, "# ", 2000);
		session.newCommand("echo hi", "# ", 2000);
		// The answer holds the command's output up to and including the prompt.
		assertEquals("hi\r\n# ", session.answer);
		// Starts prog without waiting for a prompt, so it keeps running in this session while the
		// pause gives it time to start.
		session.write("./prog\r", 0);
		Thread.sleep(300);

		RemoteCommandLauncher launcher = RemoteCommandLauncher.connect("127.0.0.1", loginPort, true, "user", "secret", "$ ", 2);
		assertTrue(launcher.isConnected(), launcher.getErrorMessage());
		assertTrue(launcher.sendCommand("pidof prog", 2000));
		String pid = launcher.getAnswer().trim();
		assertTrue(pid.matches("[0-9]+"), pid);

		// Ctrl-C (byte 3) stops prog; after that, pidof prints nothing.
		session.write("\003", 0);
		Thread.sleep(300);
		assertTrue(launcher.sendCommand("pidof prog", 2000));
		assertEquals("", launcher.getAnswer().trim());
		launcher.disconnect();
		assertFalse(launcher.isConnected());
		session.disconnect();
	}

	@Test
	void promptSplitBetweenReadsIsFound() throws Exception {
		// a target that sends its prompt one byte at a time
		try (ServerSocket target = new ServerSocket(0)) {
			// Sends "# " one byte every 200 ms, so the prompt reaches the client split across
			// reads. It then blocks on a read until the client disconnects.
			new Thread(() -> {
				try (Socket s = target.accept()) {
					for (char c : "# ".toCharArray()) {
						s.getOutputStream().write(c);
						s.getOutputStream().flush();
						Thread.sleep(200);
					}
					s.getInputStream().read();
				} catch (Exception e) {
				}
			}).start();
			RemoteCommandLauncher launcher = RemoteCommandLauncher.connect("127.0.0.1", target.getLocalPort(), "# ", 2);
			assertTrue(launcher.isConnected(), launcher.getErrorMessage());
			launcher.disconnect();
		}
	}

	@Test
	void failuresEndInErrorsNotHangs() throws Exception {
		// The port is bound and released at once, so a connection to it is refused.
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		RemoteCommandLauncher refused = RemoteCommandLauncher.connect("127.0.0.1", closed, "# ", 1);
		assertFalse(refused.isConnected());
		assertTrue(refused.getErrorMessage().startsWith("Could not connect"));

		// With a wrong password the "$ " prompt never comes, so the connect ends in a time-out
		// error and the launcher stays unconnected.
		RemoteCommandLauncher wrongPassword = RemoteCommandLauncher.connect("127.0.0.1", loginPort, true, "user", "bad", "$ ", 1);
		assertFalse(wrongPassword.isConnected());
		assertTrue(wrongPassword.getErrorMessage().startsWith("Time out"));
		assertFalse(wrongPassword.sendCommand("echo x", 1000));

		// The shell never sends "> ", so waiting for it times out.
		JavaTelnet noPrompt = new JavaTelnet("127.0.0.1", port, "> ", 1);
		assertThrows(TelnetTimeOutException.class, () -> noPrompt.newCommand(null, "> ", 1000));
		// A time-out leaves the session disconnected, and the next command fails with the same
		// time-out message.
		assertFalse(noPrompt.isConnect());
		assertThrows(TelnetTimeOutException.class, () -> noPrompt.newCommand("echo x", "# ", 1000));
		assertEquals("Time out: the target did not answer. Check the target connection and the prompt.", noPrompt.getError());
	}
}
