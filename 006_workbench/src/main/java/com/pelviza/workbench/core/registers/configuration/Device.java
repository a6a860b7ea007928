/*
 * Combines up to three register configurations, one each for a processor, a module and a base
 * board, and forwards queries and register-group changes to whichever of them exists. Each
 * constructor tries every non-null part on its own, collects the failure messages and throws once
 * at the end, so a bad CPU name does not stop the module or board lookup. Parts that load are also
 * recorded in a static map shared by every Device, keyed by the part name in the constructors and
 * by the fixed keys "cpu", "module" and "board" in the add methods. Absent parts yield null or
 * empty arrays rather than exceptions.
 */
package com.pelviza.workbench.core.registers.configuration;

import java.util.LinkedHashMap;

public class Device extends RegisterElement {
	
	public static final String CPU = "cpu";
	public static final String MODULE = "module";
	public static final String BOARD = "board";
	
	protected CpuConfiguration cpuConfig = null;
	protected ModuleConfiguration moduleConfig = null;
	protected BoardConfiguration boardConfig = null;
	
	private String cpu;
	private String module;
	private String baseBoard;
	
	/**
	 * Static and insertion-ordered, so entries from all Device instances build up here and nothing
	 * shown removes them; a later put with the same key replaces the earlier value.
	 */
	protected static final LinkedHashMap<String, RegisterConfiguration> configurations = new LinkedHashMap<String, RegisterConfiguration>();
	
	/**
	 * The three conf names choose the files, while cpu, module and baseboard are kept as the
	 * parts' names.
	 */
	public Device(String cpu, String module, String baseboard, String cpuConf, String modConf, String bbConf) throws UnSupportedDeviceException {
		this.cpu = cpu;
		this.module = module;
		this.baseBoard = baseboard;
		// The messages of failed parts are appended, separated by a space, so one exception
		// reports all of them.
		String msg = "";
		if (this.cpu != null) {
			try {
				this.cpuConfig = new CpuConfiguration(this.cpu, cpuConf);
				configurations.put(cpu, this.cpuConfig);
			} catch (UnSupportedDeviceException e) {
				msg += e.getMessage();
			}
		}
		if (module != null) {
			try {
				this.moduleConfig = new ModuleConfiguration(this.module, modConf);
				configurations.put(module, this.moduleConfig);
			} catch (UnSupportedDeviceException e) {
				msg += " "+e.getMessage();
			}
		}
		if (baseboard != null) {
			try {
				this.boardConfig = new BoardConfiguration(this.baseBoard, bbConf);
				configurations.put(baseboard, this.boardConfig);
			} catch (UnSupportedDeviceException e) {
				msg += " "+e.getMessage();
			}
		}
		// Parts that loaded were already put into the shared map before this throw, so they stay
		// there even though no Device is returned.
		if (!msg.equals("")) {
			throw new UnSupportedDeviceException(msg);
		}
	}
	
	/**
	 * Works like the six-argument form, except that each part's own name also selects its file.
	 */
	public Device(String cpu, String module, String baseboard) throws UnSupportedDeviceException {
		this.cpu = cpu;
		this.module = module;
		this.baseBoard = baseboard;
		String msg = "";
		if (this.cpu != null) {
			try {
				this.cpuConfig = new CpuConfiguration(this.cpu);
				configurations.put(cpu, this.cpuConfig);
			} catch (UnSupportedDeviceException e) {
				msg += e.getMessage();
			}
		}
		if (module != null) {
			try {
				this.moduleConfig = new ModuleConfiguration(this.module);
				configurations.put(module, this.moduleConfig);
			} catch (UnSupportedDeviceException e) {
				msg += " "+e.getMessage();
			}
		}
		if (baseboard != null) {
			try {
				this.boardConfig = new BoardConfiguration(this.baseBoard);
				configurations.put(baseboard, this.boardConfig);
			} catch (UnSupportedDeviceException e) {
				msg += " "+e.getMessage();
			}
		}
		if (!msg.equals("")) {
			throw new UnSupportedDeviceException(msg);
		}
	}
	
	/**
	 * Stores the present parts again under the fixed CPU, MODULE and BOARD keys.
	 */
	private void parse() {
		if (this.cpu != null) {
			Device.configurations.put(CPU, this.cpuConfig);
		}
		if (this.module != null) {
			Device.configurations.put(MODULE, this.moduleConfig);
		}
		if (this.baseBoard != null) {
			Device.configurations.put(BOARD, this.boardConfig);
		}
	}
	
	public CpuConfiguration getCPUConfiguration() {
		// parse runs only while the shared map is empty, which no longer holds once any
		// constructor has loaded a part.
		if (Device.configurations.size() == 0) {
			parse();
		}
		// Like the module and board getters, this returns this Device's own CPU part, or null.
		return this.cpuConfig;
	}
	
