package com.pelviza.workbench.x3.core;

import com.pelviza.serial.ports.SerialConnectionParams;
import com.pelviza.serial.ports.utils.COMPortUtils;
import com.pelviza.workbench.rci.RCIResponseParser;
import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.model.DiaDevice;
import com.pelviza.workbench.rci.model.MeshElement;
import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.requests.RequestDoCommand;
import com.pelviza.workbench.rci.utils.MD5Utils;
import com.pelviza.workbench.rci.utils.RCIUtils;
import com.pelviza.workbench.x3.Logger;
import com.pelviza.workbench.x3.X3Plugin;

import gnu.io.CommPortIdentifier;
import gnu.io.CommPortOwnershipListener;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TooManyListenersException;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;
import org.jdom.JDOMException;

/**
 * Owns one serial port and routes its traffic. It holds a single command in flight in command,
 * whose reply parseAnswer gathers from serial events. A busy flag, taken by checkBusy and released
 * by setBusy(false), keeps one public operation at a time.
 */
public class X3DataRouter implements SerialPortEventListener, CommPortOwnershipListener {

	public static final String OWNERSHIP_ID = "com.pelviza.workbench.x3";

	/**
	 * Milliseconds. It is used when a caller passes -1.
	 */
	public static final int DEFAULT_TIMEOUT = 2000;

	public static final String X3_ROOT_PATH = "/WEB/python/";

	public static final String AMPERSAND = "&";
	public static final String AT_SEPARATOR = "+";

	public static final String USBINTERFACE = "&usbinterface=";
	public static final String ENTER = "\r\n";

	/** List of possible commands */
	public static final String AT_COMMAND = "AT";
	public static final String REBOOT_COMMAND = "CFUN=1";
	public static final String SOFTWARE_VERSION_COMMAND = "CGMR";
	public static final String MANUFACTURER_COMMAND = "CGMI";
	public static final String IMEI_COMMAND = "CGSN";
	public static final String PHONE_NUMBER_COMMAND = "CNUM";
	public static final String SIM_CARD_COMMAND = "CIMI";
	/**
	 * This constant already carries the "AT+" prefix, so it fits raw sending. sendATCommand would
	 * add its own prefix.
	 */
	public static final String RSSI_COMMAND = "AT" + AT_SEPARATOR + "CSQ";
	public static final String CREG_COMMAND = "CREG";
	public static final String INFO_COMMAND = "I9";
	public static final String PY2FILE_COMMAND = "AT" + AMPERSAND + "py2file=";
	public static final String GO_PARAM = "go";
	public static final String PAUSE_PARAM = "pause";

	/** XML Tags */
	public static final String PYTHON_TAG_OPEN = "<pyPrint>";
	public static final String PYTHON_TAG_CLOSE = "</pyPrint>";
	public static final String USB_TAG_OPEN = "<usb>";
	public static final String USB_TAG_CLOSE = "</usb>";
	public static final String OUT_OF_SPACE_TAG = "OUT OF SPACE" + ENTER;
	public static final String OK_TAG = "OK" + ENTER;
	public static final String ERROR_TAG = "ERROR" + ENTER;
	/**
	 * Data mode marker: CRLF, the control character with code 6, then CRLF. It is removed from
	 * replies.
	 */
	public static final String DATA_MODE_TAG = "\r\n\6\r\n";
	public static final String RCI_REPLY_HEADER_TAG = "<rci_reply";
	public static final String RCI_REPLY_TAIL_TAG = "</rci_reply>";

	/** Data channels */
	public static final int CHANNEL_CMD = 0;
	public static final int CHANNEL_PYTHON = 1;
	public static final int CHANNEL_USB = 2;

	public static final String WEB_PYTHON_DIR = "/WEB/python/";
	public static final String FW_FILE = "/fw/updatefw.dwl";

	public static final String X3_BUSY_ERROR = "Selected device is currently busy performing another operation. Please wait until it finishes.";

	private String comPort;
	private SerialConnectionParams params;

	private CommPortIdentifier fSerialPortIdentifier;

	private X3Command command;
	private volatile boolean waitingForAnswer = false;
	private boolean busy = false;

	private OutputStream fOutputStream;
	private InputStream fInputStream;
	private String errorMessage = "";

    SerialPort serialPort;
    /**
     * Milliseconds to wait for port ownership in connect.
     */
    private int timeOut = 2000;

    public static final int BUFFER = 1024;
    private byte[] bytes = new byte[2*BUFFER];

    private IX3PortListener pythonListener, usbListener, cmdListener;

    private X3CmdParser x3CmdParser;

	public X3DataRouter(String comPort) {
		this(comPort, COMPortUtils.USB_SERIAL_PARAMS);
	}

	/**
	 * Constructs a X3 Data Router object.
	 *
	 * @param comPort Serial port's name.
	 * @param params Serial port's connection parameters.
	 */
	public X3DataRouter(String comPort, SerialConnectionParams params) {

		Logger.log("**** X3DataRouter (comPort: " + comPort + ", params: " + params + ")");

		this.comPort = comPort;
		this.params = params;

        this.x3CmdParser = new X3CmdParser(this);
    }

	/**
	 * Constructs a X3 Data Router object.
	 *
	 * @param com Serial port's name.
	 * @param baudrate Serial port's baud rate.
	 * @param dataBits Serial port's data bits.
	 * @param stopBits Serial port's stop bits.
	 * @param parity Serial port's parity.
	 */
	public X3DataRouter(String com, int baudrate, int dataBits, int stopBits, int parity) {
		this(com, new SerialConnectionParams(baudrate, dataBits, stopBits, parity));
	}

	/**
	 * Reports the live port settings while open, and the configured ones otherwise.
	 */
	public String getConfiguration() {
		if (serialPort != null)
			return serialPort.getBaudRate() + "," +
					serialPort.getDataBits() + "," +
					serialPort.getStopBits() + "," +
					serialPort.getParity();
		return params.toString();
	}

	/**
	 * Opens the serial connection if it is not open yet and checks that it is alive.
	 *
	 * @return {@code TRUE} if the serial connection is alive, {@code FALSE} otherwise.
	 */
	public boolean connect(boolean internal) {

		Logger.log("**** connect (internal: " + internal + ")");

		// Reset any previous error message.
		resetErrorMessage();

        if (serialPort == null) {

			try {
				try {
					// An unknown port name is registered with COMPortUtils and looked up once
					// more. A second failure reaches the NoSuchPortException handler below.
					this.fSerialPortIdentifier = CommPortIdentifier.getPortIdentifier(comPort);
				} catch (NoSuchPortException e1) {
					COMPortUtils.addPort(comPort);
					this.fSerialPortIdentifier = CommPortIdentifier.getPortIdentifier(comPort);
				}

				fSerialPortIdentifier = CommPortIdentifier.getPortIdentifier(comPort);
				String owner = fSerialPortIdentifier.getCurrentOwner();
				OWNERSHIP_ID.equals(owner);
				// Waits up to timeOut (2000 ms) for the port to become free. If it does not, this
				// fails with PortInUseException.
				serialPort = (SerialPort) fSerialPortIdentifier.open(comPort, timeOut);
				serialPort.setSerialPortParams(params.baudrate, params.dataBits,
						params.stopBits, params.parity);
				serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN |
						SerialPort.FLOWCONTROL_RTSCTS_OUT);
				serialPort.setDTR(true);

				fOutputStream = serialPort.getOutputStream();
				fInputStream = serialPort.getInputStream();
				// The event listener must be added before the notifyOn calls. Only DATA_AVAILABLE
				// is acted on in serialEvent. Output-empty events are not asked for: on ports without
				// a line status register (USB ACM, pseudo-terminals) they stop all data events.
				serialPort.addEventListener(this);
				serialPort.notifyOnDataAvailable(true);
				serialPort.notifyOnBreakInterrupt(true);
				serialPort.notifyOnFramingError(true);
				serialPort.notifyOnCTS(true);
				serialPort.notifyOnDSR(true);
				serialPort.notifyOnOverrunError(true);

				// Registers for ownership requests from other applications, which release the port
				// through onSerialOwnershipRequested.
				fSerialPortIdentifier.addPortOwnershipListener(this);
				
				if (!x3CmdParser.isConnected())
                    x3CmdParser.connect();

			} catch (gnu.io.PortInUseException e) {
				errorMessage = "Port " + comPort + " already in use. ";

				if (e.getMessage() != null)
					errorMessage += e.getMessage();
				Logger.logException(e);
				return false;
			} catch (NoSuchPortException e) {
				errorMessage = "Port " + comPort + " does not exist > Device may be disconnected from serial port or" +
						" it is currently unavailable.\n";

				if (e.getMessage() != null)
					errorMessage += e.getMessage();
				Logger.logException(e);
				return false;
			} catch (UnsupportedCommOperationException e) {
				serialPort.close();
				serialPort = null;
				errorMessage = "Could not configure serial port " + comPort + ". ";

				if (e.getMessage() != null)
					errorMessage += e.getMessage();
				Logger.logException(e);
				return false;
			} catch (IOException e) {
				serialPort.close();
				errorMessage = "Could not retrieve streams from serial port " + comPort + ". ";

				if (e.getMessage() != null)
					errorMessage += e.getMessage();
				Logger.logException(e);
				return false;
			} catch (TooManyListenersException e) {
				serialPort.close();
				errorMessage = "Could not add port event listener to " + comPort + ". ";

				if (e.getMessage() != null)
					errorMessage += e.getMessage();
				Logger.logException(e);
				return false;
			} catch (Exception e) {
				Logger.logException(e);
				return false;				
			}

		}

