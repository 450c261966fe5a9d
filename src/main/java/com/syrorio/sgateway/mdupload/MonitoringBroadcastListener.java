package com.syrorio.sgateway.mdupload;

import valriza.message.Message;

/**
 * Takes what the monitoring process broadcasts (its statistics and alert events, each a message of
 * the monitoring span, MSG.MU_*) for the server, as SimpleGatewayMonitoringClient reads it.
 */
public interface MonitoringBroadcastListener {

	public void broadcast(Message m);
}
