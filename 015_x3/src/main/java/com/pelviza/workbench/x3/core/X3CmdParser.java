package com.pelviza.workbench.x3.core;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.eclipse.tm.internal.terminal.textcanvas.PipedInputStream;

/**
 * Helper class to parse texts comming from X3 and 
 * split them by <pyPrint> ... </pyPrint> and <usb> ... </usb> tags to 
 * easily read between python prompts, USB and terminals data.
 *
 */
public class X3CmdParser {
	// Parser states.
	private static final int STATE_INITIAL                = 0;
	/**
	 * Each state records how much of a tag has matched so far: "<", then "<p" through "<pyPrint>",
	 * the body, then "</" through "</pyPrint>". The USB states do the same for "<usb>". Matching
	 * is case-sensitive, so "<pyprint>" is plain text.
	 */
	private static final int STATE_RECEIVED_OPEN_TAG      = 1;
	private static final int STATE_RECEIVED_CLOSE_TAG     = 2;

	private static final int STATE_RECEIVED_OPEN_P_PYTHON_TAG = 3;
	private static final int STATE_RECEIVED_OPEN_Y_PYTHON_TAG = 4;
	private static final int STATE_RECEIVED_OPEN_P2_PYTHON_TAG = 5;
	private static final int STATE_RECEIVED_OPEN_R_PYTHON_TAG = 6;
	private static final int STATE_RECEIVED_OPEN_I_PYTHON_TAG = 7;
	private static final int STATE_RECEIVED_OPEN_N_PYTHON_TAG = 8;
	private static final int STATE_RECEIVED_OPEN_T_PYTHON_TAG = 9;
	private static final int STATE_RECEIVED_OPEN_PYTHON_CLOSE_TAG = 10;
	
	private static final int STATE_PYTHON_STRING          = 11;
	
	private static final int STATE_RECEIVED_CLOSE_PYTHON_OPEN_TAG  = 12;
	private static final int STATE_RECEIVED_CLOSE2_PYTHON_OPEN_TAG = 13;
	private static final int STATE_RECEIVED_CLOSE_P_PYTHON_TAG     = 14;
	private static final int STATE_RECEIVED_CLOSE_Y_PYTHON_TAG     = 15;
	private static final int STATE_RECEIVED_CLOSE_P2_PYTHON_TAG    = 16;
	private static final int STATE_RECEIVED_CLOSE_R_PYTHON_TAG     = 17;
	private static final int STATE_RECEIVED_CLOSE_I_PYTHON_TAG     = 18;
	private static final int STATE_RECEIVED_CLOSE_N_PYTHON_TAG     = 19;
	private static final int STATE_RECEIVED_CLOSE_T_PYTHON_TAG     = 20;
	private static final int STATE_RECEIVED_CLOSE_PYTHON_CLOSE_TAG = 21;
	
	private static final int STATE_RECEIVED_OPEN_U_USB_TAG = 22;
	private static final int STATE_RECEIVED_OPEN_S_USB_TAG = 23;
	private static final int STATE_RECEIVED_OPEN_B_USB_TAG = 24;
	private static final int STATE_RECEIVED_OPEN_USB_CLOSE_TAG = 25;
	
	private static final int STATE_USB_STRING          = 26;
	
	private static final int STATE_RECEIVED_CLOSE_USB_OPEN_TAG  = 27;
	private static final int STATE_RECEIVED_CLOSE2_USB_OPEN_TAG = 28;
	private static final int STATE_RECEIVED_CLOSE_U_USB_TAG     = 29;
	private static final int STATE_RECEIVED_CLOSE_S_USB_TAG     = 30;
	private static final int STATE_RECEIVED_CLOSE_B_USB_TAG     = 31;
	private static final int STATE_RECEIVED_CLOSE_USB_CLOSE_TAG = 32;

	
	// Current state.
	private int state = STATE_INITIAL;
	
	// Variable to flag pre/post python or USB sequence reprinted in cmd line
	private boolean filterPythonInCmd = false;
	/**
	 * When a filter flag is true, that block's tags and body go only to its own channel and are
	 * kept off channel 0. That channel is 1 for pyPrint and 2 for usb.
	 */
	private boolean filterUsbInCmd = false;
	
	// Where to write the original contents in case selective reading is needed.
	private PipedInputStream pipedInputStream;
	private Reader reader;
	
	// Reference to the data router.
	private X3DataRouter router;
	
	// Flag that indicates whether the parser is connected or not.
	private boolean isConnected = false;
	
