/*
 * Holds the names of launch properties and the test-case labels used by automated test runs, reads
 * boolean flags from launch properties, and offers a watchdog thread that ends the process when a
 * test is not cancelled in time. startExitThread creates the single watchdog in the shared ft
 * field, and cancelExitThread reads that field, so it must only be called after startExitThread.
 */
package com.syrorio.tests;

import dortanix.updater.JWLaunchProperties;

public class Testing {
	
	/**
	 * These are property names looked up through queryTestingBoolean; amTesting checks this one.
	 */
	public static final String TEST_AM_TESTING = "TEST_AM_TESTING";
	
	public static final String AUTO_DEFER_CONTROL = "AUTO_DEFER_CONTROL";
	public static final String DEFER_CONTROL = "DEFER_CONTROL";
	public static final String RANDOMISE_CONNECTION_TYPES = "RANDOMISE_CONNECTION_TYPES";
	public static final String TEST_REPORT_PORT = "TEST_REPORT_PORT";
	public static final String BARRIER_SET_SESSION_START = "BARRIER_SET_SESSION_START";
	public static final String TEST_TECHUI_LOGIN_DEFER_CONTROL = "TEST_TECHUI_LOGIN_DEFER_CONTROL";
	public static final String TEST_TECHUI_LOGIN_DEFER_TO_HOST = "TEST_TECHUI_LOGIN_DEFER_TO_HOST";
	public static final String TEST_QUIT_TECHUI_BEFORE_LOGIN_ATTEMPT = "TEST_QUIT_TECHUI_BEFORE_LOGIN_ATTEMPT";
	public static final String TEST_QUIT_TECHUI_AFTER_LOGIN = "TEST_QUIT_TECHUI_AFTER_LOGIN";
	public static final String TEST_CLOSE_TECHUI_AFTER_LOGIN = "TEST_CLOSE_TECHUI_AFTER_LOGIN";
	public static final String TEST_TECHUI_LOGIN_LOGOUT = "TEST_TECHUI_LOGIN_LOGOUT";
	public static final String TEST_TECHUI_CYCLEUI = "TEST_TECHUI_CYCLEUI";
	public static final String TEST_TECHUI_WAIT_FOREVER = "TEST_TECHUI_WAIT_FOREVER";
	public static final String TEST_TECHUI_CYCLEUI_LAUNCH_ACCESS_SESSIONS = "TEST_TECHUI_CYCLEUI_LAUNCH_ACCESS_SESSIONS";
	/**
	 * The string value differs from the field name, and lookups use the value.
	 */
	public static final String TEST_TECHUI_LAUNCH_ONE_ACCESS_SESSION = "TEST_TECHUI_CYCLEUI_LAUNCH_ONE_ACCESS_SESSION";
	/**
	 * The string value differs from the field name here too.
	 */
	public static final String TEST_TECHUI_LAUNCH_ONE_ACCESS_SESSION_RANDQUIT = "TEST_TECHUI_LAUNCH_ONE_ACCESS_SESSION_QUIT";
	public static final String TEST_TECHUI_CHURN_ALERTS = "TEST_TECHUI_CHURN_ALERTS";
	
	public static final String TEST_SESSIONS_DO_NOTHING_DISCONNECT = "TEST_SESSIONS_DO_NOTHING_DISCONNECT";
	public static final String TEST_SESSIONS_DO_NOTHING_QUIT = "TEST_SESSIONS_DO_NOTHING_QUIT";
	public static final String TEST_SESSIONS_CHECK_CONN_STABILITY = "TEST_SESSIONS_CHECK_CONN_STABILITY";
	public static final String TEST_SESSIONS_CHECK_PATCHING = "TEST_SESSIONS_CHECK_PATCHING";
	
	public static final String TEST_VAPP = "TEST_VAPP";
	
	public static final String TEST_ELEVATE = "TEST_ELEVATE";
	public static final String TEST_TAKE_SCREENSHOTS = "TEST_TAKE_SCREENSHOTS";
	public static final String TEST_SETUP_TECH_CLIENT = "TEST_SETUP_TECH_CLIENT";
	public static final String TEST_RACLIENT_TARGET = "TEST_RACLIENT_TARGET";
	
