package com.pelviza.workbench.mci.core;

import com.pelviza.workbench.mci.utils.ByteArrayUtils;

/**
 * This class represents the MCIFrame of the SYS channel. It provides the 
 * corresponding MCI Frame(s) for the SYS commands.
 */
public class SystemMCIFrame extends MCIFrame {
	
	// Commands constants.
	public static final int VERSION_COMMAND = 0x00;
	/**
	 * Values double as indices into COMMAND_NAMES, so both lists must keep the same order.
	 */
	public static final int ECMT_COMMAND = 0x01;
	public static final int VCSTAG_COMMAND = 0x02;
	public static final int POFD_COMMAND = 0x03;
	public static final int EXEC_COMMAND = 0x04;
	public static final int OPEN_COMMAND = 0x05;
	public static final int DEBUG_COMMAND = 0x06;
	public static final int RESTART_COMMAND = 0x07;
	public static final int INTERNAL_COMMAND = 0x08;
	
	/**
	 * Command names.
	 */
	public static final String VERSION_COMMAND_NAME = "VERSION";
	public static final String ECMT_COMMAND_NAME = "ECMT";
	public static final String VCSTAG_COMMAND_NAME = "VCSTAG";
	public static final String POFD_COMMAND_NAME = "POFD";
	public static final String EXEC_COMMAND_NAME = "EXEC";
	public static final String OPEN_COMMAND_NAME = "OPEN";
	public static final String DEBUG_COMMAND_NAME = "DEBUG";
	public static final String RESTART_COMMAND_NAME = "RESTART";
	public static final String INTERNAL_COMMAND_NAME = "INTERNAL";
	
	// Command names array.
	private static final String[] COMMAND_NAMES = 
		{
			VERSION_COMMAND_NAME,
			ECMT_COMMAND_NAME,
			VCSTAG_COMMAND_NAME,
			POFD_COMMAND_NAME,
			EXEC_COMMAND_NAME,
			OPEN_COMMAND_NAME,
			DEBUG_COMMAND_NAME,
			RESTART_COMMAND_NAME,
			INTERNAL_COMMAND_NAME
		};
	
	/**
	 * Execution constants.
	 */
	public static final int EXECUTION_AUTO = 0x00;
	/**
	 * First payload byte of an EXEC frame: EXECUTION_AUTO when autoExec is true, EXECUTION_PYTHON
	 * otherwise.
	 */
	public static final int EXECUTION_PYTHON = 0x01;
	
	/**
	 * Creates a new SystemMCIFrame with the provided values. 
	 * 
	 * @param seqNumber - The frame sequence number.
	 * @param command - The frame command.
	 * @param payload - The frame payload field.
	 */
	public SystemMCIFrame(int seqNumber, int command, byte[] payload){
		// The channel is fixed to SYSTEM_CHANNEL; command values above 8 get an empty command
		// name.
		super(SYSTEM_CHANNEL, seqNumber, command, payload);
	}
	
	/**
	 * Creates a new SystemMCIFrame from its super type (MCIFrame).
	 * 
	 * @param frame - A MCIFrame object.
	 */
	public SystemMCIFrame(MCIFrame frame){
		// Serializes and re-parses the given frame, keeping the received HEQ and FCS, and sets
		// expectedSeq to the parsed seq.
		super(frame.generateFrameByteArray());
	}
	
	/**
	 * Returns a newly created MCI Frame for the command VERSION with the 
	 * provided sequence number.
	 * 
	 * @param seqNumber - The sequence number.
	 * 
	 * @return VERSION Frame.
	 */
	public static SystemMCIFrame newGetVersionFrame(int seqNumber){
		// A null payload makes this a six-byte, header-only frame without FCS.
		return new SystemMCIFrame(seqNumber, VERSION_COMMAND, null);
	}
	
	/**
	 * Returns a newly created MCI Frame for the command VERSION with the 
	 * provided sequence number.
	 * 
	 * @return VERSION Frame.
	 */
	public static SystemMCIFrame newGetVersionFrame(){
		return newGetVersionFrame(MCIFrame.NO_SEQ);
	}
	
	/**
	 * Returns a newly created MCI Frame for the command ECMT with the 
	 * provided sequence number.
	 * 
	 * @param seqNumber - The sequence number.
	 * 
	 * @return ECMT Frame.
	 */
	public static SystemMCIFrame newGetErrorMappingFrame(int seqNumber){
		return new SystemMCIFrame(seqNumber, ECMT_COMMAND, null);
	}
	
	/**
	 * Returns a newly created MCI Frame for the command ECMT with the 
	 * provided sequence number.
	 * 
	 * @return ECMT Frame.
	 */
	public static SystemMCIFrame newGetErrorMappingFrame(){
		return newGetErrorMappingFrame(MCIFrame.NO_SEQ);
	}
	
	/**
	 * Returns a newly created MCI Frame for the command VCSTAG with the 
	 * provided sequence number.
	 * 
	 * @param seqNumber - The sequence number.
	 * 
	 * @return VCSTAG Frame.
	 */
	public static SystemMCIFrame newGetVersionControlTagFrame(int seqNumber){
		return new SystemMCIFrame(seqNumber, VCSTAG_COMMAND, null);
	}
	
	/**
	 * Returns a newly created MCI Frame for the command VCSTAG with the 
	 * provided sequence number.
	 * 
	 * @return VCSTAG Frame.
	 */
	public static SystemMCIFrame newGetVersionControlTagFrame(){
		return newGetVersionControlTagFrame(MCIFrame.NO_SEQ);
	}
	
