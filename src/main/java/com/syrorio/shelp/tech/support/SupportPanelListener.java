package com.syrorio.shelp.tech.support;

import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.SupportSession;

import java.util.function.Consumer;

/**
 * Callbacks from the support screens (queue, connected list, details) to the panel that owns
 * them.
 */
public interface SupportPanelListener {

	public void connectToCustomer(Customer customer, int tabNumToOpenOnConnect, boolean canEdit);

	/**
	 * Asks to join a running session. onJoined gets the session once joined; onDenied runs when
	 * joining is refused.
	 */
	public void joinSession(SupportSession session, Consumer<SupportSession> onJoined, Runnable onDenied);

	public void terminateSession(SupportSession session);

	/** Removes a waiting customer from the queue. */
	public void terminateCustomer(Customer customer);
}
