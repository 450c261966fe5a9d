/*
 * Tests whether one Server can be reached, on a thread of its own: first by a UDP echo, then by
 * fetching "/version" over HTTP, writing the outcome into the Server's flags. The listener is told
 * when checking starts, when a successful first attempt has rewritten the server URL with its
 * protocol, and when the test ends. A static count of running testers shared by all instances lets
 * the tester that finishes last report that every test is done. main runs a single test
 * synchronously on a URL typed at standard input.
 */
package com.syrorio.sgateway.config;

import com.syrorio.VersionUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import valriza.message.Message;
import utils.message.MessageUtils;
import utils.progtools.AutoFetchURL;
import utils.progtools.StackTracer;
import utils.stream.StreamUtils;
import utils.udp.bidirectional.UDPClient;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UDPResponder;

public class URLTester extends Thread			{
	private Server server;
	/**
	 * Guarded by the URLTester.class lock; run increments it on entry and decrements it in
	 * finally, so it counts testers currently running.
	 */
	private static int totalTesters				= 0;
	private URLTesterStatusListener listener;

	public URLTester(Server server, URLTesterStatusListener listener)	{
		this.server 		= server;
		this.listener		= listener;
	}

	/*
	 * Test the URL given
	 */
	public static void main(String args[]) throws Exception	{
		System.out.println("Enter the server URL to test:");
		Server server = new Server();
		server.setURL(StreamUtils.readLineAsStringUTF8(System.in), null);
		new URLTester(server, new URLTesterStatusListener() {
			public void notifyCheckingServer(Server server) {
				System.out.println("Checking...");
			}
			public void notifyServerSettingsUpdated(Server server) { }
			public void notifyTestingFinished(boolean allTestersFinished) {
				System.out.println("Server is accessible: " + server.isAccessible());
			}
		}).run();
		System.exit(0);
	}

