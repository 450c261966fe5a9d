package com.syrorio.sdesktop.client.controller;

import valriza.message.Message;

/**
 * For commands whose answer nobody waits for.
 */
public class IgnoredCommandResponseListener implements CommandResponseListener {

	public void response(Message m) {
	}
}
