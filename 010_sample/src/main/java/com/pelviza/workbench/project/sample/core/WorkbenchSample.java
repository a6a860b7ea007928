package com.pelviza.workbench.project.sample.core;

import com.pelviza.workbench.project.sample.WorkbenchPrjSamplePlugin;
import com.pelviza.workbench.project.sample.internal.core.ExtraAttribute;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.swt.graphics.Image;

/**
 * Representation of a Workbench sample.
 */
public class WorkbenchSample implements IWorkbenchSample {
	
	// VARIABLES
	// ID
	private String id = "";
	private String label = "";	// Used for displaying to users
	// Basic info
	private String description = "";
	private String type = "";
	private String projectPath = "";
	private String category = "";
	private String iconPath = "";
	private String dataPath = "";
	private String sampleFiles = "";
	
	private Image defaultIcon = null;
	private Image icon = null;
	
	private String readmeRequirements = "";
	private String readmeSetup = "";
	private String readmeRun = "";
	private String readmeTroubleshooting = "";
	private String readmeTestedOn = "";
	
	// Extra attributes and their values
	private HashMap<ExtraAttribute, String> attributes;
	/**
	 * Defaults to false, so a sample stays hidden until setVisible(true) is called.
	 */
	private boolean visible;
	
	// Compatible platforms
	private ArrayList<String> compatiblePlatforms = new ArrayList<String>();

	// METHODS
	/**
	 * Creates a sample with the given label.
	 * 
	 * @param label Label of the sample.
	 */
	public WorkbenchSample(String label) {
		this.label = label;
		
		// Keys are ExtraAttribute objects rather than names. ExtraAttribute does not override
		// equals, so two elements with the same name are separate keys.
		attributes = new HashMap<ExtraAttribute, String>();
	}
	
