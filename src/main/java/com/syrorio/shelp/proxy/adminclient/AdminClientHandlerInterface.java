/*
 * Lists the admin operations that AdminClient exposes and passes on to either the current or the
 * legacy handler, so callers need not know which protocol is in use.
 */
package com.syrorio.shelp.proxy.adminclient;

import com.syrorio.shelp.tech.admin.enterprise.PeerConfig;

import java.io.IOException;

public interface AdminClientHandlerInterface {

	byte[] getServerKeysDat() throws IOException;

	String getBigPipeAuthToken(String clientHostname) throws IOException;

	String getServerPeerName() throws IOException;

	void setUpPeer(PeerConfig config) throws IOException;

	void reloadPeers() throws IOException;

	void shutdown();
}
