package com.syrorio.sdesktop.client.controller;

import valriza.message.Message;

/**
 * Receives the remote side's answer to an asynchronous command.
 */
public interface CommandResponseListener {

	public void response(Message m);
}
