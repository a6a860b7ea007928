package com.pelviza.workbench.ui.internal.flasher;

import com.pelviza.workbench.core.Hexadecimal;
import com.pelviza.workbench.ui.WorkbenchUIPlugin;
import com.pelviza.workbench.ui.internal.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Suppresses Eclipse discouraged-access warnings.
 */
@SuppressWarnings("restriction")
public abstract class AbstractFlashTargetHandler {

	// Constants.
	private static final int BUFF_SIZE = 32;

	/**
	 * Written into the header of every buffer sent; "ESP" in a read header means the other side
	 * holds control.
	 */
	public static final String TARGET_CONTROL = "EMB";
	public static final String ESP_CONTROL = "ESP";

	public static final String DAT_EXTENSION = ".dat";
	public static final String BIN_EXTENSION = ".bin";

	/**
	 * Resolved when the class loads, so the plugin must already be active. File names are appended
	 * with no separator, so the directory string must end with one.
	 */
	public static final String WORKING_DIR = WorkbenchUIPlugin.getDefault().getFlasherWorkingDirectory();
	public static final String TEMP_DATA_FILE = WORKING_DIR + "data" + DAT_EXTENSION;
	public static final String DUMP_FILE = WORKING_DIR + "dump" + BIN_EXTENSION;

	// Variables.
	private int platform;
	private int processor;
	/**
	 * These values stay -1 until set by the constructor or by the target's answers.
	 */
	private int commandsAddress = -1;
	private int paramsAddress = -1;
	private int dataAddress = -1;
	private int allocatedMemory = -1;

	private AbstractGDBCommandLauncher launcher;

	/**
	 * 32 bytes = 8 registers of 4 bytes; this is the block read from and written to
	 * commandsAddress.
	 */
	private byte[] buffer = new byte[BUFF_SIZE];

	private byte[] dataRead;

	private FlashLayout flashLayout;

	/**
	 * Constructor.
	 * 
	 * @param launcher The command launcher used to access the target.
	 * @param address The commands buffer address.
	 */
	public AbstractFlashTargetHandler(AbstractGDBCommandLauncher launcher, int address) {
		this.launcher = launcher;
		this.commandsAddress = address;
	}

	/**
	 * This method retrieves the command launcher.
	 * 
	 * @return The target's command launcher.
	 */
	public AbstractGDBCommandLauncher getCommandLauncher() {
		return this.launcher;
	}

	/**
	 * This method sets the commands address to a specific value.
	 * 
	 * @param address The new commands address.
	 */
	public void setBufferAddress(int address) {
		this.commandsAddress = address;
	}

	/**
	 * This method retrieves the commands address.
	 * 
	 * @return The commands address.
	 */
	public int getBufferAddress() {
		return this.commandsAddress;
	}

	/**
	 * This method retrieves the memory address available to write command parameters.
	 * 
	 * @return The memory address to write parameters.
	 */
	public int getParamsAddress() {
		return this.paramsAddress;
	}

	/**
	 * Retrieves the data address of the allocated memory.
	 * 
	 * @return The data address.
	 */
	public int getDataAddress() {
		return this.dataAddress;
	}

	/**
	 * This method reads the command buffer from the commands address.
	 * 
	 * @return A byte-array containing the current buffer content.
	 */
	public byte[] readCommandBuff() {
		// Total registers to read: command buffer (32 bytes = 8 registers).
		int numRegisters = 8;

		// Convert the commands address to a hexadecimal string.
		String startingAddress = Integer.toHexString(commandsAddress);

		// Clear the previous data.
		clearBuffer();

		// Load the registers.
		String[] answer = launcher.loadMultipleRegisterValues(startingAddress, numRegisters);
		// clearBuffer has already run, so on a null answer the local buffer stays all zeros and
		// espHasControl reports false.
		if (answer == null)
			return null;

		// Copy the data to the local buffer.
		for (int i = 0; i < answer.length; i++) {
			for (int k = 0; k < 4; k++) {
				// Each register string must hold at least eight hex digits. Two digits per byte
				// give 8 registers x 4 bytes, which fills the 32-byte buffer.
				String byteValue = answer[i].substring(k * 2, k * 2 + 2); // Each register has 4 bytes.
				try {
					int l = Integer.valueOf(byteValue, 16);
					buffer[i * 4 + k] = (byte)l;
				} catch (Exception e) {
					System.err.println("ERROR: Received " + answer);
					// On any parse failure the buffer is cleared and null is returned, as for a
					// null answer.
					clearBuffer();
					return null;
				}
			}
		}

		// Set the params address.
		retrieveParamsAddress();

		// The internal array is returned, not a copy, so the next read overwrites what the caller
		// holds.
		return buffer;
	}

