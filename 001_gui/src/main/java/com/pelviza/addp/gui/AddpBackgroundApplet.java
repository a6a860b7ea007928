/*
 * Runs device discovery and management-server setup for a web page over ADDP, sending results back
 * to the page as JavaScript calls on its window. The page calls qAddpDiscover and qMgmtConfig,
 * which only queue an event. One background thread takes the events in order, so a discovery and a
 * configuration never run at the same time. Discovery opens a UDP socket on each non-loopback IPv4
 * address and multicasts a request. Listener threads pass raw replies through a shared queue, and
 * the parsed replies are stored in the static devices list. Configuration finds its device in that
 * list by MAC, so a discovery must finish first.
 */
package com.pelviza.addp.gui;

import com.pelviza.addp.client.AddpException;
import com.pelviza.addp.devices.Device;
import com.pelviza.addp.devices.IpAddress;
import com.pelviza.addp.devices.MagicCookie;
import com.pelviza.addp.net.AddpClient;
import com.pelviza.addp.net.message.AddpMessage;
import com.pelviza.addp.net.message.AddpMessageData;
import com.pelviza.addp.net.message.DataType;
import com.pelviza.addp.net.message.MalformedAddpMessage;
import com.pelviza.addp.net.message.MessageType;
import com.pelviza.rci.RciHandler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JApplet;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class AddpBackgroundApplet extends JApplet {

	private static final long serialVersionUID = 7781077501782960507L;

	public static final String MULTICAST_ADDRESS = "224.0.5.128";

	private enum JS_EVENT{
		DISCOVER,
		CWM
	};
	
	/**
	 * Every ADDP request is sent once with each of these two cookies, so devices that answer to
	 * either one receive it.
	 */
	private final static MagicCookie[] cookies = { MagicCookie.DIGI, MagicCookie.NETSILICON };
	/**
	 * Chosen once when the class loads: the int cast gives 0 to 49999, so the port lies between
	 * 3000 and 52999. Every socket binds this port on its own local address, and the sockets are
	 * closed after use, so the port is free again for the next operation.
	 */
	public final static int OUTPORT = (int) (Math.random()*50000)+3000;
    /**
     * Listener threads put replies here and block while it holds 200 entries. Each discovery
     * replaces the queue, and listeners read this field at each put, so stale packets from an
     * earlier run are dropped.
     */
    protected BlockingQueue<byte[]> incomming = new ArrayBlockingQueue<byte[]>(200);

	public static final int PORT = 2362;
	static final int INTER_PACKET_TIMEOUT = 3; // seconds of time to wait after last received packet before
	// concluding the device discovery is complete.
	static final int POLL_WAIT = 1000; // millisecond wait time to check for more packets
	static long last = System.currentTimeMillis();
	/**
	 * Stays null until the first discovery. It is replaced by a new list on each discovery, and
	 * setCWM searches it.
	 */
	static List<Device> devices;
	/**
	 * All-ones hardware address, placed in the MAC field of the discovery request.
	 */
	static byte[] BROADCAST = {(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff};
	/**
	 * Set in init. Every status message and discovery result reaches the page through this object.
	 */
	private JSObject win;

	final private BlockingQueue<JavaScriptEvent> _queue = new LinkedBlockingQueue<JavaScriptEvent>();
	final private JavaScriptEventThread _eventThread = new JavaScriptEventThread();
	
	@Override
	public void init() {
		// The thread is started before the page is scripted, so events the page queues right away
		// are still taken off the queue.
		_eventThread.start();
		
        try { 
            // create a JSObject
            win = JSObject.getWindow(this);
            String out;
            // Asks the page to start discovery after 500 ms instead of calling it here, so init
            // returns first.
            out = "setTimeout('addDevicesDlg.discoverDevices();',500);";
            win.eval(out);
        } 
        catch(JSException jse) { 
            // something went wrong
        	try {
        		// If the JavaScript error wraps a Java exception, that exception's trace is
        		// printed. Otherwise the JSException's own trace is printed.
        		Exception e = (Exception)jse.getWrappedException();
        		if (e != null) {
        			e.printStackTrace();
        		} else {
        			jse.printStackTrace();
        		}
        	} catch (Exception ex) {
        		ex.printStackTrace();
        	}
        }
	}
	
	private class JavaScriptEvent {
		JS_EVENT type;
		Object[] parameters;
		
		public JavaScriptEvent(JS_EVENT type, Object[] parameters) {
			this.type = type;
			this.parameters = parameters;
		}
	}
	
	private class JavaScriptEventThread extends Thread {
		public void run() {
			while (true) {
				JavaScriptEvent e = null;
				try {
					// Blocks until the page queues something. An interrupt just resumes waiting,
					// so this thread never stops by itself.
					e = AddpBackgroundApplet.this._queue.take();
				} catch (InterruptedException e1) {
					continue;
				}
				if (e.type == JS_EVENT.DISCOVER) {
    				try {
    					if (e.parameters.length == 1 && e.parameters[0] instanceof String) {
    						try {
								addpStartDiscover((String)e.parameters[0]);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
    						
    						// Reports the device count even if discovery failed part way, because
    						// addpStartDiscover logs its own errors. If devices is still null, the
    						// outer catch logs the failure and the page gets no completion call.
    						System.out.println(devices.size() + " devices found.");

    						String out = "addDevicesDlg.discoverComplete(" + devices.size() + ");";

                            win.eval(out);
    					}
    				 } catch (Exception e2) {
    					 e2.printStackTrace();
    				 }
				}
				else if (e.type == JS_EVENT.CWM) {
    				try {
    					// Only the first parameter's type is checked. The other three are cast,
    					// and a bad cast is caught and logged below.
    					if (e.parameters.length == 4 && e.parameters[0] instanceof String) {
    						System.out.println("Configure device iDigi Connectivity Server...");
    						setCWM((String)e.parameters[0], (String)e.parameters[1], (String)e.parameters[2], (String)e.parameters[3]);
    					}
    				 } catch (Exception e2) {
    					 e2.printStackTrace();
    				 }
				}
			}
		}
	}
	
	/**
	 * put on an unbounded queue does not block, so the event is dropped only if the caller is
	 * interrupted.
	 */
	private void queueEvent(JavaScriptEvent event) {
		try {
			_queue.put(event);
		} catch (InterruptedException e) {
			System.out.println("Queue event failed: "+event.type.toString());
		}
	}
	
	public void qMgmtConfig(String mac, String user, String password, String cwm) {
		this.queueEvent(new JavaScriptEvent(JS_EVENT.CWM, new String[] { mac, user, password, cwm }));
	}
	
    private void setCWM(String mac, String user, String password, String cwm) {
    	cwm = cwm.trim();
    	String server = "en://" + cwm;
    	
        try {
        	Device current = null;
        	for (Device d : devices) {
        		// MACs are compared without colons. The loop does not stop at a match, so the last
        		// matching device wins. If no discovery has run yet, devices is null; the
        		// exception is caught at the end and the page is told the configuration failed.
        		String sentMac = mac.replace(":", "");
        		String devMac = d.getMacAddress().toString().replace(":","");
        		if (sentMac.equals(devMac)) {
        			current = d;
        		}
        	}
        	if (current == null) {
        		throw new Exception("Device not found");
        	}

        	// 1. ADDP commands to set CWM config
    		AddpMessage request = new AddpMessage();
    		request.setType(MessageType.EDP);
    		AddpMessageData data = new AddpMessageData(MessageType.EDP);

    		data.setData(DataType.EDP_ENABLED, new byte[] { (byte)0x01 });
    		// The URL length and the password length each take a single byte in the message.
    		data.setData(DataType.EDP_URL_LEN, new byte[] {(byte)server.length()});
    		data.setData(DataType.EDP_URL, server.getBytes());
    		data.setData(DataType.MACADDRESS, current.getMacAddress().getHwaddress());
    		data.setData(DataType.PASSWORDLEN, new byte[] { (byte)password.length() });
    		data.setData(DataType.PASSWORD, password.getBytes());
    		request.setData(data);

    		InetAddress multicastAddr = AddpClient.getGroup();

    		// skip loopback and IPv6 addresses
    		for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
    			NetworkInterface current2 = interfaces.nextElement();
    			for (Enumeration<InetAddress> addrs = current2.getInetAddresses(); addrs.hasMoreElements();) {
    				InetAddress addr = addrs.nextElement();
    				if (addr.isLoopbackAddress() || addr instanceof Inet6Address) {
    					continue;
    				}

    				// Binding to each address sends the multicast out through each interface. The
    				// try/finally releases OUTPORT before the next address binds it.
    				DatagramSocket socket = new DatagramSocket(OUTPORT, addr);
    				try {

    				for (MagicCookie cookie : cookies) {
    					request.setMCookie(cookie);

    					byte[] toSend = request.toByteArray();

    					DatagramPacket requestPacket = new DatagramPacket(toSend, toSend.length, multicastAddr, AddpClient.getPort());
    					socket.send(requestPacket);
    				}
    				} finally {
    					socket.close();
    				}
    			}
    		}

    		// 2. RCI request to set CWM config
            StringBuilder sb = new StringBuilder();
            sb.append("<rci_request version=\"1.1\"><set_setting><mgmtconnection index=\"1\">");
            sb.append("<connectionEnabled>on</connectionEnabled>");
            sb.append("<lastKnownAddressUpdateEnabled>on</lastKnownAddressUpdateEnabled>");
            sb.append("<clientConnectionReconnectTimeout>10</clientConnectionReconnectTimeout>");
            sb.append("<serverArray index=\"1\"><serverAddress>").append(escapeXml(server)).append("</serverAddress>");
            sb.append("<securitySettingsIndex>0</securitySettingsIndex></serverArray>");
            sb.append("</mgmtconnection></set_setting>");
            sb.append("<reboot/>");
            sb.append("</rci_request>");

        	// An empty string means success. Any text in the response, or any exception message,
        	// counts as failure. An exception with no message gives "null", which is four
        	// characters long, so it also counts as failure.
        	String response = "";
			try {
				response = RciHandler.rciRequest(new IpAddress(current.getIpAddress().toString()), user, password.getBytes(), sb.toString());
			} catch (Exception e) {
				// a failed call is a failure too
				response = String.valueOf(e.getMessage());
			}

			String out = "devicesTabMediator.cfgOkMessage();";
			if (response.length() > 0) {
				out = "devicesTabMediator.cfgFailMessage();";
				System.out.println("Configuration failed.");
			} else {
				System.out.println("Configuration complete.");
			}

			// 3. reboot the device using ADDP
    		request.setType(MessageType.REBOOT);
    		data = new AddpMessageData(MessageType.REBOOT);
    		try {
    			data.setData(DataType.MACADDRESS, current.getMacAddress().getHwaddress());
    			data.setData(DataType.PASSWORDLEN, new byte[] { (byte)password.length() });
    			data.setData(DataType.PASSWORD, password.getBytes());
    		} catch (MalformedAddpMessage e) {
    			e.printStackTrace();
    			throw new AddpException("Unable to create AddpMessageData");
    		}
    		request.setData(data);

    		// skip loopback and IPv6 addresses
    		for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
    			NetworkInterface current2 = interfaces.nextElement();
    			for (Enumeration<InetAddress> addrs = current2.getInetAddresses(); addrs.hasMoreElements();) {
    				InetAddress addr = addrs.nextElement();
    				if (addr.isLoopbackAddress() || addr instanceof Inet6Address) {
    					continue;
    				}

    				DatagramSocket socket = new DatagramSocket(OUTPORT, addr);
    				try {

    				for (MagicCookie cookie : cookies) {
    					request.setMCookie(cookie);

    					byte[] toSend = request.toByteArray();

    					DatagramPacket requestPacket = new DatagramPacket(toSend, toSend.length, multicastAddr, AddpClient.getPort());
    					socket.send(requestPacket);
    				}
    				} finally {
    					socket.close();
    				}
    			}
    		}

			// The page hears the RCI outcome only after the reboot has been multicast. An
			// exception at any earlier step skips this and sends the fail message instead.
			win.eval(out);
        } catch (Exception exx) {
            exx.printStackTrace();
            win.eval("devicesTabMediator.cfgFailMessage();");
        }
    }
    
    private void addpStartDiscover(String onDiscover) throws Exception {
		HashMap<InetAddress, DatagramSocket> sockets = new HashMap<InetAddress, DatagramSocket>();
		
		try {
			// last is set here but is not read in this class.
			last = System.currentTimeMillis();
			AddpMessage request = new AddpMessage();
			request.setType(MessageType.CONF);
			AddpMessageData data = new AddpMessageData(MessageType.CONF);

			data.setData(DataType.MACADDRESS, BROADCAST);
			request.setData(data);

			devices = new LinkedList<Device>();
			// A fresh queue is made before any listener starts, so packets left from an earlier
			// run cannot be counted.
			incomming = new ArrayBlockingQueue<byte[]>(200);

			// create listeners
			for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
				NetworkInterface current = interfaces.nextElement();

				// skip loopback and IPv6 addresses
				for (Enumeration<InetAddress> addrs = current.getInetAddresses(); addrs.hasMoreElements();) {
					InetAddress addr = addrs.nextElement();
					if (addr.isLoopbackAddress() || addr instanceof Inet6Address) {
						continue;
					}

					DatagramSocket socket = new DatagramSocket(OUTPORT, addr);
					sockets.put(addr, socket);
					// Each listener ends when its socket is closed in the finally below, because
					// the blocked receive then throws.
					new Thread(new SocketListener(socket)).start();
				}
			}

			InetAddress multicastAddr = AddpClient.getGroup();

			for (DatagramSocket socket : sockets.values()) {
				for (MagicCookie cookie : cookies) {
					request.setMCookie(cookie);

					byte[] toSend = request.toByteArray();

					DatagramPacket requestPacket = new DatagramPacket(toSend, toSend.length, multicastAddr, AddpClient.getPort());
					socket.send(requestPacket);
				}
			}
			// collect replies until none arrives for INTER_PACKET_TIMEOUT seconds
			byte[] reply;
			// Ends once three seconds pass with no reply. For example, if replies arrive at 0.5 s
			// and 1.2 s, the loop ends at about 4.2 s. A reply that fails to parse is logged and
			// skipped.
			while ((reply = incomming.poll(INTER_PACKET_TIMEOUT, TimeUnit.SECONDS)) != null) {
				try {
					AddpMessage msg = AddpMessage.parseRawAddpMessage(reply);
					devices.add(msg.getDevice());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
            for (Device dev : devices) {
                // Each field is escaped because it is placed inside single quotes in code the page
                // runs.
                String out = onDiscover + ".newItem({ deviceType:'" + escapeJs(dev.getDeviceType()) + "'" + ",devConnectwareId: '"
                        + escapeJs(dev.getDeviceId()) + "'" + ",ipAddress: '" + escapeJs(dev.getIpAddress()) + "'" + ",macAddress: '"
                        + escapeJs(dev.getMacAddress()) + "'});";
                
                win.eval(out);
            }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing every socket stops its listener thread and frees OUTPORT for the next
			// operation.
			for (DatagramSocket socket : sockets.values()) {
				try {
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

    public void qAddpDiscover(String onDiscover) {
    	this.queueEvent(new JavaScriptEvent(JS_EVENT.DISCOVER, new String[] {onDiscover}));
    }

    // makes a value safe inside a single-quoted JavaScript string literal
    private static String escapeJs(Object value) {
    	String s = String.valueOf(value);
    	// The backslash is replaced first, so the backslashes added by the later replacements are
    	// not doubled. For example, a'b becomes a\'b.
    	return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    // makes a value safe as XML element text
    private static String escapeXml(String value) {
    	// The ampersand is replaced first, so the entities added afterwards are not escaped again.
    	// Quotes are left as they are, since the value is only used as element text.
    	return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
    
	private class SocketListener implements Runnable {
		DatagramSocket socket;
		public SocketListener(DatagramSocket socket) {
			this.socket = socket;
		}
		public void run() {
			// The 7 KB buffer is reused for every receive, so each datagram is copied out at its
			// received length before it is queued.
			byte[] buffer = new byte[7 * 1024];
			DatagramPacket currentPacket = new DatagramPacket(buffer, buffer.length);
			while (true) {
				try {
					this.socket.receive(currentPacket);

					// Empty datagrams carry no message and are not queued.
					if (currentPacket.getLength() == 0) {
						continue;
					}

					byte[] packet = new byte[currentPacket.getLength()];
					System.arraycopy(buffer, 0, packet, 0, packet.length);

					incomming.put(packet);
				} catch (Exception e) {
					// Any failure ends the thread. This includes the socket being closed and the
					// thread being interrupted while waiting on a full queue.
					break;
				}
			}
		}
	}
}
