package com.syrorio.shelp.mdupload;

/**
 * Gives a secure messenger loaded from disk the lossy client, the transport to its peer and the
 * listener for what it receives.
 */
public interface SecureMessengerTransportProvider {
	public LossyClient getLossyClient();

	public LossyTransport getLossyTransportFor(String clientID);

	public SecureMessengerListener getListener();
}
