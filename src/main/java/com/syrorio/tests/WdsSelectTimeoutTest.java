/*
 * Opens a series of sockets, plain or TLS, to one host, writes a single HTTP GET request with a
 * fixed query on each, and never reads a reply, pausing between connections.
 */
package com.syrorio.tests;

import java.io.OutputStream;
import java.net.Socket;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import utils.stream.SSLHelper;

/** Emulates using towards WDS
 * 
 */
public class WdsSelectTimeoutTest {

	/** Opens sockets to the given host one after another, sending a ping request on each and waiting in between.
	 */
	public static void provokeSelectPoolTimeouts(int socketsToOpen, long mswait, boolean https, String hostname, int port) throws Exception {
		// The counter starts at 1 so the printed number equals the sockets opened so far; a count
		// of zero or less opens none.
		int i = 1;
		while (i<=socketsToOpen) {
			// A new SSL context is built on every pass, even when https is false, using trust
			// managers from SSLHelper.
			SSLContext ssc = null;
				ssc = SSLContext.getInstance("SSL");
		        ssc.init(null, SSLHelper.getTrustAllCertsTrustManagerArray(), new SecureRandom());
		        
			Socket sock;
			if (https) {
				sock  = (SSLSocket) ssc.getSocketFactory().createSocket(hostname, port);
			} else {
				sock = new Socket(hostname, port);
			}
			
			// No socket is closed here, so the connections pile up until socketsToOpen are open.
			OutputStream out = sock.getOutputStream();
			sock.getInputStream();
			// The blank line after the request line ends the header block.
			String cmd = "GET /machine-1490075339743?ping=0B04034DCB70010800011753475F2D3530393939343134383939373936333032323500010132000103342E3407EE0206015AEF694CA800011A5353756974652D342D342D32303137303331352D313332303535000110386561343738396234333735386237310800"
					+ " HTTP/1.1\n\n";
        out.write(cmd.getBytes());
        out.flush();
        System.out.println(i + " sockets opened");
        i++;
        // The pause also follows the last socket.
        Thread.sleep(mswait);
		}
	}
	
}
