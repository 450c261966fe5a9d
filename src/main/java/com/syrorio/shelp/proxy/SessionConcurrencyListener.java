package com.syrorio.shelp.proxy;

/**
 * Told when a piped session ends, so the session counts it took part in can be released.
 */
public interface SessionConcurrencyListener {

	public void sessionEnded();
}
