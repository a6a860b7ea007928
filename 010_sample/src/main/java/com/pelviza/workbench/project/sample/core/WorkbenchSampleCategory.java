package com.pelviza.workbench.project.sample.core;

/**
 * Representation of a Workbench Sample category. Also used as a container for other categories for presentation.<br>
 */
public class WorkbenchSampleCategory implements IWorkbenchSampleCategory {

	/**
	 * Only name is set by the constructor. Identifier, parent category and type stay null until
	 * their setters are called.
	 */
	private String name;
	private String id;
	private String category;
	private String type;
	
	/**
	 * Creates a category with the given name.
	 * 
	 * @param name Name of the category.
	 */
	public WorkbenchSampleCategory(String name) {
		this.name = name;
	}
	
	/**
	 * Set the ID of the category.
	 * 
	 * @param id ID of the category.
	 */
	public void setIdentifier(String id) {
		this.id = id;
	}
	
	// Returns the identifier of the category
	public String getIdentifier() {
		return this.id;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.workbench.project.sample.core.IWorkbenchSampleCategory#getName()
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets parent category.
	 * 
	 * @param category Parent category name.
	 */
	public void setParentCategory(String category) {
		// Takes the parent category's name, not an object. Null means the category has no parent.
		this.category= category;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.workbench.project.sample.core.IWorkbenchSampleCategory#getParentCategory()
	 */
	public String getParentCategory() {
		return category;
	}
	
	/**
	 * Sets the type of the category.
	 * 
	 * @param type Category type.
	 */
	public void setType(String type) {
		this.type = type;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.workbench.project.sample.core.IWorkbenchSampleCategory#getType()
	 */
	public String getType() {
		return type;
	}
	
	
}
