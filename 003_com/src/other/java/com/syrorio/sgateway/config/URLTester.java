package com.syrorio.sgateway.config;

import com.syrorio.VersionUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import utils.message.Message;
import utils.message.MessageUtils;
import utils.progtools.AutoFetchURL;
import utils.progtools.StackTracer;
import utils.stream.StreamUtils;
import utils.udp.bidirectional.UDPClient;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UDPResponder;

public class URLTester extends Thread{

	private Server server;
	/**
	 * Shared by every tester and guarded by the URLTester.class lock; run increments it on entry
	 * and decrements it in its finally block.
	 */
	private static int totalTesters = 0;
	private URLTesterStatusListener listener;
	
	public URLTester(Server server,URLTesterStatusListener listener){
		this.server = server;
		this.listener = listener;
	}
	
	/**
	 * Reads a URL from standard input and calls run directly, so the test runs on the main thread
	 * before exit.
	 */
	public static void main(String args[]) throws Exception{
		
		System.out.println("Enter the server URL to test:");
		
		Server server = new Server();
		server.setURL(StreamUtils.readLineAsStringUTF8(System.in),null);

		new URLTester(server,new URLTesterStatusListener(){
			public void notifyCheckingServer(Server server){
				System.out.println("Checking...");				
			}
			
			public void notifyServerSettingsUpdated(Server server){
			}
			
			public void notifyTestingFinished(boolean allTestersFinished){
				System.out.println("Server is accessible: " + server.isAccessible());				
			}
		}).run();
		
		System.exit(0);
	}

	public void run(){
		
		// We may be running 2 tests, UDP and HTTP. The results of each are stored
		// in the server as we go along, and each test updates the main 'canConnect' flag.
		
		synchronized(URLTester.class){
			totalTesters++;
		}
		
		// Only the isBeingChecked flag is set under the server's lock; the result setters later in
		// run are called without it.
		synchronized(server){
			server.setIsBeingChecked(true);
		}
		
		listener.notifyCheckingServer(server);
		
		try{
			// The prefix check is case-sensitive on the full URL text.
			boolean isHttp = server.getFullURL().startsWith("http://") || server.getFullURL().startsWith("https://");
			
			if(!isHttp && (server.isInitialAttempt()  || server.isUDP())){
				
				// Test UDP, either because it was asked for explicitly or because
				// no protocol was given yet.
				
				UDPTestWait tester = new UDPTestWait(server.getHostname(),server.getPort());
				
				// Polls the reply flag every 100 ms for up to one second, then every 250 ms for up
				// to four more, so a silent server costs about five seconds.
				for(int i=0;i<10;i++){
					try{
						Thread.sleep(100);
					}catch(Exception e){}
					
					if(tester.finished == true){
						break;
					}
				}
				
				if(tester.finished == false){
					
					// Wait a few seconds
					
					for(int i=0;i<16;i++){
						try{
							Thread.sleep(250);
						}catch(Exception e){}
						
						if(tester.finished == true){
							break;
						}
					}
				}
				
				// The client is shut down whether or not a reply arrived.
				tester.die();
				
				// canConnect takes the UDP result here and is overwritten again if the HTTP test
				// below runs.
				server.setCanConnect(tester.workedOK);
				server.setCanConnectUDP(tester.workedOK);
				server.setTestedUDP(true);
				
				System.out.println("[Http Test] Can Connect via UDP is " + server.canConnectUDP());
				
				if(server.canConnect()){
					
					if(server.isInitialAttempt()){
						
						// Update UDP
						
						server.setIsInitialAttempt(false);
						
						server.setURL(ensureProtocol(server.getFullURL(),
								new String[]{"udp"},
								"udp"),
								server.getRecoveryKey());
						
						listener.notifyServerSettingsUpdated(server);
					}
				}
					
					
			}
			
			if(server.isInitialAttempt() || !server.isUDP()){
				
				// We perform this test by making an http call to the /version.
				
				System.out.println("[URLTest] URL: " + server.getFullURL());
				System.out.println("[URLTest] Proxy Host: " + System.getProperty("http.proxyHost"));
				System.out.println("[URLTest] Proxy Port: " + System.getProperty("http.proxyPort"));
				System.out.println("[URLTest] Non Proxy Hosts: " + System.getProperty("http.nonProxyHosts"));	
				
				// Builds the /version URL from hostname, port and protocol, using http for UDP
				// servers.
				URL httpUrl = server.getHttpURLObject("/version");
				class MyURLConnectionHandler extends AutoFetchURL.URLConnectionHandler{
					@Override
					public boolean initialiseURLConnection(URLConnection urlConnection){
						super.initialiseURLConnection(urlConnection); // Set up the connection
						
						urlConnection.setUseCaches(false);
						// Five-second read and connect limits bound how long a dead HTTP server
						// blocks this thread.
						urlConnection.setReadTimeout(5000); 
						urlConnection.setConnectTimeout(5000); 
						return true;
					}
				}
				
				MyURLConnectionHandler handler = new MyURLConnectionHandler();
				
				InputStream in = AutoFetchURL.getInputStreamAndHandleTLSDowngrade(httpUrl, handler);
				
				String version = StreamUtils.readAllAsStringUTF8(in);
				// The handler keeps the connection it opened, and the cast lets the code read the
				// error page and response code for logging.
				HttpURLConnection hc = (HttpURLConnection)handler.connection;
				String error;
				
				if(hc.getErrorStream() != null){
					error = StreamUtils.readAllAsStringUTF8(hc.getErrorStream());
				}else{
					error = "";
				}
				
				version = version.trim();
				
				// Reaching the server is not enough: the trimmed body must pass
				// VersionUtil.isVersionValid for canConnect to become true.
				server.setCanConnect(VersionUtil.isVersionValid(version));
				server.setCanConnectHTTP(server.canConnect());
				server.setTestedHTTP(true);
				
				System.out.println("[Http Test] Can Connect via HTTP is " + server.canConnectHTTP());
				
				if(server.canConnect()){	
					if(server.isInitialAttempt()){
						
						// Update HTTP/s
						
						server.setIsInitialAttempt(false);
						
						server.setURL(ensureProtocol(server.getFullURL(),
								new String[]{"http","https"},
								"http"),
								server.getRecoveryKey());
						
						listener.notifyServerSettingsUpdated(server);
					}
				}
				
				if(!server.canConnect()){
					System.out.println("[URLTest] Response Code: " + hc.getResponseCode());
					System.out.println("[URLTest] Response Message: " + hc.getResponseMessage());
					
					if(error != null && error.length() > 0){
						System.out.println("[URLTest] [Error Page Start]");
						System.out.println(error);
						System.out.println("[URLTest] [Error Page End]");
					}
				}
			}
			
			
		}catch(Throwable t){
			// Any failure in either test marks the server unreachable, but leaves the per-protocol
			// flags as they were last set.
			System.out.println("[URLTest] Error Message: " + t.getMessage());
			System.out.println("[URLTest] Full Error: " + StackTracer.getStacktrace(t));
			
			t.printStackTrace();
			
			server.setCanConnect(false);
			
		}finally{
			
			// Only the tester that brings the shared count back to zero reports itself as the
			// final one.
			boolean isFinalTester = false;
			
			synchronized(URLTester.class){
				totalTesters--;
				
				if(totalTesters == 0){
					isFinalTester = true;
				}
			}
			
			synchronized(server){
				server.setIsBeingChecked(false);
			}
			
			listener.notifyTestingFinished(isFinalTester);
		}
	}
	
