package com.pelviza.workbench.rci;

import java.io.File;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class RCIPlugin extends Plugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.pelviza.workbench.rci";
	// Temp directory name
	public static final String TEMP_DIR_NAME = "temp";

	// The shared instance
	private static RCIPlugin plugin;

	/**
	 * The constructor
	 */
	public RCIPlugin() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		// super.start runs before the instance is published, so getDefault returns null until the
		// bundle has started.
		super.start(context);
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// The shared instance is cleared before super.stop, so getDefault already returns null
		// while shutdown proceeds.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static RCIPlugin getDefault() {
		return plugin;
	}
	
	/**
	 * Appends a trailing forward slash to the provided path if it is missing.
	 * 
	 * @param path The path to complete.
	 *  
	 * @return The completed path.
	 *   
	 * @see #getWorkingDirectory()
	 */
	private String completeDirPath(String path) {
		// For example, "/ws/state" becomes "/ws/state/", and a path already ending in "/" is
		// returned unchanged.
		if (!path.endsWith("/"))
			path += "/";
		return path;
	}
	
	/**
	 * Returns the working directory for RCI Tool.
	 * 
	 * @return The working directory.
	 */
	public String getWorkingDirectory() {
		String directory = getStateLocation().toString();
		directory = completeDirPath(directory);
		// Creates the temp folder under the state location on first use; the returned path always
		// ends in "/".
		File dir = new File(directory + TEMP_DIR_NAME);
		if (!dir.exists())		
			dir.mkdirs();
		return completeDirPath(dir.toString());
	}
	

}