	/**
	 * This method writes the commands buffer with the specified byte-array. Execution is up to caller.
	 * 
	 * @param buffer The byte-array to copy into the commands buffer address.
	 * @return True if success, false otherwise.
	 */
	private boolean writeCommandBuffer(byte[] buffer) {
		// Create a file with the buffer data.
		File bufferFile = createFileFromByteArray(buffer);

		// Copy data to the target RAM memory at commands address.
		if (!launcher.loadFileToRam(Hexadecimal.valueOf(commandsAddress), bufferFile))
			return false;

		return true;
	}

	/**
	 * This method retrieves the command parameters' address.
	 */
	private void retrieveParamsAddress() {
		// Get the address of the parameters.
		paramsAddress = FlashCommand.byteArrayToInt(buffer, 4);
	}

	/**
	 * This method returns whether the ESP side has the control or not.
	 * 
	 * @return True if the ESP side owns the control, false otherwise.
	 */
	public boolean espHasControl() {
		// Only the first three bytes are compared, so byte 3 does not affect the result. They are
		// decoded with the platform default charset.
		String header = new String(buffer, 0, 3);
		if (header.equals(ESP_CONTROL))
			return true;
		return false;
	}

	/**
	 * This method returns the current command buffer.
	 * 
	 * @return The current command buffer.
	 */
	public byte[] getCommandBuffer() {
		// This is the same array that readCommandBuff fills; callers see later reads through it.
		return this.buffer;
	}

	/**
	 * This method returns the target's answer to a previously sent command.
	 * 
	 * @return The target's aswer to a previous command.
	 */
	private FlashCommand getAnswer() {
		// Buffer layout: header at 0-3, parameters address at 4-7, command at 8-19, answer at
		// 20-31.
		byte[] answerBuffer = new byte[12];
		for (int i = 0; i < 12; i++) {
			answerBuffer[i] = buffer[20 + i];
		}

		FlashCommand answer = new FlashCommand(answerBuffer);
		if (answer.isNull())
			return null;

		return answer;
	}

	/**
	 * Clears the buffer content (setting zeros).
	 */
	private void clearBuffer() {
		for (int i = 0; i < buffer.length; i++)
			buffer[i] = 0;
	}

	/**
	 * Creates a new command with the specified ID and number of parameters.
	 * 
	 * @param id The command's ID.
	 * @param numParams The number of parameters that the command will use.
	 * @return The newly created command.
	 */
	private FlashCommand newCommand(int id, int numParams) {
		return new FlashCommand(id, 0, numParams);
	}

	/**
	 * Creates a new command to perform a flash erase operation on the entire flash.
	 * 
	 * @return The newly created command.
	 */
	public FlashCommand newEraseFlashCommand() {
		return newCommand(FlashCommand.CMD_ERASE_FLASH_ALL, 0);
	}

	/**
	 * Creates a new command to stop the processing daemon.
	 * 
	 * @return The newly created command.
	 */
	public FlashCommand newStopDaemonCommand() {
		return newCommand(FlashCommand.CMD_STOP_DEMON, 0);
	}

	/**
	 * Creates a new command to retrieve the number of sectors available on the flash.
	 * 
	 * @return The newly created command.
	 */
	public FlashCommand newGetSectorsNumberCommand() {
		return newCommand(FlashCommand.CMD_GET_NUMBER_OF_SECTORS, 0);
	}

	/**
	 * Creates a new command to retrieve the flash sectors layout information.
	 * 
	 * @return The newly created command.
	 */
	public FlashCommand newGetFlashLayoutCommand() {
		return newCommand(FlashCommand.CMD_GET_FLASH_LAYOUT, 0);
	}

