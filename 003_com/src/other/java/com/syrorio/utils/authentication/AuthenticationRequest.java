/*
 * Base for authentication work run as a Callable: call simply delegates to the subclass's
 * authenticate. The RequestSempahore holds a lock object and a cancel flag that several requests
 * and their caller can share.
 */
package com.syrorio.utils.authentication;

import java.util.concurrent.Callable;

public abstract class AuthenticationRequest implements Callable<AuthenticationResult>{
	public String username;
	public String password;
	public boolean connected = false;
	protected RequestSempahore requestSempahore;
	
	public AuthenticationRequest(RequestSempahore requestSempahore) {
		this.requestSempahore = requestSempahore;
	}
	
	abstract  public AuthenticationResult authenticate() throws Exception;
	public static class RequestSempahore {
		public final Object finishedLock = new Object();
		public boolean cancel = false;
	}

	@Override
	public AuthenticationResult call() throws Exception {
		return authenticate();
	}
}
