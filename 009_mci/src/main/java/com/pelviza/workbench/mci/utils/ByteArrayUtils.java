package com.pelviza.workbench.mci.utils;

import java.io.ByteArrayInputStream;

/**
 * This class provides utilities to manage, read, and write byte arrays of
 * data.
 *
 */
public class ByteArrayUtils {
	
	/**
	 * 
	 * Writes the given {@code Integer} into the byte array.
	 * 
	 * @param value The {@code Integer} value to write.
	 * @param byteArray The byte array where the {@code Integer} will be written.
	 * @param offset The offset where the {@code Integer} will be written.
	 */
	public static void writeInteger(int value, byte[] byteArray, int offset) {
		// Writes however many bytes HexUtils returns, so the caller must leave that much room
		// after offset.
		byte[]integerAsByteArray = HexUtils.intToByteArray(value);
		writeByteArray(integerAsByteArray, byteArray, offset);
	}
	
	/**
	 * 
	 * Writes the given {@code short} into the byte array.
	 * 
	 * @param value The {@code short} value to write.
	 * @param byteArray The byte array where the {@code short} will be written.
	 * @param offset The offset where the {@code short} will be written.
	 */
	public static void writeShort(short value, byte[] byteArray, int offset) {
		byte[] shortAsByteArray = HexUtils.shortToByteArray(value);
		writeByteArray(shortAsByteArray, byteArray, offset);
	}
	
	/**
	 * 
	 * Writes the given {@code String} value into the byte array.
	 * 
	 * @param value The {@code String} value to write.
	 * @param byteArray The byte array where the {@code String} will be written.
	 * @param offset The offset where the {@code String} will be written.
	 */
	public static void writeString(String value, byte[] byteArray, int offset) {
		byte[] stringAsByteArray = HexUtils.stringToByteArray(value);
		writeByteArray(stringAsByteArray, byteArray, offset);
	}
	
	/**
	 * 
	 * Reads an {@code Integer} with the given byte length from the provided byte array at the given offset.
	 * 
	 * @param byteArray Byte array where the {@code Integer} will be read.
	 * @param offset Offset in the byte array where the {@code Integer} will be read.
	 * @param numberOfBytes Number of bytes to read from {@code Integer}.
	 * @return The {@code Integer} value read from the byte array.
	 */
	public static int readInteger(byte[] byteArray, int offset, int numberOfBytes) {
		return HexUtils.byteArrayToInt(readByteArray(numberOfBytes, byteArray, offset));
	}
	
	/**
	 * 
	 * Reads an {@code Integer} from the provided byte array at the given offset.
	 * <br>
	 * <b>Note:</b> This method is equivalent to {@code readInteger(byteArray, offset, 4)}.
	 * 
	 * @param byteArray Byte array where the integer will be read.
	 * @param offset Offset in the byte array where the integer will be read.
	 * @return The {@code Integer} value read from the byte array.
	 */
	public static int readInteger(byte[] byteArray, int offset) {
		return HexUtils.byteArrayToInt(readByteArray(4, byteArray, offset));
	}
	
	/**
	 * 
	 * Reads an {@code Integer} from the given {@code ByteArrayInputStream}.
	 * <br>
	 * <b>Note:</b> If fewer than 4 bytes are available, only the available bytes are read.
	 * 
	 * @param stream The {@code ByteArrayInputStream} to read from.
	 * @return The {@code Integer} value read from the {@code ByteArrayInputStream}.
	 */
	public static int readInteger(ByteArrayInputStream stream) {
		byte[] buffer = new byte[4];
		
		// For a ByteArrayInputStream, available() is exactly the count of unread bytes, so the
		// read below fills the whole buffer.
		if (stream.available() < 4)
			buffer = new byte[stream.available()];
		// With fewer than 4 bytes left, the buffer shrinks to what remains, so an empty stream
		// yields a zero-length array and a 2-byte tail yields 2 bytes. How these short arrays
		// convert is up to HexUtils.
		stream.read(buffer, 0, buffer.length);
		
		return HexUtils.byteArrayToInt(buffer);
	}
	
