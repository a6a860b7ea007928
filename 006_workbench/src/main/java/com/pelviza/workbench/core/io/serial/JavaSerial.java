package com.pelviza.workbench.core.io.serial;

import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.core.io.ParserVTXXX;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Serial port connection.
 * The connection is contains two threads ReadSerial and WriteSerial
 * ReadSerial is responsible of read the serial port and write this information in the PipeSerial
 * WriteSerial is responsible of writing the serial port
 */
public class JavaSerial {

	// Supported baudrates options
	public static String[] BAUDRATES_OPTIONS = { "1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200" };
	/**
	 * Parameter values are checked by exact, case-sensitive string match against these arrays.
	 * Only the first letter of a parity option is passed on, so each parity option must start with
	 * a different letter.
	 */
	public static String[] DATA_BITS_OPTIONS = { "5", "6", "7", "8" };
	public static String[] STOP_BITS_OPTIONS = { "1", "2" };
	public static String[] PARITY_OPTIONS = { "None", "Odd", "Even" };
	public static String[] FLOW_CONTROL_OPTIONS = { "None", "Hardware" };

	/**
	 * Command-line flags for WorkbenchPlugin.SET_SERIAL_PARAMS. Each flag is followed by its value
	 * in the command array.
	 */
	public static String BAUDRATE_MOD = "-b";
	public static String SERIAL_PORT_MOD = "-d";
	public static String DATA_BITS_MOD = "-n";
	public static String STOP_BITS_MOD = "-s";
	public static String PARITY_MOD = "-p";
	public static String FLOW_CONTROL_MOD = "-h";

	/**
	 * The lock file name is this prefix plus the port's file name. For example, port "/dev/ttyS0"
	 * with lock directory "/var/lock" gives "/var/lock/LCK..ttyS0".
	 */
	public static String LOCK_FILE_PREFIX = "LCK..";
	/**
	 * $$ is the PID of this sh process. The command keeps the ps line starting with that PID and
	 * prints its parent's PID, which is the Java process that started the shell. The output ends
	 * with a newline.
	 */
	public static String[] GET_PID = { "sh", "-c", "ps -f | awk '{print $2,$3}' | grep \"^$$\" | awk '{print $2}'" }; //$NON-NLS-1$
	/**
	 * kill -0 sends no signal; it only tests whether the PID exists. The PID is appended to this
	 * string.
	 */
	public static String IS_PROCESS_ALIVE = "kill -0 "; //$NON-NLS-1$

	// Attributes.
	private PipeSerial pipe;
	private ReadSerial rs;
	private WriteSerial ws;
	private boolean connect;
	// Parser for received data
	protected ParserVTXXX parser;

	private String port;
	private String pid;
	private boolean isLock = false;
	private File lockFile;

	/**
	 * Constructor
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 * @throws UnsupportedCommOperationException 
	 */
	public JavaSerial(String portName, String baudRate, String dataBits, String stopBits, String parity, String flowControl, String pid, String lockDir, PipeSerial pipe) throws FileNotFoundException, IOException, UnsupportedCommOperationException{
		// Rejected before any field is set, so no lock file or stream is touched on other systems.
		if(!WorkbenchPlugin.isLinux())
			throw new UnsupportedCommOperationException("Invalid for no Linux systems", UnsupportedCommOperationException.ERROR); //$NON-NLS-1$

		this.port = portName;
		this.isLock = false;

		// Adds the trailing separator so that "/var/lock" and "/var/lock/" yield the same lock
		// path.
		if(!lockDir.endsWith("/")) //$NON-NLS-1$
			lockDir += "/"; //$NON-NLS-1$
		lockFile = new File(lockDir + LOCK_FILE_PREFIX + new File(portName).getName());

		this.pipe = pipe;
		this.parser = new ParserVTXXX();
		this.rs = new ReadSerial(this.pipe);
		this.rs.setParser(parser);
		this.ws = new WriteSerial();
		this.ws.setParser(parser);
		this.connect = false;
		// Connection happens inside the constructor, so any validation, busy-port or I/O failure
		// is thrown to whoever creates the object.
		this.connect(baudRate, dataBits, stopBits, parity, flowControl);
	}
	
	/**
	 * Write to serial port.
	 * @param values Data to write.
	 * @param state State to set in the parser.
	 */
	public void write(String values, int state){
		// newCommand overwrites any command not yet sent, so nothing is queued. The writer is
		// woken for every command; it suspends itself again once no command is left.
		synchronized(ws){
			ws.newCommand(values, state);
			ws.threadWriteSuspended = false;
			ws.notify();
		}
				
	}

