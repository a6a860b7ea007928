package com.pelviza.workbench.ui.internal.flasher;

import com.pelviza.workbench.core.io.AbstractRemoteCommandLauncher;
import com.pelviza.workbench.ui.WorkbenchUIPlugin;
import com.pelviza.workbench.ui.internal.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * GDB-backed remote launcher. Every command goes through one console; connected means that
 * console's process is running. Subclasses supply the executable, the console and the init file.
 */
public abstract class AbstractGDBCommandLauncher extends AbstractRemoteCommandLauncher {

	/** GDB Prompt. */
	public static final String PROMPT = "<gdb> ";
	/** The extension of the ELF files. */
	public final static String ELF_EXTENSION = ".elf";
	/** GDB work directory. */
	public final static String WORKING_DIR = WorkbenchUIPlugin.getDefault().
			getFlasherWorkingDirectory();
	/** The name of the GdbInit file. */
	public final static String GDBINIT_FILE = ".gdbinit";
	/** Image RAM name. */
	public final static String IMAGE_RAM = "image" + ELF_EXTENSION;	
	/** Prompt line. */
	public final static String PROMPT_LINE = "set prompt";
	
	private Process gdbProcess;
	
	private String platform;
	
	/**
	 * Replaced by the prompt read from the init file on every console initialization.
	 */
	private String prompt = PROMPT;
	
	/** GDB command line parameters. */
	private String[] params;

	/** GdbInit file. */
	private File gdbInit;

	/** Time-out in seconds. */
	private static final int TIMEOUT = 5;

	/** The current GDB terminal. */
	private AbstractGDBConsole GDBConsole;
	
	public AbstractGDBCommandLauncher(String platform, File gdbInit, 
			int timeout, String[] GDBParams){
		// A null array leaves params null, which makes initializeGDBConsole use its default
		// arguments.
		if (GDBParams != null)
			this.params = GDBParams;
		this.gdbInit = gdbInit;
		this.platform = platform;
		
		setTimeOut(timeout);
		status = new AbstractRemoteCommandLauncher.Status(this);
	}
	
	public AbstractGDBCommandLauncher(String platform, File gdbInit, String[] GDBParams){
		this(platform, gdbInit, TIMEOUT, GDBParams);
	}
	
	public AbstractGDBCommandLauncher(String platform, File gdbInit){
		this(platform, gdbInit, TIMEOUT, null);
	}
	
	public AbstractGDBCommandLauncher(String platform){
		this(platform, null, TIMEOUT, null);
	}
	
	public boolean disconnectGDBConsole() {
		if (GDBConsole != null && GDBConsole.isRunning())
			GDBConsole.stopConsole();
		return true;
	}
	
	public boolean connectGDBConsole() {
		if (GDBConsole != null) {
			if (!GDBConsole.isRunning())
				return initializeGDBConsole();
			return true;
		} else {
			return initializeGDBConsole();
		}
	}

	@Override
	public AbstractRemoteCommandLauncher connect() {
		if (start())
			return this;
		else 
			return null;
	}

	@Override
	public boolean disconnect() {
		return stop();
	}
	
	public String getPlatform() {
		return platform;
	}
	
	public void setParams(String[] params){
		this.params = null;
		this.params = params;
	}
	
	public void setPlatform(String platform) {
		this.platform = platform;
	}
	
	@Override
	public boolean isRunning() {
		if (GDBConsole == null)
			return false;
		else 
			return GDBConsole.isRunning();
	}
	
	@Override
	public String getDefaultPrompt(){
		return PROMPT;
	}

	@Override
	public int getDefaultTimeout(){
		return TIMEOUT;
	}
	
	@Override
	public boolean isConnected(){
		return isRunning();
	}
	
	@Override
	public boolean reboot(String prompt, int timeout) {
		// reboot cannot be executed for the moment!!
		return true;
	}
		