	/**
	 * 
	 * Reads a {@code short} from the provided byte array at the given offset.
	 * 
	 * @param byteArray Byte array where the {@code short} will be read.
	 * @param offset Offset in the byte array where the {@code short} will be read.
	 * @return The {@code short} value read from the byte array.
	 */
	public static short readShort(byte[] byteArray, int offset) {
		// The cast keeps only the low 16 bits, so a converted value of 65535 becomes -1.
		return (short)HexUtils.byteArrayToInt(readByteArray(2, byteArray, offset));
	}
	
	/**
	 * 
	 * Reads {@code String}s from the byte array at the given offset.
	 * <br>
	 * <b>Note:</b>This method reads n bytes from the {@code byteArray} and converts them into a {@code String}.
	 * 
	 * @param byteArray Byte array where the {@code String} will be read.
	 * @param offset Offset in the byte array where the {@code String} will be read.
	 * @param numberOfBytes Number of bytes to read from {@code String}.
	 * @return The {@code String} read from the byte array.
	 */
	public static String readString(byte[] byteArray, int offset, int numberOfBytes) {
		return HexUtils.byteArrayToString(readByteArray(numberOfBytes, byteArray, offset));
	}
	
	/**
	 * 
	 * Writes the byte sequence into the byte array at the given offset.
	 * 
	 * @param value The byte sequence to write.
	 * @param byteArray The byte array where the value will be written.
	 * @param offset The offset where the byte array will be written.
	 */
	public static void writeByteArray(byte[] value, byte[] byteArray, int offset) {
		writeByteArray(value, byteArray, offset, value.length);
	}
	
	/**
	 * 
	 * Writes the given number of bytes to the byte array at the given offset.
	 * 
	 * @param value The byte sequence to write.
	 * @param byteArray The byte array where the value will be written.
	 * @param offset The offset where the byte array will be written.
	 * @param numBytes The number of bytes to write.
	 */
	public static void writeByteArray(byte[] value, byte[] byteArray, int offset, int numBytes) {
		for(int i = 0; i < numBytes; i++) {
			// Nothing is bounds-checked: offset + numBytes past the target, or numBytes past
			// value.length, throws ArrayIndexOutOfBoundsException. Bytes copied before the failing
			// index stay written.
			byteArray[i + offset] = value[i];
		}
	}
	
	/**
	 * 
	 * Reads the given number of bytes of the byte array at the given offset.
	 * 
	 * @param numberOfBytes Number of bytes to read from byte array.
	 * @param byteArray Byte array where the value will be read.
	 * @param offset Offset in the byte array where the value will be read.
	 * @return The byte sequence read from the byte array.
	 */
	public static byte[] readByteArray(int numberOfBytes, byte[] byteArray, int offset) {
		// A zero count returns an empty array, and a negative count throws
		// NegativeArraySizeException.
		byte[] value = new byte[numberOfBytes];
		
		for(int i = 0; i < value.length; i++) {
			// Reading past the end of byteArray throws before anything is returned.
			value[i] = byteArray[i + offset];
		}
		return value;
	}
	
	/**
	 * 
	 * Inverts the given byte array. Useful change big to little endian and vice versa.
	 *  
	 * @param byteArray The byte array to revert.
	 * @return The byte array inverted (in the opposite bytes order).
	 */
	public static byte[] invertArray(byte[] byteArray) {
		byte[] data = new byte[byteArray.length];
		
		for(int i = 0; i < data.length; i++) {
			// Always builds a new array and leaves the input untouched, for example {1, 2, 3}
			// becomes {3, 2, 1}. An empty array gives an empty array.
			data[i] = byteArray[byteArray.length - 1 - i];
		}
		return data;
	}
	
	/**
	 * 
	 * Merges two byte arrays.
	 * 
	 * @param array1 The first byte array to merge.
	 * @param array2 The second byte array to merge.
	 * @return A new byte array after merging the provided two.
	 */
	public static byte[] mergeByteArrays(byte[] array1, byte[] array2){
		// A null side returns the other argument itself, not a copy, so the caller shares that
		// array. If both are null, the result is null.
		if(array1 == null)
			return array2;
		else if(array2 == null)
			return array1;
		
		// For example, lengths 2 and 3 give a 5-byte array with array2 starting at index 2.
		byte[] array = new byte[array1.length + array2.length];

		for(int i = 0; i < array1.length; i++) {
			array[i] = array1[i];
		}
		for(int i = 0; i < array2.length; i++) {
			array[array1.length + i] = array2[i];
		}
		return array;
	}

}
