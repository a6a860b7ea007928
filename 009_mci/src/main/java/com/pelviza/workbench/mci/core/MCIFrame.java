package com.pelviza.workbench.mci.core;

import com.pelviza.workbench.mci.utils.ByteArrayUtils;
import com.pelviza.workbench.mci.utils.ChecksumUtils;
import com.pelviza.workbench.mci.utils.HexUtils;

/**
 * This class represents a MCI Frame. It provides functionality to read and 
 * create MCI frames. A MCI frame is formed by the MCI frame Header, MCI frame 
 * Payload and the MCI frame FCS. This class only takes care of the header and 
 * FCS fields. Specific messages must provide their specific structure in its 
 * own classes.
 * <p>
 * The MCI header is composed of 5 fields: Len, seq, Channel, Command, HEQ.
 */
public class MCIFrame implements Cloneable {

	// Variables.
	protected int channel = CONTROL_CHANNEL;
	/**
	 * Sequence number, or NO_SEQ (-1) when none is assigned; only its low byte is written into the
	 * header.
	 */
	protected int seq;
	
	/**
	 * The sequence number validateSeqNumber compares seq against; the check is skipped when either
	 * of the two is NO_SEQ.
	 */
	protected int expectedSeq;
	
	protected int command;
	/**
	 * NO_HQ marks a HEQ not yet generated. Parsing stores the raw signed header byte (-128..127),
	 * so a parsed frame never holds NO_HQ.
	 */
	protected int hq = NO_HQ;
	
	/**
	 * Null until generateFrameByteArray creates it or processFrame reads it; validateFCS passes
	 * while it is null.
	 */
	protected byte[] fcs = null;
	protected byte[] payload = null;
	
	/**
	 * Holds the message of the last failed check. processFrame resets it, but a passing validation
	 * leaves an earlier message in place.
	 */
	protected String errorMessage = "";
	
	/**
	 * Constants and Static Fields.
	 */
	// MCI channels.
	public static final int CONTROL_CHANNEL = 0x00;
	public static final int AT_CHANNEL = 0x01;
	public static final int STDIO_CHANNEL = 0x02;
	public static final int FILE_CHANNEL = 0x03;
	public static final int IDIGI_CHANNEL = 0x04;
	public static final int RCI_CHANNEL = 0x05;
	public static final int SYSTEM_CHANNEL = 0x06;
	public static final int DEBUG_CHANNEL = 0x07;
	public static final int PYDEBUG_CHANNEL = 0x08;
	public static final int MAN_CHANNEL = 0x09;
	/**
	 * Channel values run 0x00 to 0x0A with no gaps because getChannelName indexes
	 * MCI_CHANNEL_NAMES by channel value. A new channel needs the next value and its name at the
	 * same position.
	 */
	public static final int UPDATE_CHANNEL = 0x0A;
	
	/** 
	 * MCI channel names.
	 */
	public static final String CONTROL_CHANNEL_NAME = "CTRL";
	public static final String AT_CHANNEL_NAME = "ATCP";
	public static final String STDIO_CHANNEL_NAME = "STDIO";
	public static final String FILE_CHANNEL_NAME = "FILE";
	public static final String IDIGI_CHANNEL_NAME = "IDP";
	public static final String RCI_CHANNEL_NAME = "RCI";
	public static final String SYSTEM_CHANNEL_NAME = "SYS";
	public static final String DEBUG_CHANNEL_NAME = "DBG";
	public static final String PYDEBUG_CHANNEL_NAME = "PYDEBUG";
	public static final String MAN_CHANNEL_NAME = "MAN";
	public static final String UPDATE_CHANNEL_NAME = "UPDATE";
	
	/**
	 * Array containing all MCI channels.
	 */
	public static final int[] MCI_CHANNELS = 
		{
			CONTROL_CHANNEL,
			AT_CHANNEL,
			STDIO_CHANNEL,
			FILE_CHANNEL,
			IDIGI_CHANNEL,
			RCI_CHANNEL,
			SYSTEM_CHANNEL,
			DEBUG_CHANNEL,
			PYDEBUG_CHANNEL,
			MAN_CHANNEL,
			UPDATE_CHANNEL
		};
	
