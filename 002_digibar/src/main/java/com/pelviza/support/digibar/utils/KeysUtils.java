/*
 * Keeps a local store file of installed keys and adds descriptions to them from remote description
 * servers. The store holds blocks of "field ** value" lines, each closed by a line starting with
 * '#'. create_keys_file and write_key produce these blocks, and get_file_keys, get_file_key and
 * read_file_keys parse them back. read_keys ties the parts together: it lists the installed keys,
 * maps each to a shortcut id through getKeyShortCut, and tries the configured servers in order
 * through getServerKeys. If no server returns a list, it falls back to the file. The static
 * blackList is shared by the server methods, which add failed servers to it, and read_keys clears
 * it at the start of each call.
 */
package com.pelviza.support.digibar.utils;

import com.pelviza.support.digibar.digiBarPlugin;
import com.pelviza.support.digibar.internal.core.Keyverify;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * All members are static, and blackList is the only mutable state shared between callers.
 */
public class KeysUtils {
	
	
	/**
	 * Flag that precedes the type index k in the arguments getKeyShortCut passes to
	 * Keyverify.verify.
	 */
	private final static String TYPE_PARAMETER = "-t";
	/**
	 * Flag that precedes the key string in the same argument array.
	 */
	private final static String SERIAL_PARAMETER = "-s";
	/**
	 * A response line starting with this marker means the server sent an HTML page instead of the
	 * plain keys_description text, and the readers then scan it for a link to follow.
	 */
	private final static String HTML_DOC_TYPE = "<!DOCTYPE";
	
	/**
	 * Servers that failed during the current read_keys call, stored as the base URL passed to
	 * getServerKeys; read_keys skips any server already in the list.
	 */
	private static ArrayList<String> blackList = new ArrayList<String>();

	
	//Shortcut ids, indexed by the key type checked in getKeyShortCut
	static final String [] product_shortcut_keys_array =
    {
		"DgEmLnx",
		"DgPyDFM",
		"FeaTuR2",
		"FeaTuR3",
		"DgNetOs",
    	"FeaTuR4",
    	"FeaTuR5",
    	"FeaTuR6",
    	"FeaTuR7",
    	"FeaTuR8",
    	"FeaTuR9",
    	"FeaTu10",
    	"FeaTu11",
    	"FeaTu12",
    	"FeaTu13",
    	"FeaTu14",
    	"FeaTu15",
    };
	
	
	/**
	 * Shows an error from any thread: the dialog opens in the display thread.
	 */
	private static void openError(final String message)
	{
		// syncExec blocks the calling thread until the dialog is dismissed; message is a final
		// parameter so the Runnable can capture it.
		NCViewUtils.getStandardDisplay().syncExec(new Runnable(){
			public void run()
			{
				MessageDialog.openError(new Shell(), "Error", message);
			}
		});
	}
	
	/**
	 * Returns all the installed key in file
	 * This method returns null if there is no 
	 * key file on disk
	 * 
	 * @return
	 */
	public static String [] get_file_keys()
	{
		// Scratch buffer of 999 slots; only the first index entries are copied into the returned
		// array.
		String [] keys = new String [999];
		File keysFile = getKeysFile();
		int index = 0;
		
		// Returns null both when the store file is missing and, further down, when it holds no key
		// lines, so callers cannot tell the two apart.
		if (!keysFile.exists())
		{
			return null;
		}
		else
		{
			//Open the file stream
			FileReader frStore = null;
			BufferedReader brStore = null;
			try
			{
				frStore = new FileReader(keysFile);
				brStore = new BufferedReader(frStore);
				String incomming = "";
				boolean bSearch = true;
				
				while (bSearch)
				{
					try
					{
						incomming = brStore.readLine();
						// End of file: streams are closed here and clearing bSearch ends the loop
						// after continue.
						if (incomming == null)
						{
							brStore.close();
							frStore.close();
							bSearch = false;
							continue;
						}
						else if (incomming.startsWith("#"))
						{
							// Header lines and block separators start with '#' and are skipped.
							continue;
						}
						else
						{
							//Parse "field ** value"
							StringTokenizer st = new StringTokenizer(incomming,"**");
							// StringTokenizer treats each '*' as a delimiter and merges runs of
							// them, so "Key ** ABC" yields "Key " and " ABC", which become "key"
							// and "ABC" after trim and lowercase; a value containing '*' is cut at
							// the first one.
							String field = st.nextToken().trim().toLowerCase();
							String value = st.nextToken().trim();
							
							
							// Only key lines are collected; the shortcut, path and description
							// lines of each block are ignored here.
							if (field.equals("key"))
							{
								keys[index] = value;
								index++;
							}
						}
					}
					catch(IOException e)
					{
						// An I/O error shows a dialog and returns null, discarding any keys
						// already gathered.
						openError(
								"There was an input/output error with file " +
								keysFile.getAbsolutePath());
						digiBarPlugin.debugPrintStackTrace(e);
						return null;
					}
				}//End while(bSearch)
			}
			catch(FileNotFoundException e)
			{
				openError(
						"Error, file not found: " +
						keysFile.getAbsolutePath());
				digiBarPlugin.debugPrintStackTrace(e);
				return null;
			}
	
			
			// Copies the filled prefix into an exactly sized array; for example three key lines
			// give index 3 and a three-element result.
			if (index != 0)
			{
				String [] installed_keys = new String[index];
				
				for (int i = 0; i < index; i++)
				{
					installed_keys[i] = keys[i];
				}
				return installed_keys;
			}
			else
			{
				return null;
			}
		}
	}
	
