package com.pelviza.workbench.mci.internal.notification.core;

import com.pelviza.workbench.mci.core.MCIDevice;
import com.pelviza.workbench.mci.core.MCIFrame;

/**
 * A notification that starts from its first MCI frame and becomes complete once the EOS frame for
 * it is set. It is executed at most once.
 */
public class MCINotification {
	
	private MCIFrame notification = null;
	
	private MCIFrame eosFrame = null;
	
	private String errorMessage = "";
	
	private boolean alreadyProcessed = false;
	
	/**
	 * Creates a new MCI notification object using the provided frame.
	 * <p>
	 * @param notification MCI frame that contains the notification.
	 */
	public MCINotification(MCIFrame notification){
		this.notification = notification;
	}
	
	/**
	 * Creates a notification object based on the first received MCI frame.
	 * <p>
	 * @param notification MCI frame that contains the notification.
	 * @return The MCI notification object created from the provided frame.
	 */
	public static MCINotification createMCINotification(MCIFrame notification){
		// A base object is built first only to read the frame's channel. Channels 6 and 10 get
		// subclasses; any other channel keeps this base object, whose execute() just returns true.
		MCINotification mciNotification = new MCINotification(notification);
		switch(mciNotification.getChannel()){
		case 6:
			mciNotification = new SystemMCINotification(notification);
			break;
		case 10: 
			mciNotification = new UpdateMCINotification(notification);
			break;
		default:
			break;
		}
		return mciNotification;
	}
	
	/**
	 * Sets the EOS frame to this MCI notification object.
	 * <p>
	 * @param eosFrame EOS frame.
	 */
	public void setEOSReceived(MCIFrame eosFrame){
		this.eosFrame = eosFrame;
	}
	
	/**
	 * Returns the EOS frame for this notification object.
	 * <p>
	 * @return EOS frame for this notification.
	 */
	public MCIFrame getEOSFrame(){
		return eosFrame;
	}
	
	/**
	 * Returns whether this notification object is complete. A notification is 
	 * complete when the first frame and the EOS frame are received.
	 * <p>
	 * @return {@code true} if this notification is complete, {@code false} 
	 * otherwise.
	 */
	public boolean isComplete(){
		// The frame can only be null if the public constructor was given null. The factory reads
		// the channel before this, so it cannot produce such an object.
		if(getFrame() != null && getEOSFrame() != null) return true;
		return false;
	}
	
	/**
	 * Returns the channel of this notification object.
	 * <p>
	 * @return The channel of this notification object.
	 */
	public int getChannel(){
		// This throws NullPointerException if the object was built with a null frame.
		return notification.getChannel();
	}
	
	/**
	 * Returns the command of this notification object.
	 * <p>
	 * @return The command of this notification object.
	 */
	public int getCommand(){
		return notification.getCommand();
	}
	
	/**
	 * Returns MCI frame object of this notification object.
	 * <p>
	 * @return MCI frame object of this notification object.
	 */
	public MCIFrame getFrame(){
		return notification;
	}
	
	/**
	 * Returns whether this notification object has been already processed or 
	 * not.
	 * <p>
	 * @return {@code true} this notification object has been already processed,
	 * {@code false} otherwise.
	 */
	public boolean isProcessed(){
		return alreadyProcessed;
	}
	
	/**
	 * Sets the error message for this notification object error processing.
	 * <p>
	 * @param errorMessage The error message to set.
	 */
	protected void setErrorMessage(String errorMessage){
		this.errorMessage = errorMessage;
	}
	
	/**
	 * Returns the error message for this notification object error processing.
	 * <p>
	 * @return The error message.
	 */
	public String getErrorMessage(){
		return errorMessage;
	}
	
	/**
	 * Process this notification object.
	 * <p>
	 * @param device MCI device owner of this notification.
	 * <p>
	 * @return {@code true} if the notification is processed and it needs 
	 * to be removed, {@code false} otherwise.
	 */
	public boolean processNotification(MCIDevice device){
		// The flag is set before execute() runs, so the notification is never executed twice, even
		// when execute() returns false or throws. Every later call returns false.
		if(isComplete() && !isProcessed()){
			alreadyProcessed = true;
			return execute(device);
		}
		return false;
	}
	
	/**
	 * Internal method to be implemented by all the notification subclasses.
	 */
	protected boolean execute(MCIDevice device){
		// The default treats the notification as handled and removable.
		return true;
	}
	
}
