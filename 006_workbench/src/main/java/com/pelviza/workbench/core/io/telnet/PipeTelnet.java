/*
 * Forwards parsed terminal output to a console on the display thread. A null array, which the
 * reader sends when the connection closes, disconnects the console instead.
 */
package com.pelviza.workbench.core.io.telnet;

import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.core.io.IConsole;
import com.pelviza.workbench.core.io.StringWrapper;

/*******************************************************************************
 * PipeTelnet
 * 
 *******************************************************************************/
public class PipeTelnet {
	
	private IConsole remoteConsole;
	
	String cmd;
	
	public boolean pack = false;
	
	/**
	 * Constructor.
	 */
	public PipeTelnet(IConsole remoteConsole){
		this.remoteConsole = remoteConsole;
	}
	
	/**
	 * writeConsole
	 * 
	 * @param answer
	 */
	public void writeConsole(final StringWrapper[] answer){
		if(!remoteConsole.isDisposed()){
			// syncExec blocks the calling reader thread until the console has taken the text.
			WorkbenchPlugin.getDefault().getWorkbench().getDisplay().syncExec(new Runnable(){
				public void run(){
					// Disposal is checked again because the console can close before this runnable
					// runs.
					if(!remoteConsole.isDisposed() && answer != null){
						for (int i = 0; i < answer.length; i++){
							remoteConsole.addText(answer[i]);
						}
						return;
					}

					if(!remoteConsole.isDisposed() && answer == null){
						remoteConsole.disconnect();
					}
				}
			});
		}
	}
}
