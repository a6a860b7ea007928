package com.pelviza.support.digibar.core;

/**
 * Running state of one MD5 computation. md5_init resets it.
 */
public class MD5StateT {
	int[] count = new int[2]; // message length in bits, lsw first
	long[] abcd = new long[4]; // digest buffer
	int[] buf = new int[64]; // accumulate block

}
