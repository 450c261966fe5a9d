package com.syrorio.shelp.proxy.techclient;

/**
 * Features that work at the Tech Client level, rather than a set up per-session basis (ie. those which are not
 * MachineFeatures but which should stay around and reliable for the length of the client session).
 */
public class ClientFeatures {

	/**
	 * Client-wide switches held in static fields, so every session reads the same value.
	 */
	public static boolean showPerformanceMetricsInAccessTab = false;
	public static boolean multiLicense;
	
	
}