	@Override
	public boolean sendCommand(String command, String prompt, int timeout) {
		// newCommand skips all work while TimeOut is set, so it is cleared here; otherwise one
		// timeout would block every later command.
		if (GDBConsole != null)
			GDBConsole.TimeOut = false;
		if ( (GDBConsole != null) && isRunning()) { 
			try {
				// The timeout is in seconds and the console expects milliseconds, e.g. 5 becomes
				// 5000.
				GDBConsole.newCommand(command,prompt,timeout * 1000);
				if (GDBConsole.TimeOut) {
				    setErrorMessage("Time-Out error sending command " + command, -1, false);
				    return false;
				}
				// remoteAnswer is updated only when the prompt came back in time. The error check
				// reads stderr, not this answer.
				remoteAnswer = GDBConsole.answer;
				return checkErrors(getErrorAnswer());
			} catch (IOException e1) {
				setErrorMessage("Error while sending command: " + command, -1,
						false);
				return false;
			}
		}
		
		setErrorMessage("Unable to connect to target device", -1, false);
		return false;
	}
	
	/**
	 * Looks for known failure texts in GDB's stderr; the first match wins. Every match except
	 * "denied" also stops the console. A null answer, or one with no match, clears the error state
	 * and returns true. GDBConsole must already exist.
	 */
	protected boolean checkErrors(String answer) {
		
		if (answer != null) {
			// Connection reset by peer
			if (answer.trim().contains("reset by peer")){
				setErrorMessage("Connection reset by peer.", -1, true);
				GDBConsole.stopConsole();
				return false;
			// Host unreachable
			} else if (answer.trim().contains("unreachable")){
				setErrorMessage("Host unreachable.", -1, true);
				GDBConsole.stopConsole();
				return false;
			// Remote Communication error
			} else if (answer.trim().contains("Remote communication error")){
				setErrorMessage("Remote Communication error.", -1, true);
				GDBConsole.stopConsole();
				return false;
			// Target detached
			} else if (answer.trim().contains("Target detached")) {
				setErrorMessage("Target detached.", -1, true);
				GDBConsole.stopConsole();
				return false;
			// Watchdog expires
			} else if (answer.trim().contains("Watchdog has expired")){
				setErrorMessage("Watchdog has expired.", -1, true);
				GDBConsole.stopConsole();
				return false;
			// Unable to connect
			} else if (answer.contains("Unable to connect to target device")) {
				setErrorMessage("Unable to connect to target device.", -1, true);
				GDBConsole.stopConsole();
				return false;
			// Connection to the remote target failed
			} else if (answer.contains("Couldn't establish connection to remote target")) {
				setErrorMessage("Couldn't establish connection to remote target.", -1, true);
				GDBConsole.stopConsole();
				return false;
			// Software caused connection abort
			} else if (answer.contains("connection abort")) {
				setErrorMessage("Software caused connection abort.", -1, true);
				GDBConsole.stopConsole();
				return false;
			// Access to remote refused
			} else if (answer.contains("denied")){
				setErrorMessage("Access denied", -1, true);
				return false;
			// Cannot access memory at the current address
			} else if (answer.contains("access memory at")) {
				setErrorMessage("Cannot access memory.", -1, true);
				GDBConsole.stopConsole();
				return false;
			} 
		}
		setErrorMessage("", 0, true);
		return true;
	}
	
	@Override
	public String loadRegisterValue(String address, int length, int mode) {		
		String answer;
		String parsedValue;
		String command;
		// The address is hex without the 0x prefix; "x" prints one word.
		command = "x 0x" + address;
		if (sendCommand(command)){
			answer = getAnswer();
			if (checkErrors(getErrorAnswer())) {
				parsedValue = parseRegister(answer);
			} else {
				return null;
			}
		} else {
			return null;
		}
		return parsedValue;
	}
	
