package com.pelviza.lxnetes.internal;

import com.pelviza.workbench.core.io.AbstractRemoteCommandLauncher;
import com.pelviza.workbench.core.io.telnet.JavaTelnet;
import com.pelviza.workbench.core.io.telnet.TelnetTimeOutException;

import java.io.IOException;

/**
 * Sends shell commands to a remote Linux target over telnet (with or without login) and collects
 * their output. Timeouts of {@link #sendCommand(String, int)} are in milliseconds.
 */
public class RemoteCommandLauncher extends AbstractRemoteCommandLauncher {

	private static final String LOGIN_PROMPT = " login:"; //$NON-NLS-1$
	private static final String PASSWORD_PROMPT = "Password:"; //$NON-NLS-1$

	private final String ip;
	private final int port;
	private final boolean login;
	private final String user;
	private final String password;
	/** Connection timeout in seconds. */
	private final int connectTimeout;

	private JavaTelnet telnet;

	private RemoteCommandLauncher(String ip, int port, boolean login, String user, String password,
			String prompt, int timeout) {
		this.ip = ip;
		this.port = port;
		this.login = login;
		this.user = user;
		this.password = password;
		this.connectTimeout = timeout;
		setPrompt(prompt);
		status = new Status();
	}

	/**
	 * Connects to the target, logging in with the user and password first.
	 * @param timeout seconds to wait for the connection and each prompt
	 * @return the launcher; {@link #isConnected()} and {@link #getErrorMessage()} tell the result
	 */
	public static RemoteCommandLauncher connect(String ip, int port, boolean login, String user,
			String password, String prompt, int timeout) {
		RemoteCommandLauncher launcher = new RemoteCommandLauncher(ip, port, login, user, password, prompt, timeout);
		launcher.connect();
		return launcher;
	}

	/**
	 * Connects to a target that shows its prompt without login.
	 * @param timeout seconds to wait for the connection and the prompt
	 * @return the launcher; {@link #isConnected()} and {@link #getErrorMessage()} tell the result
	 */
	public static RemoteCommandLauncher connect(String ip, int port, String prompt, int timeout) {
		return connect(ip, port, false, null, null, prompt, timeout);
	}

	@Override
	public AbstractRemoteCommandLauncher connect() {
		try {
			telnet = new JavaTelnet(ip, port, getPrompt(), connectTimeout);
			if (login) {
				telnet.newCommand(null, LOGIN_PROMPT, connectTimeout * 1000L);
				telnet.newCommand(user, PASSWORD_PROMPT, connectTimeout * 1000L);
			}
			telnet.newCommand(login ? password : null, getPrompt(), connectTimeout * 1000L);
			setErrorMessage("", OK, true); //$NON-NLS-1$
		} catch (TelnetTimeOutException e) {
			setErrorMessage(e.getStatus().getMessage(), ERROR, true);
			try {
				if (telnet != null)
					telnet.disconnect();
			} catch (IOException ignored) {
				// the connection is dropped anyway
			}
			telnet = null;
		} catch (IOException e) {
			setErrorMessage("Could not connect to " + ip + ":" + port + ": " + e.getMessage(), ERROR, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			telnet = null;
		}
		return this;
	}

	@Override
	public boolean disconnect() {
		try {
			if (isConnected())
				telnet.disconnect();
		} catch (IOException e) {
			setErrorMessage(e.getMessage(), ERROR, true);
			return false;
		}
		return true;
	}

	@Override
	public boolean isConnected() {
		return telnet != null && telnet.isConnect();
	}

	@Override
	public String getDefaultPrompt() {
		return "# "; //$NON-NLS-1$
	}

	/** @return the default command timeout in milliseconds */
	@Override
	public int getDefaultTimeout() {
		return JavaTelnet.DEFAULT_TIMEOUT * 1000;
	}

	@Override
	public boolean sendCommand(String command, String prompt, int timeout) {
		remoteAnswer = null;
		if (!isConnected()) {
			setErrorMessage("Not connected to " + ip + ":" + port, ERROR, true); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
		try {
			telnet.newCommand(command, prompt, timeout);
			remoteAnswer = telnet.answer;
		} catch (TelnetTimeOutException e) {
			setErrorMessage(e.getStatus().getMessage(), ERROR, true);
			return false;
		} catch (IOException e) {
			setErrorMessage(e.getMessage(), ERROR, true);
			return false;
		}
		if (checkErrors(remoteAnswer)) {
			setErrorMessage("No answer to " + command, ERROR, true); //$NON-NLS-1$
			return false;
		}
		return true;
	}

	/** The shell gives no error status: only a missing answer counts as an error. */
	@Override
	protected boolean checkErrors(String answer) {
		return answer == null;
	}

	/** Sends {@code reboot} without waiting for a prompt: the target goes away. */
	@Override
	public boolean reboot(String prompt, int timeOut) {
		if (!isConnected())
			return false;
		telnet.write("reboot\r", 0); //$NON-NLS-1$
		return true;
	}

	/** A shell has no register access. */
	@Override
	public String loadRegisterValue(String registerName, int registerType, int implicitFilePositions) {
		return null;
	}

	/** A shell has no register access. */
	@Override
	public boolean setReadingRegisters(boolean readFromRegisters) {
		return false;
	}

	/** A shell has no register access. */
	@Override
	public boolean writeRegisterValue(String registerName, int registerType, String value,
			int implicitFilePositions) {
		return false;
	}
}
