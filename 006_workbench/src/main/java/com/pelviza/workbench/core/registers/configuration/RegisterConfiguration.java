package com.pelviza.workbench.core.registers.configuration;

import com.pelviza.workbench.WorkbenchPlugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds a RegisterElement tree from confFile. Each tag listed in elementClass
 * becomes a new child node; any other tag only has its attributes applied to the current node.
 */
public abstract class RegisterConfiguration extends DefaultHandler implements
		IRegisterConfiguration {
	// Constants.
	protected static final String PREFIX = "reg_";
	/**
	 * Keys are either a tag name, mapped to the Class to instantiate, or "tag>attribute", mapped
	 * to a setter taking one String. It is static, so every configuration instance shares the same
	 * mappings.
	 */
	protected static final HashMap<String, Object> elementClass = new HashMap<String, Object>();

	// Variables.
	protected String name;
	/**
	 * Keyed by group name, so a later group with the same name replaces the earlier one.
	 */
	protected HashMap<String, RegisterGroup> regGroups;

	protected Root root;

	protected File confFile;

	// Helpers.
	private StringBuffer charactersBuffer;
	private SAXParser parser;

	private RegisterElement currentElement;

	/**
	 * Class constructor.
	 */
	protected RegisterConfiguration() {
	}

	/**
	 * Parses the register configuration file into the internal structure.
	 */
	private void parse() {
		// Any exception is logged and swallowed. Groups added before the failure stay in
		// regGroups.
		try {
			charactersBuffer = new StringBuffer();

			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Validation errors go to error(), which DefaultHandler ignores, so they do not stop
			// the parse.
			spf.setValidating(true);
			// External general entities in the file are not resolved.
			spf.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			parser = spf.newSAXParser();

			// A new Root is built on every parse, and it becomes the bottom of the element stack.
			root = new Root(this);
			currentElement = root;
			// With no file set, nothing is parsed and regGroups stays empty.
			if (confFile != null)
				parser.parse(confFile, this);
		} catch (Exception e) {
			WorkbenchPlugin.logError(null, e);
			e.printStackTrace();
		}
	}

	/**
	 * Get the name of the current configuration.
	 * 
	 * @return The configuration name.
	 */
	public abstract String getName();

	/**
	 * Sets the configuration to load depending on the specified name.
	 * 
	 * @param name
	 *            The name of the configuration to load.
	 * 
	 * @throws UnSupportedDeviceException
	 *             If no configuration file is found for the specified name.
	 * 
	 * @see #getAvailableConfigurations()
	 * @see #getName()
	 * @see #getConfiguration(String)
	 */
	public abstract void setName(String name) throws UnSupportedDeviceException;

	/**
	 * Returns the available device names for which there is a configuration
	 * file.
	 * 
	 * @return The available device names.
	 * 
	 * @see #setName(String)
	 * @see #getConfiguration(String)
	 * @see #getName()
	 */
	public abstract String[] getAvailableConfigurations();

	/**
	 * Returns the configuration object for the specified configuration.
	 * 
	 * @param name
	 *            The name of the configuration to load.
	 * 
	 * @return The {@code IRegisterConfiguration} object associated with the
	 *         specified configuration.
	 * 
	 * @throws UnSupportedDeviceException
	 *             If no configuration file is found for the specified name.
	 * 
	 * @see #getAvailableConfigurations()
	 * @see #setName(String)
	 * @see #getName()
	 */
	public abstract IRegisterConfiguration getConfiguration(String name)
			throws UnSupportedDeviceException;

	/**
	 * Adds the given register group to the configuration.
	 * 
	 * @param group
	 *            {@code RegisterGroup} to add.
	 */
	@Override
	public void addRegisterGroup(RegisterGroup group) {
		regGroups.put(group.getName(), group);
		group.setDefaultValues();
	}

	/**
	 * Returns the register group with the specified name.
	 * 
	 * @param groupName
	 *            Name of the register group to get.
	 * 
	 * @return Register group with the specified name or null if the
	 *         configuration does not contain a group with that name.
	 * 
	 * @see #getAvailableRegisterGroups()
	 * @see #setName(String)
	 */
	@Override
	public RegisterGroup getRegisterGroup(String groupName) {
		// Parsing is lazy and depends only on the map being empty. A file that yields no groups is
		// therefore parsed again on every call.
		if (regGroups.size() == 0)
			parse();
		return regGroups.get(groupName);
	}

	/**
	 * Returns the available register groups.
	 * 
	 * @return Available register groups.
	 * 
	 * @see #getRegisterGroup(String)
	 * @see #setName(String)
	 * @see #addRegisterGroup(RegisterGroup)
	 */
	@Override
	public RegisterGroup[] getAvailableRegisterGroups() {
		if (regGroups.size() == 0)
			parse();
		Collection<RegisterGroup> groups = regGroups.values();
		return groups.toArray(new RegisterGroup[groups.size()]);
	}

	/**
	 * Receive notification of the start of an element.
	 * 
	 * <p>
	 * Creates the register element registered for the tag (if any) and sets
	 * its attributes through the registered setter methods.
	 * </p>
	 * 
	 * @param uri
	 *            The Namespace URI, or the empty string if the element has no
	 *            Namespace URI or if Namespace processing is not being
	 *            performed.
	 * @param localName
	 *            The local name (without prefix), or the empty string if
	 *            Namespace processing is not being performed.
	 * @param qName
	 *            The qualified name (with prefix), or the empty string if
	 *            qualified names are not available.
	 * @param attributes
	 *            The attributes attached to the element. If there are no
	 *            attributes, it shall be an empty Attributes object.
	 * 
	 * @throws SAXException
	 *             Any SAX exception, possibly wrapping another exception.
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Text is collected per element. It restarts at every opening tag, including nested ones.
		charactersBuffer = new StringBuffer();
		// Tags with no Class entry push nothing, so their attributes are applied to the element
		// already open. For the document element that is the Root.
		Object clazz = elementClass.get(qName);
		if (clazz == null) {
			if (currentElement == root)
				root.setRawName(qName);
			try {
				for (int i = 0; i < attributes.getLength(); i++) {
					String attr = attributes.getQName(i);
					String value = attributes.getValue(i);
					Method method = (Method) (elementClass.get(qName + ">"
							+ attr));
					method.invoke(currentElement, value);
				}
			} catch (IllegalArgumentException e) {
				WorkbenchPlugin.logError("Start of element: " + qName, e);
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				WorkbenchPlugin.logError("Start of element: " + qName, e);
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				WorkbenchPlugin.logError("Start of element: " + qName, e);
				e.printStackTrace();
			}
		} else {
			try {
				// The parent is linked before the attribute setters run. addChild runs only after
				// them, because RegisterGroup needs its name to be keyed in regGroups, and
				// setDefaultValues reads the parent.
				Object object = ((Class<?>) clazz).newInstance();
				RegisterElement parent = currentElement;
				currentElement = (RegisterElement) object;
				currentElement.setParent(parent);
				currentElement.setRawName(qName);
				for (int i = 0; i < attributes.getLength(); i++) {
					String attr = attributes.getQName(i);
					String value = attributes.getValue(i);
					Method method = (Method) (elementClass.get(qName + ">"
							+ attr));
					method.invoke(currentElement, value);
				}

				parent.addChild(currentElement);
			} catch (Exception e) {
				WorkbenchPlugin.logError("Start of element: " + qName, e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Receive notification of the character data inside an element.
	 * 
	 * @param ch
	 *            The characters.
	 * @param start
	 *            The start position in the character array.
	 * @param length
	 *            The number of characters to use from the character array.
	 * 
	 * @throws SAXException
	 *             Any SAX exception, possibly wrapping another exception.
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Buffer characters.
		String content = new String(ch);
		if (start + length <= ch.length) {
			// Each chunk is trimmed and followed by one space, so text delivered over several
			// calls is joined by single spaces.
			charactersBuffer.append(content.substring(start, start + length)
					.trim());
			charactersBuffer.append(' ');
		}
	}

	/**
	 * Receive notification of the end of an element.
	 * 
	 * <p>
	 * Finishes the current register element and moves back to its parent.
	 * </p>
	 * 
	 * @param uri
	 *            The Namespace URI, or the empty string if the element has no
	 *            Namespace URI or if Namespace processing is not being
	 *            performed.
	 * @param localName
	 *            The local name (without prefix), or the empty string if
	 *            Namespace processing is not being performed.
	 * @param qName
	 *            The qualified name (with prefix), or the empty string if
	 *            qualified names are not available.
	 * 
	 * @throws SAXException
	 *             Any SAX exception, possibly wrapping another exception.
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// This tests the raw name of the open element, not qName. A register's bit fields are
		// completed here, after all of its bitfield children have been added.
		if (currentElement.getRawName().equals(TAG_BITFIELD)) {
			((BitField) currentElement).setName(charactersBuffer.toString()
					.trim());
		} else if (currentElement.getRawName().equals(TAG_REGISTER))
			((Register) currentElement).checkBitFields();

		try {
			// Only tags that pushed a node in startElement pop one here. The Root is never popped.
			if (elementClass.get(qName) != null) {
				if (currentElement != root)
					currentElement = currentElement.getParent();
			}
		} catch (Exception e) {
			WorkbenchPlugin.logError("End of element: " + qName, e);
		}
	}
}
