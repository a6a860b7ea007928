package com.pelviza.workbench.rci.model;

import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Base for reply parsers. Every parsed error is added to status, while error holds only the most
 * recent one.
 */
public abstract class AbstractResponseParser {

	/* Element fields */
	public static final String FIELD_HINT = "hint";
	public static final String FIELD_DESCRIPTION = "desc";
	
	/* Element attributes */
	public static final String ATTRIBUTE_ID = "id";
	public static final String ATTRIBUTE_INDEX = "index";
	
	/* String response. */
	protected String response;
	
	/**
	 * Variable to know if parsing was finished successfully.
	 */
	protected ResponseStatus status;
	
	/**
	 * Variable that contains last error occured, if any.
	 * Can be set anywhere within class implementation.
	 */
	protected ErrorResponse error;
	
	/**
	 * This variable can contain different results depending 
	 * on the requested command.
	 */
	protected Object result;
	
	/**
	 * Groups received in the response.
	 */
	protected Hashtable<String, AbstractRCICommandGroup> groups;
	
	public AbstractResponseParser(String response){
		this.response = response;
		status = new ResponseStatus(0);
		groups = new Hashtable<String, AbstractRCICommandGroup>();
	}
	
	/**
	 * Method used to get and parse an error in the SCI/RCI response.
	 */
	protected boolean checkRCIError(Element myElement) {
		// Verify if this element is an error.
		if(myElement.getName().equals("error")){
			// Only an element named exactly "error" counts; its children are not searched for
			// nested errors.
			parseError(myElement);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Used to parse errors contained in the RCI response.
	 * 
	 * @param action  XML element representing an error.
	 */
	protected void parseError(Element action){

		// Obtain the parent Element to know what part of the query caused the error.
		Element parent = action.getParentElement();
		// The parent's name becomes the command. A root error has no parent, so null is passed and
		// ErrorResponse substitutes DEFAULT_ERROR_COMMAND.
		ErrorResponse error = null;
		if(parent != null)
			error = new ErrorResponse(parent.getName());
		else
			error = new ErrorResponse(null);

		// Search if the elements has an ID.
		String id = action.getAttributeValue(ATTRIBUTE_ID);
		// The id attribute wins, and index is used only when id is missing or empty. If both are
		// absent, the id stays "", so toString omits it.
		if(id == null || id.length() == 0)
			id = action.getAttributeValue(ATTRIBUTE_INDEX);

		if(id != null && id.length() > 0)
			error.setId(id);

		List<Element> children = action.getChildren();
		Iterator<Element> it = children.iterator();
		// Children other than desc and hint are ignored, and a repeated desc or hint overwrites
		// the earlier one.
		while(it.hasNext()){
			Element child = it.next();

			// Check if it's a description element.
			if(child.getName().equals(FIELD_DESCRIPTION))
				error.setDescription(child.getValue());

			// Check if it's a hint element.
			else if(child.getName().equals(FIELD_HINT))
				error.setHint(child.getValue());
		}

		// Add error to list.
		status.addError(error);
		this.error = error;
	}
	
	/**
	 * Obtains the response status.
	 * 
	 * @return The response status as an int.
	 * @see ResponseStatus
	 */
	public int getStatus(){
		return status.getStatus();
	}
	
	/**
	 * Obtains the {@link ResponseStatus} object containing all 
	 * information about the response.
	 * @return The ResponseStatus object.
	 * @see ResponseStatus
	 */
	public ResponseStatus getResponseStatus(){
		return status;
	}
	
	/**
	 * Converts the given hex String to an Integer.
	 * 
	 * @param hex The hex String to be parsed as Integer.
	 * @return The integer corresponding to the given String.
	 */
	protected int fromHexString(String hex){
		// Remove the possible '0x' before the hex string is parsed.
		if(hex.indexOf("0x") != -1)
			hex = hex.substring(hex.indexOf("0x")+2);
			
		// Everything up to and including the first lowercase "0x" is dropped, so "0x1A" gives 26.
		// "0X1A" is not stripped and makes parseInt throw NumberFormatException, as does any value
		// above 7FFFFFFF.
		return Integer.parseInt(hex, 16);
	}
	
	/**
	 * Obtains the last element parsed, if any.
	 * @return The last element parsed.
	 */
	public Object getResult(){
		return result;
	}
	
	/**
	 * Obtains the last error occured, if any, as string.
	 * @return The last error occurred if there was any, an empty string otherwise.
	 */
	public String getError(){
		if (error != null)
			return error.toString();

		return "";
	}
	
	/**
	 * Obtains the last error occured, if any, as error response instance.
	 * @return The last error occurred if there was any, null otherwise.
	 */
	public ErrorResponse getResponseError(){
		return this.error;
	}
	
	/**
	 * Obtains the groups received in the response.
	 * 
	 * @return The groups, keyed by name.
	 */
	public Hashtable<String, AbstractRCICommandGroup> getGroups(){
		return groups;
	}
	
	/**
	 * Checks whether the response contained any group.
	 * 
	 * @return {@code true} if there is at least one group, {@code false} otherwise.
	 */
	public boolean hasGroups(){
		// A null or empty table both count as having no groups.
		if(groups == null || groups.size() <= 0)
			return false;
		return true;
	}
}
