/*
 * Tries a list of authentication requests and returns whether one succeeded, either one after
 * another or as a staggered race. Sequential mode stops at the first request that returns a result
 * or throws anything other than ServerConnectException. Staggered mode submits each request to a
 * shared pool and waits up to delay ms on that request's finishedLock. As soon as any submitted
 * request reports connected, it cancels the others and takes the surviving request's result. The
 * requests' connected and cancel fields and their finishedLock are the state shared between this
 * class and the worker threads.
 */
package com.syrorio.utils.authentication;

import java.util.ArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ServerAuthenticationHandler {

    /**
     * Zero core threads, at most 100, and idle threads end after 60 seconds; a SynchronousQueue
     * holds no tasks, so a submit while all 100 are busy is rejected.
     */
    private static final ThreadPoolExecutor executorService = new ThreadPoolExecutor(
            0, 100, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());

    /**
     * In sequential mode this is the only exception that moves on to the next request.
     */
    public static class ServerConnectException extends Exception {
        public ServerConnectException(String message) {
            super(message);
        }
    }

    public static class CancelledException extends Exception {
    }

    /**
     * Any strategy value other than STRATEGY_SEQUENTIAL takes the staggered path.
     */
    public static final int STRATEGY_SEQUENTIAL = 0;
    public static final int STRATEGY_STAGGERED = 1;

    private final int strategy;
    /**
     * Milliseconds each staggered request gets before the next one is started.
     */
    private final int delay;

    public ServerAuthenticationHandler() {
        this(STRATEGY_STAGGERED, 1000);
    }

    public ServerAuthenticationHandler(int strategy, int delay) {
        this.strategy = strategy;
        this.delay = delay;
    }

    public boolean authenticateUser(AuthenticationRequest[] authenticationRequests) {
        System.out.println("[ServerAuthenticationHandler] Attempting " + authenticationRequests.length + " authentication requests...");
        if (strategy == STRATEGY_SEQUENTIAL) {
            System.out.println("[ServerAuthenticationHandler] Sequentially authenticating");
            for (AuthenticationRequest authenticationRequest : authenticationRequests) {
                try {
                    // Returns on the first request that completes, true or false, so a rejection
                    // does not try the next server.
                    return authenticationRequest.authenticate();
                } catch (ServerConnectException ex) {
                    System.out.println("[ServerAuthenticationHandler] Authentication server unavailable (" + ex.getMessage() + ")");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    System.out.println("[ServerAuthenticationHandler] Authentication failed (" + ex.getMessage() + ")");
                    return false;
                }
            }
            // Reached when every request threw ServerConnectException, or when the array is empty.
            return false;
        } else {
            System.out.println("[ServerAuthenticationHandler] Staggered authentication");
            ArrayList<Future<Boolean>> allResults = new ArrayList<Future<Boolean>>();
            ArrayList<AuthenticationRequest> allRequests = new ArrayList<AuthenticationRequest>();
            for (AuthenticationRequest authenticationRequest : authenticationRequests) {
                allRequests.add(authenticationRequest);
                Future<Boolean> futureResult = executorService.submit(authenticationRequest);
                allResults.add(futureResult);
                synchronized (authenticationRequest.finishedLock) {
                    // stagger authentication requests by delay ms each
                    try {
                        // Returns on notify, on timeout or spuriously, with interrupts ignored; a
                        // notify sent before this wait began is missed, but the connected flag is
                        // still checked below.
                        authenticationRequest.finishedLock.wait(delay);
                    } catch (InterruptedException ex) {
                    }
                    // Scans every request submitted so far, so an earlier, slower server that
                    // connects now still wins.
                    AuthenticationRequest connectedRequest = getConnectedRequest(allRequests);
                    if (connectedRequest == null) continue;
                    System.out.println("[ServerAuthenticationHandler] Identified connected request - cancelling others...");
                    // one has connected - kill the others
                    for (int i = 0; i < allRequests.size(); i++) {
                        AuthenticationRequest authenticationRequest1 = allRequests.get(i);
                        if (connectedRequest != authenticationRequest1) {
                            // The cancel flag makes the RADIUS challenge loop return null, and
                            // cancel(false) does not interrupt the running task but marks its
                            // future cancelled so waitForResult skips it.
                            authenticationRequest1.cancel = true;
                            allResults.get(i).cancel(false);
                            System.out.println("[ServerAuthenticationHandler] Cancelled " + allResults.get(i));
                        } else {
                            System.out.println("[ServerAuthenticationHandler] Keeping " + allResults.get(i));
                        }
                    }
                    // No further requests are submitted once one has connected.
                    break;
                }
            }
            // wait for result from remaining authenticator
            System.out.println("[ServerAuthenticationHandler] Waiting for connected request to return");
            // If none connected, nothing was cancelled and this blocks on the first future in
            // order; with three requests and none connected, request 0's answer is returned even
            // if request 1 would succeed.
            Boolean res = waitForResult(allResults);
            // Null means every future was cancelled or threw.
            if (res != null) return res;
            return false;
        }
    }

    /**
     * Returns the earliest submitted request that has connected, or null.
     */
    private AuthenticationRequest getConnectedRequest(ArrayList<AuthenticationRequest> allRequests) {
        for (AuthenticationRequest authenticationRequest : allRequests) {
            if (authenticationRequest.connected) return authenticationRequest;
        }
        return null;
    }

    /**
     * Cancelled futures are skipped, and a future whose task threw is logged before the next one
     * is tried.
     */
    private Boolean waitForResult(ArrayList<Future<Boolean>> allResults) {
        for (Future<Boolean> result : allResults) {
            if (result.isCancelled()) continue;
            try {
                return result.get();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }
}
