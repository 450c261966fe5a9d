/*
 * Authenticates one user against a RADIUS server and reports whether the server accepted. The
 * static block registers this project's authenticators under protocol names, so the later lookup
 * by name finds them. authenticate resolves the handler and host, loads the attribute dictionary
 * under a lock, and builds a client whose overridden authenticate loops through challenge replies.
 * After each reply the request's connected flag is set and finishedLock is notified, so a waiting
 * thread can see the server answered. A set cancel flag makes the loop return null, which surfaces
 * as CancelledException, and the client is closed in a finally block.
 */
package com.syrorio.utils.authentication;

import java.io.IOException;
import java.net.InetAddress;
import java.security.NoSuchAlgorithmException;

import net.jradius.client.RadiusClient;
import net.jradius.client.auth.PAPAuthenticator;
import net.jradius.client.auth.RadiusAuthenticator;
import net.jradius.dictionary.Attr_NASPort;
import net.jradius.dictionary.Attr_UserName;
import net.jradius.dictionary.Attr_UserPassword;
import net.jradius.exception.RadiusException;
import net.jradius.packet.AccessAccept;
import net.jradius.packet.AccessChallenge;
import net.jradius.packet.AccessRequest;
import net.jradius.packet.RadiusPacket;
import net.jradius.packet.RadiusResponse;
import net.jradius.packet.attribute.AttributeFactory;
import net.jradius.packet.attribute.AttributeList;

import utils.radius.ChallengeCapable;
import utils.radius.SHEAPTLSAuthenticator;
import utils.radius.SHEAPTTLSAuthenticator;
import utils.radius.SHPEAPAuthenticator;
import utils.radius.SHPapAuthenticator;
import utils.radius.TestLoginChallengeHandler;
import utils.switches.Switches;

public class SHRadiusAuthenticator {

    static {
        // register custom authenticators
        if (Switches.SLB_radiusChallengeSupport) RadiusClient.registerAuthenticator("pap", SHPapAuthenticator.class);
        // The pap override is registered only when the challenge-support switch is on; these three
        // names are replaced unconditionally.
        RadiusClient.registerAuthenticator("eap-ttls", SHEAPTTLSAuthenticator.class);
        RadiusClient.registerAuthenticator("eap-tls", SHEAPTLSAuthenticator.class);
        RadiusClient.registerAuthenticator("peap", SHPEAPAuthenticator.class);
    }

    /**
     * Serialises dictionary loading so concurrent callers of authenticate never run the load at
     * the same moment.
     */
    private static final Object LOAD_LOCK = new Object();

    public static boolean authenticate(final RadiusAuthenticationRequest authenticationRequest)
            throws IOException, RadiusException, NoSuchAlgorithmException, ServerAuthenticationHandler.CancelledException {

        // A null handler here is tolerated, because the overridden authenticate below falls back
        // to PAP.
        final RadiusAuthenticator handler =
                RadiusClient.getAuthProtocol(authenticationRequest.authenticationProtocol);

        System.out.println("[SHRadiusAuthenticator] Resolving hostname " + authenticationRequest.hostname);
        // A failed lookup throws UnknownHostException, an IOException, before any client exists,
        // so nothing needs closing at that point.
        InetAddress addr = InetAddress.getByName(authenticationRequest.hostname);
        synchronized (LOAD_LOCK) {
            System.out.println("[SHRadiusAuthenticator] Loading attribute dictionary");
            AttributeFactory.loadAttributeDictionary("net.jradius.dictionary.AttributeDictionaryImpl");
        }
        System.out.println("[SHRadiusAuthenticator] Creating Radius Client (" + addr + ", " + authenticationRequest.port + ")");
        // The accounting port is fixed at 1813, and the timeout is cut to whole seconds by integer
        // division: 2500 ms becomes 2, and anything under 1000 ms becomes 0.
        RadiusClient radiusClient = new RadiusClient(
                addr, authenticationRequest.secret, authenticationRequest.port, 1813, (int) (authenticationRequest.timeoutMS / 1000L)) {
            @Override
            public RadiusResponse authenticate(AccessRequest accessRequest, RadiusAuthenticator handler, int retries) throws RadiusException, NoSuchAlgorithmException {
                if (handler == null) handler = new PAPAuthenticator();
                handler.setupRequest(this, accessRequest);
                handler.processRequest(accessRequest);
                RadiusResponse reply;
                // Each pass sends the current request and waits for a reply; a challenge updates
                // the request and loops to send it again, while any other reply ends the loop.
                while (true) {// handles challenges
                    reply = this.transport.sendReceive(accessRequest, retries);
                    // This runs after every reply, not just the first; notify wakes one thread
                    // waiting on finishedLock so it need not sit out its full timeout.
                    synchronized (authenticationRequest.finishedLock) {
                        authenticationRequest.connected = true;
                        authenticationRequest.finishedLock.notify(); // tells main thread that connection is as ready as it'll ever be
                    }
                    if (reply instanceof AccessChallenge) {
                        // Cancellation is checked only on a challenge, so an accept or reject is
                        // still returned even when cancel is already set.
                        if (authenticationRequest.cancel == true) {
                            // cancelled, return
                            System.out.println("[SHRadiusAuthenticator] Returning as another request worked");
                            return null;
                        }

                        // A test login answers the first challenge with a fresh AccessAccept,
                        // whose code 2 makes the caller return true.
                        if (authenticationRequest.challengeHandler instanceof TestLoginChallengeHandler){
                            // this is a test, so return an accept packet
                            return new AccessAccept();
                        }

                        // ChallengeCapable handlers receive the request's challenge handler so
                        // they can supply the response; other handlers use the library's own
                        // processChallenge.
                        if (handler instanceof ChallengeCapable) {
                            ((ChallengeCapable) handler).processChallenge(
                                    accessRequest, reply, authenticationRequest.challengeHandler);
                            continue;
                        } else {
                            handler.processChallenge(accessRequest, reply);
                            continue;
                        }
                    } else {
                        return reply;
                    }
                }
            }
        };

        try {
            AttributeList attributeList = new AttributeList();
            attributeList.add(new Attr_UserName(authenticationRequest.username));
            // The NAS-Port attribute is always sent as 1.
            attributeList.add(new Attr_NASPort(Long.valueOf(1)));

            AccessRequest request = new AccessRequest(radiusClient, attributeList);
            request.addAttribute(new Attr_UserPassword(authenticationRequest.password));
            RadiusPacket reply;
            System.out.println("[SHRadiusAuthenticator] Attempting to authenticate " + authenticationRequest.username);
            reply = radiusClient.authenticate(request, handler, authenticationRequest.numberOfRetries);
            // The override returns null in its cancellation branch, which is turned into
            // CancelledException here.
            if (reply == null) {
                System.out.println("[SHRadiusAuthenticator] This authenticator was cancelled.");
                throw new ServerAuthenticationHandler.CancelledException();
            }

            // String concatenation turns a missing Reply-Message into the text "null" instead of
            // throwing.
            String message = "" + reply.getAttributeValue("Reply-Message");
            System.out.println("[SHRadiusAuthenticator] RADIUS produced a reply (" + reply.getCode() + ")");
            if (reply.getCode() == 2) { // Access-Accept
                return true;
            } else if (reply.getCode() == 3) { // Access-Reject
                System.out.println("[SHRadiusAuthenticator] RADIUS authentication denied: " + message);
            }
        } finally {
            // Also runs when CancelledException, RadiusException or an IOException propagates, so
            // the client's socket is released on every path.
            radiusClient.close();
        }

        return false;
    }
}
