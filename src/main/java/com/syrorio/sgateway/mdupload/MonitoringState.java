package com.syrorio.sgateway.mdupload;

/**
 * Whether a remote access service is gathering monitoring data for the server. The index is how
 * the state travels to the monitoring process.
 */
public enum MonitoringState {
	OFF(0),
	ON_FULL(1);

	public final int index;

	private MonitoringState(int index) {
		this.index = index;
	}

	public boolean isOn() {
		return this != OFF;
	}

	/**
	 * Unknown indexes read as OFF.
	 */
	public static MonitoringState forIndex(int index) {
		for (MonitoringState state : values()) {
			if (state.index == index) {
				return state;
			}
		}
		return OFF;
	}
}