	@Override
	public String[] loadMultipleRegisterValues(String address, int number) {		
		String[] parsedValue;
		String answer;
		String command;
		// E.g. number 4 and "A0902074" give "x/4 0xA0902074"; the 40 s timeout allows for longer
		// output.
		command = "x/" + number + " 0x" + address;
		if (sendCommand(command, 40)){
			answer = getAnswer();
			if (checkErrors(getErrorAnswer())) {
				parsedValue = parseMultipleRegisters(answer);
			} else {
				return null;
			}
		} else {
			return null;
		}
		return parsedValue;
	}
	
	@Override
	public String dumpMemoryToFile(String startingAddress, String endAddress,
			File destination) {
		String answer;
		String command;
		// Only the file name is passed, so GDB writes it relative to its own working directory.
		// The 80 s timeout covers large ranges.
		command = "dump memory " + destination.getName() + " 0x" + startingAddress + " 0x" + endAddress;
		if (sendCommand(command, 80)){
			answer = getAnswer();
			if (!checkErrors(getErrorAnswer())) {
				return null;
			}
		} else {
			return null;
		}
		return answer;
	}
	
	@Override
	public String loadCommandsAreaAddress() {
		String parsedValue;
		String answer;
		String command;
		// The first token of the reply is the symbol's address, parsed below.
		command = "x &_naDebuggerCommandAreaAddress";
		if (sendCommand(command)){
			answer = getAnswer();
			if (checkErrors(getErrorAnswer())) {
				parsedValue = parseCommandsAreaAddress(answer);
			} else {
				return null;
			}
		} else {
			return null;
		}
		return parsedValue;
	}
	
	@Override
	public boolean writeRegisterValue(String address, int length, String value, int mode) {
		boolean success = false;
		String command;
		// The value is hex without a prefix; length and mode are not used.
		command = "set {long}0x" + address + " = 0x" + value;
		success = sendCommand(command);
		return success;
	}
	
	@Override
	public boolean loadFileToRam(String address, File file) {
		String command;
		if (file != null){
			// Only the file name is passed, so the file must sit in GDB's working directory.
			command = "restore " + file.getName() + " binary 0x" + address;
			return sendCommand(command);
		} else {
			return false;
		}
	}
	
	/**
	 * Expects exactly two tab-separated tokens, e.g. "0xa0902074:" and "0x00280000", which gives
	 * "00280000". Any other token count gives null.
	 */
	private String parseRegister(String answer) {
		StringTokenizer st = new StringTokenizer(answer, "\t");
		String parsedValue;
		int num = st.countTokens();
		String content;
		if (num == 2) {
			st.nextToken();
			content = st.nextToken().trim();
			parsedValue = content.substring(2);
		} else {
			return null;
		}
		return parsedValue;
	}
	
	/**
	 * Skips prompt-echo lines and drops text up to the first colon. It keeps each token longer
	 * than two characters, minus its first two: "0x00000001" becomes "00000001". A line without a
	 * colon is kept whole, since indexOf returns -1 and -1 + 1 is 0.
	 */
	private String[] parseMultipleRegisters(String answer) {
		ArrayList<String> values = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(answer, "\n");
		int numLines = st.countTokens();
		String line;
		String value;
		for (int i = 0; i < numLines; i++){
			line = st.nextToken();
			if (!line.startsWith(getPrompt())) {
				line = line.substring(line.indexOf(":") + 1).replace("\t", " ").trim();
				StringTokenizer st2 = new StringTokenizer(line, " ");
				int numValues = st2.countTokens();
				for (int j = 0; j< numValues; j++){
					value = st2.nextToken().trim();
					if (value.length() > 2){
						value = value.substring(2);
						values.add(value);
					}
				}
			}
		}
		return values.toArray(new String[values.size()]);
	}

