package com.pelviza.workbench.ui.views.tftpserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * Sends one packet of a transfer and sends it again every timeout until it is stopped (the client
 * answered). After {@link #RETRIES} sends without answer the transfer is aborted.
 */
public class Timeout implements Runnable {
	/** Number of sends before the transfer is given up. */
	private static final int RETRIES = 5;

	private final TFTPServer server;
	private final int timeout;
	private final InetAddress ip;
	private final int port;
	private final DatagramPacket packet;

	private volatile boolean stopped = false;

	/**
	 * Class constructor.
	 * 
	 * @param server
	 *            The server that sends the packet.
	 * @param timeout
	 *            Milliseconds to wait for an answer before sending again.
	 * @param ip
	 *            Address of the client.
	 * @param port
	 *            Port of the client.
	 * @param packet
	 *            The packet to send.
	 */
	public Timeout(TFTPServer server, int timeout, InetAddress ip, int port, DatagramPacket packet) {
		this.server = server;
		this.timeout = timeout;
		this.ip = ip;
		this.port = port;
		this.packet = packet;
	}

	/**
	 * Stops sending: the client has answered.
	 */
	public synchronized void stop() {
		stopped = true;
		notifyAll();
	}

	@Override
	public synchronized void run() {
		try {
			for (int i = 0; i < RETRIES && !stopped && !server.isClosed(); i++) {
				server.send(packet);
				wait(timeout);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (!stopped)
			server.abortTransfer(ip, port);
	}
}