		// Check if serial connection is alive.
		return isConnected(internal);
	}

	/**
	 * Disconnects the current serial port.
	 */
	public void disconnect() {

		Logger.log("**** disconnect ()");

        try {

			// Listeners are notified before their fields are cleared, because DisconnectNotifier
			// reads those fields.
			getDisconnectNotifier().notify(true);

			this.cmdListener = null;
			this.pythonListener = null;
			this.usbListener = null;

			if(fSerialPortIdentifier != null){
				try{
					fSerialPortIdentifier.removePortOwnershipListener(this);
				} catch (Exception e) {
					Logger.logException(e);
				}
			}
			if (serialPort != null) {
				serialPort.removeEventListener();
				try {
					serialPort.close();
				} catch (Exception e) { }
			}

            x3CmdParser.disconnect();

			serialPort = null;
			fOutputStream = null;
			fInputStream = null;

		} catch (Exception e) {
			Logger.logException(e);
			e.printStackTrace();
		}
	}

	public void disconnectIfPossible(){
        // The port stays open while any channel listener is subscribed. Otherwise each command
        // sent with disconnectAfter closes it, and the next write reopens it.
        if (!isUSBSubscribed() && !isPythonSubscribed() && !isCMDSubscribed())
			disconnect();
	}

	/**
	 * Verifies if there is an open connection with the serial port.
	 *
	 * @return {@code TRUE} if there is an open connection with the serial port, {@code FALSE} otherwise.
	 */
	public boolean isConnected(boolean internal) {

		Logger.log("**** isConnected (internal: " + internal + ")");

		if (serialPort == null)
			return false;

		if(!internal && isBusy()) {
			errorMessage = X3_BUSY_ERROR;
			return false;
		}

		// The probe below must not be refused by the busy check it has just passed, so it always
		// runs as internal.
		internal = true;

		// Save last command.
		X3Command lastCommand = command;
		boolean lastWaiting = waitingForAnswer;

		// Verify connection with the device using the AT bridge.
		boolean connected = sendDummyCommand(internal);

		// Restore previous command.
		command = lastCommand;
		waitingForAnswer = lastWaiting;

		return connected;
	}

	public OutputStream getOutputStream() {
		return fOutputStream;
	}

	public InputStream getInputStream() {
		return fInputStream;
	}

	public String getPort() {
		return comPort;
	}

	/**
	 * Writes the given data to the serial port.
	 *
	 * @param data byte array with the data to write.
	 *
	 * @return {@code TRUE} if the data was successfully written to the serial port, {@code FALSE} otherwise.
	 */
	private boolean writeData(byte[] data) {

		// Reset error.
		resetErrorMessage();

		// Check if serial connection is alive.
		boolean result = true;
		// With the port closed, writing reopens it via connect(true). That sends an "AT" probe,
		// whose command swap isConnected undoes.
		if (serialPort == null)
			result = connect(true);

		if (result) {
			try {
				fOutputStream.write(data);

				String command = new String(data);

				// The device restarts on the reboot command, so the port is closed right after the
				// write and no reply is awaited.
				if (command.contains(REBOOT_COMMAND) && command.equals(this.command.getCommand()))
					disconnect();

				return true;

			} catch (IOException e) {
				errorMessage = "Could not write data to serial port. " + e.getMessage();
				Logger.logException(e);
				return false;
			} catch (Exception e) {
				Logger.logException(e);
				return false;
			}
		} else {
			errorMessage = "Could not write data to serial port. " + errorMessage;
			return false;
		}
	}

	/**
	 * Sends the given AT command with the given parameter through the given USB interface.
	 *
	 */
	private boolean sendATCommand(String atCommand, String params, int USBinterface, int timeout, boolean disconnectAfter) {

		Logger.log("**** sendATCommand"
				+ " (atCommand: " + atCommand
				+ ", params: " + params
				+ ", USBinterface: " + USBinterface + ", timeout: " + timeout
				+ ", disconnectAfter: " + disconnectAfter + ")");

		// Check if we need to add quotes.
		String commandToSend = "";
		// Numeric parameters go unquoted and others quoted. Values outside int range count as
		// non-numeric, so they are quoted. Examples: (null, "1234", 17) gives
		// "AT&usbinterface=17,1234\r\n". (null, "/WEB/python/a.py", 9) gives
		// "AT&usbinterface=9,\"/WEB/python/a.py\"\r\n". ("CFUN=1", null, -1) gives
		// "AT+CFUN=1\r\n". (null, null, -1) gives "AT\r\n".
		if(params != null && isNumeric(params))
			commandToSend = "," + params + commandToSend;
		else if(params != null)
			commandToSend = ",\"" + params + "\"" + commandToSend;

		// Check if we are adding extra AT commands.
		String atString = "AT";

		if (atCommand != null)
			atString += AT_SEPARATOR + atCommand + commandToSend;

		// A USBinterface of -1 means no &usbinterface= part.
		if(USBinterface != -1)
			commandToSend = atString + USBINTERFACE + String.valueOf(USBinterface) + commandToSend;
		else
			commandToSend = atString + commandToSend;

		// Add ENTER at the end.
		commandToSend += ENTER;

		// Each call replaces the single command in flight, so its reply overwrites the previous
		// one.
		command = new X3Command(commandToSend, timeout);

		return sendCommand(disconnectAfter);
	}

	/**
	 * Sends the given command.
	 *
	 * @param disconnectAfter {@code True} disables the serial port after being used. {@code False} keeps the port open, without disconnecting it.
	 *
	 * @return {@code TRUE} if the command was successfully sent and executed, {@code FALSE} otherwise.
	 */
	private boolean sendCommand(boolean disconnectAfter){
		// The answer must start empty because parseAnswer appends every received chunk to it and
		// strips and tests the accumulated text.
		command.setAnswer("");

		// Four kinds of command are written without waiting for a reply: the reboot, anything
		// containing AT&usbinterface=22 or AT&usbinterface=110, and exactly "AT&usbinterface=5"
		// followed by ENTER. For these, sendCommand returns true as soon as the write succeeds.
		// For every other command the flag is cleared only by parseAnswer, on the serial event
		// thread, when it sees OK or ERROR.
		waitingForAnswer = !command.getCommand().contains(REBOOT_COMMAND) &&
				!command.getCommand().contains(AT_COMMAND + USBINTERFACE + 22) &&
				!command.getCommand().equals(AT_COMMAND + USBINTERFACE + 5 + ENTER) &&
				!command.getCommand().contains(AT_COMMAND + USBINTERFACE + 110);
		// parseAnswer clears the flag, so whether this command is waited for is kept here.
		boolean waited = waitingForAnswer;

		// By default the status is set to false until it is received the
		// corresponded response
		command.setStatus(false);

		if (!writeData(command.getCommand().getBytes())){
			disconnectIfPossible();
			return false;
		}

		long endTime = new Date().getTime() + command.getTimeout();

		// Polls every 100 ms until parseAnswer clears the flag or the deadline passes. A timeout
		// of zero or less skips the wait entirely. A waited command then reports the status just
		// set to false, unless a reply was already parsed.
		while (waitingForAnswer && command.getTimeout() > 0) {
			if (new Date().getTime() > endTime) {
				errorMessage = "Timeout while executing command " + command.getCommand();
				disconnectIfPossible();
				return false;
			}
			try {
				// Wait 100ms before checking again.
				Thread.sleep(100);
			} catch (InterruptedException e) {}
		}
		if (disconnectAfter)
			disconnectIfPossible();

		// Commands sent without waiting count as successful once written. Waited ones report what
		// parseAnswer found: true only after OK.
		if (waited)
			return command.getStatus();
		else
			return true;
	}

	/**
	 * Sends the given AT command with the given parameter through the given USB interface.
	 *
	 */
	private boolean sendATCommand(String atCommand, String params, int USBinterface, boolean disconnectAfter) {
		return sendATCommand(atCommand, params, USBinterface, DEFAULT_TIMEOUT, disconnectAfter);
	}

	public String sendRAWATCommand(String atCommand, boolean disconnectAfter){

		// Check if X3 is busy.
		if(checkBusy())
			return null;

		String commandToSend = atCommand + ENTER;

		command = new X3Command(commandToSend, 5000);

		// Send command to serial port.
		boolean ok = sendCommand(disconnectAfter);

		if (!ok) {
			setBusy(false);
			return null;
		} else {
			if (command.getanswer() != null && command.getanswer().trim().length() != 0) {
				// Returns the text between the first ':' and the first ',' (or the end, when no ','
				// follows). "+CSQ: 17,99" gives "17". The answer is read before setBusy(false)
				// replaces command.
				int comma = command.getanswer().indexOf(",");
				if (comma <= command.getanswer().indexOf(":"))
					comma = command.getanswer().length();
				String parsedAnswer = (command.getanswer().substring(command.getanswer().indexOf(":") + 1, comma)).trim();
				setBusy(false);
				return parsedAnswer;
			} else {
				setBusy(false);
				return null;
			}
		}

	}

	public String sendRCIATCommand(String params, int timeout, boolean disconnectAfter){

		System.out.println("sending: " + params);

		// Check if X3 is busy.
		if(checkBusy())
			return null;

		// Send command to serial port.
		boolean ok = sendATCommand(null, params, 20, timeout, disconnectAfter);

		if(!ok){
			setBusy(false);
			return null;
		}
		else{

			String answer = command.getanswer();
			System.out.println("answer: " + answer);

			setBusy(false);
			return answer;
		}
	}

	public String sendRCIATCommand(String params, boolean disconnectAfter){
		return sendRCIATCommand(params, 10000, disconnectAfter);
	}

	/**
	 * Reboots the X3 device.
	 *
	 * @param timeout Time in seconds.
	 *
	 * @return {@code TRUE} if the device was rebooted successfully, {@code FALSE} otherwise.
	 */
	public boolean reboot(int timeout) {

		Logger.log("**** reboot (timeout: " + timeout + ")");

		// Convert timeout to milliseconds.
		if(timeout == -1)
			timeout = DEFAULT_TIMEOUT;
		else
			timeout = timeout * 1000;

		// Check if X3 is busy.
		if(checkBusy())
			return false;

		// Send reboot command.
		boolean responseOK = sendATCommand(REBOOT_COMMAND, null, -1, timeout, false);

		setBusy(false);
		return responseOK;
	}

	public boolean setFactoryDefaults(int timeout){

		Logger.log("**** setFactoryDefaults (timeout: " + timeout + ")");

		// Check if X3 is busy.
		if(checkBusy())
			return false;

		// Send the command
		if(!sendSetFactoryDefaults(timeout)){
			setBusy(false);
			errorMessage = "Error reseting to Factory Defaults > " + errorMessage;
			return false;
		}

		// Parse the RCI answer.
		RCIResponseParser parser = parseRCIAnswer(extractRCIReply(command.getanswer()));
		if(parser == null){
			errorMessage = "Error reseting to Factory Defaults > " + errorMessage;
			return false;
		}

		// Analyze the answer.
		int status = parser.getStatus();
		// An RCI status of 0 is the only success.
		if(status == 0)
			return true;
		else{
			errorMessage = "Error reseting to Factory Defaults > " + parser.getError();
			return false;
		}

	}

	public boolean sendFile(File file, int timeout) {

		Logger.log("**** sendFile (file: " + file.getAbsolutePath() + ", timeout: " + timeout + ")");

		return sendFile(file, false, timeout);
	}

	public boolean sendFile(File file, String destinationPath, int timeout) {

		Logger.log("**** sendFile (file: " + file.getAbsolutePath() + ", path: " + destinationPath + ", timeout: " + timeout + ")");

		return sendFile(file, destinationPath, false, timeout);
	}

	/**
	 * Upload the given file.
	 *
	 * @param file The file to upload.
	 *
	 * @return {@code TRUE} if the file was uploaded successfully, {@code FALSE} otherwise.
	 */
	private boolean sendFile(File file, boolean internal, int timeout) {

		Logger.log("**** sendFile (file: " + file.getAbsolutePath() + ", internal: " + internal + ", timeout: " + timeout + ")");

		// Choose the destination path according to the file type.
		String destinationPath = "";
		// Destination by extension: .dwl or .bin replace FW_FILE, .ebl goes to /WEB/mesh/, and
		// anything else goes to X3_ROOT_PATH.
		if (file.getName().endsWith(".dwl") || file.getName().endsWith(".bin"))
			destinationPath = FW_FILE;
		else if(file.getName().endsWith(".ebl"))
			destinationPath = "/WEB/mesh/" + file.getName();
		else // else is a .py file
			destinationPath = X3_ROOT_PATH + file.getName();

		return sendFile(file, destinationPath, internal, timeout);
	}

	private boolean sendFile(File file, String destinationPath, boolean internal, int timeout) {

		Logger.log("**** sendFile (file: " + file.getAbsolutePath() + " path: " + destinationPath + ", internal: " + internal + ", timeout: " + timeout + ")");

		// Without a path the destination is chosen from the file type.
		if(destinationPath == null)
			return sendFile(file, internal, timeout);

		// The internal flag lets uploadFirmware, which already holds busy, reuse this upload
		// without failing the busy check.
		if(!internal && checkBusy())
			return false;

		resetErrorMessage();

		//Check if the local file exists
		if(!file.exists()){
			setBusy(false);
			errorMessage = "Error uploading file " + file.getName() + " > File does not exist.";
			return false;
		}

		// Get the uploaded file size from the input
		long uploadedFileSize = file.length();

		// Step 1. Set the file size to be received
		boolean sizeSuccess = sendATCommand(null, String.valueOf(uploadedFileSize), 17, false);
		if (sizeSuccess) {

			// Step 2. Send the file size through USB interface 3
			boolean sizeLimitSuccess = sendATCommand(null, String.valueOf(uploadedFileSize), 3, 5000, false);
			if (sizeLimitSuccess) {

				// Step 3. Create the file corresponding to the destination path
				boolean createSuccess = sendATCommand(null, destinationPath, 9, 60000, false);
				if(createSuccess) {

					// Step 4. Switch to USB interface 5 and wait before sending the data
					sendATCommand(null, null, 5, 4000, false);
					try {
						Thread.sleep(4000);
					} catch (InterruptedException e) {}
				} else {
					setBusy(false);
					errorMessage = "Error uploading file " + file.getName() + " > " + errorMessage;
					return false;
				}
			} else {
				setBusy(false);
				errorMessage = "Error uploading file " + file.getName() + " > " + errorMessage;
				return false;
			}
		} else {
			setBusy(false);
			errorMessage = "Error uploading file " + file.getName() + " > " + errorMessage;
			return false;
		}

		// Step 5. Send the bytes of the file
		long parsedFileSize = 0;
		byte[] fileBytes;
		int numberOfBytes = 0;
		while (parsedFileSize < uploadedFileSize){
			// The file is sent in blocks of BUFFER bytes. A last block whose size is a
			// multiple of 64 is sent one byte short; that byte goes in an extra block.
			if (uploadedFileSize - parsedFileSize >= BUFFER)
				numberOfBytes = BUFFER;
			else
				numberOfBytes = (int) (uploadedFileSize - parsedFileSize);
			if (numberOfBytes < BUFFER && numberOfBytes % 64 == 0)
				numberOfBytes -= 1;
			fileBytes = readBytes(file, numberOfBytes, (int)parsedFileSize);
			if(fileBytes == null){
				setBusy(false);
				errorMessage = "Error uploading file " + file.getName() + " > " + errorMessage;
				return false;
			}
			else{
				if(!writeData(fileBytes)){
					setBusy(false);
					errorMessage = "Error uploading file " + file.getName() + " > " + errorMessage;
					return false;
				}
			}

			// The offset advances by the planned size. readBytes returns a shorter array only when
			// the file is shorter than file.length() reported.
			parsedFileSize += numberOfBytes;

			try {
				// A 50 ms pause follows each block, so a 10240-byte file takes at least 500 ms of
				// pauses.
				Thread.sleep(50);
			} catch (InterruptedException e) { }

		}

		// Check the transfer succeed
		try {
			// 150 checks of 200 ms each give up to 30 s. The status watched belongs to the last
			// command sent, the unwaited AT&usbinterface=5, and becomes true only when the device
			// answers OK after the data.
			int totalTries = 3000 / 20;
			while (!command.getStatus() && totalTries > 0) {
				Thread.sleep(200);
				totalTries--;
			}
			if (!command.getStatus()) {
				errorMessage = "Error uploading file " + file.getName() + " > '" + command.getCommand() + "' did not end or ended with errors > " + errorMessage;
				setBusy(false);
				return false;
			}
		} catch (InterruptedException e) {
			setBusy(false);
			Logger.logException(e);
		}

		// Calculate the timeout according to the file size and compare it with the default configured timeout.
		int timeOut = (int)(file.length() / 10000 + 2);
		if(timeOut > timeout)
			timeout = timeOut;

		// Check if the uploaded and local files match.
		boolean md5Success = sendATCommand(null, String.valueOf(uploadedFileSize), 18, timeout * 1000, true);
		if (md5Success) {
			String md5Answer = getMD5Sum(destinationPath, 20);

			// Check that the file has been sent successfully
			if (md5Answer == null) {
				setBusy(false);
				errorMessage = "Error uploading file " + file.toString() + " > " + errorMessage;
				return false;
			}
			else {
				String remoteMD5Sum = md5Answer.trim();
				String localMD5Sum = MD5Utils.getMd5Sum(file).trim();

				if(!MD5Utils.areMD5ChainsEqual(remoteMD5Sum, localMD5Sum)){
					setBusy(false);
					errorMessage = "Error uploading file " + file.getName() + " > Uploaded file "
					+ destinationPath + " and local file " + file.toString() + " do not match > " + errorMessage;
					return false;
				}
				else{
					setBusy(false);
					return true;
				}
			}
		} else {
			setBusy(false);
			errorMessage = "Error uploading file " + file.getName() + " > " + errorMessage;
			return false;
		}
	}

	/**
	 * Sends the Software Version command
	 *
	 * @return {@code TRUE} if the command was successfully sent, {@code FALSE} otherwise
	 */
	public boolean sendSoftwareVersionCommand() {

		Logger.log("**** sendSoftwareVersionCommand ()");

		// Check if X3 is busy.
		if(checkBusy())
			return false;

		//Send software version command
		boolean responseOK = sendATCommand(SOFTWARE_VERSION_COMMAND, null, -1, true);

		setBusy(false);
		return responseOK;
	}

	/**
	 * Sends the given list files command
	 *
	 * @param folder - The folder to list the files.
	 * @param timeout - The timeout of the command in seconds.
	 *
	 * @return {@code TRUE} if the command was successfully written to the serial port, {@code FALSE} otherwise.
	 */
	private boolean sendListFilesCommand(String folder, int timeout) {

		Logger.log("**** sendListFilesCommand (folder: " + folder + ", timeout: " + timeout + ")");

		// Convert timeout to milliseconds.
		if(timeout == -1)
			timeout = DEFAULT_TIMEOUT;
		else
			timeout = timeout * 1000;

		return sendATCommand(null, RCIUtils.generateListFilesRequest(folder, false), 20, timeout, true);
	}

	/**
	 * Sends the given get device settings
	 *
	 * @param timeout - The timeout of the command in seconds.
	 *
	 * @return {@code TRUE} if the command was successfully written to the serial port, {@code FALSE} otherwise.
	 */
	private boolean sendSettingsCommand(int timeout) {

		Logger.log("**** sendSettingsCommand (timeout: " + timeout + ")");

		// Convert timeout to milliseconds.
		if(timeout == -1)
			timeout = DEFAULT_TIMEOUT;
		else
			timeout = timeout * 1000;

		return sendATCommand(null, RCIUtils.generateGetSettingsRequest(false), 20, timeout, true);
	}

	/**
	 * Sends the given get device state
	 *
	 * @param timeout - The timeout of the command in seconds.
	 *
	 * @return {@code TRUE} if the command was successfully written to the serial port, {@code FALSE} otherwise.
	 */
	private boolean sendStateCommand(int timeout) {

		Logger.log("**** sendStateCommand (timeout: " + timeout + ")");

		// Convert timeout to milliseconds.
		if(timeout == -1)
			timeout = DEFAULT_TIMEOUT;
		else
			timeout = timeout * 1000;

		return sendATCommand(null, RCIUtils.generateGetStateRequest(false), 20, timeout, true);
	}

	/**
	 * Sends the given raw RCI AT command.
	 *
	 * @param request XML String containing the RCI command.
	 * @param timeout Number of seconds to wait before stop waiting for an answer.
	 *
	 * @return {@code TRUE} if the command was successfully sent, {@code FALSE} otherwise.
	 */
	private boolean sendRCICommand(String request, int timeout) {

		// Convert timeout to milliseconds.
		if(timeout == -1)
			timeout = 15000;
		else
			timeout = timeout * 1000;

		// The request travels as one quoted AT parameter ended by ENTER, so line breaks and tabs
		// are removed to keep it on one command line. A timeout of -1 means 15 s here.
		request = "<rci_request version=\"1.1\">" + request.replace("\n", "").replace("\t", "") + "</rci_request>";

		return sendATCommand(null, request, 20, timeout, true);
	}

	/**
	 * Sends the given dummy command to check the device's communication.
	 *
	 * @return {@code TRUE} if the command was successfully sent, {@code FALSE} otherwise.
	 */
	public boolean sendDummyCommand(boolean internal) {

		Logger.log("**** sendDummyCommand (internal: " + internal + ")");

		if(!internal && checkBusy())
			return false;

		// Send a bare AT command without USB interface.
		boolean responseOK = sendATCommand(null, null, -1, false);

		if(!internal)
			setBusy(false);

		return responseOK;
	}

	/**
	 * Sends the given device_info command.
	 *
	 * @param timeout Time in milliseconds to wait for the answer. If -1, a default time-out will be used.
	 *
	 * @return The device type or null if it could not be retrieved.
	 */
	public String sendDeviceInfoCommand(int timeout){

		Logger.log("**** sendDeviceInfoCommand (timeout: " + timeout + ")");

		// Apply the default timeout.
		if(timeout == -1)
			timeout = DEFAULT_TIMEOUT;

		//Check if X3 is busy.
		if(checkBusy())
			return null;

		//Send command.
		boolean ok = sendATCommand(null, RCIUtils.generateGetDeviceInfoRequest(false), 20, timeout, true);
		if(!ok){
			setBusy(false);
			errorMessage = "Error reading Device information > " + errorMessage;
			return null;
		}
		else{
			// Process response message
			RCIResponseParser parser = parseRCIAnswer(extractRCIReply(command.getanswer()));

			// parseRCIAnswer has already released busy on both its outcomes.
			if(parser == null){
				errorMessage = "Error reading Device information > " + errorMessage;
			}
			else {
				String deviceType = null;
				// Obtain the parsed response.
				Hashtable<String, AbstractRCICommandGroup> groups = parser.getGroups();
				if(groups != null && groups.containsKey("device_info")){
					deviceType = groups.get("device_info").getCommand("product").getValue();
				}
				return deviceType;
			}
		}
		return null;
	}

	/**
	 * Gets the type of the current device connected.
	 * 
	 * @return The type of the device or null if it was not possible to retrieve it correctly.
	 */
	public String getDeviceType(int timeout){

		Logger.log("**** getDeviceType (timeout: " + timeout + ")");

		// Convert timeout to milliseconds.
		if(timeout == -1)
			timeout = DEFAULT_TIMEOUT;
		else
			timeout = timeout * 1000;

		return sendDeviceInfoCommand(timeout);
	}

	public String sendATI9Command(int timeout) {
		// Check if X3 is busy.
		if(checkBusy())
			return null;

		if (timeout == -1)
			timeout = DEFAULT_TIMEOUT;

		String commandToSend = "ATI9" + ENTER;
		command = new X3Command(commandToSend, timeout);

		// Send the command.
		boolean ok = sendCommand(false);

		if (!ok) {
			setBusy(false);
			errorMessage = "Error reading Device information (ATI9) > " + errorMessage;
			return null;
		}

		String answer = getCommandAnswer();
		setBusy(false);
		return answer;
	}

    public String getATI9DeviceType() {

        String answer = sendATI9Command(DEFAULT_TIMEOUT);
        if (answer == null || answer.length() == 0)
            return answer;

        int oatIndex = answer.indexOf("\"OAT\"");
        if (oatIndex == -1)
            return "";
        String oatString = answer.substring(oatIndex);

        // Takes the third comma-separated field after "OAT" and strips surrounding quotes. From
        // "\"OAT\",\"a\",\"b\",..." the result is "b". The result is "" when "OAT" is missing or
        // has fewer than three fields, and null or "" when there is no answer at all.
        String[] splits = oatString.split(",");
        // Fewer than three fields give an empty type.
        String deviceType = splits.length > 2 ? splits[2] : "";

        if (deviceType.startsWith("\""))
            deviceType = deviceType.substring(1);
        if (deviceType.endsWith("\""))
            deviceType = deviceType.substring(0, deviceType.length()-1);

        return deviceType;
    }

	public boolean sendExecuteScriptCommand(String scriptName, int timeout){

		Logger.log("**** sendExecuteScriptCommand (scriptName: " + scriptName + ", timeout: " + timeout + ")");

		// Convert timeout to milliseconds.
		if(timeout == -1)
			timeout = DEFAULT_TIMEOUT;
		else
			timeout = timeout * 1000;

		// Check if X3 is busy.
		if(checkBusy())
			return false;

		// Create the command.
		String commandToSend = PY2FILE_COMMAND + "\"" + scriptName + "\"" + ENTER;
		command = new X3Command(commandToSend);
		command.setTimeout(timeout);

		// Send the command.
		boolean responseOK = sendCommand(true);
		setBusy(false);
		if(!responseOK){
			errorMessage = "Error executing Python script '" + scriptName + "' > " + errorMessage;
		}
		return responseOK;
	}

	/**
	 * Sends the delete command to the device.
	 * 
	 * @param fileName Name of the file to delete.
	 * @param timeout Time in seconds to wait for the answer.
	 * 
	 * @return {@code TRUE} if the file was deleted successfully, {@code FALSE} otherwise.
	 */
	public boolean sendDeleteFileCommand(String fileName, int timeout){

		return sendDeleteFileCommand(fileName, X3_ROOT_PATH, timeout);
	}

	/**
	 * Sends the delete command to the device.
	 * 
	 * @param fileName Name of the file to delete.
	 * @param path Full remote file path.
	 * @param timeout Time in seconds to wait for the answer.
	 * 
	 * @return {@code TRUE} if the file was deleted successfully, {@code FALSE} otherwise.
	 */
	public boolean sendDeleteFileCommand(String fileName, String path, int timeout){

		Logger.log("**** sendDeleteFileCommand (fileName: " + fileName + ", path: " + path + ", timeout: " + timeout + ")");

		// Convert timeout to milliseconds.
		if(timeout == -1)
			timeout = DEFAULT_TIMEOUT;
		else
			timeout = timeout * 1000;

		// Format the complete file path.
		if(fileName.startsWith("/"))
			fileName = fileName.substring(1);
		if(path.endsWith("/"))
			fileName = path + fileName;
		else
			fileName = path + "/" + fileName;

		// Check if X3 is busy.
		if(checkBusy())
			return false;

		boolean isOK = sendATCommand(null, RCIUtils.generateRemoveFileRequest(fileName, false), 20, timeout, true);
		if(!isOK){
			setBusy(false);
			errorMessage = "Error deleting file '" + fileName + "' > " + errorMessage;
			return false;
		}
		else{
			RCIResponseParser parser = parseRCIAnswer(extractRCIReply(command.getanswer()));

			if(parser == null){
				errorMessage = "Error deleting file '" + fileName + "' > " + errorMessage;
				return false;
			}
			return true;
		}
	}

	/**
	 * Sends the download command to the device.
	 * 
	 * @param fileName Remote file name.
	 * @param path Remote file path.
	 * @param timeout Time in seconds to wait for the answer.
	 * 
	 * @return True if the file was downloaded successfully, false otherwise.
	 */
	private boolean sendDownloadFileCommand(String fileName, String path, int timeout){

		Logger.log("**** sendDownloadFileCommand (fileName: " + fileName + ", path: " + path + ", timeout: " + timeout + ")");

		// Convert timeout to milliseconds.
		if(timeout == -1)
			timeout = DEFAULT_TIMEOUT;
		else
			timeout = timeout * 1000;

		// Switch to USB interface 22, 10 seconds timeout.
		sendATCommand(null, null, 22, 10000, false);

		// Give the device 1 second before the download request.
		try {
			Thread.sleep(1 * 1000);
		} catch (InterruptedException e) {
			Logger.logException(e);
			e.printStackTrace();
		}

		// Prepend the path to the file name.
		fileName = path + fileName;

		// Send download command.
		return sendATCommand(null, RCIUtils.generateGetFileRequest(fileName, false), -1, timeout, true);
	}

	public boolean getFile(String fileName, File destFile) {
		return getFile(fileName, X3_ROOT_PATH, destFile, 50);
	}
	/**
	 * Gets the file with the name <code>filename</code> in the system.
	 * 
	 * @param fileName Name of the file to get from the system.
	 * @param directory Remote directory of the file.
	 * @param destFile Local destination file.
	 * @param timeout Time in seconds to wait for the answer.
	 * 
	 * @return True if the file was downloaded successfully, false otherwise.
	 */
	public boolean getFile(String fileName, String directory, File destFile, int timeout) {

		Logger.log("**** getFile (fileName: " + fileName + ", directory: " + directory + ", destFile: " + destFile + ")");

		// Check if X3 is busy.
		if(checkBusy())
			return false;

		// Reset error.
		resetErrorMessage();

		// Format the paths.
		if (!directory.endsWith("/"))	
			directory += "/";

		boolean downloadOK = sendDownloadFileCommand(fileName, directory, timeout);
		if(!downloadOK){
			setBusy(false);
			errorMessage = "Error downloading file '" + directory + fileName + "' > " + errorMessage;
			return false;
		}

		// Parse the response message.
		RCIResponseParser parser = parseRCIAnswer(extractRCIReply(command.getanswer()));
		if(parser == null){
			errorMessage = "Error downloading file '" + directory + fileName + "' > " + errorMessage;
			return false;
		}

		// Get the downloaded file content.
		if(!createFileFromByteArray(destFile, (byte[])parser.getResult())){
			setBusy(false);
			errorMessage = "Error downloading file '" + directory + fileName + "' > " + errorMessage;
			return false;
		}

		// Compare the downloaded and remote file.
		String remoteMD5Sum = getMD5Sum(directory + fileName, 20);
		String localMD5Sum;

		if (remoteMD5Sum == null) {
			setBusy(false);
			errorMessage = "Error downloading file '" + directory + fileName + "' > " + errorMessage;
			return false;
		} else {
			remoteMD5Sum = remoteMD5Sum.trim();
			// Only the first line of the remote answer is compared with the local sum.
			if (remoteMD5Sum.contains(ENTER))
				remoteMD5Sum = remoteMD5Sum.substring(0, remoteMD5Sum.indexOf(ENTER));
			localMD5Sum = MD5Utils.getMd5Sum(destFile).trim();
			if(!MD5Utils.areMD5ChainsEqual(remoteMD5Sum.trim(), localMD5Sum)){
				setBusy(false);
				errorMessage = "Error downloading file '" + directory + fileName + "' > Downloaded file " + destFile.toString()
						+ " and remote file " + directory + fileName + " do not match.";
				return false;
			} else{
				setBusy(false);
				return true;
			}
		}
	}

	/**
	 * Retrieves the channel information from the gateway or device physically connected.
	 * 
	 * @param timeout Maximum delay to wait for response (in seconds).
	 * 
	 * @return HashMap<String, DiaDevice> Parsed response.
	 */
	public HashMap<String, DiaDevice> getChannelInformation(String target, int timeout){

		Logger.log("**** getChannelInformation (target: " + target + ", timeout: " + timeout + ")");

		//Check if X3 is busy.
		if(checkBusy())
			return null;

		// Send the command
		if(!sendChannelInfoCommand(target, timeout)){
			setBusy(false);
			errorMessage = "Error reading Dia Channel Dump > " + errorMessage;
			return null;
		}

		// Process response message
		RCIResponseParser parser = parseRCIAnswer(extractRCIReply(command.getanswer()));
		if(parser == null){
			errorMessage = "Error reading Dia Channel Dump > " + errorMessage;
			return null;
		}
		else
			return (HashMap<String, DiaDevice>) parser.getResult();
	}

	/**
	 * Retrieves the file list for the given device.
	 * 
	 * @param folder The folder to list the file..
	 * @param timeout Time in seconds to wait for the answer. If -1, a default time-out will be used.
	 * 
	 * @return A HashMap with the response or null if the method did not catch a response.
	 */
	public HashMap<String, Object> getFileList(String folder, int timeout){

		Logger.log("**** getFileList (folder: " + folder + ", timeout: " + timeout + ")");

		// Check if X3 is busy.
		if(checkBusy())
			return null;

		//Send command
		if(!sendListFilesCommand(folder, timeout)){
			setBusy(false);
			errorMessage = "Error retrieving device ' " + folder + "' file list from > " + errorMessage;
			return null;
		}

		// Process response message
		RCIResponseParser parser = parseRCIAnswer(extractRCIReply(command.getanswer()));

		if(parser == null){
			errorMessage = "Error retrieving device '" + folder + "' file list from > " + errorMessage;
			return null;
		}
		else
			return (HashMap<String, Object>) parser.getResult();
	}

	/**
	 * Discovers the XBee devices.
	 * 
	 * @param start - The device to start the discover
	 * @param size - The size of the array
	 * @param option - The discover option
	 * 
	 * @param timeout Time in seconds to wait for the answer. If -1, a default time-out will be used.
	 * 
	 * @return An arrayList with the response or null if the method did not catch a response.
	 */
	public ArrayList<MeshElement> getXBeeDevices(String start, String size, String option, int timeout){

		Logger.log("**** getXBeeDevices (start: " + start + ", size: " + size + ", option: " + option + ", timeout: " + timeout + ")");

		// Check if X3 is busy.
		if(checkBusy())
			return null;

		//Send command
		if(!sendDiscoverXBeeDevicesCommand(start, size, option, timeout)){
			setBusy(false);
			errorMessage = "Error discovering XBee Devices > " + errorMessage;
			return null;
		}

		// Process response message
		RCIResponseParser parser = parseRCIAnswer(extractRCIReply(command.getanswer()));

		if(parser == null){
			errorMessage = "Error discovering XBee Devices > " + errorMessage;
			return null;
		}
		else
			return (ArrayList<MeshElement>) parser.getResult();
	}

	/**
	 * Retrieves the entire device settings as a String.
	 * 
	 * @param timeout Time in seconds to wait for the answer. If -1, a default time-out will be used.
	 * 
	 * @return A String with the device settings or null if the method did not catch a response.
	 */
	public String getDeviceSettingsString(int timeout){

		Logger.log("**** getDeviceSettingsString (timeout: " + timeout + ")");

		// Check if X3 is busy.
		if(checkBusy())
			return null;

		// Send command.
		if(!sendSettingsCommand(timeout)){
			setBusy(false);
			errorMessage = "Error reading device settings > " + errorMessage;
			return null;
		}

		// Return response message.
		String answer = extractRCIReply(command.getanswer());
		if(answer == null)
			errorMessage = "Error reading device settings > " + errorMessage;

		setBusy(false);
		return answer;
	}

	/**
	 * Retrieves the entire device settings.
	 * 
	 * @param timeout Time in seconds to wait for the answer. If -1, a default time-out will be used.
	 * 
	 * @return A Hashtable with the device settings or null if the method did not catch a response.
	 */
	public Hashtable<String, AbstractRCICommandGroup> getDeviceSettings(int timeout){

		Logger.log("**** getDeviceSettings (timeout: " + timeout + ")");

		// Obtain the device settings as String.
		String rciAnswer = getDeviceSettingsString(timeout);
		// getDeviceSettingsString has already released busy. The second release in parseRCIAnswer
		// does nothing.
		if(rciAnswer == null)
			return null;

		//Process response message:
		RCIResponseParser parser = parseRCIAnswer(rciAnswer);
		// Control any parsing error:
		if (parser == null){
			errorMessage = "Error reading device settings > " + errorMessage;
			return null;
		}
		// Obtain the parsed response.
		else
			return parser.getGroups();
	}

	/**
	 * Retrieves the device information.
	 * 
	 * @param timeout Time in seconds to wait for the answer. If -1, a default time-out will be used.
	 * 
	 * @return A Hashtable with the device information or null if the method did not catch a response.
	 */
	public Hashtable<String, AbstractRCICommandGroup> getDeviceInfoRequest(int timeout){

		Logger.log("**** getDeviceInfoRequest (timeout: " + timeout + ")");

		// Check if X3 is busy.
		if(checkBusy())
			return null;

		// Send command.
		if(!sendGetDeviceInfoRequest(timeout)){
			setBusy(false);
			errorMessage = "Error reading device info > " + errorMessage;
			return null;
		}

		// Process response message
		RCIResponseParser parser = parseRCIAnswer(extractRCIReply(command.getanswer()));
		// Control any parsing error:
		if (parser == null){
			errorMessage = "Error reading device info > " + errorMessage;
			return null;
		}
		// Obtain the parsed response.
		else
			return parser.getGroups();
	}

	/**
	 * Retrieves the state of the device as String.
	 * 
	 * @param timeout Time in seconds to wait for the answer. If -1, a default time-out will be used.
	 * 
	 * @return A String with the device state or null if the method did not catch a response.
	 */
	public String getDeviceStateString(int timeout){

		Logger.log("**** getDeviceStateString (timeout: " + timeout + ")");

		// Check if X3 is busy.
		if(checkBusy())
			return null;

		// Send command.
		if(!sendStateCommand(timeout)){
			setBusy(false);
			errorMessage = "Error reading device state > " + errorMessage;
			return null;
		}

		// Return response message.
		String answer = extractRCIReply(command.getanswer());
		if(answer == null)
			errorMessage = "Error reading device state > " + errorMessage;

		setBusy(false);
		return answer;
	}

	/**
	 * Retrieves the device state.
	 * 
	 * @param timeout Time in seconds to wait for the answer. If -1, a default time-out will be used.
	 * 
	 * @return A Hashtable with the response or null if the method did not catch a response.
	 */
	public Hashtable<String, AbstractRCICommandGroup> getDeviceState(int timeout){

		Logger.log("**** getDeviceState (timeout: " + timeout + ")");

		// Obtain the device state as String.
		String rciAnswer = getDeviceStateString(timeout);
		if(rciAnswer == null)
			return null;

		//Process response message
		RCIResponseParser parser = parseRCIAnswer(rciAnswer);
		// Control any parsing error:
		if (parser == null){
			errorMessage = "Error reading device state > " + errorMessage;
			return null;
		}
		// Obtain the parsed response.
		else
			return parser.getGroups();
	}

	/**
	 * Timeout is in seconds. Busy is released by parseRCIAnswer on success.
	 */
	public String getPythonAutostartCommand(int index, int timeout){

		Logger.log("**** getPythonAutostartCommand (index: " + index + ", timeout: " + timeout + ")");

		// Check if X3 is busy.
		if(checkBusy())
			return null;

		// Send command
		if(!sendGetPythonAutoStartCommand(index, timeout)){
			setBusy(false);
			errorMessage = "Error reading Python auto start script at " + index + " > " + errorMessage;
			return null;
		}

		// Process response message
		RCIResponseParser parser = parseRCIAnswer(extractRCIReply(command.getanswer()));
		// Control any parsing error:
		if (parser == null){
			errorMessage = "Error reading Python auto start script at " + index + " > " + errorMessage;
			return null;
		}

		// Obtain the parsed response.
		Hashtable<String, AbstractRCICommandGroup> groups = parser.getGroups();
		// The autostart entry is read from the "command" field of the "python" group. A missing
		// group or field yields null with an explanatory message.
		if(groups != null && groups.size() > 0 && groups.containsKey("python")
				&& groups.get("python").getCommand("command") != null){
			return groups.get("python").getCommand("command").getValue();
		}
		else {
			errorMessage = "Error reading Python auto start script at " + index + " > Could not find specified python index.";
			return null;
		}
	}

	public String getPythonAutostartEnabled(int index, int timeout){

		Logger.log("**** getPythonAutostartEnabled (index: " + index + ", timeout: " + timeout + ")");

		// Check if X3 is busy.
		if(checkBusy())
			return null;

		// Send command
		if(!sendGetPythonAutoStartCommand(index, timeout)){
			setBusy(false);
			errorMessage = "Error reading Python auto start script status at " + index + " > " + errorMessage;
			return null;
		}

		// Process response message
		RCIResponseParser parser = parseRCIAnswer(extractRCIReply(command.getanswer()));
		// Control any parsing error:
		if (parser == null){
			errorMessage = "Error reading Python auto start script status at " + index + " > " + errorMessage;
			return null;
		}

		// Obtain the parsed response.
		Hashtable<String, AbstractRCICommandGroup> groups = parser.getGroups();
		if(groups != null && groups.size() > 0 && groups.containsKey("python")
				&& groups.get("python").getCommand("state") != null){
			return groups.get("python").getCommand("state").getValue();
		}
		else {
			errorMessage = "Error reading Python auto start script status at " + index + " > Could not find specified python index.";
			return null;
		}
	}

	public boolean enableAutostartPythonScript(int index, boolean enable, int timeout){

		Logger.log("**** enableAutostartPythonScript (index: " + index + " enable: " + enable + ", timeout: " + timeout + ")");

		// Check if X3 is busy.
		if(checkBusy())
			return false;

		if(!sendEnablePythonAutoStartCommand(index, enable, timeout)){
			setBusy(false);
			if (enable)
				errorMessage = "Error enabling Python auto start script status at " + index + " > " + errorMessage;
			else
				errorMessage = "Error disabling Python auto start script status at " + index + " > " + errorMessage;
			return false;
		}
		RCIResponseParser parser = parseRCIAnswer(extractRCIReply(command.getanswer()));
		if(parser == null){
			if (enable)
				errorMessage = "Error enabling Python auto start script status at " + index + " > " + errorMessage;
			else
				errorMessage = "Error disabling Python auto start script status at " + index + " > " + errorMessage;
			return false;
		}
		return true;
	}

	public boolean setPythonAutostartCommand(int index, boolean enable, String pythonCommand, String onExit, int timeout){

		Logger.log("**** setPythonAutostartCommand "
				+ "(index: " + index
				+ ", enabled: " + enable
				+ ", pythonCommand: " + pythonCommand
				+ ", onExit: " + onExit
				+ ", timeout: " + timeout + ")");

		// Check if X3 is busy.
		if(checkBusy())
			return false;

		if(!sendSetPythonAutoStartCommand(index, enable, pythonCommand, onExit, timeout)){
			setBusy(false);
			errorMessage = "Error configuring Python auto start script at " + index + " > " + errorMessage;
			return false;
		}

		RCIResponseParser parser = parseRCIAnswer(extractRCIReply(command.getanswer()));
		if(parser == null){
			errorMessage = "Error configuring Python auto start script at " + index + " > " + errorMessage;
			return false;
		}
		return true;
	}

	public boolean disableAutostartPythonScript(int index){

		Logger.log("**** disableAutostartPythonScript (index: " + index + ")");

		// Disabling clears the command and exit action, with 15 s allowed.
		return setPythonAutostartCommand(index, false, null, null, 15);
	}

	public Hashtable<String, AbstractRCICommandGroup> getiDigiConfiguration(int timeout){

		Logger.log("**** getiDigiConfiguration (timeout: " + timeout + ")");

		// Check if X3 is busy.
		if(checkBusy())
			return null;

		//Send command
		if(!sendGetiDigiConfiguration(timeout)){
			setBusy(false);
			errorMessage = "Error reading iDigi Settings > " + errorMessage;
			return null;
		}

		// Process response message
		RCIResponseParser parser = parseRCIAnswer(extractRCIReply(command.getanswer()));
		// Control any parsing error:
		if (parser == null){
			errorMessage = "Error reading iDigi Settings > " + errorMessage;
			return null;
		}

		// Obtain the parsed response.
		else
			return parser.getGroups();
	}

	public boolean setiDigiConfiguration(boolean enabled, String server, String connection, int reconnect, int index, int timeout){

		Logger.log("**** setiDigiConfiguration"
				+ " (enabled: " + enabled
				+ ", server: " + server
				+ ", connectionType: " + connection
				+ ", reconnectTimeout: " + reconnect
				+ ", index: " + index
				+ ", timeout: " + timeout + ")");

		// Check if X3 is busy.
		if(checkBusy())
			return false;

		//Send command
		if(!sendGetiDigiConfiguration(enabled, server, connection, reconnect, index, timeout)){
			setBusy(false);
			errorMessage = "Error configuring iDigi Settings > " + errorMessage;
			return false;
		}

		// Process response message
		RCIResponseParser parser = parseRCIAnswer(extractRCIReply(command.getanswer()));

		if(parser == null){
			errorMessage = "Error configuring iDigi Settings > " + errorMessage;
			return false;
		}
		return true;
	}

	public Hashtable<String, AbstractRCICommandGroup> getNetworkConfiguration(int timeout){

		Logger.log("**** getNetworkConfiguration (timeout: " + timeout + ")");

		// Check if X3 is busy.
		if(checkBusy())
			return null;

		//Send command
		if(!sendGetNetworkConfiguration(timeout)){
			setBusy(false);
			errorMessage = "Error reading Network Settings > " + errorMessage;
			return null;
		}

		// Process response message
		RCIResponseParser parser = parseRCIAnswer(extractRCIReply(command.getanswer()));
		// Control any parsing error:
		if (parser == null){
			errorMessage = "Error reading Network Settings > " + errorMessage;
			return null;
		}

		// Obtain the parsed response.
		else
			return parser.getGroups();
	}

	public boolean setNetworkConfiguration(boolean dhcpEnabled, String ip, String subnetMask, String gatewayIp, int timeout){

		Logger.log("**** setNetworkConfiguration"
				+ " (dhcpEnabled: " + dhcpEnabled
				+ ", ip: " + ip
				+ ", subnetMask: " + subnetMask
				+ ", gatewayIp: " + gatewayIp
				+ ", timeout: " + timeout + ")");

		// Check if X3 is busy.
		if(checkBusy())
			return false;

		//Send command
		if(!sendSetNetworkConfiguration(dhcpEnabled, ip, subnetMask, gatewayIp, timeout)){
			setBusy(false);
			errorMessage = "Error configuring Network Settings > " + errorMessage;
			return false;
		}

		// Process response message
		RCIResponseParser parser = parseRCIAnswer(extractRCIReply(command.getanswer()));

		if(parser == null){
			errorMessage = "Error configuring Network Settings > " + errorMessage;
			return false;
		}
		return true;
	}

	public Hashtable<String, AbstractRCICommandGroup> getRCIAnswer(String rciCommand, int timeout){

		Logger.log("**** getRCIAnswer (request: " + rciCommand + ", timeout: " + timeout + ")");

		// Check if X3 is busy.
		if(checkBusy())
			return null;

		//Send command
		if(!sendRCICommand(rciCommand, timeout)){
			setBusy(false);
			errorMessage = "Error reading sending RCI command '" + rciCommand + "' > " + errorMessage;
			return null;
		}

		// Process response message
		RCIResponseParser parser = parseRCIAnswer(extractRCIReply(command.getanswer()));
		// Control any parsing error:
		if (parser == null){
			errorMessage = "Error reading sending RCI command '" + rciCommand + "' > " + errorMessage;
			return null;
		}

		// Obtain the parsed response.
		else
			return parser.getGroups();
	}

	private boolean sendChannelInfoCommand(String target, int timeout){

		Logger.log("**** sendChannelInfoCommand ( target: " + target + ", timeout: " + timeout + ")");

		// Convert timeout to milliseconds.
		if(timeout == -1)
			timeout = DEFAULT_TIMEOUT;
		else
			timeout = timeout * 1000;

		// Creates the command
		RequestDoCommand request = new RequestDoCommand();

		// Add the channel dump tag
		request.addChannelDumpCommand();

		// Add the target
		request.addAttribute(new RCIAttribute("target", null, target));

		return sendATCommand(null, RCIUtils.generateChannelDumpRequest(target, false), 20, timeout, true);
	}

	private boolean sendGetPythonAutoStartCommand(int index, int timeout){

		Logger.log("**** sendGetPythonAutoStartCommand ( index: " + index + ", timeout: " + timeout + ")");

		// Convert timeout to milliseconds.
		if(timeout == -1)
			timeout = DEFAULT_TIMEOUT;
		else
			timeout = timeout * 1000;

		return sendATCommand(null, RCIUtils.generateGetAutoStartScriptRequest(index, false), 20, timeout, true);
	}

	private boolean sendEnablePythonAutoStartCommand(int index, boolean enable, int timeout){

		Logger.log("**** sendEnablePythonAutoStartCommand ( index: " + index + ", enabled: " + enable + ", timeout: " + timeout + ")");

		// Convert timeout to milliseconds.
		if(timeout == -1)
			timeout = DEFAULT_TIMEOUT;
		else
			timeout = timeout * 1000;

		return sendATCommand(null, RCIUtils.generateEnableScriptRequest(index, enable, false), 20, timeout, true);
	}

	private boolean sendSetPythonAutoStartCommand(int index, boolean enable, String command, String onExit, int timeout){

		Logger.log("**** sendEnablePythonAutoStartCommand ( index: " + index + ", enabled: " + enable + ", command: " + command + ", onExit: " + onExit + ", timeout: " + timeout + ")");

		// Convert timeout to milliseconds.
		if(timeout == -1)
			timeout = DEFAULT_TIMEOUT;
		else
			timeout = timeout * 1000;

		return sendATCommand(null, RCIUtils.generateSetAutoStartScriptRequest(index, enable, command, onExit, false), 20, timeout, true);
	}

	private boolean sendGetiDigiConfiguration(int timeout){

		Logger.log("**** sendGetiDigiConfiguration ( timeout: " + timeout + ")");

		// Convert timeout to milliseconds.
		if(timeout == -1)
			timeout = DEFAULT_TIMEOUT;
		else
			timeout = timeout * 1000;

		return sendATCommand(null, RCIUtils.generateGetiDigiConfigRequest(false), 20, timeout, true);
	}

	private boolean sendGetNetworkConfiguration(int timeout){

		Logger.log("**** sendGetNetworkConfiguration ( timeout: " + timeout + ")");

		// Convert timeout to milliseconds.
		if(timeout == -1)
			timeout = DEFAULT_TIMEOUT;
		else
			timeout = timeout * 1000;

		return sendATCommand(null, RCIUtils.generateGetNetworkConfigRequest(false), 20, timeout, true);
	}

	private boolean sendGetDeviceInfoRequest(int timeout){

		Logger.log("**** sendGetDeviceInfoRequest ( timeout: " + timeout + ")");

		// Convert timeout to milliseconds.
		if(timeout == -1)
			timeout = DEFAULT_TIMEOUT;
		else
			timeout = timeout * 1000;

		return sendATCommand(null, RCIUtils.generateGetDeviceInfoRequest(false), 20, timeout, true);
	}

	private boolean sendGetiDigiConfiguration(boolean enabled, String server, String connection, int reconnect, int index, int timeout){

		Logger.log("**** sendGetiDigiConfiguration"
				+ " ( enabled: " + enabled
				+ ", server: " + server
				+ ", connectionType: " + connection
				+ ", reconnectTimeout: " + reconnect
				+ ", index: " + index
				+ ", timeout: " + timeout + ")");

		// Convert timeout to milliseconds.
		if(timeout == -1)
			timeout = DEFAULT_TIMEOUT;
		else
			timeout = timeout * 1000;

		return sendATCommand(null, RCIUtils.generateSetiDigiConfigRequest(enabled, server, connection, reconnect, index, false), 20, timeout, true);
	}

	private boolean sendSetNetworkConfiguration(boolean dhcpEnabled, String ip, String subnetMask, String gatewayIp, int timeout){

		Logger.log("**** sendSetNetworkConfiguration "
				+ "( dhcpEnabled: " + dhcpEnabled
				+ ", ip: " + ip
				+ ", subnetMask: " + subnetMask
				+ ", gatewayIp: " + gatewayIp
				+ ", timeout: " + timeout + ")");

		// Convert timeout to milliseconds.
		if(timeout == -1)
			timeout = DEFAULT_TIMEOUT;
		else
			timeout = timeout * 1000;

		return sendATCommand(null, RCIUtils.generateSetNetworkRequest(dhcpEnabled, ip, subnetMask, gatewayIp, false), 20, timeout, true);
	}

	private boolean sendSetFactoryDefaults(int timeout){

		Logger.log("**** sendSetFactoryDefaults ( timeout: " + timeout + ")");

		// Convert timeout to milliseconds.
		if(timeout == -1)
			timeout = DEFAULT_TIMEOUT;
		else
			timeout = timeout * 1000;

		return sendATCommand(null, RCIUtils.generateFactoryDefaultsString(false), 20, timeout, true);
	}

	/**
	 * Sends the discover XBee Device command
	 *
	 * @param start - The device to start the discover
	 * @param size - The size of the array
	 * @param option - The discover option
	 * @param timeout - The timeout of the command in seconds.
	 *
	 * @return {@code TRUE} if the command was successfully written to the serial port, {@code FALSE} otherwise.
	 */
	private boolean sendDiscoverXBeeDevicesCommand(String start, String size, String option, int timeout){

		Logger.log("**** sendDiscoverXBeeDevicesCommand (start " + start + ", size " + size + ", option " + option + "timeout: " + timeout + ")");

		// Convert timeout to milliseconds.
		if(timeout == -1)
			timeout = DEFAULT_TIMEOUT;
		else
			timeout = timeout * 1000;

		return sendATCommand(null, RCIUtils.generateXBeeDiscoverRequest(start, size, option, false), 20, timeout, true);
	}

	private boolean sendMD5Command(String filePath, int timeout) {

		Logger.log("**** sendMD5Command (filePath " + filePath + "timeout: " + timeout + ")");

		// Convert timeout to milliseconds.
		if(timeout == -1)
			timeout = DEFAULT_TIMEOUT;
		else
			timeout = timeout * 1000;

		return sendATCommand(null, filePath, 41, timeout, true);
	}

	private String getMD5Sum(String filePath, int timeout) {

		Logger.log("**** getMD5Sum (filePath: " + filePath + ", timeout: " + timeout + ")");

		if (!sendMD5Command(filePath, timeout)) {
			// The MD5 request goes on interface 41 with the path quoted. If the reply is empty,
			// one more check follows after 2 s. The answer is returned untrimmed, and callers trim
			// it.
			errorMessage = "Error calculating MD5 sum of file " + filePath + " > " + errorMessage;
			return null;
		}
		// If the MD5 answer has been returned we will assume it is correct.
		if (command.getanswer().trim().length() > 0) {
			return command.getanswer();
		}
		// Otherwise wait 2 seconds and check once more.
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			Logger.logException(e);
		}
		if (command.getanswer().trim().length() > 0) {
			return command.getanswer();
		}
		errorMessage = "Error calculating MD5 sum of file " + filePath + " > " + errorMessage;
		return null;
	}

	/**
	 * Upload the given firmware file.
	 * 
	 * @param firmware The firmware file to upload.
	 * 
	 * @return {@code TRUE} if the firmware file was uploaded successfully, {@code FALSE} otherwise.
	 */
	public boolean uploadFirmware(File firmware, int timeout) {

		Logger.log("**** uploadFirmware (firmware: " + firmware.getAbsolutePath() + ", timeout: " + timeout + ")");

		// Check if X3 is busy.
		if(checkBusy())
			return false;

		// Firstly remove the existing firmware file.
		if(!sendATCommand(null, RCIUtils.generateRemoveFileRequest(FW_FILE, false), 20, 40000, false)){
			errorMessage = "Error uploading firmware " + firmware.getName() + " > " + errorMessage + " > "
					+ command.getanswer();
			setBusy(false);
			return false;
		}

		// Send the file.
		if(!sendFile(firmware, true, timeout)) {
			setBusy(false);
			errorMessage = "Error uploading firmware " + firmware.getName() + " > " + errorMessage + " > "
					+ command.getanswer();
			return false;
		}

		// sendFile has released busy on success, so it is taken again for the reboot phase.
		if(checkBusy())
			return false;

		// Firmware file uploaded successfully. Reboot the device.
		if(!sendATCommand(null, null, 110, 300000, true)){
			setBusy(false);
			errorMessage = "Error uploading firmware " + firmware.getName() + " > " + errorMessage + " > "
					+ command.getanswer();
			return false;
		}

		// Re-connect. Wait until the device has been rebooted.
		int connectTimeout = 60;
		while (connectTimeout > 0){
			// Every 10 seconds try to connect.
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {}

			// Check if we are connected.
			if (sendDummyCommand(true))
				break;
			connectTimeout--;
		}

		boolean response = sendDummyCommand(true);

		setBusy(false);
		return response;
	}

	/**
	 * Uploads the given XBee firmware file to the device and requests the XBee firmware update.
	 *
	 * @param xbeeFirmware XBee FW file to upload.
	 * @param timeout Number of seconds to wait for the process to be completed. If -1 a default timeout value will be used.
	 * @return {@code TRUE} if the firmware file was uploaded successfully, {@code FALSE} otherwise.
	 */
	public boolean updateXBeeFirmware(File xbeeFirmware, int timeout){

		Logger.log("**** updateXBeeFirmware (xbeeFirmware: " + xbeeFirmware.getAbsolutePath() + ", timeout: " + timeout + ")");

		// Convert timeout to milliseconds.
		if(timeout == -1)
			timeout = 40000;
		else
			timeout = timeout * 1000;

		//Transfer the file to the corresponding directory.
		if(!sendFile(xbeeFirmware, "/WEB/mesh/" + xbeeFirmware.getName(), timeout / 1000)){
			errorMessage = "Error updating XBee firmware > " + errorMessage;
			return false;
		}

		//Upload the XBee Firmware.
		if(!sendATCommand(null, RCIUtils.generateUploadXBeeFirmwareRequest(xbeeFirmware.getName(), true), 20, timeout, false)){
			setBusy(false);
			errorMessage = "Error updating XBee firmware > " + errorMessage + " > " + command.getanswer();
			return false;
		}

		RCIResponseParser parser = parseRCIAnswer(extractRCIReply(command.getanswer()));
		if(parser == null){
			errorMessage = "Error updating XBee firmware > " + errorMessage;
			return false;
		}
		else
			return true;
	}

	/**
	 * Verifies if there is a file at the given path, by requesting its MD5 sum.
	 *
	 * @param filePath Path of the file to find.
	 *
	 * @return {@code TRUE} if the file has been found, {@code FALSE} otherwise.
	 */
	public boolean fileExist(String filePath, int timeout) {

		Logger.log("**** fileExist (filePath: " + filePath + ", timeout: " + timeout + ")");

		// Check if X3 is busy.
		if(checkBusy())
			return false;

		// A file counts as existing when the device returns a non-empty MD5 answer for it.
		boolean response = getMD5Sum(filePath, timeout) != null;

		setBusy(false);
		return response;
	}

    public void subscribePython(IX3PortListener listener) {
	    this.pythonListener = listener;
    }

    public void subscribeUSB(IX3PortListener listener) {
	    this.usbListener = listener;
    }

    public void subscribeCMD(IX3PortListener listener) {
	    this.cmdListener = listener;
    }

	public void setPythonFilterInCMD(boolean filterPythonInCmd){
        this.x3CmdParser.setPythonFilterInCMD(filterPythonInCmd);

    }

    public void setUSBFilterInCMD(boolean filterUsbInCmd){
        this.x3CmdParser.setUSBFilterInCMD(filterUsbInCmd);
    }

    public boolean isUSBSubscribed() {
        if (usbListener != null)
            return true;
        return false;
    }

    public boolean isPythonSubscribed() {
        if (pythonListener != null)
            return true;
        return false;
    }

    public boolean isCMDSubscribed() {
        if (cmdListener != null)
            return true;
        return false;
    }

    public void unsubscribeUSB() {
	    this.usbListener = null;

        // The port closes only when the last of the three listeners leaves.
        if(!isPythonSubscribed() && !isCMDSubscribed())
            disconnect();
    }

    public void unsubscribePython() {
	    this.pythonListener = null;

        if(!isUSBSubscribed() && !isCMDSubscribed())
            disconnect();
    }

    public void unsubscribeCMD() {
	    this.cmdListener = null;

        if(!isPythonSubscribed() && !isUSBSubscribed())
            disconnect();
    }

    private void resetErrorMessage() {
		errorMessage = "";
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getCommandAnswer(){
		return command.getanswer();
	}

	private String extractRCIReply(String answer){
		String text = answer.trim();
		// Cuts from the first "<rci_reply" to the end of the last "</rci_reply>", dropping echoes
		// or prints around the reply. If either tag is missing, the trimmed text is returned as
		// is.
		if(!text.startsWith(RCI_REPLY_HEADER_TAG) || !text.endsWith(RCI_REPLY_TAIL_TAG)){
			int index1 = text.indexOf(RCI_REPLY_HEADER_TAG);
			int index2 = text.lastIndexOf(RCI_REPLY_TAIL_TAG);
			if(index1 == -1 || index2 == -1)
				return text;
			text = text.substring(text.indexOf(RCI_REPLY_HEADER_TAG), 
					text.lastIndexOf(RCI_REPLY_TAIL_TAG) + RCI_REPLY_TAIL_TAG.length());
		}

		return text;
	}

	private boolean isNumeric(String number)
	{
		try {
			Integer.parseInt(number);
			return true;
		}
		catch(Exception e){}
		return false;
	}

	/**
	 * Reads a determined number of bytes from a file.
	 *
	 * @param file File to read from.
	 * @param numberOfBytes Number of bytes to read from the file.
	 * @param offset Position in the file from where to start reading.
	 *
	 * @return A byte array with the bytes read from the file. If there is an error, null is returned.
	 */
	private byte[] readBytes(File file, int numberOfBytes, int offset) {
		if(!file.exists() || !file.isFile()){
			errorMessage = "Could not find file " + file.toString();
			return null;
		}
		RandomAccessFile myFile = null;
		byte [] bytes;
		int numRead = 0;

		try {
			bytes = new byte[numberOfBytes];
			myFile = new RandomAccessFile(file, "r");
			// Each block opens the file again and seeks to its offset, so no handle stays open
			// between blocks.
			myFile.seek(offset);
			numRead = myFile.read(bytes, 0, numberOfBytes);

			// A short read returns only the bytes actually read. A read at end of file returns -1,
			// the array allocation then throws, and the generic handler returns null.
			if(numRead < numberOfBytes){
				byte[] buffer = new byte[numRead];
				for(int i=0; i<numRead; i++)
					buffer[i] = bytes[i];
				myFile.close();
				return buffer;
			}
			else{
				myFile.close();
				return bytes;
			}
		} catch (FileNotFoundException e) {
			errorMessage = "Could not find file " + file.toString();
			Logger.logException(e);
			return null;
		} catch (IOException e) {
			errorMessage = "Could not read file " + file.toString() + ". " + e.getMessage();
			try {
				myFile.close();
			} catch (IOException e1) {}
			Logger.logException(e);
			return null;
		} catch (Exception e) {
			Logger.logException(e);
			return null;
		}
	}

	public void serialEvent(SerialPortEvent ev) {
		switch (ev.getEventType()) {
		case SerialPortEvent.BI:
		case SerialPortEvent.OE:
		case SerialPortEvent.FE:
		case SerialPortEvent.PE:
		case SerialPortEvent.CD:
		case SerialPortEvent.CTS:
		case SerialPortEvent.DSR:
		case SerialPortEvent.RI:
		case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
			break;
		case SerialPortEvent.DATA_AVAILABLE:
			// Data is read on the serial library's event thread, while senders block in
			// sendCommand polling waitingForAnswer.
			onSerialDataAvailable(null);
			break;
		default:
			break;
		}
	}

	public void onSerialDataAvailable(Object data) {
		try {
			StringBuilder answer = new StringBuilder();
			// A fresh BUFFER-sized array is used each event, replacing the larger initial one.
			bytes = new byte[BUFFER];
			int nBytes;

			// Drains everything available in this event. The local parser gets each byte too, and
			// write(int) keeps only the low 8 bits, so it sees the original byte even though the
			// (char) cast sign-extends values of 0x80 and above.
			while (fInputStream != null && fInputStream.available() > 0) {
				nBytes = fInputStream.read(bytes);
				for (int i=0; i < nBytes; i++){
					answer.append((char)bytes[i]);
					x3CmdParser.getPipedInputStream().getOutputStream().write((char)bytes[i]);
				}
			}
			// The command parser is fed before the reply is parsed.
			x3CmdParser.processText();
			parseAnswer(answer.toString());
		} catch (IOException ex) {
			ex.printStackTrace();
			// A read failure closes the port and notifies the subscribed listeners.
			disconnect();
			Logger.logException(ex);
		} catch (Exception exception) {
			exception.printStackTrace();
			Logger.logException(exception);
		}
	}

	public void parseAnswer(String answer) {

		if(command == null)
			return;

		// Replies arrive in several serial events, so each chunk is appended to what has been
		// gathered for the current command.
		String tmpString = command.getanswer() + answer;

		// remove command line from answer
		command.setAnswer(tmpString.replace(command.getCommand().trim(), ""));

		// remove data mode marker
		if (command.getanswer().contains(DATA_MODE_TAG))
			command.setAnswer(command.getanswer().replace(DATA_MODE_TAG, ""));

		// remove pyPrint
		while (command.getanswer().indexOf(PYTHON_TAG_OPEN) != -1){
			int index1 = command.getanswer().indexOf(PYTHON_TAG_OPEN);
			if (command.getanswer().indexOf(PYTHON_TAG_CLOSE) == -1)
				break;
			int index2 = command.getanswer().indexOf(PYTHON_TAG_CLOSE);
			if (index2 < index1)
				break;
			tmpString = command.getanswer();
			command.setAnswer(tmpString.substring(0, index1) + tmpString.substring(index2 + PYTHON_TAG_CLOSE.length()));

		}

		// remove usb
		while (command.getanswer().indexOf(USB_TAG_OPEN) != -1){
			int index1 = command.getanswer().indexOf(USB_TAG_OPEN);
			if (command.getanswer().indexOf(USB_TAG_CLOSE) == -1)
				break;
			int index2 = command.getanswer().indexOf(USB_TAG_CLOSE);
			if (index2 < index1)
				break;
			tmpString = command.getanswer();
			command.setAnswer(tmpString.substring(0, index1) + tmpString.substring(index2 + USB_TAG_CLOSE.length()));
		}

		// Check the response's error or success
		if (command.getanswer().contains(OK_TAG)){
			command.setStatus(true);
			tmpString = command.getanswer();
			command.setAnswer(tmpString.substring(0, tmpString.indexOf(OK_TAG)));
			waitingForAnswer = false;
		} else if (command.getanswer().contains(ERROR_TAG)) {
			command.setStatus(false);
			tmpString = command.getanswer();
			command.setAnswer(tmpString.substring(0, tmpString.indexOf(ERROR_TAG)));
			// The device's text before ERROR becomes the error message shown to callers.
			errorMessage = command.getanswer().trim();
			waitingForAnswer = false;
		}
	}

	protected DataReceivedNotifier getDataReceivedNotifier(){
		return new DataReceivedNotifier();
	}

	protected DisconnectNotifier getDisconnectNotifier() {
		return new DisconnectNotifier();
	}

	private boolean createFileFromByteArray(File file, byte[] content){
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			fos.write(content);
			fos.flush();
			fos.close();
			return true;
		} catch (FileNotFoundException e) {
			errorMessage = "Error creating local file " + file.toString() + " ." + e.getMessage();
			e.printStackTrace();
			Logger.logException(e);
			return false;
		} catch (IOException e) {
			errorMessage = "Error creating local file " + file.toString() + " ." + e.getMessage();
			Logger.logException(e);
			return false;
		} catch (Exception e) {
			Logger.logException(e);
			return false;
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {}
		}
	}

	class DisconnectNotifier implements ISafeRunnable {

		public void handleException(Throwable e) {
			Logger.logException(e);
			X3Plugin.log("Exception while trying to disconnect subscribed channels. " + e.getMessage(), e);
		}

		public void run() throws Exception {
			if (cmdListener != null)
				cmdListener.disconnectEvent();
			if (pythonListener != null)
				pythonListener.disconnectEvent();
			if (usbListener != null)
				usbListener.disconnectEvent();
		}

		public void notify(boolean disconnect) {
			// The flag is ignored. Every subscribed listener gets disconnectEvent, and exceptions
			// are logged.
			SafeRunner.run(this);
		}
	}

	class DataReceivedNotifier implements ISafeRunnable {

		private String data;
		private int channel;

		public void handleException(Throwable e) {
			X3Plugin.log("Exception while trying to send data to subscribed channels. " + e.getMessage(), e);
		}

		public void run() throws Exception {
			switch (channel) {
				case CHANNEL_CMD:
					if (cmdListener != null)
						cmdListener.dataReceived(data, CHANNEL_CMD);
					break;
				case CHANNEL_PYTHON:
					if (pythonListener != null)
						pythonListener.dataReceived(data, CHANNEL_PYTHON);
					break;
				case CHANNEL_USB:
					if (usbListener != null)
						usbListener.dataReceived(data, CHANNEL_USB);
					break;
			}
		}

		/**
		 * Fields are set just for this run and data is cleared afterwards. getDataReceivedNotifier
		 * returns a new instance each time. A listener exception goes to handleException instead
		 * of the caller.
		 */
		public void notify(String data, int channel) {
			this.data = data;
			this.channel = channel;
			SafeRunner.run(this);
			this.data = null;
		}
	}

    /**
     * Check if the X3 is busy performing an action.
     *
     * @return {@code True} if X3 is busy, {@code False} otherwise.
     */
    public boolean isBusy(){
        return busy;
    }

    /**
     * Set the X3 to busy mode.
     *
     * @param working {@code True} for setting X3 busy, {@code False} for setting X3 free.
     */
    private void setBusy(boolean working){

        Logger.log("**** setBusy (working: " + working + ")");

        // Repeated calls with the same state are ignored, so pause/go is sent only on a real
        // change. This is why the several setBusy(false) calls on one path are harmless.
        if(busy == working)
            return;

        busy = working;

        // The pause/go command sent below goes through writeData, which resets errorMessage. The
        // old text is re-appended if it changed. For example, "Timeout while executing command X"
        // becomes " Timeout while executing command X" after a clean pause/go. An empty message
        // stays empty.
        String oldError = errorMessage;

        // Going busy sends "pause" and going free sends "go" on USB interface 55, each with a 5 s
        // timeout and disconnectAfter set. Both replace command.
        enablePyPrint(!busy);

        // Do not overwrite error message
        if(!errorMessage.equals(oldError))
            errorMessage += " " + oldError;

        // Releasing busy also closes the port unless some channel listener is subscribed.
        if(!isBusy())
            disconnectIfPossible();
    }

    /**
     * Checks if X3 is busy performing an action and sets the busy mode of
     * the X3 to true.
     *
     * @return {@code true} if the X3 is busy, {@code false}, otherwise.
     */
    private boolean checkBusy(){

        // Test-and-set. A false return means this call has just taken busy, and the caller must
        // release it on every path, either directly or through parseRCIAnswer.
        Logger.log("**** checkBusy ()");

        // Check if X3 is busy.
        if(isBusy()){
            errorMessage = X3_BUSY_ERROR;
            return true;
        }
        else
            setBusy(true);
        return false;
    }

    /**
     * Enable the PyPrint that forwards the Python print output.
     *
     * @param enable {@code true} to enable the PyPrint type forwarding, {@code false} to disable.
     */
    private void enablePyPrint(boolean enable){

        //Automatically disconnects.
        if(enable)
            sendATCommand(null, GO_PARAM, 55, 5000, true);
        else
            sendATCommand(null, PAUSE_PARAM, 55, 5000, true);
    }

    /**
     * Parses the given RCI XML type string.
     *
     * @param rciAnswer String containing the XML answer.
     *
     * @return The parser holding the parsed answer or null if there was a parsing error.
     */
    private RCIResponseParser parseRCIAnswer(String rciAnswer) {

        RCIResponseParser parser = new RCIResponseParser(rciAnswer);

        System.out.println(rciAnswer);

        // Every path here releases busy. Because setBusy(false) sends the "go" command, it
        // replaces command, so a caller must read command.getanswer() before parsing or before
        // setBusy(false), as sendRAWATCommand and sendATI9Command do.
        try {
            if (!parser.startParsing()) {
                errorMessage = "Error parsing RCI answer > " + parser.getError();
                setBusy(false);
                return null;
            } else {
                setBusy(false);
                return parser;
            }
        } catch (JDOMException e) {
            setBusy(false);
            errorMessage = "Error parsing RCI answer > " + e.getMessage();
            Logger.logException(e);
            return null;
        } catch (IOException e) {
            errorMessage = "Error parsing RCI answer > " + e.getMessage();
            setBusy(false);
            Logger.logException(e);
            return null;
        }
    }

    /**
     * Only an ownership request from another party acts; owned and unowned changes are ignored.
     */
    public void ownershipChange(int nType) {

        switch (nType) {
            case CommPortOwnershipListener.PORT_UNOWNED:
            case CommPortOwnershipListener.PORT_OWNED:
                break;
            case CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED:
                onSerialOwnershipRequested(null);
                break;
            default:
                break;
        }
    }

    private void onSerialOwnershipRequested(Object data) {

        try {
            throw new Exception();
        } catch (Exception e) {
            // Find the class that requested the port from the call stack.
            StackTraceElement[] elems = e.getStackTrace();
            // Takes the requester's class name from a fixed depth, fourth from the bottom of the
            // current call stack. The result therefore depends on how deep the ownership request
            // is called.
            String requester = elems[elems.length - 4].getClassName();

            // The port is given up to the requester, and all subscribed listeners are notified.
            disconnect();

            String myPackage = this.getClass().getPackage().getName();

            // Requests from this plugin's own package are reported generically.
            if (requester.startsWith(myPackage))
                requester = "another AT connection";

            errorMessage = "Connection canceled due to ownership request from " + requester + ".";
        }
    }
}
