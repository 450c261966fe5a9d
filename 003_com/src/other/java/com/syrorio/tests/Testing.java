package com.syrorio.tests;

import dortanix.updater.JWLaunchProperties;

public class Testing {

	/** String will be set if in a test **/
	public static final String TEST_AM_TESTING = "TEST_AM_TESTING";
	public static final String AUTO_DEFER_CONTROL = "AUTO_DEFER_CONTROL";
	public static final String DEFER_CONTROL = "DEFER_CONTROL";
	public static final String RANDOMISE_CONNECTION_TYPES = "RANDOMISE_CONNECTION_TYPES";
	
	/** String will be set to the port no test report should be sent to **/
	public static final String TEST_REPORT_PORT = "TEST_REPORT_PORT";
	
	/** String will be set to the address and port(addr.port.localport) of a ServerMultiSocket that the
	 * process should dial out and increase the local barrier as soon as the session starts (after commencedSession())
	 * at the earliest. (Nothing else is done once connected, and the connection is not cached)
	 */
	public static final String BARRIER_SET_SESSION_START = "BARRIER_SET_SESSION_START";
	
	/** Instructs TechUI to this pid (parent), before it will log-in. Subsequently, must receive TU_CMD_launchAccessSession through test control?
	 * Should test login for defer to host sessions this should NOT be set**/
	public static final String TEST_TECHUI_LOGIN_DEFER_CONTROL = "TEST_TECHUI_LOGIN_DEFER_CONTROL";
	
	/** If set, then the tech-gui will append a deferral instruction to the login information, and will NOT automatically defer**/
	public static final String TEST_TECHUI_LOGIN_DEFER_TO_HOST = "TEST_TECHUI_LOGIN_DEFER_TO_HOST";
	
	/** If set to 1, then the techui will quit as soon as login attempt begins **/
	public static final String TEST_QUIT_TECHUI_BEFORE_LOGIN_ATTEMPT = "TEST_QUIT_TECHUI_BEFORE_LOGIN_ATTEMPT";
	
	/** If set to 1, then the techui will quit as after after a short period WITHOUT ATTEMPTING LOGIN or issuing ABORT**/
	public static final String TEST_QUIT_TECHUI_AFTER_LOGIN = "TEST_QUIT_TECHUI_AFTER_LOGIN";
	
	/** If set to 1, then the techui will close UI as soon after login as possible **/
	public static final String TEST_CLOSE_TECHUI_AFTER_LOGIN = "TEST_CLOSE_TECHUI_AFTER_LOGIN";
	
	/** Techui will log back in and out, or continue to toggle login state, until quit or closed**/
	public static final String TEST_TECHUI_LOGIN_LOGOUT = "TEST_TECHUI_LOGIN_LOGOUT";
	
	/** Techui will cycle through the UI, clicking as many buttons as possible **/
	public static final String TEST_TECHUI_CYCLEUI = "TEST_TECHUI_CYCLEUI";
	
	/** techui will lurk forever**/
	public static final String TEST_TECHUI_WAIT_FOREVER = "TEST_TECHUI_WAIT_FOREVER";
	
	/** techui will launch instances of 1 to TEST_TECHUI_LAUNCH_ONE_ACCESS_SESSION-1 type 0 access sessions, waiting in between**/
	public static final String TEST_TECHUI_CYCLEUI_LAUNCH_ACCESS_SESSIONS = "TEST_TECHUI_CYCLEUI_LAUNCH_ACCESS_SESSIONS";
	
	/** techui will launch only 1 **/
	public static final String TEST_TECHUI_LAUNCH_ONE_ACCESS_SESSION = "TEST_TECHUI_CYCLEUI_LAUNCH_ONE_ACCESS_SESSION";
	
	/** techui will launch only 1 **/
	public static final String TEST_TECHUI_LAUNCH_ONE_ACCESS_SESSION_RANDQUIT = "TEST_TECHUI_LAUNCH_ONE_ACCESS_SESSION_QUIT";
	
	/** alerts will be fired then hidden in techui**/
	public static final String TEST_TECHUI_CHURN_ALERTS = "TEST_TECHUI_CHURN_ALERTS";
	
	/** sessions will do nothing but disconnect and exit**/
	public static final String TEST_SESSIONS_DO_NOTHING_DISCONNECT = "TEST_SESSIONS_DO_NOTHING_DISCONNECT";
	
	/** sessions will do nothing but quit and churn**/
	public static final String TEST_SESSIONS_DO_NOTHING_QUIT = "TEST_SESSIONS_DO_NOTHING_QUIT";
	
	/** sessions will switch transport continuously and ensure high quality operation**/
	public static final String TEST_SESSIONS_CHECK_CONN_STABILITY = "TEST_SESSIONS_CHECK_CONN_STABILITY";
	
