/*
 * Maps string keys to icons in the com.pelviza.workbench.addp bundle through one lazily built
 * JFace ImageRegistry tied to the plugin's display. The first call to getImage, getImageDescriptor
 * or getImageRegistry creates the registry and registers a descriptor for each bundle icon. The
 * registry builds an Image from its descriptor when that key is first fetched. getImageFromURL
 * adds to the same registry at run time, keying images by URL text.
 */
package com.pelviza.workbench.addp;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

public class UIImages {
	/**
	 * Shared by every static method; it stays null until the first lookup or an explicit
	 * initializeImageRegistry call, and nothing here resets it afterwards.
	 */
	private static ImageRegistry imageRegistry;

	/**
	 * Every icon path is relative to the root of the com.pelviza.workbench.addp bundle, e.g.
	 * "icons/full/elcl16/refresh_nav.gif".
	 */
	private static final String pathPreffix = "icons/full/"; //$NON-NLS-1$
	private static final String ELCL = "elcl16/"; //$NON-NLS-1$
	private static final String ETOOL = "etool16/"; //$NON-NLS-1$
	private static final String WIZBAN = "wizban/"; //$NON-NLS-1$
	/** Devices icons (icons used in elements list) */
	private static final String OBJ = "obj16/"; //$NON-NLS-1$

	/**
	 * Each path joins prefix, folder and file, e.g. "icons/full/" + "elcl16/" + "refresh_nav.gif"
	 * gives "icons/full/elcl16/refresh_nav.gif", which is resolved inside the bundle.
	 */
	public static final String ELCL_REFRESH = pathPreffix + ELCL + "refresh_nav.gif"; //$NON-NLS-1$
	public static final String ELCL_TERMINATE = pathPreffix + ELCL + "terminate_co.gif"; //$NON-NLS-1$

	public static final String ETOOL_TARGET_ADMIN = pathPreffix + ETOOL + "target_admin_icon.gif"; //$NON-NLS-1$
	public static final String ETOOL_TRANSPARENT = pathPreffix + ETOOL + "transparent.gif"; //$NON-NLS-1$
	public static final String ETOOL_RESET = pathPreffix + ETOOL + "reset_exec.gif"; //$NON-NLS-1$
	public static final String ETOOL_NET_CONF = pathPreffix + ETOOL + "net_conf.gif"; //$NON-NLS-1$
	public static final String ETOOL_NEW_DEV_CONFIG = pathPreffix + ETOOL + "new_dev_conf.gif"; //$NON-NLS-1$
	public static final String ETOOL_REG_IDIGI = pathPreffix + ETOOL + "idigi_icon.png"; //$NON-NLS-1$
	public static final String ETOOL_REMOVE_IDIGI = pathPreffix + ETOOL + "remove_idigi.png"; //$NON-NLS-1$


	public static final String WIZBAN_DISCOVER = pathPreffix + WIZBAN + "discover_wiz.gif"; //$NON-NLS-1$
	public static final String WIZBAN_REGISTER = pathPreffix + WIZBAN + "register_wiz.gif"; //$NON-NLS-1$

	public static final String CREDENTIALS_WIZARD = pathPreffix + WIZBAN + "credentials_wiz.gif"; //$NON-NLS-1$

	public static final String DEVICE_CONNECTED = pathPreffix + OBJ + "connected.png"; //$NON-NLS-1$
	public static final String DEVICE_DISCONNECTED = pathPreffix + OBJ + "not_connected.png"; //$NON-NLS-1$

	/**
	 * These keys hold the same string as their path, and declareImages registers those images
	 * under the path itself, so either constant fetches the same image.
	 */
	public static final String IMG_ELCL_REFRESH = ELCL_REFRESH;
	public static final String IMG_ELCL_TERMINATE = ELCL_TERMINATE;

	public static final String IMG_ETOOL_TARGET_ADMIN = ETOOL_TARGET_ADMIN;
	public static final String IMG_ETOOL_TRANSPARENT = ETOOL_TRANSPARENT;
	public static final String IMG_ETOOL_RESET = ETOOL_RESET;
	public static final String IMG_ETOOL_NET_CONF = ETOOL_NET_CONF;
	public static final String IMG_ETOOL_NEW_DEV_CONFIG = ETOOL_NEW_DEV_CONFIG;
	public static final String IMG_ETOOL_REG_IDIGI = ETOOL_REG_IDIGI;
	public static final String IMG_ETOOL_REMOVE_IDIGI = ETOOL_REMOVE_IDIGI;

