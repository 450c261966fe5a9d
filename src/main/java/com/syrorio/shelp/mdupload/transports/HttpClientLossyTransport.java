/*
 * Sends lossy messages by HTTP POST to an address ending in "/lossyproc" and hands any messages in
 * the reply back to the calling client. All transports with the same address share one Singleton
 * from a static map, and its lock lets only one request per address run at a time. Each request
 * body is the machine registry ID as UTF-8 followed by the serialized message. A non-empty
 * response is read as one list message whose elements are delivered in order through
 * lossyMessageReceived. IOExceptions are printed and not passed on, so sendMessage returns
 * normally either way.
 */
package com.syrorio.shelp.mdupload.transports;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.mdupload.LossyClient;
import com.syrorio.shelp.mdupload.LossyTransport;
import com.syrorio.shelp.util.HttpClientSocketTracker;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import valriza.message.Message;
import utils.message.MessageUtils;

public class HttpClientLossyTransport implements LossyTransport {

	public HttpClientLossyTransport(String host, int port, String machineRegistryID)
	{
		addr = "http://"+host+":"+port+"/lossyproc";
		this.machineRegistryID = machineRegistryID;
	}

	public HttpClientLossyTransport(String addr, String machineRegistryID)
	{
		this.addr = addr+"/lossyproc";
		this.machineRegistryID = machineRegistryID;
	}
	// ============================================================
	public boolean providesGuaranteedDelivery()
	{
		return true;
	}
	// ============================================================
	String addr;
	String machineRegistryID;

	// one shared sender per address
	static HashMap locks = new HashMap();
	static Object locks_LOCK = new Object();
	/**
	 * Looks up or creates the Singleton under locks_LOCK, so two first calls for the same address
	 * still get one shared instance; the shown code never removes entries.
	 */
	public static Singleton getSingleton(String addr)
	{
		synchronized(locks_LOCK) {
			Singleton lock = (Singleton)locks.get(addr);
	
			if (lock == null) {
				lock = new Singleton();
				locks.put(addr, lock);
			}
	
			return lock;
		}
	
	}
	// ============================================================
	public void sendMessage(LossyClient client, Message message)
	{
		// Transports with equal addr strings share this Singleton, and with it one send lock and
		// one socket tracker.
		Singleton sg = getSingleton(addr);
		sg.sendMessage(client, message, addr, machineRegistryID, this);
	}
	// ============================================================
	private static class Singleton {
		Object addrLOCK = new Object();
	
		// helps detect new sockets
		HttpClientSocketTracker sockTracker;
		/**
		 * Running count of fresh sockets; it is only used in the log line below.
		 */
		int newSockets;
		public Singleton()
		{
			sockTracker = new HttpClientSocketTracker("Lossy");
		}
	
		public void sendMessage(LossyClient client, Message message, String addr, String machineRegistryID, HttpClientLossyTransport t)
		{
			try  {
				if (CentralDebugging.DEBUG_SECMSG_INITIAL_CHAT) {
					System.out.println("[SecmsgInitial] HttpClient asked to send "+message);
				}
		
				long startedWaiting = SafeClock.currentTimeMillis();
				synchronized(addrLOCK) {
					// If waiting for the lock took over 110 s, the message is dropped without
					// being sent. For example, a thread that asked at t=0 and got the lock at
					// t=115000 returns at once.
					if (SafeClock.currentTimeMillis()-startedWaiting > 110000) {
						System.out.println("[SecmsgInitial] ***WARNING HttpClient unable to get addr lock within 110s, exiting to clear");
						return;
					}
		
		
					// Two random numbers go into the query, so each request URL differs from the
					// last.
					URL url = new URL(addr+"?rand="+Math.random()+""+Math.random());
					URLConnection conn = url.openConnection();
					conn.setDoOutput(true);
					// The response can take a while because the server may hold it open to return
					// messages. A read longer than 120 s throws SocketTimeoutException, which is
					// an IOException and ends this send.
					conn.setReadTimeout(120*1000);
					conn.setUseCaches(false);
					conn.connect();  // Socket factory opens socket here!
					// True only when this connection did not reuse an earlier socket.
					if (sockTracker.checkForNewSocket(conn))
					{
						newSockets++;
						System.out.println("[LossyTransport] New HTTP client (ns="+newSockets+") for "+url);
					}
					
					OutputStream out = new BufferedOutputStream(conn.getOutputStream());
					DataUtils.writeStringUTF8(out, machineRegistryID);
					DataUtils.writeBytes(out, MessageUtils.messageToBytes(message));
					out.flush();
					// Closing the stream ends the request body, so getInputStream below can wait
					// for the server's reply.
					out.close();
					if (CentralDebugging.DEBUG_SECMSG_INITIAL_CHAT) {
						System.out.println("[SecmsgInitial] POSTed the message, waiting for messages in response");
					}
					InputStream in = conn.getInputStream();
					byte[] dat = DataUtils.readAll(in);
					if (CentralDebugging.DEBUG_SECMSG_INITIAL_CHAT) {
						System.out.println("[SecmsgInitial] Read messages in response to post which included "+message+", size is "+dat.length);
					}
					// An empty body means the server had nothing to return.
					if(dat.length>0) {
						Message list = MessageUtils.bytesToMessage(dat);
						for(int i=0;i<list.length();++i) {
							Message rec = (Message)list.get(i);
							if (CentralDebugging.DEBUG_SECMSG_INITIAL_CHAT) {
								System.out.println("[SecmsgInitial] Read messages in response to post which included "+message+", "+i+" is "+rec);
							}

							// This still runs under addrLOCK, so other threads sending to this
							// address wait until the client has handled every returned message.
							client.lossyMessageReceived(t, rec, null);
						}
			
					}
				}
			} catch(IOException x ) {
				x.printStackTrace();
			}
		}
	}
	// ============================================================
	public String getUnderlyingProtocolDescription()
	{
		return "HTTP";
	}
	public String getNetworkLinkID()
	{
		// This includes the "/lossyproc" suffix.
		return addr;
	}
	// ============================================================
	Object largeSendLOCK = new Object();

	/**
	 * The lock is per transport instance, unlike addrLOCK, which is shared by every transport with
	 * the same address.
	 */
	public Object getLargeSendLock()
	{
		return largeSendLOCK;
	}
	//============================================================
}
