package com.pelviza.workbench.remoteConfiguration;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

/**
 * UI images and image descriptors.
 */
public class UIImages {
	/**
	 * Stays null until first use; initializeImageRegistry creates and fills it once, and later
	 * calls return the same instance.
	 */
	private static ImageRegistry imageRegistry;

	/**
	 * Every path below is relative to the bundle root, e.g. DEVICE_CONNECTED is
	 * "icons/full/obj16/connected.png".
	 */
	private static final String pathPreffix = "icons/full/"; //$NON-NLS-1$

	// Directories
	private static final String DLCL = "dlcl16/"; //$NON-NLS-1$
	private static final String ELCL = "elcl16/"; //$NON-NLS-1$
	private static final String ETOOL = "etool16/"; //$NON-NLS-1$
	private static final String OVR = "ovr16/"; //$NON-NLS-1$
	private static final String WIZBAN = "wizban/"; //$NON-NLS-1$
	private static final String OBJ = "obj16/"; //$NON-NLS-1$

	/* DLCL (disabled local) */
	public static final String DLCL_COLLAPSEALL = pathPreffix + DLCL + "collapseall.gif";
	public static final String DLCL_COPY_EDIT_CONFIG = pathPreffix + DLCL + "copy_edit_co.gif";
	public static final String DLCL_DELETE_CONFIG = pathPreffix + DLCL + "delete_config.gif";
	public static final String DLCL_FILTERS = pathPreffix + DLCL + "filter_ps.gif";
	public static final String DLCL_NEW_CONFIG = pathPreffix + DLCL + "new_con.gif";
	/* ELCL (enabled local) */
	public static final String ELCL_COLLAPSEALL = pathPreffix + ELCL + "collapseall.gif";
	public static final String ELCL_COPY_EDIT_CONFIG = pathPreffix + ELCL + "copy_edit_co.gif";
	public static final String ELCL_DELETE_CONFIG = pathPreffix + ELCL + "delete_config.gif";
	public static final String ELCL_EXPANDALL = pathPreffix + ELCL + "expandall.gif";
	public static final String ELCL_FILTERS = pathPreffix + ELCL + "filter_ps.gif";
	public static final String ELCL_NEW_CONFIG = pathPreffix + ELCL + "new_con.gif";
	/* ETOOL (enabled toolbar) */
	public static final String ETOOL_TARGET_ADMIN = pathPreffix + ETOOL + "target_admin_icon.gif";
	public static final String ETOOL_TRANSPARENT = pathPreffix + ETOOL + "transparent.gif";
	public static final String ETOOL_RESET = pathPreffix + ETOOL + "reset_exec.gif";
	public static final String ETOOL_NET_CONF = pathPreffix + ETOOL + "net_conf.gif";
	public static final String ETOOL_NEW_DEV_CONFIG = pathPreffix + ETOOL + "new_dev_conf.gif";
	/* Overlays */
	public static final String OVR_ERROR = pathPreffix + OVR + "error.gif";
	/* Wizard banners */
	public static final String TARGET_ADMIN_WIZ_BANNER = pathPreffix + WIZBAN + "target_admin_wiz.gif";
	/* Objects */
	public static final String DEVICE_CONNECTED = pathPreffix + OBJ + "connected.png";
	public static final String DEVICE_DISCONNECTED = pathPreffix + OBJ + "not_connected.png";

	/**
	 * Registry keys, distinct from the path constants; getImage and getImageDescriptor take these
	 * keys, not paths.
	 */
	public static final String IMG_DEVICE_CONNECTED = "IMG_DEVICE_CONNECTED"; //$NON-NLS-1$
	public static final String IMG_DEVICE_DISCONNECTED = "IMG_DEVICE_DISCONNECTED"; //$NON-NLS-1$

	/**
	 * Calling this method ensures the images are initialized.
	 */
	public static synchronized ImageRegistry initializeImageRegistry() {
		if (imageRegistry == null) {
			imageRegistry = new ImageRegistry(RemoteConfigurationPlugin.getStandardDisplay());
			// declareImages writes into imageRegistry, so it must run after the assignment above.
			declareImages();
		}
		return imageRegistry;
	}

	/**
	 * Return an image in the imageRegistry.
	 *
	 * @param key
	 *            String
	 * @return image
	 */
	public static Image getImage(String key) {
		return getImageRegistry().get(key);
	}

	/**
	 * Return an ImageDescriptor in the ImageRegistry.
	 *
	 * @param key
	 *            String
	 * @return ImageDescriptor
	 */
	public static ImageDescriptor getImageDescriptor(String key) {
		return getImageRegistry().getDescriptor(key);
	}

	/**
	 * Returns this Plugin's image registry, initializing it if needed.
	 * <p>
	 * Must be called on the SWT UI thread.
	 */
	public static ImageRegistry getImageRegistry() {
		// Unsynchronized check; only while the field is null does it go through the synchronized
		// initializer.
		if (imageRegistry == null)
			initializeImageRegistry();
		return imageRegistry;
	}

	/**
	 * Declares the images of the ImageRegistry.
	 * <p>
	 * Must be called on the SWT thread.
	 */
	private static void declareImages() {
		// Only these two keys are declared here; the other path constants are not registered by
		// this class.
		declareRegistryImage(IMG_DEVICE_CONNECTED, DEVICE_CONNECTED);
		declareRegistryImage(IMG_DEVICE_DISCONNECTED, DEVICE_DISCONNECTED);
	}

	/**
	 * Declare an Image in the registry table.
	 *
	 * @param key
	 *            The key to use when registering the image
	 * @param path
	 *            The path where this image can be found. This path is relative to where this plug-in is installed.
	 */
	private static final void declareRegistryImage(String key, String path) {
		// Keeps the missing-image descriptor when the bundle cannot be found, so the key is still
		// registered.
		ImageDescriptor desc = ImageDescriptor.getMissingImageDescriptor();
		// The lookup is by this bundle symbolic name.
		Bundle bundle = Platform.getBundle("com.pelviza.workbench.remoteConfiguration"); //$NON-NLS-1$
		URL url = null;
		if (bundle != null) {
			url = FileLocator.find(bundle, new Path(path), null);
			desc = ImageDescriptor.createFromURL(url);
		}
		imageRegistry.put(key, desc);
	}
}
