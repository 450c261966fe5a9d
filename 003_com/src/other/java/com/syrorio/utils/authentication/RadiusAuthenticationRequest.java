/*
 * Runs one RADIUS authentication as a Callable, through SHRadiusAuthenticator with this request's
 * index or through SHRadiusSimulator when simulation is on. A jradius TimeoutException is rethrown
 * as a ServerConnectException with the original as its cause; other exceptions pass through
 * unchanged.
 */
package com.syrorio.utils.authentication;

import net.jradius.exception.TimeoutException;

import utils.radius.ChallengeHandler;

public class RadiusAuthenticationRequest extends AuthenticationRequest{

	private final int index;
	private final boolean simulateServer;
	public final int numberOfRetries;
	public final long timeoutMS; 
	
	public String authenticationProtocol;
	public String  hostname = null; 
	public int port;
	public  String secret = null;
	
	public  ChallengeHandler challengeHandler;
	public boolean challengeRequested = false;
	
	public RadiusAuthenticationRequest(int index, RequestSempahore completedLock, int numberOfRetries, long timeoutMS, boolean simulateServer) {
		super(completedLock);
		this.index = index;
		this.numberOfRetries = numberOfRetries;
		this.timeoutMS = timeoutMS;
		this.simulateServer = simulateServer;
	}
	
	@Override
	public AuthenticationResult authenticate() throws Exception {
		try {
			if (!simulateServer) {
				return SHRadiusAuthenticator.authenticate(index, this);
			} else {
				return SHRadiusSimulator.authenticate(this);
			}
		} catch (Exception t) {
			if (t instanceof TimeoutException) {
				ServerAuthenticationHandler.ServerConnectException ex = new ServerAuthenticationHandler.ServerConnectException(t.getMessage());
				ex.initCause(t);
				throw ex;
			} else {
				throw t;
			}
			
		} finally {
			// Runs on success and on failure alike, so a caller waiting on finishedLock is woken
			// in either case; notify wakes only one waiter, and a null semaphore skips the step.
			if (requestSempahore != null) {
				synchronized (requestSempahore.finishedLock) {
					requestSempahore.finishedLock.notify();
				}
			}
		}
	}

	
}
