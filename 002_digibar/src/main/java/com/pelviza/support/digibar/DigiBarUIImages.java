/*
 * Keeps one lazily built JFace image registry for the plugin's icons. The first call to either
 * registry accessor creates it on the standard display and registers every icon under its IMG_
 * key, with each descriptor resolved from a path inside the plugin bundle. Callers then fetch
 * images or descriptors by key. Both registry accessors lock the class, so the registry is built
 * once.
 */
package com.pelviza.support.digibar;

import com.pelviza.support.digibar.utils.NCViewUtils;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

public class DigiBarUIImages
{	
	/**
	 * Stays null until the first accessor call; after that it is only read.
	 */
	private static ImageRegistry imageRegistry;
		
	/**
	 * Paths are relative to the bundle root, e.g. ETOOL_SYNC1 becomes
	 * "icons/etool16/Synchronize.png".
	 */
	private static final String pathPreffix = "icons/"; //$NON-NLS-1$
	private static final String VIEW = "view16/"; //$NON-NLS-1$
	private static final String ETOOL = "etool16/"; //$NON-NLS-1$
	
	// Images
	public static final String KEY_IMAGE = pathPreffix + "keys_image.png"; //$NON-NLS-1$
	
	public static final String VIEW_NOTIFICATION_CENTER = pathPreffix + VIEW + "notification_center.png"; //$NON-NLS-1$
	
	public static final String ETOOL_FILTER = pathPreffix + ETOOL + "filter.gif"; //$NON-NLS-1$
	
	public static final String ETOOL_CONFIGURATION = pathPreffix + ETOOL + "configuration.png"; //$NON-NLS-1$
	
	public static final String ETOOL_REFRESH = pathPreffix + ETOOL + "refresh.gif"; //$NON-NLS-1$
	
	public static final String ETOOL_SYNC1 = pathPreffix + ETOOL + "Synchronize.png"; //$NON-NLS-1$
	
	public static final String ETOOL_SYNC2 = pathPreffix + ETOOL + "Synchronize2.png"; //$NON-NLS-1$

	public static final String ETOOL_SYNC3 = pathPreffix + ETOOL + "Synchronize3.png"; //$NON-NLS-1$
	
	public static final String ETOOL_SYNC4 = pathPreffix + ETOOL + "Synchronize4.png"; //$NON-NLS-1$
	
	public static final String ETOOL_SYNC5 = pathPreffix + ETOOL + "Synchronize5.png"; //$NON-NLS-1$
	
	public static final String ETOOL_SYNC6 = pathPreffix + ETOOL + "Synchronize6.png"; //$NON-NLS-1$
	
	public static final String ETOOL_SYNC7 = pathPreffix + ETOOL + "Synchronize7.png"; //$NON-NLS-1$
	
	public static final String ETOOL_SYNC8 = pathPreffix + ETOOL + "Synchronize8.png"; //$NON-NLS-1$
	
	/**
	 * The IMG_ constants are registry keys, not paths; declareImages pairs each one with its path
	 * constant.
	 */
	public static final String IMG_KEY_IMAGE = "IMG_KEY_IMAGE"; //$NON-NLS-1$ 
	
	public static final String IMG_VIEW_NOTIFICATION_CENTER = "IMG_VIEW_NOTIFICATION_CENTER"; //$NON-NLS-1$
	
	public static final String IMG_ETOOL_FILTER = "IMG_ETOOL_FILTER"; //$NON-NLS-1$
	
	public static final String IMG_ETOOL_CONFIGURATION = "IMG_ETOOL_CONFIGURATION"; //$NON-NLS-1$
	
	public static final String IMG_ETOOL_REFRESH = "IMG_ETOOL_REFRESH"; //$NON-NLS-1$
	
	public static final String IMG_ETOOL_SYNC1 = "IMG_ETOOL_SYNC1"; //$NON-NLS-1$

	public static final String IMG_ETOOL_SYNC2 = "IMG_ETOOL_SYNC2"; //$NON-NLS-1$
	
	public static final String IMG_ETOOL_SYNC3 = "IMG_ETOOL_SYNC3"; //$NON-NLS-1$
	
