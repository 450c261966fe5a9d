package com.syrorio.utils.network;

import java.net.SocketException;

import utils.osstats.ip.IPStatsResult;
import utils.osstats.ip.IpStats;

/**
 * The IP and MAC address of each active network adapter of this machine.
 */
public class SHIpStats {

	/** One entry per address; empty if the adapters cannot be listed. */
	public static IPStatsResult[] getIpMacPairs() {
		try {
			return IpStats.getIpStats();
		} catch (SocketException x) {
			System.out.println("[SHIpStats] Unable to list network adapters: " + x);
			return new IPStatsResult[0];
		}
	}
}