	/**
	 * Finds the shortcut id of a key by asking Keyverify.verify about each type index from 0 to 16
	 * and taking the first one that returns non-zero. The bound 17 matches the 17 entries of
	 * product_shortcut_keys_array.
	 */
	protected static String getKeyShortCut(String key)
	{
		int k = 0;
		int h = 0;
		while (k < 17 && h == 0)
		{
			h = Keyverify.verify(4,
								 new String[]{TYPE_PARAMETER,Integer.toString(k),SERIAL_PARAMETER,key});
			// k is incremented after every call, including the successful one, so the matching
			// index is k - 1.
			k++;
		}
		// h is still 0 only when all 17 calls returned 0.
		if (h == 0)
		{
			//No shortcut for this key
			return null;
		}
		else
		{
			//We can return the shortcut the string
			return product_shortcut_keys_array[k -1];
		}

	}
	
	/**
	 * This method gets the key information for a specified key
	 * from the installed keys file in the user's environment
	 * 
	 * @param key
	 * @return
	 */
	public static Key get_file_key(String key)
	{
		// Builds a Key for one installed key from its block in the store file. Any shortcut line
		// in the file is ignored: the shortcut is always recomputed through getKeyShortCut.
		File keysFile = getKeysFile();
		// Holds only the key string until a matching block is found; if no block matches, it is
		// returned without shortcut, path or descriptions. A missing file returns null instead.
		Key tmp = new Key(key);
		
		if (!keysFile.exists())
		{
			return null;
		}
		else
		{
			//Open the file stream
			FileReader frStore = null;
			BufferedReader brStore = null;
			try
			{
				frStore = new FileReader(keysFile);
				brStore = new BufferedReader(frStore);
				String incomming = "";
				boolean bSearch = true;
				
				while (bSearch)
				{
					try
					{
						incomming = brStore.readLine();
						if (incomming == null)
						{
							brStore.close();
							frStore.close();
							bSearch = false;
							continue;
						}
						else if (incomming.startsWith("#"))
						{
							continue;
						}
						else
						{
							//Parse "field ** value"
							StringTokenizer st = new StringTokenizer(incomming,"**");
							
							String field = st.nextToken().trim().toLowerCase();
							String value = st.nextToken().trim();
							
							
							// The comparison with the key string is exact and case sensitive; only
							// the field name is lowercased.
							if (field.equals("key") && value.equals(key))
							{
								String shortcut = getKeyShortCut(key);
								if (shortcut != null)
								{
									tmp.setShortCut(shortcut);
								}
								//Loop over all description until we find a new
								//key
								incomming = brStore.readLine();
								// Reads the rest of the block until the '#' separator written by
								// write_key, or end of file.
								while ((incomming != null) && !incomming.startsWith("#"))
								{
									//Parse "field ** value"
									st = new StringTokenizer(incomming,"**");
									field = st.nextToken().trim().toLowerCase();
									value = st.nextToken().trim();
									
									if (field.equals("description"))
									{
										tmp.setDescription(value);
									}
									else if (field.equals("minidescription"))
									{
										tmp.setMiniDescription(value);
									}
									else if (field.equals("path"))
									{
										tmp.setPath(value);
									}
									incomming = brStore.readLine();
								}//End of while
								// Stops at the first matching block, so later duplicates of the
								// same key are never read.
								bSearch = false;
								brStore.close();
								frStore.close();
							}//End of if (field.equals("key") && value.equals(key)
						}//End of else
					}
					catch(IOException e)
					{
						// Unlike openError, this dialog is opened on the calling thread without
						// syncExec.
						MessageDialog.openError(new Shell(),
								"Error",
								"There was an input/output error with file " +
								keysFile.getAbsolutePath());
						digiBarPlugin.debugPrintStackTrace(e);
						return null;
					}
				}//End while(bSearch)
			}
			catch(FileNotFoundException e)
			{
				MessageDialog.openError(new Shell(),
						"Error",
						"Error, file not found: " +
						keysFile.getAbsolutePath());
				digiBarPlugin.debugPrintStackTrace(e);
				return null;
			}
	
			return tmp;
		}
	}
	
	
	/**
	 * This method does not check if the file already exits
	 * if it does it make a backup file and create a new keys file
	 * 
	 * @return
	 */
	public static boolean create_keys_file()
	{
		boolean succeed = false;
		File keysFile = getKeysFile();
		// Same directory that getKeysFile places the store file in.
		File keyspath = new File (digiBarPlugin.getDigiESPPath()+"plugins"+"/"+"com.pelviza.support.digiBar.store"+"/");
		
		
		
		if (!keyspath.exists())
		{
			//Create the path
			succeed = keyspath.mkdirs();
			if (!succeed)
			{
				return false;
			}
		}
		
		if (!keysFile.exists())
		{
			try
			{
				// Creates an empty file; the FileOutputStream below opens it again and writes the
				// header into it.
				keysFile.createNewFile();
			
			}
			catch(IOException e)
			{
				digiBarPlugin.debugPrintStackTrace(e);
				return false;
			}
			catch (java.lang.SecurityException e2)
			{
				digiBarPlugin.debugPrintStackTrace(e2);
				return false;
			}
		}
		else
		{
			//Make a backup file
			File backupFile = new File(keysFile.toString() + ".backup");
			// An older backup is deleted first so the rename below has a free target.
			if (backupFile.exists())
			{
				//Try to remove it
				succeed = backupFile.delete();
				if (!succeed)
				{
					//No succeed, just return false
					return false;
				}
			}
			
			//If we are here it means that the backup
			//file doesn't exists;
			boolean copied = keysFile.renameTo(backupFile);
			// After a successful rename the store file no longer exists, so the header below
			// starts a new empty store; if the rename fails, the original is left in place.
			if (!copied)
			{
				//No succeed, just return false
				return false;
			}
				
			
		}
		
		try
		{
			FileOutputStream out = new FileOutputStream(keysFile);
			PrintWriter writer = new PrintWriter(out, true);
			
			// Every header line begins with '#', so all the readers skip the header.
			writer.println("#####################################################################");
			writer.println("# Automatically generated file containing all the installed keys in ");
			writer.println("# the user Digi environment, please do not remove this file, removing");
			writer.println("# this file may result in the malfunction of the Package Manager.");
			writer.println("# Generated on " + DateUtils.getDateNow() + " at " + DateUtils.getTimeNow());
			writer.println("#####################################################################");
			
			writer.close();
			out.close();
			
			return true;
		}
		catch(FileNotFoundException e)
		{
			digiBarPlugin.debugPrintStackTrace(e);
			return false;
		}
		catch(IOException e)
		{
			digiBarPlugin.debugPrintStackTrace(e);
			return false;
		}
	}
	
