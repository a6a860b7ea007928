/*
 * Static helpers for copying a whole file and for reading a byte range from one, both reporting
 * failure through return values instead of exceptions. makeSingleCopy returns 0 on success, 1 when
 * opening or copying fails (logged through the plugin) and 2 when the source does not exist;
 * readBytes returns null for a missing file, a directory or an I/O error.
 */
package com.pelviza.workbench.ui.internal;

import com.pelviza.workbench.ui.WorkbenchUIPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileUtils {	
	public static int BUFFER_SIZE = 10240;
	
	public static int makeSingleCopy(File source, File dest) {
		if (source.exists()) {
			BufferedInputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(source));
				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dest));
				
				byte buffer[] = new byte[BUFFER_SIZE];
				int n, bytes;
				try {
					// Each pass reads one byte to detect end of file, writes it, then copies up to
					// BUFFER_SIZE more; a 5-byte file takes one pass of 1 + 4 bytes, after which
					// read() returns -1.
					while ((n = in.read()) != -1) { 
						out.write(n);
						bytes = in.read(buffer);
						if (bytes < 0) {
							break;
						}
						out.write(buffer, 0, bytes);
					}
					out.flush();
					in.close();
					out.close();
				} catch (IOException e) {
					closeQuietly(in);
					closeQuietly(out);
					WorkbenchUIPlugin.logError("Error copying file " + source.getName(), e);
					return 1;
				}
			} catch (FileNotFoundException e) {
				closeQuietly(in);
				WorkbenchUIPlugin.logError("Error copying file " + source.getName(), e);
				return 1;
			}
		}
		else{
			return 2;
		}
		return 0;
	}
	
	public static byte[] readBytes(File image, int numberOfBytes, int offset){
		if(!image.exists() || !image.isFile()){
			return null;
		}
		RandomAccessFile myFile = null;
		try {
			byte[] bytes = new byte[numberOfBytes];
			int numRead = 0;
			myFile = new RandomAccessFile(image,"r");
			myFile.seek(offset);
			// A single read from the offset; an offset past the end leaves nothing to read and
			// yields an empty array below.
			numRead = myFile.read(bytes, 0, numberOfBytes);
			// End of file reached before anything was read.
			if (numRead < 0) {
				numRead = 0;
			}
			// A short read is returned as a trimmed copy: 16 bytes requested at offset 90 of a
			// 100-byte file give a 10-byte array.
			if (numRead < numberOfBytes) {
				byte[] buffer = new byte[numRead];
				for(int i = 0; i < numRead; i++){
					buffer[i] = bytes[i];
				}
				myFile.close();
				return buffer;
			}
			myFile.close();
			return bytes;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			closeQuietly(myFile);
			e.printStackTrace();
			return null;
		}
	}
	
	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			// ignored, the original error is already being reported
		}
	}
}
