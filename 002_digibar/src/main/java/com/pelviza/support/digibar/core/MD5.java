/*
 * Computes an MD5 digest over messages held as int arrays with one byte per element, plus two
 * helpers that convert between an int and four big-endian bytes. A caller owns an MD5StateT and
 * must call md5_init, then md5_append any number of times, then md5_finish, which pads the
 * message, appends its bit length and writes the digest. md5_append collects bytes in the state's
 * 64-byte buffer and hands each full block to md5_process, which runs the 64 steps and adds the
 * result into the state's four chaining words. The working variables of md5_process are static
 * fields shared by every call, so only one block can be processed at a time in the whole program.
 */
package com.pelviza.support.digibar.core;

public class MD5 {
	
	/* Working variables of the block processing. */
	static long stateA;
	/**
	 * Like stateA, these hold the four chaining words while the steps of one block run; each step
	 * overwrites one of them.
	 */
	static long stateB;
	static long stateC;
	static long stateD;
	static long tempSum;
	/**
	 * The sixteen 32-bit words of the current block, read by SET1 to SET4 through their k index.
	 */
	static final long[] blockWords = new long[16];
	/**
	 * Points at the caller's block array only during md5_process; it is replaced on the next call.
	 */
	static int[] dataInput;
	static int wordIndex;
	//Additive constants of the 64 steps
	final static long roundConstant1 = (long) 0xd76aa478; 
	final static long roundConstant2 = (long) 0xe8c7b756; 
	final static long roundConstant3 = (long) 0x242070db; 
	final static long roundConstant4 = (long) 0xc1bdceee; 
	final static long roundConstant5 = (long) 0xf57c0faf; 
	final static long roundConstant6 = (long) 0x4787c62a; 
	final static long roundConstant7 = (long) 0xa8304613; 
	final static long roundConstant8 = (long) 0xfd469501; 
	final static long roundConstant9 = (long) 0x698098d8; 
	final static long roundConstant10 = (long) 0x8b44f7af; 
	final static long roundConstant11 = (long) 0xffff5bb1;
	final static long roundConstant12 = (long) 0x895cd7be; 
	final static long roundConstant13 = (long) 0x6b901122; 
	final static long roundConstant14 = (long) 0xfd987193; 
	final static long roundConstant15 = (long) 0xa679438e; 
	final static long roundConstant16 = (long) 0x49b40821; 
	final static long roundConstant17 = (long) 0xf61e2562; 
	final static long roundConstant18 = (long) 0xc040b340; 
	final static long roundConstant19 = (long) 0x265e5a51; 
	final static long roundConstant20 = (long) 0xe9b6c7aa; 
	final static long roundConstant21 = (long) 0xd62f105d; 
	final static long roundConstant22 = (long) 0x02441453; 
	final static long roundConstant23 = (long) 0xd8a1e681; 
	final static long roundConstant24 = (long) 0xe7d3fbc8; 
	final static long roundConstant25 = (long) 0x21e1cde6; 
	final static long roundConstant26 = (long) 0xc33707d6; 
	final static long roundConstant27 = (long) 0xf4d50d87; 
	final static long roundConstant28 = (long) 0x455a14ed; 
	final static long roundConstant29 = (long) 0xa9e3e905; 
	final static long roundConstant30 = (long) 0xfcefa3f8; 
	final static long roundConstant31 = (long) 0x676f02d9; 
	final static long roundConstant32 = (long) 0x8d2a4c8a; 
	final static long roundConstant33 = (long) 0xfffa3942; 
	final static long roundConstant34 = (long) 0x8771f681; 
	final static long roundConstant35 = (long) 0x6d9d6122; 
	final static long roundConstant36 = (long) 0xfde5380c; 
	final static long roundConstant37 = (long) 0xa4beea44; 
	final static long roundConstant38 = (long) 0x4bdecfa9; 
	final static long roundConstant39 = (long) 0xf6bb4b60; 
	final static long roundConstant40 = (long) 0xbebfbc70; 
	final static long roundConstant41 = (long) 0x289b7ec6; 
	final static long roundConstant42 = (long) 0xeaa127fa; 
	final static long roundConstant43 = (long) 0xd4ef3085; 
	final static long roundConstant44 = (long) 0x04881d05; 
	final static long roundConstant45 = (long) 0xd9d4d039; 
	final static long roundConstant46 = (long) 0xe6db99e5; 
	final static long roundConstant47 = (long) 0x1fa27cf8; 
	final static long roundConstant48 = (long) 0xc4ac5665; 
	final static long roundConstant49 = (long) 0xf4292244; 
	final static long roundConstant50 = (long) 0x432aff97; 
	final static long roundConstant51 = (long) 0xab9423a7; 
	final static long roundConstant52 = (long) 0xfc93a039; 
	final static long roundConstant53 = (long) 0x655b59c3; 
	final static long roundConstant54 = (long) 0x8f0ccc92; 
	final static long roundConstant55 = (long) 0xffeff47d; 
	final static long roundConstant56 = (long) 0x85845dd1; 
	final static long roundConstant57 = (long) 0x6fa87e4f; 
	final static long roundConstant58 = (long) 0xfe2ce6e0; 
	final static long roundConstant59 = (long) 0xa3014314; 
	final static long roundConstant60 = (long) 0x4e0811a1; 
	final static long roundConstant61 = (long) 0xf7537e82; 
	final static long roundConstant62 = (long) 0xbd3af235; 
	final static long roundConstant63 = (long) 0x2ad7d2bb; 
	final static long roundConstant64 = (long) 0xeb86d391; 
		
