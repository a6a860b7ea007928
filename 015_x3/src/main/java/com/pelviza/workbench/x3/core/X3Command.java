/*
 * Holds a command string with its timeout, plus an answer and a status flag that start as an empty
 * string and false until the setters fill them in.
 */
package com.pelviza.workbench.x3.core;

public class X3Command {
	public static final int DEFAULT_TIMEOUT = 2000;
	
	private String command;
	private String answer = "";
	private int timeout;
	private boolean status = false;
	
	// Constructors
	public X3Command(String command, int timeout) {
		this.command = command;
		this.timeout = timeout;
	}
	
	/**
	 * Falls back to DEFAULT_TIMEOUT, 2000, as the timeout.
	 */
	public X3Command(String command) {
		this(command, DEFAULT_TIMEOUT);
	}
	
	// Setters
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	public void setAnswer(String answer) {
		this.answer = answer;
	}
	
	public void setStatus(boolean status) {
		this.status = status;
	}

	// Getters
	public String getCommand() {
		return command;
	}
	
	/**
	 * Returns "" until setAnswer is called.
	 */
	public String getanswer() {
		return answer;
	}
	
	public int getTimeout() {
		return timeout;
	}
	
	public boolean getStatus() {
		return status;
	}
}