	/**
	 * Creates a new command to retrieve the processor information.
	 * 
	 * @return The newly created command.
	 */
	public FlashCommand newGetProcessorIformationCommand() {
		return newCommand(FlashCommand.CMD_GET_PROCESSOR_INFORMATION, 0);
	}

	/**
	 * Creates a new command to allocate memory.
	 * 
	 * @param size The size (in bytes) of the memory to allocate.
	 * @return The newly created command.
	 */
	public FlashCommand newAllocateMemoryCommand(int size) {
		// Write size parameter; null is returned if it cannot be written.
		if (!writeParameter(size, 0))
			return null;
		// The size parameter is already on the target when this returns, before the command is
		// sent. paramsAddress must therefore come from an earlier readCommandBuff.
		return newCommand(FlashCommand.CMD_ALLOCATE_MEMORY, 1);
	}

	/**
	 * Creates a new command to free allocated memory.
	 * 
	 * @return The newly created command.
	 */
	public FlashCommand newFreeMemoryCommand() {
		return newCommand(FlashCommand.CMD_FREE_MEMORY, 0);
	}

	/**
	 * Creates a new command to write a flash sector.
	 * 
	 * @param numSector The current sector number.
	 * @param offset The sector's write address offset.
	 * @param size The size (in bytes) of the sector.
	 * @param dataAddress The address of the data source (usually, placed on allocated memory).
	 * @param writeOptions The options to write the sector.
	 * @return The newly created command.
	 */
	public FlashCommand newWriteSectorCommand(int numSector, int offset, int size, int dataAddress,
			int writeOptions) {
		// Five 4-byte parameters in the order sector, offset, size, data address, write options.
		// They are loaded at paramsAddress before the command is returned; null is returned if
		// they cannot be loaded.
		byte[] parametersBuffer = new byte[20];

		byte[] intValue = FlashCommand.intToByteArray(numSector);
		for (int i = 0; i < 4; i++)
			parametersBuffer[i] = intValue[i];
		intValue = FlashCommand.intToByteArray(offset);
		for (int i = 0; i < 4; i++)
			parametersBuffer[4 + i] = intValue[i];
		intValue = FlashCommand.intToByteArray(size);
		for (int i = 0; i < 4; i++)
			parametersBuffer[8 + i] = intValue[i];
		intValue = FlashCommand.intToByteArray(dataAddress);
		for (int i = 0; i < 4; i++)
			parametersBuffer[12 + i] = intValue[i];
		intValue = FlashCommand.intToByteArray(writeOptions);
		for (int i = 0; i < 4; i++)
			parametersBuffer[16 + i] = intValue[i];

		// Create a file with the parameters.
		File dataFile = createFileFromByteArray(parametersBuffer);

		// Copy the data to the address.
		if (dataFile == null || !launcher.loadFileToRam(Hexadecimal.valueOf(paramsAddress), dataFile))
			return null;

		return newCommand(FlashCommand.CMD_WRITE_FLASH_SECTOR, 5);
	}

	/**
	 * Creates a new command to write a flash image.
	 * 
	 * @param numSector The current sector number.
	 * @param offset The sector's write address offset.
	 * @param size The size (in bytes) of the sector.
	 * @param dataAddress The address of the data source (usually, placed on allocated memory).
	 * @param writeOptions The options to write the sector.
	 * @return The newly created command.
	 */
	public FlashCommand newWriteFlashImageCommand(int numSector, int offset, int size, int dataAddress,
			int writeOptions) {
		FlashCommand writeSectorCommand = newWriteSectorCommand(numSector, offset, size, dataAddress, writeOptions);
		// Only the ID differs from a sector write; the five parameters were already loaded by
		// newWriteSectorCommand.
		if (writeSectorCommand != null)
			writeSectorCommand.setId(FlashCommand.CMD_WRITE_FLASH_IMAGE);
		return writeSectorCommand;
	}

