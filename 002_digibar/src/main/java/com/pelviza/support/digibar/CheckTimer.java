/*
 * A repeating Swing timer that triggers the plugin's synchronization on a new background thread,
 * both on every tick and once at start, unless a sync is already running.
 */
package com.pelviza.support.digibar;

import com.pelviza.support.ui.bar.AlertsBar;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public class CheckTimer extends Timer implements ActionListener
{
	
	// ATRIBUTTES
	private static final long serialVersionUID = 1L;

	// Action Listener
	
	public CheckTimer(AlertsBar digibar){
		// The preference is in minutes, so a value of 5 gives 5 * 60000 = 300000 ms between ticks.
		super(digiBarPlugin.getCheckTimer()*60000,null);
		addActionListener(this);
	}
	
	public void actionPerformed(ActionEvent event) {
		if(!digiBarPlugin.getDefault().isSynchronizing())
			Synchronize();
	}
	
	public void Synchronize()
	{
		Thread myThread = new Thread()
		{
			@Override
			public void run() 
			{ 
				digiBarPlugin.getDefault().Synchronize(); 
			} 
		};
		myThread.start();
	}
	
	@Override
	public void start(){
		super.start();
		// Syncs right away, so the first check doesn't wait a whole period.
		Synchronize();
	}
		
}
