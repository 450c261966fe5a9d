/*
 * Hands a command response from one thread to another that waits on LOCK; timeoutChecker stays
 * true until a response arrives.
 */
package com.syrorio.sdesktop.client.controller;

import valriza.message.Message;
import utils.progtools.mutable.MutableBoolean;

public class LockedCommandResponseListener implements CommandResponseListener {
	
	private Object LOCK;
	private MutableBoolean timeoutChecker;
	private Message response;

	public LockedCommandResponseListener(Object LOCK, MutableBoolean timeoutChecker) {
		this.LOCK = LOCK;
		this.timeoutChecker = timeoutChecker;
		timeoutChecker.value = true;
	}
	
	public Message getResponse(){
		return response;
	}
	
	
	/**
	 * Stores the reply and clears the flag under LOCK before notifyAll, so a waiter that wakes
	 * sees both.
	 */
	public void response(Message m) {
		synchronized(LOCK){
			response = m;
			timeoutChecker.value = false;
			LOCK.notifyAll();
		}
	}

}