	/**
	 * Creates a new command to read a flash sector.
	 * 
	 * @param numSector The current sector number.
	 * @param offset The sector's read address offset.
	 * @param size The size (in bytes) of the sector.
	 * @param dataAddress The address of the data source (usually, placed on allocated memory).
	 * @return The newly created command.
	 */
	public FlashCommand newReadSectorCommand(int numSector, int offset, int size, int dataAddress) {
		// Four 4-byte parameters in the order sector, offset, size, data address.
		byte[] parametersBuffer = new byte[16];

		byte[] intValue = FlashCommand.intToByteArray(numSector);
		for (int i = 0; i < 4; i++)
			parametersBuffer[i] = intValue[i];
		intValue = FlashCommand.intToByteArray(offset);
		for (int i = 0; i < 4; i++)
			parametersBuffer[4 + i] = intValue[i];
		intValue = FlashCommand.intToByteArray(size);
		for (int i = 0; i < 4; i++)
			parametersBuffer[8 + i] = intValue[i];
		intValue = FlashCommand.intToByteArray(dataAddress);
		for (int i = 0; i < 4; i++)
			parametersBuffer[12 + i] = intValue[i];

		// Create a file with the parameters.
		File dataFile = createFileFromByteArray(parametersBuffer);

		// Copy the data to the address.
		if (dataFile == null || !launcher.loadFileToRam(Hexadecimal.valueOf(paramsAddress), dataFile))
			return null;

		return newCommand(FlashCommand.CMD_READ_SECTOR, 4);
	}

	/**
	 * Creates a new command to read a flash image.
	 * 
	 * @param numSector The current sector number.
	 * @param offset The sector's read address offset.
	 * @param size The size (in bytes) of the sector.
	 * @param dataAddress The address of the data source (usually, placed on allocated memory).
	 * @return The newly created command.
	 */
	public FlashCommand newReadFlashCommand(int numSector, int offset, int size, int dataAddress) {
		FlashCommand readSectorCommand = newReadSectorCommand(numSector, offset, size, dataAddress);
		// Only the ID differs from a sector read; the parameters were already loaded.
		if (readSectorCommand != null)
			readSectorCommand.setId(FlashCommand.CMD_READ_FLASH);
		return readSectorCommand;
	}

	/**
	 * This method generates a valid buffer byte-array from specified data.
	 * 
	 * @param command The command.
	 * @param answer The answer.
	 * @return A valid byte-array with specified data.
	 */
	private byte[] generateBuffer(FlashCommand command, FlashCommand answer) {
		byte[] generatedBuffer = new byte[BUFF_SIZE];

		byte[] header = TARGET_CONTROL.getBytes();
		// Set the header.
		for (int i = 0; i < header.length; i++)
			generatedBuffer[i] = header[i];
		// New arrays are already zero. With the three-byte header this loop clears bytes 3 to 5,
		// and bytes 4 and 5 are then overwritten by the parameters address.
		if (header.length < 4) {
			for (int j = 0; j < header.length; j++)
				generatedBuffer[header.length + j] = 0;
		}

		// Set the parameters' address.
		byte[] paramsAddr = FlashCommand.intToByteArray(paramsAddress);
		for (int s = 0; s < paramsAddr.length; s++)
			generatedBuffer[4 + s] = paramsAddr[s];

		// Set the command to send.
		if (command != null) {
			byte[] commandBuffer = command.getByteArray();
			for (int k = 0; k < commandBuffer.length; k++)
				generatedBuffer[8 + k] = commandBuffer[k];
		} else {
			for (int k = 0; k < 12; k++)
				generatedBuffer[8 + k] = 0;
		}

		// Set the answer.
		if (answer != null) {
			byte[] answerBuffer = answer.getByteArray();
			for (int k = 0; k < answerBuffer.length; k++)
				generatedBuffer[20 + k] = answerBuffer[k];
		} else {
			for (int k = 0; k < 12; k++)
				generatedBuffer[20 + k] = 0;
		}
		return generatedBuffer;
	}

	/**
	 * This method gets the current buffer. If an answer contained in the buffer is available, parse the answer and do
	 * the corresponding actions.
	 * 
	 * @return True success.
	 */
	public boolean processBuffer() {
		// Retrieve the answer.
		FlashCommand answer = getAnswer();

		// Parse the answer.
		return parseAnswer(answer);
	}

