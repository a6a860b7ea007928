package com.pelviza.serial.ports;

/**
 * The settings of a serial connection: baud rate, data bits, stop bits and parity, with the
 * values of {@code gnu.io.SerialPort}. A field of -1 is not set.
 */
public class SerialConnectionParams {

	/** Baud rate, -1 if not set. */
	public int baudrate = -1;
	/** Data bits, -1 if not set. */
	public int dataBits = -1;
	/** Stop bits, -1 if not set. */
	public int stopBits = -1;
	/** Parity, -1 if not set. */
	public int parity = -1;

	/**
	 * Creates the settings.
	 * 
	 * @param baudrate Baud rate.
	 * @param dataBits Data bits.
	 * @param stopBits Stop bits.
	 * @param parity Parity.
	 */
	public SerialConnectionParams(int baudrate, int dataBits, int stopBits, int parity) {
		setParams(baudrate, dataBits, stopBits, parity);
	}

	/**
	 * Changes all the settings.
	 * 
	 * @param baudrate Baud rate.
	 * @param dataBits Data bits.
	 * @param stopBits Stop bits.
	 * @param parity Parity.
	 */
	public void setParams(int baudrate, int dataBits, int stopBits, int parity) {
		this.baudrate = baudrate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SerialConnectionParams && obj.toString().equals(toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	/**
	 * Returns the settings as {@code "baudrate,dataBits,stopBits,parity"}, the form a router or
	 * session reports its configuration in.
	 */
	@Override
	public String toString() {
		return baudrate + "," + dataBits + "," + stopBits + "," + parity;
	}
}
