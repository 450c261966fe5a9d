package com.syrorio.shelp.proxy.types;

/**
 * Marks the session, machine, alert and session event types that write their own XML and
 * messages directly, field by field, instead of through reflection.
 */
public interface FastXMLInterface {
}
