/*
 * Checked exception that carries the AuthenticationResult of a failed challenge up to its caller.
 */
package com.syrorio.utils.authentication;

public class ChallengeFailedException extends Exception {
	public AuthenticationResult authenticationResult;

	public ChallengeFailedException(AuthenticationResult authenticationResult) {
		this.authenticationResult = authenticationResult;
	}

}
