/*
 * Checks whether a URL can be reached over HTTP, using proxy settings taken from the plugin
 * preferences. checkProxy writes proxy values into JVM-wide system properties, and setProxyLogin
 * installs a JVM-wide default Authenticator with the proxy user and password, so both affect every
 * later connection in the process. canConnect sets the default SSL socket factory, opens a GET
 * connection and reads the whole body. It reports success only when at least one character
 * arrived, and logs any failure and returns false.
 */
package com.pelviza.support.digibar.utils;

import com.pelviza.support.digibar.digiBarPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

public class ConnectionUtils {

	/**
	 * Set by canConnect when an IOException message matches a proxy 405 or a server 400 reply;
	 * other failures leave its earlier value unchanged.
	 */
	private static String informationMessage = "";

	/**
	 * Check the proxy for the NC
	 */
	public static void checkProxy(){
		//proxy
		if (digiBarPlugin.isProxyConfigured()){
			System.getProperties().put("proxySet", "true");
			System.getProperties().put("proxyHost",digiBarPlugin.getProxyServerPreference());
			System.getProperties().put("proxyPort",digiBarPlugin.getProxyPortPreference());
		}else{
			System.getProperties().put("proxySet", "false");
			System.getProperties().put("proxyHost","");
			System.getProperties().put("proxyPort","");
		}
	}
	/**
	 * Set the login of the proxy if needed.
	 * 
	 * @param connection
	 */
	public static void setProxyLogin(Object connection){
		// Both conditions must hold; once installed, the authenticator stays in place after this
		// call, so turning authentication off later does not remove it.
		if (digiBarPlugin.isProxyConfigured() && digiBarPlugin.getProxyAuthNeededPreference()){
			//we need to authenticate
			Authenticator.setDefault(
					new ProxyAuthenticator(digiBarPlugin.getProxyUserPreference(),
							digiBarPlugin.getProxyPassPreference()));
		}
	}

	/**
	 * Try to open a connection to given URL.
	 * 
	 * @param pURL 
	 * @return True connection OK. false otherwise.
	 */
	public static boolean canConnect(String pURL) {
		StringBuffer sb = new StringBuffer();
		try {
			// Runs before the connection is opened so the default HTTPS socket factory is already
			// in place for https URLs.
			trustAllHttpsCertificates();
			URL u = new URL(pURL);			
			HttpURLConnection huc = (HttpURLConnection) u.openConnection();
			huc.setDefaultUseCaches(false);
			huc.setUseCaches(false);
			
			setProxyLogin(huc);

			huc.setRequestMethod("GET");
			// This static setting applies to every HttpURLConnection in the JVM, not only huc.
			HttpURLConnection.setFollowRedirects(true);
			huc.connect();
			BufferedReader br = new BufferedReader(new InputStreamReader(
					(huc.getInputStream())));
			int b =0;
			// Reads one char at a time until end of stream; the text is kept only to test that it
			// is not empty.
			while((b=br.read()) != -1) {
				sb.append((char) b);
			}
			br.close();
			huc.disconnect();
		} catch (IOException e) {
			digiBarPlugin.debugPrintln("Unable to open connection: "+e.getMessage());
			if (e.getMessage().contains("Proxy returns \"HTTP/1.0 405 Method Not Allowed\"")){
				informationMessage="Error retrieving packages. Your proxy doesn't support SSL connection.";
			}else if(e.getMessage().contains("Server returned HTTP response code: 400")){
				informationMessage="Error retrieving packages. Server not valid";
			}
			return false;
		} catch (KeyManagementException e) {
			digiBarPlugin.logError("Unable to open connection to " + pURL, e);
			digiBarPlugin.debugPrintln("Unable to open connection: "+e.getMessage());
			return false;
		} catch (NoSuchAlgorithmException e) {
			digiBarPlugin.logError("Unable to open connection to " + pURL, e);
			digiBarPlugin.debugPrintln("Unable to open connection: "+e.getMessage());
			return false;
		}
		// A reachable server that answers with an empty body still counts as a failure.
		if((sb.length()==0))
			return false;
		else
			return true;
	}

	/**
	 * Authenticator class for Proxy
	 * */
	public static class ProxyAuthenticator extends Authenticator {
		private String user, password;

		public ProxyAuthenticator(String user, String password) {
			this.user = user;
			this.password = password;
		}

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(user, password.toCharArray());
		}
	}

	/**
	 * Sets up the default HTTPS socket factory with an SSL context
	 * that uses the platform's default trust managers.
	 */
	public static void trustAllHttpsCertificates()
	throws NoSuchAlgorithmException, KeyManagementException {

		javax.net.ssl.SSLContext sc = 
			javax.net.ssl.SSLContext.getInstance("SSL"); 
		sc.init(null, null, null); 
		javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(
				sc.getSocketFactory()); 

	}
}
