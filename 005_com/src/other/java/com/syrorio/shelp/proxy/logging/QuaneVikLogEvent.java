package com.syrorio.shelp.proxy.logging;

import utils.loggingframework.events.NowLogEvent;

/**
 * The base event for all the QuaneVik logging events
 */
public abstract class QuaneVikLogEvent extends NowLogEvent
{
	/**
	 * The source of the event
	 */
	public LogEventSource source = null;
	
	/**
	 * Customer details shared between the QuaneVik events
	 */
	protected static String[] requestedCustomerDetails = null;
	
	/**
	 * Protected: only subclasses and this package can call it, each passing through NowLogEvent's
	 * constructor.
	 */
	protected QuaneVikLogEvent() {
		super();
	}
}