	/**
	 * Configures the serial port with the given settings.
	 * @param baudRate
	 * @param dataBits
	 * @param stopBits
	 * @param parity
	 * @param flowCtrl
	 * @return {@code true} if the port is configured with these parameters, otherwise {@code false}.
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 * @throws UnsupportedCommOperationException 
	 */
	private boolean configureSerialPort(String baudRate, String dataBits, String stopBits, String parity, String flowCtrl) throws IOException, UnsupportedCommOperationException {

		boolean result = false;
		if(port == null || port.length() <= 0) 
			throw new UnsupportedCommOperationException("Unsupported serial port: " + port, UnsupportedCommOperationException.ERROR); //$NON-NLS-1$

		if(!new File(port).exists())
			throw new FileNotFoundException();
		
		// verifyParameters throws on any invalid value instead of returning false, so past this
		// point result is true.
		result = verifyParameters(baudRate, dataBits, stopBits, parity, flowCtrl);
		if(result) {
			// 13 slots: the tool name followed by six flag/value pairs.
			String[] command = new String[13];
			command[0] = WorkbenchPlugin.SET_SERIAL_PARAMS;
			command[1] = BAUDRATE_MOD;
			command[2] = baudRate;
			command[3] = SERIAL_PORT_MOD;
			command[4] = port;
			command[5] = DATA_BITS_MOD;
			command[6] = dataBits;
			command[7] = STOP_BITS_MOD;
			command[8] = stopBits;
			command[9] = PARITY_MOD;
			// "None", "Odd" and "Even" become "N", "O" and "E".
			command[10] = parity.substring(0,1);
			command[11] = FLOW_CONTROL_MOD;
			// Any accepted value other than "None", which can only be "Hardware", maps to "1".
			if(flowCtrl.equals("None")) //$NON-NLS-1$
				command[12] = "0"; //$NON-NLS-1$
			else
				command[12] = "1"; //$NON-NLS-1$

			Process proc=null;
			try {
				proc = Runtime.getRuntime().exec(command);
				// Wait for the process to finish.
				int exit = proc.waitFor();
				// Only exit code 0 counts as configured.
				result = exit == 0;
			}  catch (IOException e) {
				if(proc!=null)
					proc.destroy();			

				String message = "Error configuring the serial port " + port + " ("
						+ "Settings: " + baudRate + " bps, " + dataBits + " data bits, " + stopBits + " stop bits, "
						+ parity + " parity, " +  flowCtrl + " flow control.";
				WorkbenchPlugin.logError(message, e);
				// The new exception carries only the message; the original cause is logged, not
				// chained.
				throw new IOException(message);
			} catch (InterruptedException e) {
				if(proc!=null)
					proc.destroy();	
				// An interrupt is reported as a plain false, not as an exception.
				result = false;
			}
		}
		return result;
	}

	/**
	 * @return {@code true} if the serial port is busy, otherwise {@code false}.
	 * @throws UnsupportedCommOperationException 
	 */
	private boolean serialPortIsBusy(File sPort) throws UnsupportedCommOperationException {
		// Without a lock path the port is treated as busy.
		if (lockFile == null)
			return true;

		if (!lockFile.exists())
			return false;

		try {
			FileInputStream fstr = new FileInputStream(lockFile.getAbsolutePath());
			BufferedReader br = new BufferedReader(new InputStreamReader(fstr));
			char[] buffer = new char[2048];
			int read = br.read(buffer, 0, buffer.length);
			br.close();
			fstr.close();

			// An empty lock file is treated as stale.
			if (read <= 0) 
				return false;

			String pidString = new String(buffer, 0, read).trim();
			// Only the first space-separated token is read as the owner PID. A non-numeric token
			// makes the lock count as stale.
			String[] pids = pidString.split(" ");

			try {
				// A live owner is reported by throwing a WARNING, not by returning true. Callers
				// therefore see either false or an exception.
				if (this.verifyParentProcessExists(Integer.valueOf(pids[0])))
					throw new UnsupportedCommOperationException("Serial port " + sPort.getPath() + " is busy. " + //$NON-NLS-1$ //$NON-NLS-2$
							"Try to open another serial port or close the application which is using this port.", UnsupportedCommOperationException.WARNING); //$NON-NLS-1$ 
				else
					return false;
			} catch (InterruptedException e) {
				throw new UnsupportedCommOperationException("Serial port " + sPort.getPath() + " is busy. " + //$NON-NLS-1$ //$NON-NLS-2$
						"Try to open another serial port or close the application which is using this port.", UnsupportedCommOperationException.WARNING); //$NON-NLS-1$
			}
			catch (NumberFormatException who) {
				return false;
			}
		}
		catch (FileNotFoundException x) {
			// Do nothing.
		}
		catch (IOException x) {
			// Do nothing.
		}

		// Reached only when the lock file cannot be read. That is treated as busy.
		throw new UnsupportedCommOperationException("Serial port " + sPort.getPath() + " is busy. " + //$NON-NLS-1$ //$NON-NLS-2$
				"Try to open another serial port or close the application which is using this port.", UnsupportedCommOperationException.WARNING); //$NON-NLS-1$ 
	}

