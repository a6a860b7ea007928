package com.pelviza.support.digibar.core;

import com.pelviza.support.digibar.utils.IdigiBar;
import com.pelviza.support.digibar.utils.NCViewUtils;
import com.pelviza.support.digibar.utils.NewsItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Timer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Toolbar action that swaps between a normal and a blink image while the delegate has news. A
 * press while blinking shows the news instead of running the normal action.
 */
public class BarAction extends Action{
	//Attributes
	private IdigiBar delegate;
	private ImageDescriptor normalDescriptor;
	private ImageDescriptor blinkDescriptor;
	private BlinkTimer blink = new BlinkTimer();
	private ToolBarManager toolBarManager;
	
	public BarAction(String text, int style, ToolBarManager toolBarManager){
		super(text, style);
		this.toolBarManager = toolBarManager;
	}
	
	//Set the delegate of the parent
	public void setActionDelegate(IdigiBar delegate){
		this.delegate = delegate;
	}
	
	/**
	 * This function is called when the action button of the toolbar is pressed.
	 * The delegated elements will perform the action
	 */
	@Override
	public void run() {
		// Blinking means news is waiting. Stop first, so the icon is back to normal before the
		// delegate shows the new items.
		if(this.isBlinking()){
			this.stopBlinking();
			this.delegate.executeNew();
		}else
			this.delegate.run(this);
	}
	/**
	 * Check through the delegate if there is something new
	 */
	public boolean checkSomethingNew(){
		return this.delegate.checkSomethingNew();
	}
	//Set the normal image 
	public void setNormalImageDescriptor(ImageDescriptor normalDescriptor){
		this.normalDescriptor = normalDescriptor;
	}
	//Set the blink image
	public void setBlinkImageDescriptor(ImageDescriptor blinkDescriptor){
		this.blinkDescriptor = blinkDescriptor;
	}
	//Start the timer
	public void startBlinking(){
		// Keeps a running timer from being restarted.
		if(!this.isBlinking())
			this.blink.start();
	}
	//Stop the timer
	public void stopBlinking(){
		synchronized (this) {
			this.blink.stop();
			this.setImageDescriptor(this.normalDescriptor);
		}
		this.update();
	}
	//Get normal image descriptor
	public ImageDescriptor getNormalImageDescriptor(){
		return this.normalDescriptor;
	}
	//Return the state
	public Boolean isBlinking(){
		return this.blink.isRunning();
	}
	//Get blink image descriptor
	public ImageDescriptor getBlinkImageDescriptor(){
		return this.blinkDescriptor;
	}
	
	/**
	 * change the image between the normal and the blink
	 */
	public void changeImage(){
		synchronized (this) {
			if (!this.isBlinking())
				return;
			if (this.getImageDescriptor().equals(this.normalDescriptor))
				this.setImageDescriptor(this.blinkDescriptor);
			else
				this.setImageDescriptor(this.normalDescriptor);
		}
		// Called on the Swing timer thread, so update() hands the toolbar refresh to the SWT
		// display thread and waits for it.
		this.update();
	}
	
	//Update the toolbar
	private void update(){
		//update the toolbar items on the display thread
		NCViewUtils.getStandardDisplay().syncExec(new Runnable() {
			
			@Override
			public void run() {
				// Without a toolbar manager only the action's descriptor changes.
				if (BarAction.this.toolBarManager != null)
					BarAction.this.toolBarManager.update(true);
			}
		});
	}
	//Return the news saves in the delegate object
	public ArrayList<NewsItem> getNews() {
		return this.delegate.getNewElements();
	}
	//Private class blinkTimer
	private class BlinkTimer extends Timer implements ActionListener{

		private static final long serialVersionUID = 1L;
		
		public BlinkTimer() {
			// The image swaps every 500 ms, so one full blink cycle takes one second. The timer is
			// its own listener.
			super(500, null);
			this.addActionListener(this);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			BarAction.this.changeImage();
		}
	}

	
}
