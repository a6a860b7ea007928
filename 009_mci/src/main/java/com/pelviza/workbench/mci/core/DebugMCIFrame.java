package com.pelviza.workbench.mci.core;

import com.pelviza.workbench.mci.utils.ByteArrayUtils;

/**
 * This class represents a Debug MCI protocol layer frame, extending the
 * basic MCI frame with the features of the debug frame. 
 * 
 *
 */
public class DebugMCIFrame extends MCIFrame {
	
//----------------------------------------- Class static part begins -----------------------------------------
	
	//------------- Debug commands -------------
	// Debug command.
	/**
	 * Debug command.
	 */
	public static final int DEBUG_COMMAND = 0;
	
	// Debug fixed string command.
	/**
	 * Debug fixed string command.
	 */
	public static final int FIXSTRING = 1;
	
	// Debug format command.
	/**
	 * Debug format command.
	 */
	public static final int FORMAT_COMMAND = 2;
	
	// Debug fixed format command.
	/**
	 * Debug fixed format command.
	 */
	public static final int FIXFORMAT_COMMAND = 3;
	
	// Debug request fixed string command.
	/**
	 * Debug request fixed string command.
	 */
	public static final int REQFIXSTR_COMMAND = 4;
	//------------- Debug commands -------------
	
	// Debug command name.
	/**
	 * Debug command name.
	 */
	public static final String DEBUG_COMMAND_NAME 	= "STRING";
	
	// Debug fixed string command name.
	/**
	 * Debug fixed string command name.
	 */
	public static final String FIXSTRING_COMMAND_NAME = "FIXSTRING";
	
	// Debug format command name.
	/**
	 * Debug format command name.
	 */
	public static final String FORMAT_COMMAND_NAME 	= "FORMAT";
	
	// Debug fixed formatstring command name.
	/**
	 * Debug fixed format command name.
	 */
	public static final String FIXFORMAT_COMMAND_NAME = "FIXFORMAT";
	
	// Debug request fixed string command name.
	/**
	 * Debug request fixed string command name.
	 */
	public static final String REQFIXSTR_COMMAND_NAME = "REQFIXSTR";
	
	/**
	 * Debug commands names array.
	 */
	private static final String[] COMMAND_NAMES= {DEBUG_COMMAND_NAME, FIXSTRING_COMMAND_NAME, FORMAT_COMMAND_NAME, FIXFORMAT_COMMAND_NAME, REQFIXSTR_COMMAND_NAME};
	
	
	// Debug channel constants.
	public static final int MIN_SUBCHANNEL = 0;
	/**
	 * The subchannel is written into one byte (DSC_LENGTH), which gives the 0..255 range.
	 */
	public static final int MAX_SUBCHANNEL = 255;

	// Debug field length constants.
	public static final int DSC_LENGTH = 1;
	
	// Debug channel default value.
	private static final int NO_SUBCHANNEL = 256;
	
	
//---------------------------------------------------------------------
//--------------------------------- Class static part end -------------
//---------------------------------------------------------------------
	
//----------------------------------------- Methods part begins -----------------------------------------
	
	/**
	 * Constructor of this class.
	 * 
	 * @param seqNumber the frame sequence number.
	 * @param commandID the frame command.
	 * @param debugConfiguration the frame payload.
	 */
	public DebugMCIFrame(int seqNumber, int commandID, byte[] debugConfiguration) {
		// Debug frames use channel 7.
		super(7, seqNumber, commandID, debugConfiguration);
	}
	
	public DebugMCIFrame(MCIFrame frame) {
		super(frame.generateFrameByteArray());
	}
	
	/**
	 * Creates a new Configure debug frame with the provided parameters.
	 * 
	 * @param sequenceNumber - the sequence number of the frame
	 * @param debugConfiguration - the data configuration.
	 * @return the New Configure debug MCI frame with the provided parameters.
	 */
	public static DebugMCIFrame newConfigureDebugFrame(int sequenceNumber, byte[] debugConfiguration) {
		// Configure and read frames all use DEBUG_COMMAND and differ only in their payload.
		return new DebugMCIFrame(sequenceNumber, DebugMCIFrame.DEBUG_COMMAND,  debugConfiguration);
	}
	
