package com.pelviza.workbench.addp;

import com.pelviza.addp.devices.Device;
import com.pelviza.addp.net.message.AddpMessage;

public class X3Device extends Device {

	public static final String HARDWARE = "ConnectPort X3";

	private String comPort;

	public X3Device(String comPort) {
		super(new AddpMessage());
		if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1) { //$NON-NLS-1$
			// Upper-casing on Windows makes "com3" and "COM3" equal devices; a null port throws
			// here.
			this.comPort = comPort.toUpperCase();
		} else {
			this.comPort = comPort;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.addp.devices.Device#getName()
	 */
	@Override
	public String getName() {
		if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1) { //$NON-NLS-1$
			// Port COM3 gives "X3_COM3"; on other systems the name is the port itself.
			return new StringBuilder("X3_").append(comPort).toString(); //$NON-NLS-1$
		} else {
			return comPort;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.addp.devices.Device#getHardware()
	 */
	@Override
	public String getHardware() {
		return HARDWARE;
	}

	/**
	 * Returns the COM port the X3 device is attached to.
	 * 
	 * @return The X3 device COM port.
	 */
	public String getComPort() {
		return comPort;
	}

	/**
	 * Returns the hash code for this object.
	 * 
	 * @return The hash code for this object.
	 */
	@Override
	public int hashCode() {
		// Constant hash stays consistent with equals, which compares only the port.
		return 0;
	}

	/**
	 * Tests whether another object is equals to this one.
	 * 
	 * @param object
	 *            The object to be tested.
	 * 
	 * @return <code>true</code> if the given object represents the same
	 *         X3 module as this one. <code>false</code> otherwise.
	 */
	@Override
	public boolean equals(Object object) {
		// Equality rests on the stored port alone.
		if (object instanceof X3Device && ((X3Device) object).getComPort().equals(this.getComPort())) {
			return true;
		}
		return false;
	}
}
