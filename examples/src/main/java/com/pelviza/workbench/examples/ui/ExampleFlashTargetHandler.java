package com.pelviza.workbench.examples.ui;

import com.pelviza.workbench.core.Hexadecimal;
import com.pelviza.workbench.ui.internal.flasher.AbstractFlashTargetHandler;
import com.pelviza.workbench.ui.internal.flasher.AbstractGDBCommandLauncher;

/**
 * Flash target handler whose commands area is the flasher image's
 * {@code _naDebuggerCommandAreaAddress}, which gdb has loaded.
 */
public class ExampleFlashTargetHandler extends AbstractFlashTargetHandler {

	/**
	 * @param launcher the launcher connected to the target
	 */
	public ExampleFlashTargetHandler(AbstractGDBCommandLauncher launcher) {
		super(launcher, -1);
	}

	@Override
	public int getCommandsAreaAddress(String ilmFlasherPath) {
		String address = getCommandLauncher().loadCommandsAreaAddress();
		return address == null ? -1 : Hexadecimal.parseInt(address);
	}
}
