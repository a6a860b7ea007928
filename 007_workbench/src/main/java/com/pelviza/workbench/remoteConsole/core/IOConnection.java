package com.pelviza.workbench.remoteConsole.core;

import com.pelviza.workbench.core.io.serial.JavaSerial;
import com.pelviza.workbench.core.io.serial.PipeSerial;
import com.pelviza.workbench.core.io.serial.UnsupportedCommOperationException;
import com.pelviza.workbench.core.io.telnet.JavaTelnet;
import com.pelviza.workbench.core.io.telnet.PipeTelnet;
import com.pelviza.workbench.core.io.telnet.TelnetTimeOutException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * This class opens a new connection to a device via telnet or 
 * serial communication.
 */
public class IOConnection {
	/**
	 * Only one of serialIO and telnetIO is set, chosen by isSerial. disconnect clears it to null.
	 */
	private JavaSerial serialIO;
	private JavaTelnet telnetIO;
	private boolean connect=false;
	private boolean timeout=false;
	private boolean isSerial;
	
	/**
	 * Telnet connection constructor.
	 * 
	 * @param IP The IP address.
	 * @param port The telnet port.
	 * @param prompt The prompt.
	 * @param usr The user for login prompt. 
	 * @param password the password for login prompt.
	 * @param output The telnet data handler.
	 * @param timeout The connection timeout.
	 * 
	 * @throws NoRouteToHostException
	 * @throws ConnectException
	 * @throws SocketTimeoutException
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	private IOConnection(String IP, int port, String prompt,String usr,String password,PipeTelnet output, int timeout) throws NoRouteToHostException, ConnectException, SocketTimeoutException, UnknownHostException, IOException{
		this.connect=false;
		setSerialConnection(false);
		this.serialIO=null;

		// If either credential is non-null, the login path is taken: wait for " login:", send the
		// user, wait for "Password:", send the password, then wait for the prompt.
		if(usr==null && password==null){
			this.telnetIO=new JavaTelnet(IP,port,prompt,timeout);
	
			try {
				// timeout is in seconds and is passed on in milliseconds, so 5 becomes 5000.
				telnetIO.newCommand(null, prompt, (timeout*1000));
			} catch (TelnetTimeOutException e) {
				// A telnet timeout does not throw. The connection is closed and callers see the
				// result through isConnect.
				disconnect();
			}
		}else{
			this.telnetIO=new JavaTelnet(IP,port,prompt, timeout);

			try {
				this.telnetIO.newCommand(null, " login:", (timeout*1000));
				try {
					this.telnetIO.newCommand(usr, "Password:", (timeout*1000));
					this.telnetIO.newCommand(password, prompt, (timeout*1000));
				} catch (TelnetTimeOutException e) {
					if(this.telnetIO.answer!=null && this.telnetIO.answer.indexOf("Login incorrect")!=-1){
						disconnect();
					}else{
						disconnect();
					}
				}
			} catch (TelnetTimeOutException e) {
				disconnect();
			}		
		}
		
		// disconnect sets telnetIO to null, so after any failure above this block is skipped and
		// connect stays false.
		if (this.telnetIO!=null){
			this.connect=this.telnetIO.isConnect();
			// If a timeout occurred, the connection is closed, but the flag is kept for isTimeout
			// to report.
			this.timeout=this.telnetIO.TimeOut;
			if (this.timeout){
				disconnect();
			}else{
				// The output handler is attached only when the connection came up without a
				// timeout.
				this.telnetIO.setPipeOutput(output);
			}
		}
	}

	/**
	 * Serial connection constructor.
	 * 
	 * @param serialPort The serial port.
	 * @param baudRate The baud rate.
	 * @param dataBits The data bits.
	 * @param stopBits The stop bits.
	 * @param parity The parity.
	 * @param flowControl The flow control.
	 * @param prompt The prompt.
	 * @param serialLockFilePath The serial lock file path.
	 * @param output The serial data handler.
	 * 
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws UnsupportedCommOperationException
	 */
	private IOConnection(String serialPort,String baudRate,String dataBits,String stopBits,String parity,String flowControl,String prompt,String serialLockFilePath, PipeSerial output) throws FileNotFoundException,IOException, UnsupportedCommOperationException{
		this.connect=false;
		setSerialConnection(true);
		this.telnetIO=null;
		// The prompt argument is not passed on, and JavaSerial receives null in its place.
		this.serialIO=new JavaSerial(serialPort,baudRate,dataBits, stopBits,parity, flowControl, null, serialLockFilePath, output);

		if(this.serialIO!=null){
			this.connect=this.serialIO.isConnect();
		}
	}