	// Needed to read only the available bytes based on the 'reader.ready()'.
	private int fNextChar = -1;
	
	/**
	 * Constructor.
	 * 
	 * @param router The data router to notifiacate new data received.
	 */
	public X3CmdParser(X3DataRouter router) {
		this.router = router;
	}
	
	/**
	 * Returns the pipedInputStream containing the unparsed data
	 * form the data read.
	 * 
	 * @return Piped input stream.
	 */
	public PipedInputStream getPipedInputStream() {
		return pipedInputStream;
	}
	
	/**
	 * Returns the reader been used to parse the data.
	 * 
	 * @return The reader.
	 */
	public Reader getReader() {
		return reader;
	}
	
	/**
	 * Indicates whether the parser is connected.
	 * @return true if the parser is connected, false otherwise.
	 */
	public boolean isConnected() {
		return isConnected;
	}
	
	/**
	 * Connects the parser to start processing data.
	 */
	public void connect() {
		pipedInputStream = new PipedInputStream(512000);
		// InputStreamReader built without a charset decodes with the platform default charset.
		reader = new InputStreamReader(pipedInputStream);
		isConnected = true;
	}
	
	/**
	 * Disconnects the parser from processing data.
	 * 
	 * @throws IOException if there is any error trying to
	 *                     disconnect the parser.
	 */
	public void disconnect() throws IOException {
		// Calling disconnect twice is harmless. If a close throws, isConnected stays true.
		if (!isConnected)
			return;
		
		pipedInputStream.close();
		reader.close();
		isConnected = false;
	}
	
	/**
	 * Set python sequences received in cmd line filter
	 * @param filterPythonInCmd
	 */
	public void setPythonFilterInCMD(boolean filterPythonInCmd) {
		this.filterPythonInCmd = filterPythonInCmd;
	}
	
	/**
	 * Set USB sequences received in cmd line filter
	 * @param filterUsbInCmd
	 */
	public void setUSBFilterInCMD(boolean filterUsbInCmd) {
		this.filterUsbInCmd = filterUsbInCmd;
	}
	
	/**
	 * Retrieves the next character to analyze.
	 * 
	 * @return The next char to analyze.
	 * @throws IOException if a reading error occurs.
	 */
	private char getNextChar() throws IOException {
		int c = -1;
		if (fNextChar != -1) {
			c = fNextChar;
			fNextChar = -1;
		} else {
			c = reader.read();
		}
		
		// End of stream becomes '\0', which then passes through the state machine like any other
		// character.
		if (c == -1)
			c = 0;
		
		return (char) c;
	}
	
	/**
	 * Returns whether there is more data to process within
	 * the reader.
	 * 
	 * @return {@code true} if there is more data to process,
	 *         {@code false} otherwise.
	 *         
	 * @throws IOException if an I/O error occurs.
	 */
	private boolean hasNextChar() throws IOException {
		if (fNextChar >= 0)
			return true;
		
		// ready() is true only when a read will not block, so processText returns once buffered
		// data runs out instead of waiting for more.
		return reader.ready();
	}
	
