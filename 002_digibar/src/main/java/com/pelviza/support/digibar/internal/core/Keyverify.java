/*
 * Checks a serial against a code built from a product's seven-character shortcut and an MD5
 * digest. verify reads the product (-t, as an index or a name) and the serial (-s) from argv into
 * static fields, then calls validate_generate. That method joins the shortcut with serial
 * characters 1, 10, 4, 8, 2, 6 and 9, hashes them and lets validate_translate build an 18-entry
 * expected code. The result is 1 on an exact match and 0 otherwise. The static fields are shared
 * by all calls.
 */
package com.pelviza.support.digibar.internal.core;

import com.pelviza.support.digibar.core.MD5;
import com.pelviza.support.digibar.core.MD5StateT;
import com.pelviza.support.digibar.digiBarPlugin;

import java.util.Arrays;

public class Keyverify
{
	/**
	 * Row index into product_names_keys_array; static and 0 until a -t argument sets it.
	 */
	private static int global_ver = 0;
	/**
	 * Holds the serial's bytes, one per int, and is compared whole against the 18-entry generated
	 * code.
	 */
	private static int[] global_serial_given = new int[18];

	/**
	 * Each row pairs a display name with a seven-character shortcut. The last row holds two nulls,
	 * which find_index_by_name skips because name.equals(null) is false.
	 */
	static final String[][] product_names_keys_array =
			{
			{"JSK Digi EL", "DgEmLnx"}, 
			{"Digi ESP for Python", "DgPyDFM"},
			{"Gold Packages", "FeaTuR2"},
			{"Extra Packages", "FeaTuR3"},
			{"NET+OS", "DgNetOs"},
			{"Feature4", "FeaTuR4"},
			{"Feature5", "FeaTuR5"},
			{"Feature6", "FeaTuR6"},
			{"Feature7", "FeaTuR7"},
			{"Feature8", "FeaTuR8"},
			{"Feature9", "FeaTuR9"},
			{"Feature10", "FeaTu10"},
			{"Feature11", "FeaTu11"},
			{"Feature12", "FeaTu12"},
			{"Feature13", "FeaTu13"},
			{"Feature14", "FeaTu14"},
			{"Feature15", "FeaTu15"},
			new String[2]
			};
	

	/**
	 * Linear scan returning the first row whose name matches, or -1.
	 */
	private static int find_index_by_name(String name)
	{
		int i=0;
		int size = product_names_keys_array.length;
		for (i=0; i<size;i++)
		{
			if(name.equals(product_names_keys_array[i][0]))
				return i;
		}
		return -1;
	}
	
	/**
	 * Indexes the table directly, with no range check on product_id.
	 */
	public static String get_feature(int product_id)
	{
		String feature = "";
		feature =  product_names_keys_array[product_id][0];
		return feature;
	}

	public static String get_shortcut(int product_id)
	{
		String shortcut = "";
		shortcut =  product_names_keys_array[product_id][1];
		return shortcut;
	}
	
	/**
	 * At least four arguments are required, as in "-t", type, "-s", serial. Every error path
	 * returns 0.
	 */
	public static int verify(int argc, String[] argv)
	{
		int i=0;
		int test=0;
		String ap = "";
		
		if(argc<(3+1))
		{
			digiBarPlugin.debugPrintln("Error, arguments length don't match") ;
			return 0;
		}
		
		for (i = 0; i < argc; ++i)
		{
			ap = argv[i];
			if(ap.equals("-t") && (i+1)<argc)
			{  
				//if is in integer format
				if(Character.isDigit(argv[(i + 1)].toCharArray()[0])){
					global_ver = Integer.parseInt(argv[(++i)]);
				}
				else
				{
					global_ver =find_index_by_name(argv[++i]);
					if(global_ver<0)
					{
						digiBarPlugin.debugPrintln("Error, product type not supported.") ;
						return 0;
					}
				}	
			}
			if(ap.equals("-s") && (i+1)<argc)
			{   
				// Uses the platform default charset; bytes above 127 are stored as negative ints.
				byte[] temp = (argv[++i]).getBytes();
				
				for(int q=0; q<temp.length; q++)
				{
					global_serial_given[q] = temp[q];
				}
				// Element 17 is forced to 0 so it matches customer_code[17], which
				// validate_translate always sets to 0.
				global_serial_given[17] = 0;
			}
		}
		//actual validate process and return
		if(global_serial_given[0]==0)
		{
			digiBarPlugin.debugPrintln("Error, the entered serial is empty.");
			return 0;
		}
		// Only the first serial element is checked for emptiness before this.
		test = validate_generate(global_serial_given, global_ver);
		
		return test;
	}
	
	/**
	 * With number 0 the result is type/28, raised to 1 if zero, plus 0x30: 100 gives 3 and then
	 * 0x33, and 10 gives 0, then 1, then 0x31. With number 1, type/11 (minimum 1) goes through
	 * key_values. Any other number returns 0x30.
	 */
	private static int convert(int type,int number){
		int test = 0;
		int temp_array = 0x30;
		if(number==0)
		{
			test = type / 28;
			if(test==0)test=1;
			test += 0x30;
			temp_array = test;
		}
		else if(number==1)
		{
			test = type / 11;
			if(test==0)test=1;
			temp_array = key_values(test);
		}
		return temp_array;
	}

