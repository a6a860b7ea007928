package com.pelviza.workbench.mci.internal.notification.core;

import com.pelviza.workbench.mci.MCISessionsManager;
import com.pelviza.workbench.mci.core.MCIDevice;
import com.pelviza.workbench.mci.core.MCIFrame;
import com.pelviza.workbench.mci.core.MCISession;

public class UpdateMCINotification extends MCINotification {
	
	public UpdateMCINotification(MCIFrame notification) {
		super(notification);
	}
	
	@Override
	protected boolean execute(MCIDevice device) {
		setErrorMessage("");
		MCISession session = device.getMCISession();
		// Returning false leaves removal to the caller. The base class has already marked this
		// notification as processed, so it will not execute again.
		if(session == null || !session.isRunning()) return false;
		switch(getCommand()){
		case 2:
			// Keep this notification while the firmware update process is 
			// running; remove it otherwise.
			MCISessionsManager sessionsManager = 
				MCISessionsManager.getMCISessionsManager();
			// True is returned either way. Only this check decides whether
			// removeProcessedNotification() is called.
			if(!sessionsManager.hasProcess(session, "update firmware"))
				device.removeProcessedNotification(this);
			break;
		default:
			// Nothing to do yet for the other update commands.
			break;
		}
		return true;
	}
	
}