	/*
	 * Do the processing for one 64-byte block of data.
	 */
	private static long[] md5_process(MD5StateT pms, int[] data) {
				
		/* Save the abcd bytes */
		stateA = (pms.abcd[0]);
		stateB = (pms.abcd[1]);
		stateC = (pms.abcd[2]);
		stateD = (pms.abcd[3]);

		/* Build the sixteen words of the block from its bytes, low byte first. */
		dataInput = data;
		// Word i takes bytes 4i to 4i+3 with the first byte lowest, so bytes 0x01, 0x02, 0x03,
		// 0x04 give the word 0x04030201.
		for (wordIndex = 0; wordIndex < 16; wordIndex++)
			blockWords[wordIndex] = ((dataInput[4 * wordIndex]) + (dataInput[(4 * wordIndex) + 1] << 8) + (dataInput[(4 * wordIndex) + 2] << 16) + (dataInput[(4 * wordIndex) + 3] << 24));
		
		//Set1 is the F function
		stateA = SET1(stateA, stateB, stateC, stateD, 0, 7, roundConstant1);
		// Each step takes the other three words in a rotating role order (a,b,c,d then d,a,b,c and
		// so on) and reads the word just written, so the steps must run in exactly this order.
		stateD = SET1(stateD, stateA, stateB, stateC, 1, 12, roundConstant2);
		stateC = SET1(stateC, stateD, stateA, stateB, 2, 17, roundConstant3);
		stateB = SET1(stateB, stateC, stateD, stateA, 3, 22, roundConstant4);
		stateA = SET1(stateA, stateB, stateC, stateD, 4, 7, roundConstant5);
		stateD = SET1(stateD, stateA, stateB, stateC, 5, 12, roundConstant6);
		stateC = SET1(stateC, stateD, stateA, stateB, 6, 17, roundConstant7);
		stateB = SET1(stateB, stateC, stateD, stateA, 7, 22, roundConstant8);
		stateA = SET1(stateA, stateB, stateC, stateD, 8, 7, roundConstant9);
		stateD = SET1(stateD, stateA, stateB, stateC, 9, 12, roundConstant10);
		stateC = SET1(stateC, stateD, stateA, stateB, 10, 17, roundConstant11);
		stateB = SET1(stateB, stateC, stateD, stateA, 11, 22, roundConstant12);
		stateA = SET1(stateA, stateB, stateC, stateD, 12, 7, roundConstant13);
		stateD = SET1(stateD, stateA, stateB, stateC, 13, 12, roundConstant14);
		stateC = SET1(stateC, stateD, stateA, stateB, 14, 17, roundConstant15);
		stateB = SET1(stateB, stateC, stateD, stateA, 15, 22, roundConstant16);
		
		//Set2 is de G function
		stateA = SET2(stateA, stateB, stateC, stateD, 1, 5, roundConstant17);
		// Round two takes the block words in the index order 1, 6, 11, 0, ... (each one five past
		// the last, mod 16), and rounds three and four use their own fixed orders below.
		stateD = SET2(stateD, stateA, stateB, stateC, 6, 9, roundConstant18);
		stateC = SET2(stateC, stateD, stateA, stateB, 11, 14, roundConstant19);
		stateB = SET2(stateB, stateC, stateD, stateA, 0, 20, roundConstant20);
		stateA = SET2(stateA, stateB, stateC, stateD, 5, 5, roundConstant21);
		stateD = SET2(stateD, stateA, stateB, stateC, 10, 9, roundConstant22);
		stateC = SET2(stateC, stateD, stateA, stateB, 15, 14, roundConstant23);
		stateB = SET2(stateB, stateC, stateD, stateA, 4, 20, roundConstant24);
		stateA = SET2(stateA, stateB, stateC, stateD, 9, 5, roundConstant25);
		stateD = SET2(stateD, stateA, stateB, stateC, 14, 9, roundConstant26);
		stateC = SET2(stateC, stateD, stateA, stateB, 3, 14, roundConstant27);
		stateB = SET2(stateB, stateC, stateD, stateA, 8, 20, roundConstant28);
		stateA = SET2(stateA, stateB, stateC, stateD, 13, 5, roundConstant29);
		stateD = SET2(stateD, stateA, stateB, stateC, 2, 9, roundConstant30);
		stateC = SET2(stateC, stateD, stateA, stateB, 7, 14, roundConstant31);
		stateB = SET2(stateB, stateC, stateD, stateA, 12, 20, roundConstant32);
		
		//Set3 is the H function
		stateA = SET3(stateA, stateB, stateC, stateD, 5, 4, roundConstant33);
		stateD = SET3(stateD, stateA, stateB, stateC, 8, 11, roundConstant34);
		stateC = SET3(stateC, stateD, stateA, stateB, 11, 16, roundConstant35);
		stateB = SET3(stateB, stateC, stateD, stateA, 14, 23, roundConstant36);
		stateA = SET3(stateA, stateB, stateC, stateD, 1, 4, roundConstant37);
		stateD = SET3(stateD, stateA, stateB, stateC, 4, 11, roundConstant38);
		stateC = SET3(stateC, stateD, stateA, stateB, 7, 16, roundConstant39);
		stateB = SET3(stateB, stateC, stateD, stateA, 10, 23, roundConstant40);
		stateA = SET3(stateA, stateB, stateC, stateD, 13, 4, roundConstant41);
		stateD = SET3(stateD, stateA, stateB, stateC, 0, 11, roundConstant42);
		stateC = SET3(stateC, stateD, stateA, stateB, 3, 16, roundConstant43);
		stateB = SET3(stateB, stateC, stateD, stateA, 6, 23, roundConstant44);
		stateA = SET3(stateA, stateB, stateC, stateD, 9, 4, roundConstant45);
		stateD = SET3(stateD, stateA, stateB, stateC, 12, 11, roundConstant46);
		stateC = SET3(stateC, stateD, stateA, stateB, 15, 16, roundConstant47);
		stateB = SET3(stateB, stateC, stateD, stateA, 2, 23, roundConstant48);
		
		//Set4 is the I function
		stateA = SET4(stateA, stateB, stateC, stateD, 0, 6, roundConstant49);
		stateD = SET4(stateD, stateA, stateB, stateC, 7, 10, roundConstant50);
		stateC = SET4(stateC, stateD, stateA, stateB, 14, 15, roundConstant51);
		stateB = SET4(stateB, stateC, stateD, stateA, 5, 21, roundConstant52);
		stateA = SET4(stateA, stateB, stateC, stateD, 12, 6, roundConstant53);
		stateD = SET4(stateD, stateA, stateB, stateC, 3, 10, roundConstant54);
		stateC = SET4(stateC, stateD, stateA, stateB, 10, 15, roundConstant55);
		stateB = SET4(stateB, stateC, stateD, stateA, 1, 21, roundConstant56);
		stateA = SET4(stateA, stateB, stateC, stateD, 8, 6, roundConstant57);
		stateD = SET4(stateD, stateA, stateB, stateC, 15, 10, roundConstant58);
		stateC = SET4(stateC, stateD, stateA, stateB, 6, 15, roundConstant59);
		stateB = SET4(stateB, stateC, stateD, stateA, 13, 21, roundConstant60);
		stateA = SET4(stateA, stateB, stateC, stateD, 4, 6, roundConstant61);
		stateD = SET4(stateD, stateA, stateB, stateC, 11, 10, roundConstant62);
		stateC = SET4(stateC, stateD, stateA, stateB, 2, 15, roundConstant63);
		stateB = SET4(stateB, stateC, stateD, stateA, 9, 21, roundConstant64);
		
		// The block's result is added to the chaining words held before the block, so each block
		// builds on all earlier ones.
		pms.abcd[0] += stateA;
		pms.abcd[1] += stateB;
		pms.abcd[2] += stateC;
		pms.abcd[3] += stateD;
		return pms.abcd;		
	}

