/*
 * Holds a remote configuration of one type as a map of typed attributes, saved to and loaded from
 * an XML file named after the configuration. An instance is either saved (built by load or by
 * doSave) or a working copy (built by the constructor, getWorkingCopy or copy) that points to the
 * saved configuration it edits. Setters change only the copy's map and mark it dirty. doSave
 * writes the file, deletes the old one if the name or container changed, and reports the new saved
 * instance to the manager. The manager comes from the running plug-in, so locating local files,
 * saving and deleting all need the plug-in started.
 */
package com.pelviza.workbench.remoteConfiguration.internal.core;

import com.pelviza.workbench.remoteConfiguration.RemoteConfigurationPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationType;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A remote configuration: a named set of attributes of a configuration type, kept in a
 * <code>name.remoteConfiguration</code> file of its container (or of the plug-in's state folder
 * for local ones). An instance is either a saved configuration or a working copy of one.
 */
public class RemoteConfigurationWorkingCopy extends PlatformObject implements IRemoteConfigurationWorkingCopy {

	/**
	 * Null means a local configuration, stored under the manager's local location instead of in a
	 * workspace container.
	 */
	private IContainer container;
	private String name;
	private final RemoteConfigurationType type;
	/**
	 * Values are String, Integer, Boolean, List or Map as the setters store them; values loaded
	 * from a file keep their list and map entries as strings.
	 */
	private HashMap<String, Object> attributes = new HashMap<String, Object>();
	/** The saved configuration this copy edits; null for a new one. */
	private RemoteConfigurationWorkingCopy original;
	/**
	 * Stays true until load, or copyOf called with false from doSave, turns it off; the
	 * constructor always yields a working copy.
	 */
	private boolean workingCopy = true;
	/**
	 * Set by rename, the setters and setContainer, and cleared only by doSave.
	 */
	private boolean dirty;

	/**
	 * Creates a new working copy.
	 * 
	 * @param container Container of the configuration file, null for a local configuration.
	 * @param name Name of the configuration.
	 * @param type Type of the configuration.
	 */
	public RemoteConfigurationWorkingCopy(IContainer container, String name, RemoteConfigurationType type) {
		// A new instance has no original and no attributes, so exists returns false until it is
		// saved.
		this.container = container;
		this.name = name;
		this.type = type;
	}

	private static RemoteConfigurationsManager manager() {
		// getDefault is null before the plug-in starts and after it stops, so every caller of this
		// helper needs a started plug-in.
		return RemoteConfigurationPlugin.getDefault().getRemoteConfigurationManager();
	}

	private static CoreException error(String message, Throwable cause) {
		// The cause may be null, as load passes for an unknown type.
		return new CoreException(new Status(IStatus.ERROR, RemoteConfigurationPlugin.PLUGIN_ID, message, cause));
	}

	/**
	 * The attribute map is new but its values are shared, so a list or map value is the same
	 * object in both. The copy has no original and is not dirty.
	 */
	private RemoteConfigurationWorkingCopy copyOf(String newName, boolean asWorkingCopy) {
		RemoteConfigurationWorkingCopy copy = new RemoteConfigurationWorkingCopy(container, newName, type);
		copy.attributes = new HashMap<String, Object>(attributes);
		copy.workingCopy = asWorkingCopy;
		return copy;
	}

	/*
	 * IRemoteConfiguration
	 */
	public String getName() {
		return name;
	}

	public IPath getLocation() {
		// For a configuration named demo, the file is demo plus a dot and the extension, inside
		// the container's folder or the local location.
		IPath folder = container == null ? manager().getLocalLocation() : container.getLocation();
		return folder.append(name + "." + REMOTE_CONFIGURATION_FILE_EXTENSION); //$NON-NLS-1$
	}

	public IRemoteConfigurationType getType() {
		return type;
	}

	public boolean isLocal() {
		return container == null;
	}

