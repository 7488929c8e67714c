package com.cyneria.models;

/**
 * One district of a city in the search form.
 */
public class SearchCountyItems {
	public String id;
	public String districtText;
}
