package com.pelviza.workbench.core.io.serial;

import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.core.io.ParserVTXXX;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Thread that writes the Serial Port.
 */
public class WriteSerial extends Thread {

	private static final int MAXDATASIZE = 1024;
	
	private FileOutputStream fout = null;
	private BufferedOutputStream bufferOutput;
	/**
	 * Set by newCommand and cleared by run once taken. Only the latest command is kept.
	 */
	String command=null;
	private boolean connect;
	
	/**
	 * Starts true, so the thread waits until the first write sets it to false.
	 */
	protected boolean threadWriteSuspended = true;

	private ParserVTXXX parser; 

	/**
	 * Constructor
	 */
	public WriteSerial(){
		this.connect = false;
	}
	
	/**
	 * Set the parser to use in this Write Serial Port.
	 */
	protected void setParser(ParserVTXXX parser){
		this.parser=parser;	
	}

	/**
	 * Set a new command to send.
	 * @param command Command to send.
	 * @param state State to set in the parser.
	 */
	public synchronized void newCommand(String command, int state) {
		// The parser state is set before the command is stored, so it is in place before the bytes
		// go out.
		this.parser.setState(state);
		this.command=command;
	}
	
	/**
	 * Connection to the serial port.
	 * @param portName 
	 * @return If the connection is establish return true, false otherwise.
	 * @throws FileNotFoundException
	 */
	protected boolean connect(String portName) throws FileNotFoundException{		
		this.fout = new FileOutputStream(portName);
		this.bufferOutput = new BufferedOutputStream(fout);
		this.connect = true;
		
		if (WorkbenchPlugin.getDefault().isDebugging())
			System.out.println("Connection establish in WriteSerial: " +connect);  //$NON-NLS-1$
		
		return connect;
	}

	/**
	 * Disconnect of the serial port
	 * @throws IOException
	 */
	protected void disconnect() throws IOException{
		// Cleared first so that run's loop exits once the thread is woken below.
		this.connect = false;
		this.bufferOutput.close();
		this.fout.close();

		// Set to false so the wait loop in writeWait ends and run rechecks connect.
		this.threadWriteSuspended = false;
		synchronized(this){
			this.notify(); //Unlocks the thread in case it is waiting.
		}
		
		if (WorkbenchPlugin.getDefault().isDebugging())
			System.out.println("Conection close in WriteSerial");  //$NON-NLS-1$
	}
	
	/**
	 * Process that keeps writing messages into the serial port.
	 */
	@Override
	public void run() {
		int size;
		byte[] buffer= new byte[MAXDATASIZE];
		try{
			while(this.connect){
				size=-1;
				String current;
				synchronized(this){
					current = this.command;
					this.command = null;   //Restore to the initial state.
				}
				if(current != null){
					// getBytes uses the platform default charset.
					byte[] cmd = current.getBytes(); //Takes the data in a temporal array.
					size=cmd.length;

					if(size>-1){
						bufferOutput.write(cmd, 0, size);
						bufferOutput.flush();
					}

					//Thread waits for a new command or further explicit instructions.
					synchronized(this){
						this.threadWriteSuspended = this.command == null; //A command set while this one was sent is sent next.
					}
					this.writeWait();
				}
				else{
					this.writeWait();
				}
			}
			if (WorkbenchPlugin.getDefault().isDebugging())
				System.out.println("Conection close in WriteSerial-> end of while");  //$NON-NLS-1$
		}
		catch(IOException e){
			try {
				disconnect();
				if (WorkbenchPlugin.getDefault().isDebugging())
					System.out.println("Conection close in WriteSerial");  //$NON-NLS-1$
			} catch (IOException e1) { }
		}	
	}
	
	/**
	 * Forces the thread to wait. Any parameter that needs it can make use of it.
	 */
	private void writeWait(){
		try {
			synchronized(this){
				// Loops so that a wakeup while the flag is still true does not release the thread.
				while(this.threadWriteSuspended)
					this.wait();
			}
		} catch (InterruptedException e) {
			// An interrupt is only logged; run then rechecks connect and command.
			WorkbenchPlugin.log("Write serial port thread", e); //$NON-NLS-1$
		}
	}
}
