package com.pelviza.workbench.ui.internal.flasher;

import com.pelviza.workbench.ui.WorkbenchUIPlugin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Thread to read from a inputstream and simultaneously echo to System.err
 * 
 * 
 */
public class GDBConsoleErrorReader extends Thread {

	/**
	 * The maximum size of array to allocate.
	 */
	private static final int MAXDATASIZE = 1024;

	public static char[] obuffer = null;

	private InputStream inputStream;

	private BufferedInputStream is;

	protected boolean threadReadSuspended = false;

	protected boolean readConnect = false;
	
	/**
	 * Collects everything read from the stream. It starts empty rather than null, so the null
	 * branch in saveMessage runs only after a caller has reset this field to null.
	 */
	public String errorAnswer = "";

	/**
	 * Create a thread to read an input stream, collecting the data read
	 * and echoing it to System.err.
	 */
	public GDBConsoleErrorReader(InputStream inputStream) {
		this.inputStream = inputStream;
		is = new BufferedInputStream(inputStream);
		readConnect = true;
	}

	/**
	 * Message received
	 * 
	 * @param obuf
	 *            Buffer to save
	 * @param nNumBytes
	 *            Number of bytes to save
	 */
	private void saveMessage(byte[] obuf, int nNumBytes) {

		String _obuf = new String(obuf, 0, nNumBytes);
		
		if (errorAnswer != null) {
			errorAnswer = errorAnswer + _obuf;
		} else {
			errorAnswer = _obuf;
		}
	}

	/**
	 * Stops the thread
	 * 
	 * @throws IOException
	 *             Exception
	 */
	public boolean stopThread() throws IOException {
		// Only the first call closes the streams; later calls do nothing. The result is always
		// false. notify wakes run() if it is paused or inside waitMilliseconds.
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
					// An interrupt is only logged; the loop goes on to the read.
					if (WorkbenchUIPlugin.getDefault().isDebugging())
						System.err.println("Read GDB Console thread " + e.getMessage());
				}
				if (is != null) {
					// Blocks until data arrives, the stream ends (-1) or the stream fails.
					n = is.read(buf, 0, buf.length);
					// Both end of stream and a stop from another thread end the thread. A chunk
					// read after the stop is discarded.
					if (n > -1 && readConnect) {
						saveMessage(buf, n);
						System.err.print(new String(buf, 0, n));
					} else {
						stopThread();
						return;
					}
				} else {
					if (is == null || is.available() > 0) {
						stopThread();
						return;
					}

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
				// Waits only while nothing is buffered, and wakes early on notify.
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
