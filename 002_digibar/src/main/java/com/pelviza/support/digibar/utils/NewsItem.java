package com.pelviza.support.digibar.utils;

/**
 * Fields are set only in the constructor and there are no setters, so an item does not change
 * after creation. The date is kept as the given string.
 */
public class NewsItem {
	private String tittle;
	private String description;
	private String url;
	private String date;
	private boolean newItem;
	
	/**
	 * nombre is stored as the title.
	 */
	public NewsItem(String nombre, String description, String url, String date, boolean newItem) {
		this.tittle = nombre;
		this.description = description;
		this.url = url;
		this.date = date;
		this.newItem = newItem;
	}

	/**
	 * Gets the tittle
	 * @return tittle
	 */
	public String getTittle() {
		return tittle;
	}

	/**
	 * Gets the Description
	 * @return Description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Gets the Url
	 * @return Url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Is this item new?
	 * @return isNewItem
	 */
	public boolean isNewItem() {
		return newItem;
	}

	/**
	 * Gets the date of the new
	 * @return date
	 */
	public String getDate() {
		return date;
	}
}