	/**
	 * This method parses an answer and does the corresponding action.
	 * 
	 * @param answer The answer to parse.
	 * @return True success.
	 */
	private boolean parseAnswer(FlashCommand answer) {
		// A null answer means there is nothing to process and counts as success.
		if (answer != null) {
			// Check errors.
			int errorNumber = checkErrors(answer);
			switch (errorNumber) {
				case 0: // No errors.
					break;
				case -1: // There was an error executing the command.
					showError("Error executing command",
							"Error executing command " + FlashCommand.COMMAND_NAMES.get(answer.getId())
									+ ". Unknown error.");
					return false;
				default: // There was a specific error in the current command.
					switch (answer.getId()) {
						case 48:
							// For error code 1 this stores the available size in allocatedMemory;
							// otherwise it resets it to -1. No dialog is shown for this command.
							handleAllocateMemoryError();
							break;
						default:
							showError("Error executing command",
									"Error executing command " + FlashCommand.COMMAND_NAMES.get(answer.getId())
											+ ". Received error " + errorNumber + ".");
							break;
					}
					return false;
			}

			// Get the parameters remaining.
			switch (answer.getId()) {
				// These IDs match the command factories: 16 layout, 17 sector count, 18 processor
				// information, 48 allocate, 49 free, 80 and 81 reads.
				case 16:
					handleGetFlashLayoutAnswer(answer);
					break;
				case 17:
					// The number of sectors is read but not stored.
					readParameter(0);
					break;
				case 18:
					return handleGetProcessorInformationAnswer();
				case 48:
					handleAllocateMemoryAnswer();
					break;
				case 49:
					handleFreeMemoryAnswer();
					break;
				case 81:
					return handleReadFlashAnswer();
				case 80:
					return handleReadFlashAnswer();
				default:
					break;
			}
		}
		return true;
	}

	/**
	 * This method checks possible errors in the command and under certain conditions set if an error was produced while
	 * executing the command.
	 * 
	 * @param answer The answer to check for errors.
	 * @return The error code. -1 means there was an error but don't know what kind of error.
	 */
	private int checkErrors(FlashCommand answer) {
		// Check if there was an error while executing the command.
		if (!commandSuccess(answer)) {
			// Without parameters the failure carries no code, so -1 is returned. A first parameter
			// that reads 0 is also returned as -1, so the failure is not treated as no error.
			if (answer.getNumParams() > 0) {
				String errorNum = readParameter(0);
				if (errorNum != null) {
					int errorCode = Hexadecimal.parseInt(errorNum);
					return errorCode != 0 ? errorCode : -1;
				} else
					return -1;
			} else {
				return -1;
			}
		}
		return 0;
	}

	/**
	 * This method reads a certain parameter from the total amount of parameters in the command buffer.
	 * 
	 * @param paramNumber The parameter number to read.
	 * @return The value of the selected parameter read from the current command buffer.
	 */
	private String readParameter(int paramNumber) {
		// Parameters are 4-byte words from paramsAddress; with paramsAddress 0x1000, parameter 2
		// is read at 0x1008.
		String paramsAddr = Hexadecimal.valueOf(paramsAddress + (4 * paramNumber));
		return launcher.loadRegisterValue(paramsAddr);
	}

	/**
	 * This method reads multiple parameters from the parameters starting address in the command buffer.
	 * 
	 * @param initParam Initial parameter.
	 * @param numParams Number of parameters to read.
	 * @return An array of value of the selected parameters read from the current command buffer.
	 */
	private String[] readMultipleParameters(int initParam, int numParams) {
		String paramsAddr = Hexadecimal.valueOf(paramsAddress + (4 * initParam));
		return launcher.loadMultipleRegisterValues(paramsAddr, numParams);
	}

	/**
	 * This method writes a certain parameter to the total amount of parameters in the command buffer.
	 * 
	 * @param value The value to write.
	 * @param paramNumber The parameter number to write.
	 * 
	 * @return True if success, false otherwise.
	 */
	private boolean writeParameter(int value, int paramNumber) {
		String paramsAddr = Hexadecimal.valueOf(paramsAddress + (4 * paramNumber));
		String valueToWrite = Hexadecimal.valueOf(value);
		return launcher.writeRegisterValue(paramsAddr, valueToWrite);
	}

