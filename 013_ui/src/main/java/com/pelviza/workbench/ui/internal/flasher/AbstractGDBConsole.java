package com.pelviza.workbench.ui.internal.flasher;

import com.pelviza.workbench.ui.WorkbenchUIPlugin;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Date;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * This class launches the GDB Terminal.
 * All methods related with commands sent to GDB are in this class.
 */
public abstract class AbstractGDBConsole {
	// Prompt
	public final static String PROMPT = "<gdb> ";
	
	/**
	 * Set true by startConsole. Set false by stopConsole, or by TerminationHandler on its own
	 * thread when the process exits.
	 */
	protected volatile boolean running;
	protected Display display;
	protected Process externalProgramProcess;
	protected Thread outputReader;
	protected Thread errorReader;
	protected BufferedOutputStream outputStream;
	protected String command;
	protected String[] params;
	protected String outputDelimiter;

	private GDBConsoleReader GDBReader;
	private GDBConsoleErrorReader GDBErrorReader;
	private GDBConsoleWriter GDBWriter;

	/**
	 * Command answer. 
	 */
	public String answer = null;
	/**
	 * Command error answer. 
	 */
	public String errorAnswer = null;
	
	/**
	 * This variable indicates if there was
	 * a Time-Out error reading information
	 * from the GDB environment.
	 */
	public boolean TimeOut = false;
	
	/**
	 * Program's name to be shown on MessageBoxes
	 */
	public final static String PROGRAM_NAME = "GDB Build Environment";
	/**
	 * Creates a new GDBConsole object with the command
	 * to be executed.
	 * @param command Command to be executed.
	 */
	public AbstractGDBConsole(String command, String[] params) {
		this.command = command;
		this.params = params;
		this.display = WorkbenchUIPlugin.getDefault().getWorkbench().getDisplay();
		outputDelimiter = System.getProperty("line.separator");
	}
	
	/**
	 * This method starts the external terminal
	 * where the GDB enviroment is run.
	 * 
	 * @return The process where the GDB environment is run.
	 */
	public Process startConsole() {
		String[] command;
		
		// Checks the state of the GDB Terminal process; if it
		// is running, it returns.
		if (running) {
			return externalProgramProcess;
		}
		try {
			command = getCommand();

			// Executes the command.
			externalProgramProcess = createProcess(command);

			// Instances the new objects to manage the incoming information
			// from the GDB Terminal.
			GDBReader = new GDBConsoleReader(externalProgramProcess
					.getInputStream(), PROMPT);
			GDBErrorReader = new GDBConsoleErrorReader(externalProgramProcess
					.getErrorStream());
			// Starts the threads.
			GDBReader.start();
			GDBErrorReader.start();

			// Instance the GDBConsoleWriter Thread, which manages 
			// send commands to the GDB Console.
			GDBWriter = new GDBConsoleWriter(externalProgramProcess.getOutputStream(), 
					GDBReader);
			GDBWriter.start();

			// Changes GDB running status to ON.
			running = true;
			// Creates a new Thread instance.
			new TerminationHandler().start();
			// Resets incoming answers.
			GDBReader.answer = null;
			GDBErrorReader.errorAnswer = null;
		} catch (SWTException e) {
			// Any failure shows a dialog and returns null instead of throwing.
			WorkbenchUIPlugin.logWarning("Widget may be already be disposed.  ", e);
			showMessage("Launching GDB Build Environment failed.");
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			showMessage("Starting GDB Build Environment failed.");
			return null;
		}
		return externalProgramProcess;
	}
	
	public abstract Process createProcess(String[] commandLine);
	
