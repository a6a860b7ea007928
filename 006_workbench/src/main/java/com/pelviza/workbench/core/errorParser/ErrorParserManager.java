/*
 * Loads the "errorParser" contributions of the "com.pelviza.workbench" extension point into
 * ErrorParser wrappers and hands them out grouped by type. Every public getter first triggers the
 * lazy, synchronized load, then filters the shared cached list by an exact type string into a new
 * list. Calling shutdown drops the cache, so a later getter reads the extension registry again.
 */
package com.pelviza.workbench.core.errorParser;

import com.pelviza.workbench.internal.core.errorParser.ErrorParser;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.PlatformObject;

/**
 * Maintains the contributions to the errorParser extensionpoint.
 */
public class ErrorParserManager extends PlatformObject {
	/**
	 * Null means not yet loaded or dropped by shutdown; getters rely on initializeErrorParserList
	 * to fill it before iterating.
	 */
	private List<IActionErrorParser> fAllErrorParser = null;

	/**
	 * Reads and stores the "errorParser" contributions to the <code>errorParser</code>
	 * extension point.
	 */
	private synchronized void initializeErrorParserList() {
		// Because the method is synchronized, concurrent first calls build the list only once;
		// later calls skip the registry lookup.
		if (fAllErrorParser == null) {
			IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint("com.pelviza.workbench", "errorParser");
			IConfigurationElement[] elements = point.getConfigurationElements();

			// One ErrorParser per configuration element, in registry order, so an element count of
			// 3 yields 3 entries.
			fAllErrorParser = new ArrayList<IActionErrorParser>(elements.length);
			for (int i = 0; i < elements.length; i++) {
				IConfigurationElement element = elements[i];
				ErrorParser delegate = new ErrorParser(element);
				fAllErrorParser.add(delegate);
			}
		}
	}

	public List<IActionErrorParser> getNETOSErrorParser() {
		initializeErrorParserList();
		List<IActionErrorParser> netOsErrorParser = new ArrayList<IActionErrorParser>();
		for (IActionErrorParser errorParser : fAllErrorParser) {
			// The match is exact and case-sensitive, and the result is empty when no contribution
			// declares that type.
			if (errorParser.getType().equals("netos"))
				netOsErrorParser.add(errorParser);
		}
		return netOsErrorParser;
	}

	public List<IActionErrorParser> getDELErrorParser() {
		initializeErrorParserList();
		List<IActionErrorParser> delErrorParser = new ArrayList<IActionErrorParser>();
		for (IActionErrorParser errorParser : fAllErrorParser) {
			if (errorParser.getType().equals("del"))
				delErrorParser.add(errorParser);
		}
		return delErrorParser;
	}

	public List<IActionErrorParser> getPythonErrorParser() {
		initializeErrorParserList();
		List<IActionErrorParser> pythonErrorParser = new ArrayList<IActionErrorParser>();
		for (IActionErrorParser errorParser : fAllErrorParser) {
			if (errorParser.getType().equals("python")) {
				pythonErrorParser.add(errorParser);
			}
		}
		return pythonErrorParser;
	}
		
	public List<IActionErrorParser> getDiaErrorParser() {
		initializeErrorParserList();
		List<IActionErrorParser> diaErrorParser = new ArrayList<IActionErrorParser>();
		for (IActionErrorParser errorParser : fAllErrorParser) {
			if (errorParser.getType().equals("dia")) {
				diaErrorParser.add(errorParser);
			}
		}
		return diaErrorParser;
	}

	private void clearAllErrorParsers() {
		if (fAllErrorParser != null)
			fAllErrorParser.clear();
		// Nulling rather than only clearing makes the next getter reload the contributions.
		fAllErrorParser = null;
	}

	public void shutdown() {
		clearAllErrorParsers();
	}
}
