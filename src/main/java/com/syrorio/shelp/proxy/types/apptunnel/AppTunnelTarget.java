/*
 * One host reached through an AppTunnelSpecification: it keeps its own host name and takes its
 * port from the parent spec. A null host stands for localhost, which getRemoteHost reports as
 * "localhost", while toMessage writes the stored value as it is. Two targets are equal when their
 * parents are equal by techID and creationTime and their stored hosts match, nulls included.
 */
package com.syrorio.shelp.proxy.types.apptunnel;

import java.util.Objects;

import valriza.message.Message;

public class AppTunnelTarget {
	private final AppTunnelSpecification parent;

	private String remoteHost;

	private boolean isRemoteLocalhost() {
		return remoteHost == null;
	}

	public AppTunnelTarget(AppTunnelSpecification parent, String remoteHost) {
		this.parent = parent;
		this.remoteHost = remoteHost;
	}

	public String getRemoteHost() {
		if (isRemoteLocalhost()) {
			return "localhost";
		} else {
			return remoteHost;
		}
	}

	public int getRemotePort() {
		return parent.getRemotePort();
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public void toMessage(Message m) {
		m.append(remoteHost);
	}

	public static AppTunnelTarget fromMessage(Message m, AppTunnelSpecification spec, byte version) {
		return new AppTunnelTarget(spec, m.getNextString());
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof AppTunnelTarget) {
			AppTunnelTarget target = (AppTunnelTarget) o;
			return target.parent.equals(this.parent) && Objects.equals(target.remoteHost, this.remoteHost);
		} else {
			return false;
		}
	}

	public AppTunnelSpecification getSpecification() {
		return parent;
	}
}
