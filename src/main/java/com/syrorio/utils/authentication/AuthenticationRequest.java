package com.syrorio.utils.authentication;

import java.util.concurrent.Callable;

/**
 * Callable task: call() runs authenticate(). Subclasses signal completion through finishedLock.
 */
public abstract class AuthenticationRequest implements Callable<Boolean> {
	/** The user name entered by the user. */
	public String username;
	
	/** The password entered by the user. */
	public String password;

	/** Shared lock object. */
	protected final Object finishedLock;
	
	/** Use this to communicate back to the caller whether or not the connection has been established. */
	public boolean connected = false;
	
	/** Set to cancel the request. */
	public boolean cancel = false;
	
	/** Constructor. */
	public AuthenticationRequest(Object finishedLock){
		// This lock is shared with the caller and may be null; RadiusAuthenticationRequest skips
		// its notification when it is null.
		this.finishedLock = finishedLock;
	}
	
	/**
	 * Authenticate the user. Return true when successful or false otherwise.
	 * @throws Exception when the authentication could not be performed.
	 */
	abstract public boolean authenticate() throws Exception;

	/** Required by the interface Callable. */
	@Override
	public Boolean call() throws Exception {
		return authenticate();
	}
}