	/**
	 * Maps 1 to 32 to fixed byte constants and everything else to 0x21; convert passes at most
	 * 255/11 = 23.
	 */
	private static byte key_values(int values){
		byte converter = 0x21;

		switch(values)
		{
		case 1:
			converter = 0x41;
			break;
		case 2:
			converter = 0x42;
			break;
		case 3:
			converter = 0x43;
			break;
		case 4:
			converter = 0x44;
			break;
		case 5:
			converter = 0x45;
			break;
		case 6:
			converter = 0x46;
			break;
		case 7:
			converter = 0x47;
			break;
		case 8:
			converter = 0x48;
			break;
		case 9:
			converter = 0x4a;
			break;
		case 10:
			converter = 0x4b;
			break;
		case 11:
			converter = 0x4c;
			break;
		case 12:
			converter = 0x4d;
			break;
		case 13:
			converter = 0x4e;
			break;
		case 14:
			converter = 0x50;
			break;
		case 15:
			converter = 0x51;
			break;
		case 16:
			converter = 0x52;
			break;
		case 17:
			converter = 0x53;
			break;
		case 18:
			converter = 0x54;
			break;
		case 19:
			converter = 0x55;
			break;
		case 20:
			converter = 0x56;
			break;
		case 21:
			converter = 0x57;
			break;
		case 22:
			converter = 0x58;
			break;
		case 23:
			converter = 0x59;
			break;
		case 24:
			converter = 0x31;
			break;
		case 25:
			converter = 0x32;
			break;
		case 26:
			converter = 0x33;
			break;
		case 27:
			converter = 0x34;
			break;
		case 28:
			converter = 0x35;
			break;
		case 29:
			converter = 0x36;
			break;
		case 30:
			converter = 0x37;
			break;
		case 31:
			converter = 0x38;
			break;
		case 32:
			converter = 0x39;
		}
		return converter;
	}
	/**
	 * Returns 1 if the serial matches the code generated for the given product type, else 0
	 * @param user_serial
	 * @param type
	 * @return
	 */
	static int validate_generate(int[] user_serial, int type)
	{
		MD5StateT hash_state = new MD5StateT();
		int[] key_string = new int[15];
		int[] hash = new int[16];
		int[] customer_code = new int[18];
		int ind;
		
		int test  = 1;
		int return_result = 0;
		
		// Takes the first seven bytes of the product's shortcut.
		byte[] temp = product_names_keys_array[type][1].getBytes();
		for(int w=0; w < 7; w++)
		{
			key_string[w] = temp[w];
		}
		
		key_string[7]  = user_serial[1];
		key_string[8]  = user_serial[10];
		key_string[9]  = user_serial[4];
		key_string[10] = user_serial[8];
		key_string[11] = user_serial[2];
		key_string[12] = user_serial[6];
		key_string[13] = user_serial[9];
		key_string[14] = 0;

		hash_state = MD5.md5_init(hash_state);
		// Hashes 14 entries, leaving out the trailing 0 in key_string[14].
		hash_state = MD5.md5_append(hash_state,key_string,key_string.length-1);
		hash = MD5.md5_finish(hash_state,hash);

		/*
		* it is important to convert each value in 
		* the md5 digest so it is with range 0-255
		*/
		for(ind=0;ind<hash.length;ind++)
		{
			// Masks each digest value into 0 to 255 before the digest is mapped to characters.
			hash[ind] = hash[ind] & 0xFF;
		}

		customer_code = validate_translate(hash, key_string);

		return_result = 0;
		
		// Arrays.equals requires both arrays to have length 18 and every element to be equal.
		if((Arrays.equals(user_serial, customer_code)))
		{
			test = 0;
		}

		if(test==0)
			return_result = 1;

		return return_result;
	}

	/**
	 * Digest entries 0, 1, 3, 4 and 7 use convert mode 0, and entries 2, 5 and 6 use mode 1.
	 * Serial positions 1, 2, 4, 6, 8, 9 and 10 are copied back from key_string, so they always
	 * equal the user's own characters. Positions 5 and 11 must be 0x2D, and the rest come from the
	 * digest.
	 */
	private static int[] validate_translate(int[] data, int[] key_string)
	{
		int i=0,value=0,switch_value=0;
		int[] temp_array = new int[9];
		int[] customer_code = new int[18];

		
		for(i=0;i<8;i++)
		{
			value = data[i];
			// Values masked by validate_generate are never negative, so this branch only matters
			// for other callers.
			if(value <0)
				value = data[i] & 0xFF;
			
			if(i==0 || i==1 || i==3 || i==4 || i==7){
				switch_value = 0;
			}
			else if(i==2 || i==5 || i==6){
				switch_value = 1;
			}
			temp_array[i] = convert(value, switch_value);
		}

		customer_code[0] = temp_array[0];
		customer_code[1] = key_string[7];
		customer_code[2] = key_string[11];
		customer_code[3] = temp_array[1];
		customer_code[4] = key_string[9];
		customer_code[5] = 0x2D;//|-|
		customer_code[6] = key_string[12];
		customer_code[7] = temp_array[2];
		customer_code[8] = key_string[10];
		customer_code[9] = key_string[13];
		customer_code[10] = key_string[8];
		customer_code[11] = 0x2D;//|-|
		customer_code[12] = temp_array[3];
		customer_code[13] = temp_array[4];
		customer_code[14] = temp_array[5];
		customer_code[15] = temp_array[6];
		customer_code[16] = temp_array[7];
		customer_code[17] = 0;
		

		temp_array[8] = 0;
		return customer_code;
	}

}
