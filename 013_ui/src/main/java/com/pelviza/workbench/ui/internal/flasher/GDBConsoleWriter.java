package com.pelviza.workbench.ui.internal.flasher;

import com.pelviza.workbench.ui.WorkbenchUIPlugin;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Thread to write commands to a Outputstream
 * 
 */
public class GDBConsoleWriter extends Thread {

	private BufferedOutputStream os;
	private OutputStream outputStream;
	private volatile String command;
	private GDBConsoleReader rt;

	protected boolean writeConnect = false;
	/**
	 * run() toggles this flag instead of setting it, so whether the thread pauses after a step
	 * depends on the flag's current value. A pause ends only when another thread sets it to false
	 * and calls notify.
	 */
	public boolean threadWriteSuspended = true;

	/**
	 * Create a thread to write commands to an output stream while the
	 * given reader is connected.
	 * 
	 */
	public GDBConsoleWriter(OutputStream outputStream, GDBConsoleReader rt) {
		this.outputStream = outputStream;
		this.rt = rt;
		os = new BufferedOutputStream(this.outputStream);
		writeConnect = true;
	}

	/**
	 * Add a command to be executed
	 * 
	 */
	public void newCommand(String newCommand) {
		// Only the last command stored before the thread picks it up is sent. This method does not
		// wake a paused writer.
		synchronized (this) {
			this.command = newCommand;
		}
		rt.fPrompt = false; // reset reader prompt flag
	}

	/**
	 * Running thread
	 * 
	 */
	@Override
	public void run() {
		String line;
		int numBytes = -1;
		try {
			while (writeConnect) {
				numBytes = -1;
				// check if commands available
				if (command != null) {
					synchronized (this) {
						line = command;
						// A non-null string always passes the check below, so even an empty command
						// sends a bare CR LF.
						numBytes = line.length();
						command = null;// Reset command
					}
					if (WorkbenchUIPlugin.getDefault().isDebugging())
						System.out.println("Sending command: " + line);
					// While the reader is disconnected the command is dropped without being sent.
					if (numBytes > -1 && rt.readConnect) {

						// Each command ends with CR LF and is encoded with the platform default
						// charset. flush pushes it out right away instead of leaving it in the
						// buffer.
						os.write((line + "\r\n").getBytes());
						os.flush();
						threadWriteSuspended = !threadWriteSuspended;
						// stop
						try {
							synchronized (this) {
								// Pause for notification
								while (threadWriteSuspended && rt.readConnect) {

									this.wait();
								}
							}
						} catch (InterruptedException e) {
							stopThread();
						}
					}
				} else if (command == null && (!rt.readConnect)) {
					return;
				} else {
					threadWriteSuspended = !threadWriteSuspended;
					// stop
					try {
						synchronized (this) {
							// Pause for notification
							while (threadWriteSuspended) {
								this.wait();
							}
						}
					} catch (InterruptedException e) {
						stopThread();
					}
				}
			}
		} catch (IOException e) {
			try {
				stopThread();
			} catch (IOException ee) {
			}
		}
	}

	/**
	 * Stop the thread
	 * 
	 * @throws IOException
	 * 
	 */
	public boolean stopThread() throws IOException {
		// Flushing first sends any buffered command before the stream closes. Closing the buffered
		// stream also closes outputStream. The result is always false.
		os.flush();
		os.close();

		writeConnect = false;
		threadWriteSuspended = false;
		synchronized (this) {
			notify();
		}
		return writeConnect;
	}

}