	public void run()	{
		synchronized(URLTester.class) {
			totalTesters++;
		}
		synchronized(server) {
			server.setIsBeingChecked(true);
		}
		listener.notifyCheckingServer(server);
		try {
			boolean isHttp = server.getFullURL().startsWith("http://") || server.getFullURL().startsWith("https://");
			if (!isHttp && (server.isInitialAttempt() || server.isUDP()))	{
				// Test UDP connection
				UDPTestWait tester = new UDPTestWait(server.getHostname(), server.getPort());
				// Polls every 100 ms for up to 1 s, so a quick reply ends the wait early, then
				// every 250 ms for up to 4 s more, about 5 s in all.
				for (int i=0;i<10;i++) {
					try {Thread.sleep(100);} catch (Exception x) {}
					if (tester.finished) break;
				}
				if (!tester.finished)	{
					for (int i=0;i<16;i++) {
						try {Thread.sleep(250);} catch (Exception x) {}
						if (tester.finished) break;
					}
				}
				// Closes the UDP client whether or not a reply arrived.
				tester.die();
				server.setCanConnect(tester.workedOK);
				server.setCanConnectUDP(tester.workedOK);
				server.setTestedUDP(true);
				System.out.println("[Http Test] Can Connect via UDP is " + server.canConnectUDP());
				if (server.canConnect() && server.isInitialAttempt()) {
					server.setIsInitialAttempt(false);
					if (!server.getFullURL().startsWith("udp://"))
						server.setURL("udp://" + server.getFullURL(), server.getRecoveryKey());
					else
						server.setURL(server.getFullURL(), server.getRecoveryKey());
					
					listener.notifyServerSettingsUpdated(server);

				}
			}

			
			if (server.isInitialAttempt() || !server.isUDP())	{
				System.out.println("[URLTest] URL: " + server.getFullURL());
				System.out.println("[URLTest] Proxy Host: " + System.getProperty("http.proxyHost"));
				System.out.println("[URLTest] Proxy Port: " + System.getProperty("http.proxyPort"));
				System.out.println("[URLTest] Non Proxy Hosts: " + System.getProperty("http.nonProxyHosts"));
				URL httpURLObject = server.getHttpURLObject("/version");
				AutoFetchURL.URLConnectionHandler handler = new AutoFetchURL.URLConnectionHandler()		{
					// Both timeouts are 5 s, and caching is off so each test reaches the server.
					public boolean initialiseURLConnection(URLConnection urlConnection)	{
						super.initialiseURLConnection(urlConnection);
						urlConnection.setUseCaches(false);
						urlConnection.setReadTimeout(5000);
						urlConnection.setConnectTimeout(5000);
						return true;
					}
				};
				InputStream in = AutoFetchURL.getInputStreamAndHandleTLSDowngrade(httpURLObject, handler);
				String version = StreamUtils.readAllAsStringUTF8(in);
				HttpURLConnection hc = (HttpURLConnection) handler.connection;
				String error;
				if (hc.getErrorStream() != null)	{
					error = StreamUtils.readAllAsStringUTF8(hc.getErrorStream());
				} else
					error = "";

				version = version.trim();
				// Success depends only on whether the trimmed body passes
				// VersionUtil.isVersionValid; the HTTP status is used only for the error text.
				server.setCanConnect(VersionUtil.isVersionValid(version));
				server.setCanConnectHTTP(server.canConnect());
				server.setTestedHTTP(true);
				// On failure the stored error is the status code and message, e.g. "404 Not
				// Found".
				server.setHTTPError(server.canConnect() ? null : hc.getResponseCode() + " " + hc.getResponseMessage());
				System.out.println("[Http Test] Can Connect via HTTP is " + server.canConnectHTTP());

				if (server.canConnect() && server.isInitialAttempt()) {
					server.setIsInitialAttempt(false);
					if (!server.getFullURL().startsWith("http://") && !server.getFullURL().startsWith("https://"))
						server.setURL("http://" + server.getFullURL(), server.getRecoveryKey());
					else
						server.setURL(server.getFullURL(), server.getRecoveryKey());
					
					listener.notifyServerSettingsUpdated(server);
				}

				if (!server.canConnect())	{
					System.out.println("[URLTest] Response Code: " + hc.getResponseCode());
					System.out.println("[URLTest] Response Message: " + hc.getResponseMessage());
					if (error != null && error.length() > 0)	{
						System.out.println("[URLTest] [Error Page Start]");
						System.out.println(error);
						System.out.println("[URLTest] [Error Page End]");
					}
				}
			}

		} catch (Throwable t)	{
			// There is an error connecting or making sense
			System.out.println("[URLTest] Error Message: " + t.getMessage());
			// Any exception, including timeouts and parse failures, marks the server unreachable
			// and keeps the exception message as its HTTP error.
			System.out.println("[URLTest] Full Error: " + StackTracer.getStacktrace(t));
			t.printStackTrace();
			server.setCanConnect(false);
			server.setHTTPError(t.getMessage());
		} finally {
			// Runs on every outcome: isFinalTester is true only if no other tester is still inside
			// run, and isBeingChecked is cleared before the listener is told.
			boolean isFinalTester = false;
			synchronized(URLTester.class) {
				totalTesters--;
				if (totalTesters == 0) isFinalTester = true;
			}
			synchronized(server) {
				server.setIsBeingChecked(false);
			}
			listener.notifyTestingFinished(isFinalTester);
		}
	}

	/**
	 * Sends one message on construction; the reply arrives through handleMessage. If the client
	 * cannot be created or the send throws, finished is set with workedOK false, so the wait loop
	 * stops at its first poll.
	 */
	class UDPTestWait implements UDPListener			{
		UDPClient client;
		boolean finished = false;
		boolean workedOK = false;
		public UDPTestWait(String host, int port)		{
			try	{
				client = new UDPClient(host, port, this);
				// Test connection request, echoed back by the server
				Message m = new Message(55430003);
				client.send(MessageUtils.messageToBytes(m));
			} catch (Exception x)	{
				this.workedOK = false;
				this.finished = true;
			}
		}
		public void handleMessage(byte[] dat, Object uid, UDPResponder respond, String remoteSocketIPAddress) {
			Message m = MessageUtils.bytesToMessage(dat);
			// Only a reply of the same message type as the one sent counts; any other message is
			// ignored and waiting continues.
			if (m.getType() == 55430003)	{
				workedOK = true;
				finished = true;
			}
		}
		public void die()	{
			// client stays null if its constructor threw.
			if (client != null) client.die();
		}
	}

	// INTERFACE TO LISTEN TO PROGRESS
	public interface URLTesterStatusListener	{
		public void notifyCheckingServer(Server server);
		public void notifyServerSettingsUpdated(Server server);
		public void notifyTestingFinished(boolean allTestersFinished);
	}
}
