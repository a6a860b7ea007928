package com.pelviza.stubs.rci;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import ch.ethz.ssh2.AuthenticationResult;
import ch.ethz.ssh2.ServerAuthenticationCallback;
import ch.ethz.ssh2.ServerConnection;
import ch.ethz.ssh2.ServerSession;
import ch.ethz.ssh2.SimpleServerSessionCallback;
import ch.ethz.ssh2.signature.RSAPrivateKey;

/**
 * Stand-in for a device's SSH service (served by the ganymed-ssh2 server side): password login and
 * the one command {@code rci_request '<xml>'}, whose argument (the content of an
 * {@code <rci_request>}) is answered by an {@link RciDevice} on the session's output. SSHRCIHandler
 * connects to port 22, so the stand-in listens on 127.0.0.1:22 (as root) unless told otherwise.
 */
public class RciSshServer implements AutoCloseable {

	private final ServerSocket socket;

	private RciSshServer(ServerSocket socket) {
		this.socket = socket;
	}

	/**
	 * Starts the service with a fresh RSA host key.
	 *
	 * @param host the address to listen on (127.0.0.1).
	 * @param port the port (22 for SSHRCIHandler, 0 for a free one).
	 * @param user the user name the device accepts.
	 * @param password its password.
	 * @param device the device that answers the requests.
	 * @return the running service; {@link #close()} stops it.
	 * @throws IOException if the port cannot be bound.
	 */
	public static RciSshServer start(String host, int port, String user, String password, RciDevice device)
			throws IOException {
		ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName(host));
		RSAPrivateKey hostKey = RSAPrivateKey.generateKey(2048);
		Thread acceptor = new Thread(() -> {
			while (!socket.isClosed()) {
				try {
					serve(socket.accept(), hostKey, user, password, device);
				} catch (IOException e) {
					// closed, or one connection failed
				}
			}
		}, "rci-ssh");
		acceptor.setDaemon(true);
		acceptor.start();
		return new RciSshServer(socket);
	}

	private static void serve(Socket client, RSAPrivateKey hostKey, String user, String password, RciDevice device)
			throws IOException {
		ServerConnection connection = new ServerConnection(client);
		connection.setRsaHostKey(hostKey);
		connection.setAuthenticationCallback(new ServerAuthenticationCallback() {
			public String initAuthentication(ServerConnection sc) {
				return "";
			}

			public String[] getRemainingAuthMethods(ServerConnection sc) {
				return new String[] { METHOD_PASSWORD };
			}

			public AuthenticationResult authenticateWithNone(ServerConnection sc, String username) {
				return AuthenticationResult.FAILURE;
			}

			public AuthenticationResult authenticateWithPassword(ServerConnection sc, String username, String pass) {
				return user.equals(username) && password.equals(pass) ? AuthenticationResult.SUCCESS
						: AuthenticationResult.FAILURE;
			}

			public AuthenticationResult authenticateWithPublicKey(ServerConnection sc, String username,
					String algorithm, byte[] publicKey, byte[] signature) {
				return AuthenticationResult.FAILURE;
			}
		});
		connection.setServerConnectionCallback(session -> new SimpleServerSessionCallback() {
			@Override
			public Runnable requestExec(ServerSession ss, String command) {
				return () -> new Thread(() -> execute(ss, command, device), "rci-ssh-exec").start();
			}
		});
		connection.connect();
	}

	/** Runs one command and closes the session. */
	private static void execute(ServerSession session, String command, RciDevice device) {
		try (OutputStream out = session.getStdin()) {
			List<String> words = split(command);
			String output = words.size() == 2 && words.get(0).equals("rci_request") ? device.reply(words.get(1))
					: "sh: " + command + ": not found";
			out.write((output + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// the client went away
		} finally {
			session.close();
		}
	}

	/** Splits a command line into words as a POSIX shell does for quotes and backslashes. */
	static List<String> split(String line) {
		List<String> words = new ArrayList<>();
		StringBuilder word = null;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '\'') {
				int end = line.indexOf('\'', i + 1);
				if (end < 0)
					end = line.length();
				word = (word == null ? new StringBuilder() : word).append(line, i + 1, end);
				i = end;
			} else if (c == '\\' && i + 1 < line.length()) {
				word = (word == null ? new StringBuilder() : word).append(line.charAt(++i));
			} else if (Character.isWhitespace(c)) {
				if (word != null)
					words.add(word.toString());
				word = null;
			} else {
				word = (word == null ? new StringBuilder() : word).append(c);
			}
		}
		if (word != null)
			words.add(word.toString());
		return words;
	}

	/**
	 * @return the port the service listens on.
	 */
	public int getPort() {
		return socket.getLocalPort();
	}

	/** Stops accepting connections. */
	@Override
	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/**
	 * Starts a device's SSH service on 127.0.0.1.
	 *
	 * @param args [port [user [password [folder]]]], defaults 22, admin, admin, a temporary folder.
	 * @throws IOException if the port cannot be bound.
	 * @throws InterruptedException when stopped.
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 22;
		String user = args.length > 1 ? args[1] : "admin";
		String password = args.length > 2 ? args[2] : "admin";
		Path folder = args.length > 3 ? Path.of(args[3]) : Files.createTempDirectory("rci-device");
		RciSshServer server = start("127.0.0.1", port, user, password, new RciDevice(folder));
		System.out.println("RCI device over SSH on 127.0.0.1:" + server.getPort() + " (files in " + folder + ")");
		Thread.currentThread().join();
	}
}
