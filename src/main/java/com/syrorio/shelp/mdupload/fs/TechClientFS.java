package com.syrorio.shelp.mdupload.fs;

import com.syrorio.shelp.proxy.techclient.TechClient;

import java.io.IOException;

import valriza.message.Message;

/**
 * The file system of a machine (or of the server itself, machine ID "SG_Server"), reached through
 * the technician's server connection: each request is passed on by the server.
 */
public class TechClientFS extends AbstractTechFS {
	private final TechClient tc;
	private final String machineID;

	public TechClientFS(TechClient tc, String machineID) {
		this.tc = tc;
		this.machineID = machineID;
	}

	@Override
	protected void sendMessage(Message m) throws Exception {
		tc.doSyncSend(machineID, m);
	}

	/**
	 * An error reply (1589723184) carries the reason, which is thrown.
	 */
	@Override
	protected Message transactMessage(Message m) throws Exception {
		Message ret = tc.doSyncTransaction(machineID, m);
		if (ret != null && ret.getType() == 1589723184) {
			throw new IOException(ret.getNextString());
		}
		return ret;
	}

	@Override
	public String toString() {
		return "TechClientFS " + machineID;
	}
}