	/*
	 * Initialize the algorithm.
	 */
	public static MD5StateT md5_init(MD5StateT pms) {

		// count holds the message length in bits over two words, low word first, and starts from
		// zero for a new message.
		pms.count[1] = pms.count[0] = 0;
		// The four starting chaining words that the MD5 standard defines.
		pms.abcd[0] = 0x67452301L;
		pms.abcd[1] = 0xefcdab89L;
		pms.abcd[2] = 0x98badcfeL;
		pms.abcd[3] = 0x10325476L;		

		return pms;
	}

	/*
	 * Append data to the message.
	 */
	public static MD5StateT md5_append(MD5StateT pms, int[] data, int nbytes) {

		// This first array is replaced at once below; the copies of the input from desplazamiento
		// onward are what the block steps read.
		int[] _p = new int[1000];
		int left = 0;		
		int offset = 0;
		int nbits = 0;
		int copy = 0;		
		int desplazamiento = 0;

		int[] p = data;
		left = nbytes;

		_p = new int[p.length - desplazamiento];
		for (int g = 0; g < _p.length; g++) {
			_p[g] = (int) p[desplazamiento + g];
		}

		// Bytes already waiting in the buffer, taken from the bit count: 80 bits counted so far
		// give 10 bytes, so the new bytes start at offset 10.
		offset = (pms.count[0] >> 3) & 63;
		nbits = nbytes << 3;
		// An empty or negative length leaves the state as it is.
		if (nbytes <= 0)
			return pms;

		/* Update the message length. */
		pms.count[1] += nbytes >> 29;
		pms.count[0] += nbits;
		// If the low bit count has wrapped past its limit, the sum is smaller than what was added,
		// so one is carried into the high word.
		if (pms.count[0] < nbits)
			pms.count[1]++;

		/* Process an initial partial block. */
		if (offset != 0) {

			// copy is the number of bytes that fills the partly used buffer: with offset 10 and
			// 100 new bytes it is 54, and with 20 new bytes it is 20.
			if (offset + nbytes > 64)
				copy = 64 - offset;
			else
				copy = nbytes;

			for (int i = 0; i < 1; i++)
				pms.buf[i + offset] = _p[i];

			// The buffer is still short of 64 bytes, so nothing is processed until a later append
			// fills it.
			if (offset + copy < 64)
				return pms;

			// desplazamiento marks how far into the caller's array the bytes have been used, and
			// left counts the bytes still to use.
			desplazamiento += copy;
			left -= copy;			

			// The now full buffer is processed as one block before any whole blocks are taken from
			// the input.
			pms.abcd = (long[]) md5_process(pms, pms.buf);
			_p = new int[p.length - desplazamiento];
			for (int g = 0; g < _p.length; g++) {
				_p[g] = (int) p[desplazamiento + g];
			}
		}

		// Each full 64-byte run of the input goes straight to md5_process without passing through
		// the buffer.
		while (left >= 64) {
			_p = new int[p.length - desplazamiento];
			for (int g = 0; g < _p.length; g++) {
				_p[g] = (int) p[desplazamiento + g];
			}
			pms.abcd = (long[]) md5_process(pms, _p);
			desplazamiento += 64;
			left -= 64;			
		}

		// Fewer than 64 bytes are left, and they are kept at the start of the buffer for the next
		// append or for md5_finish.
		if (left != 0) {
			for (int h = 0; h < left; h++) {
				pms.buf[h] = _p[h];				
			}
		}

		return pms;
	}

