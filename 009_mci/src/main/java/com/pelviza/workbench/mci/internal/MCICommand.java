package com.pelviza.workbench.mci.internal;

import com.pelviza.workbench.mci.core.MCIFrame;
import com.pelviza.workbench.mci.core.MCISession;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Represents the command sent on the current communication session.
 * <p>
 * It is composed by the command frame sent  and the list of frames that form 
 * the answer received from the communicated device.
 * </p>
 * 
 *
 */
public class MCICommand {

	
	//Attributes
	/** The command. */
	private MCIFrame command;
	
	/** The session. */
	private MCISession session;
	
	/** The command answer. */
	private ArrayList<MCIFrame> commandAnswer;
	
	/** The sorted answer. */
	private ArrayList<MCIFrame> sortedAnswer;
	
	/** The received eos frame. */
	private MCIFrame eosFrame = null;
	
	/** The error message. */
	private String errorMessage= "";
	
	/**
	 * Instantiates a new MCI command.
	 *
	 * @param frame the frame
	 * @param session the session
	 */
	public MCICommand(MCIFrame frame, MCISession session){
		this.command = frame;
		this.session = session;
	}
	
	/**
	 * Adds the answer frames.
	 *
	 * @param answerFrame the answer frame
	 */
	public void addAnswerFrame(MCIFrame answerFrame){
		// Created on the first frame, so getRawAnswer returns null until something is added.
		if (this.commandAnswer == null)
			this.commandAnswer = new ArrayList<MCIFrame>();
			
		this.commandAnswer.add(answerFrame);
	}
	

	/**
	 * Sets the answer EOS.
	 *
	 * @param eosFrame the eos
	 */
	public void setEOSReceived(MCIFrame eosFrame){
		this.eosFrame = eosFrame;
	}	
	
	/**
	 * Returns the received EOS frame if exist.
	 *
	 * @return the EOS frame
	 */
	public MCIFrame getEOSFrame(){
		return this.eosFrame;
	}
	
	
	/**
	 * Returns if the command is complete.
	 *
	 * @return true, if is complete
	 */
	public boolean isComplete(){
		//if EOS is received and answer frames are received...
		if (this.eosFrame!=null && this.commandAnswer!=null && (this.commandAnswer.size()!= 0)){
			// EOS and at least one answer frame are required. Even then, the command is not
			// complete while the session reports a NAKed frame for this channel and command.
			if (this.session.isNAKedFrameForCommand(getChannel(), getCommandId()))
				return false;
			else
				return true;
		}		
		return false;
	}
	
	
	/**
	 * Returns the channel of the command frame.
	 *
	 * @return the channel of the command frame.
	 */
	public int getChannel(){
		return this.command.getChannel();
	}
	
	/**
	 * Returns the command value of the command frame.
	 *
	 * @return the command value of the command frame.
	 */
	public int getCommandId(){
		return this.command.getCommand();
	}
	
	
	/**
	 * Returns the command frame sent.
	 *
	 * @return the command frame.
	 */
	public MCIFrame getCommandFrame(){
		return this.command;
	}
		
	/**
	 * Returns the list of the frames obtained as answer.
	 * <p>
	 * The answer is a list of {@code MCIFrame}. Note that the frames are in the order that was received, and not by the
	 * sequential number.
	 * </p>
	 * @return the list of frames that represent the command answer.
	 */
	public ArrayList<MCIFrame> getRawAnswer(){
		return this.commandAnswer;
	}
	
	/**
	 * Provides the answer sorted by the sequence number of the answer data.
	 * <p>
	 * The answer is the sequential number of the total stream data received.
	 * </p>
	 * @return the list of frames that represent the command answer.
	 */
	public ArrayList<MCIFrame> getAnswer(){
		// Sorted once and cached; frames added after the first call do not appear. Returns null
		// when no answer frame has arrived.
		if (this.sortedAnswer == null)
			this.sortedAnswer = sortAnswerFrames(this.commandAnswer);
		
		return this.sortedAnswer;
	}	
	
	
	/**
	 * Sets the error message.
	 *
	 * @param message the new error message
	 */
	public void setErrorMessage(String message){
		this.errorMessage = message;
	}
	
