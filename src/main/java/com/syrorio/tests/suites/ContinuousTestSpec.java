package com.syrorio.tests.suites;

/**
 * How many of each app a LargeContinuousTest keeps running; its availability drivers launch more
 * whenever fewer are connected.
 */
public class ContinuousTestSpec {
	/** Remote access services. */
	public int N_remoteAccess = 0;
	/** Customer apps. */
	public int N_cust = 0;
	/** Technician consoles. */
	public int N_techUi = 0;
	/** Remote access sessions opened from the technician consoles. */
	public int N_accessSessions = 0;
}