	public String getAttribute(String attributeKey, String defaultValue) {
		// A missing key, or a value of another type, gives the default: a stored Integer read
		// through the String getter returns defaultValue.
		Object value = attributes.get(attributeKey);
		return value instanceof String ? (String) value : defaultValue;
	}

	public int getAttribute(String attributeKey, int defaultValue) {
		Object value = attributes.get(attributeKey);
		return value instanceof Integer ? ((Integer) value).intValue() : defaultValue;
	}

	public boolean getAttribute(String attributeKey, boolean defaultValue) {
		Object value = attributes.get(attributeKey);
		return value instanceof Boolean ? ((Boolean) value).booleanValue() : defaultValue;
	}

	public Map<?, ?> getAttribute(String attributeKey, Map<?, ?> defaultValue) {
		Object value = attributes.get(attributeKey);
		return value instanceof Map ? (Map<?, ?>) value : defaultValue;
	}

	public List<?> getAttribute(String attributeKey, List<?> defaultValue) {
		Object value = attributes.get(attributeKey);
		return value instanceof List ? (List<?>) value : defaultValue;
	}

	public Map<?, ?> getAttributes() {
		// Returns a new map on each call, so callers cannot change the attributes through it,
		// though list and map values are still shared.
		return new HashMap<String, Object>(attributes);
	}

	public boolean exists() {
		// A working copy exists only through its original's file; a saved configuration checks its
		// own file.
		if (workingCopy)
			return original != null && original.exists();
		return getLocation().toFile().isFile();
	}

	public String getMemento() {
		// The memento is the full path of the configuration file.
		return getLocation().toString();
	}

	public boolean contentsEqual(IRemoteConfiguration configuration) {
		// Name and container are ignored: only the type identifier and the attribute maps are
		// compared, and any other implementation gives false.
		return configuration instanceof RemoteConfigurationWorkingCopy
				&& ((RemoteConfigurationWorkingCopy) configuration).type.getIdentifier().equals(type.getIdentifier())
				&& ((RemoteConfigurationWorkingCopy) configuration).attributes.equals(attributes);
	}

	public IRemoteConfigurationWorkingCopy getWorkingCopy() {
		RemoteConfigurationWorkingCopy copy = copyOf(name, true);
		// A copy made from a working copy takes that copy's original, so original is always a
		// saved configuration or null, never another working copy.
		copy.original = workingCopy ? original : this;
		return copy;
	}

	public IRemoteConfigurationWorkingCopy copy(String newName) {
		// No original is set, so saving this copy writes a new file and deletes none.
		return copyOf(newName, true);
	}

	public boolean isWorkingCopy() {
		return workingCopy;
	}

	public void delete() throws CoreException {
		// A working copy deletes its original's file; one with no original has nothing on disk, so
		// the method returns at once.
		RemoteConfigurationWorkingCopy saved = workingCopy ? original : this;
		if (saved == null)
			return;
		saved.getLocation().toFile().delete();
		saved.refreshContainer();
		// The manager is told only after the file is gone and the container has been refreshed.
		manager().configurationRemoved(saved);
	}

	/*
	 * IRemoteConfigurationWorkingCopy
	 */
	public void rename(String newName) {
		// The copy becomes dirty only when the name actually changes; the file keeps its old name
		// until doSave.
		if (!newName.equals(name))
			dirty = true;
		name = newName;
	}

	private void set(String attributeKey, Object value) {
		// A null value removes the key, so the getters then return their defaults. Dirty is set
		// even when nothing changes.
		if (value == null)
			attributes.remove(attributeKey);
		else
			attributes.put(attributeKey, value);
		dirty = true;
	}

	public void setAttribute(String attributeKey, String value) {
		set(attributeKey, value);
	}

	public void setAttribute(String attributeKey, int value) {
		set(attributeKey, Integer.valueOf(value));
	}

	public void setAttribute(String attributeKey, boolean value) {
		set(attributeKey, Boolean.valueOf(value));
	}

