/*
 * Simulates a RADIUS exchange for the dummy scenario. It first claims the race the same way
 * SHRadiusAuthenticator does, then asks the challenge handler for a response: "123" gives success,
 * and anything else gives a rejection that carries a sample message and is flagged as challenged.
 */
package com.syrorio.utils.authentication;

import java.io.IOException;

/**
 * This is used as a simulator if using a dummy scenario
 */
public class SHRadiusSimulator {
    public static AuthenticationResult authenticate(final RadiusAuthenticationRequest authenticationRequest) throws IOException {
        // Unlike the real authenticator, this uses finishedLock and cancel on the request itself,
        // and claims the race without waiting for any reply.
        synchronized(authenticationRequest.finishedLock) {
            if(authenticationRequest.cancel) {
                //Someone else won
                System.out.println("[SHRadiusAuthenticator] Returning as another request worked");
                // Null tells the caller that another request already won.
                return null;
            } else {
                //We won - flag the other requests to cancel
                authenticationRequest.connected = true;
                authenticationRequest.cancel = true;
            }
        }

        System.out.println("[SHRadiusSimulator] Simulating a server challenge");

        final String challengeResponse = authenticationRequest.challengeHandler.getChallengeResponse("[DEBUG] What is the challenge response? ('123' will succeed, others fail)");
        if (challengeResponse.equals("123")) {
            return new AuthenticationResult(true);
        } else {
            return new AuthenticationResult("This is a sample reply message", true);
        }
    }
}
