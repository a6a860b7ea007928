package com.pelviza.workbench.mci.core;

import com.pelviza.workbench.mci.utils.ByteArrayUtils;

/**
 * This class represents a Control layer frame,  extending the
 * basic MCI frame with the features of the Control frame. 
 * 
 *
 */
public class ControlMCIFrame extends MCIFrame {
	
//----------------------------------------- Class static part begins -----------------------------------------
	
	//------------- Control commands -------------
	// Multiple Frame Setup command.
	/**
	 * Control MFS command.
	 */
	public static final int MFS_COMMAND = 0;
	
	// ACK command.
	/**
	 * Control ACK command.
	 */
	public static final int ACK_COMMAND = 1;
	
	// NAK command.
	/**
	 * Control NAK command.
	 */
	public static final int NAK_COMMAND = 2;
	
	// ENQuery command.
	/**
	 * Control ENQ command.
	 */
	public static final int ENQ_COMMAND = 3;
	
	// Abort all pending frames command.
	/**
	 * Control APF command.
	 */
	public static final int APF_COMMAND = 4;
	//------------- Control commands -------------
	
	private static final String MFS_COMMAND_NAME = "MFS";
	private static final String ACK_COMMAND_NAME = "ACK";
	private static final String NAK_COMMAND_NAME = "NAK";
	private static final String ENQ_COMMAND_NAME = "ENQ";
	private static final String APF_COMMAND_NAME = "APF";
	
	/**
	 * Control commands names array.
	 */
	private static final String[] COMMAND_NAMES= {MFS_COMMAND_NAME, ACK_COMMAND_NAME, NAK_COMMAND_NAME, ENQ_COMMAND_NAME, APF_COMMAND_NAME};
	
	// Data position constants.
	public static final int CNT_POS = 0;
	/**
	 * The max-size field starts right after the 2-byte slot count, so the MFS payload is 4 bytes.
	 */
	public static final int MAX_POS = 2;
	
	// Data length constants.
	public static final int CNT_SIZE = 2;
	public static final int MAX_SIZE = 2;
	
//---------------------------------------------------------------------
//--------------------------------- Class static part end -------------
//---------------------------------------------------------------------
	
//----------------------------------------- Methods part begins -----------------------------------------
	
	/**
	 * Constructor of this class.
	 * 
	 * @param seqNumber the frame sequence number.
	 * @param commandID the frame command.
	 * @param parameter the frame payload.
	 */
	public ControlMCIFrame(int seqNumber, int commandID, byte[] parameter) {
		// Control frames use channel 0, which the is*Frame checks test together with the command.
		super(0, seqNumber, commandID, parameter);
	}
	
	/**
	 * Rebuilt from the encoded bytes, so a received generic frame can be read as a control frame.
	 */
	public ControlMCIFrame(MCIFrame frame) {
		super(frame.generateFrameByteArray());
	}
	
	
	/**
	 * Each value is cast to short, so only its low 16 bits are sent: 70000 slots goes out as 4464.
	 * MFS always uses sequence number 0.
	 */
	public static ControlMCIFrame newMFSFrame(int slots, int maxFrameSize)
	{
		byte[] data = new byte[4];
		ByteArrayUtils.writeShort((short)slots, data, CNT_POS);
		ByteArrayUtils.writeShort((short)maxFrameSize, data, MAX_POS);
		
		return new ControlMCIFrame(0, MFS_COMMAND, data);
	}
		
	/**
	 * Creates a new MCI ACK frame.
	 * 
	 * @param sequenceNumber - the sequence number of the frame.
	 * @return the ACK MCI frame.
	 */
	public static ControlMCIFrame newACKFrame(int sequenceNumber) {
		// ACK, NAK and ENQ frames carry no payload.
		return new ControlMCIFrame(sequenceNumber, ACK_COMMAND,  null);
	}
	
	/**
	 * Creates a new MCI ACK frame.
	 * 
	 * <p>This method will assign the frame a sequence number generated
	 * automatically.</p>
	 * 
	 * @return the ACK MCI frame.
	 */
	public static ControlMCIFrame newACKFrame() {
		return newACKFrame(-1);
	}
	
	/**
	 * Creates a new MCI NAK frame.
	 * 
	 * @param sequenceNumber - the sequence number of the frame
	 * @return the NAK MCI frame.
	 */
	public static ControlMCIFrame newNAKFrame(int sequenceNumber) {
		return new ControlMCIFrame(sequenceNumber, NAK_COMMAND,  null);
	}
	
	/**
	 * Creates a new MCI NAK frame.
	 * 
	 * <p>This method will assign the frame a sequence number generated
	 * automatically.</p>
	 * 
	 * @return the NAK MCI frame.
	 */
	public static ControlMCIFrame newNAKFrame() {
		return newNAKFrame(-1);
	}
	
	/**
	 * Creates a new MCI ENQ frame.
	 * 
	 * @param sequenceNumber - the sequence number of the frame.
	 * @return the ENQ MCI frame.
	 */
	public static ControlMCIFrame newENQFrame(int sequenceNumber) {
		return new ControlMCIFrame(sequenceNumber, ENQ_COMMAND,  null);
	}
	
	/**
	 * Creates a new MCI ENQ frame.
	 * 
	 * <p>This method will assign the frame a sequence number generated
	 * automatically.</p>
	 * 
	 * @return the ENQ MCI frame.
	 */
	public static ControlMCIFrame newENQFrame() {
		return newENQFrame(-1);
	}
	
	/**
	 * Checks if this frame is a ACK frame or not.
	 * 
	 * @return
	 * 	- true if the frame is an ACK frame.
	 * 	- false otherwise.
	 */
	public boolean isACKFrame() {
		// & on booleans evaluates both sides; the result is the same as with &&.
		return (channel == 0 & command == ACK_COMMAND);
	}
	
	/**
	 * Checks if this frame is a NAK frame or not.
	 * 
	 * @return
	 * 	- true if the frame is a NAK frame.
	 * 	- false otherwise.
	 */
	public boolean isNAKFrame() {
		return (channel == 0 & command == NAK_COMMAND);
	}

	public boolean isMFSFrame() {
		return (channel == 0 & command == MFS_COMMAND);
	}
	
	public int getAvailableSlots()
	{
		// A frame without payload reports 0 slots. getMaxFrameSize behaves the same way.
		if (payload == null || payload.length == 0)
			return 0;
		
		return ByteArrayUtils.readInteger(payload, CNT_POS, CNT_SIZE);

	}
	
	public int getMaxFrameSize()
	{
		if (payload == null || payload.length == 0)
			return 0;
		
		return ByteArrayUtils.readInteger(payload, MAX_POS, MAX_SIZE);

	}
	 

	/**
	 * Returns the commands name array.
	 * 
	 * @return the commands name array.
	 */
	protected String[] getCommandNameArray(){
		return COMMAND_NAMES;
	}
	
	/**
	 * Control frames accept any sequence number and skip the base sequence-number check.
	 */
	@Override
	protected boolean validateSeqNumber() {
		return true;
	}
	
}