	/*
	 * Writes a key to store
	 * 
	 */
	public static void write_key(Key key)
	{
		
		// Appends one key block to the store file, creating the file with its header first if it
		// is missing.
		File keysFile = getKeysFile();
		if (!keysFile.exists())
		{
			boolean succeed = create_keys_file();
			// A failed creation is only logged, and the append below is still attempted.
			if (!succeed)
			{
				digiBarPlugin.debugPrintln("Error, cannot create keys file");
			}
		}
		try
		{
			// Opens in append mode so existing blocks and the header are kept.
			FileWriter fw = new FileWriter(keysFile, true);
			BufferedWriter bw = new BufferedWriter(fw);
			
			// Fields are written in a fixed order, but the readers pick them by name, so the order
			// within a block does not matter to them.
			bw.write("key ** " + key.getKey() + "\r\n");
			bw.write("shortcut ** " + key.getShortCut() + "\r\n");
			bw.write("path ** " + key.getPath() + "\r\n");
			bw.write("minidescription ** " + key.getMiniDescription() + "\r\n");
			bw.write("description ** " + key.getDescription() + "\r\n");
			// This separator ends the block; the readers' inner loops stop at the first line that
			// starts with '#'.
			bw.write("#####################################################################\r\n");
			
			bw.flush();
			bw.close();
			fw.close();
			
			
			
		}
		catch(final IOException e)
		{
			digiBarPlugin.debugPrintStackTrace(e);
			final String keyValue = key.getKey();
			// Same pattern as openError: keyValue and e are final so the Runnable can use them on
			// the display thread.
			NCViewUtils.getStandardDisplay().syncExec(new Runnable(){
				public void run()
				{
					MessageDialog.openError(
							new Shell(), 
							 "Error", 
							 "There was en error saving the key " + keyValue + ". " + e.getMessage());
				}
			});
			
			
		}
		
	}

	
	/**
	 * Returns true if the key file exists, false otherwise
	 * 
	 * @return
	 */
	public static boolean  keysFileExists()
	{
		boolean exists = false;
		File keysFile = getKeysFile();
		if (keysFile.exists())
		{
			exists = true;
		}
		else
		{
			exists = false;
		}
		return exists;
	}
	
