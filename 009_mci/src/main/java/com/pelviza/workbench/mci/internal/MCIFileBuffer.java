package com.pelviza.workbench.mci.internal;

import com.pelviza.workbench.mci.utils.ByteArrayUtils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 
 * This version insists on reading a full buffer of size {@code BUFFER_SIZE} (16K) before doing the 
 * {@code MCIFrame} creation. In case of end of file without a multiple of that size, the buffer is just smaller.  
 *
 */
public class MCIFileBuffer {

	
	/** The Constant SIZE_POS. */
	public static final int SIZE_POS = 0;		
	
	/** The Constant BUFFER_SIZE. */
	public static final int BUFFER_SIZE = 16*1024; // 16 kb.
	
	/** The Constant BUFFER_SIZE_LENGTH. */
	public static final int BUFFER_SIZE_LENGTH = Integer.SIZE/8;
	
	/** The buffer size. */
	private int bufferSize = BUFFER_SIZE;
	
	/** The data. */
	private byte[] data;

	/**
	 * Creates a buffer block frame for any given file.
	 * 
	 * @param fileInputStream  the file input stream.
	 */
	public MCIFileBuffer(FileInputStream fileInputStream) {				
				
		byte[] bufferArray = new byte[this.bufferSize]; 
		try {
			//Read just a block (16K) from the file
			//bufferSize MUST be the real readed bytes in the file
			this.bufferSize = Math.max(0, fileInputStream.read(bufferArray,0,bufferArray.length));
		} catch (IOException e) {
			e.printStackTrace();
			this.bufferSize = 0;
			return;
		} 
		finally{
			// Layout is a 4-byte length at SIZE_POS followed by the bytes read. For example,
			// reading 1000 bytes gives a 1004-byte array.
			this.data = new byte[this.bufferSize  + BUFFER_SIZE_LENGTH];
		
			ByteArrayUtils.writeInteger(this.bufferSize,this.data,SIZE_POS);
			//get the real number of bytes readed from the block file
			ByteArrayUtils.writeByteArray(bufferArray,this.data,BUFFER_SIZE_LENGTH,bufferSize);			
		}
	}

	
	/**
	 * Returns the buffer byte array.
	 *
	 * @return the buffer byte array.
	 */
	public byte[] getBufferByteArray(){
		return this.data;
	}
	
	
	/**
	 * Returns the buffer data size.
	 *
	 * @return the buffer data size.
	 */
	public int getBufferSize(){
		return this.bufferSize;
	}
	
	
	/**
	 * Returns the buffer in a {@code ByteArrayInputStream} form.
	 *
	 * @return the buffer input stream.
	 */
	public ByteArrayInputStream getBufferInputStream(){
		return new ByteArrayInputStream(this.data);
	}
	
	
	/**
	 * Sets the new buffer data.
	 *
	 * @param bufferArray the buffer array.
	 */
	public void setBufferByteArray(byte[] bufferArray){
		// getBufferSize is not updated here, so it keeps reporting the count read from the file,
		// not this array's length.
		this.data = bufferArray;
	}
	
}
