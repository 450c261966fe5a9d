package com.syrorio.sgateway;

import com.syrorio.shelp.proxy.ProxyServer;
import com.syrorio.shelp.proxy.types.Machine;

/**
 * Looks up a remote access machine's name and group path on the running server, for log events.
 * Both give null when the machine is not known.
 */
public class SGGroupUtil {

	private static Machine find(String machineID) {
		if (ProxyServer.INSTANCE == null || machineID == null) {
			return null;
		}
		return ProxyServer.INSTANCE.getMachineRegistry().getMachineByID(machineID);
	}

	public static String getMachineName(String machineID) {
		Machine m = find(machineID);
		return m == null || m.getMachineName() == null ? null : m.getMachineName().getName();
	}

	/** The groups the machine is filed under, '/' separated. */
	public static String getGroupsString(String machineID) {
		Machine m = find(machineID);
		return m == null || m.getMachineName() == null ? null : m.getMachineName().getGroupString();
	}
}
