package com.pelviza.workbench.mci.core;

import com.pelviza.workbench.mci.utils.ByteArrayUtils;

/**
 * This class represents a MCI Frame of the MAN channel. It provides the 
 * different MCI Frame for the different MAN commands.
 */
public class ManMCIFrame extends MCIFrame {
	
	// Commands constants.
	public static final int READ_VPD_COMMAND = 0x00;
	/**
	 * Command values double as indices into COMMAND_NAMES, so the two lists must stay in the same
	 * order.
	 */
	public static final int WRITE_VPD_COMMAND = 0x01;
	public static final int LEDS_ON_COMMAND = 0x02;
	public static final int LEDS_OFF_COMMAND = 0x03;

	/**
	 * Command names constants.
	 */
	public static final String READ_VPD_COMMAND_NAME = "READ VPD";
	public static final String WRITE_VPD_COMMAND_NAME = "WRITE VPD";
	public static final String LEDS_ON_COMMAND_NAME = "LED ON";
	public static final String LEDS_OFF_COMMAND_NAME = "LED OFF";
	
	/**
	 * Command names array.
	 */
	private static final String[] COMMAND_NAMES =
		{
			READ_VPD_COMMAND_NAME,
			WRITE_VPD_COMMAND_NAME,
			LEDS_ON_COMMAND_NAME,
			LEDS_OFF_COMMAND_NAME
		};
	
	/**
	 * Creates a new ManMCIFrame with the provided values. 
	 * 
	 * @param seqNumber - The frame sequence number.
	 * @param command - The frame command.
	 * @param payload - The frame payload field.
	 */
	public ManMCIFrame(int seqNumber, int command, byte[] payload){
		super(MAN_CHANNEL, seqNumber, command, payload);
	}
	
	/**
	 * Creates a new ManMCIFrame from its super type (MCIFrame).
	 * 
	 * @param frame - A MCIFrame object.
	 */
	public ManMCIFrame(MCIFrame frame){
		// Serializes the given frame and parses the bytes. Seq, HEQ and FCS come over as received,
		// and expectedSeq becomes the parsed seq.
		super(frame.generateFrameByteArray());
	}
	
	/**
	 * Returns a newly created MCI Frame for the command READ VPD with the 
	 * provided sequence number.
	 * 
	 * @param seqNumber - The sequence number.
	 * 
	 * @return READ VPD Frame.
	 */
	public static ManMCIFrame newReadVPDFrame(int seqNumber){
		// No payload, so the frame is the six header bytes only.
		return new ManMCIFrame(seqNumber, READ_VPD_COMMAND, null);
	}
	
	/**
	 * Returns a newly created MCI Frame for the command READ VPD with the 
	 * provided sequence number.
	 * 
	 * @return READ VPD Frame.
	 */
	public static ManMCIFrame newReadVPDFrame(){
		return newReadVPDFrame(MCIFrame.NO_SEQ);
	}
	
	/**
	 * Returns a newly created MCI Frame for the command WRITE VPD with the 
	 * provided sequence number and the corresponding data.
	 * 
	 * @param seqNumber - The sequence number.
	 * @param vpdData - The VPD data.
	 * 
	 * @return WRITE VPD Frame.
	 */
	public static ManMCIFrame newWriteVPDFrame(int seqNumber, String vpdData){
		// A null string yields a WRITE VPD frame with no payload and no FCS.
		if(vpdData == null)
			return new ManMCIFrame(seqNumber, WRITE_VPD_COMMAND, null);
		
		// The encoded bytes plus a trailing zero. For example, "ABC" becomes 'A', 'B', 'C', 0 (4
		// bytes).
		byte[] vpdDataArray = new byte[vpdData.getBytes().length+1];
		ByteArrayUtils.writeByteArray(vpdData.getBytes(), vpdDataArray, 0);
		vpdDataArray[vpdDataArray.length-1] = (byte)0;
		return new ManMCIFrame(seqNumber, WRITE_VPD_COMMAND, vpdDataArray);
	}
	
	/**
	 * Returns a newly created MCI Frame for the command WRITE VPD with the 
	 * provided sequence number and the corresponding data.
	 * 
	 * @param vpdData - The VPD data.
	 * 
	 * @return WRITE VPD Frame.
	 */
	public static ManMCIFrame newWriteVPDFrame(String vpdData){
		return newWriteVPDFrame(MCIFrame.NO_SEQ, vpdData);
	}
	
	/**
	 * Returns a newly created MCI Frame for the command LED OFF with the 
	 * provided sequence number.
	 * 
	 * @param seqNumber - The sequence number.
	 * 
	 * @return LED OFF Frame.
	 */
	public static ManMCIFrame newLedsOffFrame(int seqNumber){
		return new ManMCIFrame(seqNumber, LEDS_OFF_COMMAND, null);
	}
	
	/**
	 * Returns a newly created MCI Frame for the command LED OFF with the 
	 * provided sequence number.
	 * 
	 * @return LED OFF Frame.
	 */
	public static ManMCIFrame newLedOffFrame(){
		return newLedsOffFrame(MCIFrame.NO_SEQ);
	}

	/**
	 * Returns a newly created MCI Frame for the command LED ON with the 
	 * provided sequence number.
	 * 
	 * @param seqNumber - The sequence number.
	 * 
	 * @return LED ON Frame.
	 */
	public static ManMCIFrame newLedOnFrame(int seqNumber){
		return new ManMCIFrame(seqNumber, LEDS_ON_COMMAND, null);
	}
	
	/**
	 * Returns a newly created MCI Frame for the command LED ON with the 
	 * provided sequence number.
	 * 
	 * @return LED ON Frame.
	 */
	public static ManMCIFrame newLedOnFrame(){
		return newLedOnFrame(MCIFrame.NO_SEQ);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.workbench.mci.core.MCIFrame#getCommandNameArray()
	 */
	protected String[] getCommandNameArray() {
		return COMMAND_NAMES;
	}
}
