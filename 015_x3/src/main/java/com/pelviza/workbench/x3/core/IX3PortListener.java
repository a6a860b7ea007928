package com.pelviza.workbench.x3.core;

/**
 * X3 Port listener interface.
 * 
 * <p>Interface of objects that receive data from a serial port.</p>
 */
public interface IX3PortListener {
	/**
	 * Port listeners implement this method in order to receive 
	 * data available on a particular COM port.
	 * 
	 * <ul>
	 * <li>Method Argument:
	 * <ul>
	 * <li>{@code data} - Data received on port.</li>
	 * <li>{@code type} - Indicates whether text received is 
	 *                    from a command prompt (IIC connection), 
	 *                    a Python prompt, or data received from
	 *                    terminal.</li>
	 * </ul>
	 * </li>
	 * </ul>
	 */
	public void dataReceived(String data, int type);
	
	/**
	 * Port listeners implement this method in order to receive 
	 * disconnect event of a particular COM port.
	 */
	public void disconnectEvent();
}
