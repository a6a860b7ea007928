package com.pelviza.workbench.ui.internal.flasher;

import com.pelviza.workbench.ui.WorkbenchUIPlugin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Collects the stream into answer, echoes it to System.out, and sets fPrompt when a chunk contains
 * the prompt.
 */
public class GDBConsoleReader extends Thread {

	/**
	 * The maximum size of array to allocate.
	 */
	private static final int MAXDATASIZE = 1024;

	public static char[] obuffer = null;

	private InputStream inputStream;

	private BufferedInputStream is;

	protected boolean threadReadSuspended = false;

	protected boolean readConnect = false;

	private String prompt = null;

	/**
	 * GDBConsoleWriter.newCommand also clears this, so a prompt from earlier output does not count
	 * for the new command.
	 */
	protected volatile boolean fPrompt = false;
	
	/**
	 * Grows with every chunk until a caller resets it; it is null before the first chunk.
	 */
	public String answer = null;

	/**
	 * Create a thread to read an input stream, collecting the data read,
	 * watching for the prompt and echoing it to System.out.
	 */
	public GDBConsoleReader(InputStream inputStream, String prompt) {
		this.inputStream = inputStream;
		this.prompt = prompt;
		is = new BufferedInputStream(inputStream);
		readConnect = true;
	}

	/**
	 * Compares Received buffer with the prompt received from the daemon
	 * 
	 * @param obuf
	 *            Buffer to compare
	 * @param nNumBytes
	 *            Number of bytes in buffer for the comparison
	 * @param prompt
	 *            The prompt string to compare against
	 * @return if the string is found inside obuf
	 */
	private boolean promptReceived(byte[] obuf, int nNumBytes, String prompt) {
		int i = 0;

		String _obuf = new String(obuf, 0, nNumBytes);

		// The prompt is looked for only inside one chunk, so a prompt split across two reads is
		// not detected. A null prompt makes indexOf throw NullPointerException.
		i = (_obuf).indexOf(prompt);
		if (i != -1) {
			// The whole chunk is appended whether or not it holds the prompt.
			if (answer != null) {
				answer = answer + _obuf;
			} else {
				answer = _obuf;
			}
			return true;
		} else {
			if (answer != null) {
				answer = answer + _obuf;
			} else {
				answer = _obuf;
			}
			return false;
		}

	}

	/**
	 * Returns wheter the prompt was received or not
	 * 
	 * @return if the prompt is received
	 */
	public boolean waitUntilPrompt() {
		// Does not block: it returns the current flag, so callers have to poll it.
		return fPrompt;
	}

	/**
	 * Stops the thread
	 * 
	 * @throws IOException
	 *             Exception
	 */
	public boolean stopThread() throws IOException {
		if (readConnect) {
			is.close();// Closes Bufferedinputstream
			inputStream.close();// Closes inputStream
			readConnect = false;// Mark that is it not running anymore
			threadReadSuspended = false;
			synchronized (this) {
				this.notify();
			}

		}
		return readConnect;
	}

	/**
	 * Takes effect from the next chunk read.
	 */
	public void setPrompt(String newPrompt) {
		prompt = newPrompt;
	}

	@Override
	public void run() {
		int n = -1;
		byte[] buf = new byte[MAXDATASIZE];
		try {
			// Start Thread
			while (readConnect) {
				try {
					synchronized (this) {
						// Pause and wait for signals
						while (threadReadSuspended) {
							this.wait();
						}
					}
				} catch (InterruptedException e) {
					if (WorkbenchUIPlugin.getDefault().isDebugging())
						System.err.println("Read GDB Console thread " + e.getMessage());
				}
				if (is != null) {
					n = is.read(buf, 0, buf.length);
					// Cleared after every read, so the flag reflects only the latest chunk. A
					// later chunk without the prompt clears it again.
					fPrompt = false;
					if (n > -1 && readConnect) {
						fPrompt = promptReceived(buf, n, prompt);
						System.out.print(new String(buf, 0, n));
					} else {
						stopThread();
						return;
					}
				} else {
					if (is == null || is.available() > 0) {
						stopThread();
						return;
					}
					// No bytes left in the buffer. Wait until the InputStream
					// receives more data
					// or 50 mSec elapse.
					waitMilliseconds(50);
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
	 * Wait for milliseconds
	 * 
	 * @param milliseconds
	 * 
	 * @throws IOException
	 */
	private void waitMilliseconds(long milliseconds) throws IOException {
		synchronized (this) {
			try {
				if (is != null && is.available() == 0)
					this.wait(milliseconds);
			} catch (InterruptedException e) {
			}
		}
	}

	protected InputStream getInputStream() {
		return inputStream;
	}

}