	/**
	 * Array containing all MCI channel names.
	 */
	protected static final String[] MCI_CHANNEL_NAMES =
		{
			CONTROL_CHANNEL_NAME,
			AT_CHANNEL_NAME,
			STDIO_CHANNEL_NAME,
			FILE_CHANNEL_NAME,
			IDIGI_CHANNEL_NAME,
			RCI_CHANNEL_NAME,
			SYSTEM_CHANNEL_NAME,
			DEBUG_CHANNEL_NAME,
			PYDEBUG_CHANNEL_NAME,
			MAN_CHANNEL_NAME,
			UPDATE_CHANNEL_NAME
		};
	
	// MCI Frame Header fields: Len - Seq - Channel - Command - HEQ.
	public static final int HEADER_POS = 0;
	/**
	 * Len takes bytes 0-1 (written as a short), then seq at 2, channel at 3, command at 4, the HEQ
	 * at 5 and the payload from 6.
	 */
	public static final int LEN_POS = 0;
	public static final int SEQ_POS = 2;
	public static final int CHANNEL_POS = 3;
	public static final int COMMAND_POS = 4;
	public static final int HQ_POS = 5;
	public static final int PAYLOAD_POS = 6;
	
	// Lengths.
	public static final int LEN_LENGTH = 4;
	public static final int HQ_LENGTH = 1;
	/**
	 * The FCS follows the payload and is present only when the payload is non-empty: a 10-byte
	 * payload gives 6 + 10 + 4 = 20 frame bytes.
	 */
	public static final int FCS_LENGTH = 4;
	/**
	 * Counts bytes 0-4 only, the part the HEQ is computed over; with the HEQ byte the full header
	 * is PAYLOAD_POS (6) bytes.
	 */
	public static final int HEADER_LENGTH = 5;
	
	// Values.
	public static final int NO_SEQ = -1;
	/**
	 * Lies outside the byte range, so it cannot equal a real HEQ value.
	 */
	public static final int NO_HQ = 999;
	
	// End of sequence command.
	public static final int EOS_COMMAND = 0xFF;
	
	/**
	 * Creates a new MCIFrame with the provided parameters.
	 * 
	 * <p>Legal values for <code>channel</code> are:<br>
	 * <ul>
	 * <li><code>MCIFrame.CONTROL_CHANNEL</code></li>
	 * <li><code>MCIFrame.AT_CHANNEL</code></li>
	 * <li><code>MCIFrame.STDIO_CHANNEL</code></li>
	 * <li><code>MCIFrame.FILE_CHANNEL</code></li>
	 * <li><code>MCIFrame.IDIGI_CHANNEL</code></li>
	 * <li><code>MCIFrame.RCI_CHANNEL</code></li>
	 * <li><code>MCIFrame.SYSTEM_CHANNEL</code></li>
	 * <li><code>MCIFrame.DEBUG_CHANNEL</code></li>
	 * <li><code>MCIFrame.PYDEBUG_CHANNEL</code></li>
	 * <li><code>MCIFrame.MAN_CHANNEL</code></li>
	 * <li><code>MCIFrame.UPDATE_CHANNEL</code></li>
	 * </ul>
	 * 
	 * @param channel - The channel represented by this frame. Legal values are:
	 * @param seq - The sequence number field value.
	 * @param command - The frame command of the channel to which this frame belongs.
	 * @param payload - The MCI frame payload field value.
	 * 
	 * @see MCIFrame#CONTROL_CHANNEL
	 * @see MCIFrame#AT_CHANNEL
	 * @see MCIFrame#STDIO_CHANNEL
	 * @see MCIFrame#FILE_CHANNEL
	 * @see MCIFrame#IDIGI_CHANNEL
	 * @see MCIFrame#RCI_CHANNEL
	 * @see MCIFrame#SYSTEM_CHANNEL
	 * @see MCIFrame#DEBUG_CHANNEL
	 * @see MCIFrame#PYDEBUG_CHANNEL
	 * @see MCIFrame#MAN_CHANNEL
	 * @see MCIFrame#UPDATE_CHANNEL
	 */
	public MCIFrame(int channel, int seq, int command, byte[] payload){
		this.channel = channel;
		this.seq = seq;
		this.command = command;
		this.payload = payload;
		// Expecting its own seq lets a locally built frame pass validateSeqNumber.
		this.expectedSeq = seq;
	}
	
