/*
 * Maps processor names to register XML files discovered when the class loads, and creates
 * configurations tied to one of those files. The static block walks the CPU file list once,
 * storing each file that exists under its lowercased "prefix_id" stem. It then adds to the
 * inherited static elementClass map the XML element paths linked to the Root, RegisterGroup,
 * Register and BitField classes and their one-String setters. The constructors, setName and
 * getConfiguration all build their key as "reg_" plus the name, lowercased, so files with any
 * other prefix are stored but never found.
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

public class CpuConfiguration extends RegisterConfiguration {
	
	/**
	 * Holds, e.g., "REG_X1.xml" under "reg_x1"; a later file with the same lowercased stem
	 * overwrites the earlier entry. It is declared before the static block so it is not null when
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
		// Copies only the filled slots, so skipped files leave no null entries at the end.
		return Arrays.copyOf(res, i);
	}
	
	@Override
	public IRegisterConfiguration getConfiguration(String name)
			throws UnSupportedDeviceException {
		// Returns a fresh instance and leaves this one unchanged; e.g. "Core2" is looked up as
		// "reg_core2", and a miss throws with the "processor" prefix.
		File f = configurations.get(("reg_"+name).toLowerCase());
		if (f != null) {
			return new CpuConfiguration(f, name);
		}
		throw new UnSupportedDeviceException("processor "+name);
	}
	
	/**
	 * One string both selects the file and becomes the stored name; regGroups starts as an empty
	 * insertion-ordered map.
	 */
	protected CpuConfiguration(String name) throws UnSupportedDeviceException {
		File f = configurations.get(("reg_"+name).toLowerCase());
		if (f != null) {
			confFile = f;
			this.name = name;
			this.regGroups = new LinkedHashMap<>();
			return;
		}
		throw new UnSupportedDeviceException("processor "+name);
	}	 

	/**
	 * confName selects the file but name is what getName later returns, and the error message
	 * quotes name rather than confName.
	 */
	protected CpuConfiguration(String name, String confName) throws UnSupportedDeviceException {
		File f = configurations.get(("reg_"+confName).toLowerCase());
		if (f != null) {
			confFile = f;
			this.name = name;
			this.regGroups = new LinkedHashMap<>();
			return;
		}
		throw new UnSupportedDeviceException("processor "+name);
	}	 
	
	/**
	 * No lookup happens here, so the file must already come from the map, as it does in
	 * getConfiguration.
	 */
	protected CpuConfiguration(File f, String name) {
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
			throw new UnSupportedDeviceException("processor "+name);
		}
		this.name = name;
		confFile = f;
	}

	/**
	 * A single Matcher is reused by reset for each name, and group(1) is read only once matches()
	 * has passed. Each element is cast to File, so a non-File element aborts the scan with
	 * ClassCastException out of the static initializer.
	 */
	private static void fillConfiguration(List<?> c, Matcher m) {
		Iterator lit = c.listIterator();
		while (lit.hasNext()) {
	        File f = (File) lit.next();
            // Files without an underscore in their name, or matching ones that do not exist on
            // disk, are left out.
            if (m.reset(f.getName()).matches() && f.exists()) {
            	configurations.put(m.group(1).toLowerCase(), f);
            }
		}
	}
	
	private static void fillConfigurations(Matcher matcher) {
		fillConfiguration(RegisterConfigurationFileFilter.getCPUConfigurationFiles(), matcher);	
	}
	
	private static void init() {		
		// ".*" accepts any tail after the stem, so "reg_x1.xml" and "reg_x1.bak" both resolve to
		// "reg_x1".
		Pattern pattern = Pattern.compile("([a-zA-Z]+_[a-zA-Z0-9]+).*");
		Matcher matcher = pattern.matcher("");
		fillConfigurations(matcher);
		
		// Each class and setter is found by reflection with one String parameter. On a missing
		// class or method the exception is logged, entries put earlier stay, and later ones are
		// not added. The same keys and values are also written by the board and module classes.
		try {
			Class[] params = new Class[]{Class.forName("java.lang.String")};
			Class root = Class.forName("com.pelviza.workbench.core.registers.configuration.Root");
			elementClass.put("register_configuration>label", root.getMethod("setName", params));
			elementClass.put("register_configuration>desc", root.getMethod("setDescription", params));
			elementClass.put("register_configuration>baseaddr", root.getMethod("setBaseAddress", params));
			elementClass.put("register_configuration>reg_len", root.getMethod("setRegLength", params));
			
			Class regGroup = Class.forName("com.pelviza.workbench.core.registers.configuration.RegisterGroup");
			elementClass.put("reg_group", regGroup);
			// A group's "desc" goes to setName, whereas the root's "desc" goes to setDescription.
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
