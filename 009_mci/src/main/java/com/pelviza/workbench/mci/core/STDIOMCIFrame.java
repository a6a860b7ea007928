package com.pelviza.workbench.mci.core;

import com.pelviza.workbench.mci.utils.ByteArrayUtils;

/**
 * This  class represents a MCI Frame of the STDIO channel. It provides the 
 * different MCI Frames for STD commands.
 */
public class STDIOMCIFrame extends MCIFrame {
	
	// Command constants.
	public static final int STDIN_COMMAND = 0x00;
	public static final int STDOUT_COMMAND = 0x01;
	public static final int STDERROR_COMMAND = 0x02;
	
	// Command names constants.
	public static final String STDIN_COMMAND_NAME = "STDIN";
	public static final String STDOUT_COMMAND_NAME = "STDOUT";
	public static final String STDERROR_COMMAND_NAME = "STDERR";
	
	// Command names array.
	private static final String[] COMMAND_NAMES = 
		{
			STDIN_COMMAND_NAME,
			STDOUT_COMMAND_NAME,
			STDERROR_COMMAND_NAME
		};
	
	/**
	 * Creates a new STDIOMCIFrame with the provided values. 
	 * 
	 * @param seqNumber - The frame sequence number.
	 * @param command - The frame command.
	 * @param payload - The frame payload field.
	 */
	public STDIOMCIFrame(int seqNumber, int command, byte[] payload){
		super(STDIO_CHANNEL, seqNumber, command, payload);
	}
	
	/**
	 * Creates a new STDIOMCIFrame from its super type (MCIFrame).
	 * 
	 * @param frame - A MCIFrame object.
	 */
	public STDIOMCIFrame(MCIFrame frame){
		// Serializes and re-parses the given frame, keeping the received HEQ and FCS.
		super(frame.generateFrameByteArray());
	}
	
	/**
	 * Returns a newly created MCI Frame for the STDIN command with the provided 
	 * sequence number.
	 * 
	 * @param seqNumber - The sequence number.
	 * @param msgStr - STDIN message.
	 * 
	 * @return STDIN Frame.
	 */
	public static STDIOMCIFrame newSTDINFrame(int seqNumber, String msgStr){
		// No terminating zero is appended here, unlike the RCI and VPD requests.
		return new STDIOMCIFrame(seqNumber, STDIN_COMMAND, msgStr.getBytes());
	}
	
	/**
	 * Returns a newly created MCI Frame for the STDIN command with the provided 
	 * sequence number.
	 * 
	 * @param msgStr - STDIN message.
	 * 
	 * @return STDIN Frame.
	 */
	public static STDIOMCIFrame newSTDINFrame(String msgStr){
		// Sized by the encoded byte count of msgStr.
		byte[] strArray = new byte[msgStr.getBytes().length];
		ByteArrayUtils.writeByteArray(msgStr.getBytes(), strArray, 0);
		return new STDIOMCIFrame(MCIFrame.NO_SEQ, STDIN_COMMAND, strArray);
	}
	
	/**
	 * Returns whether the current STDIO message is a STDOUT frame or not.
	 * 
	 * @return {@code true} if the current STDIO message is a STDOUT frame, 
	 * {@code false} otherwise.
	 */
	public boolean isSTDOUTFrame() {
		// Also checks the channel, so a frame of another channel with command 1 is not taken for
		// STDOUT.
		return (channel == STDIO_CHANNEL & command == STDOUT_COMMAND);
	}
	
	/**
	 * Returns whether the current STDIO message is a STDERROR frame or not.
	 * 
	 * @return {@code true} if the current STDIO message is a STDERROR frame, 
	 * {@code false} otherwise.
	 */
	public boolean isSTDERRORFrame() {
		return (channel == STDIO_CHANNEL & command == STDERROR_COMMAND);
	}
	
	/**
	 * Returns the message of this frame as a String. If the message is not 
	 * String-compliant the behavior is undefined.
	 * 
	 * @return This frame's message, {@code null} if the payload length is zero.
	 */
	public String getMessage() {
		// Always drops the last byte whatever its value, unlike getPayloadString, which drops it
		// only when it is zero. For example, a 6-byte payload "hello" + 0 gives "hello".
		if (payload == null || payload.length == 0)
			return null;
		
		// The payload length is decreased on one position because of the #0 char.
		return new String(payload, 0, payload.length-1);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.workbench.mci.core.MCIFrame#getCommandNameArray()
	 */
	protected String[] getCommandNameArray() {
		return COMMAND_NAMES;
	}
}
