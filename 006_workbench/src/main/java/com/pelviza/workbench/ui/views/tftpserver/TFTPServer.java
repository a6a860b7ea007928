package com.pelviza.workbench.ui.views.tftpserver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;

///////////////////////////////////////////////////////////////////
//Logic for TFTPServer with testing from a command line interface//
// (Starts a server on port 69 of the localhost)                 //
///////////////////////////////////////////////////////////////////

public class TFTPServer extends DatagramSocket implements Runnable {
	/**
	 * Directory whose direct children are served. It is set by startServer before the receive
	 * thread starts.
	 */
	private File dir;

	private static final int TIMEOUT = 1000;

	private boolean running;

	private IMessageLog messageLog;

	/**
	 * <pre>
	 * 	 ***Important for containing file data***
	 * 
	 * Whenever a Map uses the key of String type, the key is ALWAYS the IP
	 * and port concatenated without a separator (ex. 123.4.5.634924). To get any of the
	 * IP, port, or hash key:
	 * 
	 * DatagramPacket packet = new DatagramPacket(...,...);
	 * 
	 * get IP: 		packet.getAddress()
	 * get port: 	packet.getPort()
	 * get hashKey: packet.getAddress().getHostAddress() + packet.getPort()
	 * </pre>
	 */
	// Multiple files can be read from at once so need to store the files and
	// RandomAccessFile so you can pick up where you left off in a file
	private HashMap<String, File> fileStore = new HashMap<String, File>();

	private HashMap<String, RandomAccessFile> fileInput = new HashMap<String, RandomAccessFile>();

	// Keeps track of the block of data the file you are reading from is
	// currently on for convenience
	private HashMap<String, Integer> block = new HashMap<String, Integer>();

	// The timeout needs to be by transfer stored and canceled once the packet
	// was received
	private HashMap<String, Timeout> timeout = new HashMap<String, Timeout>();

	/**
	 * Private so that instances come only from startServer, which fills dir and messageLog. The
	 * 1000 ms socket timeout makes receive return regularly so the loop can recheck running.
	 */
	private TFTPServer(int port) throws SocketException {
		super(port);
		super.setSoTimeout(TIMEOUT);
	}

	/**
	 * running is cleared before the socket closes so the loop exits instead of retrying.
	 * messageLog must be set, so close() needs an instance from startServer.
	 */
	public void stop() {
		setRunning(false);
		super.close();
		messageLog.log("TFTP server stopped");
	}

	@Override
	public void close() {
		stop();
	}

	/**
	 * Aborts the transfer with the client identified by the ip and port tuple.
	 * 
	 * @param ip
	 * @param port
	 */
	public void abortTransfer(InetAddress ip, int port) {
		closeInput(fileInput.remove(ip.getHostAddress() + port));
		block.remove(ip.getHostAddress() + port);
		timeout.remove(ip.getHostAddress() + port);
	}

	/**
	 * Releases all state kept for the transfer identified by the given key.
	 */
	private void endTransfer(String key) {
		closeInput(fileInput.remove(key));
		fileStore.remove(key);
		block.remove(key);
		timeout.remove(key);
	}

