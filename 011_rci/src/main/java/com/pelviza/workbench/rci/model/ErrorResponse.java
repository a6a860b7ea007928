package com.pelviza.workbench.rci.model;

/**
 * This class represents an error response received as result of the 
 * exchange of RCI messages between the connected device and Workbench.
 */
public class ErrorResponse {

	/**
	 * The command used for the SCI request when it can't be 
	 * extracted from the received message.
	 */
	public final static String DEFAULT_ERROR_COMMAND = "Sending RCI Request";

	/**
	 * The 'id' associated with this error message, if any. 
	 * Could be 'index'.
	 */
	private String id;

	/**
	 * The command being executed when an error occurred.
	 */
	private String command;

	/**
	 * The description of the error. Used to show information to the user.
	 */
	private String description;

	/**
	 * The hint to fix the problem if provided.
	 */
	private String hint;

	/**
	 * Constructor.
	 * 
	 * @param id Could be an ID or an index, depending on the error. {@code Null} if there is not any.
	 * @param command The name of the command that caused this error. 
	 * {@code Null} if there is not a specific command causing the error, 
	 * but other sources like a bad SCI request.
	 * @param description The description of the error.
	 * @param hint The hint associated with the error. {@code Null} if there is not any.
	 */
	public ErrorResponse(String id, String command, String description, String hint){
		this.id = id;
		// Only the constructors substitute the default command; setCommand stores null as given.
		if(command != null)
			this.command = command;
		else
			this.command = DEFAULT_ERROR_COMMAND;
		this.description = description;
		this.hint = hint;
	}
	
	/**
	 * Constructor without description nor hint.
	 * 
	 * @param id Could be an ID or an index, depending on the error. {@code Null} if there is not any.
	 * @param command The name of the command that caused this error. 
	 * {@code Null} if there is not a specific command causing the error, 
	 * but other sources like a bad SCI request.
	 */
	public ErrorResponse(String id, String command){
		// Description and hint default to "" rather than null, since toString calls length() on
		// both.
		this(id, command, "", "");		
	}
	
	/**
	 * Constructor without id, description nor hint.
	 * 
	 * @param command The name of the command that caused this error.
	 * {@code Null} if there is not a specific command causing the error, 
	 * but other sources like a bad SCI request.
	 */
	public ErrorResponse(String command){
		// The id defaults to "", not null, so toString can test its length.
		this("", command, "", "");
	}
	
	/**
	 * Sets the error id (ID or index).
	 * 
	 * @param id Could be an ID or an index, depending on the error. {@code Null} if there is not any.
	 */
	public void setId(String id){
		this.id = id;
	}
	
	/**
	 * Returns the id of this error.
	 * 
	 * @return The id of this error.
	 */
	public String getId(){
		return this.id;
	}
	
	/**
	 * Sets the command that caused this error.
	 * 
	 * @param command The String containing the command that caused this error.
	 * {@code Null} if there is not a specific command causing the error, 
	 * but other sources like a bad SCI request.
	 */
	public void setCommand(String command){
		// A null command here is printed as "null" by toString.
		this.command = command;
	}
	
	/**
	 * Returns the command that caused this error.
	 * 
	 * @return The command that caused this error.
	 */
	public String getCommand(){
		return this.command;
	}
	
	/**
	 * Sets the description of this error.
	 * 
	 * @param description The error description.
	 */
	public void setDescription(String description){
		this.description = description;
	}
	
	/**
	 * Returns the description of this error.
	 * 
	 * @return The error description.
	 */
	public String getDescription(){
		return this.description;
	}
	
	/**
	 * Sets the hint associated with this error.
	 * 
	 * @param hint The hint of this error.
	 */
	public void setHint(String hint){
		this.hint = hint;
	}
	
	/**
	 * Returns the hint of this error.
	 * 
	 * @return The hint of this error.
	 */
	public String getHint(){
		return this.hint;
	}
	
	/**
	 * Returns a formatted String with all the information of this ErrorResponse object.
	 * 
	 * @return The String with the fields of this object in a formatted structure: 
	 * If there is any id: Error "id" while performing "command" action: description. (hint)
	 * If there is not id: Error while performing "command" action: description. (hint)
	 * 
	 * @see ErrorResponse#getCommand()
	 * @see ErrorResponse#getDescription()
	 * @see ErrorResponse#getHint()
	 * @see ErrorResponse#getId()
	 */
	@Override
	public String toString(){
		StringBuilder string = new StringBuilder();
		
		string.append("Error ");
		// description and hint must not be null; a null id counts as none. Only the four-argument constructor and the
		// setters can store null. Example: id "3", command "zigbee_state", description "Field
		// specified does not exist" and empty hint give: Error "3" while performing "zigbee_state"
		// action: Field specified does not exist. followed by a trailing space.
		if(getId() != null && getId().length() > 0)
			string.append("\"" + getId() + "\" ");
		string.append("while performing \"" + getCommand() + "\" action");
		if(getDescription().length() > 0)
			string.append(": " + getDescription() + ". ");
		else
			string.append(". ");
		if(getHint().length() > 0)
			string.append("(" + getHint() + ")");
		
		return string.toString();
	}
}
