/*
 * Connects a controllable to the test control server and serves that server's requests on the same
 * socket.
 */
package com.syrorio.tests.control;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

import utils.message.transaction.multi.BasicMTTransactionServer;
import utils.stream.StreamUtils;

public class ControllableAPI {

	/** Registers a controllable with the test control server, which can then send it control
	 * messages (app info, existence checks, exit, custom controls) over the connection. */
	public static void registerControllable(String controlServerHost, int controlServerPort, AbstractControllable testControlHandler) 
			throws IOException {
		
		System.out.println("[ControllableAPI] Registering as controllable with test control server " + controlServerHost + ":" + controlServerPort);
		
		Socket sock = new Socket(controlServerHost, controlServerPort);
		BufferedInputStream bin = new BufferedInputStream(sock.getInputStream());
		BufferedOutputStream bout = new BufferedOutputStream(sock.getOutputStream());
		
		// The int 1000 tells TestControlServer.setup that this socket belongs to a controllable.
		// The flush is needed because the server reads this int before sending anything back.
		StreamUtils.writeInt(bout, 1000);
		bout.flush();
		
		// The transaction server answers incoming requests through
		// testControlHandler.doTransaction; the socket is not closed here.
		BasicMTTransactionServer server = new BasicMTTransactionServer("ControllableAPI", bin, bout, testControlHandler, 10, 100, true);
		server.setAutoHandleExceptions(true);
	}
	
}