	/**
	 * This method Writes one of the leds of the DIGI
	 * development board, using the {@link #writeRegisterValue} method.
	 * This method simulates one running led.
	 */
	public void registerWriteDemo()
	{
		// Set to ON the LEDs: 18 to 24 [paLedEnabled = 0x00280000].
		writeRegisterValue("A0902074", "00280000");

		// Make LEDs' port as output: Selects the normal GPIO operation
		// (PAFUNx -> PAFUN21=0, PAFUN18=0, PAFUN19=0) [paPAFunc = 0x18181C18].
		writeRegisterValue("A0902054", "18181C18");

		// Configure all LEDs' ports as output: All 8 ports are set as MODEx -> 00
		// (PAPDEN21/PAOP21=0/=0 PAPDEN18/PAOP18=0/=0 PAPDEN19/PAOP19=0/=0)
		// (PAPDEN22/PAOP22=0/=0 PAPDEN23/PAOP23=0/=0 PAPDEN20/PAOP20=0/=0)
		// (PAPDEN24/PAOP24=0/=0 PAPDEN27/PAOP27=0/=0)
		// [paPConfig = 0x181C1818]
		writeRegisterValue("A0902050", "181C1818");

		// 100 rounds of two one-second pauses, roughly 200 s. It stops at the first failed write;
		// interruptions are ignored.
		for (int i = 0; i < 100; i++) {
			// Set Digital Out LED 4 to ON [paOutput = 0x00040000]
			if (writeRegisterValue("A0902074", "00040000") != true)
				break;
			try {
				Thread.currentThread();
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// Not used
			}// Set Digital Out LED 6 to ON [paOutput = 0x00200000]
			if (writeRegisterValue("A0902074", "00200000") != true)
				break;
				
			try {
				// Waits 1 second...
				Thread.currentThread();
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// Not used
			}
		}//i
		
	}

	/**
	 * This method Reads one of the Switches of the DIGI
	 * development board, using the {@link #loadRegisterValue()} method.
	 */
	public void registerReadDemo()
	{
		String reg;
		boolean contin = true;
		
		// Set to ON the LEDs: 18/19=ON [paLedEnabled = 0x00240000].
		writeRegisterValue("A0902074", "00240000");
		
		// Make LEDs' port as output: Selects the normal GPIO operation
		// (PAFUNx -> PAFUN21=0, PAFUN18=0, PAFUN19=0) [paPAFunc = 0x18181C18].		
		writeRegisterValue("A0902054", "18181C18");
		
		// Configure all LEDs' ports as output: All 8 ports are set as MODEx -> 00
		// (PAPDEN21/PAOP21=0/=0 PAPDEN18/PAOP18=0/=0 PAPDEN19/PAOP19=0/=0)
		// (PAPDEN22/PAOP22=0/=0 PAPDEN23/PAOP23=0/=0 PAPDEN20/PAOP20=0/=0)
		// (PAPDEN24/PAOP24=0/=0 PAPDEN27/PAOP27=0/=0)
		// [paPConfig = 0x181C1818]
		writeRegisterValue("A0902050", "181C1818");

		// The loop ends only when a read fails or the sleep is interrupted; either way the console
		// is then stopped.
		while (contin){
			// Read switches state
			reg = loadRegisterValue("A0902084");//Read Input switches register
			if (reg != null) {
				// Bit 17 is switch 1 and bit 20 is switch 2; a 0 bit means the switch is set. E.g.
				// "00120000" has both bits 1, so both LEDs light.
				long result = ((Long.parseLong(reg, 16))&0x00020000)>>17;//Switch 1 Register mask
				long result2 = ((Long.parseLong(reg, 16))&0x00100000)>>20;//Switch 2 Register mask			
				// Different states...
				if ((result == 0) && (result2 == 0)) { // Switch is set
					writeRegisterValue("A0902074", "00000000"); // Lights OFF port 18, 19, 20, 21, 22, 23 and 24.
				} else if (result == 0) { // Switch is set
					writeRegisterValue("A0902074", "00200000"); // Lights ON port 21.
				} else if (result2 == 0) { // Switch is set
					writeRegisterValue("A0902074", "00040000"); // Lights ON port 19.
				} else {
					writeRegisterValue("A0902074", "00240000"); // Lights ON port 19/21.
				}
				try {
					// Waits 50 miliseconds...
					Thread.currentThread();
					Thread.sleep(50);
				} catch (InterruptedException e) {
					if (WorkbenchUIPlugin.getDefault().isDebugging())
						System.err.println("Error in sleep function");
					contin = false;
				}
			} else {
				contin = false;
				break;
			}//if (reg != null)
		}//while (contin)

		// Disconnects from the target device.
		stop();
	}//registerReadDemo
	
