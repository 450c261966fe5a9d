/*
 * Runs several AuthenticationRequest tasks, such as one per server in a pool, and returns a single
 * AuthenticationResult. In staggered mode each request is submitted to a shared thread pool in
 * turn. After each submission, the handler waits up to delay milliseconds for any submitted
 * request to set its connected flag. The first request found connected has the futures of all the
 * others cancelled, no further requests are submitted, and waitForResult collects the result. In
 * sequential mode the requests run one at a time on the calling thread, and only a
 * ServerConnectException moves on to the next one. Both modes fall back to a failure result.
 */
package com.syrorio.utils.authentication;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * An authentication handler allows authentication requests to be executed
 * either sequentially or staggered across threads to support a server pool.
 */
public class ServerAuthenticationHandler {
    /**
     * With zero core threads and a SynchronousQueue, every task gets its own thread, up to 100 at
     * once, and idle threads end after 60 seconds. A submit made while 100 tasks are running is
     * rejected with RejectedExecutionException.
     */
    private static final ThreadPoolExecutor executorService = new ThreadPoolExecutor(0, 100,
            60L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>());

    /**
     * Only the value 0 selects sequential mode; any other value is treated as staggered.
     */
    public static final int STRATEGY_SEQUENTIAL = 0;
    public static final int STRATEGY_STAGGERED = 1;
    private final int strategy;
    private final int delay;

    /**
     * A server connection exception should be thrown if the server fails to respond
     *
     */
    public static class ServerConnectException extends Exception {
        public ServerConnectException(final String message) {
            super(message);
        }
    }

    public static class CancelledException extends Exception {
    }

    /**
     * Initialises the class to use Staggered Authentication (trying a second request if the first is too slow)
     */
    public ServerAuthenticationHandler() {
        strategy = STRATEGY_STAGGERED;
        delay = 1000;
    }

    public ServerAuthenticationHandler(final int strategy, final int delay) {
        this.strategy = strategy;
        this.delay = delay;
    }

    public AuthenticationResult authenticateUser(final AuthenticationRequest[] authenticationRequests) {
        System.out.println("[ServerAuthenticationHandler] Attempting " + authenticationRequests.length + " authentication requests...");

        if (strategy != STRATEGY_SEQUENTIAL) {
            System.out.println("[ServerAuthenticationHandler] Staggered authentication");

            final ArrayList<Future<AuthenticationResult>> allResults = new ArrayList<>();
            final ArrayList<AuthenticationRequest> allRequests = new ArrayList<>();

            for (final AuthenticationRequest request : authenticationRequests) {
                allRequests.add(request);

                final Future<AuthenticationResult> futureResult = executorService.submit(request);
                allResults.add(futureResult);

                // wait releases this lock, so the submitted task can take finishedLock while the
                // handler sleeps.
                synchronized (request.requestSempahore.finishedLock) {
                    AuthenticationRequest connectedRequest = null;
                    int sleepSoFar = 0;

                    // Polls in 100 ms steps until sleepSoFar reaches delay. With delay 1000 that
                    // is at most 10 waits; with delay 150 it is 2 waits, since 200 is not below
                    // 150. With delay 0 there is no wait, and the next request is submitted at
                    // once. A notify on the lock ends a step early.
                    while (connectedRequest == null && sleepSoFar < delay) {
                        sleepSoFar += 100;
                        try {
                            // An interrupt only ends this step early; polling goes on.
                            request.requestSempahore.finishedLock.wait(100);
                        } catch (final InterruptedException e) {
                        }

                        //We may have won
                        connectedRequest = getConnectedRequest(allRequests);
                    }

                    if (connectedRequest != null) {
                        //Cancel all others - and retain
                        System.out.println("[ServerAuthenticationHandler] Identified connected request - cancelling others...");
                        for (int i = 0; i < allRequests.size(); i++) {
                            final AuthenticationRequest req = allRequests.get(i);
                            if (connectedRequest != req) {
                                // allRequests and allResults are appended together, so index i
                                // matches in both. cancel(false) does not interrupt a task that is
                                // already running; such a task has to notice the cancel flag
                                // itself.
                                allResults.get(i).cancel(false);
                                System.out.println("[ServerAuthenticationHandler] Cancelled " + allResults.get(i));
                            } else {
                                System.out.println("[ServerAuthenticationHandler] Keeping " + allResults.get(i));
                            }
                        }

                        // Stops the loop, so requests after the winner are never submitted.
                        break;
                    }
                }
            }

            //We need to now return the Response Object - or a generic failure if we weren't really successful
            System.out.println("[ServerAuthenticationHandler] Waiting for connected request to return");
            // If nobody connected during the waits, every request has been submitted by now, and
            // this blocks on each future in submission order.
            final AuthenticationResult res = waitForResult(allResults);
            System.out.println("[ServerAuthenticationHandler] Received a connected request response: " + res);

            // Null means every future was cancelled or failed, so the fallback failure is
            // returned.
            if (res != null) {
                return res;
            }
        } else {
            System.out.println("[ServerAuthenticationHandler] Sequentially authenticating");

            for (final AuthenticationRequest authenticationRequest : authenticationRequests) {
                try {
                    // The first request that completes without throwing decides the result, even
                    // if that result is a rejection.
                    return authenticationRequest.authenticate();
                } catch (final ServerConnectException ex) {
                    System.out.println("[ServerAuthenticationHandler] Authentication server unavailable (" + ex.getMessage() + ")");
                } catch (final Exception ex) {
                    ex.printStackTrace();
                    System.out.println("[ServerAuthenticationHandler] Authentication failed (" + ex.getMessage() + ")");
                    return new AuthenticationResult(false);
                }
            }
        }

        return new AuthenticationResult(false);
    }

    private AuthenticationRequest getConnectedRequest(final ArrayList<AuthenticationRequest> allRequests) {
        for (final AuthenticationRequest request : allRequests) {
            if (request.connected) return request;
        }

        return null;
    }

    private AuthenticationResult waitForResult(final ArrayList<Future<AuthenticationResult>> allResults) {
        for (final Future<AuthenticationResult> authenticationResultFuture : allResults) {
            // get() is still called on futures that are not cancelled, so this blocks until each
            // of them finishes in turn.
            if (authenticationResultFuture.isCancelled()) continue;

            try {
                return authenticationResultFuture.get();
            } catch (final Exception ex) {
                // A task that lost the race throws CancelledException, which get() wraps in
                // ExecutionException. Those failures and cancellations are skipped quietly; other
                // failures are printed, and the next future is tried.
                if(((ex instanceof ExecutionException && ex.getCause()!=null && ex.getCause() instanceof CancelledException) ||
                        ex instanceof CancellationException)) {
                    System.out.println("[ServerAuthenticationHandler] waitForResult is skipping a cancelled task.");
                }else{
                    ex.printStackTrace();
                }
            }
        }

        return null;
    }
}