	public static final String IMG_ETOOL_SYNC4 = "IMG_ETOOL_SYNC4"; //$NON-NLS-1$
	
	public static final String IMG_ETOOL_SYNC5 = "IMG_ETOOL_SYNC5"; //$NON-NLS-1$

	public static final String IMG_ETOOL_SYNC6 = "IMG_ETOOL_SYNC6"; //$NON-NLS-1$

	public static final String IMG_ETOOL_SYNC7 = "IMG_ETOOL_SYNC7"; //$NON-NLS-1$
	
	public static final String IMG_ETOOL_SYNC8 = "IMG_ETOOL_SYNC8"; //$NON-NLS-1$
	
	/**
	 * initialize the registry.
	 */
	public static synchronized ImageRegistry initializeImageRegistry()
	{
		// Guards the single call to declareImages, which must not run twice on one registry.
		if (imageRegistry == null)
		{
			imageRegistry = new ImageRegistry(NCViewUtils.getStandardDisplay());
			declareImages();
		}
		
		return imageRegistry;
	}	
	
	
	/**
	 * get image.
	 */
	public static Image getImage(String key)
	{
		// The registry builds the Image from its descriptor on first request and owns it
		// afterwards, so callers must not dispose it.
		return getImageRegistry().get(key);
	}
	
	/**
	 * get image descriptor.
	 */
	public static ImageDescriptor getImageDescriptor(String key)
	{
		return getImageRegistry().getDescriptor(key);
	}
	
	/**
	 * get image registry.
	 */
	public static synchronized ImageRegistry getImageRegistry()
	{
		// The check runs under the class lock, so it never sees a registry whose images are still
		// being declared.
		if (imageRegistry == null)
		{
			// Same class lock as the enclosing method; Java locks are reentrant, so this nested
			// call does not block.
			initializeImageRegistry();
		}
		return imageRegistry;
	}
	
	/**
	 * To add an icon, define a path constant and a key constant and register the pair here.
	 */
	private static void declareImages()
	{
		declareRegistryImage(IMG_KEY_IMAGE, KEY_IMAGE);
		
		declareRegistryImage(IMG_VIEW_NOTIFICATION_CENTER, VIEW_NOTIFICATION_CENTER);
		
		declareRegistryImage(IMG_ETOOL_FILTER, ETOOL_FILTER);
		
		declareRegistryImage(IMG_ETOOL_CONFIGURATION, ETOOL_CONFIGURATION);
		
		declareRegistryImage(IMG_ETOOL_REFRESH, ETOOL_REFRESH);
		
		declareRegistryImage(IMG_ETOOL_SYNC1, ETOOL_SYNC1);
		
		declareRegistryImage(IMG_ETOOL_SYNC2, ETOOL_SYNC2);

		declareRegistryImage(IMG_ETOOL_SYNC3, ETOOL_SYNC3);
		
		declareRegistryImage(IMG_ETOOL_SYNC4, ETOOL_SYNC4);
		
		declareRegistryImage(IMG_ETOOL_SYNC5, ETOOL_SYNC5);

		declareRegistryImage(IMG_ETOOL_SYNC6, ETOOL_SYNC6);

		declareRegistryImage(IMG_ETOOL_SYNC7, ETOOL_SYNC7);
		
		declareRegistryImage(IMG_ETOOL_SYNC8, ETOOL_SYNC8);
	}
	
	private static final void declareRegistryImage(String key, String path)
	{
		// Stays the missing-image placeholder when the bundle cannot be found.
		ImageDescriptor desc = ImageDescriptor.getMissingImageDescriptor();	
		Bundle bundle = Platform.getBundle(digiBarPlugin.PLUGIN_ID);
		URL url = null;
		if (bundle != null) 
		{
			// The path is looked up inside the bundle without locale overrides, since the override
			// map is null.
			url = FileLocator.find(bundle, new Path(path), null);
			desc = ImageDescriptor.createFromURL(url);
		}
		// JFace's ImageRegistry.put rejects a key that is already registered, which is why this
		// runs only under the null check.
		imageRegistry.put(key, desc);
	}
}
