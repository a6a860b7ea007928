package com.pelviza.workbench;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

public class WorkbenchUIImages {

	// GUI Images.
	private static ImageRegistry imageRegistry;
	
	private static final String pathPreffix = "icons/";
	private static final String VIEW = "view16/";
	private static final String ETOOL = "etool16/";

	// Declare images
	public static final String VIEW_SERIAL = pathPreffix  + VIEW + "general_tab.gif"; //$NON-NLS-1$
	public static final String VIEW_TFTP = pathPreffix + VIEW + "lan_tab.gif"; //$NON-NLS-1$
	public static final String ETOOL_IDIGI = pathPreffix + ETOOL + "idigi_icon.png"; //$NON-NLS-1$

	// internal keys for the shared imageRegistry
	public static final String IMG_VIEW_SERIAL =     "VIEW_SERIAL";
	public static final String IMG_VIEW_TFTP =     "VIEW_TFTP";
	public static final String IMG_ETOOL_IDIGI =     "ETOOL_IDIGI";



	/**
	 * Initializes the image registry.
	 * 
	 * <strong>Note:</strong> This method is synchronized.
	 * 
	 * @return The image registry.
	 */
	public static synchronized ImageRegistry initializeImageRegistry() {
		if (imageRegistry == null) {
			// The registry is bound to the standard Display, and images it creates are disposed
			// with that Display.
			imageRegistry = new ImageRegistry(WorkbenchPlugin
					.getStandardDisplay());
			declareImages();
		}
		return imageRegistry;
	}

	/**
	 * Returns the image with the specified key.
	 * 
	 * @param key
	 *            The key of the image to return.
	 * 
	 * @return Image The image with the specified key, or <code>null</code> if
	 *         it does not exist.
	 */
	public static Image getImage(String key) {
		// Returns null for a key that was never declared.
		return getImageRegistry().get(key);
	}

	/**
	 * Returns the image descriptor for the image with the specified key.
	 * 
	 * @param key
	 *            The key of the image descriptor to return.
	 * 
	 * @return The image descriptor for the specified key, or <code>null</code>
	 *         if it does not exist.
	 */
	public static ImageDescriptor getImageDescriptor(String key) {
		return getImageRegistry().getDescriptor(key);
	}

	/**
	 * Returns the image registry, initializing it if needed.
	 * 
	 * @return The image registry.
	 */
	public static ImageRegistry getImageRegistry() {
		// The unsynchronized check only avoids the call. initializeImageRegistry repeats the check
		// under the lock, so the registry is built once.
		if (imageRegistry == null)
			initializeImageRegistry();

		return imageRegistry;
	}

	/**
	 * Loads and stores the images in the image cache.
	 */
	private static void declareImages() {
		// Keys are the IMG_ constants. Paths are relative to the plugin root.
		declareRegistryImage(IMG_VIEW_SERIAL, VIEW_SERIAL);
		declareRegistryImage(IMG_VIEW_TFTP, VIEW_TFTP);
		declareRegistryImage(IMG_ETOOL_IDIGI, ETOOL_IDIGI);
	}

	/**
	 * Declare an Image in the registry table. An image is built and
	 * initialized using the provided path, and registered in the registry.
	 * 
	 * @param key
	 *            The key used to reference the image in the registry.
	 * @param path
	 *            The path of the image.
	 */
	private static final void declareRegistryImage(String key, String path) {

		// Stays the missing-image descriptor when the plugin bundle is not found.
		ImageDescriptor desc = ImageDescriptor.getMissingImageDescriptor();
		Bundle bundle = Platform.getBundle(WorkbenchPlugin.PLUGIN_ID);
		URL url = null;
		if(bundle != null) {
			url = FileLocator.find(bundle, new Path(path), null);
			desc = ImageDescriptor.createFromURL(url);
		}
		// Needs imageRegistry to be assigned already. initializeImageRegistry assigns it before
		// calling declareImages.
		imageRegistry.put(key, desc);
	}
}
