/*
 * Client side of the test control server. The constructor opens a socket and identifies itself as
 * a client, and getAll lists the controllables currently registered.
 */
package com.syrorio.tests.control;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

import valriza.message.Message;

import utils.message.transaction.multi.BasicMTTransactionClient;
import utils.stream.StreamUtils;

public class TestControlAPI {

	Socket sock;
	BasicMTTransactionClient client;
	
	public TestControlAPI(String controlServerHost, int controlServerPort) throws IOException {
		this.sock = new Socket(controlServerHost, controlServerPort);
		BufferedInputStream bin = new BufferedInputStream(this.sock.getInputStream());
		BufferedOutputStream bout = new BufferedOutputStream(this.sock.getOutputStream());
		
		// The int 2000 makes TestControlServer.setup answer this socket with a transaction server
		// handled by its doTransaction.
		StreamUtils.writeInt(bout, 2000);
		bout.flush();
		
		this.client = new BasicMTTransactionClient(bin, bout);
		this.client.setAutoHandleExceptions(true);
	}
	
	private Message robustTransact(Message m) throws IOException {
		return this.client.doTransaction(m);
	}
	
	public ArrayList<InstanceControlAPI> getAll() throws IOException {
		// Type 1 replies with one nested message per controllable, holding name, instance ID and
		// description in that order, mirroring how the server builds it.
		Message ret = robustTransact(new Message(1));
		ArrayList<InstanceControlAPI> all = new ArrayList();
		while (ret.hasNext()) {
			Message sub = ret.getNextMessage();
			String name = sub.getNextString();
			String instance = sub.getNextString();
			String description = sub.getNextString();
			InstanceControlAPI controllable = new InstanceControlAPI(name, instance, description, this);
			all.add(controllable);
		}
		return all;
	}
	
	
}