	/**
	 * This method establishes a telnet connection to a device.
	 * 
	 * @param IP The IP address.
	 * @param port The telnet port.
	 * @param prompt The prompt.
	 * @param usr The user for login prompt.
	 * @param password The password for login prompt.
	 * @param output The telnet data handler.
	 * @param timeout The connection timeout.
	 * 
	 * @return A new telnet connection.
	 * 
	 * @throws NoRouteToHostException
	 * @throws ConnectException
	 * @throws SocketTimeoutException
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	public static IOConnection createTelnetConnection(String IP, int port, String prompt, String usr, String password, PipeTelnet output, int timeout) throws NoRouteToHostException, ConnectException, SocketTimeoutException, UnknownHostException, IOException{
		return new IOConnection(IP,port,prompt,usr,password,output,timeout);
	}	
	
	/**
	 * This method establishes a serial connection.
	 * 
	 * @param serialPort The serial port.
	 * @param baudRate The baud rate.
	 * @param dataBits The data bits.
	 * @param stopBits The stop bits.
	 * @param parity The parity.
	 * @param flowControl The flow control.
	 * @param prompt The prompt (not used).
	 * @param serialLockFilePath The serial lock file path.
	 * @param output The serial data handler.
	 * 
	 * @return A new serial connection to the platform.
	 * 
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws UnsupportedCommOperationException
	 */
	public static IOConnection createSerialConnection(String serialPort, String baudRate, String dataBits, String stopBits, String parity, String flowControl, String prompt, String serialLockFilePath, PipeSerial output) throws FileNotFoundException,IOException, UnsupportedCommOperationException{
		// prompt is not forwarded; null is passed instead.
		return new IOConnection(serialPort,baudRate,dataBits,stopBits,parity,flowControl,null,serialLockFilePath,output);
	}	
	
	/**
	 * Closes the connection to the platform.
	 * 
	 * @throws IOException
	 */
	public void disconnect() throws IOException{
		// Both paths return false, so connect is always false after disconnect.
		if(!isSerial()){
			this.connect=disconnectTelnet();
		}else{
			this.connect=disconnectSerial();
		}
	}
	
	/**
	 * This method helps to disconnect from a platform via telnet.
	 * 
	 * @return false which indicates that is not connected anymore.
	 * 
	 * @throws IOException
	 */
	private boolean disconnectTelnet() throws IOException{
		// The socket is closed only while still connected, but the reference is dropped either
		// way.
		if(isConnect()){
			this.telnetIO.disconnect();
		}
		this.telnetIO=null;
		
		return false;
	}

	/**
	 * This method helps to disconnect from a platform via serial communication.
	 * 
	 * @return false which indicates that is not connected anymore.
	 */
	private boolean disconnectSerial(){
		if(isConnect()){
			this.serialIO.disconnect();
		}
		this.serialIO=null;
		
		return false;
	}
	
	/**
	 * Sets whether is a serial connection or not.
	 * 
	 * @param isSerial True if serial, false otherwise.
	 */
	private void setSerialConnection(boolean isSerial) {
		this.isSerial = isSerial;
	}
	
	/**
	 * Returns whether is a serial connection or not.
	 * 
	 * @return True if serial, false otherwise.
	 */
	public boolean isSerial() {
		return this.isSerial;
	}
	
	/**
	 * Returns whether is connected or not.
	 * 
	 * @return True if connected, false otherwise.
	 */
	public boolean isConnect(){
		// Each call refreshes the cached connect flag from the live connection, and treats a
		// cleared connection as disconnected.
		if (!this.isSerial){
			if(this.telnetIO!=null){
				this.connect=this.telnetIO.isConnect();
			}else{
				this.connect=false;
			}
		}else{
			if(this.serialIO!=null){
				this.connect=this.serialIO.isConnect();
			}else{
				this.connect=false;
			}
		}
		return this.connect;
	}
	
	/**
	 * Returns whether the port associated to the connection is locked or not.
	 * 
	 * @return True if port is locked, false otherwise.
	 */
	public boolean isLocked() {
		// Only serial connections can report a lock. Telnet always returns false.
		if (this.serialIO != null && this.isSerial)
			return this.serialIO.isLocked();
		return false;
	}
	
	/**
	 * Checks if there has been a timeout in the connection after sending data or commands.
	 * 
	 * @return TRUE if timeout occurred, FALSE otherwise.
	 */
	public boolean isTimeout() {
		boolean t=this.timeout;
		this.timeout=false; // Resets on each get.
		return t;
	}
	
	/**
	 * Gets the connection error as a string.
	 * 
	 * @return The connection error.
	 */
	public String getError() {
		// Only telnet connections report an error string. Serial connections, and closed telnet
		// connections, return null.
		if (!this.isSerial && this.telnetIO != null) {
			return this.telnetIO.getError();
		}
		return null;
	}
	
	/**
	 * This method sends data to the platform.
	 * 
	 * @param cmd The command to send.
	 * @param state The write state.
	 */
	public void write(String cmd, int state){
		// Writes to a closed or failed connection are dropped silently.
		if(!isConnect()){
			return;
		}
		
		if (!this.isSerial){
			this.telnetIO.write(cmd, state);
		}else{
			this.serialIO.write(cmd, state);
		}
	}
}
