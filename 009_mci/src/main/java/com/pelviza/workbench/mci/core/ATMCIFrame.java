package com.pelviza.workbench.mci.core;

import com.pelviza.workbench.mci.utils.ByteArrayUtils;

/**
 * This class represents an AT MCI protocol layer frame, extending the
 * basic MCI frame with the features of the AT frame.
 * 
 * Sending AT commands allows to interact with the configuration modem
 * interface.
 * 
 *
 */
public class ATMCIFrame extends MCIFrame {
	
//----------------------------------------- Class static part begins -----------------------------------------
	
	//------------- AT commands -------------
	// Current serial communication interface
	/**
	 * AT command to interact with the current communication port
	 * interface.
	 */
	public static final int CUR_COMMAND = 0;
	/**
	 * AT command to interact with the first UART communication 
	 * port interface.
	 */
	public static final int UART1_COMMAND = 1;
	/**
	 * AT command to interact with the second UART communication 
	 * port interface.
	 */
	public static final int UART2_COMMAND = 2;

	/**
	 * At command to interact with the USB communication port
	 * interface.
	 */
	public static final int USB_COMMAND = 3;
	
	/**
	 * Command name for current communication port interface.
	 */
	private static final String CUR_COMMAND_NAME = "CUR";
	/**
	 * Command name for first UART communication interface.
	 */
	private static final String UART1_COMMAND_NAME = "UART1";
	/**
	 * Command name for second UART communication interface.
	 */
	private static final String UART2_COMMAND_NAME = "UART2";
	/**
	 * Command name for USB communication interface.
	 */
	public static final String USB_COMMAND_NAME = "USB";
	
	
	/**
	 * AT commands names array.
	 */
	private static final String[] COMMAND_NAMES= {CUR_COMMAND_NAME, UART1_COMMAND_NAME, UART2_COMMAND_NAME, USB_COMMAND_NAME };

	//------------- AT commands -------------
	
//---------------------------------------------------------------------
//--------------------------------- Class static part end -------------
//---------------------------------------------------------------------
	
//----------------------------------------- Methods part begins -----------------------------------------
	
	/**
	 * Constructor of this class. The AT command is terminated with a
	 * carriage return and a null byte.
	 * 
	 * @param seqNumber the frame sequence number.
	 * @param commandID the frame command.
	 * @param atCommand the AT command bytes.
	 */
	public ATMCIFrame(int seqNumber, int commandID, byte[] atCommand) {
		// AT frames use channel 1. super first receives the bytes without a terminator; the
		// payload is replaced below.
		super(1, seqNumber, commandID, atCommand);
		// With a null command the payload stays as the base constructor set it, without CR or zero
		// byte.
		if (atCommand != null)
		{
			// Two extra bytes hold CR and a zero byte. For example, "ATVR" (4 bytes) becomes 6
			// bytes: A, T, V, R, 0x0d, 0x00.
			byte[] b = new byte[atCommand.length + 2];
			ByteArrayUtils.writeByteArray(atCommand, b, 0);
			b[b.length - 2] = 0xd;
			b[b.length - 1] = 0x0;
			this.payload = b;
		}
	}
	
	/**
	 * Constructor which receives an instance of {@link MCIFrame}
	 * to move it to a {@link ATMCIFrame}
	 * @param frame
	 */
	public ATMCIFrame(MCIFrame frame) {
		// Rebuilt from the frame's encoded bytes, so a generic received frame can be handled as an
		// AT frame.
		super(frame.generateFrameByteArray());
	}
	
	/**
	 * Creates a new MCI frame for the current communication port
	 * interface.
	 * 
	 * @param sequenceNumber the sequence number of the frame. 
	 * @param message the AT command.
	 * @return the new MCI frame.
	 */
	public static ATMCIFrame newCurrentPortMessage(int sequenceNumber, String message){
		// getBytes() encodes with the platform default charset.
		return new ATMCIFrame(sequenceNumber, CUR_COMMAND, message.getBytes());
	}
	
