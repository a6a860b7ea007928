package com.pelviza.workbench.internal.core.errorParser;

import com.pelviza.workbench.core.errorParser.IActionErrorParser;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Wraps one extension configuration element. Attribute getters read the element on every call. The
 * openHelp, showPopup and openPropertyPage children are parsed lazily, each at most once.
 */
public class ErrorParser implements IActionErrorParser
{
	// VARIABLES-------------------------------------------------------------
	/** The plug-in id of a help to open. */
	private String helpPluginId = null;
	private String hRef = null;
	
	/**
	 * -1 means no usable popup type. Otherwise 0, 1 or 2 as returned by getType.
	 */
	private int type = -1;
	/** The message for an error dialog. */
	private String message = null;

	/** The id of a property page to open. */
	private String pageId = null;

	/** Flag is set if open help info item has been initialized. */
	private boolean initHelp = false;
	/** Flag is set if open property page info item has been initialized. */
	private boolean initPropertyPage = false;
	/** Flag is set if open error dialog info item has been initialized. */
	private boolean initMessageDialog = false;

	/** The corresponding configuration element from extension point. */
	private IConfigurationElement fElement;
	
	// CONSTANS--------------------------------------------------------------
	private static final String INFORMATION_STRING = "information";
	private static final String WARNING_STRING = "warning";
	private static final String ERROR_STRING = "error";

	// CONSTRUCTOR-----------------------------------------------------------
	public ErrorParser (IConfigurationElement element) {
		setConfigurationElement(element);
	}

	// METHODS---------------------------------------------------------------

	/***************************************************************************
	 * Set the configuration element associated with a descriptor.
	 * 
	 * @param element	The configuration element
	 **************************************************************************/
	private void setConfigurationElement(IConfigurationElement element) {
		fElement = element;
	}

	/***************************************************************************
	 * Get the configuration element associated with this descriptor.
	 * 
	 * @return	The configuration element
	 **************************************************************************/
	protected IConfigurationElement getConfigurationElement() {
		return fElement;
	}

	/***************************************************************************
	 * Get the descriptior id from config element.
	 * 
	 * @return descriptor id
	 **************************************************************************/
	public String getId() {
		return fElement.getAttribute("id"); //$NON-NLS-1$
	}

	/***************************************************************************
	 * Get the descriptor name from config element.
	 * 
	 * @return descriptor name
	 **************************************************************************/
	public String getName() {
		return fElement.getAttribute("name"); //$NON-NLS-1$
	}

	/***************************************************************************
	 * Get the descriptor error pattern from config element.
	 * 
	 * @return descriptor error pattern
	 **************************************************************************/
	public String getErrorPattern() {
		return fElement.getAttribute("pattern"); //$NON-NLS-1$
	}

	/***************************************************************************
	 * Get the descriptor type from config element.
	 * 
	 * @return descriptor type
	 **************************************************************************/
	public String getType() {
		return fElement.getAttribute("type"); //$NON-NLS-1$
	}

	/***************************************************************************
	 * Get help href to open.
	 * 
	 * @return help href
	 **************************************************************************/
	public String getHelpHref() {
		// openHelp parses the fields first. The getters return null, or -1 for the type, whenever
		// that action is not fully configured.
		boolean ret = openHelp();
		
		if(ret)
			return hRef;
		
		return null;
	}
	
	/***************************************************************************
	 * Get plugin id to open help.
	 * 
	 * @return plugin id
	 **************************************************************************/
	public String getHelpPluginId() {
		boolean ret = openHelp();
		if(ret)
			return helpPluginId;
		return null;
	}

	/***************************************************************************
	 * Get message to display in the message dialog.
	 * 
	 * @return message
	 **************************************************************************/
	public String getMessageDialogMessage() {
		boolean ret = openMessageDialog();
		if(ret)
			return message;
		return null;
	}

