package com.pelviza.workbench.ui;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

/**
 * This class manages all the image declarations for the com.pelviza.workbench.ui plug-in.
 * <code>ImageDescriptor</code>s should be accessed via this class.
 *
 * <p>Images can be referred to using their ID (a String constant for easy use)
 * or the path where they can be found.</p>
 */
public class WorkbenchUIImages {

	// Prefix for the path where images can be found
	private static final String pathPreffix = "icons/full/";

	// Names of folders for the different types of UI images
	private static final String DLCL		= "dlcl16/";
	/**
	 * Folders below pathPreffix, so for example DLCL_REFRESH_NAV is
	 * "icons/full/dlcl16/refresh_nav.gif", relative to the plug-in root.
	 */
	private static final String ELCL 		= "elcl16/";
	private static final String ETOOL		= "etool16/";
	private static final String OBJ			= "obj16/";
	private static final String VIEW		= "view16/";
	private static final String WIZBAN 		= "wizban/";

	// Toolbar disabled images
	public static final String DLCL_REFRESH_NAV 		= pathPreffix + DLCL + "refresh_nav.gif";

	// Toolbar enabled images
	public static final String ELCL_REFRESH_NAV 		= pathPreffix + ELCL + "refresh_nav.gif";

	// Toolbar normal images
	public static final String ETOOL_START				= pathPreffix + ETOOL + "start_co.gif";
	public static final String ETOOL_STOP				= pathPreffix + ETOOL + "stop_co.gif";
	public static final String ETOOL_SAVE				= pathPreffix + ETOOL + "export_log.gif";
	public static final String ETOOL_LOAD 				= pathPreffix + ETOOL + "load.gif";
	public static final String ETOOL_SPLIT 				= pathPreffix + ETOOL + "split.gif";
	public static final String ETOOL_MERGE 				= pathPreffix + ETOOL + "merge.gif";
	public static final String ETOOL_CLEAR_DATA 		= pathPreffix + ETOOL + "clear_data.gif";
	public static final String ETOOL_ADD_SERIE			= pathPreffix + ETOOL + "add_serie.gif";
	public static final String ETOOL_REMOVE_SERIE		= pathPreffix + ETOOL + "remove_serie.gif";
	public static final String ETOOL_LOCK_SCROLL		= pathPreffix + ETOOL + "lock_scroll.gif";
	public static final String ETOOL_SHOW_LEGEND		= pathPreffix + ETOOL + "show_legend.png";
	public static final String ETOOL_CONFIGURE_MONITORING = pathPreffix + ETOOL + "configure_monitoring.png";

	// Wizard banner images
	public static final String REGISTER_DETAILS_WIZARD	= pathPreffix + WIZBAN + "reg_details_wiz.gif";
	public static final String UPDATE_FLASH_WIZARD		= pathPreffix + WIZBAN + "update_flash_wiz.gif";

	// Image IDs
	public static final String IMG_DLCL_REFRESH_NAV 		= "IMG_DLCL_REFRESH_NAV";
	/**
	 * Registry keys only; each one is paired with its path constant in declareImages.
	 */
	public static final String IMG_ELCL_REFRESH_NAV 		= "IMG_ELCL_REFRESH_NAV";
	public static final String IMG_ETOOL_START 		= "IMG_ETOOL_START";
	public static final String IMG_ETOOL_STOP 		= "IMG_ETOOL_STOP";
	public static final String IMG_ETOOL_SAVE 		= "IMG_ETOOL_SAVE";
	public static final String IMG_ETOOL_LOAD 		= "IMG_ETOOL_LOAD";
	public static final String IMG_ETOOL_SPLIT 		= "IMG_ETOOL_SPLIT";
	public static final String IMG_ETOOL_MERGE 		= "IMG_ETOOL_MERGE";
	public static final String IMG_ETOOL_CLEAR_DATA	= "IMG_ETOOL_CLEAR_DATA";
	public static final String IMG_ETOOL_ADD_SERIE	= "IMG_ETOOL_ADD_SERIE";
	public static final String IMG_ETOOL_REMOVE_SERIE = "IMG_ETOOL_REMOVE_SERIE";
	public static final String IMG_ETOOL_LOCK_SCROLL = "IMG_ETOOL_LOCK_SCROLL";
	public static final String IMG_ETOOL_SHOW_LEGEND = "IMG_ETOOL_SHOW_LEGEND";
	public static final String IMG_ETOOL_CONFIGURE_MONITORING = "IMG_ETOOL_CONFIGURE_MONITORING";
	public static final String IMG_REGISTER_DETAILS_WIZARD	= "IMG_REGISTER_DETAILS_WIZARD";
	public static final String IMG_UPDATE_FLASH_WIZARD	= "IMG_UPDATE_FLASH_WIZARD";