	/**
	 * Creates a new MCI frame for the current communication port
	 * interface.
	 * 
	 * <p>This method will assign the frame a sequence number generated
	 * automatically.</p>
	 * 
	 * @param message the AT command.
	 * @return the new MCI frame.
	 */
	public static ATMCIFrame newCurrentPortMessage(String message){
		// -1 makes the frame get an automatically generated sequence number. The other short
		// factories work the same way.
		return newCurrentPortMessage(-1, message);
	}
	
	/**
	 * Creates a new MCI frame for the UART 1 communication port
	 * interface.
	 * 
	 * @param sequenceNumber the sequence number of the frame. 
	 * @param message the AT command.
	 * @return the new MCI frame.
	 */
	public static ATMCIFrame newUART1Message(int sequenceNumber, String message){
		return new ATMCIFrame(sequenceNumber, UART1_COMMAND, message.getBytes());
	}
	
	/**
	 * Creates a new MCI frame for the UART 1 communication port
	 * interface.
	 * 
	 * <p>This method will assign the frame a sequence number generated
	 * automatically.</p>
	 * 
	 * @param message the AT command.
	 * @return the new MCI frame.
	 */
	public static ATMCIFrame newUART1Message(String message){
		return newUART1Message(-1, message);
	}
	
	/**
	 * Creates a new MCI frame for the UART 2 communication port
	 * interface.
	 * 
	 * @param sequenceNumber the sequence number of the frame. 
	 * @param message the AT command.
	 * @return the new MCI frame.
	 */
	public static ATMCIFrame newUART2Message(int sequenceNumber, String message){
		return new ATMCIFrame(sequenceNumber, UART2_COMMAND, message.getBytes());
	}
	
	/**
	 * Creates a new MCI frame for the UART 2 communication port
	 * interface.
	 * 
	 * <p>This method will assign the frame a sequence number generated
	 * automatically.</p>
	 * 
	 * @param message the AT command.
	 * @return the new MCI frame.
	 */
	public static ATMCIFrame newUART2Message(String message){
		return newUART2Message(-1, message);
	}
	
	/**
	 * Creates a new MCI frame for the USB communication port
	 * interface.
	 * 
	 * @param sequenceNumber the sequence number of the frame. 
	 * @param message the AT command.
	 * @return the new MCI frame.
	 */
	public static ATMCIFrame newUSBMessage(int sequenceNumber, String message){
		return new ATMCIFrame(sequenceNumber, USB_COMMAND, message.getBytes());
	}
	
	/**
	 * Creates a new MCI frame for the USB communication port
	 * interface.
	 * 
	 * <p>This method will assign the frame a sequence number generated
	 * automatically.</p>
	 * 
	 * @param message the AT command.
	 * @return the new MCI frame.
	 */
	public static ATMCIFrame newUSBMessage( String message){
		return newUSBMessage(-1, message);
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.workbench.mci.core.MCIFrame#getCommandNameArray()
	 */
	protected String[] getCommandNameArray(){
		// Entries are in command-ID order (CUR=0, UART1=1, UART2=2, USB=3); keep them aligned when
		// adding commands.
		return COMMAND_NAMES;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.workbench.mci.core.MCIFrame#isValid()
	 */
	public boolean isValid() {
		// First let MCIFrame do validation.
		boolean val = super.isValid();
		// If base validation fails, its error message is kept and the AT limit is not checked.
		if (!val)
			return false;

		// Now let us validate specific requirements of this frame type.
		// AT commands cannot exceed 550 bytes.
		if (payload != null && payload.length > 550) {
			// For frames from the first constructor the limit includes the appended CR and zero
			// byte, so the AT text may be at most 548 bytes.
			errorMessage = "AT commands cannot exceed 550 bytes.";
			return false;
		}
		return true;
	}
//---------------------------------------------------------------------
//---------------------------------- Methods part end -----------------
//---------------------------------------------------------------------
	
}
