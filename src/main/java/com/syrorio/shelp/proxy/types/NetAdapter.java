package com.syrorio.shelp.proxy.types;

import utils.osstats.ip.IPStatsResult;

/**
 * One network adapter of a remote machine, as reported in its "ip/mac/name" entries (the
 * IPStatsResult form the machine sends, the name being the adapter's description).
 */
public class NetAdapter extends IPStatsResult {

	public final String ip;
	public final String mac;
	public final String name;

	public NetAdapter(String ip, String mac, String name) {
		super(name, name, ip, mac);
		this.ip = ip;
		this.mac = mac;
		this.name = name;
	}

	@Override
	public String toString() {
		return name + " " + ip + " (" + mac + ")";
	}
}
