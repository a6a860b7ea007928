package com.pelviza.workbench.mci.core;

/**
 * All classes implementing various channels inside the MCI Device intending 
 * to subscribe to a MCI Session must implement this. 
 * 
 */
public interface IChannelListener { 
	
	/**
	 * Whenever a valid frame is received and has successfully subscribed
	 * to a MCI session, the frame can be delivered to this method to process.
	 * @param frame
	 */
	public void frameReceived(MCIFrame frame);
	
	/**
	 * Notifies the listener that a frame was sent.
	 * @param frame
	 */
	public void frameSent(MCIFrame frame);
	
	/**
	 * Signal to the channel that a disconnect event occurred.
	 */
	public void disconnectEvent();
	
	/**
	 * Returns the current subscribed channel by the class.
	 * @return the subscribed channel.
	 */
	public int getSubscribedChannel();
	
	/**
	 * Called whenever an error has occurred on the MCISession 
	 * protocol layer or hardware such as Serial port errors.
	 * @param errorMessage String description of the error that occurred.
	 */ 
	public void errorOnProtocol(String errorMessage);
}
