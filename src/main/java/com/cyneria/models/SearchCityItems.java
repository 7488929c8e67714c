package com.cyneria.models;

/**
 * One city of the search form.
 */
public class SearchCityItems {
	public String id;
	public String cityText;
}
