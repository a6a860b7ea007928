/*
 * Finds module register configurations among XML files collected when the class loads and creates
 * instances tied to one of those files. The static block goes through the module file list once
 * and stores each file that exists under its lowercased "prefix_id" stem. It then registers, in
 * the inherited static elementClass map, XML element paths bound to the Root, RegisterGroup,
 * Register and BitField classes and their String setters. All lookups in the constructors, setName
 * and getConfiguration prepend "reg_" to the name and lowercase it, so files with another prefix
 * are never found.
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

public class ModuleConfiguration extends RegisterConfiguration {
	
	/**
	 * Keyed by the lowercased stem, e.g. "Reg_M2.xml" becomes "reg_m2", with a later duplicate
	 * replacing the earlier file. The field must come before the static block so it exists when
	 * init runs.
	 */
	protected static final HashMap<String, File> configurations = new HashMap<String, File>();
	
	static {
		init();
	}
	
	@Override
	public String[] getAvailableConfigurations() {
		// Files whose name doesn't match the stricter ".xml" pattern are left out. The order
		// follows the HashMap, and names keep their file-name case.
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
		// Drops the trailing slots of skipped files, so the result may be shorter than the map or
		// empty.
		return Arrays.copyOf(res, i);
	}

	@Override
	public IRegisterConfiguration getConfiguration(String name)
			throws UnSupportedDeviceException {
		// A hit yields a new instance and leaves this one as it was; e.g. "M2" is looked up as
		// "reg_m2", and a miss throws with the "module" prefix.
		File f = configurations.get(("reg_"+name).toLowerCase());
		if (f != null) {
			return new ModuleConfiguration(f, name);
		}
		throw new UnSupportedDeviceException("module "+name);
	}
	
	/**
	 * The name serves both as the lookup key and as the stored name; regGroups starts empty and
	 * keeps insertion order.
	 */
	protected ModuleConfiguration(String name) throws UnSupportedDeviceException {
		File f = configurations.get(("reg_"+name).toLowerCase());
		if (f != null) {
			confFile = f;
			this.name = name;
			this.regGroups = new LinkedHashMap<>();
			return;
		}
		throw new UnSupportedDeviceException("module "+name);
	}	 

	/**
	 * Looks up the file by confName but stores name, so getName reports name, and the error text
	 * also uses name.
	 */
	protected ModuleConfiguration(String name, String confName) throws UnSupportedDeviceException {
		File f = configurations.get(("reg_"+confName).toLowerCase());
		if (f != null) {
			confFile = f;
			this.name = name;
			this.regGroups = new LinkedHashMap<>();
			return;
		}
		throw new UnSupportedDeviceException("module "+name);
	}	 
	
	/**
	 * Performs no lookup and relies on the caller passing a file taken from the map, as
	 * getConfiguration does.
	 */
	protected ModuleConfiguration(File f, String name) {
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
			throw new UnSupportedDeviceException("module "+name);
		}
		this.name = name;
		confFile = f;
	}
	
	/**
	 * The shared Matcher is reset for every name, and group(1) is only read after a successful
	 * matches(). Elements are cast to File, so one of another type throws ClassCastException out
	 * of the static initializer.
	 */
	private static void fillConfiguration(List<?> c, Matcher m) {
		Iterator lit = c.listIterator();
		while (lit.hasNext()) {
	        File f = (File) lit.next();
            // Skips names that lack an underscore, and matching names whose file does not exist.
            if (m.reset(f.getName()).matches() && f.exists()) {
            	configurations.put(m.group(1).toLowerCase(), f);
            }
		}
	}

	private static void fillConfigurations(Matcher matcher) {
		fillConfiguration(RegisterConfigurationFileFilter.getModuleConfigurationFiles(), matcher);			
	}
		
	private static void init() {
		
		// Because of ".*", any suffix after the stem is accepted, so "reg_m2.xml" and
		// "reg_m2_v1.xml" share the key "reg_m2".
		Pattern pattern = Pattern.compile("([a-zA-Z]+_[a-zA-Z0-9]+).*");
		Matcher matcher = pattern.matcher("");
		
		fillConfigurations(matcher);
		
		// Classes and setters with one String parameter are found by reflection. A missing one is
		// logged, leaving entries put so far and skipping the rest. The CPU and board classes put
		// the same keys and equal values.
		try {
			Class[] params = new Class[]{Class.forName("java.lang.String")};
			Class root = Class.forName("com.pelviza.workbench.core.registers.configuration.Root");
			elementClass.put("register_configuration>label", root.getMethod("setName", params));
			elementClass.put("register_configuration>desc", root.getMethod("setDescription", params));
			elementClass.put("register_configuration>baseaddr", root.getMethod("setBaseAddress", params));
			elementClass.put("register_configuration>reg_len", root.getMethod("setRegLength", params));
			
			Class regGroup = Class.forName("com.pelviza.workbench.core.registers.configuration.RegisterGroup");
			elementClass.put("reg_group", regGroup);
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
			// "reg_len" maps to setLength on Register, unlike setRegLength on Root and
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
