/*
 * Authenticates one user against one RADIUS server described by a RadiusAuthenticationRequest, and
 * takes part in a race with other requests that share its requestSempahore. The static block
 * registers the protocol authenticators; authenticate then resolves the host, loads the attribute
 * dictionary under a lock and builds a RadiusClient whose overridden authenticate sends the
 * request and answers challenges in a loop. The first request to get any reply sets connected and
 * cancel under finishedLock. A request that gets a reply after cancel is set returns null, which
 * becomes a CancelledException. Accept and reject codes are mapped to an AuthenticationResult.
 */
package com.syrorio.utils.authentication;

import java.io.IOException;
import java.net.InetAddress;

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

/**
 * A utility that allows authentication attempts to each be explicitly issued by an appropriately configured RadiusAuthenticationRequest.
 * This is yet another thread wrapper around existing Radius capabilities.
 *
 */
public class SHRadiusAuthenticator {
    /**
     * Dictionary loading is global to AttributeFactory, so concurrent authenticate calls take this
     * lock to load it one thread at a time.
     */
    private static final Object LOAD_LOCK = new Object();

    static {
        // The "pap" name is replaced only when challenge support is switched on; otherwise
        // whatever the client library already maps to "pap" stays in use.
        if(Switches.SLB_radiusChallengeSupport) {
            RadiusClient.registerAuthenticator("pap", SHPapAuthenticator.class);
        }

        RadiusClient.registerAuthenticator("eap-ttls", SHEAPTTLSAuthenticator.class);
        RadiusClient.registerAuthenticator("eap-tls", SHEAPTLSAuthenticator.class);
        RadiusClient.registerAuthenticator("peap", SHPEAPAuthenticator.class);
    }

    public static AuthenticationResult authenticate(final int index, final RadiusAuthenticationRequest authenticationRequest) throws IOException, RadiusException, ServerAuthenticationHandler.CancelledException {
        // Looks up the protocol by name, which may be one of the names registered in the static
        // block.
        final RadiusAuthenticator authenticator = RadiusClient.getAuthProtocol(authenticationRequest.authenticationProtocol);

        System.out.println("[SHRadiusAuthenticator]["+index+"] Resolving hostname "+authenticationRequest.hostname);
        // An unknown host surfaces as UnknownHostException, an IOException, before any client is
        // created.
        final InetAddress addr = InetAddress.getByName(authenticationRequest.hostname);

        synchronized (LOAD_LOCK) {
            System.out.println("[SHRadiusAuthenticator]["+index+"] Loading attribute dictionary");
            AttributeFactory.loadAttributeDictionary("net.jradius.dictionary.AttributeDictionaryImpl");
        }
        System.out.println("[SHRadiusAuthenticator]["+index+"] Creating Radius Client ("+addr+", "+authenticationRequest.port+")");
        // The timeout is cut to whole seconds by integer division: 2500 ms gives 2 s, and anything
        // under 1000 ms gives 0.
        final RadiusClient rc = new RadiusClient(addr, authenticationRequest.secret, authenticationRequest.port, 1813, (int) (authenticationRequest.timeoutMS / 1000L)) {
            @Override
            public RadiusResponse authenticate(AccessRequest p, RadiusAuthenticator auth, int retries) throws RadiusException {
                RadiusAuthenticator anAuth = auth;
                // With no authenticator given, plain PAP handling is used.
                if (anAuth == null) anAuth = new PAPAuthenticator();

                // The authenticator must set itself up on this client and fill in the request
                // before the first send.
                anAuth.setupRequest(this, p);
                anAuth.processRequest(p);

                RadiusResponse reply;
                while(true) {
                    // Each pass resends p; after a challenge round, p holds the authenticator's
                    // answer to that challenge.
                    reply = transport.sendReceive(p, retries);

                    System.out.println("[SHRadiusAuthenticator]["+index+"] Received a reply of "+reply);

                    // Only the first reply in the race decides. Once connected is true, later
                    // challenge rounds of this same request skip the check.
                    synchronized (authenticationRequest.requestSempahore.finishedLock) {
                        if (!authenticationRequest.connected) {
                            if (authenticationRequest.requestSempahore.cancel) {
                                //Someone else won
                                System.out.println("[SHRadiusAuthenticator]["+index+"] Returning as another request worked");
                                // Null is the agreed signal that this request lost the race; the
                                // caller turns it into a CancelledException.
                                return null;
                            } else {
                                //We won - flag the other requests to cancel
                                authenticationRequest.connected = true;
                                authenticationRequest.requestSempahore.cancel=true;
                            }
                        }
                    }

                    if(reply instanceof AccessChallenge) {
                        System.out.println("[SHRadiusAuthenticator]["+index+"] Received a challenge to handle");
                        authenticationRequest.challengeRequested = true;
                        // A test-login handler only needs to learn that the server challenges, so
                        // the challenge is treated as an acceptance without answering it.
                        if(authenticationRequest.challengeHandler instanceof TestLoginChallengeHandler) return new AccessAccept();

                        // A ChallengeCapable authenticator is handed the request's challenge
                        // handler so the answer can be obtained from it. Other authenticators use
                        // the library's own challenge processing.
                        if(anAuth instanceof ChallengeCapable) {
                            ((ChallengeCapable)anAuth).processChallenge(p, reply, authenticationRequest.challengeHandler);
                            continue;
                        }else {
                            anAuth.processChallenge(p, reply);
                            continue;
                        }
                    }

                    return reply;
                }

            }
        };

        try {
            AttributeList attlst = new AttributeList();

            attlst.add(new Attr_UserName(authenticationRequest.username));
            // NAS-Port is always sent as 1.
            attlst.add(new Attr_NASPort(1L));
            AccessRequest request = new AccessRequest(rc, attlst);
            request.addAttribute(new Attr_UserPassword(authenticationRequest.password));

            System.out.println("[SHRadiusAuthenticator]["+index+"] Attempting to authenticate "+authenticationRequest.username);
            RadiusPacket reply = rc.authenticate(request, authenticator, authenticationRequest.numberOfRetries);

            // Null comes only from the cancel branch of the overridden authenticate above.
            if(reply==null) {
                System.out.println("[SHRadiusAuthenticator]["+index+"] This authenticator was cancelled.");
                throw new ServerAuthenticationHandler.CancelledException();
            }

            String message=null;
            // Reply-Message is optional; message stays null when the server sends none.
            final Object replyValue = reply.getAttributeValue("Reply-Message");
            if(replyValue!=null) message = String.valueOf(replyValue);


            // RADIUS code 2 is Access-Accept and code 3 is Access-Reject. A reject carries the
            // server's message and whether a challenge was seen, so the caller can tell a failed
            // challenge from a plain rejection.
            if (reply.getCode() == 2) {
                System.out.println("[SHRadiusAuthenticator]["+index+"] RADIUS produced an AccessAccept reply");
                return new AuthenticationResult(true);
            } else if (reply.getCode() == 3) {
                System.out.println("[SHRadiusAuthenticator]["+index+"] RADIUS produced an AccessReject reply (reason: "+message+")");
                return new AuthenticationResult(message , authenticationRequest.challengeRequested);
            }
        } finally {
            // The client is closed on every path, including a cancellation or an exception.
            rc.close();
        }

        // Any other reply code ends as a plain failure.
        return new AuthenticationResult(false);
    }
}
