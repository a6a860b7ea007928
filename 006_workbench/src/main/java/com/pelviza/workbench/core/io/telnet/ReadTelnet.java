package com.pelviza.workbench.core.io.telnet;

import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.core.io.ParserVTXXX;
import com.pelviza.workbench.core.io.StringWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/*******************************************************************************
 * ReadTelnet: Thread that takes care of the reading of the Telnet connection.
 * 
 *******************************************************************************/
public class ReadTelnet extends Thread {

	private final static int MAXDATASIZE=1024;
	private BufferedInputStream is;
	private BufferedOutputStream os;
	private InputStream inputStream;
	
	private Socket socket;
	
	protected boolean fPrompt = false;
	private String prompt;

	public static char[] obuffer = null;
	
	//Temporary string to keep shell information.
	protected String answer = null;
	
	private PipeTelnet pipe;
	private ParserVTXXX parser;
	
	/**
	 * Loop condition of run. disconnect clears it so the thread exits.
	 */
	protected boolean readConnect = false;//Will have true we can begin to receive data
	protected boolean threadReadSuspended = false;
	
	/**
	 * ReadTelnet
	 * @param socket
	 */
	protected ReadTelnet(Socket socket){
		this.socket = socket;
		readConnect = false;
	}
		
	/**
	 * Constructor.
	 * @param socket
	 * @param pipe
	 */
	protected ReadTelnet(Socket socket, PipeTelnet pipe){
		this.socket = socket;
		this.pipe = pipe;
		readConnect = false;
	}
	
	/**
	 * setParser
	 * 
	 * @param parser
	 */
	protected void setParser( ParserVTXXX parser ) {
		this.parser = parser;
	}
	
	/**
	 * Set the local shell.
	 * @param pipe
	 */
	protected void setPipe(PipeTelnet pipe){
		this.pipe = pipe;
	}
	

	/**
	 * Connect. Method that creates the InputStream/OutputStream.
	 * @throws IOException
	 */
	protected boolean connect() throws IOException{
		inputStream = socket.getInputStream();
		// This stream only carries telnet negotiation replies from atelnet. Commands go through
		// WriteTelnet's own stream on the same socket.
		os  = new BufferedOutputStream(socket.getOutputStream());
		is = new BufferedInputStream(inputStream);
		
		readConnect = true;
		if(WorkbenchPlugin.getDefault().isDebugging()){
			System.out.println("Connection establish in ReadTelnet: " + readConnect);
		}
		return readConnect;
	}
	
	/**
	 * setPrompt
	 * 
	 * @param prompt
	 */
	protected void setPrompt(String prompt){
		this.prompt = prompt;
	}
	
	/**
	 * Method that will process the answer looking for a specific prompt.
	 * @param datos
	 * @param n
	 * @param promptSearch
	 * @return true if the prompt was found
	 */
	private boolean waitPrompt(byte[] datos, int n, String promptSearch){		 
		int temp = 0;

		String cadena = new String(datos,0,n);
		
		if(parser!=null)
			cadena = parser.parservtxxx1(cadena.getBytes(),n).getString();
		
		// The match also looks at the end of the earlier chunks, so a prompt split between two reads
		// is found. Every chunk is appended to answer whether or not it matched. answer is read once,
		// as JavaTelnet clears it from its own thread.
		String previous = answer;
		int keep = Math.max(promptSearch.length()-1, 0);
		String tail = (previous==null) ? "" : previous.substring(Math.max(previous.length()-keep, 0));
		if((tail + cadena).indexOf(promptSearch)!=-1){
			if(answer!=null)
				answer += cadena;
			else
				answer = cadena;
			return true;
		}else{
			if(answer!=null)
				answer += cadena;
			else
				answer = cadena;
			return false;
		}
	}
	
	/**
	 * waitUntilPrompt
	 * @return
	 */ 
	protected boolean waitUntilPrompt(){
	// Raised by run, and lowered by WriteTelnet.newCommand and by every non-empty chunk.
	return fPrompt; 
	}
	

	/**     
	 * Method disconnect: Disconnect Telnet 
	 * 
	 * @return boolean
	 * Throws: IOException
	 */
	protected boolean disconnect() throws IOException
	{			
		if(readConnect){
			// Cleared before closing so a second call does nothing.
			readConnect = false;//avoid 2 times into this scope
			os.close();
			is.close();
			inputStream.close();

			//If we close a suspended thread 
			threadReadSuspended = false;
			// Wakes a reader parked by readSuspend so it sees readConnect false and leaves.
			synchronized(this){ notify(); }
			if(WorkbenchPlugin.getDefault().isDebugging()){
				System.out.println("Connection closed in ReadTelnet.");
			}
		}
		return readConnect;
	}

