package com.pelviza.workbench.rci.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility class to perform any desired MD5 function.
 * 
 * @see MessageDigest
 */
public class MD5Utils {
	/**
	 * Returns the MD5 chain of the given source file.</br>
	 * If the file does not exist, returns {@code null}.</br>
	 * If any error happens during the MD5 generation returns {@code null}. 
	 * 
	 * @param source File to generate the MD5 chain of.
	 * @return The corresponding MD5 chain. {@code null} if the file does not exist or
	 * if any error occurs.
	 */
	public static String getMd5Sum(File source) {
		// Check if the file exists.
		if (!source.exists())
			return null;
		
		String output = "";
		File candir = null;
		
		try { candir = source.getCanonicalFile(); }
		catch (Exception e) { /* Ignore it, just needed to check absolute path */ }
		// The second existence check runs only when the absolute path already equals the canonical
		// one.
		if (source.getAbsolutePath().equals(candir.getAbsolutePath())) {
			// Make sure the file exists
			if (!source.exists())
				return null;
		}

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream is = new FileInputStream(source);
			byte[] buffer = new byte[8192];
			int read = 0;
			
			try {
				// Reads in 8 KB chunks until end of stream; a zero-length file still gives the
				// digest of no bytes.
				while((read = is.read(buffer)) > 0)
					md.update(buffer, 0, read);

				byte[] md5sum = md.digest();
				// Signum 1 keeps the digest positive, and toString(16) gives lowercase hex without
				// leading zeros. A digest starting with byte 0x0a yields 31 characters, which is
				// why the padding below is needed.
				BigInteger bigInt = new BigInteger(1, md5sum);
				output = bigInt.toString(16);
			} catch (IOException e) {
				return null;
			} finally {
				is.close();
			}
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (IOException e) {
			return null;
		}

		// Return the MD5 chain with 32 characters
		if (output.length() < 32) {
			int diff = 32 - output.length();
			for(int i = 0; i < diff; i++) {
				output = "0" + output;
			}
			return output;
		}
		return output;
	}
	
	/**
	 * Compares two MD5 chains. If any of them is {@code null}, returns {@code false}.</br>
	 * If any MD5 chain has less than 32 characters, fills its beginning with zeroes.  
	 * 
	 * @param chain1 The first MD5 chain.
	 * @param chain2 The second MD5 chain.
	 * @return {@code true} if both MD5 chains are equal, {@code false} otherwise.
	 */
	public static boolean areMD5ChainsEqual(String chain1, String chain2) {
		// If any is null, return false
		if (chain1 == null || chain2 == null)
			return false;
		
		// If any has less than 32 characters, complete beginning with zeroes
		if (chain1.length() < 32) {
			int diff = 32 - chain1.length();
			for(int i = 0; i < diff; i++) {
				chain1 = "0" + chain1;
			}
		}
		if (chain2.length() < 32) {
			int diff = 32 - chain2.length();
			for(int i = 0; i < diff; i++) {
				chain2 = "0" + chain2;
			}
		}
		
		// Return the comparison between both
		return chain1.equals(chain2);
	}
}
