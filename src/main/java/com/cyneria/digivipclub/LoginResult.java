/*
 * Holds one step's outcome: a success flag and an optional user-facing fault message.
 */
package com.cyneria.digivipclub;

public class LoginResult {
	public Boolean success;
	public String faultMsg;
}
