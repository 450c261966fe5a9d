package com.syrorio.shelp.proxy.types;

/**
 * The session, machine, alert and session event types that write their own XML directly, field
 * by field, under the root element they name.
 */
public interface FastXMLInterface {

	public String getRootTag();
}