	/*
	 * Finish the message and return the digest.
	 */

	public static int[] md5_finish(MD5StateT pms, int[] digest) {
		// The padding is one 0x80 byte followed by zeros, and only as many bytes as needed are
		// taken from it.
		int[] pad = new int[64];
		for (int j = 0; j < pad.length; j++) {
			if (j == 0)
				pad[j] = (int) 0x80;
			else
				pad[j] = (int) 0;
		}
		// The bit length is saved as eight bytes, low byte first, before padding changes count.
		// The pad length brings the message to 56 bytes mod 64: after 3 bytes it is (55-3)&63+1 =
		// 53, and after 60 bytes it is 59+1 = 60, giving 120; the 8 length bytes then finish the
		// last block.
		int[] data = new int[8];
		int i;

		/* Save the length before padding. */
		for (i = 0; i < 8; ++i)
			data[i] = (int) (pms.count[i >> 2] >> ((i & 3) << 3));
		/* Pad to 56 bytes mod 64. */
		pms = md5_append(pms, pad, ((55 - (pms.count[0] >> 3)) & 63) + 1);
		/* Append the length. */
		pms = md5_append(pms, data, 8);		
		// Digest entry i is taken from chaining word i/4, shifted right by 0, 8, 16 or 24 bits, so
		// the low byte of each word comes first.
		for (i = 0; i < 16; ++i)
			digest[i] = (int) (pms.abcd[i >> 2] >> ((i & 3) << 3));
		return digest;

	}

