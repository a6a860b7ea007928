package com.pelviza.workbench.ui.internal.flasher;

import java.util.HashMap;

/**
 * A command travels as a 12-byte frame of three big-endian ints: id at offset 0, status at 4 and
 * the parameter count at 8.
 */
public class FlashCommand {
	
	// Flash operations
	public static final int CMD_ERASE_FLASH_ALL = 0;		// Erase all flash
	public static final int CMD_ERASE_FLASH_SECTOR = 1;		// Erase one flash sector
	
	
	public static final int CMD_GET_FLASH_LAYOUT = 16;		// Get flash layout
	public static final int CMD_GET_NUMBER_OF_SECTORS = 17;	// Get flash number of sectors
	public static final int CMD_GET_PROCESSOR_INFORMATION = 18;	// Get processor information
	
	// Daemon operations
	public static final int CMD_STOP_DEMON = 32;
	public static final int CMD_START_DEMON = 33;
	
	// Memory operations
	public static final int CMD_ALLOCATE_MEMORY = 48; 		// Allocate memory
	public static final int CMD_FREE_MEMORY = 49; 			// Free allocated memory
	
	// Write operations
	public static final int CMD_WRITE_FLASH_SECTOR = 64; 	// Write one Flash Sector
	public static final int CMD_WRITE_FLASH_IMAGE = 65; 	// Write Image to Flash
	
	// Read flash operations
	public static final int CMD_READ_SECTOR = 80;			// Read one Flash sector
	public static final int CMD_READ_FLASH = 81;			// Read Flash portion
	
	/**
	 * Marks a command with no valid id; a buffer of the wrong length also decodes to this.
	 */
	public static final int CMD_NULL = 99; 					// Null command
	
	//Execution Results
	public static final int EXECUTE_OK = 0;
	public static final int EXECUTE_ERROR = 1;
	
	//Status codes
	public static final int STATUS_TODO = 0;
	public static final int STATUS_COMPLETE = 1;
	
	//Write option
	public static final int WRITE_ERASE_AS_NEEDED = 0;
	public static final int WRITE_ALLWAYS_ERASE = 1;
	public static final int WRITE_DO_NOT_ERASE = 2;

	/**
	 * CMD_NULL has no entry, so a lookup for it returns null.
	 */
	public static final HashMap<Integer,String> COMMAND_NAMES = new HashMap<Integer, String>();
    static {
    	COMMAND_NAMES.put(CMD_ERASE_FLASH_ALL, "Erase entire flash");
    	COMMAND_NAMES.put(CMD_ERASE_FLASH_SECTOR, "Erase one flash sector");
    	COMMAND_NAMES.put(CMD_GET_FLASH_LAYOUT, "Get flash memory layout");
    	COMMAND_NAMES.put(CMD_GET_NUMBER_OF_SECTORS, "Get number of flash sectors");
    	COMMAND_NAMES.put(CMD_GET_PROCESSOR_INFORMATION, "Get processor information");
    	COMMAND_NAMES.put(CMD_STOP_DEMON, "Stop daemon");
    	COMMAND_NAMES.put(CMD_START_DEMON, "Start daemon");
    	COMMAND_NAMES.put(CMD_ALLOCATE_MEMORY, "Allocate memory");
    	COMMAND_NAMES.put(CMD_FREE_MEMORY, "Free allocated memory");
    	COMMAND_NAMES.put(CMD_WRITE_FLASH_SECTOR, "Write one Flash Sector");
    	COMMAND_NAMES.put(CMD_WRITE_FLASH_IMAGE, "Write Image to Flash");
    	COMMAND_NAMES.put(CMD_READ_SECTOR, "Read one Flash sector");
    	COMMAND_NAMES.put(CMD_READ_FLASH, "Read Flash portion");
    	
    }
    
    /**
     * Keyed by the same CMD_* codes as COMMAND_NAMES; a lookup for CMD_NULL returns null.
     */
    public static final HashMap<Integer,Integer> COMMANDS_DURATION = new HashMap<Integer, Integer>();
    static {
    	COMMANDS_DURATION.put(CMD_ERASE_FLASH_ALL, 1000);
    	COMMANDS_DURATION.put(CMD_ERASE_FLASH_SECTOR, 200);
    	COMMANDS_DURATION.put(CMD_GET_FLASH_LAYOUT, 5000);
    	COMMANDS_DURATION.put(CMD_GET_NUMBER_OF_SECTORS, 200);
    	COMMANDS_DURATION.put(CMD_GET_PROCESSOR_INFORMATION, 1000);
    	COMMANDS_DURATION.put(CMD_STOP_DEMON, 200);
    	COMMANDS_DURATION.put(CMD_START_DEMON, 200);
    	COMMANDS_DURATION.put(CMD_ALLOCATE_MEMORY, 1000);
    	COMMANDS_DURATION.put(CMD_FREE_MEMORY, 200);
    	COMMANDS_DURATION.put(CMD_WRITE_FLASH_SECTOR, 1600);
    	COMMANDS_DURATION.put(CMD_WRITE_FLASH_IMAGE, 5000);
    	COMMANDS_DURATION.put(CMD_READ_SECTOR, 2000);
    	COMMANDS_DURATION.put(CMD_READ_FLASH, 2000);
    	
    }
	