	/**
	 * Returns a newly created MCI Frame for the command POFD with the 
	 * provided sequence number.
	 * 
	 * @param seqNumber - The sequence number.
	 * 
	 * @return POFD Frame.
	 */
	public static SystemMCIFrame newResetObjectsFrame(int seqNumber){
		return new SystemMCIFrame(seqNumber, POFD_COMMAND, null);
	}
	
	/**
	 * Returns a newly created MCI Frame for the command POFD with the 
	 * provided sequence number.
	 * 
	 * @return POFD Frame.
	 */
	public static SystemMCIFrame newResetObjectsFrame(){
		return newResetObjectsFrame(MCIFrame.NO_SEQ);
	}
	
	/**
	 * Returns a newly created MCI Frame for the command EXEC with the 
	 * provided sequence number.
	 * 
	 * @param seqNumber - The sequence number.
	 * @param autoExec - <code>true</code> if EXEC automatic is activated, 
	 * <code>false</code> otherwise.
	 * @param prog - Name of the program to execute.
	 * @param args - Array that contains the arguments for the program to execute.
	 * 
	 * @return EXEC Frame.
	 */
	public static SystemMCIFrame newExecProgramFrame(int seqNumber,
			boolean autoExec, String prog, String[] args){
		
		// Merge the program and the args to get the full exec parameters.
		String progLocal = prog;
		// Arguments are joined with single spaces and no quoting, so an argument containing a
		// space reads as two. For example, prog "app.py" with args {"-v", "x"} gives "app.py -v
		// x". A null args sends the program name alone.
		if(args != null){
			for(String arg : args)
				progLocal += " " + arg;
		}
		
		// Create the byte array with the corresponding length.
		byte[] progBytes = progLocal.getBytes();
		byte[] progArray = new byte[progBytes.length+2];
		
		// Add the execution constant (auto or python).
		if(autoExec)
			progArray[0] = (byte)SystemMCIFrame.EXECUTION_AUTO;
		else
			progArray[0] = (byte)SystemMCIFrame.EXECUTION_PYTHON;
		
		// Add the program.
		ByteArrayUtils.writeByteArray(progBytes, progArray, 1);
		// The layout is [mode][command line][0], sized as encoded byte count + 2. For example,
		// "app.py" gives 1 + 6 + 1 = 8 bytes.
		progArray[progArray.length-1] = (byte)0;
		
		return new SystemMCIFrame(seqNumber, EXEC_COMMAND, progArray);
	}
	
	/**
	 * Returns a newly created MCI Frame for the command EXEC with the 
	 * provided sequence number.
	 * 
	 * @param autoExec - <code>true</code> if EXEC automatic is activated, 
	 * <code>false</code> otherwise.
	 * @param prog - Name of the program to execute.
	 * @param args - Array that contains the arguments for the program to execute.
	 * 
	 * @return EXEC Frame.
	 */
	public static SystemMCIFrame newExecProgramFrame(boolean autoExec,
			String prog, String[] args){
		return newExecProgramFrame(MCIFrame.NO_SEQ, autoExec, prog, args);
	}
	
	/**
	 * Returns a newly created MCI Frame for the command DEBUG with the 
	 * provided sequence number to read the debug variable.
	 * 
	 * @param seqNumber - The sequence number.
	 * 
	 * @return DEBUG Frame (READ).
	 */
	public static SystemMCIFrame newReadDebugChannelsFrame(int seqNumber){
		// Read and write share DEBUG_COMMAND and differ only in the payload: none for a read, the
		// channel table for a write.
		return new SystemMCIFrame(seqNumber, DEBUG_COMMAND, null);
	}
	
	/**
	 * Returns a newly created MCI Frame for the command DEBUG with the 
	 * provided sequence number to read the debug variable.
	 * 
	 * @return DEBUG Frame (READ).
	 */
	public static SystemMCIFrame newReadDebugChannelsFrame(){
		return newReadDebugChannelsFrame(MCIFrame.NO_SEQ);
	}

	/**
	 * Returns a newly created MCI Frame for the command DEBUG with the 
	 * provided sequence number to write the debug variable.
	 * 
	 * @param seqNumber - The sequence number.
	 * @param chTable - Debug channel table.
	 * 
	 * @return DEBUG Frame (WRITE).
	 */
	public static SystemMCIFrame newWriteDebugChannelsFrame(int seqNumber, byte[] chTable){
		// chTable is sent as given; a null or empty table gives the same header-only frame as a
		// read.
		return new SystemMCIFrame(seqNumber, DEBUG_COMMAND, chTable);
	}
	
	/**
	 * Returns a newly created MCI Frame for the command DEBUG with the 
	 * provided sequence number to write the debug variable.
	 * 
	 * @param chTable - Debug channel table.
	 * 
	 * @return DEBUG Frame (WRITE).
	 */
	public static SystemMCIFrame newWriteDebugChannelsFrame(byte[] chTable){
		return new SystemMCIFrame(MCIFrame.NO_SEQ, DEBUG_COMMAND, chTable);
	}
	
	/**
	 * Returns a newly created MCI Frame for the command RESTART with the 
	 * provided sequence number.
	 * 
	 * @param seqNumber - The sequence number.
	 * 
	 * @return RESTART Frame.
	 */
	public static SystemMCIFrame newRestartFrame(int seqNumber){
		return new SystemMCIFrame(seqNumber, RESTART_COMMAND, null);
	}
	
	/**
	 * Returns a newly created MCI Frame for the command RESTART with the 
	 * provided sequence number.
	 * 
	 * @return RESTART Frame.
	 */
	public static SystemMCIFrame newRestartFrame(){
		return newRestartFrame(MCIFrame.NO_SEQ);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.workbench.mci.core.MCIFrame#getCommandNameArray()
	 */
	protected String[] getCommandNameArray() {
		return COMMAND_NAMES;
	}
}
