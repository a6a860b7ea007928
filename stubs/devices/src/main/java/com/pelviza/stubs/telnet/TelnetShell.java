package com.pelviza.stubs.telnet;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the shell of an embedded device that the remote console and the remote command
 * launcher talk to: a telnet-style shell on 127.0.0.1:PORT (which negotiates telnet options
 * first), or the same shell on the far end of a pseudo-terminal pair (serial console). It
 * optionally asks {@code login:} and {@code Password:} first, echoes what it is sent (a backspace as {@code "\b \b"}), prints the prompt and answers
 * {@code echo [-e] ...}, {@code pidof NAME...} and {@code exit}. A command given by path
 * ({@code ./prog} or {@code /path/prog}) starts a program that runs in the foreground until ^C;
 * while it runs, {@code pidof prog} on any session lists its PID.
 * <p>
 * {@code java com.pelviza.stubs.telnet.TelnetShell telnet PORT PROMPT [USER PASSWORD]}<br>
 * {@code java com.pelviza.stubs.telnet.TelnetShell serial DEVICE PROMPT}
 */
public class TelnetShell {

	/** The running programs of all sessions: PID to name. */
	private static final Map<Integer, String> PROCESSES = new TreeMap<>();

	private static final AtomicInteger NEXT_PID = new AtomicInteger(100);

	private final String prompt;

	private final String user;

	private final String password;

	private InputStream in;

	private OutputStream out;

	/** Set when the last line ended with a carriage return, so that a following LF is skipped. */
	private boolean afterCr;

	/**
	 * @param prompt   the prompt printed before each command
	 * @param user     the login name asked for first, or null for no login
	 * @param password the password of the login
	 */
	public TelnetShell(String prompt, String user, String password) {
		this.prompt = prompt;
		this.user = user;
		this.password = password;
	}

	public static void main(String[] args) throws Exception {
		if ("serial".equals(args[0])) { //$NON-NLS-1$
			while (new java.io.File(args[1]).exists()) {
				try (InputStream i = new FileInputStream(args[1]); OutputStream o = new FileOutputStream(args[1])) {
					new TelnetShell(args[2], null, null).session(i, o);
				} catch (IOException e) {
					// the near end was closed: open the line again
					Thread.sleep(200);
				}
			}
			return;
		}
		listen(Integer.parseInt(args[1]), args[2], args.length > 4 ? args[3] : null, args.length > 4 ? args[4] : null)
				.join();
	}

