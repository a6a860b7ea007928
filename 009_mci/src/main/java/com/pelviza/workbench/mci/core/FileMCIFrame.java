package com.pelviza.workbench.mci.core;

import com.pelviza.workbench.mci.utils.ByteArrayUtils;

/**
 * This class represents a File System MCI protocol layer frame,
 * extending the basic MCI frame with the features of the File
 * System frame. 
 * 
 *
 */
public class FileMCIFrame extends MCIFrame {
	
//----------------------------------------- Class static part begins -----------------------------------------
	
	//------------- File commands -------------
	// Format file system command.
	/**
	 * Format file system command.
	 */
	public static final int FORMAT_COMMAND = 0;
	
	// Read file command.
	/**
	 * Read file command.
	 */
	public static final int READ_COMMAND = 1;
	
	// Write file command.
	/**
	 * Write file command.
	 */
	public static final int WRITE_COMMAND = 2;
	
	// Hash file command.
	/**
	 * Hash file command.
	 */
	public static final int HASH_COMMAND = 3;
	
	// List file system command.
	/**
	 * List file system command.
	 */
	public static final int LIST_COMMAND = 4;
	
	// Delete file command.
	/**
	 * Delete file command.
	 */
	public static final int DELETE_COMMAND = 5;
	
	// Status command.
	public static final int STATUS_COMMAND = 6;
	
	// Format file system command name.
	/**
	 * Format file system command name.
	 */
	public static final String FORMAT_COMMAND_NAME 	= "FORMAT FS";
	
	// Read file command name.
	/**
	 * Read file command name.
	 */
	public static final String READ_COMMAND_NAME 	= "READ FILE";
	
	// Write file command name.
	/**
	 * Write file command name.
	 */
	public static final String WRITE_COMMAND_NAME	= "WRITE FILE";
	
	// Hash file command.
	/**
	 * Hash file command
	 */
	public static final String HASH_COMMAND_NAME	= "HASH FILE";
	
	// List file system command name.
	/**
	 * List file system command name.
	 */
	public static final String LIST_COMMAND_NAME	= "LIST FS";
	
	// Delete file command name.
	/**
	 * Delete file command name.
	 */
	public static final String DELETE_COMMAND_NAME	= "DELETE PATH";
	
	// Status file command name.
	/**
	 * Status file command name.
	 */
	public static final String STATUS_COMMAND_NAME	= "STATUS";
	
	/**
	 * File commands names array.
	 */
	private static final String[] COMMAND_NAMES= {FORMAT_COMMAND_NAME,
												  READ_COMMAND_NAME,
												  WRITE_COMMAND_NAME,
												  HASH_COMMAND_NAME,
												  LIST_COMMAND_NAME,
												  DELETE_COMMAND_NAME,
												  STATUS_COMMAND_NAME};	

	//------------- File commands -------------
	
	// Hash functions constants.
	private static final int CRC32_HASH = 0x0;					// CRC 32 hash algorithm.
	/**
	 * Hash selectors are written into byte 0 of a hash frame payload, ahead of the path.
	 */
	private static final int MD5_HASH = 0x1;					// MD5 hash algorithm

	// Frame errors.
	public static final int NO_ERROR = 0x0;						// No error.

	// Field length constants.
	public static final int ERROR_LENGTH = 4;					// 4 bytes for the error field.
	public static final int BUFFER_SIZE_LENGTH = 4;				// 4 bytes for the buffer size field.

//---------------------------------------------------------------------
//--------------------------------- Class static part end -------------
//---------------------------------------------------------------------
	
//----------------------------------------- Methods part begins -----------------------------------------
	
	/**
	 * Constructor of this class.
	 * 
	 * @param seqNumber the frame sequence number.
	 * @param commandID the frame command.
	 * @param parameter the frame payload.
	 */
	public FileMCIFrame(int seqNumber, int commandID, byte[] parameter) {
		// File system frames use channel 3.
		super(3, seqNumber, commandID, parameter);
	}
	
	/**
	 * Rebuilt from the encoded bytes, so a received generic frame can be read as a file frame.
	 */
	public FileMCIFrame(MCIFrame frame) {
		super(frame.generateFrameByteArray());
	}
	
	/**
	 * Creates a new File system Format frame.
	 * 
	 * @param sequenceNumber - the sequence number of the frame.
	 * @return the File System Format MCI frame.
	 */
	public static FileMCIFrame newFormatFrame(int sequenceNumber) {
		// A format request carries no payload.
		return new FileMCIFrame(sequenceNumber, FORMAT_COMMAND,  null);
	}
	
	/**
	 * Creates a new File System Format frame.
	 * 
	 * <p>This method will assign the frame a sequence number generated
	 * automatically.</p>
	 * 
	 * @return the File System Format MCI frame.
	 */
	public static FileMCIFrame newFormatFrame() {
		// -1 makes the frame get an automatically generated sequence number. The other short
		// factories here work the same way.
		return newFormatFrame(-1);
	}
	
