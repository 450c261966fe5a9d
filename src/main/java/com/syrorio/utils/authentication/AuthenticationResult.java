/*
 * Outcome of one authentication attempt: either success, or a failure with a message and a flag
 * for a failed challenge.
 */
package com.syrorio.utils.authentication;

public class AuthenticationResult {
	public boolean authenticated;
	public String errorMessage;
	public boolean challengeFailed;
	
	public AuthenticationResult(boolean success) {
		authenticated = success;
	}
	
	public AuthenticationResult(String msg, boolean challengeFailed) {
		authenticated = false;
		errorMessage = msg;
		this.challengeFailed = challengeFailed;
	}
}
