package com.pelviza.workbench.rci.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

	/**
	 * Get the MD5 sum of the given file
	 * 
	 * @param source the file to compute the MD5 sum of.
	 * @return the MD5 sum as a 32 character hex string, or null on error.
	 */
	public static String getMd5Sum(File source) {
		if (!source.exists()) {
			return null;
		}
		String output = "";
		
		File candir = null;
		
		try {
			candir = source.getCanonicalFile();
		} catch (Exception e) {
			// Canonical path could not be resolved
			return null;
		}
		
		if (source.getAbsolutePath().equals(candir.getAbsolutePath()) && !source.exists()) {
			return null;
		}
		
		try {
			//Create the MD5 message digest
			MessageDigest md = MessageDigest.getInstance("MD5");

			InputStream is = new FileInputStream(source);
			byte[] buffer = new byte[8192];
			int read = 0;
			try {
				// read returns -1 at end of stream, ending the loop.
				while ((read = is.read(buffer)) > 0) {
					md.update(buffer, 0, read);
				}
				byte[] md5sum = md.digest();
				// Signum 1 reads the digest as unsigned. toString(16) drops leading zeros, so a
				// digest starting with byte 0x0a yields 31 hex digits until padded below.
				BigInteger bigInt = new BigInteger(1, md5sum);
				output = bigInt.toString(16);
			}
			catch(IOException e) {
				return null;
			}
			finally {
				// Runs even when reading fails, so the stream is always closed.
				is.close();
			}
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
		
		//Fill the output string with 0 in case is necessary
		if (output.length() < 32) {
			int diff = 32-output.length();
			for (int i = 0; i < diff; i++) {
				output = "0"+output;
			}
			return output;
		} else {
			return output;
		}
	}
	
	/**
	 * Checks if both MD5 chains are equal by setting 0's at the beginning in case one of
	 * them is shorter than 32 characters
	 * 
	 * @param chain1 the first MD5 chain.
	 * @param chain2 the second MD5 chain.
	 * @return true if both chains are non-null and equal once padded, false otherwise.
	 */
	public static boolean areMD5ChainsEqual(String chain1, String chain2) {
		if (chain1 == null || chain2 == null) {
			return false;
		}
		
		// Padding lets a value that lost its leading zeros match a full one. The final comparison
		// is case-sensitive.
		if (chain1.length() < 32) {
			int diff = 32-chain1.length();
			for (int i = 0; i < diff; i++) {
				chain1 = "0"+chain1;
			}
		}
		if (chain2.length() < 32) {
			int diff = 32-chain2.length();
			for (int i = 0; i < diff; i++) {
				chain2 = "0"+chain2;
			}
		}
		return chain1.equals(chain2);
	}
}
