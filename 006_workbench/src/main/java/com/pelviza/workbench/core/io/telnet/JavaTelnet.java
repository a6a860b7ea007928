package com.pelviza.workbench.core.io.telnet;

import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.core.io.ParserVTXXX;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Wraps one socket with a reader thread and a writer thread that share one ParserVTXXX. Commands
 * are written by WriteTelnet, and replies are collected or forwarded by ReadTelnet.
 */
public class JavaTelnet {
	private static final int MAX_TIMEOUT = 60;
	public final static int DEFAULT_TIMEOUT = 3;
	
	private InetAddress ip;
	private Socket socket;
	private WriteTelnet wt;
	private ReadTelnet rt;
	
	private boolean connect;
	
	private String prompt;
	
	public boolean TimeOut = false;
	private int error = 0;


	protected ParserVTXXX parser;
	public String answer = null;
	
	
	/**
	 * Constructor.
	 * @throws IOException 
	 * @throws ConnectException 
	 * @throws SocketTimeoutException 
	 * @throws NoRouteToHostException 
	 * @throws UnknownHostException 	
	 */
	public JavaTelnet(String host, int puerto, String prompt, int timeOut) throws UnknownHostException, NoRouteToHostException,ConnectException, SocketTimeoutException, IOException{
		// The timeout is in seconds and capped at 60. connect multiplies it by 1000, so 60 becomes
		// 60000 ms. A value of 0 makes Socket.connect wait without limit.
		if(timeOut > MAX_TIMEOUT)
			timeOut = MAX_TIMEOUT;
		
		this.prompt = prompt;	
		
		parser = new ParserVTXXX();
		// Must run before the threads are built, because both take the socket field set here.
		connect(host,puerto, timeOut);
		
		
		//Read and write threads
		rt = new ReadTelnet(socket);
		rt.setPrompt(this.prompt);
		rt.setParser(parser);
		
		wt = new WriteTelnet(socket, rt);
		wt.setParser(parser);
		
		// Cleared here so that isConnect turns true only once connectThreads has opened the
		// streams of both threads.
		connect = false;
		
		connectThreads();
	}
	
	/**
	 * Constructor.
	 * @throws IOException 
	 * @throws ConnectException 
	 * @throws SocketTimeoutException 
	 * @throws NoRouteToHostException 
	 * @throws UnknownHostException 
	 */
	public JavaTelnet(String host, int puerto, String prompt, PipeTelnet pipe, int timeOut) throws UnknownHostException, NoRouteToHostException, ConnectException, SocketTimeoutException, IOException{
		if(timeOut > MAX_TIMEOUT)
			timeOut = MAX_TIMEOUT;
		
		this.prompt = prompt;
		
		parser = new ParserVTXXX();
		connect(host,puerto, timeOut);
		
		
		//Read and write threads
		rt = new ReadTelnet(socket, pipe);
		rt.setPrompt(this.prompt);
		rt.setParser(parser);
		
		wt = new WriteTelnet(socket, rt);
		wt.setParser(parser);
		
		connect = false;
		
		connectThreads();
	}
	
	/**
	 * Overloaded constructor.
	 * @param host
	 * @param puerto
	 * @param prompt
	 * @throws ConnectException 
	 * @throws IOException 
	 * @throws SocketTimeoutException 
	 * @throws NoRouteToHostException 
	 * @throws UnknownHostException 
	 */
	public JavaTelnet(String host, int puerto, String prompt) throws UnknownHostException, NoRouteToHostException, ConnectException, SocketTimeoutException, IOException{
		this(host, puerto, prompt, DEFAULT_TIMEOUT);
	}
	
	/**
	 * Overloaded constructor.
	 * @param host
	 * @param puerto
	 * @param prompt
	 * @param pipe
	 * @throws ConnectException 
	 * @throws IOException
	 */
	public JavaTelnet(String host, int puerto, String prompt,  PipeTelnet pipe) throws UnknownHostException, NoRouteToHostException, ConnectException, SocketTimeoutException, IOException{
		this(host, puerto, prompt, pipe, DEFAULT_TIMEOUT);
	}
	
	/**
	 * A null prompt switches the reader from prompt matching to forwarding every chunk to the
	 * pipe.
	 */
	public void setPipeOutput(PipeTelnet pipe) {
		rt.setPipe(pipe);
		rt.setPrompt(null);
	}
	
	/**
	 * Connect read/write threads to socket.
	 * @throws IOException
	 */
	private boolean connectThreads() throws IOException{
		// The reader's streams are opened first. If the writer then fails, the reader is closed
		// again and neither thread is started.
		connect = rt.connect();
		if(connect){
			connect = wt.connect();//true if connection okay
			if(connect){
				rt.start();
				wt.start();
			}else
				rt.disconnect();
		}
		return connect;
	}
	
	/**
	 * getError
	 * 
	 * @return String
	 */
	public String getError(){
		return TelnetErrors.getError(error);
	}
	
	/**
	 * Method isConnect
	 * @return boolean
	 */
	public boolean isConnect(){
		return connect;
	}
	/**
	 * Wait for the specified time for the reception of the prompt.
	 * @param timeOut
	 */
	public void waitTimeOut(long timeOut){
		// A negative timeout leaves timeWait at 0, so the loop does not run at all.
		long timeWait = 0;
		
		if(timeOut>=0)
			timeWait = new Date().getTime() + timeOut;

		while((new Date().getTime() < timeWait) && !rt.waitUntilPrompt());
	}


