package com.syrorio.sgateway;

import java.util.Properties;

import dortanix.jwutils.JWSystem;

/**
 * The remote access side of a technician's session to this machine.
 */
public class AutomaticCustomer {

	/**
	 * Stops this user's running remote access service and starts it again through its launcher.
	 */
	public static void restartRemoteAccessService() throws Exception {
		System.out.println("[AutomaticCustomer] Restarting the Remote Access Service");
		SimpleGatewayServiceStop.stopJustMyService(true, true);
		Properties properties = new Properties();
		properties.setProperty("show_no_ui", "true");
		JWSystem.forkVirtualApp("Remote Access Service", properties, null, false, false);
	}
}
