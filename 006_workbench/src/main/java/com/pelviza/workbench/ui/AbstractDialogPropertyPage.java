package com.pelviza.workbench.ui;

import com.pelviza.workbench.ui.preferences.AbstractWorkbenchProperties;

/*
 Base class for property pages shown in a PropertyPageDialog.
 Subclasses provide the dialog settings section, shell title and shell size.
*/

public abstract class AbstractDialogPropertyPage extends AbstractWorkbenchProperties
{
	/**
	 * Get the section name.
	 * This is for the dialog settings which should be loaded
	 */
	public abstract String getSettingsSectionName();
	/**
	 * Text used for the title of the hosting dialog's shell.
	 */
	public abstract String getShellTitle();
	
	/**
	 * Get shell minimized height.
	 * This is the height which is used to centralized the shell
	 */
	public abstract int getHeigh();
	
	/**
	 * Get shell minimized width.
	 * This is the width which is used to centralized the shell
	 */
	public abstract int getWidth();
	
	/**
	 * Fallback shell size, 512 wide by 277 high, for subclasses without their own.
	 */
	public final static int DEFAULT_HEIGHT = 277;
	public final static int DEFAULT_WIDTH = 512;
	
	public void setValid(boolean valid)
	{
		super.setValid(valid);
		// Only a PropertyPageDialog host refreshes its status. Other containers get just the
		// inherited validity update.
		if(getContainer() instanceof PropertyPageDialog)
		{
			PropertyPageDialog parentDialog = (PropertyPageDialog)getContainer();
			parentDialog.refreshStatus();
		}
	}
}
