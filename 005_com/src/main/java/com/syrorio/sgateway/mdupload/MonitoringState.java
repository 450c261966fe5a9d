package com.syrorio.sgateway.mdupload;

/**
 * Whether a remote access service is gathering monitoring data for the server.
 */
public enum MonitoringState {
	OFF,
	ON_FULL;

	public boolean isOn() {
		return this != OFF;
	}
}
