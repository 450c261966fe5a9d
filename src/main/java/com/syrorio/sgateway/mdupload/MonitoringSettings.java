package com.syrorio.sgateway.mdupload;

import valriza.message.Message;

/**
 * The monitoring status a remote access service reports with its ID claim: whether it monitors,
 * and whether it allows monitoring and scripting.
 */
public class MonitoringSettings {
	public MonitoringState state = MonitoringState.OFF;
	public boolean allowMonitoring;
	public boolean allowScripting;

	/**
	 * The status sub message (type 1589706759) that the server reads after a claim.
	 */
	public Message toMessage() {
		Message m = new Message(1589706759);
		m.append(state.isOn());
		m.append(allowMonitoring);
		m.append(allowScripting);
		return m;
	}
}
