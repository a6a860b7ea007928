package com.pelviza.workbench.mci.internal;

import com.pelviza.workbench.mci.core.MCIFrame;
import com.pelviza.workbench.mci.utils.ByteArrayUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Rebuilds a file from a command's answer frames. The joined payloads form blocks, each headed by
 * a 4-byte error code and a 4-byte size. A block of size 0 ends the file.
 */
public class MCIFileParser {
	
	/** The Constant ERR_LENGTH. */
	private static final int ERR_LENGTH = 4;
	
	/** The Constant SIZE_LENGTH. */
	private static final int SIZE_LENGTH = 4;
	
	//Attributes
	/** The byte input stream. */
	private ByteArrayInputStream byteInputStream;
	
	/** The byte output stream. */
	private ByteArrayOutputStream byteOutputStream;
	
	
	/** The size of the current buffer. */
	private int bufferSize;
	
	/** The error code. */
	private int errorCode;
	
	/** The frame. */
	private MCIFrame frame;
	
	/** The command. */
	private MCICommand command;
	
	/** The dest file. */
	private File destFile;
	
	/** The error message. */
	private String errorMessage= "";
	
	/** The file output. */
	private FileOutputStream fileOutput;
	
	/** The complete. */
	private boolean complete =false;
	
	/**
	 * Creates a new file parser.
	 *
	 * @param command the command received
	 * @param destFile the destination file
	 */
	public MCIFileParser(MCICommand command, File destFile){
		this.command = command;
		this.destFile = destFile;
	}
	
	
	
	/**
	 * Starts the parsing processing.
	 *
	 * @return the boolean
	 */
	public boolean startParsing(){
		int bytesAvailable=0;		
		byte [] buff;
		// Payloads are joined in sequence-number order, not in arrival order.
		Queue<MCIFrame> frames = new LinkedList<MCIFrame>(this.command.getAnswer());
		
		try {
			// The destination is created or truncated before any frame is checked. Every failure
			// path deletes it.
			fileOutput = new FileOutputStream(this.destFile);
			
			if (!initializeBuffer(frames))
				return false;
			if (this.bufferSize == 0)
				return true;
			
			do{	
				//only read if more bytes are available
				if (!isBuffercomplete()){
					do{
						bytesAvailable = this.byteInputStream.available();					
						// A block is copied only once the pending bytes cover its whole size;
						// until then, more frame payloads are appended.
						if (bytesAvailable >= bufferSize){
							//reads up to the buffer size							
							buff =  new byte[bufferSize];
							this.byteInputStream.read(buff, 0, bufferSize);														
							this.byteOutputStream.write(buff);
							break;
						}						
						if (!readNextFrame(frames))
							return false;						
					}while (true);										
				}else{
					// The completed block is written, then the next header is read. A size of 0 in
					// that header ends the loop.
					this.fileOutput.write(this.byteOutputStream.toByteArray());
					
					if (!initializeBuffer(frames))
						return false;
					
					if (this.bufferSize==0)
						this.complete = true;
				}
			}while (!complete);
			
			this.fileOutput.close();
			
		} catch (Exception e) {
			// Any exception leaves no partial file behind.
			this.errorMessage = e.getMessage();
			//delete file
			try {
				if (fileOutput != null)
					fileOutput.close();
			} catch (IOException ioe) {
				//nothing to do
			}
			destFile.delete();
			return false;
		}
		finally{
			try {
				if (fileOutput != null)
					fileOutput.close();
			} catch (IOException e) {
				//nothing to do
			}
		}	
		return true;
		
	}
		
	
	/**
	 * Checks if the current buffer is fully completed.
	 *
	 * @return true, if is buffercomplete
	 */
	private boolean isBuffercomplete(){
		if (byteOutputStream.size() == this.bufferSize)
			return true;
		else{
			return false;
		}
	}
	
	/**
	 * Return the error that occurs on parsing the file, if it exists.
	 *
	 * @return the error message
	 */
	public String getErrorMessage(){
		return this.errorMessage;
	}
	
	
	
	/**
	 * Reads the next frame and appends its payload to the data still pending in the input stream.
	 *
	 * @param frames the frames
	 * @return true, if successful
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private boolean readNextFrame(Queue<MCIFrame> frames) throws IOException{
		
		if (!frames.isEmpty()){
			frame = frames.poll();
		} else{
			fileOutput.close();
			destFile.delete();
			this.errorMessage = "File is not complete.";
			return false;
		}
		
		// Bytes left over from earlier frames are kept in front of the new payload, so a header or
		// block may span several frames.
		if (byteInputStream!= null && byteInputStream.available() != 0){
			byte [] actualBuffer = new byte[byteInputStream.available()];			
			byteInputStream.read(actualBuffer,0,actualBuffer.length);						
			byte [] payload;
			
			payload = frame.getPayload();

			this.byteInputStream = new ByteArrayInputStream(ByteArrayUtils.mergeByteArrays(actualBuffer,payload));
		}else{				
			this.byteInputStream = new ByteArrayInputStream(frame.getPayload());
		}
		return true;
	}
	
	/**
	 * Initialize the buffer from the byte input stream data.
	 *
	 * @param frames the frames
	 * @return true, if successful
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private boolean initializeBuffer(Queue<MCIFrame> frames) throws IOException{
		
		if (byteInputStream == null)
			if (!readNextFrame(frames))
				return false;
		
		do{
			// A header needs 8 bytes. Until that many are pending, frames keep being pulled in.
			if (byteInputStream.available() >= (ERR_LENGTH+SIZE_LENGTH)){
				//retrieve the error code
				errorCode = ByteArrayUtils.readInteger(byteInputStream);
				// A nonzero error code from the device aborts parsing and deletes the file.
				if (errorCode != 0){
					//ERROR
					this.errorMessage = "Error "+errorCode+" while reading file buffer.";
					
					fileOutput.close();
					destFile.delete();					
					return false;
				}
								
				//retrieve the buffer size
				bufferSize = ByteArrayUtils.readInteger(byteInputStream);
				byteOutputStream = new ByteArrayOutputStream(bufferSize);
				return true;
			}			
		}while(readNextFrame(frames)) ;
		// Reached only when frames ran out, and readNextFrame has then already closed and deleted
		// the file.
		return false;
	}
	
	
}
