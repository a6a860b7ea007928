package com.pelviza.workbench.core.errorParser;

/**
 * An error parser contributed to the <code>com.pelviza.workbench.errorParser</code> extension
 * point: the error pattern it matches and the actions (help, message dialog, property page) to
 * take when the pattern is found.
 */
public interface IActionErrorParser
{
	/**
	 * Get the error parser id.
	 * 
	 * @return the id
	 */
	String getId();

	/**
	 * Get the error parser name.
	 * 
	 * @return the name
	 */
	String getName();

	/**
	 * Get the pattern of the error this parser matches.
	 * 
	 * @return the error pattern
	 */
	String getErrorPattern();

	/**
	 * Get the parser type: netos, del, python or dia.
	 * 
	 * @return the type
	 */
	String getType();

	/**
	 * Get the help href to open.
	 * 
	 * @return the href, or <code>null</code> if no help is configured
	 */
	String getHelpHref();

	/**
	 * Get the plug-in id of the help to open.
	 * 
	 * @return the plug-in id, or <code>null</code> if no help is configured
	 */
	String getHelpPluginId();

	/**
	 * Get the message of the message dialog.
	 * 
	 * @return the message, or <code>null</code> if no dialog is configured
	 */
	String getMessageDialogMessage();

	/**
	 * Get the message dialog type: 0 information, 1 warning, 2 error.
	 * 
	 * @return the type, or -1 if no dialog is configured
	 */
	int getMessageDialogType();

	/**
	 * Get the id of the property page to open.
	 * 
	 * @return the page id, or <code>null</code> if no page is configured
	 */
	String getPropertyPageId();

	/**
	 * Check if help should be opened.
	 * 
	 * @return <code>true</code> if help should be opened
	 */
	boolean openHelp();

	/**
	 * Check if a message dialog should be opened.
	 * 
	 * @return <code>true</code> if a message dialog should be opened
	 */
	boolean openMessageDialog();

	/**
	 * Check if a property page should be opened.
	 * 
	 * @return <code>true</code> if a property page should be opened
	 */
	boolean openProperties();
}