	/**
	 * Returns the store file 
	 * @return
	 */
	private static File getKeysFile()
	{
		File keysFile=null;
		boolean linux = digiBarPlugin.isLinux();
		boolean mac = digiBarPlugin.isMACOS();
		// On Linux and macOS the store file is "installedkeys"; on any other platform it is
		// "installedkeys.txt", in the same directory.
		if (linux || mac)
			keysFile = new File (digiBarPlugin.getDigiESPPath()+"plugins"+"/"+"com.pelviza.support.digiBar.store"+"/"+"installedkeys");
		else
			keysFile = new File (digiBarPlugin.getDigiESPPath()+"plugins"+"/"+"com.pelviza.support.digiBar.store"+"/"+"installedkeys"+".txt"); 
		return keysFile;
	}
	
	
	public static String []  getHttpSites()
	{
		// The preference holds server URLs separated by '*'; an empty preference gives a
		// zero-length array. Unlike read_keys, this does not add a trailing '/'.
		String http = digiBarPlugin.getDefault().getPreferenceStore().getString("downloadpathPreference");
		StringTokenizer st = new StringTokenizer(http,"*");
		int numberOfSites = st.countTokens();
		String httpSites[] = new String[numberOfSites];
		for(int i=0;i<numberOfSites;i++)
			httpSites[i] = st.nextToken();
		return httpSites;
	}
	
	/**
	 * Builds a table from installed key to Key, with descriptions taken from the first reachable
	 * server. Returns null when the store file has no keys. Falls back to read_file_keys when no
	 * server returns a list.
	 */
	public static Hashtable<String,Key> read_keys()
	{
		Hashtable<String, Key> instkeys = null;
		//All devices server urls should have the web server file define as keys_description
		
		//First of all we need to retrieve the information from the file since we 
		//only want to store keys that are actually installed in the environment

		blackList.clear();
		// Proxy settings are checked before any server is contacted, because getServerKeys applies
		// proxy login to each connection.
		ConnectionUtils.checkProxy();
		
		String http = digiBarPlugin.getDefault().getPreferenceStore().getString("downloadpathPreference");
		// No configured servers: only the local store file is used.
		if (http.equals("")){//default digiBar setting
			return read_file_keys();
		}else{ //user digiBar setting
			StringTokenizer lt = new StringTokenizer(http,"*");
			int numberofsites = lt.countTokens();
			String httpSites[] = new String[numberofsites];
			for(int l=0;l<numberofsites;l++){
				String nextUrl = lt.nextToken();
				// getServerKeys appends "keys_description" directly, so a missing '/' would merge
				// the file name into the last path segment.
				if(!nextUrl.endsWith("/")){
					nextUrl = nextUrl + "/";
				}
				httpSites[l] = nextUrl;
			}

			// Only keys present in the store file are kept, whatever the server lists.
			String [] keyList = get_file_keys();

			if (keyList != null)
			{
				//Retrieve the information from the server
				ArrayList<Key> serverKeys = null;
				int index = 0;
				// Tries servers in preference order and stops at the first that returns a non-null
				// list; a server whose description file has no data lines returns null and counts
				// as a failure.
				while (serverKeys == null && index < httpSites.length)
				{
					if (!blackList.contains(httpSites[index]))
					{
						serverKeys = getServerKeys(httpSites[index]);
					}
					else
					{
						digiBarPlugin.debugPrintln("Keys server " + httpSites[index] + " is black listed.");
					}
					// index advances only on failure, so on success it still points at the server
					// that answered.
					if (serverKeys == null)
					{
						index++;
					}
				}


				if (serverKeys != null)
				{
					instkeys = new Hashtable<String, Key> ();
				
					for (int i = 0; i < keyList.length; i++) 
					{
						Key tmpKey = new Key(keyList[i]);
						// Recomputed from the key, not read from the file; a null shortcut matches
						// no server entry.
						String shortcut = KeysUtils.getKeyShortCut(keyList[i]);
						
						for (int j = 0; j < serverKeys.size(); j++) 
						{
							// If several server entries share the shortcut, the last one wins
							// because the loop does not break.
							if (serverKeys.get(j).getShortCut().equals(shortcut))
							{
								tmpKey.setShortCut(shortcut) ;
								tmpKey.setPath(serverKeys.get(j).getPath());
								tmpKey.setDescription(serverKeys.get(j).getDescription());
								tmpKey.setMiniDescription(serverKeys.get(j).getMiniDescription());
							}
						}
						
						// Keys with no matching server entry are still added, holding only their
						// key string.
						instkeys.put(keyList[i], tmpKey);
					}
					
					return instkeys;
				}
				else
				{
					// Every server failed or was skipped: the description data stored in the local
					// file is used instead.
					instkeys = read_file_keys();
				}

			}
		}
		// Reached with null when the store file has no key lines or is missing.
		return instkeys;
	}

	
	/**
	 * Reads the keys installed in the environment and stores them 
	 * in a hashtable indexed by key
	 * 
	 * @return
	 */
	public static Hashtable<String,Key> read_file_keys()
	{
		// Parses every block of the store file into a table keyed by key string, reading the
		// shortcut, path and descriptions stored with it. Returns null if the file is missing, and
		// an empty table if it holds only the header.
		Hashtable<String, Key> keys = new Hashtable<String, Key>();
		File keysFile = getKeysFile();
		
		if (!keysFile.exists())
		{
			return null;
		}
		else
		{
			//Open the file stream
			FileReader frStore = null;
			BufferedReader brStore = null;
			try
			{
				frStore = new FileReader(keysFile);
				brStore = new BufferedReader(frStore);
				String incomming = "";
				boolean bSearch = true;
				
				while (bSearch)
				{
					try
					{
						incomming = brStore.readLine();
						if (incomming == null)
						{
							brStore.close();
							frStore.close();
							bSearch = false;
							continue;
						}
						else if (incomming.startsWith("#"))
						{
							continue;
						}
						else
						{
							//Parse "field ** value"
							StringTokenizer st = new StringTokenizer(incomming,"**");
							String field = st.nextToken().trim().toLowerCase();
							String value = st.nextToken().trim();
							
							
							// Fields before the first key line, or after a separator but before a
							// new key line, are ignored.
							if (field.equals("key"))
							{
								Key tmp = new Key(value);
							
								//Loop over all descriptions until we find a new
								//key
								incomming = brStore.readLine();
								
								// The inner loop consumes the '#' separator, so the next outer
								// read starts at the following block.
								while ((incomming != null) && !incomming.startsWith("#"))
								{
									//Parse "field ** value"
									st = new StringTokenizer(incomming,"**");
									field = st.nextToken().trim().toLowerCase();
									value = st.nextToken().trim();
									
									// Unlike get_file_key, the shortcut is taken from the file
									// rather than recomputed.
									if (field.equals("shortcut"))
									{
										tmp.setShortCut(value);
									}
									else if (field.equals("description"))
									{
										tmp.setDescription(value);
									}
									else if (field.equals("minidescription"))
									{
										tmp.setMiniDescription(value);
									}
									else if (field.equals("path"))
									{
										tmp.setPath(value);
									}
									
									incomming = brStore.readLine();
								}//End of while
								
								// The block ran to end of file, so the streams are closed and the
								// outer loop ends after this block is stored.
								if (incomming == null)
								{
									brStore.close();
									frStore.close();
									bSearch = false;
								}
								// Hashtable.put replaces an earlier block with the same key, so
								// the last block for a key wins.
								keys.put(tmp.getKey(), tmp);
							}
						}
					}
					catch(IOException e)
					{
						openError(
								"There was an input/output error with file " +
								keysFile.getAbsolutePath());
						digiBarPlugin.debugPrintStackTrace(e);
						return null;
					}
				}//End while(bSearch)
			}
			catch(FileNotFoundException e)
			{
				openError(
						"Error, file not found: " +
						keysFile.getAbsolutePath());
				digiBarPlugin.debugPrintStackTrace(e);
				return null;
			}

			return keys;
		}
	}
	
