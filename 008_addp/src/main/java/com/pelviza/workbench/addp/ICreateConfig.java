package com.pelviza.workbench.addp;

import com.pelviza.device.core.model.IDevice;

/**
 * Callback that builds a configuration from a discovered device.
 */
public interface ICreateConfig {

	/**
	 * Creates the corresponding configuration for the given device.
	 * 
	 * @param device  Device to generate the configuration from.
	 */
	public void createNewConfiguration(IDevice device);
}
