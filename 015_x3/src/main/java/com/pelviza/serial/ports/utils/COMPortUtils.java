package com.pelviza.serial.ports.utils;

import com.pelviza.serial.ports.SerialConnectionParams;
import com.pelviza.workbench.x3.X3Plugin;
import com.pelviza.workbench.x3.core.X3DataRouter;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

/**
 * Lists the serial ports of this machine (as gnu.io finds them) and the settings to open them
 * with.
 */
public class COMPortUtils {

	/**
	 * The system property that names, separated by the path separator, the ports gnu.io accepts
	 * besides those it finds itself.
	 */
	private static final String SERIAL_PORTS_PROPERTY = "gnu.io.rxtx.SerialPorts";

	/** Settings of a device on a USB serial port: 115200 baud, 8 data bits, 1 stop bit, no parity. */
	public static final SerialConnectionParams USB_SERIAL_PARAMS = new SerialConnectionParams(115200,
			SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

	private static final int[] DEFAULT_BAUDRATES = {115200, 57600, 38400, 19200, 9600};

	/**
	 * Returns the names of the serial ports gnu.io finds.
	 * 
	 * @return The port names, or {@code null} if the serial library cannot be used.
	 */
	public static String[] getPorts() {
		try {
			ArrayList<String> ports = new ArrayList<String>();
			Enumeration<?> identifiers = CommPortIdentifier.getPortIdentifiers();
			while (identifiers.hasMoreElements()) {
				CommPortIdentifier identifier = (CommPortIdentifier) identifiers.nextElement();
				if (identifier.getPortType() == CommPortIdentifier.PORT_SERIAL)
					ports.add(identifier.getName());
			}
			return ports.toArray(new String[ports.size()]);
		} catch (Throwable e) {
			X3Plugin.log("Could not list the serial ports. " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Returns the names of the serial ports gnu.io finds.
	 * 
	 * @return The port names (empty if there are none).
	 */
	public static ArrayList<String> getPortsList() {
		String[] ports = getPorts();
		return ports == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(ports));
	}

	/**
	 * Returns the serial ports of USB adapters (ttyUSB, ttyACM; COM ports elsewhere count as both).
	 * 
	 * @return The port names.
	 */
	public static ArrayList<String> getUSBPortsList() {
		return filterPorts(true);
	}

	/**
	 * Returns the serial ports that are no USB adapter.
	 * 
	 * @return The port names.
	 */
	public static ArrayList<String> getUARTPortsList() {
		return filterPorts(false);
	}

	private static ArrayList<String> filterPorts(boolean usb) {
		ArrayList<String> ports = new ArrayList<String>();
		for (String port : getPortsList()) {
			String name = port.toUpperCase();
			if (name.startsWith("COM") || (name.contains("USB") || name.contains("ACM")) == usb)
				ports.add(port);
		}
		return ports;
	}

	/**
	 * Makes a port name findable by gnu.io (such as a link to a pseudo-terminal) by adding it to
	 * the {@link #SERIAL_PORTS_PROPERTY} list and having gnu.io scan its ports again.
	 * 
	 * @param port The port name.
	 */
	public static void addPort(String port) {
		String ports = System.getProperty(SERIAL_PORTS_PROPERTY);
		List<String> names = ports == null || ports.isEmpty() ? new ArrayList<String>()
				: new ArrayList<String>(Arrays.asList(ports.split(File.pathSeparator)));
		if (!names.contains(port)) {
			names.add(port);
			System.setProperty(SERIAL_PORTS_PROPERTY, String.join(File.pathSeparator, names));
		}
		getPorts();
	}

	/**
	 * Returns the settings the port is used with: those of its open X3 router, else the USB ones.
	 * 
	 * @param port The port name.
	 * @return The settings.
	 */
	public static SerialConnectionParams getConnectionParams(String port) {
		X3DataRouter router = X3Plugin.getX3RouterManager().getRouterIfExists(port);
		if (router == null)
			return USB_SERIAL_PARAMS;
		String[] values = router.getConfiguration().split(",");
		return new SerialConnectionParams(Integer.parseInt(values[0]), Integer.parseInt(values[1]),
				Integer.parseInt(values[2]), Integer.parseInt(values[3]));
	}

	/**
	 * Returns the settings a device is looked for with: the common baud rates, 8 data bits, 1 stop
	 * bit, no parity.
	 * 
	 * @return The settings, fastest first.
	 */
	public static ArrayList<SerialConnectionParams> getDefaultConnectionParamsList() {
		ArrayList<SerialConnectionParams> list = new ArrayList<SerialConnectionParams>();
		for (int baudrate : DEFAULT_BAUDRATES)
			list.add(new SerialConnectionParams(baudrate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
					SerialPort.PARITY_NONE));
		return list;
	}
}
