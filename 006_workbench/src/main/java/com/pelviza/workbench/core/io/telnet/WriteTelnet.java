package com.pelviza.workbench.core.io.telnet;

import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.core.io.ParserVTXXX;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

/*******************************************************************************
 * WriteTelnet: Thread that takes care of the writing of the Telnet connection.
 * 
 *******************************************************************************/
public class WriteTelnet extends Thread{

	/**
	 * Sends one command at a time, then parks until JavaTelnet clears threadWriteSuspended and
	 * notifies.
	 */
	private final static int MAXDATASIZE=1024;
	private final static String EXIT_CMD = "exit";
	
	private Socket socket;
	private BufferedOutputStream os;
	
	private String command;
	
	private ReadTelnet rt;
	
	protected boolean writeConnect = false;//Will have true we can begin to send data
	/**
	 * Starts true, and both sides toggle it rather than set it, so each toggle must pair with one
	 * on the other side.
	 */
	protected boolean threadWriteSuspended = true;
	
	private ParserVTXXX parser;
	
	/**
	 * Constructor.
	 * @param socket
	 * @param rt
	 */
	public WriteTelnet(Socket socket, ReadTelnet rt){
		this.socket = socket;
		this.rt = rt;
	}
	
	/**
	 * setParser.
	 * @param parser
	 */
	protected void setParser(ParserVTXXX parser){
		this.parser = parser;
	}
	
	/**
	 * New external command for the service.
	 * @param command GUI command.
	 * @param mode
	 */
	public void newCommand(String command, int mode){
		if(parser!=null)
			parser.setState(mode);
		this.command = command;
		// Stops a prompt seen before this command from counting as its reply.
		rt.fPrompt = false;
	}
	
	/**
	 * Method that create the OutputStream and prepares to send data to the device.
	 * @throws IOException
	 */
	protected boolean connect() throws IOException{
		os = new BufferedOutputStream(socket.getOutputStream());
		
		writeConnect = true;
		if(WorkbenchPlugin.getDefault().isDebugging()){
			System.out.println("Connection establish in WriteTelnet: " + writeConnect);
		}
		return writeConnect;
	}
	
	/**     
	 * Method disconnect: Disconnect Telnet 
	 * 
	 * @return boolean
	 * Throws: IOException
	 */
	public boolean disconnect() throws IOException{
		if(socket.isConnected() && !socket.isClosed()) {
			// 4 + 1 = 5 bytes, "exit" plus a carriage return.
			os.write((EXIT_CMD + "\r").getBytes(),0,EXIT_CMD.length()+1);
			os.flush();
		}
		os.close();
		writeConnect = false;
		// Together with the notify, this releases a writer parked in run so it sees writeConnect
		// false.
		threadWriteSuspended = false;
		synchronized(this){ notify(); }
		if(WorkbenchPlugin.getDefault().isDebugging())
			System.out.println("Connection closed WriteTelnet.");
		
		return writeConnect;
	}
	
	/*** Method run()
	 */
	public void run()
	{
		//Buffer we send through the socket
		byte[] outbuffer = new byte[MAXDATASIZE];
		int outn=-1;
		
		try{
			while(writeConnect){
				if(command!=null){
					outbuffer = command.getBytes();//We change from String to byte[]
					outn = outbuffer.length;
					// Cleared before writing so each command is sent once.
					command = null;
					// If the reader is down, the command is dropped unsent.
					if(outn>-1 && rt.readConnect){
						os.write(outbuffer,0,outn);
						os.flush();
					
						//When we have sent our command we are going to suspend the thread until
						//we receive the command requested in newCommand(String command)
						synchronized(this){ threadWriteSuspended = command == null; }
						
						try{
							synchronized(this){
								while(threadWriteSuspended && rt.readConnect){
									wait();
								}
							}
						}catch(InterruptedException e){
							WorkbenchPlugin.log("Write telnet thread", e);
							disconnect();
						}
					}
				//If there is nothing to send we suspend the thread until we receive a newCommand  	
				}else if(command == null && !rt.readConnect){
					if(WorkbenchPlugin.getDefault().isDebugging())
						System.out.println("Connection closed WriteTelnet.");
					writeConnect = disconnect();
					return;
				}else{
					// Idle pass: the writer parks until a new command clears the flag and
					// notifies.
					synchronized(this){ threadWriteSuspended = command == null; }
					try{
						synchronized(this){
							while(threadWriteSuspended){
								wait();
							}
						}
					}catch(InterruptedException e){
						WorkbenchPlugin.log("Write telnet thread", e);
						disconnect();
					}
				}
			}
		}catch(IOException e1){
			try {
				disconnect();
				if(WorkbenchPlugin.getDefault().isDebugging()){
				  System.out.println("Conection close in WriteTelnet");
				}
			  }catch(IOException e2){
				//Ignore this error
			  }
		}
	}
}
