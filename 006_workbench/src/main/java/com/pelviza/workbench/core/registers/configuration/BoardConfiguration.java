/*
 * Resolves base-board register configurations to XML files found when the class loads, and builds
 * instances bound to one such file. The static block scans the board file list once and keys each
 * existing file by its lowercased "prefix_id" stem. It then fills the inherited static
 * elementClass map, which links XML element paths to the Root, RegisterGroup, Register and
 * BitField classes and their one-String setters. Every later lookup, in the constructors, setName
 * and getConfiguration, puts "reg_" before the requested name and lowercases the result, so only
 * files named "reg_..." in any case can be found.
 */
package com.pelviza.workbench.core.registers.configuration;

import com.pelviza.workbench.WorkbenchPlugin;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BoardConfiguration extends RegisterConfiguration {
	
	/**
	 * Keys are lowercased file-name stems, e.g. "Reg_Abc1.xml" is stored under "reg_abc1", and a
	 * later file with the same stem replaces an earlier one. The field must stay above the static
	 * block so the map exists before init fills it.
	 */
	protected static final HashMap<String, File> configurations = new HashMap<String, File>();
	
	static {
		init();
	}
	
	@Override
	public String[] getAvailableConfigurations() {
		// Files whose name doesn't match the stricter ".xml" pattern are left out. The order
		// follows the HashMap, and names keep their file-name case, e.g. "Abc1".
		String[] res = new String[configurations.size()];
		int i = 0;
		for (File f : configurations.values()) {
			String name = f.getName();
			Pattern p = Pattern.compile("[a-zA-Z]+_([a-zA-Z0-9]+)\\.xml");
			Matcher m = p.matcher(name);
			if (m.matches()) {
				res[i] = m.group(1);
				i++;
			}
		}
		// Trims the slots left empty by skipped files, so the array can be shorter than the map,
		// or empty.
		return Arrays.copyOf(res, i);
	}
		
	@Override
	public IRegisterConfiguration getConfiguration(String name)
			throws UnSupportedDeviceException {
		// Builds a new instance on the found file and leaves this one unchanged; e.g. "ABC1" is
		// looked up as "reg_abc1".
		File f = configurations.get(("reg_"+name).toLowerCase());
		if (f != null) {
			return new BoardConfiguration(f, name);
		}
		throw new UnSupportedDeviceException("base board "+name);
	}
	
	/**
	 * The same string picks the file and becomes the name; regGroups starts empty and keeps
	 * insertion order.
	 */
	protected BoardConfiguration(String name) throws UnSupportedDeviceException {
		File f = configurations.get(("reg_"+name).toLowerCase());
		if (f != null) {
			confFile = f;
			this.name = name;
			this.regGroups = new LinkedHashMap<>();
			return;
		}
		throw new UnSupportedDeviceException("base board "+name);
	}	 

	/**
	 * The file is found by confName while name is stored as given, so a board can carry its own
	 * name on a differently named file; the exception text still shows name.
	 */
	protected BoardConfiguration(String name, String confName) throws UnSupportedDeviceException {
		File f = configurations.get(("reg_"+confName).toLowerCase());
		if (f != null) {
			confFile = f;
			this.name = name;
			this.regGroups = new LinkedHashMap<>();
			return;
		}
		throw new UnSupportedDeviceException("base board "+name);
	}	 
	
	/**
	 * Does no lookup, so the caller must pass a file taken from the map, as getConfiguration does.
	 */
	protected BoardConfiguration(File f, String name) {
		this.confFile = f;
		this.name = name;
		this.regGroups = new LinkedHashMap<>();
	}
	
	@Override
	public String getName() {
		return this.name;
	}
	
	@Override
	public void setName(String name) throws UnSupportedDeviceException {
		// The lookup runs first, so on failure the name and confFile keep their old values.
		File f = configurations.get(("reg_"+name).toLowerCase());
		if (f == null) {
			throw new UnSupportedDeviceException("base board "+name);
		}
		this.name = name;
		confFile = f;
	}
		
	/**
	 * One Matcher is reset for each file name, and group(1) is read only after matches() has
	 * succeeded. Each element is cast to File, so an element of another type throws
	 * ClassCastException, which is not caught on the way out of the static initializer.
	 */
	private static void fillConfiguration(List<?> c, Matcher m) {
		Iterator lit = c.listIterator();
		while (lit.hasNext()) {
	        File f = (File) lit.next();
            // Names without an underscore, such as "board.xml", are skipped, as are matching names
            // whose file does not exist.
            if (m.reset(f.getName()).matches() && f.exists()) {
            	configurations.put(m.group(1).toLowerCase(), f);
            }
		}
	}
	
	private static void fillConfigurations(Matcher matcher) {
		fillConfiguration(RegisterConfigurationFileFilter.getBoardConfigurationFiles(), matcher);
	}

	private static void init() {		
		
		// The trailing ".*" lets any suffix follow the stem, so "reg_abc1.xml" and
		// "reg_abc1_old.xml" both map to the key "reg_abc1".
		Pattern pattern = Pattern.compile("([a-zA-Z]+_[a-zA-Z0-9]+).*");
		Matcher matcher = pattern.matcher("");
		
		fillConfigurations(matcher);
		
		// Keys are an element name for a class or "parent>child" for a setter taking one String,
		// found by reflection. If a class or method is missing, the exception is logged, entries
		// already put remain, and the rest are skipped. The CPU and module classes write these
		// same keys with equal values.
		try {
			Class[] params = new Class[]{Class.forName("java.lang.String")};
			Class root = Class.forName("com.pelviza.workbench.core.registers.configuration.Root");
			elementClass.put("register_configuration>label", root.getMethod("setName", params));
			elementClass.put("register_configuration>desc", root.getMethod("setDescription", params));
			elementClass.put("register_configuration>baseaddr", root.getMethod("setBaseAddress", params));
			elementClass.put("register_configuration>reg_len", root.getMethod("setRegLength", params));
			
			Class regGroup = Class.forName("com.pelviza.workbench.core.registers.configuration.RegisterGroup");
			elementClass.put("reg_group", regGroup);
			// Under reg_group, "desc" feeds setName, while under register_configuration it goes to
			// setDescription.
			elementClass.put("reg_group>desc", regGroup.getMethod("setName", params));
			elementClass.put("reg_group>reg_len", regGroup.getMethod("setRegLength", params));
			elementClass.put("reg_group>gaddr", regGroup.getMethod("setGroupAddress", params));
			elementClass.put("reg_group>goffset", regGroup.getMethod("setGroupOffset", params));
			
			Class reg = Class.forName("com.pelviza.workbench.core.registers.configuration.Register");
			elementClass.put("reg", reg);
			elementClass.put("reg>name", reg.getMethod("setName", params));
			elementClass.put("reg>mnemonic", reg.getMethod("setMnemonic", params));
			elementClass.put("reg>addr", reg.getMethod("setAddress", params));
			elementClass.put("reg>offset", reg.getMethod("setOffset", params));
			elementClass.put("reg>comment", reg.getMethod("setComment", params));
			// "reg_len" maps to setLength on Register but to setRegLength on Root and
			// RegisterGroup.
			elementClass.put("reg>reg_len", reg.getMethod("setLength", params));
			
			Class bf = Class.forName("com.pelviza.workbench.core.registers.configuration.BitField");
			elementClass.put("bitfield", bf);
			elementClass.put("bitfield>start", bf.getMethod("setStart", params));
			elementClass.put("bitfield>end", bf.getMethod("setEnd", params));
			elementClass.put("bitfield>access", bf.getMethod("setAccessType", params));
			elementClass.put("bitfield>reset", bf.getMethod("setResetValue", params));
			elementClass.put("bitfield>comment", bf.getMethod("setComment", params));
			
		} catch (Exception e) {
			WorkbenchPlugin.logError(null, e);
		}

	}
}