	/**
	 * Creates a new MCIFrame with the provided parameters. The sequence number
	 * will be initilialized to {@code MCIFrame#NO_SEQ}.
	 * 
	 * <p>Legal values for <code>channel</code> are:<br>
	 * <ul>
	 * <li><code>MCIFrame.CONTROL_CHANNEL</code></li>
	 * <li><code>MCIFrame.AT_CHANNEL</code></li>
	 * <li><code>MCIFrame.STDIO_CHANNEL</code></li>
	 * <li><code>MCIFrame.FILE_CHANNEL</code></li>
	 * <li><code>MCIFrame.IDIGI_CHANNEL</code></li>
	 * <li><code>MCIFrame.RCI_CHANNEL</code></li>
	 * <li><code>MCIFrame.SYSTEM_CHANNEL</code></li>
	 * <li><code>MCIFrame.DEBUG_CHANNEL</code></li>
	 * <li><code>MCIFrame.PYDEBUG_CHANNEL</code></li>
	 * <li><code>MCIFrame.MAN_CHANNEL</code></li>
	 * <li><code>MCIFrame.UPDATE_CHANNEL</code></li>
	 * </ul>
	 * 
	 * @param channel - The channel to which this frame belongs. Legal values are:
	 * @param command - The frame command of the channel to which this frame belongs.
	 * @param payload - The MCI frame payload field value.
	 * 
	 * @see MCIFrame#CONTROL_CHANNEL
	 * @see MCIFrame#AT_CHANNEL
	 * @see MCIFrame#STDIO_CHANNEL
	 * @see MCIFrame#FILE_CHANNEL
	 * @see MCIFrame#IDIGI_CHANNEL
	 * @see MCIFrame#RCI_CHANNEL
	 * @see MCIFrame#SYSTEM_CHANNEL
	 * @see MCIFrame#DEBUG_CHANNEL
	 * @see MCIFrame#PYDEBUG_CHANNEL
	 * @see MCIFrame#MAN_CHANNEL
	 * @see MCIFrame#UPDATE_CHANNEL
	 */
	public MCIFrame(int channel, int command, byte[] payload){
		// With NO_SEQ, generateFrameByteArray leaves the HEQ ungenerated.
		this(channel, NO_SEQ, command, payload);
	}
	
	/**
	 * Creates a new MCIFrame with the provided parameters. 
	 * 
	 * @param header - The header byte array.
	 * @param payload - The payload byte array.
	 * @param fcs - The fcs byte array.
	 */
	public MCIFrame(byte[] header, byte[] payload, byte[] fcs){
		// Create the frame byte array.
		byte[] frameArray = new byte[header.length + payload.length + fcs.length];
		
		// Add the header, payload and fcs fields.
		ByteArrayUtils.writeByteArray(header, frameArray, HEADER_POS);
		// The payload goes at the fixed offset 6, not at header.length, so header must be the full
		// six bytes including the HEQ. All three arrays must be non-null because their lengths
		// size the frame.
		ByteArrayUtils.writeByteArray(payload, frameArray, PAYLOAD_POS);
		ByteArrayUtils.writeByteArray(fcs, frameArray, PAYLOAD_POS+payload.length);
		
		// Process the generated frame.
		processFrame(frameArray);
		// Set the expected sequence number.
		this.expectedSeq = seq;
	}
	
	/**
	 * Creates a new MCIFrame with the provided parameters. 
	 * 
	 * @param frameArray - The frame byte array.
	 */
	public MCIFrame(byte[] frameArray){
		// Process the frame.
		processFrame(frameArray);
		// Set the expected sequence number.
		this.expectedSeq = this.seq;
	}
	
	/**
	 * Creates a new typed MCI frame.
	 * 
	 * @param header - The header byte array.
	 * @param payload - The payload byte array.
	 * @param fcs - The fcs byte array.
	 * 
	 * @return The generated MCI frame.
	 */
	public static MCIFrame createMCIFrame(byte[] header, byte[] payload, byte[] fcs) {
		// NO_SEQ as the expected sequence disables the sequence check for the returned frame.
		return createMCIFrame(header, payload, fcs, NO_SEQ);
	}
	
