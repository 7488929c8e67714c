package com.cyneria.models;

/**
 * Answer of the contact form service.
 */
public class ContactResponseItems {
	public String result;
	public String message;
}
