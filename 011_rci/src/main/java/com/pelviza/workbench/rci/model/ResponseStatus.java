/*
 * Keeps a response's integer status (0 for OK, 1 for error) together with a list of errors;
 * addError moves an OK status to ERROR and skips an error already listed.
 */
package com.pelviza.workbench.rci.model;

import java.util.ArrayList;

public class ResponseStatus {

	public static final int STATUS_OK = 0;
	public static final int STATUS_ERROR = 1;
	
	private int status;
	private ArrayList<ErrorResponse> errors;
	
	public ResponseStatus(int status) {
		this.status = status;
		errors = new ArrayList<ErrorResponse>();
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public int getStatus() {
		return status;
	}
	
	public boolean hashErrors() {
		if (errors.size() > 0) {
			return true;
		}
		return false;
	}
	
	public ArrayList<ErrorResponse> getErrors() {
		return errors;
	}
	
	/**
	 * Duplicates are judged by ErrorResponse.equals, and a status other than OK is left unchanged.
	 */
	public void addError(ErrorResponse error) {
		if (getStatus() == STATUS_OK) {
			setStatus(STATUS_ERROR);
		}
		if (!errors.contains(error)) {
			errors.add(error);
		}
	}

}
