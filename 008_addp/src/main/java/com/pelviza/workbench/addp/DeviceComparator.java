package com.pelviza.workbench.addp;

import com.pelviza.device.core.DeviceException;
import com.pelviza.device.core.model.IDevice;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Comparator;

/**
 * Comparator used to sort the device list.
 * 
 */
public class DeviceComparator implements Comparator<Object> {
	
	/**
	 * Column indices for setColumn. Any other value makes every pair compare equal.
	 */
	public static final int TYPE_COLUMN = 0; // connection types
	public static final int STATUS_COLUMN = 1; // connected status
	public static final int IP_ADDR_COLUMN = 2; // IP addresses
	public static final int MAC_COLUMN = 3; // MAC addresses
	public static final int DEVICE_NAME_COLUMN = 4; // device descriptions
	public static final int DEVICE_PRODUCT_COLUMN = 5; // device products
	public static final int DEVICE_ID_COLUMN = 6; // device IDs

	/**
	 * reverseDirection toggles between these two values, so direction must be 0 or 1 for it to
	 * work.
	 */
	public static final int ASCENDING = 0;
	public static final int DESCENDING = 1;

	protected int column;
	protected int direction;
	

	/**
	 * Arguments that are not both IDevice compare equal. For every column, a null value sorts
	 * before a non-null one in ascending order.
	 */
	@Override
	public int compare(Object obj1, Object obj2) {
		int rc = 0;
		if (!(obj1 instanceof IDevice && obj2 instanceof IDevice))
			return rc;

		IDevice d1 = (IDevice)obj1;
		IDevice d2 = (IDevice)obj2;

		// Determine which column and do the appropriate sort.
		switch (column) {
		case TYPE_COLUMN:
			rc = d1.getType() == d2.getType() ? 0 : d1.getType() > d2.getType() ? 1 : -1;
			break;
		case STATUS_COLUMN:
			// In ascending order, disconnected devices sort before connected ones.
			rc = d1.isConnected() == d2.isConnected() ? 0 : d1.isConnected() ? 1 : -1;
			break;
		case IP_ADDR_COLUMN:
			if (d1.getIp(false) != null && d2.getIp(false) != null) {
				// Addresses are compared by reparsing their string form, so dotted addresses sort
				// numerically rather than as text.
				rc = compareIP(d1.getIp(false).toString(), d2.getIp(false).toString());
			} else if (d1.getIp(false) == null) {
				rc = d2.getIp(false) == null ? 0 : -1;
			} else {
				rc = d2.getIp(false) == null ? 1 : -1;
			}
			break;
		case MAC_COLUMN:
			if (d1.getMacAddress(false) != null && d2.getMacAddress(false) != null) {
				rc = compareMac(d1.getMacAddress(false), d2.getMacAddress(false));
			} else if (d1.getMacAddress(false) == null) {
				rc = d2.getMacAddress(false) == null ? 0 : -1;
			} else {
				rc = d2.getMacAddress(false) == null ? 1 : -1;
			}
			break;
		case DEVICE_NAME_COLUMN: // The device description.
			rc = compareStrings(d1.getDeviceDescription(false), d2.getDeviceDescription(false));
			break;
		case DEVICE_PRODUCT_COLUMN:
			String type1 = null, type2 = null;
			// If a call throws, that value stays null and sorts first.
			try {
				type1 = d1.getDeviceType(false, 3);
			} catch (DeviceException e){}
			try {
				type2 = d2.getDeviceType(false, 3);
			} catch (DeviceException e){}
			rc = compareStrings(type1, type2);
			break;
		case DEVICE_ID_COLUMN:
			rc = compareStrings(d1.getDeviceID(false), d2.getDeviceID(false));
			break;
		default:
			rc = 0;
		}

		// If descending order, flip the direction.
		if (direction == DESCENDING)
			rc = -rc;

		return rc;
	}

	/**
	 * Sets which column is currently being sorted
	 * 
	 * @param column  Column to be sorted
	 */
	public void setColumn(int column) {
		this.column = column;
	}

