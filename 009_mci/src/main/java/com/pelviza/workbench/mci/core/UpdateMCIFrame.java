package com.pelviza.workbench.mci.core;

import com.pelviza.workbench.mci.utils.ByteArrayUtils;

import java.io.File;

/**
 * {@code MCIFrame} factory for update command.
 * 
 * @see MCIFrame
 */
public class UpdateMCIFrame  extends MCIFrame {


	/** The Constant INFO_COMMAND. */
	public static final int INFO_COMMAND = 0;
	
	/** The Constant STORE_COMMAND. */
	public static final int STORE_COMMAND = 1;
	
	/** The Constant APPLY_COMMAND. */
	public static final int APPLY_COMMAND = 2;

	/**
	 * Name of the information command.
	 *
	 * @see #INFO_COMMAND
	 */
	public static final String INFO_COMMAND_NAME = "INFO";
	
	/**
	 * Name of the store command.
	 *
	 * @see #STORE_COMMAND
	 */
	public static final String STORE_COMMAND_NAME = "STORE";
	
	/**
	 * Name of the apply command.
	 *
	 * @see #APPLY_COMMAND
	 */
	public static final String APPLY_COMMAND_NAME = "APPLY";


	/** The Constant COMMAND_NAMES. */
	private static final String[] COMMAND_NAMES = {INFO_COMMAND_NAME,STORE_COMMAND_NAME,APPLY_COMMAND_NAME};
	
    /** The Constant NO_ERROR. */
    public static final int NO_ERROR = 0;	
	
	
	/** The Constant INDEX_FIELD_LENGTH. */
	public static final int INDEX_FIELD_LENGTH = 1;
	
	/** The Constant SIZE_FIELD_LENGTH. */
	public static final int SIZE_FIELD_LENGTH = 4;
	
	
	/** The Constant ERROR_LENGTH. */
	public static final int ERROR_LENGTH = 4;


	/**
	 * Instantiates a new file update frame on the update channel (10).
	 *
	 * @param seq the sequence number
	 * @param command the command
	 * @param payload the payload
	 */
	public UpdateMCIFrame(int seq,int command, byte [] payload){
		// Every frame built by this class goes on channel 10. MCICommand takes its channel from
		// the command frame, so answers and NAK checks are matched against this value.
		super(10,seq,command, payload);
	}

	/**
	 * Instantiates a new file update frame.
	 *
	 * @param arrayFrame the array frame
	 */
	public UpdateMCIFrame(MCIFrame arrayFrame){
		super(arrayFrame.generateFrameByteArray());
	}

	/**
	 * Returns the get info frame.
	 *
	 * @param seq the sequence number
	 * @return the get info frame
	 */
	public static UpdateMCIFrame newGetInfoFrame(int seq){
		return new UpdateMCIFrame(seq,INFO_COMMAND,null);
	}

	/**
	 * Returns the get info frame.
	 *
	 * @return the get info frame
	 */
	public static UpdateMCIFrame newGetInfoFrame(){
		// -1 is the sequence that every overload without a seq argument passes; MCIFrame decides
		// how it is read.
		return new UpdateMCIFrame(-1,INFO_COMMAND,null);
	}
	/**
	 * Returns the store firmware frame.
	 *
	 * @param index the index
	 * @param file the file
	 * @param seq the sequence number
	 * @return the store firmware frame, or {@code null} if the index is negative or the file is {@code null}
	 */
	public static UpdateMCIFrame newStoreFirmwareFrame(int index,File file, int seq){
		byte[] payload = null;
		// Returns null instead of throwing, so callers must check the result before sending it.
		if (index < 0 || file == null)
			return null;

		// The payload is 5 bytes: the store index at offset 0, then the file length as a 4-byte
		// integer at offset 1. The byte cast keeps only the low 8 bits, so index 300 is stored as
		// 44. The int cast wraps files longer than Integer.MAX_VALUE to a negative size.
		payload = new byte[INDEX_FIELD_LENGTH + SIZE_FIELD_LENGTH];					
		//write store index to update
		payload[0] = (byte)index;
		//writes the size of the store file to update
		ByteArrayUtils.writeInteger((int)file.length(),payload,INDEX_FIELD_LENGTH);

		return new UpdateMCIFrame(seq,STORE_COMMAND,payload);
	}


	/**
	 * Returns the store firmware frame.
	 *
	 * @param index the index
	 * @param file the file
	 * @return the update MCI frame
	 */
	public static UpdateMCIFrame newStoreFirmwareFrame(int index,File file){
		return newStoreFirmwareFrame(index,file,-1);
	}


	/**
	 * Returns the store buffer frame.
	 *
	 * @param seq the sequence number
	 * @param bufferData the buffer data
	 * @return the update MCI frame
	 */
	public static UpdateMCIFrame newStoreBufferFrame(int seq,byte[] bufferData){
		// bufferData is passed through unchanged. The file writers pass null here, then set the
		// payload later for the EOF frame.
		return new UpdateMCIFrame(seq,STORE_COMMAND,bufferData);
	}

	/**
	 * Returns the store buffer frame.
	 *
	 * @param bufferData the buffer data
	 * @return the update MCI frame
	 */
	public static UpdateMCIFrame newStoreBufferFrame(byte[] bufferData){
		return newStoreBufferFrame(-1,bufferData);
	}

	/**
	 * Returns the apply frame.
	 *
	 * @param seq the sequence number
	 * @return the apply frame
	 */
	public static UpdateMCIFrame newApplyFrame(int seq){
		return new UpdateMCIFrame(seq,APPLY_COMMAND,null);
	}

	/**
	 * Returns the apply frame.
	 *
	 * @return the update MCI frame
	 */
	public static UpdateMCIFrame newApplyFrame(){
		return newApplyFrame(-1);
	}

	/* (non-Javadoc)
	 * @see com.pelviza.workbench.mci.core.MCIFrame#getCommandNameArray()
	 */
	@Override
	protected String[] getCommandNameArray(){
		// Each name's position must equal its command constant (INFO 0, STORE 1, APPLY 2), so
		// reorder both together.
		return COMMAND_NAMES;
	}
}
