/*
 * Base for per-project settings backed by a cache and a project-scope preference node. Subclasses
 * supply that cache, defaults and the node name. Reads try the cache, then the node, then the
 * subclass default, and put the result into the cache. Writes update the node, flush it, then
 * update the cache. Session helpers turn plain names into QualifiedName keys through the static
 * map. setProject must be called before any read or write, since every one of them uses project.
 */
package com.pelviza.workbench.core;

import com.pelviza.workbench.WorkbenchPlugin;

import java.util.HashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.osgi.service.prefs.BackingStoreException;

public abstract class AbstractProjectDescriptor {

	/**
	 * Static, so one map serves every descriptor instance and subclass; an unmapped name gives a
	 * null key to the session helpers.
	 */
	protected static HashMap<String, QualifiedName> nameToQualified = new HashMap<String, QualifiedName>();

	protected IProject project;

	public void setProject(IProject value) {
		this.project = value;
	}

	public IProject getProject() {
		return project;
	}

	protected abstract void init();

	/**
	 * Operations for user-property read/write.
	 */
	public String getProjectValue(String name) {
		// Only a non-null cached value skips the lookup, so a name cached as null is looked up
		// again on each call.
		String value = getProperty(name);
		if (value != null)
			return value;
		else {
			String dflt = getDefaultProjectValue(name);
			IScopeContext projectScope = new ProjectScope(project);
			IEclipsePreferences prefs = null;
			prefs = projectScope.getNode(getNode());
			value = dflt;
			// With no node, the subclass default is used as is.
			if (prefs != null)
				value = prefs.get(name, dflt);
			// The result is cached even when it is only the default.
			setProperty(name, value);
			return value;
		}
	}

	public void setProjectValue(String name, String value) {
		try {
			IScopeContext projectScope = new ProjectScope(project);
			IEclipsePreferences prefs = null;
			prefs = projectScope.getNode(getNode());
			// Nothing is written and the cache is left unchanged unless the node itself still
			// exists.
			if (prefs != null && prefs.nodeExists("")) { //$NON-NLS-1$
				// A null value removes the key, so later reads fall back to the default.
				if (value == null)
					prefs.remove(name);
				else
					prefs.put(name, value);
				try {
					// A failed flush is only logged; the cache is still updated below, so reads in
					// this session see the new value.
					prefs.flush();
				} catch (BackingStoreException e) {
					WorkbenchPlugin.logWarning(null, e);
				}
				setProperty(name, value);
			}
		} catch (BackingStoreException e) {
			WorkbenchPlugin.logWarning(null, e);
		}
	}

	/**
	 * Utility method to read property and log error.
	 */
	protected String getSessionProperty(QualifiedName name) {
		String value = null;
		try {
			// A CoreException is logged and null is returned.
			value = (String) project.getSessionProperty(name);
		} catch (CoreException e) {
			WorkbenchPlugin.logError("Error reading project properties: " + project.getName(), e);
		}
		return value;
	}

	/**
	 * Utility method to write property and log error.
	 */
	protected void setSessionProperty(QualifiedName name, Object value) {
		try {
			project.setSessionProperty(name, value);
		} catch (CoreException e) {
			WorkbenchPlugin.logError("Error setting project properties: " + project.getName(), e);
		}
	}

	/**
	 * Utility method to write property and log error.
	 */
	protected void setPersistantProperty(QualifiedName name, String value) {
		try {
			// Unlike session properties, persistent properties are kept across workbench restarts.
			project.setPersistentProperty(name, value);
		} catch (CoreException e) {
			WorkbenchPlugin.logError("Error setting project properties: " + project.getName(), e);
		}
	}

	// ******************** Must be overridden ********************

	protected abstract String getDefaultProjectValue(String name);
	protected abstract String getProperty(String name);
	protected abstract void setProperty(String name, String value);
	protected abstract String getNode();

	// ******************** end must be overridden ********************

	public void setPropertyForSession(String name, String value) {
		QualifiedName qualified = nameToQualified.get(name);
		setSessionProperty(qualified, value);
	}

	public String getPropertyForSession(String name) {
		QualifiedName qualified = nameToQualified.get(name);
		return getSessionProperty(qualified);
	}

}