	/**
	 * Downloads "<server>keys_description" and parses it into Keys, one per block that starts with
	 * a shortcut line. It returns null on failure or when the response has no data lines. If an
	 * HTML page arrives, it follows the first link found and recurses with that base URL.
	 */
	private static ArrayList<Key> getServerKeys(String server)
	{
		String inputLine;
		ArrayList<Key> keys = null;
		
		try
		{
			URL serverurl = new URL(server + "keys_description");
			
			// HTTPS goes straight to the connection. Plain HTTP is first checked with
			// ConnectionUtils.canConnect.
			if (serverurl.toString().startsWith("https:"))
			{
				BufferedReader in = null;
				try {
					URLConnection urlCon = serverurl.openConnection();
					ConnectionUtils.setProxyLogin(urlCon);
					urlCon.setDoInput(true);
					 // Set the appropriate HTTP parameters.
					 urlCon.addRequestProperty("Accept", "text/html");
					 urlCon.setUseCaches(true);
					 // setFollowRedirects is static, so this changes the default for every
					 // HttpURLConnection in the JVM, not only this one.
					 HttpsURLConnection.setFollowRedirects(true);
					 
					 in = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
					 boolean redirected = false;
					 while ((inputLine = in.readLine()) != null)
					 {
						 // Once an HTML line is seen, redirected stays true, so every later line
						 // is only scanned for a link and never parsed as key data.
						 if (inputLine.startsWith(HTML_DOC_TYPE) || redirected)
						 {
							 //We got an HTML page instead of the keys_description file
							 redirected = true;
							 //Follow the redirection link found in the page
							 if (inputLine.contains("<a href="))
							 {
								String url_redirected = inputLine.substring(inputLine.indexOf("<a href=") + "<a href=".length() + 1, 
										inputLine.indexOf("keys_description"));
								System.out.println("Redirected to " +
									inputLine.substring(inputLine.indexOf("<a href=") + "<a href=".length() + 1, 
															inputLine.indexOf("\">")));
								// The recursive call opens its own connection; the finally block
								// still closes this reader.
								return getServerKeys(url_redirected);
							 }
						 }
						 else if (!inputLine.startsWith("#"))
						 {
							 // The list is created at the first data line even if it is not a
							 // shortcut line, so a file without shortcut lines yields an empty,
							 // non-null list.
							 if (keys == null)
							 {
								 keys = new ArrayList<Key>();
							 }
							 //Parse the information for the key
							 StringTokenizer st = new StringTokenizer(inputLine,"**");
							 String field = st.nextToken().trim().toLowerCase();
							 String value = st.nextToken().trim();
						
							 if (field.equals("shortcut"))
							 {
								 Key key = new Key();
								 key.setShortCut(value);
								 //Loop over all description until we find a new
								 //key
								 inputLine = in.readLine();
								 // Collects the block's fields until the '#' separator or end of
								 // data, then stores the Key.
								 while ((inputLine != null) && !inputLine.startsWith("#"))
								 {
									 //Parse "field ** value"
									 st = new StringTokenizer(inputLine,"**");
									 field = st.nextToken().trim().toLowerCase();
									 value = st.nextToken().trim();

									 if (field.equals("description"))
									 {
										 key.setDescription(value);
									 }
									 else if (field.equals("minidescription"))
									 {
										 key.setMiniDescription(value);
									 }
									 else if (field.equals("path"))
									 {
										 key.setPath(value);
									 }

									 inputLine = in.readLine();
								 }//End of while
								 keys.add(key);
							 }
						 }
					 }
					 in.close();
					 return keys;
				} catch (Exception e)
				{
					// Any exception here, including a data line that fails to parse, is logged,
					// blacklists the server and returns null.
					final String surl = serverurl.toString();
					digiBarPlugin.logError("Error connecting to " + surl + " to retrieve keys information.", e);
					digiBarPlugin.debugPrintln("Connection to " + surl + " to retrieve keys information failed. " +
							e.getMessage());
					digiBarPlugin.debugPrintln("Adding server " + surl + " to black list...");
					blackList.add(server);
			 		return null;
				}
				finally
				{
					// Also runs after the normal close and after the recursive return; closing an
					// already closed BufferedReader has no effect.
					if (in != null)
					{
						try
						{
							in.close();
						}
						catch (IOException e)
						{
							digiBarPlugin.debugPrintStackTrace(e);
						}
					}
				}
			}
			else
			{
				// An unreachable server is blacklisted. An I/O error after a successful check is
				// only logged.
				if (ConnectionUtils.canConnect(serverurl.toString()))
				{
					digiBarPlugin.debugPrintln("Connection to "+serverurl+" to retrieve keys information succeed.");
					try
					{
						 HttpURLConnection.setFollowRedirects(true);
						 URLConnection urlC = serverurl.openConnection();
						 ConnectionUtils.setProxyLogin(urlC);
						 urlC.setDoInput(true);
	
						 InputStream in = urlC.getInputStream();
						 InputStreamReader reader = new InputStreamReader(in);
						 BufferedReader br = new BufferedReader(reader);
	
						 inputLine = "";
						 boolean redirected = false;
						 while ((inputLine = br.readLine()) != null)
						 {
							 if  (inputLine.startsWith(HTML_DOC_TYPE) || redirected)
							 {
								 //We got an HTML page instead of the keys_description file
								 redirected = true;
								 //Follow the redirection link found in the page
								 if (inputLine.contains("<a href="))
								 {
									String url_redirected = inputLine.substring(inputLine.indexOf("<a href=") + "<a href=".length() + 1, 
											inputLine.indexOf("keys_description"));
									System.out.println("Redirected to " +
											inputLine.substring(inputLine.indexOf("<a href=") + "<a href=".length() + 1, 
																inputLine.indexOf("\">")));
									// The reader is closed before recursing because this branch
									// has no finally block.
									br.close();
									return getServerKeys(url_redirected);
								 }
							 }
							 else if (!inputLine.startsWith("#"))
							 {
								 if (keys == null)
								 {
									 keys = new ArrayList<Key>();
								 }
								 //Parse the information for the key
								 StringTokenizer st = new StringTokenizer(inputLine,"**");
								 String field = st.nextToken().trim().toLowerCase();
								 String value = st.nextToken().trim();

								 if (field.equals("shortcut"))
								 {
									 Key key = new Key();
									 key.setShortCut(value);
									 //Loop over all description until we find a new
									 //key
									 inputLine = br.readLine();
									 while ((inputLine != null) && !inputLine.startsWith("#"))
									 {
										 //Parse "field ** value"
										 st = new StringTokenizer(inputLine,"**");
										 field = st.nextToken().trim().toLowerCase();
										 value = st.nextToken().trim();

										 if (field.equals("description"))
										 {
											 key.setDescription(value);
										 }
										 else if (field.equals("minidescription"))
										 {
											 key.setMiniDescription(value);
										 }
										 else if (field.equals("path"))
										 {
											 key.setPath(value);
										 }

										 inputLine = br.readLine();
									 }//End of while
									 keys.add(key);
								 }
							 }
						 }
						 br.close();
						 return keys;
					}
					catch (IOException e) 
					{
						String surl = serverurl.toString();
						digiBarPlugin.debugPrintln("Connection to " + surl + " to retrieve keys information failed. " +
								e.getMessage());
						return null;
					}
	
				}
				else
				{
					digiBarPlugin.debugPrintln("Connection to "+serverurl+" to retrieve keys information failed.");
			 		digiBarPlugin.debugPrintln("Adding server " + server + " to black list...");
			 		blackList.add(server);
				 	return null;
				}
			}
		}
		catch (MalformedURLException e) 
		{
			// A malformed URL shows a dialog and returns null without adding the server to the
			// blacklist.
			openError(
					"Error malformed url " +
					server + "keys_description");
			digiBarPlugin.debugPrintStackTrace(e);
		}
		return null;
	}
	
