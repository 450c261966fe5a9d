package com.syrorio.shelp.proxy.techclient;

import valriza.message.Message;

/**
 * Receives each machine's reply to a request the technician sent to several machines at once.
 */
public interface MachineResponseListener {

	public void machineResponse(String machineID, Message response);
}