	/**
	 * Serves the shell on 127.0.0.1:port, one session per connection, in a daemon thread.
	 * @param port the port, 0 for a free one
	 * @return the accepting thread; its name is the port listened on
	 */
	public static Thread listen(int port, String prompt, String user, String password) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					Thread session = new Thread(() -> {
						try (socket) {
							// as a telnet server does, negotiate (WILL ECHO, WILL SUPPRESS-GO-AHEAD) and
							// take the two answers before the session starts
							socket.getOutputStream().write(new byte[] { (byte) 0xff, (byte) 0xfb, 1, (byte) 0xff, (byte) 0xfb, 3 });
							socket.getOutputStream().flush();
							socket.getInputStream().readNBytes(6);
							new TelnetShell(prompt, user, password).session(socket.getInputStream(), socket.getOutputStream());
						} catch (IOException e) {
							// the client went away
						}
					});
					session.setDaemon(true);
					session.start();
				} catch (IOException e) {
					return;
				}
			}
		}, Integer.toString(server.getLocalPort()));
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/**
	 * Runs one shell session until {@code exit} or the end of the input.
	 */
	public void session(InputStream input, OutputStream output) throws IOException {
		this.in = input;
		this.out = output;
		if (user != null) {
			while (true) {
				write("pelviza login: "); //$NON-NLS-1$
				String name = readLine(true);
				write("Password: "); //$NON-NLS-1$
				String pass = readLine(false);
				if (name == null || pass == null)
					return;
				write("\r\n"); //$NON-NLS-1$
				if (user.equals(name) && password.equals(pass))
					break;
				write("Login incorrect\r\n"); //$NON-NLS-1$
			}
		}
		while (true) {
			write(prompt);
			String line = readLine(true);
			if (line == null)
				return;
			if (line.equals("\003")) { //$NON-NLS-1$
				write("^C\r\n"); //$NON-NLS-1$
				continue;
			}
			String[] words = line.trim().split("\\s+"); //$NON-NLS-1$
			String command = words[0];
			if (command.isEmpty())
				continue;
			if (command.equals("exit") || command.equals("logout")) //$NON-NLS-1$ //$NON-NLS-2$
				return;
			if (command.equals("echo")) { //$NON-NLS-1$
				write(echo(line.trim().substring(4).trim()) + "\r\n"); //$NON-NLS-1$
			} else if (command.equals("pidof")) { //$NON-NLS-1$
				write(pidof(words));
			} else if (command.startsWith("/") || command.startsWith("./")) { //$NON-NLS-1$ //$NON-NLS-2$
				if (!run(command.substring(command.lastIndexOf('/') + 1)))
					return;
			} else {
				write("sh: " + command + ": not found\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/** echo, with -e taking \b, \a, \e, \r, \n and \t as control characters. */
	private static String echo(String args) {
		if (!args.startsWith("-e")) //$NON-NLS-1$
			return args;
		return args.substring(2).trim().replace("\\b", "\b").replace("\\a", "\007").replace("\\e", "\033") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				.replace("\\r", "\r").replace("\\n", "\r\n").replace("\\t", "\t"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}

	/** The PIDs of the running programs with the given names, newest first, as pidof prints them. */
	private static String pidof(String[] words) {
		StringBuilder pids = new StringBuilder();
		synchronized (PROCESSES) {
			for (Map.Entry<Integer, String> process : ((TreeMap<Integer, String>) PROCESSES).descendingMap().entrySet())
				for (int i = 1; i < words.length; i++)
					if (process.getValue().equals(words[i]))
						pids.append(pids.length() > 0 ? " " : "").append(process.getKey()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return pids.length() > 0 ? pids + "\r\n" : ""; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Runs a program in the foreground until ^C.
	 * @return false if the session ended meanwhile
	 */
	private boolean run(String name) throws IOException {
		int pid = NEXT_PID.getAndIncrement();
		synchronized (PROCESSES) {
			PROCESSES.put(pid, name);
		}
		try {
			write(name + " running, pid " + pid + "\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
			int c;
			while ((c = in.read()) != -1) {
				if (c == 3) {
					write("^C\r\n"); //$NON-NLS-1$
					return true;
				}
			}
			return false;
		} finally {
			synchronized (PROCESSES) {
				PROCESSES.remove(pid);
			}
		}
	}

	/**
	 * Reads one line, echoing it if asked; skips telnet negotiation and escape sequences.
	 * @return the line, "\003" on ^C, null at the end of the input
	 */
	private String readLine(boolean echo) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			boolean skipLf = afterCr;
			afterCr = false;
			if (c == 0xff) {
				in.read();
				in.read();
			} else if (c == 27) {
				if (in.read() == '[')
					while ((c = in.read()) != -1 && (c < 0x40 || c > 0x7e))
						;
			} else if (c == '\r' || c == '\n') {
				if (c == '\n' && skipLf)
					continue;
				afterCr = c == '\r';
				if (echo)
					write("\r\n"); //$NON-NLS-1$
				return line.toString();
			} else if (c == 8 || c == 127) {
				if (line.length() > 0) {
					line.setLength(line.length() - 1);
					if (echo)
						write("\b \b"); //$NON-NLS-1$
				}
			} else if (c == 3) {
				return "\003"; //$NON-NLS-1$
			} else if (c >= 32) {
				line.append((char) c);
				if (echo)
					write(String.valueOf((char) c));
			}
		}
		return null;
	}

	private void write(String s) throws IOException {
		out.write(s.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}
}
