package com.pelviza.workbench.core.io.serial;

import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.core.io.ParserVTXXX;
import com.pelviza.workbench.core.io.StringWrapper;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Thread for read of the Serial Port.
 */
public class ReadSerial extends Thread{
	/**
	 * Largest number of bytes taken from the port in one read.
	 */
	private static final int MAXDATASIZE = 2048;
	
	// Attributes.
	private FileInputStream fin = null;
	private BufferedInputStream bufferReader;
	private byte[] buffer = null;
	private int size=0;
	/**
	 * Static, so it is shared by all instances. It holds the last chunk decoded with the platform
	 * default charset.
	 */
	static public String answer = ""; //$NON-NLS-1$
	private boolean connect;

	private PipeSerial pipe;
	private ParserVTXXX parser;

	/**
	 * Constructor
	 */
	protected ReadSerial(PipeSerial pipe){
		this.pipe=pipe;
		this.connect = false;
	}

	/**
	 * Set the parser to use in this Read Serial Port
	 * @param parser
	 */
	protected void setParser(ParserVTXXX parser){
		this.parser=parser;	
	}

	/**
	 * Connection to the serial port
	 * @param portName Name of the Port
	 * @return If the connection is establish return true, false otherwise.
	 * @throws FileNotFoundException
	 */
	protected boolean connect(String portName) throws FileNotFoundException{		
		this.fin = new FileInputStream(portName);
		this.bufferReader = new BufferedInputStream(fin);
		this.connect = true;

		if (WorkbenchPlugin.getDefault().isDebugging())
			System.out.println("Connection establish in ReadSerial: " +connect); //$NON-NLS-1$
		
		return connect;
	}
	
	/**
	 * Disconnect of the serial port
	 * @throws IOException
	 */
	protected void disconnect() throws IOException{
		if(this.connect){
			this.bufferReader.close();
			this.fin.close();

			this.bufferReader = null;
			this.fin = null;
			this.connect = false;

			if (WorkbenchPlugin.getDefault().isDebugging())
				System.out.println("Conection close in ReadSerial"); //$NON-NLS-1$
		}
	}

	/** 
	 * Run process to read the serial port.
	 * When receive information send this information to the pipe.
	 */
	@Override
	public void run(){
		try {
			this.buffer= new byte[MAXDATASIZE];
			// The loop ends when disconnect sets bufferReader to null.
			BufferedInputStream reader;
			while((reader = this.bufferReader)!=null){
				// available() is polled so the thread does not block in read and can notice a
				// disconnect.
				if(reader.available() > 0){
					this.size=reader.read(this.buffer, 0, this.buffer.length);
					// -1 means end of stream. It, or a closed connection, ends the thread.
					if(this.size > -1 && this.connect){
						answer=new String (this.buffer, 0, this.size);
						// The parser gets the raw bytes and count, not the decoded string.
						StringWrapper[] sw = parser.parservtxxx(this.buffer, this.size);
						pipe.writeConsole(sw);
					}
					else{
						disconnect();
						break;
					}
				}
				else{
					try {
						synchronized(this){
							// Rechecked under the lock so the thread does not sleep when data has
							// just arrived. The wait caps the polling delay at 50 ms.
							if(this.bufferReader!=null)
								if (reader.available() == 0) //Wait just when necessary
									this.wait(50);
						}
					} catch (InterruptedException e) {
						// An interrupt is only logged; reading continues.
						WorkbenchPlugin.log("Read serial port thread", e); //$NON-NLS-1$
					}
				}
			}
			if (WorkbenchPlugin.getDefault().isDebugging())
				System.out.println("Conection close in ReadSerial-> end of while"); //$NON-NLS-1$
		} catch (IOException e) {
			try {
				disconnect();
				if (WorkbenchPlugin.getDefault().isDebugging())
					System.out.println("Conection close in ReadSerial"); //$NON-NLS-1$
			} catch (IOException e1) { }
		}
	}
}