	/**
	 * Set the ID of the sample.
	 * 
	 * @param id ID of the sample.
	 */
	public void setID(String id) {
		this.id = id;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.workbench.project.sample.core.IWorkbenchSample#getID()
	 */
	public String getID() {
		return id;
	}
	
	/**
	 * Set the description of the sample.
	 * 
	 * @param description Description of sample.
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.workbench.project.sample.core.IWorkbenchSample#getDescription()
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Sets the type of the sample.
	 * 
	 * @param type Sample type.
	 */
	public void setType(String type) {
		this.type = type;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.workbench.project.sample.core.IWorkbenchSample#getType()
	 */
	public String getType() {
		return type;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.workbench.project.sample.core.IWorkbenchSample#exists()
	 */
	public boolean exists() {
		// Always true for this class.
		return true;
	}
	
	/**
	 * Set the visibility of the sample.
	 * 
	 * @param visible Whether the sample should be visible.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.workbench.project.sample.core.IWorkbenchSample#isVisible()
	 */
	public boolean isVisible() {
		return visible;
	}
	
	/**
	 * Sets category of the sample.
	 * 
	 * @param category The category name.
	 */
	public void setCategory(String category) {
		this.category = category;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.workbench.project.sample.core.IWorkbenchSample#getCategory()
	 */
	public String getCategory() {
		return category;
	}
	
	/**
	 * Sets the path to the sample template.
	 * 
	 * @param dataPath Template path.
	 */
	public void setTemlatePath(String dataPath) {
		this.dataPath = dataPath;
	}
	
	/**
	 * Get the template path associated to the sample.
	 * 
	 * @return dataPath String path to folder and files.
	 */
	public String getTemplatePath() {
		return dataPath;
	}
	
	/**
	 * Sets the path to the sample icon if any, null otherwise.
	 * 
	 * @param iconPath Icon path.
	 */
	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.workbench.project.sample.core.IWorkbenchSample#getIcon()
	 */
	public Image getIcon() {
		// A loaded icon is cached, so the file is read at most once. A missing or non-file path is
		// checked again on every call and yields the default icon, which may itself be null.
		if (icon == null && iconPath == null)
			return defaultIcon;
		if (icon != null)
			return icon;
		File imageFile = new File(iconPath);
		if (imageFile.exists() && imageFile.isFile()) {
			// This image belongs to the sample and is released in destroy.
			icon = new Image(WorkbenchPrjSamplePlugin.getStandardDisplay(), imageFile.toString());
			return icon;
		}		
		return defaultIcon;
	}
	
	/**
	 * Sets the compatible platforms for this sample.
	 * 
	 * @param compatibleModules ArrayList<String> containing compatible platforms.
	 */
	public void setCompatiblePlatform(ArrayList<String> compatibleModules) {
		// Keeps the caller's list itself, so later changes to it by the caller show up here.
		this.compatiblePlatforms = compatibleModules;
	}
	
	/**
	 * Adds a compatible platform for this sample.
	 * 
	 * @param moduleName String as platform name.
	 */
	public void addCompatiblePlatforms(String moduleName) {
		// Adds a platform only if it is not already listed, so the list holds no duplicates.
		if (!this.compatiblePlatforms.contains(moduleName)) 
			this.compatiblePlatforms.add(moduleName);
	}
	
	/**
	 * Returns the list of compatibles platform with this sample.
	 * 
	 * @return ArrayList<String> of platforms.
	 */
	public ArrayList<String> getCompatiblePlatforms() {
		// Returns the internal list itself, so changes made by callers change this sample.
		return this.compatiblePlatforms;
	}
	
	/**
	 * Return whether this sample is compatible with all the platforms or not.
	 * 
	 * @return Whether this sample is compatible with all platforms.
	 */
	public boolean isCompatibleWithAll() {
		// A list that contains the "All" entry matches every platform.
		return this.compatiblePlatforms.contains(ALL_PLATFORMS_STRING);
	}
	
	/**
	 * Return whether this sample has the specified platform as compatible or not.
	 * 
	 * @param module Platform name.
	 * @return Whether this sample is compatible with specified platform.
	 */
	public boolean isCompatibleWithPlatform(String module) {
		if (this.isCompatibleWithAll()) return true;
		return this.compatiblePlatforms.contains(module);
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.workbench.project.sample.core.IWorkbenchSample#getLabel()
	 */
	public String getLabel() {
		return label;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.workbench.project.sample.core.IWorkbenchSample#getSourceFiles()
	 */
	public String[] getSourceFiles() {
		// Splits on commas without trimming. For example "a.c,b.c" gives two names, while "a.c,
		// b.c" gives "a.c" and " b.c". A null or empty value gives an empty array.
		if (sampleFiles != null && sampleFiles.length() > 0)
			return sampleFiles.split("\\,");
		else
			return new String[0];
	}
	
	/**
	 * Sets the source files for this sample.
	 * 
	 * @param sampleFiles String with files separated by commas.
	 */
	public void setSourceFiles(String sampleFiles) {
		this.sampleFiles = sampleFiles;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.workbench.project.sample.core.IWorkbenchSample#isValidSample()
	 */
	public boolean isValidSample() {
		// Sample must have at least these information: type, id, compatibility and template path.
		if (type.length() == 0 || id.length() == 0 || this.compatiblePlatforms.size() <= 0) return false;
		// The template path must name a folder that already exists on disk.
		if (dataPath.length() == 0) return false;
		File folder = new File(dataPath);
		if (!folder.exists() || !folder.isDirectory()) return false;
		// Additionally, it validates the extra attributes required by the sample.
		// Check all attributes exist and match the patterns.
		Set<ExtraAttribute> keys = attributes.keySet();
		Iterator<ExtraAttribute> it = keys.iterator();
		while (it.hasNext()) {
			ExtraAttribute at = it.next();
			// A required attribute with a null or empty value makes the sample invalid.
			if (at.isRequired()) {
				// Check the values
				if (attributes.get(at) == null || attributes.get(at).length() == 0)
					return false;
			}
			// A pattern is checked on every value that is set, required or not. Pattern.matches has
			// to match the whole value: with a pattern of "[0-9]+", "42" passes but "42a" fails.
			String pattern = at.getPattern();
			if (pattern != null && pattern.length() != 0 && attributes.get(at) != null) {
				Boolean match = Pattern.matches(pattern , attributes.get(at));
				if (!match)
					return false;
			}
		}
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.workbench.project.sample.core.IWorkbenchSample#getAttribute(java.lang.String)
	 */
	@Override
	public String getAttribute(String key) {
		ExtraAttribute at = this.getExtraAttribute(key);
		if (at == null)
			return null;
		return attributes.get(at);
	}
	
	/**
	 * Linear search by name. If two attributes share a name, the one returned depends on HashMap
	 * iteration order.
	 */
	private ExtraAttribute getExtraAttribute(String key) {
		Set<ExtraAttribute> keys = attributes.keySet();
		Iterator<ExtraAttribute> it = keys.iterator();
		while (it.hasNext()) {
			ExtraAttribute at = it.next();	
			if (at.getName().equals(key)) {
				return at;
			}
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.workbench.project.sample.core.IWorkbenchSample#isAttributeRequired(java.lang.String)
	 */
	@Override
	public boolean isAttributeRequired(String key) {
		ExtraAttribute at = this.getExtraAttribute(key);
		if (at == null)
			return false;
		return at.isRequired();
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.workbench.project.sample.core.IWorkbenchSample#getAttributePattern(java.lang.String)
	 */
	@Override
	public String getAttributePattern(String key) {
		ExtraAttribute at = this.getExtraAttribute(key);
		// An unknown key gives "", but a known attribute with no pattern gives null.
		if (at == null)
			return "";
		return at.getPattern();
	}
	
	/**
	 * Add an attribute to the sample.
	 * 
	 * @param key Attribute key.
	 * @param value	Attribute String value.
	 */
	public void addAttribute(ExtraAttribute key, String value) {
		// Putting the same ExtraAttribute object again replaces its value.
		attributes.put(key,value);
	}
	
	/**
	 * Sets the default icon to use as image.
	 * 
	 * @param icon The default icon to use if needed.
	 */
	public void setDefaultIcon(Image icon) {
		this.defaultIcon = icon;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.workbench.project.sample.core.IWorkbenchSample#getReadmeRequirements()
	 */
	public String getReadmeRequirements() {
		return readmeRequirements;
	}

	/**
	 * Sets the README requirements for this sample.
	 * 
	 * @param readmeRequirements Requirements for README.
	 */
	public void setReadmeRequirements(String readmeRequirements) {
		this.readmeRequirements = readmeRequirements;
	}

	/* (non-Javadoc)
	 * @see com.pelviza.workbench.project.sample.core.IWorkbenchSample#getReadmeSetup()
	 */
	public String getReadmeSetup() {
		return readmeSetup;
	}

	/**
	 * Sets the README setup for this sample.
	 * 
	 * @param readmeSetup Setup for README.
	 */
	public void setReadmeSetup(String readmeSetup) {
		this.readmeSetup = readmeSetup;
	}

	/* (non-Javadoc)
	 * @see com.pelviza.workbench.project.sample.core.IWorkbenchSample#getReadmeRun()
	 */
	public String getReadmeRun() {
		return readmeRun;
	}

	/**
	 * Sets the README run for this sample.
	 * 
	 * @param readmeRun Run for README.
	 */
	public void setReadmeRun(String readmeRun) {
		this.readmeRun = readmeRun;
	}

	/* (non-Javadoc)
	 * @see com.pelviza.workbench.project.sample.core.IWorkbenchSample#getReadmeTroubleshooting()
	 */
	public String getReadmeTroubleshooting() {
		return readmeTroubleshooting;
	}

	/**
	 * Sets the README troubleshooting for this sample.
	 * 
	 * @param readmeTroubleshooting Troubleshooting for README.
	 */
	public void setReadmeTroubleshooting(String readmeTroubleshooting) {
		this.readmeTroubleshooting = readmeTroubleshooting;
	}

	/* (non-Javadoc)
	 * @see com.pelviza.workbench.project.sample.core.IWorkbenchSample#getReadmeTestedOn()
	 */
	public String getReadmeTestedOn() {
		return readmeTestedOn;
	}

	/**
	 * Sets the README tested on for this sample.
	 * 
	 * @param readmeTestedOn Tested on for README.
	 */
	public void setReadmeTestedOn(String readmeTestedOn) {
		this.readmeTestedOn = readmeTestedOn;
	}

	/* (non-Javadoc)
	 * @see com.pelviza.workbench.project.sample.core.IWorkbenchSample#destroy()
	 */
	public void destroy() {
		// Disposes only the icon loaded from iconPath. The default icon stays with whoever
		// supplied it.
		if (icon != null) icon.dispose();
	}
	
}
