package com.pelviza.workbench.rci.model;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Model a remote device composed of channels.
 * This class relates an specified device to its channels.
 */
public class DiaDevice {
	
	// Variables.
	
	/** <String> Device name */
	private String name;
	
	/** Channels of this device. */
	private ArrayList<DiaChannel> channels;
	
	/**
	 * Complete class constructor.
	 * 
	 * @param name The name of this device.
	 * @param channels The channel list of this device.
	 */
	public DiaDevice(String name, ArrayList<DiaChannel> channels) {
		this.name = name;
		if (channels != null) {
			// The caller's list is kept, not copied, so later changes made through it show up
			// here. Each channel is re-pointed at this device, while any other device that lists
			// it still keeps it.
			this.channels = channels;
			for (DiaChannel myChannel : this.channels) {
				myChannel.setDevice(this);
			}
		} else {
			this.channels = new ArrayList<DiaChannel>();
		}
	}
	
	/**
	 * Class constructor.
	 * 
	 * @param name The name of this device.
	 */
	public DiaDevice(String name) {
		this(name, null);
	}
	
	/**
	 * Returns the name of this device.
	 * 
	 * @return Name of this device.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Check if this device has any channels.
	 * 
	 * @return True if this device has channels, false otherwise.
	 */
	public boolean hasChannels() {
		return (channels.isEmpty() ? false : true);
	}
	
	/**
	 * Adds a new channel to this device.
	 * 
	 * @param channel The channel to add.
	 */
	public void addChannel(DiaChannel channel) {
		// Names are not checked, so channels with the same name can be added more than once.
		channels.add(channel);
		channel.setDevice(this);
	}
	
	/**
	 * Removes a channel of this device.
	 * 
	 * @param channelName The name of the channel to remove.
	 */
	public void removeChannel(String channelName) {
		Iterator<DiaChannel> it = channels.iterator();
		while (it.hasNext()) {
			DiaChannel myChannel = it.next();
			// Removes every channel with this name and clears each one's parent.
			if (myChannel.getName().equals(channelName)) {
				myChannel.setDevice(null);
				it.remove();
			}
		}
	}
	
	/**
	 * Check if this device has the given channel.
	 * 
	 * @param channelName The name of the channel to check.
	 * @return True if the parameter is a channel of this device,
	 *         false otherwise.
	 */
	public boolean containsChannel(String channelName) {
		for (DiaChannel myChannel : channels) {
			// Matching is by exact, case-sensitive name.
			if (myChannel.getName().equals(channelName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the {@link DiaChannel} with the given name related to 
	 * this device.
	 * 
	 * @param channelName The name of the channel to get.
	 * @return The {@link DiaChannel} object.
	 */
	public DiaChannel getChannel(String channelName) {
		for (DiaChannel myChannel : channels) {
			// When names are duplicated, the first match in list order is returned.
			if (myChannel.getName().equals(channelName)) {
				return myChannel;
			}
		}
		return null;
	}
	
	/**
	 * Returns the number of channels of this device.
	 * 
	 * @return The number of channels of this device.
	 */
	public int getNumChannels() {
		return channels.size();
	}
	
	/**
	 * Returns the channel list of this device.
	 * 
	 * @return The channel list of this device.
	 */
	public ArrayList<DiaChannel> getChannels() {
		// This is the live list, so channels added through it directly do not get their parent
		// set.
		return channels;
	}
	
	/**
	 * Sets the channel list of this device with the given information.
	 * 
	 * @param channels The channel list of this device.
	 */
	public void setChannels(ArrayList<DiaChannel> channels) {
		// Unlike the constructor, a null list gets no empty-list fallback. Channels from the
		// previous list keep pointing at this device.
		this.channels = channels;
		for (DiaChannel myChannel : channels) {
			myChannel.setDevice(this);
		}
	}
}
