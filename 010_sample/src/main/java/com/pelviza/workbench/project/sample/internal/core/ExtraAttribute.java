package com.pelviza.workbench.project.sample.internal.core;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Class to represent attributes that might exist on samples but the loader does
 * not know about
 */
public class ExtraAttribute {
	
	/*
	 * The original configuration element from the registry.
	 */
	private IConfigurationElement fElement;
	
	/**
	 * Creates a Workbench Sample Attribute
	 * @param element Extension point to parse
	 * 
	 */
	protected ExtraAttribute(IConfigurationElement element) {
		// Every accessor reads from this element on each call, so nothing is cached or validated
		// at construction.
		setConfigurationElement(element);
	}
	
	/*
	 * Sets the original configuration element.
	 */
	private void setConfigurationElement(IConfigurationElement element) {
		fElement = element;
	}
	
	/*
	 * Returns the original configuration element.
	 */
	protected IConfigurationElement getConfigurationElement() {
		return fElement;
	}
	
	/**
	 * Returns the name of this attribute.
	 * 
	 * @return The attribute name.
	 */
	public String getName() {
		// Each call reads the "name" attribute from the element. The result is null if the element
		// does not declare one.
		return this.getConfigurationElement().getAttribute("name");
	}
	
	/**
	 * Whether this attribute is required or not.
	 * 
	 * @return Whether this attribute is required or not.
	 */
	public boolean isRequired() {
		// A missing attribute means not required. Boolean.valueOf is true only for "true" in any
		// letter case, and any other text counts as false.
		String required = this.getConfigurationElement().getAttribute("required");
		if (required == null)
			return false;
		return Boolean.valueOf(required);
	}
	
	/**
	 * Returns the pattern value of this attribute if any.
	 * 
	 * @return The attribute pattern.
	 */
	public String getPattern() {
		// Null when the element has no "pattern" attribute. WorkbenchSample then skips the pattern
		// check.
		return this.getConfigurationElement().getAttribute("pattern");
	}
}
