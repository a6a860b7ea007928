package com.pelviza.workbench.mci.core;

import com.pelviza.serial.ports.SerialConnectionParams;
import com.pelviza.serial.ports.utils.COMPortUtils;
import com.pelviza.workbench.mci.utils.ByteArrayUtils;
import com.pelviza.workbench.mci.utils.ChecksumUtils;
import com.pelviza.workbench.mci.utils.HexUtils;

import gnu.io.CommPortIdentifier;
import gnu.io.CommPortOwnershipListener;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.TooManyListenersException;
import java.util.concurrent.Semaphore;

import org.eclipse.core.runtime.ListenerList;

public class MCISession implements SerialPortEventListener, CommPortOwnershipListener {

	// Owner name of the serial port.
	public static final String OWNERSHIP_ID = "com.pelviza.workbench.mci";

	/**
	 * If specified as channel when adding a channel listener, it will receive
	 * frames destined to any channel.
	 */
	public static final int ALL_CHANNELS = -1;
	
	// Maximum sequence number.
	public static final int MAX_SEQUENCE_NUMBER = 255;

	// MCI values.
	private static final int DEFAULT_AVAILABLE_SLOTS = 100;
	private static final int DEFAULT_MAX_FRAME_SIZE = 1024;
	private static final int DEFAULT_TIMEOUT = 5; // By default, in seconds.

	// Maximum milliseconds that we must wait for an answer when we send a data frame and there is only one available slot
	private static final int MAX_SEND_TIMEOUT = 30000; // 30 seconds
	// Minimum milliseconds that we must wait for an answer when we send a data frame and there is only one available slot
	private static final int MIN_SEND_TIMEOUT = 1000; // 1 second

	// Tags to detect AT commands result.
	private static final String ENABLE_MCI_COMMAND = "AT&MCI=%1,%2";
	private static final String ENTER = "\r\n";
	private static final String OK_TAG = "OK"+ENTER;
	private static final String ERROR_TAG = "ERROR"+ENTER;
	private static final String NO_CARRIER_TAG = "NO CARRIER"+ENTER;

	// Constants.
	public static final int NO_DEBUG = 0;
	public static final int DEBUG_ERROR_LEVEL =  1;
	public static final int DEBUG_INFO_LEVEL =  2;
	public static final int DEBUG_FRAMES_LEVEL =  3;
	public static final int DEBUG_ALL_LEVEL =  4;

	// String prefixes of debug messages.
	private static final String ERROR_PREFIX = "**ERROR** ";
	private static final String INFO_PREFIX = ">> ";

	// Variables.
	private String comPort;
	private String errorMessage;
	private String rawATAnswer;

	private CommPortIdentifier fSerialPortIdentifier;
	private SerialPort serialPort;
	private OutputStream fOutputStream;
	private InputStream fInputStream;

	private SerialConnectionParams params;

	/**
	 * Both counters stay in 0 to MAX_SEQUENCE_NUMBER and wrap to 0 after 255.
	 */
	private int sendSeqNumber, receiveSeqNumber;
	/**
	 * availableSlots is the send credit granted by the remote side. Sending takes a slot, and each
	 * ACK or APF returns one.
	 */
	private int availableSlots, maxAvailableSlots, localAvailableSlots = DEFAULT_AVAILABLE_SLOTS;

	private int maxSendFrameSize, maxReceiveFrameSize = DEFAULT_MAX_FRAME_SIZE;
	private int remotePort;

	private boolean isSynchronized = false, isSynchronizing = false, isStopping = false;
	private boolean waitingForATAnswer = false;
	
	private int mciSessionIdentifier = -1;

	private FrameReader frameReader;
	
	/**
	 * Adapted in handleOneFreeSlot, within MIN_SEND_TIMEOUT to MAX_SEND_TIMEOUT.
	 */
	private int sendTimeout = MIN_SEND_TIMEOUT;

	// Listeners for incoming frames.
	private ListenerList channelListeners = new ListenerList(0);
	/**
	 * Both maps are keyed by sequence number. Sent frames wait here for their ACK, and NAKed
	 * numbers wait for their retransmission.
	 */
	private HashMap<Integer, MCIFrame> pendingACKFrames = new HashMap<Integer, MCIFrame>();
	private HashMap<Integer, MCIFrame> pendingNAKFrames = new HashMap<Integer, MCIFrame>();
	
	private boolean isWaitingAPF = false;
	
	/**
	 * One fair permit lets data frames go out one at a time, in the order the senders arrived.
	 */
	private Semaphore semaphore = new Semaphore(1, true);
	
	/**
	 * Guards availableSlots and pendingACKFrames between the reader thread and the sending threads.
	 */
	private final Object slotLock = new Object();
	
	private int debugLevel = DEBUG_ALL_LEVEL;
	/**
	 * This relies on debugLevel above being initialized first, because field initializers run in
	 * declaration order.
	 */
	private boolean debug = isDebugging(false);

	/**
	 * Class constructor for a MCI Session. 
	 * 
	 * @param comPort the COM port where the session will run
	 * @param remotePort the remote port to enable MCI on
	 */
	public MCISession(String comPort, int remotePort) {
		this(comPort, remotePort, COMPortUtils.USB_SERIAL_PARAMS);
	}

	/**
	 * Class constructor for a MCI Session. 
	 * 
	 * @param comPort the COM port where the session will run
	 */
	public MCISession(String comPort) {
		// Without a remote port, 3 is used, the same port that the AT check in connectSerialPort
		// applies to.
		this(comPort, 3, COMPortUtils.USB_SERIAL_PARAMS);
	}

	/**
	 * Class constructor for a MCI Session. 
	 * 
	 * @param comPort the COM port where the session will run
	 * @param remotePort the remote port to enable MCI on
	 * @param params the COM port parameters
	 */
	public MCISession(String comPort, int remotePort,
			SerialConnectionParams params) {
		this.comPort = comPort;
		this.remotePort = remotePort;
		this.params = params;
	}

	/**
	 * Class constructor for a MCI Session. 
	 * 
	 * @param comPort the COM port where the session will run
	 * @param remotePort the remote port to enable MCI on
	 * @param baudrate
	 * @param databits
	 * @param stopbits
	 * @param parity
	 */
	public MCISession(String comPort, int remotePort, int baudrate, int databits, int stopbits, int parity) {
		this(comPort, remotePort, new SerialConnectionParams(baudrate, databits, stopbits, parity));
	}

	/**
	 * Class constructor for a MCI Session. 
	 * 
	 * @param comPort the COM port where the session will run
	 * @param baudrate
	 * @param databits
	 * @param stopbits
	 * @param parity
	 */
	public MCISession(String comPort, int baudrate, int databits, int stopbits, int parity) {
		this(comPort, 3, baudrate, databits, stopbits, parity);
	}
	
	/**
	 * Method that starts Session & Synchronization with remote device.
	 * <p>
	 * This method can be seen as a connect operation. All parameters (COM port, 
	 * baudrate, etc.) should have been previously set. Otherwise this operation 
	 * will not succeed.
	 * </p>
	 * 
	 * @return True if Session was correctly started, false otherwise.
	 */
	public synchronized boolean start() {
		return start(DEFAULT_TIMEOUT);
	}
	
	/**
	 * Method that starts Session & Synchronization with remote device within the specified timeout.
	 * <p>
	 * This method can be seen as a connect operation. All parameters (COM port, 
	 * baudrate, etc.) should have been previously set. Otherwise this operation 
	 * will not succeed.
	 * </p>
	 * 
	 * @param timeout The timeout in seconds.
	 * @return True if Session was correctly started, false otherwise.
	 */
	public synchronized boolean start(int timeout) {

		resetErrorMessage();

		if (isSynchronized) {
			errorMessage = "MCI Session is already running. Stop current session or restart it.";
			printDebug(DEBUG_ERROR_LEVEL, errorMessage);
			return false;
		}

		if (this.comPort == null) {
			errorMessage = "COM Port not specified";
			printDebug(DEBUG_ERROR_LEVEL, errorMessage);
			return false;
		}

		printDebug(DEBUG_INFO_LEVEL, "Starting MCI session at " + this.comPort);

		boolean connected = false;
		// Try to connect with port a period of time.
		long deadline = new Date().getTime() + 1000 * timeout; 
		// The connection is attempted at least once, even with a timeout of zero. With the default
		// of 5, retries go on for 5000 ms.
		do {
			connected  = connectSerialPort(false);
		} while (!connected && deadline > new Date().getTime());

		if (!connected) {
			closeSessionAndStop();
			return false;
		}

		// Try to establish a session with the remote device.
		if (!synchronizeSession(timeout)) {
			closeSessionAndStop();
			return false;
		}

		// A Thread can be started only once. A reader that is not RUNNABLE is stopped and replaced
		// before start.
		if (this.frameReader != null && !this.frameReader.getState().equals(Thread.State.RUNNABLE))
			stopFrameReadThread();
		if (this.frameReader == null)
			this.frameReader = new FrameReader();
		this.frameReader.start();

		printDebug(DEBUG_INFO_LEVEL, "MCI Session started at " + this.comPort);

		return true;
	}