	/**
	 * Creates a new typed MCI frame.
	 * 
	 * @param header - The header byte array.
	 * @param payload - The payload byte array.
	 * @param fcs - The fcs byte array.
	 * @param expSeq - The expected sequency number. 
	 * 
	 * @return The generated MCI frame.
	 */
	public static MCIFrame createMCIFrame(byte[] header, byte[] payload, byte[] fcs, int expSeq) {
		// Create the generic frame.
		MCIFrame frame = new MCIFrame(header, payload, fcs);
		
		// Cast the specific frame depending on the channel.
		switch (frame.getChannel()) {
		// Each conversion constructor serializes the generic frame and parses it again. The
		// received HEQ and FCS are written back unchanged, so validation still checks the values
		// as received. IDIGI_CHANNEL and unknown channels have no case and stay plain MCIFrame
		// objects. expectedSeq is set after the switch because conversion resets it to the parsed
		// seq.
		case MCIFrame.CONTROL_CHANNEL:
			frame = new ControlMCIFrame(frame);
			break;
		case MCIFrame.AT_CHANNEL:
			frame = new ATMCIFrame(frame);
			break;
		case MCIFrame.STDIO_CHANNEL:
			frame = new STDIOMCIFrame(frame);
			break;
		case MCIFrame.FILE_CHANNEL:
			frame = new FileMCIFrame(frame);
			break;
		case MCIFrame.RCI_CHANNEL:
			frame = new RCIMCIFrame(frame);
			break;
		case MCIFrame.SYSTEM_CHANNEL:
			frame = new SystemMCIFrame(frame);
			break;
		case MCIFrame.DEBUG_CHANNEL:
			frame = new DebugMCIFrame(frame);
			break;
		case MCIFrame.PYDEBUG_CHANNEL:
			frame = new PyDebugMCIFrame(frame);
			break;
		case MCIFrame.MAN_CHANNEL:
			frame = new ManMCIFrame(frame);
			break;
		case MCIFrame.UPDATE_CHANNEL:
			frame = new UpdateMCIFrame(frame);
			break;
		}
		
		// Set the expected sequence number.
		frame.expectedSeq = expSeq;
		
		return frame;
	}
	
	/**
	 * Returns an EOS frame for the specified channel and sequence number.
	 * 
	 * @param channel - Channel of the EOS frame.
	 * @param seq - Sequence number of the EOS frame.
	 * @return The newly created EOS MCI frame.
	 * 
	 * @see MCIFrame#newEOSFrame(int)
	 */
	public static MCIFrame newEOSFrame(int channel, int seq){
		// A null payload makes this a 6-byte, header-only frame without FCS.
		return new MCIFrame(channel, seq, MCIFrame.EOS_COMMAND, null);
	}
	
	/**
	 * Returns an EOS frame for the specified channel.
	 * 
	 * @param channel - Channel of the EOS frame.
	 * @return The newly created EOS MCI frame.
	 * 
	 * @see MCIFrame#newEOSFrame(int, int)
	 */
	public static MCIFrame newEOSFrame(int channel){
		return new MCIFrame(channel, NO_SEQ, MCIFrame.EOS_COMMAND, null);
	}
	