	/**
	 * @return {@code true} if the process with id {@code pid} exists, {@code false} otherwise
	 * @throws InterruptedException 
	 * @throws IOException 
	 */
	private boolean verifyParentProcessExists(int pid) throws InterruptedException, IOException {
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(IS_PROCESS_ALIVE + Integer.toString(pid));
			StringBuffer stdOut = new StringBuffer();
			InputStream pIn = process.getInputStream();
			int inChar = -1;
			while ((inChar = pIn.read()) > -1) {
				stdOut.append((char)inChar);
			}

			// kill -0 prints nothing on success. stderr is read only when stdout is empty, to pick
			// up its error text.
			if (stdOut == null || stdOut.length() == 0) {
				pIn = process.getErrorStream();
				while ((inChar = pIn.read()) > -1) {
					stdOut.append((char)inChar);
				}
			}
			int result = process.waitFor();

			// Alive if there is output without "No such process", or if there is no output and the
			// exit code is not 1. For example, exit 0 with no output means alive; "No such
			// process" on stderr means dead.
			if (stdOut.length() > 0 && stdOut.indexOf("No such process") == -1 ||
					stdOut.length() == 0 && result != 1)
				return true;
			return false;
		} catch (IOException e) {
			if (process != null)
				process.destroy();
			throw e;
		} catch (InterruptedException e) {
			if (process != null)
				process.destroy();
			throw e;
		}
	}

	/**
	 * Verify the settings for specified serial port. <br>
	 * @return {@code true} if the settings are verified correct.
	 * @throws UnsupportedCommOperationException if any setting is unsupported.
	 */
	private boolean verifyParameters(String baudrate, String dataBits, String stopBits, String parity, String flowCtrl) throws UnsupportedCommOperationException {

		if(!verifyParameter(BAUDRATES_OPTIONS, baudrate))
			throw new UnsupportedCommOperationException("Unsupported baudrate: " + baudrate, UnsupportedCommOperationException.ERROR); //$NON-NLS-1$

		if(!verifyParameter(DATA_BITS_OPTIONS, dataBits))
			throw new UnsupportedCommOperationException("Unsupported number of data bits: " + dataBits, UnsupportedCommOperationException.ERROR); //$NON-NLS-1$

		if(!verifyParameter(STOP_BITS_OPTIONS, stopBits))
			throw new UnsupportedCommOperationException("Unsupported number of stop bits: " + stopBits, UnsupportedCommOperationException.ERROR); //$NON-NLS-1$

		if(!verifyParameter(PARITY_OPTIONS, parity))
			throw new UnsupportedCommOperationException("Unsupported parity: " + parity, UnsupportedCommOperationException.ERROR); //$NON-NLS-1$

		if(!verifyParameter(FLOW_CONTROL_OPTIONS, flowCtrl))
			throw new UnsupportedCommOperationException("Unsupported flow control: " + flowCtrl, UnsupportedCommOperationException.ERROR); //$NON-NLS-1$		

		return true;
	}

	/**
	 * Verify a serial port parameter.
	 * @param options <code>String</code> array with all available options for this parameter.
	 * @param param <code>String</code> whose value must be verified.
	 * @return {@code true} if parameter is valid, {@code false} otherwise.
	 */
	private boolean verifyParameter(String[] options, String param) {

		if(param == null || param.length() == 0)
			return false;

		for(int i = 0; i < options.length; i++) {
			if(param.equals(options[i]))
				return true;
		}
		return false;
	}

	/**
	 * Verifies that the serial port exists and can be read and written.
	 * @param sPort
	 * @throws UnsupportedCommOperationException
	 */
	private boolean verifySerialPortPermissions(String sPort) throws UnsupportedCommOperationException {
		File sf = new File(sPort);
		if (!sf.exists())
			throw new UnsupportedCommOperationException("Serial port " + sPort + " does not exist. " + //$NON-NLS-1$ //$NON-NLS-2$
					"Select another serial device.", UnsupportedCommOperationException.ERROR); //$NON-NLS-1$

		if (!sf.canRead() || !sf.canWrite())
			throw new UnsupportedCommOperationException("Serial port " + sPort + " has restricted access permissions. " + //$NON-NLS-1$ //$NON-NLS-2$
					"Change them to be able to access this device.", UnsupportedCommOperationException.ERROR); //$NON-NLS-1$

		return true;
	}

	/**
	 * Creates the file containing the PID of the lock for this serial port.
	 * @param sPort
	 * @return {@code true} if lock file created, {@code false} otherwise.
	 */
	private boolean lockSerialPort(File sPort) throws UnsupportedCommOperationException {
		// Any existing lock is deleted without checking. connect calls this only after
		// serialPortIsBusy has found no live owner.
		if (lockFile.exists()) {
			lockFile.delete();
		}
		Process proc=null;
		try{

			// Failure to create the file does not stop the method; the PID is still written below.
			if (!this.lockFile.createNewFile())
				isLock = false;

			proc = Runtime.getRuntime().exec(GET_PID);
			// The PID is written only when the shell command exits with 0. Otherwise the lock file
			// is removed.
			if (proc.waitFor() == 0) {
				InputStream inputStream = proc.getInputStream();
				StringBuffer processID = new StringBuffer();
				int read = -1;
				while ((read = inputStream.read()) > -1) 
					processID.append((char)read);
				this.pid = processID.toString();	

				FileOutputStream fos = new FileOutputStream(this.lockFile);
				fos.write(pid.getBytes());
				fos.flush();
				fos.close();

				isLock = true;
			}
			else {
				isLock = false;
				if (lockFile.exists())
					lockFile.delete();
			}
		} catch (IOException e) {
			if(proc!=null)
				proc.destroy();		
			isLock = false;
		} catch (InterruptedException e) {
			if(proc!=null)
				proc.destroy();	
			isLock = false;
		}
		return isLock;
	}

	/**
	 * Deletes the lock file for this serial port.
	 * @return the lock state after the operation.
	 */
	private boolean unLockSerialPort() {
		// Only a lock created by this instance is removed.
		if(isLock){
			if (this.lockFile.exists())
				this.lockFile.delete();
			isLock = false;
		}
		return isLock;
	}
	
	/**
	 * Connects to the serial devise in Linux operating system.
	 * @return Returns {@code true} if the operation was successful, otherwise {@code false} is returned.
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 * @throws UnsupportedCommOperationException 
	 */
	private boolean connect(String baudRate, String dataBits, String stopBits, String parity, String flowControl) throws FileNotFoundException, IOException, UnsupportedCommOperationException {
		if (!this.verifySerialPortPermissions(this.port)) 
			return false;

		// lockFile is always set by the constructor, so this check returns false or throws.
		if (this.serialPortIsBusy(new File(this.port)))
			return false;

		// The lock result is not checked; configuration goes ahead either way.
		this.lockSerialPort(new File(this.port));

		// Configure, then open the reader, then the writer. If the writer fails, the reader is
		// closed again. Threads start only when both streams are open.
		boolean result = false;
		try {
			result = this.configureSerialPort(baudRate, dataBits, stopBits, parity, flowControl);	
			if(result){
				result = this.rs.connect(this.port);							
				if(result){
					result =  this.ws.connect(this.port);
					if(result){
						rs.start();
						ws.start();
					}
					else
						rs.disconnect();
				}
			}
		} finally {
			if(!result)
				this.unLockSerialPort();
		}
		connect = result;
		return result;
	}
	
	/**
	 * Disconnect from serial port.
	 */
	public void disconnect(){
		try {
			this.rs.disconnect();
			this.ws.disconnect();
			connect = false;
			
			this.unLockSerialPort();
		}
		catch (IOException e) {
			WorkbenchPlugin.log("", e); //$NON-NLS-1$
		}
	}
	
	public boolean isConnect(){
		return this.connect;
	}
	
	/**
	 * 
	 * @return Return true if the connections lock the serial port.
	 */
	public boolean isLocked(){
		return this.isLock;
	}
}
