package com.syrorio.utils.authentication;

import net.jradius.exception.TimeoutException;

import utils.radius.ChallengeHandler;

/** Defines the properties of the Radius authentication request. */
public class RadiusAuthenticationRequest extends AuthenticationRequest {
	
	/** Defines the radius hostname. */
	public String hostname;
	
	/** Defines the radius port. */
	public int port;
	
	/** The radius shared secret. */
	public String secret;

	/** The challenge handler. */
	public ChallengeHandler challengeHandler;
	
	/** Number of retries. */
	public final int numberOfRetries;
	
	/** How long to wait per attempt in milliseconds. */
	public final long timeoutMS;
	
	/** The authentication protocol to use. */
	public String authenticationProtocol;

	/** Constructor. */
	public RadiusAuthenticationRequest(Object finishedLock, int numberOfRetries, long timeoutMS) {
		super(finishedLock);
		this.numberOfRetries = numberOfRetries;
		this.timeoutMS = timeoutMS;
	}

	/** Call the interface function */
	@Override
	public boolean authenticate() throws Exception {
		try {
			return SHRadiusAuthenticator.authenticate(this);
		} catch (Exception t) {
			// Tidy up the exception
			if (t instanceof TimeoutException) {
				// A timeout reaches the caller as a ServerConnectException whose cause is the
				// timeout. Other exceptions pass through unchanged.
				ServerAuthenticationHandler.ServerConnectException ex = new ServerAuthenticationHandler.ServerConnectException(t.getMessage());
				ex.initCause(t);
				throw ex;
			}

			throw t;
		} finally {
			// Notify the parent object that we're done
			if (this.finishedLock != null) {
				// notify needs the monitor held. This runs on success and on failure and wakes one
				// thread waiting on the lock.
				synchronized (this.finishedLock) {
					this.finishedLock.notify();
				}
			}
		}
	}
}