	/**
	 * Pauses 500 ms between stop and start. An interrupt returns false and leaves the console
	 * stopped.
	 */
	@Override
	public boolean restart() {
		// Stops the current process
		stop();
		try {
			Thread.currentThread();
			Thread.sleep(500);
		} catch (InterruptedException e) {
			return false;
		}		
		// Starts a new process.
		return start();
	}
	
	/**
	 * Does nothing if the console is already running, so repeated connect calls reuse it.
	 */
	@Override
	public boolean start() {
		// Checks if console is not running
		if (isRunning())
			return true;
		return initializeGDBConsole();
	}
	
	@Override
	public Process getProcess() {
		return gdbProcess;
	}
	
	@Override
	public boolean stop() {
		// Closes the console terminal.
		if ((GDBConsole != null) && GDBConsole.isRunning()){
			GDBConsole.stopConsole();
		}
		return true;
	}
	
	/**
	 * This method opens a GDB terminal without showing it,
	 * in order to send commands to the GDB environment.<br>
	 * Timeout to wait for GDB connection is of 15 seconds.
	 * 
	 * @return <code>true</code> if GDB host operation was
	 * 		   successful, <code>false</code> otherwise.
	 */
	private boolean initializeGDBConsole() {
		String[] parameters;
		String gdb;
		
		// Initialization always builds a new console, so any running one is stopped first.
		if ( (GDBConsole != null) && GDBConsole.isRunning()) {
			GDBConsole.stopConsole();
		}
		
		if (WorkbenchUIPlugin.getDefault().isDebugging())
			System.err.println("Opening GDB console");
		
		// Two trailing slots are always reserved for the init file and a final empty argument.
		// Caller params replace the defaults entirely, including --cd, e.g. 3 params give 5 slots,
		// with the init file at index 3.
		if (params != null) {
			parameters = new String[params.length + 2];
			for (int i = 0; i < params.length; i++) 
				parameters[i] = params[i];
		} else {
			parameters = new String[5];
			parameters[0] = "-q";
			parameters[1] = "-nw";
			parameters[2] = "--cd=" + WORKING_DIR;
		}
		
		// Generates the GDBinit file if none was given
		if (gdbInit == null)
			if (!generateGDBInitFile())
				return false;
		parameters[parameters.length - 2] = "--command=" + gdbInit.toString();
		parameters[parameters.length - 1] = "";
		
		int success;
		// The old image.elf is deleted first, so the copy below starts from a fresh file. A
		// nonzero copy result means failure.
		File imageRam = new File(WORKING_DIR + IMAGE_RAM);
		// Checks if the "image.elf" already exists (to overwrite).
		if (imageRam.exists()) {
			imageRam.delete();
		}
		// Copies the platform ELF file to "image.elf".
		success = FileUtils.makeSingleCopy(new File(WorkbenchUIPlugin.
				getFlasherImagesDirPath() + platform + ELF_EXTENSION), imageRam);
		if (success != 0) {
			// Error copying file.
			setErrorMessage("Error initializing GDBConsole: " +
			"Could not copy " + platform + ELF_EXTENSION,-1, false);
			return false;
		}
		
		// Get the prompt from GDBInit file
		prompt = getPromptFromGDBInit();
		if (prompt == null) 
			return false;
		setPrompt(prompt);
		
		// Create GDBConsole through the subclass
		gdb = getExecutable();
		GDBConsole = instanceNewGDBConsole(gdb, parameters);
		
		gdbProcess = GDBConsole.startConsole();
		
		if (WorkbenchUIPlugin.getDefault().isDebugging())
			System.err.println("Sending command");
		
		try {
			// After 15 seconds, Interrupts the command (Time Out).
			GDBConsole.newCommand(null,prompt,15000);

			// Time Out error.
			if (GDBConsole.TimeOut) {
			    setErrorMessage("Error initializing GDBConsole. Timeout.",-1, false);
				// Stops the process that never reached its prompt, so isRunning reports false.
				stop();
				return false;
			} else {
				if (WorkbenchUIPlugin.getDefault().isDebugging())
					System.err.println("Command received");
				// Startup stderr is checked like any command's.
				if (checkErrors(getErrorAnswer())) {
					// Return to Idle status, without any error.
					setErrorMessage("", 0, true);
					return true;
				} else {
					return false;
				}
			}
		} catch (IOException e) {
			// Error.
			setErrorMessage("Error initializing GDBConsole: " +
			e.getMessage(),-1, false);
			return false;
		}
	}
	
