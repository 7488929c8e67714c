package com.cyneria.models;

/**
 * One life privilege of a privilege type.
 */
public class LifePrivilegeItems {
	public String Id;
	public String PrivilegeTypeId;
	public String PrivilegeTypeText;
	public String MobileImageUrl;
	public String MobileText;
}
