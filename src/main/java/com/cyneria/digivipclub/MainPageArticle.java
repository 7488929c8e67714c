/*
 * Serializable carrier for one article's id, title, text, image URL and type.
 */
package com.cyneria.digivipclub;

public class MainPageArticle implements java.io.Serializable {

	public String Id;
	public String Title;
	public String MobileText;
	public String MobileImageUrl;
	public String Type;

}