	public ModuleConfiguration getModuleConfiguration() {
		if (Device.configurations.size() == 0) {
			parse();
		}
		return this.moduleConfig;
	}

	public BoardConfiguration getBoardConfiguration() {
		if (Device.configurations.size() == 0) {
			parse();
		}
		return this.boardConfig;
	}
	
	/**
	 * The fixed key is shared, so this replaces whatever CPU configuration any Device stored
	 * there, and it also sets this Device's own field.
	 */
	public void addCPUConfiguration(CpuConfiguration config) {
		Device.configurations.put(CPU, config);
		this.cpuConfig = config;
	}
	
	public void addModuleConfiguration(ModuleConfiguration config) {
		Device.configurations.put(MODULE, config);
		this.moduleConfig = config;
	}

	public void addBoardConfiguration(BoardConfiguration config) {
		Device.configurations.put(BOARD, config);
		this.boardConfig = config;
	}

	/**
	 * Returns the part's current name, which setName may have changed, or null when there is no
	 * CPU part.
	 */
	public String getCPUConfigurationName() {
		if (this.cpuConfig != null) {
			return this.cpuConfig.getName();
		} else {
			return null;
		}
	}
	
	public String getModuleConfigurationName() {
		if (this.moduleConfig != null) {
			return this.moduleConfig.getName();
		} else {
			return null;
		}
	}

	public String getBoardConfigurationName() {
		if (this.boardConfig != null) {
			return this.boardConfig.getName();
		} else {
			return null;
		}
	}

	/**
	 * The list is read from the class's static file map, so any CPU instance gives the same list;
	 * it is empty when this Device has no CPU part.
	 */
	public String[] getAvailableCPUConfigurations() {
		if (this.cpuConfig != null) {
			return this.cpuConfig.getAvailableConfigurations();
		} else {
			return new String[0];
		}
	}

	public String[] getAvailableModuleConfigurations() {
		if (this.moduleConfig != null) {
			return this.moduleConfig.getAvailableConfigurations();
		} else {
			return new String[0];
		}
	}

	public String[] getAvailableBaseboardConfigurations() {
		if (this.boardConfig != null) {
			return this.boardConfig.getAvailableConfigurations();
		} else {
			return new String[0];
		}
	}

	/**
	 * Does nothing when there is no CPU part; the module and board variants behave the same way.
	 */
	public void addCPURegisterGroup(RegisterGroup regGroup) {
		if (this.cpuConfig != null) {
			this.cpuConfig.addRegisterGroup(regGroup);
		}
	}

	public RegisterGroup getCPURegisterGroup(String title) {
		if (this.cpuConfig != null) {
			return this.cpuConfig.getRegisterGroup(title);
		} else {
			return null;
		}
	}

	public RegisterGroup[] getCPUAvailableRegisterGroups() {
		if (this.cpuConfig != null) {
			return this.cpuConfig.getAvailableRegisterGroups();
		} else {
			return new RegisterGroup[0];
		}
	}

	public void addModuleRegisterGroup(RegisterGroup regGroup) {
		if (this.moduleConfig != null) {
			this.moduleConfig.addRegisterGroup(regGroup);
		}
	}

	public RegisterGroup getModuleRegisterGroup(String title) {
		if (this.moduleConfig != null) {
			return this.moduleConfig.getRegisterGroup(title);
		} else {
			return null;
		}
	}

	public RegisterGroup[] getModuleAvailableRegisterGroups() {
		if (this.moduleConfig != null) {
			return this.moduleConfig.getAvailableRegisterGroups();
		} else {
			return new RegisterGroup[0];
		}
	}
	
	public void addBoardRegisterGroup(RegisterGroup regGroup) {
		if (this.boardConfig != null) {
			this.boardConfig.addRegisterGroup(regGroup);
		}
	}

	public RegisterGroup getBoardRegisterGroup(String title) {
		if (this.boardConfig != null) {
			return this.boardConfig.getRegisterGroup(title);
		} else {
			return null;
		}
	}

	public RegisterGroup[] getBoardAvailableRegisterGroups() {
		if (this.boardConfig != null) {
			return this.boardConfig.getAvailableRegisterGroups();
		} else {
			return new RegisterGroup[0];
		}
	}
	
	@Override
	public void addChild(RegisterElement child) {
		// Only a Root child is used, and the runtime type of its configuration decides which slot
		// it fills; any other child or configuration type is ignored.
		if (child instanceof Root) {
			IRegisterConfiguration rC = ((Root) child).getConfiguration();
			if (rC instanceof CpuConfiguration) {
				addCPUConfiguration((CpuConfiguration) rC);
			} else if (rC instanceof ModuleConfiguration) {
				addModuleConfiguration((ModuleConfiguration) rC);
			} else if (rC instanceof BoardConfiguration) {
				addBoardConfiguration((BoardConfiguration) rC);
			}			
		}
	}
}
