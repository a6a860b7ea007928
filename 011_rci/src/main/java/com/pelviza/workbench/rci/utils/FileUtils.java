package com.pelviza.workbench.rci.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads local files that are sent to a device.
 */
public class FileUtils {

	/**
	 * Reads a whole file.
	 * 
	 * @param file the file to read.
	 * @return its bytes, or {@code null} if the file is too large for one byte array.
	 * @throws IOException if the file cannot be read.
	 */
	public static byte[] getByteArrayFromFile(File file) throws IOException {
		if (file.length() > Integer.MAX_VALUE - 8)
			return null;
		return Files.readAllBytes(file.toPath());
	}
}
