package com.pelviza.workbench.rci.internal;

import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.model.ErrorResponse;
import com.pelviza.workbench.rci.model.ResponseStatus;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Base for RCI response parsers. Holds the raw response, its status with every error found, the
 * last error parsed, an optional result and the command groups by name.
 */
public abstract class AbstractResponseParser {
	/* Constants */
	public static final String FIELD_HINT	 	= "hint";
	public static final String FIELD_DESCRIPTION= "desc";
	public static final String ATTRIBUTE_ID 	= "id";
	public static final String ATTRIBUTE_INDEX 	= "index";
	
	/* Variables */
	protected String response; 
	protected ResponseStatus status;
	protected ErrorResponse error;
	protected Object result;
	protected Hashtable<String, AbstractRCICommandGroup> groups;
	
	/**
	 * Parser of the RCI response contents.
	 * 
	 * @param response String containing the data of an RCI response that will be parsed.
	 */
	public AbstractResponseParser(String response) {
		this.response = response;
		// Status starts from 0 and collects the errors found by parseError.
		this.status = new ResponseStatus(0);
		this.groups = new Hashtable<String, AbstractRCICommandGroup>();
	}
	
	/**
	 * Checks if the provided element is an error element.
	 * 
	 * @param myElement The XML element to check.
	 * @return {@code true} if an RCI error is found, {@code false} otherwise.
	 */
	protected boolean checkRCIError(Element myElement) {
		if (myElement.getName().equals("error")) {
			parseError(myElement);
			return true;
		}
		return false;
	}
	
	/**
	 * Parses an error response element.
	 * 
	 * @param action The error response element to parse.
	 */
	protected void parseError(Element action) {
		ErrorResponse error;
		Element parent = action.getParentElement();
		// The error is labeled with the name of its enclosing element; a detached element gives a
		// null label.
		if (parent != null) {
			error = new ErrorResponse(parent.getName());
		} else {
			error = new ErrorResponse(null);
		}
		
		// The "id" attribute takes priority; "index" is read only when id is missing or empty.
		// Empty values are treated as absent.
		String id = action.getAttributeValue(ATTRIBUTE_ID);
		if (id == null || id.length() == 0)
			id = action.getAttributeValue(ATTRIBUTE_INDEX);
		if (id != null && id.length() > 0)
			error.setId(id);

		List<Element> children = action.getChildren();
		Iterator<Element> it = children.iterator();
		while(it.hasNext()) {
			Element child = it.next();
			
			// If desc or hint appears more than once, the last one wins.
			if (child.getName().equals(FIELD_DESCRIPTION)) {
				error.setDescription(child.getValue());
			}
			else if (child.getName().equals(FIELD_HINT)) {
				error.setHint(child.getValue());
			}
		}
		
		// Every error is added to the status, but the error field keeps only the last one parsed.
		status.addError(error);
		this.error = error;
	}
	
	/**
	 * Gets the status response.
	 * 
	 * @return The status of this request response.
	 */
	public int getStatus() {
		return status.getStatus();
	}
	
	/**
	 * Retrieves the {@code Status} object of this RCI response.</br>
	 * This object can contain information about the status, the errors, notifications...
	 * 
	 * @return Status object of this RCI response.
	 */
	public ResponseStatus getResponseStatus() {
		return status;
	}

	/**
	 * Parses a hexadecimal string into an integer.
	 * 
	 * @param strNum The hexadecimal string to parse.
	 * @return The parsed integer.
	 * @throws NumberFormatException
	 */
	protected int fromHexString(String strNum) {
		// Drops everything up to and including the first "0x", so "0x1F" and "1F" both give 31.
		// Uppercase "0X" is not stripped. Values above 7FFFFFFF, or any non-hex text, throw
		// NumberFormatException.
		if (strNum.indexOf("0x") != -1)
			strNum = strNum.substring(strNum.indexOf("0x") + 2);
		return Integer.parseInt(strNum, 16);
	}
	
	/**
	 * Retrieves the result obtained, if present.
	 * 
	 * @return The result.
	 */
	public Object getResult() {
		return result;
	}
	
	/**
	 * Retrieves the error, if present, in text format.
	 * 
	 * @return The error message.
	 */
	public String getError() {
		// Returns an empty string, never null, when no error was parsed.
		if (error != null)
			return error.toString();
		else
			return "";
	}
	
	/**
	 * Retrieves the response error, if present.
	 * 
	 * @return The response error, {@code null} if not.
	 */
	public ErrorResponse getResponseError() {
		return error;
	}
	
	/**
	 * Retrieves the RCI command groups present in the response.
	 * 
	 * @return The RCI command groups present in the response.
	 */
	public Hashtable<String, AbstractRCICommandGroup> getGroups() {
		return groups;
	}
	
	/**
	 * Determines if there is any group present in the response.
	 * 
	 * @return {@code true} if there is any RCI command group, {@code false} otherwise.
	 */
	public boolean hasGroups() {
		if (groups != null && groups.size() > 0)
			return true;
		return false;
	}
}