	/** Purpose: to send a new command to the ReadTelnet/WriteTelnet
	 *  and wait up to timeOut milliseconds for the given prompt.
	 *  If the desired prompt isn't received we disconnect the Telnet
	 *  connection.
	 *
	 * @param cmd
	 * @param prompt
	 * @param timeOut
	 * @return String 
	 * @throws TelnetTimeOutException 
	 * @throws IOException 
	 */
	public String newCommand(String cmd, String prompt, long timeOut) throws IOException, TelnetTimeOutException{
		// If timeOut is negative, timeWait stays 0 and the do-while below runs once: one 100 ms
		// sleep, then a single check.
		long timeWait = 0;
		// Once a timeout has occurred, TimeOut stays true and every later call throws.
		if(!TimeOut && isConnect()){
			// Setting a prompt makes the reader append output to rt.answer and raise its flag when
			// the prompt appears. It is set before the command goes out, so that a quick reply is
			// matched against it.
			if(prompt!=null)
				rt.setPrompt(prompt);
			if(cmd!=null){ 
				// The carriage-return form is also what parserEcho receives below.
				cmd = cmd + '\r';//add <CR>
				if(WorkbenchPlugin.getDefault().isDebugging()){
					System.out.println("Command to send in JavaTelnet -------------> " + cmd);
				}
				// The flag is cleared and notified under the writer's monitor, the lock its wait
				// loops hold. The writer parks with the flag true, so clearing it wakes it to send
				// the stored command.
				synchronized (wt) {
					wt.newCommand(cmd, 0);
					wt.threadWriteSuspended = false;
					wt.notify();
				}
			}
			if(prompt!=null){
				if(timeOut>=0)
					timeWait = new Date().getTime() + timeOut;
			
				do
				{	
					try {
						Thread.sleep(100);
					}catch(InterruptedException e){}
				}while( new Date().getTime() < timeWait && !rt.waitUntilPrompt());
				// rt.answer is cleared so the next command's output starts empty.
				answer = parser.parserEcho(rt.answer,cmd);
				rt.answer = null;				
				// The flag is checked again after the loop, so a prompt that arrives right at the
				// deadline still counts. Otherwise the session is closed and TimeOut is latched.
				if(!rt.waitUntilPrompt()){
					TimeOut = true;
					disconnect();
					throw new TelnetTimeOutException(new Status (IStatus.ERROR, "com.pelviza.workbench", 5014, "Time out. Check target connection: " + ip.toString(),null));
				}

				// Returns the prompt argument; the command output is left in the answer field.
				return prompt;
			}
			
			return prompt;		
		}else{
			answer = null;
			// Code 4 is stored only when no earlier error was recorded, so the first error wins.
			if(error==0)
				error = 4;//Timeout
			throw new TelnetTimeOutException(new Status (IStatus.ERROR, "com.pelviza.workbench", 5014, "Time out. Check target connection: " + ip.toString(),null));
		}
	}
	
	/**
	 * New command
	 * 
	 * @param cmd
	 * @param mode
	 */
	public void write(String cmd, int mode){
		// Does not wait for a reply. Clearing the prompt sends whatever comes back to the pipe.
		if(!TimeOut){
			synchronized (wt) {
				wt.newCommand(cmd, mode);	
				wt.threadWriteSuspended = false;
				wt.notify();
			}
			rt.setPrompt(null);
		}else{
			if(error==0)
				error = 4;
		}
	}
	
	/**
	 * 	Method connects to the specified host and port 
	 *	Throws: UnknownHostException, NoRouteToHostException, SocketTimeoutException, IOException
	 *
	 * @param host
	 * @param puerto
	 * @param timeOut
	 * @throws UnknownHostException
	 * @throws NoRouteToHostException
	 * @throws SocketTimeoutException
	 * @throws IOException
	 */
	public void connect(String host, int puerto, int timeOut) throws UnknownHostException, NoRouteToHostException, SocketTimeoutException, IOException{
		this.ip = InetAddress.getByName(host);
		socket = new Socket();
		// Seconds to milliseconds, e.g. the default 3 gives 3000 ms.
		socket.connect(new InetSocketAddress(host, puerto), timeOut * 1000);
		this.connect = true;		
	}
	
	
	/**     
	 * Method disconnect Disconnects Telnet
	 * 
	 * Throws: IOException
	 */
	public void disconnect() throws IOException{
		// Cleared first so isConnect reports false even if a close below throws.
		connect = false;
		// The writer goes first because its disconnect sends "exit" while the socket is still
		// open. Closing the reader's socket input stream closes the socket.
		if(wt.writeConnect)
			wt.disconnect();
		if(rt.readConnect)
			rt.disconnect();
		// The socket is closed here only when both threads report they are down.
		if ((!rt.readConnect)&&(!wt.writeConnect)){
			if(socket != null) {
				socket.close();
			}
		 }
	}
	
	/**
	 * getInputStream
	 * This method will return the InputStream used by ReadTelnet
	 * 
	 * @return InputStream
	 */
	public InputStream getInputStream(){
		return rt.getInputStream();
	}
	
	/**
	 * readSuspend
	 */
	public void readSuspend(){
		// This is a toggle: one call parks the reader before its next read, and the next call
		// wakes it.
		synchronized( rt ) {
			rt.threadReadSuspended = !rt.threadReadSuspended;
			if(!rt.threadReadSuspended){
				rt.notify();
			}
		 }
	}
}
