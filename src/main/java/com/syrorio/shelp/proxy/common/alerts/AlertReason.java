package com.syrorio.shelp.proxy.common.alerts;

/**
 * This class is intended to relay to the technician the state of an alert when an alert gets triggered.
 */
public class AlertReason {
	public String reason;
	public String contextDump;
	
	public AlertReason() {
		
	}
	
	public static AlertReason createTestReason() {
		AlertReason ar = new AlertReason();
		ar.reason = "CPU (96%) > 50%";
		
		return ar;
	}
	
	@Override
	public String toString() {
		// A null reason renders as an empty string; otherwise surrounding whitespace is trimmed.
		if (reason == null) return "";
		
		return reason.trim();
	}
}
