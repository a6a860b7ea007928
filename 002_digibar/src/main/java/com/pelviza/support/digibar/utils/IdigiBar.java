package com.pelviza.support.digibar.utils;

import java.util.ArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Composite;

public interface IdigiBar {

	/**
	 * If there are new elements create the News 
	 */
	public void executeNew();

	/**
	 * Execute next iteration
	 * @param action
	 */
	public void run(IAction action);


	/**
	 * Check if there is new News
	 * @return
	 */
	public boolean checkSomethingNew();

	/**
	 * Get the new News
	 * @return a list with the items
	 */
	public ArrayList<NewsItem> getNewElements();

	/**
	 * Return the fill program composite 
	 * @param parent
	 */
	public Composite fillcomposite(Composite parent);

	/**
	 * The date string this implementation reports. Its format is up to the implementation.
	 */
	public String getDate();
	
	
	/**
	 * Actions for the toolbar, returned as an ArrayList.
	 */
	public ArrayList<Action> getActionsToolBar();
}
