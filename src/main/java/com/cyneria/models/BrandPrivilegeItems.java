package com.cyneria.models;

/**
 * One brand (mark) privilege of the brand list.
 */
public class BrandPrivilegeItems {
	public String id;
	public String title;
	public String shortDesc;
	public String mobileText;
	public String mobileImageUrl;
	public String mobileSmallImageUrl;
	public String facebookId;
	public String url;
}