	/**
	 * Creates a new Configure debug frame with the provided parameters.
	 * 
	 * <p>This method will assign the frame a sequence number generated
	 * automatically.</p>
	 * 
	 * @param debugConfiguration - the data configuration.
	 * @return the New Configure debug MCI frame with the provided parameters.
	 */
	public static DebugMCIFrame newConfigureDebugFrame(byte[] debugConfiguration) {
		return newConfigureDebugFrame(-1, debugConfiguration);
	}
	
	/**
	 * Creates a Read Configure debug frame.
	 * 
	 * @param sequenceNumber - the sequence number of the frame.
	 * @return the Read Configure debug MCI frame.
	 */
	public static DebugMCIFrame newReadDebugFrameConfiguration(int sequenceNumber) {
		// A null payload carries no subchannel; getSubChannel() then returns NO_SUBCHANNEL.
		return newConfigureDebugFrame(sequenceNumber, null);
	}
	
	/**
	 * Creates a Read Configure debug frame.
	 * 
	 * @param sequenceNumber - the sequence number of the frame.
	 * @param debugSubchannel
	 * @return the Read Configure debug MCI frame.
	 */
	public static DebugMCIFrame newReadDebugFrameConfiguration(int sequenceNumber, int debugSubchannel) {
		return newReadDebugFrameConfiguration(sequenceNumber, debugSubchannel, null);
	}
	
	/**
	 * Creates a Read Configure debug frame. The payload holds the
	 * subchannel, the data and a trailing null byte; it stays empty
	 * when the subchannel is out of range.
	 * 
	 * @param sequenceNumber - the sequence number of the frame.
	 * @param debugSubchannel
	 * @param data
	 * @return the Read Configure debug MCI frame.
	 */
	public static DebugMCIFrame newReadDebugFrameConfiguration(int sequenceNumber, int debugSubchannel, byte[] data) {
		byte[] debugConf = null;
		// An out-of-range subchannel still produces a frame, with a null payload and no error
		// reported.
		if ((debugSubchannel < MIN_SUBCHANNEL) || (debugSubchannel > MAX_SUBCHANNEL)) {
			debugConf = null;
		} else {
			if (data == null) {
				// With no data, the payload is just the subchannel byte and the zero terminator.
				debugConf = new byte[2];
			} else {
				// Data goes after the subchannel byte. For example, 3 data bytes give 5 bytes:
				// subchannel, d0, d1, d2, 0.
				debugConf = new byte[data.length + 2];
				ByteArrayUtils.writeByteArray(data, debugConf,  DSC_LENGTH);
			}
			debugConf[0] = (byte) debugSubchannel;
			debugConf[debugConf.length - 1] = 0x0;
		}
		return new DebugMCIFrame(sequenceNumber, DebugMCIFrame.DEBUG_COMMAND, debugConf);
	}
	
	/**
	 * Creates a Read Configure debug frame.
	 * 
	 * <p>This method will assign the frame a sequence number generated
	 * automatically.</p>
	 * 
	 * @return the Read Configure debug MCI frame
	 */
	public static DebugMCIFrame newReadDebugFrameConfiguration() {
		return newReadDebugFrameConfiguration(-1);
	}
	
	public int getSubChannel()
	{
		byte[] data = getPayload();
		// 256 lies outside 0..255, so callers can tell a frame without payload from a real
		// subchannel.
		if (data == null || data.length == 0)
			return NO_SUBCHANNEL;
		return getPayload()[0] & 0xFF;
	}
	
	public byte[] getData()
	{
		byte[] data = getPayload();
		if (data == null || data.length == 0)
			return new byte[0];	
		// Drops only the leading subchannel byte; any trailing zero byte stays. For example, a
		// 5-byte payload returns 4 bytes.
		byte[] returnData = new byte[data.length - DSC_LENGTH];
		System.arraycopy(data, DSC_LENGTH, returnData, 0, returnData.length);
		return returnData;	
	}
	
	/**
	 * Returns the commands name array.
	 * 
	 * @return the commands name array.
	 */
	protected String[] getCommandNameArray(){
		// Entries are in command-ID order (STRING=0 up to REQFIXSTR=4).
		return COMMAND_NAMES;
	}
//---------------------------------------------------------------------
//---------------------------------- Methods part end -----------------
//---------------------------------------------------------------------
	
}