	/*** Method run()
	 ***/
	public void run()
	{
		byte[] buffer = new byte[MAXDATASIZE];
		byte[] obuffer = new byte[MAXDATASIZE];
		
		int n = 0;

		try {
			while(readConnect){

				try {
					synchronized( this ) {
						while( threadReadSuspended )
							wait();
					}
				}catch(InterruptedException e){
					WorkbenchPlugin.log("Read telnet thread", e);
				}
				if(is!=null && socket.isConnected()){
					n = is.read(buffer,0,buffer.length);

                    // -1 means the peer closed the connection.
                    if((n > -1) && readConnect){
						//Atelnet assumes to receive RAW data (220<CR>). This data will be sent through the OutputStream
						//directly.
						n = atelnet(os,buffer,n, obuffer);
						
						// n is 0 when the chunk held only negotiation bytes; such chunks leave
						// fPrompt unchanged.
						if(n!=0){						
							fPrompt = false;
                            // Pipe mode needs no prompt. With neither a prompt nor a pipe, the
                            // data is dropped.
                            if(prompt==null && pipe!=null){
								String data = new String(obuffer,0,n);
								StringWrapper[] result = parser.parservtxxx(data.getBytes(),n);
								pipe.writeConsole(result);
                            }else if(prompt!=null){
								fPrompt = waitPrompt(obuffer, n,prompt);
							}
						}
					}else{ //There are no bytes to read
						if(WorkbenchPlugin.getDefault().isDebugging()){
							System.out.println("Connection closed in ReadTelnet.");
						}
						// null tells the pipe to disconnect its console.
						if(prompt==null && pipe!=null)
							pipe.writeConsole(null);
						// disconnect returns false here, ending the loop.
						readConnect = disconnect();
						return;
					}
				}else if((is!=null && socket.isConnected() && is.available() == 0)){
					waitMilliseconds(50);
				}else{
					disconnect();
					return;
				}
			}
		}catch(IOException e){
			//In case it reaches a timeout or an exception, we disconnect calling disconnect method.
			//But we need to leave the thread, that's the reason of the return
			try {
				disconnect();
				if(WorkbenchPlugin.getDefault().isDebugging()){
					System.out.println("Conection close in ReadTelnet");
				}
			}catch(IOException e2){
				//Ignore this Exception
			}
		}
	}

	/**
	 * 
	 * @param millis
	 * @throws IOException
	 */
	private void waitMilliseconds(long millis) throws IOException {
		synchronized(this){
			try {
				if( is != null && is.available() == 0 ) {
					wait(millis);
				}
			}catch(InterruptedException e){
				WorkbenchPlugin.log("Read telnet thread", e);
			}
		}
	}

	/**
	 * Method Atelnet (Telnet Protocol)
	 * 
	 * @param outt
	 * @param ibuffer
	 * @param n
	 * @param obuffer
	 * @return int number of data bytes copied to obuffer
	 */
	private int atelnet(BufferedOutputStream outt,byte[] ibuffer,int n,byte[] obuffer)
	{
		// Copies data bytes to obuffer and answers each 0xff sequence in place. For example, FF FD
		// 03 is answered with FF FC 03 and copies nothing. Since no never exceeds n, obuffer fits.
		int no = 0;
		int pos = 0;
		int temp = 0;
		byte[] outbuffer = new byte[3];

		byte[] nbuffer=new byte[n];
		
		nbuffer = ibuffer;

		temp = n;

		while (temp > 0) 
		{	
			if(nbuffer[pos] != (byte)0xff){
				obuffer[no]=nbuffer[pos];
				pos++;no++;temp--;
				continue;
			}
			
			//We have to answer all the requests. Special Key features, sequences of 3 letters
			// xxx <-byte[0]   yyy <-byte[1]  answer <-byte[2]
			outbuffer[0] = (byte)0xff;temp--;  pos++;	   
			
			if (temp <= 0) {
				break; //Incomplete sequence at the end of the data
			}
			
			//This is interpreted as [WILL ECHO]
			if (nbuffer[pos] == (byte)0xfb && temp > 1 && nbuffer[pos+1] == 0x01) {
				outbuffer[1] = (byte) 253;/// [DO]
			}
			// WILL, WONT
			else if (nbuffer[pos] == (byte)0xfb || nbuffer[pos] == (byte)0xfc) {
				outbuffer[1] =  (byte)0xfe;///[DONT]
			}
			// DO, DONT
			else if (nbuffer[pos] == (byte)0xfd || nbuffer[pos] == (byte)0xfe) {
				outbuffer[1] = (byte)0xfc;///[WONT]
			}
			// IAC IAC is an escaped 0xff data byte
			else if (nbuffer[pos] == (byte)0xff) {
				obuffer[no]=nbuffer[pos];
				pos++; no++; temp--;
				continue;
			}
			else {
				pos++; temp--; //Two-byte command, no option byte follows
				continue;
			}			
			pos++; temp--; //Let's process next request 
	        
			// No reply is sent if the option byte is not in this chunk.
			if(outbuffer[1]!=0 && temp > 0){            
				outbuffer[2] = nbuffer[pos];
				try {
					outt.write(outbuffer,0,3);
					outt.flush();
				}catch(IOException e2){
					WorkbenchPlugin.logError("Error during telnet handshake", e2);
				}
				// Reset so a previous answer is never resent.
				outbuffer[1]=0;
			}
			pos++; temp--;//Moving the pointer
		}
		return no;
	}
	
	/**
	 * getInputStream
	 * 
	 * @return InputStream
	 */
	protected InputStream getInputStream(){
		return inputStream;
	}
}
