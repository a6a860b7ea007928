package com.pelviza.workbench.mci.core;

/**
 * This  class represents a MCI Frame of the PyDebug channel. It provides the 
 * different MCI Frames for the different PyDebug (defugger) commands.
 */
public class PyDebugMCIFrame extends MCIFrame {
	
	// Commands constants.
	public static final int START_DAEMON_COMMAND = 0x00;
	/**
	 * Values are indices into COMMAND_NAMES; keep both lists in the same order.
	 */
	public static final int STOP_DAEMON_COMMAND = 0x01;
	public static final int SEND_DATA_COMMAND = 0x02;
	public static final int RECEIVED_DATA_COMMAND = 0x03;
	public static final int CONNECTION_ESTABLISHED_COMMAND = 0x04;
	public static final int APPLICATION_DISCONNECTED_COMMAND = 0x05;
	
	// Command names constants.
	public static final String START_DAEMON_COMMAND_NAME = "START";
	public static final String STOP_DAEMON_COMMAND_NAME = "STOP";
	public static final String SEND_DATA_COMMAND_NAME = "DATA SEND";
	public static final String RECEIVED_DATA_COMMAND_NAME = "DATA RECEIVED";
	public static final String CONNECTION_ESTABLISHED_COMMAND_NAME = "DEAMON CONNECTED";
	public static final String APPLICATION_DISCONNECTED_COMMAND_NAME = "DEAMON DISCONNECTED";
	
	// Command names array.
	private static final String[] COMMAND_NAMES = 
		{
			START_DAEMON_COMMAND_NAME,
			STOP_DAEMON_COMMAND_NAME,
			SEND_DATA_COMMAND_NAME,
			RECEIVED_DATA_COMMAND_NAME,
			CONNECTION_ESTABLISHED_COMMAND_NAME,
			APPLICATION_DISCONNECTED_COMMAND_NAME
		};
	
	/**
	 * Creates a new PyDebugMCIFrame with the provided values. 
	 * 
	 * @param seqNumber - The frame sequence number.
	 * @param command - The frame command.
	 * @param payload - The frame payload field.
	 */
	public PyDebugMCIFrame(int seqNumber, int command, byte[] payload){
		// The channel is fixed to PYDEBUG_CHANNEL; command values outside 0-5 get an empty command
		// name.
		super(PYDEBUG_CHANNEL, seqNumber, command, payload);
	}
	
	/**
	 * Creates a new PyDebugMCIFrame from its super type (MCIFrame).
	 * 
	 * @param frame - A MCIFrame object.
	 */
	public PyDebugMCIFrame(MCIFrame frame){
		// Serializes and re-parses the given frame. The received HEQ and FCS are kept, and
		// expectedSeq becomes the parsed seq.
		super(frame.generateFrameByteArray());
	}
	
	/**
	 * Returns a newly created MCI Frame for the command START DAEMON with the 
	 * provided sequence number.
	 * 
	 * @param seqNumber - The sequence number.
	 * 
	 * @return START DEAMON Frame.
	 */
	public static PyDebugMCIFrame newStartDaemonFrame(int seqNumber){
		// START and STOP carry no payload, so the frame is header-only.
		return new PyDebugMCIFrame(seqNumber, START_DAEMON_COMMAND, null);
	}
	
	/**
	 * Returns a newly created MCI Frame for the command START DEAMON with the 
	 * provided sequence number.
	 * 
	 * @return START DEAMON Frame.
	 */
	public static PyDebugMCIFrame newStartDaemonFrame(){
		return newStartDaemonFrame(MCIFrame.NO_SEQ);
	}
	
	/**
	 * Returns a newly created MCI Frame for the command STOP DEAMON with the 
	 * provided sequence number.
	 * 
	 * @param seqNumber - The sequence number.
	 * 
	 * @return STOP DEAMON Frame.
	 */
	public static PyDebugMCIFrame newStopDaemonFrame(int seqNumber){
		return new PyDebugMCIFrame(seqNumber, STOP_DAEMON_COMMAND, null);
	}
	
	/**
	 * Returns a newly created MCI Frame for the command STOP DEAMON with the 
	 * provided sequence number.
	 * 
	 * @return STOP DEAMON Frame.
	 */
	public static PyDebugMCIFrame newStopDaemonFrame(){
		return newStopDaemonFrame(MCIFrame.NO_SEQ);
	}
	
	/**
	 * Returns a newly created MCI Frame for the command SEND DATA with the 
	 * provided sequence number.
	 * 
	 * @param seqNumber - The sequence number.
	 * @param debug - The debug specific data.
	 * 
	 * @return SEND DATA Frame.
	 */
	public static PyDebugMCIFrame newDebugDataFrame(int seqNumber, byte[] debug){
		// The debug bytes are sent as given, with no terminator added; a null or empty array gives
		// a header-only frame.
		return new PyDebugMCIFrame(seqNumber, SEND_DATA_COMMAND, debug);
	}
	
	/**
	 * Returns a newly created MCI Frame for the command SEND DATA with the 
	 * provided sequence number.
	 * 
	 * @param debug - The debug specific data.
	 * 
	 * @return SEND DATA Frame.
	 */
	public static PyDebugMCIFrame newDebugDataFrame(byte[] debug){
		return newDebugDataFrame(MCIFrame.NO_SEQ, debug);
	}
	
	/**
	 * Returns whether the current PyDebug message is a CONNECTION ESTABLISHED
	 * frame or not.
	 * 
	 * @return {@code true} if the current PyDebug message is a CONNECTION 
	 * ESTABLISHED frame, {@code false} otherwise.
	 */
	public boolean isConnectionEstablishedFrame() {
		// This check and the two below look at the command only, not the channel.
		return command == CONNECTION_ESTABLISHED_COMMAND ? true : false;
	}
	
	/**
	 * Returns whether the current PyDebug message is a DATA RECEIVED frame or not.
	 * 
	 * @return {@code true} if the current PyDebug message is a DATA RECEIVED 
	 * frame, {@code false} otherwise.
	 */
	public boolean isDataReceivedFrame() {
		return command == RECEIVED_DATA_COMMAND ? true : false;
	}
	
	/**
	 * Returns whether the current PyDebug message is a CONNECTION ABORTED
	 * frame or not.
	 * 
	 * @return {@code true} if the current PyDebug message is a CONNECTION 
	 * ABORTED frame, {@code false} otherwise.
	 */
	public boolean isApplicationDisconnectedFrame() {
		return command == APPLICATION_DISCONNECTED_COMMAND ? true : false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.workbench.mci.core.MCIFrame#getCommandNameArray()
	 */
	protected String[] getCommandNameArray() {
		return COMMAND_NAMES;
	}
}