	/***************************************************************************
	 * Get message type to open message dialog. (Information, warning, error)
	 * 
	 * @return message type
	 **************************************************************************/
	public int getMessageDialogType() {
		boolean ret = openMessageDialog();
		if(ret)
			return type;
		return -1;
	}
	/***************************************************************************
	 * Get property page id to open.
	 * 
	 * @return page id
	 **************************************************************************/
	public String getPropertyPageId() {
		boolean ret = openProperties();
		if(ret)
			return pageId;
		return null;
	}

	/***************************************************************************
	 * Check if the descriptior indicates that help should be opened.
	 * 
	 * @return <code>true</code> if help should be opened 
	 * 			and <code>false</code> otherwise
	 **************************************************************************/
	public boolean openHelp() 
	{
		// Cached path repeats the first call's conditions on the stored fields, so every call
		// gives the same answer.
		if(initHelp) 
		{
			if(	helpPluginId != null &&
				helpPluginId.length() > 0 &&
				hRef != null &&
				hRef.length() > 0)
				return true;
			else
				return false;
		}

		// The flag is set before reading, so the element is read once even when the child is
		// absent or incomplete.
		initHelp = true;
		IConfigurationElement[] helpElements = fElement.getChildren("openHelp");
		// Only the first child is used. Both pluginId and href must be non-empty for true.
		if( helpElements != null && helpElements.length > 0) {
			helpPluginId = helpElements[0].getAttribute("pluginId");
			hRef = helpElements[0].getAttribute("href");
			
			if(	helpPluginId != null &&
				helpPluginId.length() > 0 &&
				hRef != null &&
				hRef.length() > 0)
				return true;
		}
	
		return false;
	}
	
	/***************************************************************************
	 * Check if the descriptior indicates that message dialog should be opened.
	 * 
	 * @return <code>true</code> if message dialog should be opened 
	 * 			and <code>false</code> otherwise
	 **************************************************************************/
	public boolean openMessageDialog() 
	{
		if( initMessageDialog ) 
		{
			if(	message != null &&
				message.length() > 0 &&
				type != -1)
				return true;
			else
				return false;
		}

		// Set first so that a missing or invalid popup is not re-read on later calls.
		initMessageDialog = true;
		IConfigurationElement[] messageElements = fElement.getChildren("showPopup");
		if( messageElements != null && messageElements.length > 0) 
		{
			String msgType = messageElements[0].getAttribute("type");
			message = messageElements[0].getAttribute("message");
			// An early false leaves type at -1, so the cached check above also stays false even if
			// message was stored.
			if(	msgType == null ||
				msgType.length() == 0 ||
				message == null ||
				message.length() == 0)
				return false;

			// Matching is case-sensitive: "Error" or "ERROR" gives -1 and the popup is treated as
			// not configured.
			type = getType(msgType);
			if(	type != -1 )
				return true;
		}
	
		return false;
	}
	
	/***************************************************************************
	 * Check if the descriptior indicates that properties page should be opened.
	 * 
	 * @return <code>true</code> if properties page should be opened 
	 * 			and <code>false</code> otherwise
	 **************************************************************************/
	public boolean openProperties() 
	{
		if( initPropertyPage ) 
		{
			if( pageId != null && pageId.length() > 0)
				return true;
			else
				return false;
		}
		
		// Parsed once. An empty or missing pageId answers false now and on every later call.
		initPropertyPage = true;
		IConfigurationElement[] propertyPageElements = fElement.getChildren("openPropertyPage");
		if( propertyPageElements != null && propertyPageElements.length > 0 ) 
		{
			pageId = propertyPageElements[0].getAttribute("pageId"); 
			if( pageId != null && pageId.length() > 0)
				return true;
			else
				return false;
		}
	
		return false;
	}
	
	// ========================================================================

	/** Maps a message type name to 0 (information), 1 (warning), 2 (error) or -1. */
	private int getType(String messageType)
	{
		// Any name other than the three exact lowercase constants stays -1.
		int ret = -1;
		if (messageType.equals(INFORMATION_STRING)) {
			ret = 0;
		}
		else if (messageType.equals(WARNING_STRING)) {
			ret = 1;
		}
		else if (messageType.equals(ERROR_STRING)) {
			ret = 2;
		}
		return ret;
	}
}
