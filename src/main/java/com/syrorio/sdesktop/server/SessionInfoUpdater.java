package com.syrorio.sdesktop.server;

import com.syrorio.shelp.proxy.types.AbstractMachine;
import com.syrorio.shelp.proxy.types.Customer;

import utils.osstats.types.SessionInfo;

/**
 * Brings what the technician knows of the remote machine up to date with the session info the
 * remote side reported (who is logged in, the address it is seen from).
 */
public class SessionInfoUpdater {

	/** This machine's session: its name, the user logged in and the system it runs. */
	public static SessionInfo getSessionInfo() {
		SessionInfo info = new SessionInfo();
		try {
			info.hostname = java.net.InetAddress.getLocalHost().getHostName();
		} catch (java.io.IOException x) {
			info.hostname = "";
		}
		info.machineTitle = info.hostname;
		info.username = System.getProperty("user.name");
		info.osNameWithBitness = System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")";
		info.wanip = "";
		return info;
	}

	public static void updateSessionInfo(SessionInfo info, AbstractMachine machine) {
		if (info == null || !(machine instanceof Customer))
			return;
		Customer customer = (Customer) machine;
		if (info.username != null && info.username.length() > 0)
			customer.setRemoteUsername(info.username);
		if (info.wanip != null && info.wanip.length() > 0)
			customer.setWanIP(info.wanip);
	}
}