	/**
	 * Generates and returns the frame byte array that represents this 
	 * MCIFrame.
	 * 
	 * @return The generated frame as a byte array.
	 */
	public byte[] generateFrameByteArray(){
		// A null or empty payload gives only the 6 header bytes and no FCS; otherwise the frame is
		// 6 + payload + 4 bytes.
		byte[] frame = null;
		
		// Create the byte array with the corresponding length for the payload array.
		if(payload == null || payload.length == 0)
			frame = new byte[PAYLOAD_POS];
		else
			frame = new byte[PAYLOAD_POS + payload.length + FCS_LENGTH];
		
		// Generate the header byte array.
		byte[] headerArray = generateHeader();
		ByteArrayUtils.writeByteArray(headerArray, frame, HEADER_POS);
		
		// Calculate the HEQ if the current one is not generated.
		if (hq == 999 && !(seq == NO_SEQ)){
			// The HEQ is generated once, cached in hq as a signed byte and reused afterwards.
			// Changing seq, command or payload later does not refresh it. Without a seq, the byte
			// written is the low byte of NO_HQ: 999 = 0x3E7, giving 0xE7.
			frame[HQ_POS] = generateHEQ(headerArray);
			hq = frame[HQ_POS];
		}else
			frame[HQ_POS] = (byte)hq;
		
		// Generate the payload byte array.
		if(payload != null && payload.length > 0){
			ByteArrayUtils.writeByteArray(payload, frame, PAYLOAD_POS);
			
			// Generate the FCS.
			if(fcs != null)
				ByteArrayUtils.writeByteArray(fcs, frame, PAYLOAD_POS+payload.length);
			else{
				// If the FCS has not been generated (generated value is null) generate it.
				fcs = generateFCS();
				// Cached for later calls; setPayload and addPayloadData do not reset it.
				ByteArrayUtils.writeByteArray(fcs, frame, PAYLOAD_POS+payload.length);
			}
		}
		
		return frame;
	}
	
	/**
	 * Returns the payload of the MCIFrame.
	 * 
	 * @return The frame's payload as a byte array.
	 */
	public byte[] getPayload(){
		return this.payload;
	}
	
	/**
	 * Returns the payload byte array as a String object.
	 * 
	 * @return The String representation of the MCIFrame payload.
	 */
	public String getPayloadString() {
		// Returns null for a missing or empty payload, not "".
		if (payload == null || payload.length == 0)
			return null;
		
		// Drops one trailing zero byte, the terminator the factory methods append. The remaining
		// bytes are decoded with the platform default charset.
		if (payload[payload.length-1] == (byte)0)
			return new String(ByteArrayUtils.readByteArray(payload.length-1, payload, 0));
		
		return new String(payload);
	}
	
	/**
	 * Returns the channel that this frame represents.
	 * 
	 * @return The MCIFrame's channel.
	 */
	public int getChannel(){
		return this.channel;
	}
	
	/**
	 * Returns the command value of this frame.
	 * 
	 * @return The MCIFrame's command number.
	 */
	public int getCommand(){
		return this.command;
	}
	
	/**
	 * Returns the different command names of this MCI frame type (channel).
	 * 
	 * @return The command names array.
	 */
	protected String[] getCommandNameArray() {
		// Empty by default, so getCommandName returns "" for a plain MCIFrame. Subclasses return
		// names indexed by command value.
		return new String[0];
	}
	
	/**
	 * Returns the name of the frame command if there's one associated, or "" 
	 * otherwise.
	 * 
	 * @return The name of this frames command.
	 */
	public String getCommandName() {
		// Out-of-range commands give "". For example, EOS_COMMAND (0xFF) is past every name table.
		if (getCommandNameArray() == null || getCommandNameArray().length == 0 ||
				getCommand() < 0 || getCommand() >= getCommandNameArray().length)
			return "";
		
		return getCommandNameArray()[getCommand()];
	}
	
	/**
	 * Returns the name of frame channel if there's one associated, or "" 
	 * otherwise.
	 * 
	 * @return The name of this frames channel.
	 */
	public String getChannelName() {
		// Channels above 0x0A give "".
		if (getChannel() < 0 || getChannel() >= MCI_CHANNEL_NAMES.length)
			return "";
		
		return MCI_CHANNEL_NAMES[getChannel()];
	}
	
	/**
	 * Returns the sequence number of the MCIFrame.
	 * 
	 * @return The sequence number.
	 */
	public int getSeq(){
		return this.seq;
	}
	
	/**
	 * Returns the value of the error message field.
	 * 
	 * @return The error message.
	 */
	public String getErrorMessage(){
		return this.errorMessage;
	}
	
	/**
	 * Checks if this frame contains a valid checksum.
	 * 
	 * @return True if the frame has a correct FCS, false otherwise.
	 */
	public boolean isValid(){
		// Runs the header, FCS and sequence checks in that order. It stops at the first failure
		// and leaves that failure's message in errorMessage.
		return validateFrame();
	}
	
