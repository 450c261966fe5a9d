package com.syrorio.shelp.util;

/**
 * Asks the server to forward UDP packets to an associated node (for NAT hole punching), and to
 * stop again. A rule is known by the ID the server gives it.
 */
public interface SHelpUdpNlNatHPFwdInterface {
	int createForwardingRule() throws Exception;

	void cancelForwardingRule(int FID) throws Exception;
}
