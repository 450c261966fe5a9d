package com.syrorio.shelp.proxy;

import com.syrorio.shelp.proxy.techclient.TechClient;

import valriza.message.Message;

/**
 * The technician's end of a service ("mini") session with a remote access service, carried over
 * the technician's server connection. Each call is one request to the service's MiniController.
 */
public class MiniClient {

	private final TechClient client;
	private final String miniSessionID;
	private final String sgServiceVersion;

	public MiniClient(TechClient client, String miniSessionID, String sgServiceVersion) {
		this.client = client;
		this.miniSessionID = miniSessionID;
		this.sgServiceVersion = sgServiceVersion;
	}

	private Message transact(Message m) throws Exception {
		return client.doMiniClientTransaction(m, miniSessionID);
	}

	public boolean isLoginRequired() throws Exception {
		return transact(new Message(30000)).getAsBoolean(0);
	}

	/** True when the machine password was accepted. */
	public boolean doLogin(String machinePassword) throws Exception {
		Message m = new Message(31000);
		m.append(machinePassword);
		return transact(m).getAsBoolean(0);
	}

	public boolean isElevated() throws Exception {
		return transact(new Message(31200)).getAsBoolean(0);
	}

	/** Restarts the service's session side with these system credentials; throws when refused. */
	public void doElevate(String username, String password) throws Exception {
		Message m = new Message(31300);
		m.append(username);
		m.append(password);
		transact(m);
	}

	public boolean isSGv3Installation() throws Exception {
		return transact(new Message(31400)).getAsBoolean(0);
	}

	public void doSGv4Install() throws Exception {
		transact(new Message(31100));
	}

	public void doSGv4Uninstall() throws Exception {
		transact(new Message(31500));
	}

	public void close() throws Exception {
		transact(new Message(27000));
	}
}
