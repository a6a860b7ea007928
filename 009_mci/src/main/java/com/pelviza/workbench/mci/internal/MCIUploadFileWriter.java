package com.pelviza.workbench.mci.internal;

import com.pelviza.workbench.mci.core.FileMCIFrame;
import com.pelviza.workbench.mci.core.MCIFrame;
import com.pelviza.workbench.mci.core.MCISession;

import java.io.File;

/**
 * Utilities to help users to write files on the device.
 *
 */
public class MCIUploadFileWriter extends MCIFileWriter{	

	/**
	 * Seconds; used when a negative timeout is passed to the constructor.
	 */
	public static final int ANSWER_TIMEOUT = 10;	
	

	/**
	 * Creates new MCI file writer.
	 * 
	 * @param session the MCI session
	 * @param sourceFile the source file
	 * @param command the command to send the file
	 * @param timeout the timeout for the process
	 */
	public MCIUploadFileWriter(MCISession session,File sourceFile,MCICommand command,int timeout){
		super(session,sourceFile,command,timeout);
	}
	
	@Override
	protected int getDefaultAnswerTimeout() {
		return ANSWER_TIMEOUT;
	}	
	
	@Override
	protected int getNoErrorCode() {		
		// The first answer integer must equal this for waitToFinish to report success.
		return 0;
	}
	
	@Override
	protected MCIFrame getBufferFrame(byte[] buffer){
		return FileMCIFrame.newWriteBufferFrame(buffer);
	}
	
	@Override
	protected int getErrorFieldLength() {		
		// Size of the error field that comes before the 4-byte size in the EOF frame.
		return 4;
	}

}
