/*
 * Holds the shared constants of the test harness and one helper that registers a controllable with
 * the test-control host. The constants are ports, a timeout, the application names that pick which
 * running program a test-control call reaches, and the command strings sent to those programs. In
 * LargeContinuousTest they are used as pairs: an application name chooses the target and a command
 * string names the action. The helper reads the host and port from TestConfig and does nothing
 * when no host is configured, so callers can always call it.
 */
package com.syrorio.tests;

import com.syrorio.tests.control.AbstractControllable;
import com.syrorio.tests.control.ControllableAPI;

import java.io.IOException;

public class TestUtils {

	public static void registerAsControllable(AbstractControllable controllable) throws IOException {
		// An empty host string ends the method before the port is read, so nothing is registered.
		if (TestConfig.getString("P_testControlHost").length() == 0) {return;}	// no test control host configured
		String host = TestConfig.getString("P_testControlHost");
		int port = TestConfig.getInt("P_testControlPort");
		ControllableAPI.registerControllable(host, port, controllable);
	}
	
	/**
	 * These fields are public static and not final, so any code can reassign them at run time, and
	 * every reader sees the current value.
	 */
	public static int TT_PORT = 5051;
	public static int RA_PORT = 5052;
	public static int CU_PORT = 5053;
	
	public static int APP_TIMEOUT = 300000;
	
	public static int TESTCONTROL_PORT = 5050;
	public static int TESTCONTROL_MCPORT = 5049;
	
	public static String		VAPP_TESTING 				= 	"AutoTest";
	 	
	/**
	 * The application names are compared as exact strings by the test-control calls; for example,
	 * getConnected(APP_TECH_UI) counts the connected programs named "TechUi". Changing a value
	 * therefore changes which programs are counted or called.
	 */
	public static String		APP_RA_TEST				=	"AccessTest";
	public static String		APP_TECH_TEST				=	"TechTest";
	public static String		APP_TECH_UI				=	"TechUi";
	public static String      APP_TECH_SESSION_GUI    =   "Session Client GUI";
	
	/**
	 * The access driver in LargeContinuousTest counts connected programs under this name, but it
	 * sends its start commands to APP_RA_TEST.
	 */
	public static String      APP_RA_SERVICE          =   "SimpleGatewayService";
	public static String		APP_RS_CUST_TEST			=	"CustomerTest";
	/**
	 * The customer driver counts programs under this name, spaces included, while startCustomer
	 * goes to APP_RS_CUST_TEST.
	 */
	public static String		APP_RS_CUST     			=	"Customer CommonHelpUtil";


	/** RA Test Commands **/
	public static String	RAT_CMD_startHttpService		=	"startHttpService";
	public static String	RAT_CMD_startHttpsService		=	"startHttpsService";
	public static String	RAT_CMD_startUdpService			=	"startUdpService";
	public static String    RAT_CMD_startThinHttpService    = "startThinHttpService";
	public static String    RAT_CMD_startThinHttpsService   = "startThinHttpsService";
	/** Tech Test (host) commands **/
	public static String	TT_CMD_startTechUi		 		= "startTechUi";
	public static String	TT_CMD_setServerInfo	 		= "setServerInfo";
	/** Tech Test (host) [from test to the thing its testing] **/
	public static String TT_CMD_setLaunchProps = "setLaunchProps";
	/** Customer test commands **/
	public static String	RSC_CMD_startCustomer			= 	"startCustomer"; 
	
	/** TechUi commands **/
	public static String TU_CMD_launchAccessSession = "launchAccessSession";
	/**
	 * Despite its SS prefix, this command is listed among the TechUi commands.
	 */
	public static String	SS_CMD_terminate = "terminate";
	
	public static String TU_CMD_launchCustomerSession = "launchCustomerSession";
	public static String TU_CMD_testCycleUi = "testCycleUi";
	
	
	/** Misc Internal testing **/
	public static String       RA_CMD_stopPolling     = "stopPolling";
	public static String       RA_CMD_startPolling    = "startPolling";
	public static String       RA_CMD_renegotiate     = "renegotiate";
	public static String       RA_CMD_killHttpSocket  = "killHttpSocket";
	
  /**
   * ----Launch Session GUI Commands----
   **/
  /**
   * Commands to be sent to "Launch session client GUI " application from Techtests executable via Test controller.
   */

  public static String      SS_CMD_switchThroughAllTransports        =   "switchThroughAllTransports";
   
  public static String      SS_CMD_checkStabilityAllTransports       =   "checkStabilityAllTransports";
  public static String      SS_CMD_switchToRandomTransport           =   "switchToRandomTransport";
  public static String      SS_CMD_checkStabilityRandomTransport     =   "checkStabilityRandomTransport";
  public static String      SS_CMD_closeconnection                   =   "closeConnection";
  /**
   * The receiver matches the string value "reconnectNow", not the field name.
   */
  public static String      SS_CMD_reconnect                         =   "reconnectNow";
 

}