	private static String ensureProtocol(String fullURL, String[] allowedProtocols, String defaultProtocol) {
		for(String protocol : allowedProtocols) {
			if(fullURL.startsWith(protocol+"://")) {
				// URL already has one of the acceptable protocols, no need to change it
				return fullURL;
			}
		}
		// Doesn't have an acceptable protocol.
		if(!fullURL.contains("://")) {
			// Doesn't even have any protocol - just prepend default protocol for convenience.
			return defaultProtocol+"://"+fullURL;
		}else {
			// Has a protocol but not an acceptable one - replace with default protocol 
			int colon = fullURL.indexOf(':');
			return defaultProtocol+fullURL.substring(colon);
		}
	}
	
	// This sends a UDP message to the server to see if it responds.
	
	class UDPTestWait implements UDPListener{
		/**
		 * The probe sends a message as soon as it is built; the waiting loop in run polls finished
		 * and workedOK.
		 */
		UDPClient client;
		boolean finished = false;
		boolean workedOK = false;
		
		/**
		 * If creating the client or sending fails, the probe is marked finished and failed at
		 * once, so run stops waiting early.
		 */
		public UDPTestWait(String host,int port){
	
			try{	
				client = new UDPClient(host,port,this);
				Message m = new Message(55430003);
				client.send(MessageUtils.messageToBytes(m));
				
			}catch(Exception x){
				workedOK = false;
				finished = true;
			}
		}
		
		public void handleMessage(byte[] data,Object userObject,UDPResponder responder,String remoteSocketIPAddress){
			Message m = MessageUtils.bytesToMessage(data);
			
			// Only a reply of the same message type as the one sent counts as success; other
			// replies are ignored.
			if(m.getType() == 55430003){
				workedOK = true;
				finished = true;
			}
		}
		
		public void die(){
			if(client != null){
				client.die();
			}
		}
	}
	
	/**
	 * notifyTestingFinished receives true only from the tester whose exit brought the shared count
	 * to zero.
	 */
	public interface URLTesterStatusListener{
		public void notifyCheckingServer(Server server);
		public void notifyServerSettingsUpdated(Server server);	
		public void notifyTestingFinished(boolean allTestersFinished);
	}
}