	/**
	 *  Sets the sort direction, ascending or descending.
	 *  
	 *  @param direction  The sort direction, ascending or descending.
	 */
	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void reverseDirection() {
		// Toggles 0 and 1. Any other starting value gives something that is neither constant and
		// sorts as ascending.
		direction = 1 - direction;
	}

	/**
	 * Comparison function for IP addresses.
	 *
	 * @param ip1 The first address to compare.
	 * @param ip2 The second address to compare.
	 * 
	 * @return a value less than zero, zero, or greater than zero if ip1 is less than, equal to, or greater than ip2
	 * .
	 */
	protected int compareIP(InetAddress ip1, InetAddress ip2) {
		if (ip1 == null || ip2 == null) {
			if (ip1 == null && ip2 == null) {
				return 0;
			} else if (ip1 == null) {
				return -1;
			} else {
				return 1;
			}
		}

		if (ip1.equals(ip2)) {
			return 0;
		}

		byte[] b1 = ip1.getAddress();
		byte[] b2 = ip2.getAddress();
		int rc = 0;

		int l = Math.min(b1.length, b2.length);
		for (int i = 0; i < l; ++i) {
			// Bytes are signed in Java, so mask to 0..255. For example, 192 is stored as -64;
			// unmasked it would sort below 10.
			int i1 = 0x000000ff & b1[i];
			int i2 = 0x000000ff & b2[i];

			if (i1 > i2) {
				rc = 1;
				break;
			} else if (i1 < i2) {
				rc = -1;
				break;
			}
		}

		// When the shared bytes match but lengths differ, the shorter address sorts after the
		// longer one. For example, a 4 byte address sorts after a 16 byte one.
		if (b1.length == b2.length) {
			return rc;
		} else if (rc == 0) {
			return b1.length < b2.length ? 1 : -1;
		} else {
			return rc;
		}
	}

	/**
	 * Comparison function for IP addresses.
	 *
	 * @param ip1 The first address to compare.
	 * @param ip2 The second address to compare.
	 * @return a value less than zero, zero, or greater than zero if ip1 is less than, equal to, or greater than ip2
	 * .
	 */
	protected int compareIP(String ip1, String ip2) {
		if (ip1 == null || ip2 == null) {
			if (ip1 == null && ip2 == null) {
				return 0;
			} else if (ip1 == null) {
				return -1;
			} else {
				return 1;
			}
		}

		InetAddress inetAdd1 = null;
		InetAddress inetAdd2 = null;
		try {
			// A string that is not an address literal may trigger a name lookup. If it does not
			// resolve, the value becomes null and sorts first.
			inetAdd1 = InetAddress.getByName(ip1);
		} catch (UnknownHostException e) {}
		try {
			inetAdd2 = InetAddress.getByName(ip2);
		} catch (UnknownHostException e) {}
		return compareIP(inetAdd1, inetAdd2);
	}

	/**
	 * Comparison function for MAC addresses. Addresses are compared as ASCII strings so data from either MAC-48 or
	 * EUI-64 are handled properly.
	 *
	 * @param m1 The first MAC address to compare.
	 * @param m2 The second MAC address to compare.
	 * @return a value less than zero, zero, or greater than zero if m1 is less than, equal to, or greater than m2.
	 */
	protected int compareMac(final String m1, final String m2) {
		if (m1 == null || m2 == null) {
			if (m1 == null && m2 == null) {
				return 0;
			} else if (m1 == null) {
				return -1;
			} else {
				return 1;
			}
		}

		// Case-insensitive, so "00:40:9D" and "00:40:9d" compare equal. Different separators
		// compare by character code.
		return m1.toLowerCase().compareTo(m2.toLowerCase());
	}

	/**
	 * Comparison function for strings.
	 * 
	 * @param s1 The first string to compare.
	 * @param s2 The second string to compare.
	 * @return a value less than zero, zero, or greater than zero if s1 is less than, equal to, or greater than s2.
	 */
	protected int compareStrings(String s1, String s2) {
		if (s1 == null || s2 == null) {
			if (s1 == null && s2 == null) {
				return 0;
			} else if (s1 == null) {
				return -1;
			} else {
				return 1;
			}
		}
		
		return s1.toLowerCase().compareTo(s2.toLowerCase());
	}
}