	public static final String INFO_SG_URL = "INFO_SG_URL";
	public static final String INFO_SG_NAME = "INFO_SG_NAME";
	public static final String INFO_SG_GROUP = "INFO_SG_GROUP";
	public static final String INFO_SG_DEFER = "INFO_SG_DEFER";
	public static final String INFO_SG_BEGIN_POLLING = "INFO_SG_BEGIN_POLLING";
	public static final String INFO_SG_POLLING_CYCLE = "INFO_SG_POLLING_CYCLE";
	public static final String INFO_SG_ACCEPT_ALL_SSL = "INFO_SG_ACCEPT_ALL_SSL";
	
	public static final String INFO_CUST_URL = "INFO_CUST_URL";
	public static final String INFO_CUST_NAME = "INFO_CUST_NAME";
	public static final String INFO_CUST_DEFER = "INFO_CUST_DEFER";
	
	public static final String COM_RA_START = "COM_RA_START";
	public static final String COM_RA_STOP = "COM_RA_STOP";
	public static final String COM_RA_CYCLE = "COM_RA_CYCLE";
	public static final String COM_RA_NOCYCLE = "COM_RA_NOCYCLE";
	public static final String COM_RA_RENEGOTIATE = "COM_RA_RENEGOTIATE";
	public static final String COM_RA_KILL_HTTP = "COM_RA_KILL_HTTP";
	public static final String COM_RA_NOOP = "COM_RA_NOOP";
	public static final String COM_OK = "COM_OK";
	
	/**
	 * These are readable labels, not property keys.
	 */
	public static final String CASE_ACCESS_LAUNCH = "Remote Access Service Launch";
	public static final String CASE_CUSTOMER_JOIN_QUEUE = "Remote Support Customer Join Queue";
	public static final String CASE_CUSTOMER_IN_SESSION = "Remote Support Customer In Session";
	public static final String CASE_TECHUI_LAUNCH = "TechUI Launch";
	public static final String CASE_TECHUI_LOGIN = "TechUI Login";
	public static final String CASE_TECHUI_CYCLEUI = "TechUI Cycle UI";
	public static final String CASE_TECHUI_LAUNCH_SESSION = "Launch Session";
	
	/**
	 * Set once by the first startExitThread call and never reset to null, so later calls start no
	 * new watchdog.
	 */
	static TestFailThread ft;
	
	public static boolean amTesting() {
		return queryTestingBoolean(TEST_AM_TESTING);
	}
	/**
	 * Math.random() is below 1, so both upper bounds are exclusive; getFrontWeightedRandom(10,
	 * 100) gives 0 to 9 half the time and 10 to 99 otherwise.
	 */
	public static int getFrontWeightedRandom(int firstHalf, int fullRange) {
		// half of the time returns 0..firstHalf, otherwise firstHalf..fullRange
		if(Math.random() < 0.5) {
			return (int)(Math.random() * firstHalf);
		} else {
			return firstHalf + (int)(Math.random() * (fullRange-firstHalf));
		}
	}
	/**
	 * Any non-empty value counts as true, so "false" also returns true. Always false when not
	 * launched through DortaNix.
	 */
	public static boolean queryTestingBoolean(String name) {
		// The setup check comes first, so getProperty is never called when launch properties
		// aren't set up.
		if(!JWLaunchProperties.isDortaNixSetup()) return false;
		if(JWLaunchProperties.getProperty(name).length() == 0) return false;
		return true;
	}
	
	/**
	 * Seconds become milliseconds as an int, so 30 gives 30000. If a watchdog already exists, the
	 * call does nothing and its seconds value is ignored.
	 */
	public static void startExitThread(int seconds) {
		if(ft == null) {
			ft = new TestFailThread(seconds);
			ft.start();
		}
	}
	
	public static void cancelExitThread() {
		// Cancelling does not wake the thread; it sleeps the full time and then returns without
		// exiting.
		ft.cancelled = true;
	}
	
	/**
	 * The watchdog sleeps for the given time, then exits the process unless cancelled has been
	 * set.
	 */
	static class TestFailThread extends Thread {
		int millis;
		boolean cancelled;
		public TestFailThread(int secs) {
			millis = secs * 1000;
		}
		public void run() {
			// An interrupt ends the sleep early, after which cancelled is checked right away.
			try { Thread.sleep(millis); } catch(Exception ignored) {}
			if(!cancelled) {
				System.out.println("[Testing] This test has been assumed a failure and will terminate NOW");
				// Waits half a second after printing the message before exiting.
				try { Thread.sleep(500); } catch(Exception ignored) {}
				// Exit status is non-zero, so callers checking it see the failure.
				System.exit(1);
			}
		}
	}
}
