package com.pelviza.workbench.addp;

import com.pelviza.addp.devices.Device;
import com.pelviza.addp.net.message.AddpMessage;

/**
 * A device identified by its COM port name and hardware type, which are the two fields equals
 * compares.
 */
public class UsbUartDevice extends Device {
	public final static String USB_CONNECTION = "usb";
	public final static String UART_CONNECTION = "uart";

	// Fields and Constructors
	private String deviceType = null;
	private String comPort = null;
	private String connectionType = null;

	/**
	 * Constructor of the class.
	 * 
	 * @param deviceType
	 *            Device Type
	 * @param comPort
	 *            Com Port name
	 */
	public UsbUartDevice(String deviceType, String comPort) {
		this(deviceType, null, comPort);
	}

	/**
	 * Constructor of the class.
	 * 
	 * @param deviceType
	 *            Device Type
	 * @param connectionType
	 *            <code>null</code> or <code>UART_CONNECTION</code> or
	 *            <code>USB_CONNECTION</code>. <code>null</code> to be
	 *            determined programmatically.
	 * @param comPort
	 *            Com Port name
	 */
	public UsbUartDevice(String deviceType, String connectionType, String comPort) {
		super(new AddpMessage());

		this.deviceType = deviceType;
		// Windows: COM ports names are case *in*sensitive;
		// store the name of the Com Ports in upper case to make them uniform
		if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1) { //$NON-NLS-1$ //$NON-NLS-2$
			this.comPort = comPort.toUpperCase();
		} else this.comPort = comPort;
		this.connectionType = connectionType;
	}

	// Public Methods
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		// On Windows the name joins hardware and port, e.g. hardware "X" on "COM3" gives "X_COM3".
		// On other systems it is the port alone.
		if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1) { //$NON-NLS-1$ //$NON-NLS-2$
			return getHardware() + "_" + comPort; //$NON-NLS-1$
		}

		return comPort;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getHardware() {
		return deviceType;
	}

	/**
	 * Returns the Com Port name the device is using.
	 * 
	 * @return Com Port name
	 */
	public String getComPort() {
		return comPort;
	}

	/**
	 * Every instance hashes to the same value, which stays consistent with equals since equal
	 * devices share port and hardware.
	 */
	@Override
	public int hashCode() {
		return 0;
	}

	/**
	 * Indicates whether some other object is "equal to" this device. Two
	 * UsbUartDevice are the same if they have the same Com Port name and
	 * the same hardware.
	 * 
	 * @param obj
	 *            the reference object with which to compare.
	 * @return <code>true</code> if this object is the same as the obj argument;
	 *         <code>false</code> otherwise.
	 */
	@Override
	public boolean equals(Object obj) {
		if ((obj instanceof UsbUartDevice))
			if (((UsbUartDevice) obj).getComPort().equals(getComPort()) && ((UsbUartDevice) obj).getHardware().equals(getHardware()))
				return true;

		return false;
	}

	/**
	 * Returns whether this device is using USB connection or not.
	 *
	 * @param refreshInfo
	 *            Whether or not to refresh the connection type.
	 *
	 * @return Whether this device is connected by USB or not.
	 */
	public boolean isUsbDevice(boolean refreshInfo) {
		// A null type is looked up again on every call until refreshConnectionType sets it. While
		// it stays null, the result is false.
		if (refreshInfo || connectionType == null)
			refreshConnectionType();
	
		return USB_CONNECTION.equals(connectionType);
	}

	/**
	 * Returns whether this device is using UART connection or not.
	 *
	 * @param refreshInfo
	 *            Whether or not to refresh the connection type.
	 *
	 * @return Whether this device is connected by UART or not.
	 */
	public boolean isUartDevice(boolean refreshInfo) {
		if (refreshInfo || connectionType == null)
			refreshConnectionType();
	
		return UART_CONNECTION.equals(connectionType);
	}

	/**
	 * Refreshes the connection type of this device.
	 */
	public void refreshConnectionType() {
	}
	
	@Override
	public String toString() {
		return "Port: " + getComPort() + " - Hardware: " + getHardware() + " - Name: " + getName(); 
	}

}
