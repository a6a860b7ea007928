package com.pelviza.workbench.rci;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import org.osgi.framework.BundleContext;

import com.pelviza.stubs.rci.RciDevice;

/**
 * Test setup: starts the plug-in class as the framework does (its working directory, which the
 * workbench takes from the bundle's state location, is a temporary folder here) and gives each test
 * a fresh stand-in device.
 */
class RciTestDevice {

	static final String USER = "admin";
	static final String PASSWORD = "secret";

	/** The device's file folder. */
	final Path folder;
	/** The device. */
	final RciDevice device;

	RciTestDevice() throws Exception {
		startPlugin();
		folder = Files.createTempDirectory("rci-device");
		device = new RciDevice(folder);
	}

	private static synchronized void startPlugin() throws Exception {
		if (RCIPlugin.getDefault() != null)
			return;
		Path state = Files.createTempDirectory("rci-state");
		RCIPlugin plugin = new RCIPlugin() {
			@Override
			public String getWorkingDirectory() {
				return state + "/";
			}
		};
		plugin.start((BundleContext) Proxy.newProxyInstance(RciTestDevice.class.getClassLoader(),
				new Class<?>[] { BundleContext.class }, (proxy, method, args) -> null));
	}
}