	/**
	 * Gets the error message.
	 *
	 * @return the error message
	 */
	public String getErrorMessage(){
		return this.errorMessage;
	}
	
	
	/**
	 * Sorts answer frames by its sequence number.
	 *
	 * @param answer the answer
	 * @return the sorted frame list
	 */
	private ArrayList<MCIFrame> sortAnswerFrames(ArrayList<MCIFrame> answer){
		if (answer==null)
			return null;
		// Works on a copy, so removing frames while sorting leaves commandAnswer and getRawAnswer
		// untouched.
		LinkedList<MCIFrame> frames =  new LinkedList<MCIFrame>(answer);
		ArrayList<MCIFrame> sortFrames = new ArrayList<MCIFrame>(frames.size());
		MCIFrame f = null;
		// Requires a non-empty list; get(0) on an empty list throws IndexOutOfBoundsException.
		int  nextSeq = frames.get(0).getSeq();			
		
		//Look for a frame with a lower sequence number than the first one; otherwise the first frame starts the list.
		int index = lookForMinorSeqFrame(nextSeq,1,frames);
		// -1 means no frame in the search window has a lower number, so the first received frame
		// starts the order.
		if (index < 0)
			index = 0;
				
		
		nextSeq = frames.get(index).getSeq();		
		sortFrames.add(frames.remove(index));
		
		// Sequence numbers are one byte and wrap from 255 to 0, so the frame after 255 is looked
		// up as 0.
		if (nextSeq == 255)
			nextSeq = 0;
		else
			nextSeq++;
		
		//we are at the first frame at least
		while (frames.size()>0){
			
			// Each pass looks for the next expected number from index 0, because matched frames
			// are removed from the list. A number that is not present is skipped by advancing
			// nextSeq.
			f = getFrameBySeq(nextSeq,0,frames);
			
			if (f!= null)
				sortFrames.add(f);
			
			if (nextSeq  == 255)
				nextSeq = 0;
			else
				nextSeq++;
			
		}//end while for each frame answer
		
		return sortFrames;
	}
	
	
	
	/**
	 * Retrieves a frame by its sequence number on the list of frames using the number of available slots (frames) of the session.
	 * @param seq the sequence number to search on the list.
	 * @param beginIndex the beginning index for the search on the list.
	 * @param frames the list of frames.
	 * 
	 * @return the searched frame, or {@code null} if not existent.
	 */
	private  MCIFrame getFrameBySeq(int seq, int beginIndex, LinkedList<MCIFrame> frames){
		MCIFrame frame = null;
		
		if (beginIndex > frames.size()-1)
			return null;
		
		// Only a window at the front of the list is searched. Its size is the session's available
		// slots, capped at 256 (the whole sequence space) and at the frames left. With 8 slots and
		// 20 frames, indices 0 to 7 are checked.
		int maxFrames = this.session.getMaxAvailableSlots();

		if (maxFrames > 256)
			maxFrames= 256;

		if (frames.size() < (beginIndex + maxFrames))
			maxFrames = frames.size() - beginIndex;
		
		for (int i = beginIndex; i < (beginIndex + maxFrames); i++){
			if (frames.get(i).getSeq() == seq){
				return frames.remove(i);
			}
		}
		return frame;
	}
	
	/**
	 * Looks for the frame in the frames list which has the minor sequence number.
	 *
	 * @param seq the sequence number to compare with.
	 * @param lastChecked the index where the search begins.
	 * @param frames the frames.
	 * @return the index of the frame with the lowest sequence number below {@code seq}, or -1 if none is found.
	 */
	private int lookForMinorSeqFrame(int seq,int lastChecked, LinkedList<MCIFrame> frames){
		if (lastChecked > frames.size()-1)
			return -1;
		
		int maxFrames = this.session.getMaxAvailableSlots();

		// The window is min(slots, remaining, 256); doing the two clamps in the other order gives
		// the same result.
		if (frames.size() < (lastChecked + maxFrames))
			maxFrames = frames.size() - lastChecked;
		
		if (maxFrames > 256)
			maxFrames =256;

		int index = -1;

		for (int i = lastChecked; i < (lastChecked + maxFrames); i++){
			// A strict "before" test that also lowers seq keeps the earliest number and, on ties, the
			// earliest index. Values are compared modulo 256, so after a wrap a frame numbered 0
			// comes after 254.
			int diff = (seq - frames.get(i).getSeq()) & 0xFF;
			if (diff != 0 && diff < 128){
				index = i;
				seq = frames.get(i).getSeq();
			}
		}
		return index;
	}

}