	/*
	 * Auxiliary functions of the four rounds.
	 */

	static long MD5_F(long x, long y, long z) {
		// Where x has a bit set, the result takes y's bit there, and otherwise z's.
		return ((x) & (y)) | ((~x) & (z));
	}

	/**
	 * Where z has a bit set, the result takes x's bit there, and otherwise y's.
	 */
	static long MD5_G(long x, long y, long z) {
		return ((x) & (z)) | ((y) & (~z));
	}

	static long MD5_H(long x, long y, long z) {
		return ((x) ^ (y) ^ (z));
	}

	/**
	 * The ~z here also sets the bits above 32 in the long, which the mask in SET4 removes.
	 */
	static long MD5_I(long x, long y, long z) {
		return ((y) ^ ((x) | (~z)));
	}

	//Rotate x left by n bits
	private static long ROTATE_LEFT(long x, long n) {
		// Callers pass x already cut to 32 bits, so the right shift brings back the bits pushed
		// out at the top; the bits the left shift moves above bit 31 are removed by the mask after
		// the caller adds b.
		return ((x << n) | (x >> (32 - n)));
	}

	//Round 1
	private static long SET1(long a, long b, long c, long d, int k, long s, long Ti) {
		// The four 32-bit values are added in a long, so the carries above bit 31 are kept until
		// the mask on the next line drops them, which makes the sum wrap mod 2^32.
		tempSum = (a + MD5_F(b, c, d) + blockWords[k] + Ti);		
		tempSum = tempSum & 0xFFFFFFFFL;
		a = ROTATE_LEFT(tempSum, s) + b;
		return a & 0xFFFFFFFFL;
	}

	//Round 2
	private static long SET2(long a, long b, long c, long d, int k, long s, long Ti) {
		tempSum = (a + MD5_G(b, c, d) + blockWords[k] + Ti);		
		tempSum = tempSum & 0xFFFFFFFFL;
		a = ROTATE_LEFT(tempSum, s) + b;
		return a & 0xFFFFFFFFL;
	}

	//Round 3
	private static long SET3(long a, long b, long c, long d, int k, long s, long Ti) {
		tempSum = (a + MD5_H(b, c, d) + blockWords[k] + Ti);		
		tempSum = tempSum & 0xFFFFFFFFL;
		a = ROTATE_LEFT(tempSum, s) + b;
		return a & 0xFFFFFFFFL;
	}

	//Round 4
	private static long SET4(long a, long b, long c, long d, int k, long s, long Ti) {
		tempSum = (a + MD5_I(b, c, d) + blockWords[k] + Ti);		
		tempSum = tempSum & 0xFFFFFFFFL;
		a = ROTATE_LEFT(tempSum, s) + b;
		return a & 0xFFFFFFFFL;
	}
	
	/**
	 * Splits the int into four bytes, highest first: 0x01020304 gives 1, 2, 3, 4.
	 */
	public static final byte[] intToByteArray(int value) {
		
	    return new byte[] {
	            (byte)(value >>> 24),
	            (byte)(value >> 16 & 0xff),
	            (byte)(value >> 8 & 0xff),
	            (byte)(value & 0xff) };
	}
	
	/**
	 * Rebuilds an int from the four bytes starting at offset, the first one highest, so it
	 * reverses intToByteArray; b needs at least offset+4 bytes.
	 */
	public static int byteArrayToInt(byte [] b, int offset) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // The shift is 24, 16, 8 and then 0, and each byte is masked to 0 to 255 first so a
            // negative byte cannot spread its sign bits into the higher bits.
            int shift = (4 - 1 - i) * 8;
            value += (b[i + offset] & 0x000000FF) << shift;
        }
        return value;
    }
}//End of public class