	/**
	 * Accepts null because Map.remove and Map.put return null when the key had no stream.
	 */
	private void closeInput(RandomAccessFile input) {
		if (input == null)
			return;
		try {
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Primary method for starting up the server. Creates the TFTP server on the
	 * given port and starts a new Thread for the server
	 * 
	 * @throws SocketException
	 */
	public static TFTPServer startServer(int port, File dir, IMessageLog messageLog) throws SocketException {
		// The fields are assigned before Thread.start, so the receive thread sees them.
		TFTPServer server = new TFTPServer(port);
		server.dir = dir;
		server.messageLog = messageLog;
		server.running = true;
		new Thread(server).start();
		return server;
	}

	/**
	 * Listens for connections and performs the type of request that the server
	 * receives. Determined from the data received from the client.
	 */
	@Override
	public void run() {
		messageLog.log("TFTP server started on localhost");
		// 516 bytes is a 4 byte TFTP header plus a 512 byte data block. The one packet and buffer
		// are reused for every receive.
		DatagramPacket packet = new DatagramPacket(new byte[516], 516);
		while (running) {
			try {
				receive(packet);
				if (running == false)
					break;
				InetAddress fromIP = packet.getAddress();
				int fromPort = packet.getPort();
				byte[] data = packet.getData();
				// The low byte of the opcode selects the request: 1 read request, 3 data, 4
				// acknowledgement.
				switch (data[1]) {
				case 1:
					try {
						readRequest(data, fromIP, fromPort);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 3:
					sendNext(fromIP, fromPort, ((data[2] & 0xFF) << 8) | (data[3] & 0xFF));
					break;
				case 4:
					int byte1 = data[2];
					int byte2 = data[3];
					// Java bytes are signed, so 256 is added to make each value 0..255, e.g. 0x01,
					// 0xFF gives block 511.
					if (byte1 < 0)
						byte1 += 256;
					if (byte2 < 0)
						byte2 += 256;
					sendNext(fromIP, fromPort, (byte1 << 8) | byte2);
					break;
				}
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				// The socket times out every second; this is expected so it is ignored silently
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		for (Timeout t : timeout.values())
			t.stop();
		for (RandomAccessFile input : fileInput.values())
			closeInput(input);
		timeout.clear();
		fileInput.clear();
		fileStore.clear();
		block.clear();
	}

	/**
	 * Sends the next data block of a read request.
	 */
	private void sendNext(InetAddress fromIP, int fromPort, int blockNum) {

		// Cancels timeout of DatagramPacket that client has responded to
		try {
			// Any reply from this client stops its pending timer before the next block is
			// prepared.
			if (timeout.containsKey(fromIP.getHostAddress() + fromPort)) {
				timeout.get(fromIP.getHostAddress() + fromPort).stop();
				timeout.remove(fromIP.getHostAddress() + fromPort);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Ignores packets that do not belong to a transfer in progress
		if (!fileInput.containsKey(fromIP.getHostAddress() + fromPort)
				|| !fileStore.containsKey(fromIP.getHostAddress() + fromPort))
			return;

		// Block numbers on the wire are 16 bits; map the received one onto the full count
		Integer lastSent = block.get(fromIP.getHostAddress() + fromPort);
		if (lastSent != null)
			blockNum = lastSent - ((lastSent - blockNum) & 0xFFFF);

		// Reads in file data into byte array
		int readSize = 512;
		byte[] dataBlock = new byte[readSize];
		int dataLen = -1;
		try {
			// An ACK for block n asks for the bytes from n * 512, e.g. ACK 3 reads from offset
			// 1536 and answers with DATA block 4.
			fileInput.get(fromIP.getHostAddress() + fromPort).seek(blockNum * 512);
			dataLen = fileInput.get(fromIP.getHostAddress() + fromPort).read(dataBlock);
		} catch (IOException e) {
			e.printStackTrace();
			messageLog.log("Read failed: " + fileStore.get(fromIP.getHostAddress() + fromPort).getName());
			endTransfer(fromIP.getHostAddress() + fromPort);
			return;
		}

		// When the server reads in no bytes from the file, it means the file is
		// of size(integer multiple of block size).
		// So create a new packet to send and it needs at least a 4 length
		// buffer to fit the headers.
		if (dataLen == -1)
			dataLen = 0;
		byte[] data = new byte[4 + dataLen];

		// Second byte of the data buffer needs to be a 3 for a DATA type
		data[1] = (byte) 3;

		// Bytes 3 and 4 need to carry the current block
		if (block.get(fromIP.getHostAddress() + fromPort) == null)
			block.put(fromIP.getHostAddress() + fromPort, 0);

		int blockIncrement = block.get(fromIP.getHostAddress() + fromPort);

		File transmittingFile = fileStore.get(fromIP.getHostAddress() + fromPort);
		// This determines if there are no more blocks to get
		double numBlocks = transmittingFile.length() / (double) 512;
		if (blockNum + 1 > numBlocks + 1) {
			endTransfer(fromIP.getHostAddress() + fromPort);
			return;
		}

		// Prints an alert if the entire file has been sent
		if (blockIncrement >= (int) numBlocks) {
			messageLog.log("Send complete: " + transmittingFile.getName());
		}

		// The full count is kept; only its low 16 bits go on the wire
		int blockToAdd = blockNum + 1;
		block.remove(fromIP.getHostAddress() + fromPort);
		block.put(fromIP.getHostAddress() + fromPort, blockToAdd);

		// The block number goes out big-endian, e.g. block 300 becomes 0x01, 0x2C.
		data[2] = (byte) (blockToAdd >> 8);

		data[3] = (byte) (blockToAdd & 0xFF);

		// Fills the remaining elements of the data block with the block of file
		// data accessed above
		System.arraycopy(dataBlock, 0, data, 4, dataLen);

		// Prepares a packet to send and the timeout task to run after
		// (TIMEOUT)ms for the packet sent
		DatagramPacket toSend = new DatagramPacket(data, data.length, fromIP, fromPort);
		// The packet is handed to Timeout rather than sent here. It is kept under the client key
		// so the next reply from that client can stop it.
		Timeout currentTimeout = new Timeout(this, TIMEOUT, fromIP, fromPort, toSend);

		new Thread(currentTimeout).start();
		timeout.put(fromIP.getHostAddress() + fromPort, currentTimeout);
	}

	/**
	 * The request is read as: 2 opcode bytes, a zero-terminated filename, then a zero-terminated
	 * mode. An empty or unterminated filename is rejected.
	 */
	private void readRequest(byte[] data, InetAddress fromIP, int fromPort) {
		// Gets the filename from the data[] read from DatagramPacket packet
		int index = 2;
		while (index < data.length) {
			if (data[index] == (byte) 0)
				break;
			index++;
		}
		if (index == data.length || index == 2) {
			messageLog.log("Invalid filename requested in read");
			return;
		}
		byte[] filenameArr = new byte[index - 2];
		System.arraycopy(data, 2, filenameArr, 0, index - 2);
		String filename;
		try {
			filename = new String(filenameArr, "ASCII");
		} catch (UnsupportedEncodingException e) {
			messageLog.log("Unsupported encoding exception for file: " + filenameArr);
			return;
		}

		// Finds the file based on the filename in the current directory and
		// stops looking when it is found (should only be one of it anyway)
		File file = null;
		// Only direct entries of dir match, compared by exact name, so a requested name containing
		// a path separator finds nothing. If dir is not a readable directory, listFiles returns
		// null and the loop throws, which the caller catches.
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().equals(filename)) {
				file = files[i];
				break;
			}
		}
		if (file == null) {
			messageLog.log(filename + " not found");
			return;
		}
		// Determines mode of transfer; the transfer stops if no mode is given
		int saveIndex = index;
		index++;
		while (index < data.length) {
			if (data[index] == (byte) 0)
				break;
			index++;
		}
		if (!(index < data.length) || index == saveIndex) {
			messageLog.log("Invalid transfer mode requested in read.");
			return;
		}
		byte[] modeArr = new byte[index - saveIndex];
		System.arraycopy(data, saveIndex + 1, modeArr, 0, index - (saveIndex + 1));
		String mode;
		try {
			mode = new String(modeArr, "ASCII");
		} catch (UnsupportedEncodingException e) {
			messageLog.log("Unsupported encoding exception for mode: " + modeArr);
			return;
		}
		// Starts up a RandomAccessFile for reading the file data one at a time
		// easily
		try {
			// A repeated request from the same address and port closes the earlier stream and
			// restarts from block 1.
			closeInput(fileInput.put(fromIP.getHostAddress() + fromPort, new RandomAccessFile(file, "r")));
		} catch (FileNotFoundException e) {
			messageLog.log("File not found: " + file);
			return;
		}
		fileStore.put(fromIP.getHostAddress() + fromPort, file);
		block.remove(fromIP.getHostAddress() + fromPort);

		messageLog.log("Sending file: " + filename);
		// Block 0 means reading from offset 0, which goes out as DATA block 1.
		sendNext(fromIP, fromPort, 0);
	}

	/////////////////////////////////////////
	// Getters and setters for internal data
	/////////////////////////////////////////

	public HashMap<String, Integer> getBlock() {
		return block;
	}

	public void setBlock(HashMap<String, Integer> block) {
		this.block = block;
	}

	public HashMap<String, RandomAccessFile> getFileInput() {
		return fileInput;
	}

	public void setFileInput(HashMap<String, RandomAccessFile> fileInput) {
		this.fileInput = fileInput;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public HashMap<String, Timeout> getTimeout() {
		return timeout;
	}

	public void setTimeout(HashMap<String, Timeout> timeout) {
		this.timeout = timeout;
	}

	public File getDir() {
		return dir;
	}

	public void setDir(File dir) {
		this.dir = dir;
	}

	///////////////////////////
	// Standalone main method //
	///////////////////////////

	public static void main(String[] args) throws SocketException, FileNotFoundException {
		// The receive thread is not a daemon, so the process keeps serving until it is killed.
		startServer(69, new File("c:\\"), new IMessageLog() {
			Object lastMessage = null;
			@Override
			public void log(Object message) {
				System.out.println(message);
				lastMessage = message;
			}

			@Override
			public void refresh() {
				if (lastMessage != null)
					System.out.println(lastMessage);
			}
		});
	}
}
