package com.pelviza.workbench.mci.internal.notification.core;

import com.pelviza.workbench.mci.core.MCIDevice;
import com.pelviza.workbench.mci.core.MCIFrame;
import com.pelviza.workbench.mci.core.MCISession;
import com.pelviza.workbench.mci.core.SystemMCIFrame;

public class SystemMCINotification extends MCINotification {
	
	public SystemMCINotification(MCIFrame notification) {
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
		// Both frames go out before stop(), because stop() ends the session they are written to.
		// If both writes fail, the error message keeps only the EOS failure.
		case 7:
			// Now write the restart request frame.
			if(!session.writeFrame(SystemMCIFrame.newRestartFrame()))
				setErrorMessage(session.getErrorMessage());
			// Write the EOS frame for this channel.
			if(!session.writeFrame(MCIFrame.newEOSFrame(6)))
				setErrorMessage(session.getErrorMessage());
			// Destroy the session.
			session.stop();
			// This removes itself from the device directly, and also returns true below.
			device.removeProcessedNotification(this);
			break;
		default:
			// Nothing to do yet for the other system commands.
			break;
		}
		return true;
	}
	
}