	/**
	 * Method that stops the connection with remote device.
	 * <p>
	 * It also restores the connection with the local device before the MCI session was started.
	 * </p>
	 */
	public void stop() {

		isStopping = true;

		stopFrameReadThread();

		isSynchronized = false;
		isSynchronizing = false;

		disconnectSerialPort();

		notifyDisconnected();

		printDebug(DEBUG_INFO_LEVEL, this.comPort + " closed.");

		isStopping = false;
	}

	/**
	 * Method that closes the connection with remote device.
	 * <p>
	 * It also restores the connection with the local device before the MCI session was started.
	 * </p>
	 */
	public void closeSessionAndStop() {

		isStopping = true;

		try {
			// The reader thread is stopped first so that this thread can read the replies to the
			// finish command itself.
			stopFrameReadThread();

			if (this.isSynchronized) {// Send remote frame to finish MCI on remote
				// AT&MCI=port,0 is sent on channel 1 to switch the remote side out of MCI. For
				// remote port 3 this reads AT&MCI=3,0.
				writeFrame(ATMCIFrame.newCurrentPortMessage(sendSeqNumber, ENABLE_MCI_COMMAND.replace("%1", ""+remotePort).replace("%2", "0")));
				boolean ackReceived = false, answerReceived = false;

				long deadline = new Date().getTime()+5000;
				MCIFrame dataReceived = null;
				do {
					dataReceived = readFrame();
					if (!answerReceived)
						answerReceived = dataReceived != null && dataReceived.getChannel() == 1;
					if (!ackReceived)
						ackReceived = dataReceived != null && isACKFrame(dataReceived);
				} while (dataReceived != null && (!answerReceived || !ackReceived) && deadline > new Date().getTime());

				if (!answerReceived || !ackReceived) {
					printDebug(DEBUG_INFO_LEVEL, "AT command answer received: " + answerReceived);
					printDebug(DEBUG_INFO_LEVEL, "AT command ACK received: " + ackReceived);
				}

				printDebug(DEBUG_INFO_LEVEL, "**MCI session STOPPED remotely**");
				printDebug(DEBUG_INFO_LEVEL, "MCI Session at " + this.comPort + " stopped.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The port is always closed and listeners are told, even if the finish exchange failed
			// or threw.
			stop();
		}
	}

	/**
	 * Method that tries to restart the MCI session.
	 * 
	 * @return <code>true</code> if the session has been restarted, <code>false</code> otherwise.
	 * @see #errorMessage
	 */
	public boolean restart() {
		this.closeSessionAndStop();
		return this.start();
	}
	
	/**
	 * Method that tries to re-stablish session with remote device.
	 * 
	 */
	public synchronized boolean reSynchronize() {
		return reSynchronize(DEFAULT_TIMEOUT);
	}

	public synchronized boolean reSynchronize(int timeout) {

		resetErrorMessage();

		if (this.comPort == null) {
			errorMessage = "COM Port not specified";
			printDebug(DEBUG_ERROR_LEVEL, errorMessage);
			return false;
		}
		printDebug(DEBUG_INFO_LEVEL, "Resynchronizing MCI session at " + this.comPort);

		if (!connectSerialPort(false)) {
			closeSessionAndStop();
			return false;
		}

		if (!this.reSynchronizeSession(timeout)) {
			closeSessionAndStop();
			return false;
		}

		if (this.frameReader != null && this.frameReader.getState().equals(Thread.State.TERMINATED))
			this.frameReader = null;
		if (this.frameReader == null)
			this.frameReader = new FrameReader();
		this.frameReader.start();

		printDebug(DEBUG_INFO_LEVEL, "MCI Session resynchronized at " + this.comPort);

		return true;
	}

	/**
	 * Method that connects the serial port.
	 * 
	 * <p>This method configures the serial port.</p>
	 * 
	 * @param check If <code>true</code> sends an AT command.
	 * 
	 * @return <code>true</code> if everything went fine,
	 *         <code>false</code> otherwise.
	 */
	private boolean connectSerialPort(boolean check) {
		boolean connected = false;
		// An already open port is reused as is, without reconfiguring it.
		if (this.serialPort != null)
			connected = true;
		else {
			try {
				try {
					fSerialPortIdentifier = CommPortIdentifier.getPortIdentifier(comPort);
				} catch (NoSuchPortException e) {
					// An unknown port is registered with COMPortUtils, and the lookup is tried
					// once more. If it still fails, NoSuchPortException is reported below.
					COMPortUtils.addPort(comPort);
					fSerialPortIdentifier = CommPortIdentifier.getPortIdentifier(comPort);
				}
				fSerialPortIdentifier = CommPortIdentifier.getPortIdentifier(comPort);
				String currentOwner = fSerialPortIdentifier.getCurrentOwner();

				boolean ownedByMCI = false;
				if (OWNERSHIP_ID.equals(currentOwner))
					ownedByMCI = true;

				// Waits up to 5000 ms for another owner to release the port.
				serialPort = (SerialPort)fSerialPortIdentifier.open(comPort, 5000);

				serialPort.setSerialPortParams(params.baudrate,
						params.dataBits,
						params.stopBits,
						params.parity);

				serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);

				fOutputStream = serialPort.getOutputStream();
				fInputStream = serialPort.getInputStream();

				serialPort.addEventListener(this);
				serialPort.notifyOnDataAvailable(true);
				serialPort.notifyOnBreakInterrupt(true);
				serialPort.notifyOnFramingError(true);
				serialPort.notifyOnCTS(true);
				serialPort.notifyOnDSR(true);
				serialPort.notifyOnOverrunError(true);
				fSerialPortIdentifier.addPortOwnershipListener(this);

				connected = true;
			} catch (PortInUseException e) {
				errorMessage = "Port " + comPort + " already in use.";
				connected = false;
			} catch (NoSuchPortException e) {
				errorMessage = "Port " + comPort + " does not exist > Device may be disconnected from serial port or it is currently unavailable.";
				connected = false;
			} catch (UnsupportedCommOperationException e) {
				serialPort.close();
				serialPort = null;
				errorMessage = "Could not configure serial port " + comPort + ".";
				connected = false;
			} catch (IOException e) {
				serialPort.close();
				serialPort = null;
				errorMessage = "Could not retrieve streams from serial port " + comPort + ". ";
				connected = false;
			} catch (TooManyListenersException e) {
				serialPort.close();
				serialPort = null;
				errorMessage = "Could not add port event listener to " + comPort + ".";
				connected = false;
			}
		}

		if (!connected) {
			printDebug(DEBUG_ERROR_LEVEL, errorMessage);
			return false;
		}

		if (check) {
			// The check only applies to remote port 3, and is done with a raw AT command.
			if (this.remotePort == 3) {
				// Check connection with Xbee by sending an AT command.
				return sendRawATCommand("AT");
			}
		}

		return true;
	}

	/**
	 * Disconnects the serial port.
	 */
	private void disconnectSerialPort() {
		if (this.serialPort != null) {
			try {
				// Remove the listener to clean the buffer.
				this.serialPort.removeEventListener();

				// Close the streams.
				this.fInputStream.close();
				this.fOutputStream.close();
				this.serialPort.close();
			} catch (Exception e) {}
		}

		try {
			if (this.fSerialPortIdentifier != null) {
				this.fSerialPortIdentifier.removePortOwnershipListener(this);
			}
		} catch (Exception e) {}

		this.serialPort = null;
		this.fOutputStream = null;
		this.fInputStream = null;
	}

	/**
	 * Method that synchronizes the remote device, it should be called after opening the COM Port.
	 * 
	 */
	private boolean synchronizeSession(int timeout) {

		receiveSeqNumber = 0;
		sendSeqNumber = 0;
		maxSendFrameSize = 0;	// The remote devices tells to us.
		availableSlots = 0;		// The remote devices tells to us.
		maxAvailableSlots = 0;
		localAvailableSlots = DEFAULT_AVAILABLE_SLOTS;
		pendingACKFrames.clear();
		pendingNAKFrames.clear();

		resetErrorMessage();

		boolean success = false;

		// A reply to a plain "AT" within two seconds means the device is in command mode, so MCI
		// has to be enabled with AT&MCI=port,1. With no reply, MCI is assumed to be active
		// already, and the session is resynchronized by sending an MFS directly.
		if (sendRawATCommand("AT", 2)) {
			// Send the AT command to enable MCI session.
			long deadline = new Date().getTime() + 1000 * timeout;
			// The session flags are still clear at this point. sendRawATCommand refuses to run
			// while either one is set.
			do {
				// The enable command is retried every 100 ms until the deadline.
				success = sendRawATCommand(ENABLE_MCI_COMMAND.replace("%1", ""+this.remotePort).replace("%2", "1"));
				if (success)
					break;
				if (this.errorMessage.contains(ERROR_TAG.trim())) // Response has error
					return false;
				sleep(100);
			} while (!success && deadline > new Date().getTime());
			if (!success) //  Could not establish the MCI session!
				return false;
			// Handshake with device to synchronize the session
			return syncHandshake(timeout);
		} else {
			// Send a setup frame with default values.
			return this.reSynchronizeSession(timeout);
		}
	}

	private boolean reSynchronizeSession() {
		return this.reSynchronizeSession(DEFAULT_TIMEOUT);
	}

	/**
	 * RE-Synchronizes the remote device (the session should have been already started).
	 * 
	 */
	private boolean reSynchronizeSession(int timeout) {

		isSynchronizing = true;
		isSynchronized = false;

		receiveSeqNumber = 0;
		sendSeqNumber = 0;
		// Until the remote MFS arrives, sends are limited to a local default payload of 30 bytes
		// and 5 slots.
		maxSendFrameSize = 30; // Default value, local
		availableSlots = 5; // Default value, local
		maxAvailableSlots = 0;
		localAvailableSlots = DEFAULT_AVAILABLE_SLOTS;
		pendingACKFrames.clear();
		pendingNAKFrames.clear();

		resetErrorMessage();

		if (!sendControlFrame())
			return false;

		return this.syncHandshake(timeout);
	}

	private boolean syncHandshake(int timeout) {

		isSynchronizing = true;
		isSynchronized = false;

		receiveSeqNumber = 0;
		sendSeqNumber = 0;
		maxSendFrameSize = 30; // Default value, local
		availableSlots = 5; // Default value, local
		maxAvailableSlots = 0;
		localAvailableSlots = DEFAULT_AVAILABLE_SLOTS;
		pendingACKFrames.clear();
		pendingNAKFrames.clear();

		resetErrorMessage();
		
		// Every handshake starts a new session ID. Data sends that captured the previous ID are
		// then discarded in writeFrame.
		calculateMCISessionIdentifier();

		// While isSynchronizing is set, each frame read here passes through
		// increaseReceivedFramesCount, which ACKs the remote MFS as soon as it arrives.
		MCIFrame frame = readFrame();

		// Skip the received frames until the MFS frame arrives.
		long deadline = new Date().getTime() + 1000 * timeout;
		while (frame != null && !isMFSFrame(frame) && deadline > new Date().getTime())
			frame = readFrame();

		if (frame == null) {
			errorMessage = "Session synchronization error > " + errorMessage;
			isSynchronizing = false;
			printDebug(DEBUG_ERROR_LEVEL, errorMessage);
			// Only a missing MFS closes the port here. The other failure paths leave the closing
			// to the caller.
			stop();
			return false;
		}

		if (!validateFrame(frame)) {
			errorMessage = "Session synchronization error > " + frame.getErrorMessage();
			isSynchronizing = false;
			printDebug(DEBUG_ERROR_LEVEL, errorMessage);
			return false;
		}

		ControlMCIFrame controlFrame = new ControlMCIFrame(frame);

		// The remote MFS sets the send credit and the maximum send payload. Its sequence number
		// becomes the starting receive sequence.
		this.maxAvailableSlots = controlFrame.getAvailableSlots();
		this.availableSlots = maxAvailableSlots;
		this.maxSendFrameSize = controlFrame.getMaxFrameSize();
		this.receiveSeqNumber = controlFrame.getSeq();

		this.pendingACKFrames = new HashMap<Integer, MCIFrame>(DEFAULT_AVAILABLE_SLOTS);
		this.pendingNAKFrames = new HashMap<Integer, MCIFrame>(DEFAULT_AVAILABLE_SLOTS);

		if (!sendControlFrame())
			return false;

		// Each read waiting for the ACK of the local MFS allows up to five seconds per stage. The
		// overall wait is bounded by timeout.
		frame = readFrame(5);

		deadline = new Date().getTime() + 1000 * timeout;
		while (frame != null && !isACKFrame(frame) && deadline > new Date().getTime())
			frame = readFrame(5);

		if (frame == null) {
			errorMessage = "Session synchronization error > " + errorMessage;
			isSynchronizing = false;
			printDebug(DEBUG_ERROR_LEVEL, errorMessage);
			return false;
		}

		if (!validateFrame(frame)) {
			errorMessage = "Session synchronization error > " + frame.getErrorMessage();
			isSynchronizing = false;
			printDebug(DEBUG_ERROR_LEVEL, errorMessage);
			return false;
		}

		isSynchronized = true;
		isSynchronizing = false;

		return true;
	}

	private boolean sendControlFrame() {
		ControlMCIFrame mfsFrame = ControlMCIFrame.newMFSFrame(localAvailableSlots, maxReceiveFrameSize);

		if (!writeFrame(mfsFrame)) {
			errorMessage = "Session synchronization error > " + errorMessage;
			printDebug(DEBUG_ERROR_LEVEL, errorMessage);
			isSynchronizing = false;
			return false;
		}

		return true;
	}

	/**
	 * Writes this AT command to the serial port. This method assumes that the current session is
	 * closed
	 * 
	 * @param command
	 *            The AT command that we want to send.
	 * 
	 * @return True if everything goes fine, False otherwise. In case of error,
	 *         check instance attribute "errorMessage" for explanation.
	 */
	private boolean sendRawATCommand(String command) {
		return sendRawATCommand(command, 5);
	}
	
	private boolean sendRawATCommand(String command, int timeout) {
		if (isSynchronized || isSynchronizing) {
			errorMessage = "Cannot send raw AT commands while MCI session is running.";
			printDebug(DEBUG_ERROR_LEVEL, errorMessage);
			return false;
		}

		rawATAnswer = "";

		printDebug(DEBUG_INFO_LEVEL, "Sending raw AT command: " + command);

		waitingForATAnswer = true;
		if (!writeData(command + "\r")) {
			printDebug(DEBUG_ERROR_LEVEL, errorMessage);
			return false;
		}

		long deadline = new Date().getTime()+timeout*1000;
		// Polls every 100 ms until the serial event handler sees a final result line or the
		// timeout in seconds expires.
		while (waitingForATAnswer) {
			if (new Date().getTime() > deadline) {
				errorMessage = "Timeout while executing raw AT command '"+command+"'";
				waitingForATAnswer = false;
				printDebug(DEBUG_ERROR_LEVEL, errorMessage);
				return false;
			}
			sleep(100);
		}

		printDebug(DEBUG_INFO_LEVEL, "AT command answer received: " + rawATAnswer);
		if (this.rawATAnswer.contains(OK_TAG))
			return true;
		else if (this.rawATAnswer.contains(ERROR_TAG) || this.rawATAnswer.contains(NO_CARRIER_TAG)) {
			errorMessage = this.rawATAnswer.trim();
			printDebug(DEBUG_ERROR_LEVEL, errorMessage);
			return false;
		}

		return true;
	}

	/**
	 * Resets the execution error message to an empty string.
	 */
	private void resetErrorMessage() {
		errorMessage = "";
	}

	/**
	 * Writes data to the serial port.
	 * 
	 * @param data
	 *            Data that will be written to the serial port.
	 * 
	 * @return True if everything went fine, False otherwise.
	 */
	private boolean writeData(String data) {
		return writeData(data.getBytes());
	}

	/**
	 * Writes data to the serial port.
	 * 
	 * @param data
	 *            Data that will be written to the serial port.
	 * 
	 * @return True if everything went fine, False otherwise.
	 */
	private boolean writeData(byte[] data) {
		if (this.serialPort == null) {
			errorMessage = "MCI session is not started";
			printDebug(DEBUG_ERROR_LEVEL, errorMessage);
			return false;
		}
		try {
			this.fOutputStream.write(data);
			return true;
		} catch (IOException e) {
			this.isSynchronized = false;
			closeSessionAndStop();
			if (e.getMessage().contains("No error in native")) // Device has been disconnected from serial port.
				errorMessage = "Could not write data to serial port > Device has been disconnected.";
			else
				errorMessage = "Could not write data to serial port > " + e.getMessage();
			printDebug(DEBUG_ERROR_LEVEL, errorMessage);
			return false;
		}
	}

	/**
	 * Reads the answer to a raw AT command received in the serial port.
	 * 
	 * @param _arg
	 *            Not used.
	 */
	@SuppressWarnings("unused")
	private void onSerialDataAvailable(Object _arg) {		
		try {
			StringBuilder answer;

			// Use the serialEvents as a wake up call
			answer = new StringBuilder();
			// Each event starts a fresh buffer, so rawATAnswer holds only the bytes read during
			// the latest event. Reading stops at the first OK, ERROR or NO CARRIER line, each
			// ending in CRLF.
			while (this.fInputStream != null && this.fInputStream.available() > 0 && waitingForATAnswer) {
				answer.append((char)this.fInputStream.read());
				this.rawATAnswer = answer.toString();
				if (this.rawATAnswer.contains(ERROR_TAG) || this.rawATAnswer.contains(OK_TAG) || this.rawATAnswer.contains(NO_CARRIER_TAG))
					this.waitingForATAnswer = false;
			}
			return;
		} catch (IOException ex) {
			ex.printStackTrace();
			closeSessionAndStop();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	@Override
	public void serialEvent(final SerialPortEvent event) {

		switch (event.getEventType()) {
		case SerialPortEvent.DATA_AVAILABLE:
			try{
				// available() serves as a probe. If it throws, the device is taken as
				// disconnected.
				@SuppressWarnings("unused")
				int available = fInputStream.available();
			}catch (Exception e) {
				errorMessage  = "Device has been disconnected";
				this.isSynchronized = false;
				printDebug(DEBUG_ERROR_LEVEL, errorMessage);
				closeSessionAndStop();
				break;
			}
			// During an MCI session, the frame reader consumes the input. Raw AT answers are
			// collected only outside a session.
			if (!isSynchronized && !isSynchronizing)
				onSerialDataAvailable(null);
			break;
		}
	}


	@Override
	public void ownershipChange(int type) {
		switch (type) {
		case CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED:
			onSerialOwnershipRequested(null);
			break;
		default:
			break;
		}
	}

	/**
	 * Notifies the application that MCI session will be closed because another
	 * application or java thread has requested the destination serial port.
	 */
	@SuppressWarnings("unused")
	private void onSerialOwnershipRequested(Object _arg) {
		String requester  = "";
		try{ 
			throw new Exception(); 
		}catch (Exception e) {
			StackTraceElement[] elems = e.getStackTrace();
			// The index counts from the outermost frame of the thread that raised the ownership
			// request, so the class read here depends on that thread's call chain rather than on
			// calls made inside this class.
			requester = elems[elems.length - 4].getClassName(); //Don't touch, if you add one extra step dangerous wrong query of stack could happen.
			closeSessionAndStop();
			String myPackage = this.getClass().getPackage().getName();
			if(requester.startsWith(myPackage)){
				requester = "another MCI connection";
			}
			errorMessage = "Connection canceled due to ownership request from " + requester + ".";
			printDebug(DEBUG_ERROR_LEVEL, errorMessage);

		}
	}
	
	/**
	 * Method that reads a frame from serial input.
	 * 
	 * <p>The method waits for the default timeout to read each header, payload and FCS, or
	 * until the frame is completely read.</p>
	 * 
	 * @return MCIFrame The read frame or <code>null</code> if a read timeout has
	 *         occurred or an error appeared reading the serial port.
	 * @see #readFrame(int) 
	 */
	private MCIFrame readFrame() {
		return this.readFrame(DEFAULT_TIMEOUT);
	}

	/**
	 * Method that reads a frame from serial input.
	 * 
	 * <p>The method waits for the specified timeout to read each header, payload and FCS, or
	 * until the frame is completely read.</p>
	 * 
	 * @param timeout The timeout in seconds to read each header, payload and FCS.
	 * 
	 * @return MCIFrame The read frame or <code>null</code> if a read timeout has
	 *         occurred or an error appeared reading the serial port.
	 */
	private MCIFrame readFrame(int timeout) {
		try {
			byte[] header = new byte[6]; // The frame header with default size.
			byte[] payload = new byte[0]; // The frame payload.
			byte[] fcs = new byte[0]; // The frame FCS.
			boolean headerComplete = false, payloadComplete = false, fcsComplete = false;
			int available, readBytes = 0, read;

			// Read header --------------------------------------------------------------------------------
			long deadline = new Date().getTime() + 1000 * timeout;
			read = 0;
			while (fInputStream != null && !headerComplete) {
				read = readBytes;
				available = this.fInputStream.available();
				if (available > 0) {
					printDebug(DEBUG_ALL_LEVEL, "-- [Header] Available bits to read: " + available);
					readBytes += this.fInputStream.read(header, readBytes,header.length - readBytes);
				}

				if (readBytes == header.length) {
					printDebug(DEBUG_ALL_LEVEL, "-- [Header] Validating header: " + HexUtils.byteArrayToHexString(header));

					// If the frame head CRC is not valid, shift the head
					byte[] frameHeadCRCBytes = new byte[5];
					frameHeadCRCBytes = ByteArrayUtils.readByteArray(frameHeadCRCBytes.length, header, 0);
					// Byte 5 of the six-byte header is a CRC-8 over bytes 0 to 4. On a mismatch,
					// bytes 1 to 5 move down to 0 to 4 and readBytes drops to 5, so the next read
					// fills only the last byte. The reader thus slides one byte at a time until it
					// lands on a frame boundary, and stray bytes are dropped rather than failing
					// the read.
					if (ChecksumUtils.getCRC8Checksum(frameHeadCRCBytes) != header[header.length-1]) { // Check checksum
						frameHeadCRCBytes = ByteArrayUtils.readByteArray(frameHeadCRCBytes.length, header, 1);
						System.arraycopy(frameHeadCRCBytes, 0, header, 0, frameHeadCRCBytes.length); // More optimal than do again ReadByteArray

						readBytes = header.length -1;
						printDebug(DEBUG_ALL_LEVEL, "-- [Header] Header not valid: shift one position... ("
								+ HexUtils.byteArrayToHexString(header)+")");
					} else {
						printDebug(DEBUG_ALL_LEVEL, "-- [Header] Header complete.");
						headerComplete =  true;
					}
				} else if (readBytes == read && new Date().getTime() > deadline) {
					errorMessage = "Timeout while reading frame header.";
					printDebug(DEBUG_ALL_LEVEL, "-- [Header] " + errorMessage);
					return null;
				} else {
					// Wait a bit for more bytes to arrive.
					sleep(80);
				}
			}
			// disconnectSerialPort nulls the streams. Reaching this point with a null stream means
			// the session was closed mid-read, so the reader thread is stopped as well.
			if (this.fInputStream==null) {
				if (frameReader!= null)
					frameReader.stopThread();
				return null;
			}

			// Read payload -------------------------------------------------------------------------------
			readBytes = 0;
			// The first two header bytes give the payload length. Zero means a header-only frame.
			int len = ByteArrayUtils.readInteger(header, 0, 2);

			if (len > 0)
				payload = new byte[len];
			else
				payloadComplete = true;

			deadline  = new Date().getTime() + 1000 * timeout;
			while (fInputStream != null && !payloadComplete) {
				read = readBytes;

				available = this.fInputStream.available();
				if (available > 0) {
					printDebug(DEBUG_ALL_LEVEL, "-- [Payload] Available bits to read: " + available);
					readBytes += this.fInputStream.read(payload, readBytes, len-readBytes);
				}

				if (readBytes == len) {
					payloadComplete = true;
					printDebug(DEBUG_ALL_LEVEL, "-- [Payload] Payload complete.");
				} else if (readBytes == read && new Date().getTime() > deadline) {
					errorMessage = "Timeout while reading frame payload. Header was " + HexUtils.byteArrayToHexString(header);
					printDebug(DEBUG_ALL_LEVEL, "-- [Payload] " + errorMessage);
					return null;
				} else {
					// Wait a bit for more bytes to arrive.
					sleep(80);
				}
			}
			if (this.fInputStream==null) {
				if (frameReader!= null)
					frameReader.stopThread();
				return null;
			}

			// Read FCS ----------------------------------------------------------------------------------
			readBytes = 0;
			// The four-byte FCS follows only when there is a payload. A header-only frame ends
			// after its six bytes.
			if (payload.length > 0)
				fcs = new byte[4];
			else
				// No more data to read!
				fcsComplete = true;

			deadline = new Date().getTime() + 1000 * timeout;
			while (fInputStream != null && !fcsComplete) {

				available = this.fInputStream.available();
				if (available > 0) {
					printDebug(DEBUG_ALL_LEVEL, "-- [FCS] Available bits to read: " + available);
					readBytes += this.fInputStream.read(fcs, readBytes, fcs.length-readBytes);
				}

				if (readBytes == fcs.length) {
					fcsComplete = true;
					printDebug(DEBUG_ALL_LEVEL, "-- [FCS] FCS complete.");
				} else if (new Date().getTime() > deadline) {
					errorMessage = "Timeout while reading frame FCS.";
					printDebug(DEBUG_ALL_LEVEL, "-- [FCS] " + errorMessage);
					return null;
				} else {
					// Wait a bit for more bytes to arrive.
					sleep(80);
				}
			}
			if (this.fInputStream==null) {
				if (frameReader!= null)
					frameReader.stopThread();
				return null;
			}

			int expectedSeq = receiveSeqNumber;
			// When a NAK is pending for the header's sequence number, the frame is taken as a
			// retransmission, and its own number is passed as the expected sequence instead of the
			// running counter.
			if (pendingNAKFrames.containsKey(HexUtils.byteToInt(header[2])))
				expectedSeq = HexUtils.byteToInt(header[2]);

			MCIFrame frame = MCIFrame.createMCIFrame(header, payload, fcs, expectedSeq);

			printDebug(DEBUG_FRAMES_LEVEL, "FRAME READ: " + frame.getSeq()+" "
					+ frame.getChannelName() + "/"
					+ frame.getCommandName() + " "
					+ frame.getChannel() + " "
					+ frame.getCommand() + " "
					+ "-- " + frame.toString());

			// An MFS while the session is running means the remote side restarted its session. The
			// handshake is redone with a 30 second timeout and the frame is neither passed to
			// listeners nor counted.
			if (isSynchronized && isMFSFrame(frame)) {
				errorMessage = "Received MFS frame while session running, unrecoverable error.";
				printDebug(DEBUG_ERROR_LEVEL, errorMessage);
				notifyErrorOnProtocol(errorMessage);
				syncHandshake(30);
				return null;
			}

			notifyFrameReceived(frame);

			increaseReceivedFramesCount(frame);

			return frame;
		} catch (IOException e) {
			if (e.getMessage().contains("No error in native")) // Device has been disconnected from serial port.
				errorMessage = "Could not read frame from serial port > Device has been disconnected.";
			else
				errorMessage = "Could not read frame from serial port > " + e.getMessage();
			printDebug(DEBUG_ERROR_LEVEL, errorMessage);
			closeSessionAndStop();
			return null;
		}
	}

	/**
	 * Writes the specified frame to the serial port.
	 * 
	 * @param frame The frame that will be written to serial port. 
	 * @return True if everything went fine, False otherwise.
	 */
	public boolean writeFrame(MCIFrame frame){
		return writeFrame(frame, getMCISessionID());
	}
	
	private boolean writeFrame(MCIFrame frame, int sessionID) {

		// The limit is the remote side's maximum payload. Before its MFS arrives, it is the local
		// default set during the handshake.
		if (frame.getPayloadSize() > this.maxSendFrameSize) {
			errorMessage = "Sent frame exceeds maximum frame size of "+this.maxSendFrameSize+" bytes. ["+frame + "]";
			printDebug(DEBUG_ERROR_LEVEL, errorMessage);
			return false;
		}

		if (!frame.validateHeader() || !frame.validateFCS()) {
			errorMessage = "Frame not valid > " + frame.getErrorMessage();
			printDebug(DEBUG_ERROR_LEVEL, errorMessage);
			return false;
		}

		// Send {MFS, ACK, NAK}
		if (!this.isSynchronized 
				&& !isACKFrame(frame) && !isNAKFrame(frame) && !isMFSFrame(frame))
			return false;
		if (isACKFrame(frame) || isNAKFrame(frame) || (!this.isSynchronized && isMFSFrame(frame))) {
			if (!writeData(frame.generateFrameByteArray()))
				return false;
			printDebug(DEBUG_FRAMES_LEVEL, "FRAME SENT: " + frame.getSeq()+" "
					+ frame.getChannelName() + "/"
					+ frame.getCommandName() + " "
					+ frame.getChannel() + " "
					+ frame.getCommand() + " "
					+ "-- " + frame.toString());
			notifyFrameSent(frame);
			return true;
		}

		// Send the rest of frames
		if (this.isSynchronized && !isACKFrame(frame) && !isNAKFrame(frame)) {
			boolean valid = true;
			boolean acquired = false;
			try{
				semaphore.acquire();
				acquired = true;
				// The session ID is checked again after acquiring the permit. A frame that queued
				// behind the semaphore during a resynchronization is dropped instead of being sent
				// into the new session.
				if (sessionID != this.getMCISessionID() || (!this.isSynchronized 
						&& !isACKFrame(frame) && !isNAKFrame(frame) && !isMFSFrame(frame)))
					return false;
				printDebug(DEBUG_ALL_LEVEL, "**** Available slots: " + availableSlots);
				// With no credit left, the sender waits until an ACK or APF frees a slot. It gives
				// up when the session stops running or is being stopped.
				while (this.availableSlots == 0) { // No slots to send
					if (!this.isRunning() || this.isStopping)
						return false;
					if (debug)
						System.err.println("Flow controlled - No free slots to send.");
					sleep(100);
				}
				// Only one free slot: check the link before using it.
				if (this.availableSlots == 1) {
					if (!handleOneFreeSlot(sessionID)) {
						valid = false;
					}
				}
				if (!valid)
					return false;
	
				// A seq of -1 marks a new frame. A frame that already carries a number is a
				// retransmission, keeps its number and does not advance sendSeqNumber.
				if (frame.getSeq() == -1)
					frame.setSeqNumber(sendSeqNumber);
	
				// The frame stays in pendingACKFrames until its ACK arrives, so a NAK for that
				// number can resend it.
				boolean alreadySent;
				synchronized (slotLock) {
					alreadySent = pendingACKFrames.containsKey(frame.getSeq());
					if (alreadySent == false) {
						pendingACKFrames.put(frame.getSeq(), frame);
					}
				}
	
				if (!writeData(frame.generateFrameByteArray()))
					return false;
	
				printDebug(DEBUG_FRAMES_LEVEL, "FRAME SENT: " + frame.getSeq()+" "
						+ frame.getChannelName() + "/"
						+ frame.getCommandName() + " "
						+ frame.getChannel() + " "
						+ frame.getCommand() + " "
						+ "-- " + frame.toString());
	
				increaseSentFramesCount(frame, !alreadySent);
	
			} catch (InterruptedException e){
				return false;
				
			} finally {
				if (acquired)
					semaphore.release();
			}
		} else
			return false;

		// Sending AT&MCI=port,0 on channel 1 ends the session from this side. isStopping keeps
		// closeSessionAndStop, which sends this same frame, from re-entering itself.
		if (!this.isStopping && this.isATFinishMCIFrame(frame)) {
			// Remote session disconnected from this devices perspective
			this.isSynchronized = false;
			closeSessionAndStop();
		}

		notifyFrameSent(frame);

		return true;
	}

	/**
	 * Method that checks the connection before sending a frame and there is one free slot.
	 * 
	 * @return <code>true</code> if the frame can be sent, <code>false</code> otherwise.
	 */
	private boolean handleOneFreeSlot(int sessionID) {
		long deadLine = new Date().getTime() + this.sendTimeout;
		while (this.availableSlots == 1 && new Date().getTime() < deadLine) {
			if (!this.isRunning())
				return false;
			sleep(100);
		}
		// More slots have been freed.
		if (this.availableSlots > 1) {
			// sendTimeout adapts to the link. It doubles each time credit was freed during the
			// wait and halves otherwise, within 1000 to 30000 ms. For example, 1000 becomes 2000,
			// then 4000, up to 16000, then 30000 instead of 32000.
			sendTimeout *=2;
			if (sendTimeout > MAX_SEND_TIMEOUT)
				sendTimeout = MAX_SEND_TIMEOUT;
			return true;
		}
		else {
			sendTimeout /=2;
			if (sendTimeout < MIN_SEND_TIMEOUT)
				sendTimeout = MIN_SEND_TIMEOUT;
		}

		// No credit was freed within sendTimeout, so the remote side is probed with an ENQ and has
		// five seconds to answer with an APF.
		return sendCtrlEnq(DEFAULT_TIMEOUT, sessionID);
	}

	/**
	 * Sends an ENQ frame to the serial port.
	 * 
	 * @param timeout The timeout in seconds to send CTRL-ENQ and receive APF.
	 * @return <code>true</code> if the APF answer was received, <code>false</code> otherwise.
	 */
	private boolean sendCtrlEnq(int timeout, int sessionID) {
		MCIFrame enqFrame = ControlMCIFrame.newENQFrame(0);
		writeData(enqFrame.generateFrameByteArray());
		
		isWaitingAPF = true;
		printDebug(DEBUG_FRAMES_LEVEL, "ENQ FRAME SENT: " + enqFrame.getSeq()+" "
				+ enqFrame.getChannelName() + "/"
				+ enqFrame.getCommandName() + " "
				+ enqFrame.getChannel() + " "
				+ enqFrame.getCommand() + " "
				+ "-- " + enqFrame.toString());

		notifyFrameSent(enqFrame);

		// The ENQ uses up the last slot, leaving zero. The APF handler in
		// increaseReceivedFramesCount gives it back.
		synchronized (slotLock) {
			availableSlots--;
		}

		long deadLine = new Date().getTime() + 1000 * timeout;
		// Waiting also ends early if a resynchronization starts or the session ID changes. Both
		// cases return false without treating the missing APF as an error.
		while (new Date().getTime() < deadLine && isWaitingAPF && !isSynchronizing && sessionID == this.getMCISessionID()) {
			printDebug(DEBUG_ALL_LEVEL, "\"\"\"Waiting for APF (remaining " + round((deadLine-new Date().getTime())/1000f,2) + ")");
			sleep(100);
		}

		if (isSynchronizing)
			return false;
		
		if (sessionID != this.getMCISessionID())
			return false;

		printDebug(DEBUG_ALL_LEVEL, "APF answer received: " + !isWaitingAPF);

		if (isWaitingAPF) {
			errorMessage = "APF not received within "+DEFAULT_TIMEOUT+" seconds.";
			notifyErrorOnProtocol(errorMessage);
			printDebug(DEBUG_ERROR_LEVEL, errorMessage);
			// A missing APF triggers a full resynchronization. If that fails too, the session is
			// closed.
			stopFrameReadThread();
			if (!reSynchronizeSession()) {
				errorMessage = "The device is hung. Reset the device to recover it.";
				notifyErrorOnProtocol(errorMessage);
				printDebug(DEBUG_ERROR_LEVEL, errorMessage);
				closeSessionAndStop();
			} else {
				if (this.frameReader == null)
					this.frameReader = new FrameReader();
				this.frameReader.start();
			}
			return false;
		}

		return true;
	}

	/**
	 * Method that increases the number of sent frames.
	 * <p>
	 * Decreases the number of available slots and increases the send sequence number.
	 * </p>
	 * 
	 * @param frame The sent frame
	 * @param increaseSequence if higher the sequence number parameter
	 */
	private void increaseSentFramesCount(MCIFrame frame, boolean increaseSequence) {

		if (!this.isSynchronized || isACKFrame(frame) || isNAKFrame(frame) || isMFSFrame(frame)) {
			return;
		}
		// Every data frame sent uses up one slot, retransmissions included. Only a new frame
		// advances sendSeqNumber, which wraps from 255 to 0.
		synchronized (slotLock) {
			availableSlots--;
		}

		if (increaseSequence) {// Don't increase if frame is retx
			sendSeqNumber++;
			if (sendSeqNumber == 256)
				sendSeqNumber = 0;
		}
	}

	/**
	 * Method that increases the number of received frames.
	 * <p>
	 * Frame validation, ACK and NAK frames handling is done in this method.
	 * </p>
	 * 
	 * @param frame
	 */
	private void increaseReceivedFramesCount(MCIFrame frame) {

		if (!validateFrame(frame)) {
			sendNAKForFrame(frame.getSeq(), frame);
			// A frame that fails validation is NAKed but still consumes a sequence number, so the
			// next frame is expected after it.
			receiveSeqNumber++;
			if (receiveSeqNumber == 256)
				receiveSeqNumber = 0;
			return;
		}

		if (isSynchronizing) {
			if (isMFSFrame(frame)) {
				// During synchronization, the only received frame acted on is the remote MFS,
				// which is acknowledged with the current receive sequence. Everything else is
				// ignored here.
				writeFrame(ControlMCIFrame.newACKFrame(receiveSeqNumber));
			}
			return;
		}

		if (isSynchronized && isAPFFrame(frame)) {
			if (this.isWaitingAPF) {
				isWaitingAPF = false;
				// An APF gives back the slot taken by the ENQ in sendCtrlEnq. It counts only while
				// an ENQ is outstanding, so unsolicited APFs do not inflate the credit.
				synchronized (slotLock) {
					availableSlots++;
				}
			}
			return;
		}

		if (isSynchronized && isACKFrame(frame)) {
			// Each ACK returns one send slot, the credit first granted by the remote MFS.
			synchronized (slotLock) {
				availableSlots++;
				if (pendingACKFrames.containsKey(frame.getSeq()))
					pendingACKFrames.remove(frame.getSeq());
			}
		}

		if (isACKFrame(frame))
			return;

		if (isNAKFrame(frame)) {
			if (!isSynchronized) {
				return;
			}

			if (pendingACKFrames.containsKey(frame.getSeq())) {
				// writeFrame takes a slot for every data frame it sends, retransmissions included.
				// The slot is handed back first so that resending the NAKed frame leaves the
				// credit unchanged.
				synchronized (slotLock) {
					availableSlots++;
				}
				writeFrame(pendingACKFrames.get(frame.getSeq()));
			} else {
				errorMessage = "Not recognized NAK.";
				notifyErrorOnProtocol(errorMessage);
				printDebug(DEBUG_ERROR_LEVEL, errorMessage);
				if (!reSynchronizeSession()) {
					notifyErrorOnProtocol(errorMessage);
					closeSessionAndStop();
				}
			}
			return;
		}

		int lastSeq = frame.getSeq();

		// Out of sequence -- Discard and send NAKs
		if (isSynchronized
				&& !isMFSFrame(frame)
				&& lastSeq != receiveSeqNumber
				&& !pendingNAKFrames.containsKey(lastSeq)) {

			// Send NAK for every missing sequence number up to the last one received.
			if (lastSeq > receiveSeqNumber) {
				// The loop includes lastSeq itself because the out-of-order frame is discarded and
				// must be sent again. For example, receiveSeqNumber 3 and lastSeq 6 send NAKs for
				// 3, 4, 5 and 6, and the next expected number becomes 7.
				for (int i = receiveSeqNumber; i <= lastSeq; i++) {
					sendNAKForFrame(i, frame);
				}
			} else {
				// Wrap-around case: with receiveSeqNumber 254 and lastSeq 1, NAKs go out for 254,
				// 255, 0 and 1, and the next expected number becomes 2.
				for (int i = receiveSeqNumber; i <= MAX_SEQUENCE_NUMBER; i++) {
					sendNAKForFrame(i, frame);
				}
				for (int i = 0; i <= lastSeq; i++) {
					sendNAKForFrame(i, frame);
				}
			}
			receiveSeqNumber = lastSeq+1;
			if (receiveSeqNumber == 256)
				receiveSeqNumber = 0;
			return;

		} else {

			// Only frames carrying payload, end-of-stream frames and daemon connect or disconnect
			// frames are acknowledged. All other frames still advance receiveSeqNumber, except
			// MFS.
			if (frame.getPayloadSize() > 0 || frame.isEOSFrame() || isPythonDaemonConnectedFrame(frame) || isPythonDaemonDisconnectedFrame(frame)) {
				if (pendingNAKFrames.containsKey(lastSeq)) { // Check if retransmission.
					// A retransmitted frame is acknowledged with its own sequence number and does
					// not advance receiveSeqNumber, because the counter already moved past it when
					// the gap was NAKed.
					writeFrame(ControlMCIFrame.newACKFrame(lastSeq));
					pendingNAKFrames.remove(lastSeq);
					return;
				} else {
					writeFrame(ControlMCIFrame.newACKFrame(receiveSeqNumber));
				}
			}

			if (isMFSFrame(frame))
				return;
		}

		receiveSeqNumber++;
		if (receiveSeqNumber == 256)
			receiveSeqNumber = 0;
	}

	/**
	 * Method that sends a NAK for a given sequence number.
	 * 
	 * @param seq The sequence number of which we want to send the NAK.
	 * @param nakedFrame The frame from which we send the NAK (for debug purpose).
	 */
	private void sendNAKForFrame(int seq, MCIFrame nakedFrame) {
		writeFrame(ControlMCIFrame.newNAKFrame(seq));
		pendingNAKFrames.put(seq, nakedFrame);
	}

	/**
	 * Returns whether the session is running (synchronized) or not.
	 * 
	 * @return <code>true</code> if the MCI session is running, <code>false</code> otherwise.
	 */
	public boolean isRunning() {
		return this.isSynchronized;
	}

	/**
	 * Returns the output stream corresponding to the serial port where the MCI session is running.
	 * 
	 * @return The output stream or <code>null</code> if the MCI session has not been started yet.
	 * @see #getInputStream
	 */
	public OutputStream getOutputStream() {
		return this.fOutputStream;
	}

	/**
	 * Returns the input stream corresponding to the serial port where the MCI session is running.
	 * 
	 * @return The input stream or <code>null</code> if the MCI session has not been started yet.
	 * @see #getOutputStream
	 */
	public InputStream getInputStream() {
		return this.fInputStream;
	}

	/**
	 * Gets the most recent error message executing a method.
	 * 
	 * @return The last error message.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Sets the local port to use with the MCI session.
	 * 
	 * @param comPort The COM port to be used for the MCI session.
	 */
	public void setCOMPort(String comPort) {
		this.comPort = comPort;
	}

	/**
	 * Method that returns the current local port used for the MCI session
	 * 
	 * @return The Local port to be used for the MCI session
	 */
	public String getLocalPort() {
		return comPort;
	}

	/**
	 * Method that sets the remote port (session) to enable MCI.
	 * 
	 * @param remotePort The Remote port to be enabled in MCI
	 */
	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	/**
	 * Method that gets the remote port.
	 */
	public int getRemotePort() {
		return remotePort;
	}


	/**
	 * Method that returns the current serial configuration of this MCI Session
	 * 
	 * @return Baudrate, data bits, stop bits and parity
	 */
	public String getSerialConfiguration() {
		if (serialPort != null)
			return ""+serialPort.getBaudRate() 
			+ "," + serialPort.getDataBits()
			+ "," + serialPort.getStopBits()
			+ "," + serialPort.getParity();
		else
			return params.toString();
	}

	/**
	 * Method that adds an MCI channel listener.
	 * 
	 * <p>If the added listener is subscribed to all channels it will be notified
	 * about any channel's operation.</p>
	 * 
	 * @param listener New MCI channel listener.
	 */
	public void addChannelListener(IChannelListener  listener) {
		channelListeners.add(listener);
	}

	/**
	 * Method that removes the listener from the list.
	 * 
	 * @param listener MCI channel listener to remove.
	 */
	public void removeChannelListener(IChannelListener listener) {
		channelListeners.remove(listener);
	}

	/**
	 * Generic method for sleep operations.
	 * 
	 * @param milliSeconds Milliseconds to sleep
	 */
	private void sleep(int milliSeconds) {
		try {
			Thread.sleep(milliSeconds);
		} catch (InterruptedException exception) {}
	}

	/**
	 * Method that tells if a frame is valid to be processed.
	 * 
	 * @param frame
	 *            Frame to be validated.
	 * 
	 * @return True if the frame is valid, False otherwise.
	 */
	private boolean validateFrame(MCIFrame frame) {
		if (!frame.validateHeader() || !frame.validateFCS()) {
			frame.setErrorMessage("Received frame is not valid: " + frame.getErrorMessage());
			return false;
		} else if (frame.getPayloadSize() > maxReceiveFrameSize) {
			frame.setErrorMessage("Received frame exceeds maximum frame size of " + maxReceiveFrameSize + " bytes.");
			return false;
		}
		return true;
	}

	/**
	 * Returns whether the frame is the corresponding one to finish the MCI session at remote device.
	 * 
	 * @param frame The frame to check.
	 * 
	 * @return <code>true</code> if the frame is the one to finish the MCI session at remote device, <code>false</code> otherwise.
	 */
	private boolean isATFinishMCIFrame(MCIFrame frame) {
		if (frame.getChannel() == 1 && frame.getCommand() == 0) {
			// The last two payload bytes hold the line ending and are left out of the comparison,
			// which ignores case.
			String command = new String(frame.getPayload(), 0, frame.getPayload().length -2);
			return command.equalsIgnoreCase(ENABLE_MCI_COMMAND.replace("%1", ""+this.remotePort).replace("%2", "0"));} 
		else
			return false;
	}

	/**
	 * Returns whether the frame is the corresponding one to set the MCI set flags.
	 * 
	 * @param frame The frame to check.
	 * 
	 * @return <code>true</code> if the frame is the one to set the MCI set flags, <code>false</code> otherwise.
	 */
	private boolean isMFSFrame(MCIFrame frame) {
		if (frame.getChannel() == MCIFrame.CONTROL_CHANNEL && frame.getCommand() == ControlMCIFrame.MFS_COMMAND)
			return true;
		return false;
	}

	/**
	 * Returns whether the frame is an APF frame (answer to an ENQ frame).
	 * 
	 * @param frame The frame to check.
	 * 
	 * @return <code>true</code> if the frame is an APF frame, <code>false</code> otherwise.
	 */
	private boolean isAPFFrame(MCIFrame frame) {
		if (frame.getChannel() == MCIFrame.CONTROL_CHANNEL && frame.getCommand() == ControlMCIFrame.APF_COMMAND)
			return true;
		return false;
	}

	/**
	 * Returns whether the specified frame is an Acknowledge frame.
	 * 
	 * @param frame The frame to check.
	 * 
	 * @return <code>true</code> if the frame is an Acknowledge frame, <code>false</code> otherwise.
	 */
	public static boolean isACKFrame(MCIFrame frame) {
		if (frame.getChannel() == MCIFrame.CONTROL_CHANNEL && frame.getCommand() == ControlMCIFrame.ACK_COMMAND)
			return true;
		return false;
	}

	/**
	 * Returns whether the specified frame is a Non Acknowledge frame.
	 * 
	 * @param frame The frame to check.
	 * 
	 * @return <code>true</code> if the frame is a Non Acknowledge frame, <code>false</code> otherwise.
	 */
	public static boolean isNAKFrame(MCIFrame frame) {
		if (frame.getChannel() == MCIFrame.CONTROL_CHANNEL && frame.getCommand() == ControlMCIFrame.NAK_COMMAND)
			return true;
		return false;
	}

	/**
	 * Returns whether the specified frame is a Restart frame.
	 * 
	 * @param frame The frame to check.
	 * 
	 * @return <code>true</code> if the frame is the corresponding one to restart the Python interpreter, <code>false</code> otherwise.
	 */
	public static boolean isRestartFrame(MCIFrame frame) {
		if (frame.getChannel() == MCIFrame.SYSTEM_CHANNEL  && frame.getCommand() == SystemMCIFrame.RESTART_COMMAND)
			return true;
		return false;
	}

	/**
	 * Returns whether the specified frame is the one to the previous Update and Apply of a Python interpreter.
	 * 
	 * @param frame The frame to check.
	 * 
	 * @return <code>true</code> if the frame is the corresponding one of a Update and Apply, <code>false</code> otherwise.
	 */
	public static boolean isUpdateApplyFrame(MCIFrame frame) {
		if (frame.getChannel() == MCIFrame.UPDATE_CHANNEL  && frame.getCommand() == UpdateMCIFrame.APPLY_COMMAND)
			return true;

		return false;
	}

	/**
	 * Returns whether the frame is the corresponding one of connect the
	 * python-daemon with the server or tool.
	 * 
	 * @param frame The frame to check.
	 * 
	 * @return <code>true</code> if the frame is the corresponding one of
	 *         connect the python-daemon with the server or tool, <code>false</code> otherwise.
	 */
	public static boolean isPythonDaemonConnectedFrame(MCIFrame frame) {
		if (frame.getChannel() == MCIFrame.PYDEBUG_CHANNEL && frame.getCommand() == PyDebugMCIFrame.CONNECTION_ESTABLISHED_COMMAND)
			return true;
		return false;
	}

	/**
	 * Returns whether the frame is the corresponding one of disconnect the
	 * python-daemon with the server or tool.
	 * 
	 * @param frame The frame to check.
	 * 
	 * @return <code>true</code> if the frame is the corresponding one of
	 *         disconnect the python-daemon with the server or tool, <code>false</code> otherwise.
	 */
	public static boolean isPythonDaemonDisconnectedFrame(MCIFrame frame) {
		if (frame.getChannel() == MCIFrame.PYDEBUG_CHANNEL && frame.getCommand() == PyDebugMCIFrame.APPLICATION_DISCONNECTED_COMMAND)
			return true;
		return false;
	}

	/**
	 * Returns whether the specified frame contains debug information for the
	 * Python interpreter running on the device.
	 * 
	 * @param frame The frame to check.
	 * 
	 * @return <code>true</code> whether the frame contains debug info for the Python interpreter, <code>false</code> otherwise.
	 */
	public static boolean isPythonDebugDataReceivedFrame(MCIFrame frame) {
		if (frame.getChannel() == MCIFrame.PYDEBUG_CHANNEL && frame.getCommand() == PyDebugMCIFrame.RECEIVED_DATA_COMMAND)
			return true;
		return false;
	}

	/**
	 * Returns whether a NAKed frame is pending for the given channel and command.
	 * 
	 * @param channel
	 * @param command
	 * @return <code>true</code> if such a NAKed frame is pending, <code>false</code> otherwise.
	 */
	public boolean isNAKedFrameForCommand(int channel, int command) {
		// The stored frame is the one whose arrival caused the NAK, so the match is on that
		// frame's channel and command.
		if (!this.isRunning() || this.pendingNAKFrames == null || this.pendingNAKFrames.size()==0)
			return false;
		Set<Integer> keys = pendingNAKFrames.keySet();
		for (Integer seq:keys) {
			if (channel == this.pendingNAKFrames.get(seq).getChannel() 
					&& command == this.pendingNAKFrames.get(seq).getCommand())
				return true;
		}
		return false;
	}

	private void stopFrameReadThread() {
		try{
			if (this.frameReader == null)
				return;
			this.frameReader.stopThread();
			// Waits at most one second. The reader is dropped even if it has not finished yet.
			this.frameReader.join(1000);
			this.frameReader = null;
		} catch (InterruptedException e){}
	}

	public int getMaxSendFrameSize() {
		return this.maxSendFrameSize;
	}

	public int getMaxAvailableSlots() {
		return maxAvailableSlots;
	}

	/**
	 * Capsules the functionality of reading without blocking frames
	 */
	class FrameReader extends Thread {
		boolean read = false;
		@Override
		public void run() {
			this.read = true;
			MCIFrame frame = null;
			while (this.read) {
				// readFrame does all the processing as a side effect, including ACKs, NAKs, slot
				// counts and listener calls. The returned frame is not needed here. Each stage
				// waits at most one second, so stopThread takes effect within about that time.
				frame = readFrame(1);
				// Non blocking frame reading
				if (!this.read)
					break;
				if (frame == null)
					printDebug(DEBUG_ALL_LEVEL, "[" + getId() + "] " + "Read null frame > " + errorMessage, true);
			}
		}

		@Override
		public void start() {
			// Only a thread in the NEW state has not been started yet. Thread.start on a thread that
			// has already been started throws IllegalThreadStateException.
			if (getState().equals(Thread.State.NEW))
				super.start();
		}

		public void stopThread() {
			this.read = false;
		}
	}

	private void notifyFrameReceived(MCIFrame frame) {
		try {
			Object[] listenersArray = channelListeners.getListeners();

			for (int i = 0; i < listenersArray.length; i++) {
				IChannelListener listener = (IChannelListener)listenersArray[i];
				if (listener.getSubscribedChannel() == ALL_CHANNELS || frame.getChannel() == listener.getSubscribedChannel())
					listener.frameReceived(frame);
			}
		} catch (Exception e) {
			printDebug(DEBUG_ERROR_LEVEL, "Exception while trying to notify received frame to subscribed channels. " + e.getMessage(), true);
			e.printStackTrace();
		}
	}

	private void notifyFrameSent(MCIFrame frame) {
		try {
			Object[] listenersArray = channelListeners.getListeners();

			for (int i = 0; i < listenersArray.length; i++) {
				IChannelListener listener = (IChannelListener)listenersArray[i];
				if (listener.getSubscribedChannel() == ALL_CHANNELS)
					listener.frameSent(frame);
				else {
					if (frame.getChannel() == listener.getSubscribedChannel())
						listener.frameSent(frame);
				}
			}
		} catch (Exception e) {
			printDebug(DEBUG_ERROR_LEVEL, "Exception while trying to notify sent frame to subscribed channels. " + e.getMessage(), true);
			e.printStackTrace();
		}
	}

	private void notifyDisconnected() {
		try {
			Object[] listenersArray = channelListeners.getListeners();

			for (int i = 0; i < listenersArray.length; i++) {
				IChannelListener listener = (IChannelListener)listenersArray[i];
				listener.disconnectEvent();
			}
		} catch (Exception e) {
			printDebug(DEBUG_ERROR_LEVEL, "Exception while trying to notify disconnection to subscribed listeners. " + e.getMessage(), true);
			e.printStackTrace();
		}
	}

	private void notifyErrorOnProtocol(String error) {
		try {
			Object[] listenersArray = channelListeners.getListeners();

			for (int i = 0; i < listenersArray.length; i++) {
				IChannelListener listener = (IChannelListener)listenersArray[i];
				listener.errorOnProtocol(error);
			}
		} catch (Exception e) {
			printDebug(DEBUG_ERROR_LEVEL, "Exception while trying to notify an error on protocol to subscribed channels. " + e.getMessage(), true);
			e.printStackTrace();
		}
	}

	private boolean isDebugging(boolean force) {

		if (force) {
			debugLevel = DEBUG_ALL_LEVEL;
			return true;
		}

		boolean debug = false;
		Properties props = new Properties();
		try {
			// Reads a ".options" properties file from the folder holding this class's code source.
			// A missing file leaves debugging off.
			File rootFile = new File(this.getClass().getProtectionDomain().getCodeSource().getLocation().getFile()).getParentFile();
			FileInputStream fis = new FileInputStream(new File(rootFile, ".options"));
			props.load(fis);
			fis.close();
			debug = Boolean.parseBoolean(props.getProperty("com.pelviza.workbench.mci/debug", "false"));
			debugLevel = Integer.parseInt(props.getProperty("com.pelviza.workbench.mci/debugLevel", "" + DEBUG_ALL_LEVEL));
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		// The level is clamped to 0 through 4. Debugging off forces level 0, and level 0 turns
		// debugging off.
		if (debugLevel > DEBUG_ALL_LEVEL)
			debugLevel = DEBUG_ALL_LEVEL;
		if (debugLevel < NO_DEBUG)
			debugLevel = NO_DEBUG;
		if (!debug)
			debugLevel = NO_DEBUG;
		else if (debugLevel == NO_DEBUG)
			debug = false;
		return debug;
	}

	/**
	 * Prints into console debugging messages if debugging was enabled.
	 * 
	 * @param level
	 *            The level of debugging messages (see DEBUG_.. constants)
	 * @param message
	 *            The message to display in console (this will have appended an
	 *            end of line).
	 */
	public void printDebug(int level, String message) {
		printDebug(level, message, false);
	}

	/**
	 * Prints into console error or normal messages.
	 * 
	 * @param level
	 *            The level of debugging messages (see DEBUG_.. constants)
	 * @param message
	 *            The message to display in console (this will have appended an
	 *            end of line).
	 * @param errorOutput
	 *            If error output must be used (stand error)
	 */
	private void printDebug(int level, String message, boolean errorOutput) {
		if (!debug || debugLevel == NO_DEBUG || level == NO_DEBUG)
			return;
		// A message is printed when its level is at or below the configured level. At level 2, for
		// example, errors and info print, but frame traces do not.
		if (level <= debugLevel) {
			switch (level) {
			case DEBUG_ERROR_LEVEL:
				message = ERROR_PREFIX + message;
				break;
			case DEBUG_INFO_LEVEL:
				message = INFO_PREFIX + message;
			default:
				break;
			}
			if (errorOutput)
				System.err.println(message);
			else
				System.out.println(message);
		}
	}
	
	/**
	 * Gets the MCI Session identifier. It is just a number which each session indentificator
	 * (a session is started each time that the session is successfully connected).
	 * @return	The current session number. If there is no session, value -1 is returned.
	 */
	public int getMCISessionID(){
		// -1 is also returned when not running. writeFrame uses this value to reject frames from a
		// session that has since ended.
		if (isRunning())
			return this.mciSessionIdentifier;
		else
			return -1;
	}
	
	/**
	 * Method for calculate de MCI Session Identifier. This method must only be called in the
	 * MCI Session Sync synchronization. There is no setter for session identifier
	 */
	private void calculateMCISessionIdentifier(){
		// Increase the mci session identifier number, wrapping around at 1000
		this.mciSessionIdentifier++;
		// The ID starts at -1, so the first session is 0. It wraps from 999 to 0.
		if (this.mciSessionIdentifier == 1000)
			this.mciSessionIdentifier = 0;
	}
	
	/**
	 * Round a double with desired decimals
	 * @param value
	 * @param places
	 * @return The rounded value.
	 */
	public static double round(double value, int places){
	   // Going through Double.toString rounds the decimal form that is printed, not the binary
	   // value. For example, round(2.345, 2) gives 2.35.
	   BigDecimal bd = new BigDecimal(Double.toString(value));
	    bd = bd.setScale(places,BigDecimal.ROUND_HALF_UP);;
	    return bd.doubleValue();
	}
}