	/**
	 * Finds one key's description on a server by matching the key's computed shortcut against the
	 * shortcut lines in "<server>keys_description". HTML redirects are followed as in
	 * getServerKeys. Returns null on failure and a bare Key when nothing matches. Adds failed
	 * servers to blackList but never checks it.
	 */
	public static Key get_server_key(String keytofind,String server)
	{
		
		String inputLine;
		// Returned with only its key string when no entry matches.
		Key key = new Key(keytofind);
		
		try 
		{
			URL serverurl = new URL(server + "keys_description");
			
			if (serverurl.toString().startsWith("https:"))
			{
				try {
					URLConnection urlCon = serverurl.openConnection();
					ConnectionUtils.setProxyLogin(urlCon);
					urlCon.setDoInput(true);
					// Set the appropriate HTTP parameters.
					 urlCon.addRequestProperty("Accept", "text/html");
					urlCon.setUseCaches(true);
					HttpsURLConnection.setFollowRedirects(true);
					BufferedReader in = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
					boolean search = true;
					String shortcut = KeysUtils.getKeyShortCut (keytofind);
					// The search still runs with a null shortcut; since no value equals null, the
					// bare Key is returned after the dialog.
					if (shortcut == null)
					{
						MessageDialog.openError(new Shell(),
						        "Error",
						        "Error, the shorcut of the key " + keytofind +
						        " was returned as null");
					}
					
					boolean redirected = false;
					// readLine is evaluated before search, so one extra line is read after the
					// match before the loop exits.
					while (((inputLine = in.readLine()) != null) && search)
					{
						if (inputLine.startsWith(HTML_DOC_TYPE) || redirected)
						{
							//We got an HTML page instead of the keys_description file
							redirected = true;
							
							//Follow the redirection link found in the page
							 if (inputLine.contains("<a href="))
							 {
								 String url_redirected = inputLine.substring(inputLine.indexOf("<a href=") + "<a href=".length() + 1, 
										 inputLine.indexOf("keys_description"));
								 System.out.println("Redirected to " +
										 inputLine.substring(inputLine.indexOf("<a href=") + "<a href=".length() + 1, 
												 inputLine.indexOf("\">")));
								 return get_server_key(keytofind, url_redirected);
							 }
						}
						else if (!inputLine.startsWith("#"))
						{
							//Parse the information for the key
							StringTokenizer st = new StringTokenizer(inputLine,"**");
							String field = st.nextToken().trim().toLowerCase();
							String value = st.nextToken().trim();

							if (field.equals("shortcut"))
							{
								// Blocks whose shortcut differs are skipped line by line; their
								// field lines fall through this check.
								if (value.equals(shortcut))
								{
									key.setShortCut(shortcut);
									//Loop over all description until we find a new
									//key
									inputLine = in.readLine();
									while ((inputLine != null) && !inputLine.startsWith("#"))
									{
										//Parse "field ** value"
										st = new StringTokenizer(inputLine,"**");
										field = st.nextToken().trim().toLowerCase();
										value = st.nextToken().trim();

										if (field.equals("description"))
										{
											key.setDescription(value);
										}
										else if (field.equals("minidescription"))
										{
											key.setMiniDescription(value);
										}
										else if (field.equals("path"))
										{
											key.setPath(value);
										}

										inputLine = in.readLine();
									}//End of while
									// Stops after the first matching block.
									search = false;
								}//End of if
							}//End of if
						}//End of else
					}//End of while
					in.close();
					return key;
				} catch (Exception e)
				{
					// Any exception, including one from a malformed data line, blacklists the
					// server and returns null.
					String surl = serverurl.toString();
					String mkey = keytofind;
					digiBarPlugin.debugPrintln("Connection to " + surl + " to retrieve information about key " + 
							mkey + " failed. " + e.getMessage());
			 		digiBarPlugin.debugPrintln("Adding server " + surl + " to black list...");
			 		blackList.add(server);
			 		return null;
				}
			}
			else
			{
				if (ConnectionUtils.canConnect(serverurl.toString()))
				{
					digiBarPlugin.debugPrintln("Connection to "+serverurl+" to retrieve information about key " + 
							keytofind + " succeed.");
					try
					{
						 HttpURLConnection.setFollowRedirects(true);
						 URLConnection urlC = serverurl.openConnection();
						 ConnectionUtils.setProxyLogin(urlC);
						 urlC.setDoInput(true);

						 InputStream in = urlC.getInputStream();
						 InputStreamReader reader = new InputStreamReader(in);
						 BufferedReader br = new BufferedReader(reader); 

						 inputLine = "";
						 boolean search = true;
						 // The HTTP branch repeats the HTTPS parsing and differs only in the
						 // reachability check and in which failures blacklist the server.
						 String shortcut = KeysUtils.getKeyShortCut (keytofind);
						 if (shortcut == null)
						 {
							 MessageDialog.openError(new Shell(),
							         "Error",
							         "Error, the shorcut of the key " + keytofind +
							         " was returned as null");
						 }
						 boolean redirected = false;
						 while (((inputLine = br.readLine()) != null) && search)
						 {
							 if (inputLine.startsWith(HTML_DOC_TYPE) || redirected)
							 {
								 //We got an HTML page instead of the keys_description file
								 redirected = true;
								 //Follow the redirection link found in the page
								 if (inputLine.contains("<a href="))
								 {
									String url_redirected = inputLine.substring(inputLine.indexOf("<a href=") + "<a href=".length() + 1, 
											inputLine.indexOf("keys_description"));
									System.out.println("Redirected to " +
											inputLine.substring(inputLine.indexOf("<a href=") + "<a href=".length() + 1, 
																inputLine.indexOf("\">")));
									br.close();
									return get_server_key(keytofind, url_redirected);
								 }
							 }
							 else if (!inputLine.startsWith("#"))
							 {
								//Parse the information for the key
								StringTokenizer st = new StringTokenizer(inputLine,"**");
								String field = st.nextToken().trim().toLowerCase();
								String value = st.nextToken().trim();

								if (field.equals("shortcut"))
								{
									if (value.equals(shortcut))
									{
										key.setShortCut(shortcut);
										//Loop over all description until we find a new
										//key
										inputLine = br.readLine();
										while ((inputLine != null) && !inputLine.startsWith("#"))
										{
											//Parse "field ** value"
											st = new StringTokenizer(inputLine,"**");
											field = st.nextToken().trim().toLowerCase();
											value = st.nextToken().trim();

											if (field.equals("description"))
											{
												key.setDescription(value);
											}
											else if (field.equals("minidescription"))
											{
												key.setMiniDescription(value);
											}
											else if (field.equals("path"))
											{
												key.setPath(value);
											}

											inputLine = br.readLine();
										}//End of while
										search = false;
									}//End of if
								}//End of if
							 }//End of else
						 }//End of while 
						 br.close();
						 return key;
					}
					catch (IOException e) 
					{
						String surl = serverurl.toString();
						String mkey = keytofind;
						digiBarPlugin.debugPrintln("Connection to " + surl + " to retrieve information about key " + 
								mkey + " failed. " + e.getMessage());
						// An I/O error after a successful reachability check returns null without
						// blacklisting.
						return null;
					}
	
				}
				else
				{
					digiBarPlugin.debugPrintln("Connection to "+serverurl+" to retrieve information about key " + 
							keytofind + " failed.");
			 		digiBarPlugin.debugPrintln("Adding server " + server + " to black list...");
			 		// An unreachable server is blacklisted, but only read_keys checks the list,
			 		// and it clears it first.
			 		blackList.add(server);
			 		return null;
				}
			}
		} 
		catch (MalformedURLException e) 
		{
			// Opened on the calling thread without syncExec.
			MessageDialog.openError(new Shell(),
					"Error",
					"Error malformed url " +
					server + "keys_description");
			digiBarPlugin.debugPrintStackTrace(e);
		}
		return null;
	}
}
