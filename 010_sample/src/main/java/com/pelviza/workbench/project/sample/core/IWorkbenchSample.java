package com.pelviza.workbench.project.sample.core;

import java.util.ArrayList;

import org.eclipse.swt.graphics.Image;

/**
 * An element giving access to a workbench sample.
 * Operations to keep include identifying the sample, operations to find information about the sample and finally
 * operations to retrieve sample data.
 */
public interface IWorkbenchSample {
	
	// CONSTANTS
	/** Platform compatibility "All" string. */
	public static final String ALL_PLATFORMS_STRING = "All";
	
	/**
	 * Returns the name of the sample.
	 * 
	 * @return The sample name.
	 */
	public String getLabel();
	
	/**
	 * Returns the ID of the sample.
	 * 
	 * @return The sample ID.
	 */
	public String getID();
	
	/**
	 * Returns the description of the sample.
	 * 
	 * @return The sample description.
	 */
	public String getDescription();
	
	/**
	 * Returns the requirements text for the Readme file of the sample.
	 * 
	 * @return The requirements text.
	 */
	public String getReadmeRequirements();
	
	/**
	 * Returns the setup text for the Readme file of the sample.
	 * 
	 * @return The setup text.
	 */
	public String getReadmeSetup();
	
	/**
	 * Returns the run text for the Readme file of the sample.
	 * 
	 * @return The run text.
	 */
	public String getReadmeRun();

	/**
	 * Returns the troubleshooting text for the Readme file of the sample.
	 * 
	 * @return The troubleshooting text.
	 */
	public String getReadmeTroubleshooting();
	
	/**
	 * Returns the tested on text for the Readme file of the sample.
	 * 
	 * @return The tested on text.
	 */
	public String getReadmeTestedOn();
	
	/**
	 * Returns the path to the folder and files of the sample.
	 * 
	 * @return Template folder path.
	 */
	public String getTemplatePath();

	/**
	 * Returns the type of the sample.
	 * 
	 * @return The type of the sample.
	 */
	public String getType();
	
	/**
	 * Returns the icon of the sample if any, null otherwise.
	 * 
	 * @return The sample icon if exists, null otherwise.
	 */
	public Image getIcon();
	
	/**
	 * Returns whether the sample should be visible or not.
	 * 
	 * @return 'True' if the sample should be visible, 'false' otherwise.
	 */
	public boolean isVisible();
	
	/**
	 * Returns the source files for this sample.
	 * 
	 * @return String array consisting of source files for this sample.
	 */
	public String[] getSourceFiles();
	
	/**
	 * Returns the category of the sample.
	 * 
	 * @return Name of the category that contains this sample.
	 */
	public String getCategory();
	
	/**
	 * Returns whether the sample currently exists.
	 * 
	 * @return 'True' if the sample exists, 'false' otherwise.
	 */
	public boolean exists();	

	/**
	 * Returns the list of platforms compatible with this sample.
	 * 
	 * @return The compatible platforms.
	 */
	public ArrayList<String> getCompatiblePlatforms();
	
	/**
	 * Return whether this sample is compatible with all the platforms or not.
	 * 
	 * @return Whether this sample is compatible with all platforms.
	 */
	public boolean isCompatibleWithAll();
	
	/**
	 * Return whether this sample has the specified platform as compatible or not.
	 * 
	 * @param module Platform name.
	 * @return Whether this sample is compatible with specified platform.
	 */
	public boolean isCompatibleWithPlatform(String module);
	
	/**
	 * Checks whether this sample is valid.
	 * 
	 * @return True if the sample is valid, false otherwise.
	 */
	public boolean isValidSample();
	
	/**
	 * Returns this attribute value if exists, null otherwise.
	 * 
	 * @param key The sample attribute name.
	 * @return Attribute value if exists, null otherwise.
	 */
	public String getAttribute(String key);
	
	/**
	 * Returns the specific attribute pattern.
	 * 
	 * @return The pattern.
	 */
	public String getAttributePattern(String key);
	
	/**
	 * Returns whether the given attribute is required or not.
	 * 
	 * @return True if attribute is required, false otherwise.
	 */
	public boolean isAttributeRequired(String key);
	
	/**
	 * Disposes the resources held by the sample.
	 */
	public void destroy();
	
}