	/**
	 * Returns whether the command was executed successfully or not.
	 * 
	 * @return True if executed successfully, false otherwise.
	 */
	private boolean commandSuccess(FlashCommand answer) {
		// A null answer counts as success.
		if (answer != null) {
			// Check if the status is different than 0. If so, this indicates
			// there was an error while executing the command.
			if (answer.getStatus() != 0)
				return false;
		}
		return true;
	}

	/**
	 * Handles the answer to get the flash layout command.
	 * 
	 * @param answer The answer to parse.
	 */
	private void handleGetFlashLayoutAnswer(FlashCommand answer) {
		// Read answer parameters.
		String[] values = readMultipleParameters(0, answer.getNumParams());

		// First parameter is the number of sectors in the layout. After it, there are the sizes, offsets, erase
		// statuses and lock statuses of all sectors (4 values per sector).
		int numberOfSectors = Hexadecimal.parseInt(values[0]);
		// The answer holds one count, then four columns of n values, then the image start address,
		// so its length must be 4n+2. For n = 2 that is 10 values: sizes at 1-2, offsets at 3-4,
		// erase statuses at 5-6, lock statuses at 7-8 and the image address at 9. Any other length
		// returns and leaves the layout as it was.
		if (numberOfSectors <= 0 || values.length != numberOfSectors * 4 + 2)
			return;

		for (int i = 0; i < numberOfSectors; i++) {
			// Read every group to make each sector.
			int size = Hexadecimal.parseInt(values[i + 1]);
			int offset = Hexadecimal.parseInt(values[i + 1 + (numberOfSectors)]);
			int eraseStatus = Hexadecimal.parseInt(values[i + 1 + (2 * numberOfSectors)]);
			boolean erased;
			// A status of 0 marks the sector as erased; a lock status of 0 below likewise marks it
			// as locked.
			if (eraseStatus == 0)
				erased = true;
			else
				erased = false;
			int lockStatus = Hexadecimal.parseInt(values[i + 1 + (3 * numberOfSectors)]);
			boolean locked;
			if (lockStatus == 0)
				locked = true;
			else
				locked = false;

			// Create and add the sector to a flash layout.
			FlashSector sector = new FlashSector(i, size, offset, erased, locked);

			// The layout is created once and never reset, so a second layout answer appends its
			// sectors after those already stored.
			if (flashLayout == null)
				flashLayout = new FlashLayout();
			flashLayout.addSector(sector);
		}

		// The last filled parameters indicates the starting image address.
		flashLayout.setImageStartingAddress(values[1 + (4 * numberOfSectors)]);
	}

	/**
	 * Handles the answer to the get processor information command. It sets the platform and processor.
	 * 
	 * @return True if success, false otherwise.
	 */
	private boolean handleGetProcessorInformationAnswer() {
		String value = readParameter(0);
		if (value != null) {
			// The first parameter packs the platform in its first two hex digits and the processor
			// in the next two. A value starting "0103" gives platform 1 and processor 3.
			this.platform = Hexadecimal.parseInt(value.substring(0, 2));
			this.processor = Hexadecimal.parseInt(value.substring(2, 4));
			return true;
		}
		showError("Error getting target information", "Error: could not retrieve traget informationl.");
		return false;
	}