	public static final String IMG_WIZBAN_DISCOVER = WIZBAN_DISCOVER;
	public static final String IMG_WIZBAN_REGISTER = WIZBAN_REGISTER;

	/**
	 * This key is a separate name rather than a path; declareImages binds it to
	 * CREDENTIALS_WIZARD, so looking up the path string instead returns null.
	 */
	public static final String IMG_CREDENTIALS_WIZARD = "IMG_CREDENTIALS_WIZARD";

	public static final String IMG_DEVICE_CONNECTED = "IMG_DEVICE_CONNECTED";
	public static final String IMG_DEVICE_DISCONNECTED = "IMG_DEVICE_DISCONNECTED";

	/**
	 * Synchronized and rechecking null so that concurrent first callers build and fill a single
	 * registry; later calls just return it.
	 */
	public static synchronized ImageRegistry initializeImageRegistry() {
		if (imageRegistry == null) {
			imageRegistry = new ImageRegistry(AddpPlugin.getStandardDisplay());
			// Must run after the field is assigned, because declareRegistryImage writes into the
			// static field rather than a passed registry.
			declareImages();
		}
		return imageRegistry;
	}

	public static Image getImage(String key) {
		return getImageRegistry().get(key);
	}

	public static ImageDescriptor getImageDescriptor(String key) {
		return getImageRegistry().getDescriptor(key);
	}

	/**
	 * Used by the lookup methods; when the field is null it delegates to the synchronized
	 * initializer, which repeats the check.
	 */
	public static ImageRegistry getImageRegistry() {
		if (imageRegistry == null)
			initializeImageRegistry();
		return imageRegistry;
	}

	/* Declare Common paths */
	private static void declareImages() {
		declareRegistryImage(ELCL_REFRESH, ELCL_REFRESH);
		declareRegistryImage(ELCL_TERMINATE, ELCL_TERMINATE);
		declareRegistryImage(ETOOL_TARGET_ADMIN, ETOOL_TARGET_ADMIN);
		declareRegistryImage(ETOOL_TRANSPARENT, ETOOL_TRANSPARENT);
		declareRegistryImage(ETOOL_RESET, ETOOL_RESET);
		declareRegistryImage(ETOOL_NET_CONF, ETOOL_NET_CONF);
		declareRegistryImage(ETOOL_NEW_DEV_CONFIG, ETOOL_NEW_DEV_CONFIG);
		declareRegistryImage(ETOOL_REG_IDIGI, ETOOL_REG_IDIGI);
		declareRegistryImage(ETOOL_REMOVE_IDIGI, ETOOL_REMOVE_IDIGI);
		declareRegistryImage(WIZBAN_DISCOVER, WIZBAN_DISCOVER);
		declareRegistryImage(WIZBAN_REGISTER, WIZBAN_REGISTER);
		declareRegistryImage(IMG_CREDENTIALS_WIZARD, CREDENTIALS_WIZARD);
		declareRegistryImage(IMG_DEVICE_CONNECTED, DEVICE_CONNECTED);
		declareRegistryImage(IMG_DEVICE_DISCONNECTED, DEVICE_DISCONNECTED);
	}

	/**
	 * Stores a descriptor under key for a bundle-relative path; if the bundle is not found, the
	 * missing-image descriptor is stored, so lookups get a placeholder instead of null.
	 */
	private static final void declareRegistryImage(String key, String path) {
		ImageDescriptor desc = ImageDescriptor.getMissingImageDescriptor();
		Bundle bundle = Platform.getBundle("com.pelviza.workbench.addp"); //$NON-NLS-1$
		URL url = null;
		if (bundle != null) {
			url = FileLocator.find(bundle, new Path(path), null);
			desc = ImageDescriptor.createFromURL(url);
		}
		imageRegistry.put(key, desc);
	}

	/**
	 * Caches images keyed by url.toString(): the first call for a URL adds a descriptor and the
	 * second lookup builds the Image, while later calls reuse it. A null URL yields null.
	 */
	public static Image getImageFromURL(URL url) {
		if (url == null) return null;
		Image image = getImage(url.toString());
		if (image == null) {
			addImageFromURL(url);
		}
		image = getImage(url.toString());
		return image; 
	}

	private static void addImageFromURL(URL url) {
		if (url == null) return;
		ImageDescriptor desc = ImageDescriptor.createFromURL(url);
		// Uses the field directly; getImageFromURL has already initialized it through getImage.
		imageRegistry.put(url.toString(), desc);
	}

}