	/**
	 * Creates a new Hash frame. This method will use MD5 algorithm to obtain
	 * the hash sum of the file.
	 * 
	 * @param sequenceNumber - the sequence number of the frame
	 * @param filePath - the path of the file to obtain the MD5 sum.
	 * @return the Hash MCI frame.
	 */
	public static FileMCIFrame newMD5HashFrame(int sequenceNumber, String filePath) {
		// Layout is selector byte, path bytes, then a zero byte. For example, "/a.py" (5 chars)
		// gives 7 bytes: 1, '/', 'a', '.', 'p', 'y', 0.
		byte[] data = new byte[filePath.getBytes().length + 2];
		data[0] = MD5_HASH;
		ByteArrayUtils.writeByteArray(filePath.getBytes(), data, 1);
		// The zero byte ends the path as a C-style string on the device side.
		data[data.length - 1] = 0x0;
		return new FileMCIFrame(sequenceNumber, HASH_COMMAND,  data);
	}
	
	/**
	 * Creates a new Hash frame. 
	 * 
	 * This method will use MD5 algorithm to obtain the hash sum of the file.
	 * 
	 * <p>This method will assign the frame a sequence number generated
	 * automatically.</p>
	 * 
	 * @param filePath - the path of the file to obtain the MD5 sum.
	 * @return the Hash  MCI frame.
	 */
	public static FileMCIFrame newMD5HashFrame(String filePath) {
		return newMD5HashFrame(-1, filePath);
	}
	
	/**
	 * Creates a new Hash frame. This method will use CRC32 algorithm to obtain
	 * the hash sum of the file.
	 * 
	 * @param sequenceNumber - the sequence number of the frame
	 * @param filePath - the path of the file to obtain the CRC32 sum.
	 * @return the Hash MCI frame.
	 */
	public static FileMCIFrame newCRC32HashFrame(int sequenceNumber, String filePath) {
		byte[] data = new byte[filePath.getBytes().length + 2];
		// Identical to the MD5 frame except that the selector byte is CRC32_HASH (0).
		data[0] = CRC32_HASH;
		ByteArrayUtils.writeByteArray(filePath.getBytes(), data, 1);
		data[data.length - 1] = 0x0;
		return new FileMCIFrame(sequenceNumber, HASH_COMMAND,  data);
	}
	
	/**
	 * Creates a new Hash frame. 
	 * 
	 * This method will use CRC32 algorithm to obtain the hash sum of the file.
	 * 
	 * <p>This method will assign the frame a sequence number generated
	 * automatically.</p>
	 * 
	 * @param filePath - the path of the file to obtain the CRC32 sum.
	 * @return the Hash MCI frame.
	 */
	public static FileMCIFrame newCRC32HashFrame(String filePath) {
		return newCRC32HashFrame(-1, filePath);
	}
	
	/**
	 * Creates a new Write File frame with the provided parameters.
	 * 
	 * @param sequenceNumber - the sequence number of the frame
	 * @param destPath - the path of the destination file.
	 * @return the New Write file MCI frame with the provided parameters.
	 */
	public static FileMCIFrame newWriteFileFrame(int sequenceNumber, String destPath) {
		// The payload is the path followed by one zero byte. For example, "/f.txt" (6 chars) gives
		// 7 bytes.
		byte[] data = new byte[destPath.getBytes().length + 1];
		ByteArrayUtils.writeByteArray(destPath.getBytes(), data, 0);
		data[data.length - 1] = 0x0;
		// This uses the same WRITE_COMMAND as newWriteBufferFrame. This frame carries the
		// zero-terminated destination path, while buffer frames carry raw file bytes.
		return new FileMCIFrame(sequenceNumber, WRITE_COMMAND,  data);
	}
	
	/**
	 * Creates a new Write file frame with the provided parameters.
	 * 
	 * <p>This method will assign the frame a sequence number generated
	 * automatically.</p>
	 * 
	 * @param destPath - the path of the destination file.
	 * @return the New Write file MCI frame with the provided parameters.
	 */
	public static FileMCIFrame newWriteFileFrame(String destPath) {
		return newWriteFileFrame(-1, destPath);
	}
	
	/**
	 * Creates a new Read File frame with the provided parameters.
	 * 
	 * @param sequenceNumber - the sequence number of the frame
	 * @param filePath - the path of the file.
	 * @return the New Read file MCI frame with the provided parameters.
	 */
	public static FileMCIFrame newReadFileFrame(int sequenceNumber, String filePath) {
		// Same path-plus-zero layout as the write-file frame, but with READ_COMMAND.
		byte[] data = new byte[filePath.getBytes().length + 1];
		ByteArrayUtils.writeByteArray(filePath.getBytes(), data, 0);
		data[data.length - 1] = 0x0;
		return new FileMCIFrame(sequenceNumber, READ_COMMAND,  data);
	}
	
