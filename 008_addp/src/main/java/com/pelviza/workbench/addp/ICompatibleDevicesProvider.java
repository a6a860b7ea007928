package com.pelviza.workbench.addp;

import java.util.ArrayList;

/**
 * Source of compatible device target names, queried after discovery finds devices.
 */
public interface ICompatibleDevicesProvider {

	/**
	 * Return a list of compatible devices targets (to use after finding devices).
	 * 
	 * @return a list of compatible devices targets
	 */
	public ArrayList<String> getCompatibleDevices();
}