	/** sessions will check onscreen for patches**/
	public static final String TEST_SESSIONS_CHECK_PATCHING = "TEST_SESSIONS_CHECK_PATCHING";
	
	/** values are test application strings, which are used by the AMContainerApplication to elevate / start correctly-elevated 
	 * processes under the specified vApp**/
	public static final String TEST_VAPP = "TEST_VAPP";
	public static final String TEST_ELEVATE = "TEST_ELEVATE";

	/** passes th PID of the parent process **/
	public static final String TEST_PARENT_PID = "TEST_PARENT_PID";
	
	/** relative or immediately file path to another process that will take screenshots in the test environment **/
	public static final String TEST_TAKE_SCREENSHOTS = "TEST_TAKE_SCREENSHOTS";
	
	/** used by the TestController to ask the using tester to SimpleClient SWT JFrame to be still part of that vApp
	 * and to use a simple-secret-wifi connection to connect to a USERNAME for INFO_SG_NAME goal queue with INFO_SG_GROUP**/
	public static final String TEST_SETUP_TECH_CLIENT = "TEST_SETUP_TECH_CLIENT";
	
	/** can be passed to a process that sets up a Remote Access, directing it which target to create by name. **/
	public static final String TEST_RACLIENT_TARGET = "TEST_RACLIENT_TARGET";
	
	/** sets the URL for a knowns SG server, requires INFO_NAME and INFO_GROUP also**/
	public static final String INFO_SG_URL = "INFO_SG_URL";
	/** sets the local computer remote access target name (also the registry parent) ALSO used for message encryption information**/
	public static final String INFO_SG_NAME = "INFO_SG_NAME";
	/** used to decide goal queue in which to wait for a session to be made**/
	public static final String INFO_SG_GROUP = "INFO_SG_GROUP";
	/** passed to a launching process telling it to defer at the start**/
	public static final String INFO_SG_DEFER = "INFO_SG_DEFER";
	
	/** for use with the test controller to carefully instruct agents to start polling a particular server at a set point **/
	public static final String INFO_SG_BEGIN_POLLING = "INFO_SG_BEGIN_POLLING";
	public static final String INFO_SG_POLLING_CYCLE = "INFO_SG_POLLING_CYCLE";

	/** Passed to specific Gateway Service Access connection info, which needs to accept, ALL SSL certificates, even if they are not correct (blindly trust)**/
	public static final String INFO_SG_ACCEPT_ALL_SSL = "INFO_SG_ACCEPT_ALL_SSL";
	
	/** sets the URL for a knowns customer server, requires INFO_CUST_NAME also, can also supply INFO_CUST_DEFER **/
	public static final String INFO_CUST_URL = "INFO_CUST_URL";
	/** sets the customer remote support name to expect to exist in a queue on the known customer server**/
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
	
	public static final String CASE_ACCESS_LAUNCH = "Remote Access Service Launch";
	public static final String CASE_CUSTOMER_JOIN_QUEUE = "Remote Support Customer Join Queue";
	public static final String CASE_CUSTOMER_IN_SESSION = "Remote Support Customer In Session";
	public static final String CASE_TECHUI_LAUNCH = "TechUI Launch";
	public static final String CASE_TECHUI_LOGIN = "TechUI Login";
	public static final String CASE_TECHUI_CYCLEUI = "TechUI Cycle UI";
	public static final String CASE_TECHUI_LAUNCH_SESSION = "Launch Session";
	
	public static boolean amTesting() {
		return queryTestingBoolean(TEST_AM_TESTING);
	}
	
	public static int getFrontWeightedRandom(int firstHalf, int fullRange) {
		if (Math.random() < 0.5) {
			return (int) (Math.random() * firstHalf);
		} else {
			return firstHalf + (int) (Math.random() * (fullRange - firstHalf));
		}
	}
	
	public static boolean queryTestingBoolean(String name) {
		if (!JWLaunchProperties.isDortaNixSetup()) {
			return false;
		} else {
			if (JWLaunchProperties.getProperty(name).length() == 0) {
				return false;
			} else {
				return true;
			}
		}
	}

	static TestFailThread ft;
	
	public static void startExitThread(int seconds) {
		// only one exit thread is started per process
		if (ft==null) {
			ft = new TestFailThread(seconds);
			ft.start();
		}
	}
	
	public static void cancelExitThread() {
		ft.cancelled = true;
	}
	
	static class TestFailThread extends Thread {
		int millis;
		boolean cancelled;
		public TestFailThread(int secs) {
			millis = secs * 1000;
		}
		
		public void run() {
			try {
				Thread.sleep(millis);
			} catch (Exception e) {}
			
			if (!cancelled) {
				System.out.println("[Testing] This test has been assumed a failure and will terminate NOW");
				try {
					Thread.sleep(500);
				} catch (Exception e) {}
				
				System.exit(1);
			}
		}
	}
	
}
