package com.pelviza.workbench.core.io;

/**
 * Extend this class in order to send commands to a remote NET OS device.
 */
public abstract class AbstractRemoteCommandLauncher {

	protected static final int OK = 0;
	protected static final int ERROR = -1;
	
	/** Status of the last command execution */
	public class Status {
		/** Status of command execution. Possible value are : OK, ERROR */
		int status = OK;

		/** Command execution error message */
		String errorMessage = "";;
		
		/** <p>true - last command operation done;
		 * <p>false - last command operation is NOT completed.
		 */
		boolean operationDone = false;

		/** Status of the commands of this launcher */
		public Status() {
		}

		/** Status of the commands of the given launcher (a subclass's own) */
		public Status(AbstractRemoteCommandLauncher launcher) {
		}
	}
	
	private String prompt;
	
	/** Timeout in milliseconds; below -1 means the default timeout is used */
	private int timeout = -2;
	
	/** Response of the last command */
	protected String remoteAnswer;
	
	/** Status of command execution */
	protected Status status;
	
	/** Returns terminal prompt */
	public String getPrompt() {
		// Checked on every call, so setPrompt(null) restores the default prompt.
		if (prompt == null) {
			return getDefaultPrompt();
		}
		return prompt;
	}

	/** Returns default terminal prompt */
	public abstract String getDefaultPrompt();
	
	/** Sets terminal prompt */
	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	/** Gets the time in seconds to wait for a command to complete */
	public int getTimeOut() {
		// Any stored value below -1 falls back to the default. This covers the initial -2 and any
		// negative seconds passed to setTimeOut, since -1 is stored as -1000.
		if (timeout < -1) {
			return getDefaultTimeout();
		}
		return timeout / 1000;
	}

	/** Returns default timeout */
	public abstract int getDefaultTimeout();

	/** Sets the timeout in seconds for commands to complete */
	public void setTimeOut(int timeOut) {
		// Stored in milliseconds: setTimeOut(5) stores 5000, which getTimeOut reads back as 5. A
		// value of 0 stays 0.
		this.timeout = timeOut * 1000;
	}
	
	/**
	 * Connects to the remote NET OS device
	 */
	public abstract AbstractRemoteCommandLauncher connect();

	/**
	 * Disconnects from the remote NET OS device
	 */
	public abstract boolean disconnect();
	
	/**
	 * Check whether the connection has been established.
	 */
	public abstract boolean isConnected();
	
	/**
	 * Sends command
	 */
	public boolean sendCommand(String command) {
		// Prompt and timeout are resolved at call time, so setPrompt or setTimeOut takes effect
		// from the next command.
		return sendCommand(command, getPrompt(), getTimeOut());
	}

	/**
	 * Sends command
	 */
	public boolean sendCommand(String command, int timeout) {
		return sendCommand(command, getPrompt(), timeout);
	}

	/**
	 * Sends one command, using the given prompt and timeout
	 */
	public abstract boolean sendCommand(String command, String prompt, int timeout);
	
	/**
	 * Check whether any errors has occurred during the command output.
	 */
	protected abstract boolean checkErrors(String answer);
	
	/**
	 * Gets the command's output
	 */
	public String getAnswer() {
		// Cuts at the first occurrence of the prompt: with prompt ">" an answer "ok\n>" yields
		// "ok\n". A null answer, or one without the prompt, is returned unchanged.
		if (remoteAnswer == null || remoteAnswer.indexOf(getPrompt()) == -1) {
			return remoteAnswer;
		} else {
			return remoteAnswer.substring(0, remoteAnswer.indexOf(getPrompt()));
		}
	}

	/**
	 * When an error occurs results are retrived from here 
	 */
	public String getErrorMessage() {
		// Reading consumes the message: status is reset to OK and done, so a second call returns
		// "". The subclass must assign status before this is called.
		String errMsg = status.errorMessage;
		setErrorMessage("", AbstractRemoteCommandLauncher.OK, true);
		return errMsg;
	}

	protected void setErrorMessage(String msg, int iStatus, boolean iDone) {
		status.errorMessage = msg;
		status.status = iStatus;
		status.operationDone = iDone;
	}
	
	/** Reboots the remote NET OS device */
	public abstract boolean reboot(String prompt, int timeOut);

	public boolean reboot(int timeout) {
		return reboot(getPrompt(), timeout);
	}
	
	public boolean reboot() {
		return reboot(getPrompt(), getTimeOut());
	}
	
	
	/** Loads the value of the specified register. */
	public abstract String loadRegisterValue(String registerName, int registerType, int implicitFilePositions);

	public String loadRegisterValue(String registerName) {
		return loadRegisterValue(registerName, 4, 1);
	}
	
	/** Sets the activation of the reading from registers flag.
	 * @return True if the new reading state was properly set, false otherwise. */
	public abstract boolean setReadingRegisters(boolean readFromRegisters);
	
	/** Writes the value in a register. */
	public abstract boolean writeRegisterValue(String registerName, int registerType,
			String value, int implicitFilePositions);

	public boolean writeRegisterValue(String registerName, String value) {
		return writeRegisterValue(registerName, 4, value, 1);
	}

	/** Whether the connection to the device is running; by default whether it is connected. */
	public boolean isRunning() {
		return isConnected();
	}

	/** Starts the connection; by default {@link #connect()}. */
	public boolean start() {
		return connect() != null;
	}

	/** Stops the connection; by default {@link #disconnect()}. */
	public boolean stop() {
		return disconnect();
	}

	/** Stops and starts the connection again. */
	public boolean restart() {
		stop();
		return start();
	}

	/** The local process behind the connection, null if there is none. */
	public Process getProcess() {
		return null;
	}

	/** Loads the values of number registers from the address; null where the launcher has no such command. */
	public String[] loadMultipleRegisterValues(String address, int number) {
		return null;
	}

	/** Dumps the memory between the addresses to the file; null where the launcher has no such command. */
	public String dumpMemoryToFile(String startingAddress, String endAddress, java.io.File destination) {
		return null;
	}

	/** Loads the address of the debugger's commands area; null where the launcher has no such command. */
	public String loadCommandsAreaAddress() {
		return null;
	}

	/** Loads the file into the RAM at the address; false where the launcher has no such command. */
	public boolean loadFileToRam(String address, java.io.File file) {
		return false;
	}
}
