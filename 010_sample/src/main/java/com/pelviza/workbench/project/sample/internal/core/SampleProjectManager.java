package com.pelviza.workbench.project.sample.internal.core;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

import com.pelviza.workbench.project.sample.WorkbenchPrjSamplePlugin;
import com.pelviza.workbench.project.sample.core.IWorkbenchSample;
import com.pelviza.workbench.project.sample.core.IWorkbenchSampleCategory;
import com.pelviza.workbench.project.sample.core.WorkbenchSample;
import com.pelviza.workbench.project.sample.core.WorkbenchSampleCategory;

/**
 * Reads the samples and sample categories that plug-ins contribute to the
 * <code>com.pelviza.workbench.project.sample.samples</code> extension point.
 */
public class SampleProjectManager {

	// CONSTANTS
	/** Simple id of the samples extension point. */
	public static final String EXTENSION_POINT_SAMPLES = "samples"; //$NON-NLS-1$

	// VARIABLES
	private ArrayList<WorkbenchSample> samples;
	private ArrayList<WorkbenchSampleCategory> categories;

	/**
	 * Returns the contributed samples, read from the registry on the first call.
	 * 
	 * @return The samples.
	 */
	public IWorkbenchSample[] getSamples() {
		loadSamples();
		return samples.toArray(new IWorkbenchSample[samples.size()]);
	}

	/**
	 * Returns the contributed sample categories, read from the registry on the first call.
	 * 
	 * @return The categories.
	 */
	public IWorkbenchSampleCategory[] getCategories() {
		loadSamples();
		return categories.toArray(new IWorkbenchSampleCategory[categories.size()]);
	}

	/**
	 * Releases the samples' resources.
	 */
	public void shutdown() {
		if (samples != null)
			for (WorkbenchSample sample : samples)
				sample.destroy();
	}

	/**
	 * Builds the samples and categories from the extension registry.
	 */
	private synchronized void loadSamples() {
		if (samples != null)
			return;
		samples = new ArrayList<WorkbenchSample>();
		categories = new ArrayList<WorkbenchSampleCategory>();
		IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(
				WorkbenchPrjSamplePlugin.PLUGIN_ID, EXTENSION_POINT_SAMPLES);
		for (IConfigurationElement element : elements) {
			if ("category".equals(element.getName())) { //$NON-NLS-1$
				WorkbenchSampleCategory category = new WorkbenchSampleCategory(element.getAttribute("name")); //$NON-NLS-1$
				category.setIdentifier(element.getAttribute("id")); //$NON-NLS-1$
				category.setParentCategory(element.getAttribute("parentCategory")); //$NON-NLS-1$
				category.setType(element.getAttribute("type")); //$NON-NLS-1$
				categories.add(category);
			} else if ("sample".equals(element.getName())) //$NON-NLS-1$
				samples.add(createSample(element));
		}
	}

	/**
	 * Creates the sample that a <code>sample</code> element describes.
	 */
	private WorkbenchSample createSample(IConfigurationElement element) {
		WorkbenchSample sample = new WorkbenchSample(element.getAttribute("label")); //$NON-NLS-1$
		sample.setID(valueOf(element.getAttribute("id"))); //$NON-NLS-1$
		sample.setDescription(valueOf(element.getAttribute("description"))); //$NON-NLS-1$
		sample.setType(valueOf(element.getAttribute("type"))); //$NON-NLS-1$
		sample.setCategory(valueOf(element.getAttribute("category"))); //$NON-NLS-1$
		sample.setSourceFiles(element.getAttribute("sourceFiles")); //$NON-NLS-1$
		sample.setVisible(!"false".equalsIgnoreCase(element.getAttribute("visible"))); //$NON-NLS-1$ //$NON-NLS-2$
		Bundle bundle = Platform.getBundle(element.getContributor().getName());
		sample.setTemlatePath(valueOf(toFilePath(bundle, element.getAttribute("templatePath")))); //$NON-NLS-1$
		sample.setIconPath(toFilePath(bundle, element.getAttribute("icon"))); //$NON-NLS-1$
		for (IConfigurationElement platform : element.getChildren("platform")) //$NON-NLS-1$
			sample.addCompatiblePlatforms(platform.getAttribute("name")); //$NON-NLS-1$
		for (IConfigurationElement readme : element.getChildren("readme")) { //$NON-NLS-1$
			sample.setReadmeRequirements(valueOf(readme.getAttribute("requirements"))); //$NON-NLS-1$
			sample.setReadmeSetup(valueOf(readme.getAttribute("setup"))); //$NON-NLS-1$
			sample.setReadmeRun(valueOf(readme.getAttribute("run"))); //$NON-NLS-1$
			sample.setReadmeTroubleshooting(valueOf(readme.getAttribute("troubleshooting"))); //$NON-NLS-1$
			sample.setReadmeTestedOn(valueOf(readme.getAttribute("testedOn"))); //$NON-NLS-1$
		}
		for (IConfigurationElement attribute : element.getChildren("extraAttribute")) //$NON-NLS-1$
			sample.addAttribute(new ExtraAttribute(attribute), attribute.getAttribute("value")); //$NON-NLS-1$
		return sample;
	}

	/**
	 * Returns the file system path of a file or folder in the contributing bundle (extracted if
	 * the bundle is a jar), or null if there is none.
	 */
	private static String toFilePath(Bundle bundle, String path) {
		if (bundle == null || path == null)
			return null;
		URL entry = bundle.getEntry(path);
		if (entry == null)
			return null;
		try {
			return new File(FileLocator.toFileURL(entry).getPath()).getAbsolutePath();
		} catch (IOException e) {
			WorkbenchPrjSamplePlugin.logWarning("Cannot read " + path + " of " + bundle.getSymbolicName(), e); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
	}

	private static String valueOf(String value) {
		return value == null ? "" : value; //$NON-NLS-1$
	}
}