	/**
	 * Creates a new Read file frame with the provided parameters.
	 * 
	 * <p>This method will assign the frame a sequence number generated
	 * automatically.</p>
	 * 
	 * @param filePath - the path of the file.
	 * @return the New Read file MCI frame with the provided parameters.
	 */
	public static FileMCIFrame newReadFileFrame(String filePath) {
		return newReadFileFrame(-1, filePath);
	}
	
	/**
	 * Creates a new Write buffer frame with the provided parameters. 
	 * 
	 * @param sequenceNumber - the sequence number of the frame
	 * @param buffer - the buffer to write to the file.
	 * @return the New Write Buffer MCI frame with the provided parameters.
	 */
	public static FileMCIFrame newWriteBufferFrame(int sequenceNumber, byte[] buffer) {
		// The buffer is passed as-is, with no terminator and no length prefix added here, unlike
		// the path-based frames.
		return new FileMCIFrame(sequenceNumber, WRITE_COMMAND,  buffer);
	}
	
	/**
	 * Creates a new Write buffer frame with the provided parameters. 
	 * 
	 * <p>This method will assign the frame a sequence number generated
	 * automatically.</p>
	 * 
	 * @param buffer - the buffer to write to the file.
	 * @return the New Write Buffer MCI frame with the provided parameters.
	 */
	public static FileMCIFrame newWriteBufferFrame(byte[] buffer) {
		return newWriteBufferFrame(-1, buffer);
	}
	
	/**
	 * Creates a new List frame with the provided parameters.
	 * 
	 * @param sequenceNumber - the sequence number of the frame
	 * @param directoryToList - the directory to list
	 * @return the New List  MCI frame with the provided parameters.
	 */
	public static FileMCIFrame newListFrame(int sequenceNumber, String directoryToList) {
		byte[] data = new byte[directoryToList.getBytes().length + 1];
		ByteArrayUtils.writeByteArray(directoryToList.getBytes(), data, 0);
		data[data.length - 1] = 0x0;
		// Directory name plus a zero byte, the same layout as the other path frames.
		return new FileMCIFrame(sequenceNumber, LIST_COMMAND,  data);
	}
	
	/**
	 * Creates a new List frame with the provided parameters.
	 * 
	 * <p>This method will assign the frame a sequence number generated
	 * automatically.</p>
	 * 
	 * @param directoryToList - the directory to list
	 * @return the New List  MCI frame with the provided parameters.
	 */
	public static FileMCIFrame newListFrame(String directoryToList) {
		return newListFrame(-1, directoryToList);
	}
	
	/**
	 * Creates a new delete frame with the provided parameters.
	 * 
	 * @param sequenceNumber - the sequence number of the frame
	 * @param pathToDelete - the file or directory to delete
	 * @return the New delete MCI frame with the provided parameters.
	 */
	public static FileMCIFrame newDeleteFrame(int sequenceNumber, String pathToDelete) {
		byte[] data = new byte[pathToDelete.getBytes().length + 1];
		ByteArrayUtils.writeByteArray(pathToDelete.getBytes(), data, 0);
		data[data.length - 1] = 0x0;
		// Accepts a file or a directory path, zero-terminated like the others.
		return new FileMCIFrame(sequenceNumber, DELETE_COMMAND,  data);
	}
	
	/**
	 * Creates a new delete frame with the provided parameters.
	 * 
	 * <p>This method will assign the frame a sequence number generated
	 * automatically.</p>
	 * 
	 * @param pathToDelete - the file or directory to delete
	 * @return the New delete MCI frame with the provided parameters.
	 */
	public static FileMCIFrame newDeleteFrame(String pathToDelete) {
		return newDeleteFrame(-1, pathToDelete);
	}
	
	/**
	 * Creates a new status frame with the provided parameters.
	 * 
	 * @param sequenceNumber - the sequence number of the frame
	 * @param path - the file or directory to obtain the status
	 * @return the New status MCI frame with the provided parameters.
	 */
	public static FileMCIFrame newStatusFrame(int sequenceNumber, String path) {
		byte[] data = new byte[path.getBytes().length + 1];
		ByteArrayUtils.writeByteArray(path.getBytes(), data, 0);
		data[data.length - 1] = 0x0;
		// Status requests use the same path-plus-zero layout, with command 6.
		return new FileMCIFrame(sequenceNumber, STATUS_COMMAND,  data);
	}
	
	/**
	 * Creates a new status frame with the provided parameters.
	 * 
	 * <p>This method will assign the frame a sequence number generated
	 * automatically.</p>
	 * 
	 * @param path - the file or directory to obtain the status
	 * @return the New status MCI frame with the provided parameters.
	 */
	public static FileMCIFrame newStatusFrame(String path) {
		return newStatusFrame(-1, path);
	}
	
	/**
	 * Returns the commands name array.
	 * 
	 * @return the commands name array.
	 */
	protected String[] getCommandNameArray() {
		// Entries are in command-ID order (FORMAT=0 up to STATUS=6); keep them aligned when adding
		// commands.
		return COMMAND_NAMES;
	}
	
//---------------------------------------------------------------------
//---------------------------------- Methods part end -----------------
//---------------------------------------------------------------------

}