	// Image registry for all image descriptor caching
	private static ImageRegistry imageRegistry;


	/**
	 * Initialize the image registry.
	 *
	 * @return Image registry
	 */
	public static synchronized ImageRegistry initializeImageRegistry() {
		// Lazily builds the registry once; the class lock keeps two callers from both creating it
		// and declaring the images twice.
		if (imageRegistry == null) {
			// The registry is bound to the standard display, so the images it creates belong to
			// that display.
			imageRegistry = new ImageRegistry(WorkbenchUIPlugin.getStandardDisplay());
			declareImages();
		}
		return imageRegistry;
	}

	/**
	 * Gets the image referenced by the key.
	 *
	 * @param key
	 * 		  Image ID.
	 *
	 * @return Image or <code>null</code> if it was not found.
	 */
	public static Image getImage(String key) {
		// Returns null for a key that declareImages never registered.
		return getImageRegistry().get(key);
	}

	/**
	 * Gets the image descriptor for the given referenced image.
	 *
	 * @param key
	 *        Image ID.
	 *
	 * @return Image descriptor or <code>null</code> if it was not found.
	 */
	public static ImageDescriptor getImageDescriptor(String key) {
		return getImageRegistry().getDescriptor(key);
	}

	/**
	 * Returns the image registry for getting the images later.
	 *
	 * @return The image registry.
	 */
	public static ImageRegistry getImageRegistry() {
		// Unlocked fast path; initializeImageRegistry repeats the null check under the class lock
		// before creating anything.
		if (imageRegistry == null) {
			initializeImageRegistry();
		}
		return imageRegistry;
	}

	private static void declareImages() {
		// Every ID constant needs exactly one line here; a key left out is not in the registry,
		// and getImage returns null for it.
		declareRegistryImage(IMG_DLCL_REFRESH_NAV, DLCL_REFRESH_NAV);
		declareRegistryImage(IMG_ELCL_REFRESH_NAV, ELCL_REFRESH_NAV);
		declareRegistryImage(IMG_ETOOL_START, ETOOL_START);
		declareRegistryImage(IMG_ETOOL_STOP, ETOOL_STOP);
		declareRegistryImage(IMG_ETOOL_SAVE, ETOOL_SAVE);
		declareRegistryImage(IMG_ETOOL_LOAD, ETOOL_LOAD);
		declareRegistryImage(IMG_ETOOL_SPLIT, ETOOL_SPLIT);
		declareRegistryImage(IMG_ETOOL_MERGE, ETOOL_MERGE);
		declareRegistryImage(IMG_ETOOL_CLEAR_DATA, ETOOL_CLEAR_DATA);
		declareRegistryImage(IMG_ETOOL_ADD_SERIE, ETOOL_ADD_SERIE);
		declareRegistryImage(IMG_ETOOL_REMOVE_SERIE, ETOOL_REMOVE_SERIE);
		declareRegistryImage(IMG_ETOOL_LOCK_SCROLL, ETOOL_LOCK_SCROLL);
		declareRegistryImage(IMG_ETOOL_SHOW_LEGEND, ETOOL_SHOW_LEGEND);
		declareRegistryImage(IMG_ETOOL_CONFIGURE_MONITORING, ETOOL_CONFIGURE_MONITORING);
		declareRegistryImage(IMG_REGISTER_DETAILS_WIZARD, REGISTER_DETAILS_WIZARD);
		declareRegistryImage(IMG_UPDATE_FLASH_WIZARD, UPDATE_FLASH_WIZARD);
	}

	private final static void declareRegistryImage(String key, String path) {
		// Default kept when the bundle cannot be found, so every key still gets a descriptor.
		ImageDescriptor desc = ImageDescriptor.getMissingImageDescriptor();
		Bundle bundle = Platform.getBundle(WorkbenchUIPlugin.PLUGIN_ID);
		URL url = null;
		if (bundle != null) {
			// FileLocator.find returns null when the path is not inside the bundle.
			url = FileLocator.find(bundle, new Path(path), null);
			desc = ImageDescriptor.createFromURL(url);
		}
		// Needs imageRegistry already created, so only declareImages may call this. ImageRegistry
		// rejects a key that is already registered, so keys must be unique.
		imageRegistry.put(key, desc);
	}

}
