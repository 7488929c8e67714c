package com.cyneria.models;

/**
 * One of the latest places shown on the tablet place privilege screen.
 */
public class GetLatestPlacesItems {
	public String id;
	public String title;
	public String mobileText;
	public String mobileImageUrl;
	public String discountAmount;
	public String discountColor;
	public String phone;
	public String facebookId;
	public String foursquareId;
	public String latitude;
	public String longitude;
}