	public void setAttribute(String attributeKey, List<?> value) {
		set(attributeKey, value == null ? null : new ArrayList<Object>(value));
	}

	public void setAttribute(String attributeKey, Map<?, ?> value) {
		set(attributeKey, value == null ? null : new LinkedHashMap<Object, Object>(value));
	}

	public void setContainer(IContainer target) {
		// A null target makes the configuration local; the file moves only on doSave.
		container = target;
		dirty = true;
	}

	public boolean isDirty() {
		return dirty;
	}

	@SuppressWarnings("unchecked")
	public void setAttributes(Map<?, ?> newAttributes) {
		// The whole map is replaced, so keys missing from newAttributes are dropped. Keys must be
		// strings, because doSave reads them as String.
		attributes = new HashMap<String, Object>((Map<String, Object>) newAttributes);
		dirty = true;
	}

	public IRemoteConfiguration getOriginal() {
		return original;
	}

	/**
	 * Writes the configuration file (removing the old one when the copy was renamed or moved)
	 * and returns the saved configuration.
	 */
	public IRemoteConfiguration doSave() throws CoreException {
		// The path comes from the current name and container, so a rename or setContainer made
		// before this call writes the file to the new place.
		File file = getLocation().toFile();
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement("remoteConfiguration"); //$NON-NLS-1$
			root.setAttribute("type", type.getIdentifier()); //$NON-NLS-1$
			document.appendChild(root);
			// attributes is a HashMap, so the order of attribute elements in the file is not
			// fixed.
			for (Map.Entry<String, Object> attribute : attributes.entrySet())
				root.appendChild(write(document, attribute.getKey(), attribute.getValue()));
			// Creates any missing parent folders, such as the local location on the first save.
			file.getParentFile().mkdirs();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
			transformer.transform(new DOMSource(document), new StreamResult(file));
		} catch (Exception e) {
			// Any failure while building or writing the document ends here, before the old file is
			// touched or the manager is told.
			throw error("Cannot save the configuration " + name, e); //$NON-NLS-1$
		}
		// The new file is written first, and the old one is deleted only if the path changed. For
		// example, with the original saved as a and the copy renamed b, b's file is written and
		// then a's is deleted.
		if (original != null && !original.getLocation().equals(getLocation())) {
			original.getLocation().toFile().delete();
			original.refreshContainer();
		}
		// This container is refreshed after the old file's container, so a move shows up in both.
		refreshContainer();
		// The saved instance is a non-working copy with its own attribute map. Because it becomes
		// this copy's original, a later save under another name deletes this file.
		RemoteConfigurationWorkingCopy saved = copyOf(name, false);
		IRemoteConfiguration previous = original;
		original = saved;
		dirty = false;
		// The manager gets the replaced original (null on a first save) and the new saved
		// configuration.
		manager().configurationSaved(previous, saved);
		return saved;
	}

	private void refreshContainer() throws CoreException {
		// Local configurations have no container and sit outside the workspace, so only workspace
		// ones are refreshed, one level deep.
		if (container != null)
			container.refreshLocal(IResource.DEPTH_ONE, null);
	}

	private static Element write(Document document, String key, Object value) {
		// Integer, Boolean, List and Map pick int, boolean, list and map; any other value is
		// written as a string. For example, key port with value 22 gives an intAttribute with key
		// port and value 22.
		String kind = value instanceof Integer ? "int" : value instanceof Boolean ? "boolean" //$NON-NLS-1$ //$NON-NLS-2$
				: value instanceof List ? "list" : value instanceof Map ? "map" : "string"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Element element = document.createElement(kind + "Attribute"); //$NON-NLS-1$
		element.setAttribute("key", key); //$NON-NLS-1$
		// List and map entries are written with String.valueOf, so they load back as strings: a
		// list of the Integers 1 and 2 comes back as "1" and "2".
		if (value instanceof List) {
			for (Object entry : (List<?>) value) {
				Element child = document.createElement("listEntry"); //$NON-NLS-1$
				child.setAttribute("value", String.valueOf(entry)); //$NON-NLS-1$
				element.appendChild(child);
			}
		} else if (value instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				Element child = document.createElement("mapEntry"); //$NON-NLS-1$
				child.setAttribute("key", String.valueOf(entry.getKey())); //$NON-NLS-1$
				child.setAttribute("value", String.valueOf(entry.getValue())); //$NON-NLS-1$
				element.appendChild(child);
			}
		} else
			element.setAttribute("value", String.valueOf(value)); //$NON-NLS-1$
		return element;
	}

	/**
	 * Reads a saved configuration from its file.
	 * 
	 * @param container Container of the file, null for a local configuration.
	 * @param file The configuration file.
	 * @param manager The manager that knows the configuration types.
	 * @return The saved configuration.
	 * @throws CoreException If the file cannot be read or its type is unknown.
	 */
	static RemoteConfigurationWorkingCopy load(IContainer container, File file, RemoteConfigurationsManager manager)
			throws CoreException {
		Element root;
		try {
			// External entities, external DTDs, XInclude and entity expansion are turned off, so
			// the parse reads only the given file.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			root = factory.newDocumentBuilder().parse(file).getDocumentElement();
		} catch (Exception e) {
			throw error("Cannot read " + file, e); //$NON-NLS-1$
		}
		// The root's type attribute must name a type the manager knows; otherwise loading fails
		// with a CoreException.
		IRemoteConfigurationType type = manager.getRemoteConfigurationType(root.getAttribute("type")); //$NON-NLS-1$
		if (type == null)
			throw error("Unknown configuration type " + root.getAttribute("type") + " in " + file, null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String fileName = file.getName();
		// The name is the file name minus the dot and extension, so demo plus the dot and
		// extension gives demo. The file name must end that way.
		RemoteConfigurationWorkingCopy configuration = new RemoteConfigurationWorkingCopy(container,
				fileName.substring(0, fileName.length() - REMOTE_CONFIGURATION_FILE_EXTENSION.length() - 1),
				(RemoteConfigurationType) type);
		// A loaded configuration is saved rather than a working copy, and it has no original.
		configuration.workingCopy = false;
		NodeList nodes = root.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			// Skips text nodes, such as the indentation doSave writes between elements.
			if (!(nodes.item(i) instanceof Element))
				continue;
			Element element = (Element) nodes.item(i);
			String key = element.getAttribute("key"); //$NON-NLS-1$
			String value = element.getAttribute("value"); //$NON-NLS-1$
			// stringAttribute and any unknown tag fall to default and keep value as a String;
			// intAttribute goes through Integer.valueOf.
			switch (element.getTagName()) {
			case "intAttribute": //$NON-NLS-1$
				configuration.attributes.put(key, Integer.valueOf(value));
				break;
			case "booleanAttribute": //$NON-NLS-1$
				configuration.attributes.put(key, Boolean.valueOf(value));
				break;
			case "listAttribute": //$NON-NLS-1$
				ArrayList<String> list = new ArrayList<String>();
				NodeList entries = element.getElementsByTagName("listEntry"); //$NON-NLS-1$
				for (int j = 0; j < entries.getLength(); j++)
					list.add(((Element) entries.item(j)).getAttribute("value")); //$NON-NLS-1$
				configuration.attributes.put(key, list);
				break;
			case "mapAttribute": //$NON-NLS-1$
				LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
				NodeList mapEntries = element.getElementsByTagName("mapEntry"); //$NON-NLS-1$
				for (int j = 0; j < mapEntries.getLength(); j++)
					map.put(((Element) mapEntries.item(j)).getAttribute("key"), ((Element) mapEntries.item(j)).getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$
				configuration.attributes.put(key, map);
				break;
			default:
				configuration.attributes.put(key, value);
			}
		}
		return configuration;
	}
}