	// GDB Commands ////////////////////////////////////////////////////////////
	/**
	 * This method was called with a command tag,
	 * setting in this moment the prompt. First clears the
	 * input and error thread input buffer streams. Next, it sends 
	 * the command to the GDBConsoleWriter object and resumes it to write
	 * the next command into the GDB prompt; it waits until the next prompt, to 
	 * indicate a return and the end of the command. 
	 * 
	 * @param cmd Command to be sent.
	 * @param prompt New Prompt.
	 * @param timeout Maximum time to wait for the next prompt.
	 * @return New Prompt.
	 * @throws IOException
	 */
	public String newCommand(String cmd, String prompt, long timeout) throws IOException {
		// A negative timeout leaves the deadline at 0, so the wait loop runs once, about 100 ms.
		long deadline = 0;

		// Clears the Console Reader and Error Reader threads.
		GDBReader.answer = null;
		GDBErrorReader.errorAnswer = null;
		// While TimeOut is set, no command is sent and answer is nulled; the caller must clear
		// TimeOut to resume.
		if (TimeOut == false) {
			// If the command is not empty it is written into the GDB prompt.
			if (cmd != null) {
				// Resumes the worker thread to write into the GDB prompt.
				synchronized (GDBWriter) {
					// Set the command in the GDB Writer Worker
					GDBWriter.newCommand(cmd);
					// Resumes the worker thread
					GDBWriter.threadWriteSuspended = !GDBWriter.threadWriteSuspended;
					// Notifies the worker thread to answer the current command. 
					if (GDBWriter.threadWriteSuspended == false) {
						GDBWriter.notify();
					}
				}
			}
			// Establishes the new prompt
			if (prompt != null) {
				GDBReader.setPrompt(prompt);
				// Computes the final timeout of the command.
				if (timeout >= 0)
					deadline = new Date().getTime() + timeout;
				// Waits until next prompt indicates the end of the 
				// command execution.
				do {
					try {
						// Waits 100 milliseconds
						Thread.currentThread();
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} // try to wait
				} while (((new Date().getTime()) < deadline)
						&& (GDBReader.waitUntilPrompt() != true));
				// Returns the answer from the prompt and the error answer.
				if (GDBReader.waitUntilPrompt() == true) {
					answer = GDBReader.answer;
					GDBReader.answer = null;
				} else {
					TimeOut = true;
				}
				// The error answer is copied whether or not the prompt arrived.
				errorAnswer = GDBErrorReader.errorAnswer;
				GDBErrorReader.errorAnswer = null;
				return prompt;
			}
		}else{
			answer = null;
		}
		return prompt;
	}

	/**
	 * This method stops the GDB environment execution.
	 * 
	 */
	public void stopConsole() {
		// running becomes false even when the process was never destroyed here.
		if (running) {
			externalProgramProcess.destroy();
		}
		running = false;
	}

	/**
	 * This class handles the process termination 
	 * used to run the GDB environment.
	 *
	 */
	class TerminationHandler extends Thread {
		/**
		 * Also catches a GDB process that exits by itself, so isRunning turns false without
		 * stopConsole.
		 */
		public void run() {
			try {
				externalProgramProcess.waitFor();
			} catch (InterruptedException e) {
				// Not used
			}// try to wait for
			running = false;
			if (outputReader != null)
				outputReader.interrupt();
			if (errorReader != null)
				errorReader.interrupt();
		}

	}
	
	/**
	 * Executable first, then params in order; params must not be null.
	 */
	private String[] getCommand() {
		String[] fullCommand = new String[params.length + 1];
		fullCommand[0] = command;
		for(int i = 0; i<params.length; i++){
			fullCommand[i+1] = params[i];
		}
		return fullCommand;
	}

	public boolean isRunning() {
		return running;
	}

	protected void showMessage(String message) {
		Shell shell = new Shell();
		try {
			MessageDialog.openInformation(shell, PROGRAM_NAME, message);
		} finally {
			shell.dispose();
		}
	}

	public InputStream getInputStream() {
		// Each stream getter returns null unless a process exists and is running.
		if (externalProgramProcess == null || !isRunning()) return null;
		return externalProgramProcess.getInputStream();
	}

	public OutputStream getOutputStream() {
		if (externalProgramProcess == null || !isRunning()) return null;
		return externalProgramProcess.getOutputStream();
	}

	public InputStream getErrorStream() {
		if (externalProgramProcess == null || !isRunning()) return null;
		return externalProgramProcess.getErrorStream();
	}
	
	/**
	 * Converts a <code>long</code> into an hexadecimal string 64 bits length.
	 * 
	 * @param number The long number.
	 * 
	 * @return The string containing the hexadecimal representation of the long.
	 */
	public String convertLongToHexString(long number) {
		long mask = 0xFFFFFFFFL;
		long bottomHalf = number & mask;
		long upperHalf = number >> 32 & mask;
		
		String bottomHalfString = Long.toString(bottomHalf, 16);
		
		if (bottomHalfString.length() != 8){
			String zeroes = "0000000000000000";
			// Pads the bottom half up to 8 hex digits
			bottomHalfString = zeroes.substring(8+bottomHalfString.length()) + bottomHalfString;
		}
		
		return Long.toString(upperHalf, 16) + bottomHalfString;
	}
	
	/**
	 * Converts a <code>long</code> from an hexadecimal string 64 bits length.
	 * 
	 * @param value The string containing the hexadecimal representation of the long.
	 * 
	 * @return The long number.
	 */
	public Long convertHexStringToLong(String value) {
		// Values above 7fffffffffffffff, such as "ffffffffffffffff", map to negative longs.
		return new BigInteger(value, 16).longValue();
	}
}