	// PRIVATE - Frame functions.
	/**
	 * Generates the FCS byte array that corresponds to the current payload of 
	 * the MCIFrame, using the <code>generateCRC32Checksum()</code> method.
	 * 
	 * @return The FCS array.
	 */
	private byte[] generateFCS(){
		if (payload == null || payload.length == 0)
			return null;
		
		// CRC32 over the payload only, not the header.
		return ChecksumUtils.getCRC32Checksum(this.payload);
	}
	
	/**
	 * Generates the HEQ of the MCIFrame using the 
	 * <code>generateCRC8Checksum</code> method.
	 * 
	 * @return The HEQ.
	 */
	private byte generateHEQ(byte[] headerArray){
		// CRC8 over header bytes 0-4, which excludes the HEQ byte itself.
		return ChecksumUtils.getCRC8Checksum(headerArray);
	}
	
	/**
	 * Generates the header byte array.
	 * 
	 * @return The generated header byte array.
	 */
	private byte[] generateHeader(){
		// Rebuilt from the current fields, so validateHeader passes only while those fields match
		// the bytes the HEQ was computed from.
		byte[] headerArray = new byte[HEADER_LENGTH];
		
		// Generate the length field.
		int length = 0;
		if (payload != null)
			length = payload.length;
		// The cast keeps the low 16 bits, so the field represents lengths up to 65535.
		ByteArrayUtils.writeShort((short)length, headerArray, LEN_POS);
		
		// Generate the sequence field.
		headerArray[SEQ_POS] = (byte)seq;
		
		// Generate the channel field.
		headerArray[CHANNEL_POS] = (byte)channel;
		
		// Generate the command field.
		headerArray[COMMAND_POS] = (byte)command;
		
		return headerArray;
	}
	
	/**
	 * Extracts all the fields of the MCIFrame header and payload.
	 */
	private void processFrame(byte[] frame){
		// Reset the error message.
		this.errorMessage = "";
		
		// Extract the sequence number.
		this.seq = HexUtils.byteToInt(frame[SEQ_POS]);
		
		// Extract the channel.
		this.channel = HexUtils.byteToInt(frame[CHANNEL_POS]);

		// Extract the command.
		this.command = HexUtils.byteToInt(frame[COMMAND_POS]);
		
		// Extract the HEQ.
		this.hq = frame[HQ_POS];
		
		// Extract the payload length.
		int payloadLength = ByteArrayUtils.readShort(frame, LEN_POS);
		
		// Extract the payload and FCS information if frame is valid.
		if(payloadLength > 0){
			// The frame array must hold 6 + length + 4 bytes when length is above zero. With a
			// zero length the payload becomes an empty array and fcs is left unchanged.
			this.payload = ByteArrayUtils.readByteArray(payloadLength, frame, PAYLOAD_POS);
			this.fcs = ByteArrayUtils.readByteArray(FCS_LENGTH, frame, PAYLOAD_POS+payloadLength);
		}else
			this.payload = new byte[0];
	}
	
	/**
	 * Returns the size of the payload.
	 * 
	 * @return The payload size or 0 if payload == null.
	 */
	public int getPayloadSize(){
		if (payload == null)
			return 0;
		
		return this.payload.length;
	}
	
	/**
	 * Checks if this frame is valid.
	 * 
	 * @return True if the frame is valid, false otherwise.
	 */
	private boolean validateFrame(){
		// Validate the header HEQ field.
		if(!validateHeader())
			return false;
		
		// Validate the payload FCS field.
		if(!validateFCS())
			return false;
		
		// Validate the payload sequence number.
		if(!validateSeqNumber())
			return false;
		
		return true;
	}
	