	//command attributes
	private int id = CMD_NULL;
	/**
	 * Stays 0 (STATUS_TODO) when the buffer is rejected or when it is never set.
	 */
	private int status; 
	private int numParams;
	
	//command buffer
	private byte[] commandBuffer;
	
	
	/**
	 * class constructor from byte array
	 * 
	 * @param commandBuffer The byte array that contains the command info
	 */
	public FlashCommand(byte[] commandBuffer){
		// The array is kept as given, not copied, and is decoded only once, here.
		this.commandBuffer = commandBuffer;
		fillFromBuffer();
		
	}
	
	/**
	 * class constructor  from command attributes
	 * 
	 * @param id
	 * @param status
	 * @param numParams
	 */
	public FlashCommand(int id, int status, int numParams){
		this.id = id;
		this.status = status;
		this.numParams = numParams;
	}
	
	/**
     * fill the command attributes from the byte array
     * 
     */
	private void fillFromBuffer(){
		
		// Only a buffer of exactly 12 bytes is decoded. Any other length gives a null command with
		// no parameters. A null buffer throws NullPointerException on the length check.
		if (commandBuffer.length < 12 || commandBuffer.length > 12 ){
			id = CMD_NULL;
			numParams = 0;
		}
		else{
			id = byteArrayToInt(commandBuffer, 0);
	        status = byteArrayToInt(commandBuffer, 4);
	        numParams = byteArrayToInt(commandBuffer, 8);
		}
		
	}
	
	/**
	 * returns command id
	 * 
	 * @return The command id
	 */
	public int getId() {
		return id;
	}

	/**
	 * returns command status
	 * 
	 * @return The command status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * returns command number of parameters
	 * 
	 * @return The command number of parameters
	 */
	public int getNumParams() {
		return numParams;
	}

	/**
	 * sets command id
	 * 
	 * @param id The command id
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * sets command status
	 * 
	 * @param status The command status
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * sets command number of parameters
	 * 
	 * @param numParams The command number of parameters
	 */
	public void setNumParams(int numParams) {
		this.numParams = numParams;
	}
	
	/**
	 * checks if command is null
	 * 
	 * @return Whether the command is null or not
	 */
	public boolean isNull(){
		// Only the id decides this; status and parameter count are ignored.
		if (this.id == CMD_NULL)
			return true;
		else
			return false; 
	}
	
	/**
	 * returns byte array with the command attributes
	 * 
	 * @return The command byte array
	 */
	public byte[] getByteArray(){
		// Writes the same layout fillFromBuffer reads, so a command built from attributes can be
		// decoded back into an equal one.
		byte[] buffer = new byte[12];
		byte[] tmpbuffer = new byte[4];
		
		tmpbuffer = intToByteArray(this.id);
		for (int i=0;i<4;i++){
			buffer[i]=tmpbuffer[i];
		}
		tmpbuffer = intToByteArray(this.status);
		for (int i=4;i<8;i++){
			buffer[i]=tmpbuffer[i-4];
		}
		tmpbuffer = intToByteArray(this.numParams);
		for (int i=8;i<12;i++){
			buffer[i]=tmpbuffer[i-8];
		}
		
		return buffer;
	}
	
/**
 * converts byte array to an integer number
 * 
 * @param b The byte array to convert
 * @param offset Offset to start the conversion
 * @return The integer number
 */
	public static int byteArrayToInt(byte[] b, int offset) 
    {
        int value = 0; 
        for (int i = 0; i < 4; i++) 
        {
        	// Big-endian: byte 0 goes to bits 24-31 and byte 3 to bits 0-7. For example, bytes 00
        	// 00 01 02 give 258.
        	int shift = (4 - 1 - i) * 8;
            // The mask stops a negative byte from sign-extending. Without it, 0xFF would add -1
            // instead of 255.
            value += (b[i + offset] & 0x000000FF) << shift;
        }
        return value; 
    }
	
	/**
	 * converts integer number to byte array
	 * 
	 * @param integer to convert
	 * @return The byte array result of the conversion
	 */
	public static byte[] intToByteArray(int integer) 
	{ 
		// The count of bytes needed to hold the value. For 258: 32 - 23 leading zeros = 9 bits,
		// (40 - 23) / 8 = 2 bytes. For 0: (40 - 32) / 8 = 1 byte.
		int byteNum = integer < 0 ? 4 : (40 - Integer.numberOfLeadingZeros (integer)) / 8; 
		byte[] byteArray = new byte[4];

		// Only the low byteNum bytes are filled, from the end backwards; the leading bytes stay
		// zero. For 258 this gives 00 00 01 02.
		for (int n = 0; n < byteNum; n++) 
			byteArray[3 - n] = (byte) (integer >>> (n * 8)); 
		return (byteArray);
	} 


}
