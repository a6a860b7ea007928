/*
 * Keeps one X3DataRouter per serial port, keyed by port label. A router is created only for ports
 * the system currently lists, and it is replaced when the requested settings differ. getX3Router
 * is the entry point: it lazily calls initRouter, which rescans ports through
 * initializeCOMPortList before building a router. The connections map keeps the last settings used
 * for each port, and getRouterIfExists reads the cache without creating anything.
 */
package com.pelviza.workbench.x3.core;

import com.pelviza.serial.ports.SerialConnectionParams;
import com.pelviza.serial.ports.utils.COMPortUtils;
import com.pelviza.workbench.x3.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class X3RouterManager {

    /**
     * Sorted snapshot of port labels from the last scan; null until the first scan.
     */
    private List<String> comPorts;
    private HashMap<String, X3DataRouter> routers;
    private HashMap<String, SerialConnectionParams> connections;
	
	private void initializeCOMPortList() {
		Logger.log("**** initializeCOMPortList ()");
		String []ports = COMPortUtils.getPorts();
		// A null scan result disconnects every cached router and empties all three collections, so
		// later lookups find nothing.
		if (ports == null) {
			if (comPorts != null) comPorts.clear();
			if (routers != null) {
				for (X3DataRouter cached : routers.values())
					cached.disconnect();
				routers.clear();
			}
			if (connections != null) connections.clear();
			return;
		}

		if (comPorts == null)
			comPorts = new ArrayList<>(ports.length);
		else comPorts.clear();
		for(int i = 0; i < ports.length; i++) {
			comPorts.add(ports[i]);
		}
		Collections.sort(comPorts);
	}

	private void initRouter(String port, int baudrate, int dataBits, int stopBits, int parity) {
		Logger.log("**** initRouter (port: " + port + ", baudrate: " + baudrate + ", dataBits: " + dataBits
				+ ", stopBits: " + stopBits + ", parity: " + parity + ")");
		// Rescans on every call, so a port removed since the last scan gets no router.
		initializeCOMPortList();
		if (comPorts == null || comPorts.size() == 0)
			return;
		if (!comPorts.contains(port))
			return;
		X3DataRouter router = new X3DataRouter(port, baudrate, dataBits, stopBits, parity);
		if (routers == null)
			routers = new HashMap<String, X3DataRouter>();
		routers.put(port, router);

		// Put the connection params into the HashMap
		SerialConnectionParams connectionParams = null;
		if (connections == null)
			connections = new HashMap<>();
		// An existing settings object for the port is updated in place rather than replaced.
		if (connections.containsKey(port)) {
			connectionParams = connections.get(port);
			if (connectionParams == null)
				connectionParams = new SerialConnectionParams(baudrate, dataBits, stopBits, parity);
			else
				connectionParams.setParams(baudrate, dataBits, stopBits, parity);
		} else
			connectionParams = new SerialConnectionParams(baudrate, dataBits, stopBits, parity);
		connections.put(port, connectionParams);
	}
	
	public List<String> getCOMPorts() {
		// Can still return null when the scan reports no ports and the list was never created.
		if (comPorts == null || comPorts.size() == 0)
			initializeCOMPortList();
		return comPorts;
	}

	public X3DataRouter getX3Router(String port, SerialConnectionParams params) {
		Logger.log("**** getX3Router (port: " + port + ", params: " + params + ")");
		if (params == null)
			params = COMPortUtils.USB_SERIAL_PARAMS;
		// Only ports in the USB or UART lists are served; any other label returns null without
		// touching the cache.
		ArrayList<String> portList = COMPortUtils.getUSBPortsList();
		if (portList.contains(port))
			return getX3Router(port, params.baudrate, params.dataBits, params.stopBits, params.parity);
		portList = COMPortUtils.getUARTPortsList();
		if (portList.contains(port))
			return getX3Router(port, params.baudrate, params.dataBits, params.stopBits, params.parity);
		return null;
	}

	public X3DataRouter getX3Router(String port, int baudrate, int dataBits, int stopBits, int parity) {
		Logger.log("**** getX3Router (port: " + port + ", baudrate: " + baudrate + ", dataBits: " + dataBits
				+ ", stopBits: " + stopBits + ", parity: " + parity + ")");
		X3DataRouter router = null;
		if (routers == null || routers.size() == 0 || !routers.containsKey(port))
			initRouter(port, baudrate, dataBits, stopBits, parity);

		if (routers == null || routers.size() == 0)
			return null;
		
		router = routers.get(port);
		// The port is not available, so no router could be created for it
		if (router == null)
			return null;
		// Settings are compared as text: baudrate 115200, 8 data bits, 1 stop bit and parity 0
		// must equal "115200,8,1,0". Any mismatch disconnects the cached router and builds a new
		// one.
		if (!router.getConfiguration().equals("" + baudrate + "," + dataBits + "," + stopBits + "," + parity)) {
			// if the config doesn't match, replace the router
			router.disconnect();
			routers.remove(port);
			initRouter(port, baudrate, dataBits, stopBits, parity);
			// May be null if the port vanished during the rescan in initRouter.
			router = routers.get(port);
		}
		return router;
	}
	
	/**
	 * Returns only an already cached router and never creates one, unlike getX3Router.
	 */
	public X3DataRouter getRouterIfExists(String comPort) {
		if (routers == null || !routers.containsKey(comPort))
			return null;
		return routers.get(comPort);
	}
}
