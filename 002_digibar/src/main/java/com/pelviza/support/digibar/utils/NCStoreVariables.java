package com.pelviza.support.digibar.utils;

import com.pelviza.support.digibar.digiBarPlugin;

import java.io.File;
import java.net.URL;

import org.eclipse.core.runtime.Platform;

public class NCStoreVariables {

	/**
	 * Get the install location path, ending with a separator
	 * @return a String with the install location path
	 */
	public static String findESPPath(){

		// On Linux and macOS the URL path is kept as it is, so escapes such as %20 are not
		// decoded. It always ends with '/'.
		String path = "";


		if (digiBarPlugin.isLinux() || digiBarPlugin.isMACOS()){

			path = Platform.getInstallLocation().getURL().getPath();

			if (!path.endsWith("/")){
				path += "/";
			}

		}else{

			URL url = Platform.getInstallLocation().getURL();
	
			File file = new File(url.getPath());        
			path = file.getAbsolutePath();        

			if (path.endsWith("\\") || path.endsWith("/")){
				//OK.
			}else{
				//it means is windows and we must add the "\"	
				path +="\\";
			}

			//this section is to have a format equal to linux, for example c:\ -> should be C:\
			if (!path.startsWith("/")){
				// Uppercases a leading drive letter. For example, "c:\eclipse" becomes
				// "C:\eclipse\".
				String firstLetter = path.substring(0,1);
				String capitalFirstLetter = firstLetter.toUpperCase();
				path = capitalFirstLetter + path.substring(1);   
			}

		}

		return path;
	}

	public static void setVariable(String name, String value){
		digiBarPlugin.setVariable(name, value);
	}
	
	public static String getDateVariable(String name){
		return digiBarPlugin.getVariable(name);
	}
}