	/**
	 * Handles the answer to a read flash command and sets the array of bytes read.
	 * 
	 * @return True if success, false otherwise.
	 */
	private boolean handleReadFlashAnswer() {

		// Clean the dump file if it exists.
		File dumpedFile = new File(DUMP_FILE);

		if (dumpedFile.exists()) {
			dumpedFile.delete();
		}
		try {
			dumpedFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Dump the image read to the .bin file.
		int bytesRead = Hexadecimal.parseInt(readParameter(0));
		int numRegsToRead = bytesRead / 4;
		if (numRegsToRead * 4 < bytesRead)
			numRegsToRead += 1;

		// Cleared first so that a failed dump leaves getDataRead returning null rather than
		// earlier data.
		dataRead = null;
		// The first parameter is the byte count; the range from the data address to the data
		// address plus that count is dumped to the dump file.
		if (launcher.dumpMemoryToFile(Hexadecimal.valueOf(dataAddress),
				Hexadecimal.valueOf(dataAddress + bytesRead), dumpedFile) == null) {
			showError("Error Reading Flash Data",
					"Error: Could not read flash data from address 0x"
							+ Hexadecimal.valueOf(dataAddress + bytesRead));
			return false;
		}
		// Read the dumped file.
		dataRead = FileUtils.readBytes(dumpedFile, (int)dumpedFile.length(), 0);
		return true;
	}

	/**
	 * Handles the answer to an allocate memory command and stores the data address and allocated size.
	 */
	private void handleAllocateMemoryAnswer() {
		// The first parameter is the address of the data to read/write to the flash.
		dataAddress = Hexadecimal.parseInt(readParameter(0));
		// The second parameter is the size of the allocated memory.
		allocatedMemory = Hexadecimal.parseInt(readParameter(1));
	}

	/**
	 * Retrieves the platform of the target.
	 * 
	 * @return The platform ID.
	 */
	public int getPlatform() {
		return platform;
	}

	/**
	 * Retrieves the processor of the target.
	 * 
	 * @return The processor ID.
	 */
	public int getProcessor() {
		return processor;
	}

	/**
	 * Sends a command to the target.
	 * 
	 * @param command The command to send.
	 * @param answer The answer from the previous command.
	 * @return True if success, false otherwise.
	 */
	public boolean sendCommand(FlashCommand command, FlashCommand answer) {
		// Generate the buffer to send.
		byte[] bufferToSend = generateBuffer(command, answer);

		// Send the buffer.
		return (writeCommandBuffer(bufferToSend));
	}

	/**
	 * Retrieves the flash layout information, null if none.
	 * 
	 * @return The flash layout information, null if not available.
	 */
	public FlashLayout getFlashLayout() {
		return flashLayout;
	}

	/**
	 * Creates a file with data from the specified byte array.
	 * 
	 * @param buffer The byte array to copy into the file.
	 * @return The newly created file, null if something went wrong.
	 */
	public static File createFileFromByteArray(byte[] buffer) {
		// Every call writes the same temp file, so the returned file must be consumed before the
		// next call replaces it. The command builders load it onto the target before returning.
		File myFile = new File(TEMP_DATA_FILE);
		if (myFile.exists()) {
			if (!myFile.delete()) {
				System.err.println("ERROR: Could not delete temp file " + TEMP_DATA_FILE);
			}
		}

		// Write the data into the file.
		try {
			myFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(myFile);
			fos.write(buffer);
			fos.flush();
			fos.close();
			return myFile;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Displays an error dialog with the specified title and message.
	 * 
	 * @param title Error title.
	 * @param message Error message.
	 */
	public static void showError(final String title, final String message) {
		// syncExec runs the dialog on the UI thread and blocks the caller until it is closed, so
		// this can be called from a worker thread.
		WorkbenchUIPlugin.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				Shell shell = new Shell();
				try {
					MessageDialog.openError(shell, title, message);
				} finally {
					shell.dispose();
				}
			}
		});
	}

	/**
	 * Handles errors when attempting to allocate memory.
	 */
	private void handleAllocateMemoryError() {
		// The first parameter is the error code.
		int error = Hexadecimal.parseInt(readParameter(0));
		// With error code 1, the second parameter indicates the available size of memory.
		if (error == 1)
			allocatedMemory = Hexadecimal.parseInt(readParameter(1));
		else
			allocatedMemory = -1;
	}

	/**
	 * Handles free memory answer.
	 */
	private void handleFreeMemoryAnswer() {
		// Only the size is reset; dataAddress keeps the last allocated address.
		allocatedMemory = -1;
	}

	/**
	 * Returns the allocated memory size if the target has allocated memory, {@code -1} otherwise.
	 * 
	 * @return {@code -1} if the target has not allocated memory; the allocated memory otherwise.
	 */
	public int getAllocatedMemorySize() {
		// After an allocation that failed with error code 1, this holds the size the target
		// reported as available, not a size that was allocated.
		return allocatedMemory;
	}

	/**
	 * Returns the commands area address.
	 * 
	 * @param ilmFlasherPath The flasher file path.
	 * @return The commands area address.
	 */
	public abstract int getCommandsAreaAddress(String ilmFlasherPath);

	/**
	 * Returns the data read after a read flash command.
	 * 
	 * @return The data read.
	 */
	public byte[] getDataRead() {
		return dataRead;
	}
}