	@Override
	public boolean setReadingRegisters(boolean reading){
		// Not needed for GDB in Workbench
		return false;
	}
	
	/**
	 * Must return a console for the given executable and argument list; it is started right after.
	 */
	public abstract AbstractGDBConsole instanceNewGDBConsole(String gdb, String[] parameters);
	
	public abstract String getExecutable();
	
	/**
	 * Generates a GdbInit file with the necessary commands to setup the GDB environment.
	 * 
	 * @return {@code true} if File was successfully created, {@code false} otherwise.
	 */
	public abstract boolean generateGDBInitFile();
	
	/**
	 * Retrieves the prompt line from GDBInit file.
	 * 
	 * @return A String matching the prompt line, {@code null} if there was an error.
	 */
	private String getPromptFromGDBInit() {
		if (!gdbInit.exists()){
			setErrorMessage("Error initializing GDBConsole: " +
					"Could not retrieve prompt, GdbInit file does not exist" ,-1, false);
			return null;
		}
		BufferedReader reader = null;
		boolean read = true;
		String prompt = PROMPT;
		try {
			reader = new BufferedReader(new FileReader(gdbInit));
			String line, value;
			while (read){
				line = reader.readLine();
				if (line == null){
					read = false;
					reader.close();
				} else {
					if (line.contains(PROMPT_LINE)){
						value = line.trim().substring(PROMPT_LINE.length());
						prompt = value.trim();
						read = false;
					}
				}
			}
			reader.close();
			return prompt;
		} catch (FileNotFoundException e) {
			setErrorMessage("Error initializing GDBConsole: " +
					"Could not retrieve prompt, GdbInit file does not exist" ,-1, false);
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			setErrorMessage("Error initializing GDBConsole: " +
					"Could not retrieve prompt: " + e.getMessage() ,-1, false);
			e.printStackTrace();
			return null;
		}		
	}
	
	/**
	 * Parses the answer from the "x" memory command to get the Commands Area address for this particular device.
	 * 
	 * @param answer the answer from the GDB console.
	 * 
	 * @return A String containing the Commands Area address on success, <code>null</code>
	 * 		otherwise.
	 */
	private String parseCommandsAreaAddress(String answer) {
		if (answer == null)
			return null;
		String address = null; 
		StringTokenizer st = new StringTokenizer(answer, " ");
		 
		if (st.countTokens() == 0)
			return null;
		
		address = st.nextToken();
		if (!address.startsWith("0x"))
			return null;
		
		return address.substring(2);		
	}
	
	/**
	 * This method retrieves the error answer
	 * @return the GDBConsole.errorAnswer string
	 */
	private String getErrorAnswer() {
		// Only valid once GDBConsole has been created.
		return GDBConsole.errorAnswer;
	}
}