	/**
	 * Checks if this frame header is valid.
	 * 
	 * @return True if the frame header is valid, false otherwise.
	 */
	protected boolean validateHeader(){
		if(hq != NO_HQ){
			byte[] headerArray = generateHeader();
			byte generatedHeq = generateHEQ(headerArray);
			// Both sides are signed byte values, since hq holds the raw byte stored by
			// processFrame or generateFrameByteArray.
			if(generatedHeq != hq){
				this.errorMessage = "Frame Header Error Check is not correct.";
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Checks if this frame contains a valid checksum.
	 * 
	 * @return True if the frame has a correct FCS, false otherwise.
	 */
	protected boolean validateFCS(){
		// Only as many bytes as fcs holds are compared; a null fcs means there is nothing to
		// check.
		if(fcs != null){
			byte[] fcsTemp = generateFCS();
			for(int i=0; i < fcs.length; i++){
				if(fcs[i] != fcsTemp[i]){
					this.errorMessage = "Frame Check Sequence is not correct.";
					return false;
				}
			}
			return true;
		}else
			return true;
	}
	
	/**
	 * Checks if this frame has correct sequence number.
	 * 
	 * @return True if the frame has correct sequence number, false otherwise.
	 */
	protected boolean validateSeqNumber(){
		// NO_SEQ on either side means no sequence is being tracked.
		if(expectedSeq != NO_SEQ && this.seq != NO_SEQ) {
			if(expectedSeq != this.seq){
				this.errorMessage = "Frame Sequence Number is not correct.";
				return false;
			}else
				return true;
		} else
			return true;
	}
	
	/**
	 * Sets the error message.
	 * 
	 * @param error - Error message value.
	 */
	public void setErrorMessage(String error){
		this.errorMessage = error;
	}
	
	/**
	 * Loads the received sequence number as the expected one.
	 * 
	 * @param seq
	 */
	public void setSeqNumber(int seq){
		// Setting both keeps validateSeqNumber passing; a HEQ already cached in hq is not
		// regenerated.
		this.seq = seq;
		this.expectedSeq = seq;
	}
	
	/**
	 * Returns a human-readable representation of the MCI frame, including 
	 * sequence number and frame byte array.
	 * @return String representation of this frame. 
	 */
	public String toString() {
		String msg = "";
		// Control channel commands: 0 = MFS, 1 = ACK, 2 = NAK.
		if (channel == MCIFrame.CONTROL_CHANNEL && command == 1)
			msg = "ACK for " + seq + " - ";
		else if (channel == MCIFrame.CONTROL_CHANNEL && command == 2)
			msg = "NAK for " + seq + " - ";
		else if (isEOSFrame())
			msg = "EOS for channel " + getChannel() + " - ";
		else if (channel == MCIFrame.CONTROL_CHANNEL && command == 0)
			msg = "MFS - ";
		
		// Serializing here may generate and cache hq and fcs as a side effect.
		msg += HexUtils.byteArrayToHexString(this.generateFrameByteArray());
		return msg;
	}
	
	/**
	 * Returns whether this MCI frame is an EOS frame or not.
	 * 
	 * @return {@code true} if this MCI frame is an EOS frame, {@code false} otherwise.
	 */
	public boolean isEOSFrame() {
		// Decided by the command alone, on any channel.
		return command == EOS_COMMAND ? true : false;
	}
	
	/**
	 * Sets the payload of this frame.
	 * 
	 * @param payload - The payload to load.
	 */
	public void setPayload(byte[] payload) {
		this.payload = payload;
	}
	
	/**
	 * Adds the provided payload data to the MCI frame.
	 * 
	 * @param payloadData - The payload to add.
	 */
	public void addPayloadData(byte[] payloadData) {
		// A cached FCS or HEQ is kept as it was.
		this.payload = ByteArrayUtils.mergeByteArrays(payload, payloadData);
	}
	
	/**
	 * Returns a copy of this MCI frame.
	 * 
	 * @return A copy of this frame.
	 */
	public MCIFrame cloneFrame() {
		try {
			// Object.clone copies fields shallowly, so the copy shares the payload and fcs arrays.
			// CloneNotSupportedException cannot occur because the class implements Cloneable.
			return (MCIFrame)clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns the HEQ field value.
	 * 
	 * @return HEQ field.
	 */
	public byte getHQ() {
		// Before a HEQ exists this returns the low byte of NO_HQ.
		return (byte)hq;
	}
	
	/**
	 * Returns the FCS field value.
	 * 
	 * @return FCS field.
	 */
	public byte[] getFCS() {
		return fcs;
	}
}
