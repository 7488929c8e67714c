package com.cyneria.models;

/**
 * One place category of the search form.
 */
public class SearchCategoryItems {
	public String id;
	public String typeText;
	public String groupBy;
	public String groupByUrl;
}