	/**
	 * Processes all available bytes in the reader.
	 * 
	 * @throws IOException if any error occurs while reading data.
	 */
	public void processText() throws IOException {
		if (!isConnected)
			return;
	
		// The state field survives between calls, so a tag split across two calls is still
		// matched. For example, "<py" can arrive in one call and "Print>" in the next.
		while(hasNextChar()) {
		 	// First scenario is no tagged text read, just single char forward to final dest
			// Second scenario is text between 2 tags. Wait for tag closure and dest based on tag content.
			char character = getNextChar();
			switch(state) {
				case STATE_INITIAL:
					switch (character) {
					case '<':
						state = STATE_RECEIVED_OPEN_TAG;
						break;
					default:
						// Text outside tags goes to channel 0, one character per notify call.
						router.getDataReceivedNotifier().notify(""+character, 0);
						break;
					}
					break;
				case STATE_RECEIVED_OPEN_TAG:
					switch (character) {
						case 'p':
							state = STATE_RECEIVED_OPEN_P_PYTHON_TAG;
							break;
						case 'u':
							state = STATE_RECEIVED_OPEN_U_USB_TAG;
							break;	
						default:
							state = STATE_INITIAL;
							// On a mismatch the held prefix goes to channel 0 together with the
							// breaking character, which is not re-examined. So "<<pyPrint>" passes
							// through entirely as text.
							router.getDataReceivedNotifier().notify("<" + character, 0);
							break;
					}
					break;
				case STATE_RECEIVED_OPEN_P_PYTHON_TAG:
					switch (character) {
						case 'y':
							state = STATE_RECEIVED_OPEN_Y_PYTHON_TAG;
							break;
						default:
							state = STATE_INITIAL;
							router.getDataReceivedNotifier().notify("<p" + character, 0);
							break;
					}
					break;
				case STATE_RECEIVED_OPEN_Y_PYTHON_TAG:
					switch(character) {
						case 'P':
							state = STATE_RECEIVED_OPEN_P2_PYTHON_TAG;
							break;
						default:
							state = STATE_INITIAL;
							router.getDataReceivedNotifier().notify("<py" + character, 0);
							break;
					}
					break;
				case STATE_RECEIVED_OPEN_P2_PYTHON_TAG:
					switch(character) {
						case 'r':
							state = STATE_RECEIVED_OPEN_R_PYTHON_TAG;
							break;
						default:
							state = STATE_INITIAL;
							router.getDataReceivedNotifier().notify("<pyP" + character, 0);
							break;
					}
					break;
				case STATE_RECEIVED_OPEN_R_PYTHON_TAG:
					switch(character) {
						case 'i':
							state = STATE_RECEIVED_OPEN_I_PYTHON_TAG;
							break;
						default:
							state = STATE_INITIAL;
							router.getDataReceivedNotifier().notify("<pyPr" + character, 0);
							break;
					}
					break;
				case STATE_RECEIVED_OPEN_I_PYTHON_TAG:
					switch(character) {
						case 'n':
							state = STATE_RECEIVED_OPEN_N_PYTHON_TAG;
							break;
						default:
							state = STATE_INITIAL;
							router.getDataReceivedNotifier().notify("<pyPri" + character, 0);
							break;
					}
					break;
				case STATE_RECEIVED_OPEN_N_PYTHON_TAG:
					switch(character) {
						case 't':
							state = STATE_RECEIVED_OPEN_T_PYTHON_TAG;
							break;
						default:
							state = STATE_INITIAL;
							router.getDataReceivedNotifier().notify("<pyPrin" + character, 0);
							break;
					}
					break;
				case STATE_RECEIVED_OPEN_T_PYTHON_TAG:
					switch(character) {
						case '>':
							state = STATE_RECEIVED_OPEN_PYTHON_CLOSE_TAG;
							break;
						default:
							state = STATE_INITIAL;
							router.getDataReceivedNotifier().notify("<pyPrint" + character, 0);
							break;
					}
					break;
					
				// The opening tag is held until the first body character arrives. That character
				// goes to channel 1 as body text, unless it is a '<' that may start the closing tag.
				case STATE_RECEIVED_OPEN_PYTHON_CLOSE_TAG:
					if(!filterPythonInCmd)
					{
						router.getDataReceivedNotifier().notify("<pyPrint>" + character, 0);
					}
					if(character != '<')
						router.getDataReceivedNotifier().notify(""+character, 1);
					state = (character == '<') ? STATE_RECEIVED_CLOSE_PYTHON_OPEN_TAG : STATE_PYTHON_STRING;
					break;
					
				// Unfiltered, every character here is echoed to channel 0 at once, including those
				// of the closing tag. A '<' is held back from channel 1 until "</pyPrint>" is
				// ruled out. So "<pyPrint>hi</pyPrint>" gives channel 0 the whole text and channel
				// 1 just "hi".
				case STATE_PYTHON_STRING:
					switch(character) {
						case '<':
							state = STATE_RECEIVED_CLOSE_PYTHON_OPEN_TAG;
							if(!filterPythonInCmd)
							{
								router.getDataReceivedNotifier().notify(""+character, 0);
							}
							break;
						default:
							if(!filterPythonInCmd)
							{
								router.getDataReceivedNotifier().notify(""+character, 0);
							}
							router.getDataReceivedNotifier().notify(""+character, 1);
							break;
					}
					break;
					
				case STATE_RECEIVED_CLOSE_PYTHON_OPEN_TAG:
					switch(character) {
						case '/':
							state = STATE_RECEIVED_CLOSE2_PYTHON_OPEN_TAG;
							break;
						default:
							state = STATE_PYTHON_STRING;
							// A broken closing tag is released to channel 1 with the breaking
							// character, so "</px" yields "</px". The breaking character is not
							// re-examined.
							router.getDataReceivedNotifier().notify("<" + character, 1);
							break;
					}
					// This echo runs for every character after the inner switch, so unfiltered
					// channel 0 receives the closing tag verbatim.
					if(!filterPythonInCmd)
					{
						router.getDataReceivedNotifier().notify(""+character, 0);
					}
					break;
				case STATE_RECEIVED_CLOSE2_PYTHON_OPEN_TAG:
					switch(character) {
					case 'p':
						state = STATE_RECEIVED_CLOSE_P_PYTHON_TAG;
						break;
					default:
						state = STATE_PYTHON_STRING;
						router.getDataReceivedNotifier().notify("</" + character, 1);
						break;
					}
					if(!filterPythonInCmd)
					{
						router.getDataReceivedNotifier().notify(""+character, 0);
					}
					break;
				case STATE_RECEIVED_CLOSE_P_PYTHON_TAG:
					switch (character) {
						case 'y':
							state = STATE_RECEIVED_CLOSE_Y_PYTHON_TAG;
							break;
						default:
							state = STATE_PYTHON_STRING;
							router.getDataReceivedNotifier().notify("</p" + character, 1);
							break;
					}
					if(!filterPythonInCmd)
					{
						router.getDataReceivedNotifier().notify(""+character, 0);
					}
					break;
				case STATE_RECEIVED_CLOSE_Y_PYTHON_TAG:
					switch(character) {
						case 'P':
							state = STATE_RECEIVED_CLOSE_P2_PYTHON_TAG;
							break;
						default:
							state = STATE_PYTHON_STRING;
							router.getDataReceivedNotifier().notify("</py" + character, 1);
							break;
					}
					if(!filterPythonInCmd)
					{
						router.getDataReceivedNotifier().notify(""+character, 0);
					}
					break;
				case STATE_RECEIVED_CLOSE_P2_PYTHON_TAG:
					switch(character) {
						case 'r':
							state = STATE_RECEIVED_CLOSE_R_PYTHON_TAG;
							break;
						default:
							state = STATE_PYTHON_STRING;
							router.getDataReceivedNotifier().notify("</pyP" + character, 1);
							break;
					}
					if(!filterPythonInCmd)
					{
						router.getDataReceivedNotifier().notify(""+character, 0);
					}
					break;
				case STATE_RECEIVED_CLOSE_R_PYTHON_TAG:
					switch(character) {
						case 'i':
							state = STATE_RECEIVED_CLOSE_I_PYTHON_TAG;
							break;
						default:
							state = STATE_PYTHON_STRING;
							router.getDataReceivedNotifier().notify("</pyPr" + character, 1);
							break;
					}
					if(!filterPythonInCmd)
					{
						router.getDataReceivedNotifier().notify(""+character, 0);
					}
					break;
				case STATE_RECEIVED_CLOSE_I_PYTHON_TAG:
					switch(character) {
						case 'n':
							state = STATE_RECEIVED_CLOSE_N_PYTHON_TAG;
							break;
						default:
							state = STATE_PYTHON_STRING;
							router.getDataReceivedNotifier().notify("</pyPri" + character, 1);
							break;
					}
					if(!filterPythonInCmd)
					{
						router.getDataReceivedNotifier().notify(""+character, 0);
					}
					break;
				case STATE_RECEIVED_CLOSE_N_PYTHON_TAG:
					switch(character) {
						case 't':
							state = STATE_RECEIVED_CLOSE_T_PYTHON_TAG;
							break;
						default:
							state = STATE_PYTHON_STRING;
							router.getDataReceivedNotifier().notify("</pyPrin" + character, 1);
							break;
					}
					if(!filterPythonInCmd)
					{
						router.getDataReceivedNotifier().notify(""+character, 0);
					}
					break;
				case STATE_RECEIVED_CLOSE_T_PYTHON_TAG:
					switch(character) {
					// A '>' here ends the block, and nothing of the closing tag reaches channel 1.
					case '>':
						// No more text to process in python tags.
						state = STATE_INITIAL;
						break;
					default:
						state = STATE_PYTHON_STRING;
						router.getDataReceivedNotifier().notify("</pyPrint" + character, 1);
						break;
					}
					if(!filterPythonInCmd)
					{
						router.getDataReceivedNotifier().notify(""+character, 0);
					}
					break;
				case STATE_RECEIVED_OPEN_U_USB_TAG:
					switch(character) {
						case 's':
							state = STATE_RECEIVED_OPEN_S_USB_TAG;
							break;
						default:
							state = STATE_INITIAL;
							router.getDataReceivedNotifier().notify("<u" + character, 0);
							break;
					}
					break;
				case STATE_RECEIVED_OPEN_S_USB_TAG:
					switch(character) {
					case 'b':
						state = STATE_RECEIVED_OPEN_B_USB_TAG;
						break;
					default:
						state = STATE_INITIAL;
						router.getDataReceivedNotifier().notify("<us" + character, 0);
						break;
					}
					break;
				case STATE_RECEIVED_OPEN_B_USB_TAG:
					switch(character) {
					case '>':
						state = STATE_RECEIVED_OPEN_USB_CLOSE_TAG;
						break;
					default:
						state = STATE_INITIAL;
						router.getDataReceivedNotifier().notify("<usb" + character, 0);
						break;
					}
					break;
				// Same as the start of a pyPrint body, but the body goes to channel 2 and the echo
				// to channel 0 depends on filterUsbInCmd.
				case STATE_RECEIVED_OPEN_USB_CLOSE_TAG:
					if(!filterUsbInCmd)
					{
						router.getDataReceivedNotifier().notify("<usb>" + character, 0);
					}
					if(character != '<')
						router.getDataReceivedNotifier().notify(""+character, 2);
					state = (character == '<') ? STATE_RECEIVED_CLOSE_USB_OPEN_TAG : STATE_USB_STRING;
					break;
					
				// Mirrors the pyPrint body handling, using channel 2 instead of 1.
				case STATE_USB_STRING:
					switch(character) {
					case '<':
						state = STATE_RECEIVED_CLOSE_USB_OPEN_TAG;
						if(!filterUsbInCmd)
						{
							router.getDataReceivedNotifier().notify(""+character, 0);
						}
						break;
					default:
						if(!filterUsbInCmd)
						{
							router.getDataReceivedNotifier().notify(""+character, 0);
						}
						router.getDataReceivedNotifier().notify(""+character, 2);
						break;
					}
					break;
					
				case STATE_RECEIVED_CLOSE_USB_OPEN_TAG:
					switch(character) {
						case '/':
							state = STATE_RECEIVED_CLOSE2_USB_OPEN_TAG;
							break;
						default:
							state = STATE_USB_STRING;
							router.getDataReceivedNotifier().notify("<" + character, 2);
							break;
					}
					if(!filterUsbInCmd)
					{
						router.getDataReceivedNotifier().notify(""+character, 0);
					}
					break;
				case STATE_RECEIVED_CLOSE2_USB_OPEN_TAG:
					switch(character) {
					case 'u':
						state = STATE_RECEIVED_CLOSE_U_USB_TAG;
						break;
					default:
						state = STATE_USB_STRING;
						router.getDataReceivedNotifier().notify("</" + character, 2);
						break;
					}
					if(!filterUsbInCmd)
					{
						router.getDataReceivedNotifier().notify(""+character, 0);
					}
					break;
				case STATE_RECEIVED_CLOSE_U_USB_TAG:
					switch (character) {
						case 's':
							state = STATE_RECEIVED_CLOSE_S_USB_TAG;
							break;
						default:
							state = STATE_USB_STRING;
							router.getDataReceivedNotifier().notify("</u" + character, 2);
							break;
					}
					if(!filterUsbInCmd)
					{
						router.getDataReceivedNotifier().notify(""+character, 0);
					}
					break;
				case STATE_RECEIVED_CLOSE_S_USB_TAG:
					switch(character) {
						case 'b':
							state = STATE_RECEIVED_CLOSE_B_USB_TAG;
							break;
						default:
							state = STATE_USB_STRING;
							router.getDataReceivedNotifier().notify("</us" + character, 2);
							break;
					}
					if(!filterUsbInCmd)
					{
						router.getDataReceivedNotifier().notify(""+character, 0);
					}
					break;
				case STATE_RECEIVED_CLOSE_B_USB_TAG:
					switch(character) {
						// Ends the USB block. The closing tag reaches only channel 0, and only
						// when unfiltered.
						case '>':
							state = STATE_INITIAL;
							break;
						default:
							state = STATE_USB_STRING;
							router.getDataReceivedNotifier().notify("</usb" + character, 2);
							break;
					}
					if(!filterUsbInCmd)
					{
						router.getDataReceivedNotifier().notify(""+character, 0);
					}
					break;
				// Any state not listed drops the current character and restarts matching from the
				// initial state.
				default:
					state = STATE_INITIAL;
					break;
			}
		}
	}
}
