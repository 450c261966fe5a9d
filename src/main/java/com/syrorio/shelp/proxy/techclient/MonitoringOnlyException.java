package com.syrorio.shelp.proxy.techclient;

/**
 * Thrown when a technician limited to monitoring asks to start a remote session.
 */
public class MonitoringOnlyException extends Exception {

	public MonitoringOnlyException() {
		super("This technician may only monitor machines");
	}
}
