package com.syrorio.nodelink.attempt.socket;

import com.syrorio.nodelink.attempt.Attempt;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens a TCP connection to host:port (from localPort, 0 for any), after waiting delayMs.
 */
public class ClientSocketConnectAttempt implements Attempt {

	private final String host;
	private final int port;
	private final int localPort;
	private final long connectTimeoutMs;
	private final long delayMs;
	private Socket sock;
	private volatile boolean finished = false;
	private boolean success = false;
	private boolean abandoned = false;

	public ClientSocketConnectAttempt(String host, int port, int localPort, long connectTimeoutMs, long delayMs) {
		this.host = host;
		this.port = port;
		this.localPort = localPort;
		this.connectTimeoutMs = connectTimeoutMs;
		this.delayMs = delayMs;
	}

	public void attemptNow() throws Exception {
		try {
			if (delayMs > 0) {
				Thread.sleep(delayMs);
			}
			synchronized (this) {
				if (abandoned) {
					return;
				}
			}
			Socket s = new Socket();
			try {
				if (localPort != 0) {
					s.bind(new InetSocketAddress(localPort));
				}
				s.connect(new InetSocketAddress(host, port), (int) connectTimeoutMs);
			} catch (Exception e) {
				try {
					s.close();
				} catch (Exception x) {
				}
				throw e;
			}
			synchronized (this) {
				sock = s;
				success = !abandoned;
			}
			if (!success) {
				s.close();
			}
		} finally {
			finished = true;
		}
	}

	public synchronized void abandon() {
		abandoned = true;
		if (success) {
			success = false;
			try {
				sock.close();
			} catch (Exception x) {
			}
		}
	}

	public boolean isFinished() {
		return finished;
	}

	public synchronized boolean wasSuccessful() {
		return success;
	}

	public String getName() {
		return "TCP " + host + ":" + port;
	}

	public synchronized Socket getSocket() {
		return sock;
	}
}
