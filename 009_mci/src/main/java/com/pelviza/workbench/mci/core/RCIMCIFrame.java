package com.pelviza.workbench.mci.core;

import com.pelviza.workbench.mci.utils.ByteArrayUtils;

/**
 * This class represents a MCI Frame of the RCI channel. It provides an unique
 * MCI Frame for the SEND RCI command.
 */
public class RCIMCIFrame extends MCIFrame {
	
	// Commands constants.
	public static final int SEND_COMMAND = 0x00;
	
	// Command names constants.
	public static final String SEND_COMMAND_NAME = "RCI";
	
	// Command names array.
	private static final String[] COMMAND_NAMES = 
		{
			SEND_COMMAND_NAME
		};
	
	/**
	 * Creates a new RCIMCIFrame with the provided values. 
	 * 
	 * @param seqNumber - The frame sequence number.
	 * @param command - The frame command.
	 * @param payload - The frame payload field.
	 */
	public RCIMCIFrame(int seqNumber, int command, byte[] payload){
		// The channel is fixed to RCI_CHANNEL; only command 0 has a name.
		super(RCI_CHANNEL, seqNumber, command, payload);
	}
	
	/**
	 * Creates a new RCIMCIFrame from its super type (MCIFrame).
	 * 
	 * @param frame - A MCIFrame object.
	 */
	public RCIMCIFrame(MCIFrame frame){
		// Serializes and re-parses the given frame, keeping the received HEQ and FCS.
		super(frame.generateFrameByteArray());
	}
	
	/**
	 * Returns a newly created MCI Frame for the command SEND RCI REQUEST with 
	 * the provided sequence number.
	 * 
	 * @param seqNumber - The sequence number.
	 * @param rci - The RCI specific request.
	 * 
	 * @return SEND RCI Frame.
	 */
	public static RCIMCIFrame newSendRCIRequestFrame(int seqNumber, String rci){
		// rci must be non-null. The request is zero-terminated and sized by its encoded bytes, so
		// "<rci/>" (6 bytes) gives a 7-byte payload.
		byte[] rciArray = new byte[rci.getBytes().length+1];
		ByteArrayUtils.writeByteArray(rci.getBytes(), rciArray, 0);
		rciArray[rciArray.length-1] = (byte)0;
		return new RCIMCIFrame(seqNumber, SEND_COMMAND, rciArray);
	}
	
	/**
	 * Returns a newly created MCI Frame for the command SEND RCI REQUEST with 
	 * the provided sequence number.
	 * 
	 * @param rci - The RCI specific request.
	 * 
	 * @return SEND RCI Frame.
	 */
	public static RCIMCIFrame newSendRCIRequestFrame(String rci){
		return newSendRCIRequestFrame(MCIFrame.NO_SEQ, rci);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.workbench.mci.core.MCIFrame#getCommandNameArray()
	 */
	protected String[] getCommandNameArray() {
		return COMMAND_NAMES;
	}
}
