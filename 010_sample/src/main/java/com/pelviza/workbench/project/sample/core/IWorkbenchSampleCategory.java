package com.pelviza.workbench.project.sample.core;

/**
 * An element giving access to a workbench sample category.
 * Groups samples per certain criteria OSGI, communications etc. providing introspection information about the category.
 */
public interface IWorkbenchSampleCategory {
	
	/**
	 * Returns the name of the category.
	 * 
	 * @return The category name.
	 */
	public String getName();
	
	/**
	 * Returns the identifier of the category.
	 * 
	 * @return The category identifier.
	 */	
	public String getIdentifier();

	/**
	 * Returns the parent category of the category
	 * 
	 * @return The parent category. Or null if no parent.
	 * 
	 */	
	public String getParentCategory();
	
	/**
	 * Returns the type of the category.
	 * 
	 * @return The type of the category.
	 */
	public String getType();
}
