package com.syrorio.shelp.proxy.types;

/**
 * One network adapter of a remote machine, as reported in its "ip/mac/name" entries.
 */
public class NetAdapter {

	public final String ip;
	public final String mac;
	public final String name;

	public NetAdapter(String ip, String mac, String name) {
		this.ip = ip;
		this.mac = mac;
		this.name = name;
	}

	@Override
	public String toString() {
		return name + " " + ip + " (" + mac + ")";
	}
}
