package com.syrorio.sdesktop.server;

import com.syrorio.shelp.proxy.types.AbstractMachine;
import com.syrorio.shelp.proxy.types.Customer;

import utils.osstats.types.SessionInfo;

/**
 * Brings what the technician knows of the remote machine up to date with the session info the
 * remote side reported (who is logged in, the address it is seen from).
 */
public class SessionInfoUpdater {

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
