package com.syrorio.shelp.util;

import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.sdesktop.SessionDescription;
import com.syrorio.sdesktop.SessionPerformance;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.common.properties.AbstractProperties;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import valriza.message.Message;
import utils.message.MessageUtils;

/**
 * Sends messages to the server as HTTP requests, with the body wrapped by the token's bcu.
 */
public class WebTransactor implements PC, AbstractProperties.PropertiesSaver {

	WebTransactionToken wtok;
	String server;
	int port;
	
	public WebTransactor(WebTransactionToken wtok, String server, int port){
		this.wtok = wtok;
		this.server = server;
		this.port = port;
	}
	
	/**
	 * Only the token ref stays outside the wrapped part. The auth values and the request travel
	 * inside it. An empty response body returns null.
	 */
	public Message doSecureWebTransaction(Message msg) throws IOException{
		// encrypt auth
		Message m = new Message(55430014);
		m.append(wtok.auth1);
		m.append(wtok.auth2);
		// add message
		m.append(msg);
		System.out.println("[Wtok] Doing transaction " + msg.getType());
		// create new post message
		Message enc = new Message(55430015);
		enc.append(wtok.ref);
		enc.append(wtok.bcu.wrap(MessageUtils.messageToBytes(m)));
		// build connection
		URL url = new URL("http://" + server + ":" + port + "/wtranstok?rand=" + Math.random());
		System.out.println("[Wtok] URL is " + url);
		URLConnection conn = url.openConnection();
		// Enabling output makes an HTTP connection send a POST.
		conn.setDoOutput(true);
		// Only the read wait is bounded, at 120000 ms. The connect step keeps the default.
		conn.setReadTimeout(120000); // 2 min
		conn.setUseCaches(false);
		conn.connect();
		System.out.println("[Wtok] Connected");
		OutputStream out = new BufferedOutputStream(conn.getOutputStream());
		DataUtils.writeBytes(out, MessageUtils.messageToBytes(enc));
		out.flush();
		out.close();
		// wait for response
		InputStream in = conn.getInputStream();
		byte[] dat = DataUtils.readAll(in);
		if(dat.length > 0){
			// parse response
			Message res = MessageUtils.bytesToMessage(wtok.bcu.unwrap(dat));
			System.out.println("[Wtok] Response " + res.getType());
			return res;
		}else{
			// null response
			return null;
		}
	}

	/*==================
	 * Open API
	 *==================*/

	/**
	 * Sends a DEREGISTRATION update to the server
	 */
	public void deregister() throws Exception{
		System.out.println("[Wtok] Deregistering WebTransactor...");
		Message m = new Message(130003);
		doSecureWebTransaction(m);
		System.out.println("[Wtok] Deregistering complete");
	}
	
	/**
	 * Sends session performance information to the server
	 */
	public void sendSessionPerformance(SessionPerformance performance) throws Exception {
		Message m = new Message(68003);
		m.append(performance.toMessage());
		doSecureWebTransaction(m);
	}
	
	/**
	 * Sends a session summary to the server
	 */
	public void sendSessionSummary(SessionDescription sessionDescription, SessionPerformance performance) throws Exception{
		Message m = new Message(68000);
		m.append(sessionDescription.toMessage());
		// Performance data is nested as its own 68003 message, the same one sendSessionPerformance
		// sends.
		Message mm = new Message(68003);
		mm.append(performance.toMessage());
		m.append(mm);
		this.doSecureWebTransaction(m);
	}
	
	/**
	 * Sends a request to set tech properties on the server
	 */
	@Override
	public void setTechProperties(String prefix, byte[] data) throws Exception {
		Message m = new Message(19100);
		m.append(prefix);
		m.append(data);
		doSecureWebTransaction(m);
	}

	/**
	 * Sends a request to merge tech properties on the server
	 */
	@Override
	public void mergeTechProperties(String prefix, byte[] data) throws Exception {
		Message m = new Message(19200);
		m.append(prefix);
		m.append(data);
		doSecureWebTransaction(m);
	}

	/**
	 * Checks if the RA console ID of the console with the given SGID changed
	 */
	public boolean checkRaConsoleIdChanged(String sgid, int consoleID) throws Exception {
		Message m = new Message(170001);
		m.append(sgid);
		m.append(consoleID);
		// Any failure, including a null response that can't be read, is reported as "unchanged".
		try{
			Message ret = doSecureWebTransaction(m);
			return ret.getNextBoolean();
		}catch(Exception x){
			System.out.println("[RaConsoleCheck] web transactor timed out waiting for RA console check");
			return false;
		}
	}
	
	/** Web transaction types: check the technician's password; deliver a batch of session events. */
	static final int WTRANS_REAUTHENTICATE = 68008, WTRANS_SESSION_EVENTS = 68009;

	/**
	 * Asks the server whether the password is the technician's. A reply without an answer (a
	 * server that does not check passwords this way) throws, so the caller can ask otherwise.
	 */
	public boolean reauthenticate(String password) throws Exception {
		Message m = new Message(WTRANS_REAUTHENTICATE);
		m.append(password);
		Message ret = doSecureWebTransaction(m);
		if (ret == null || ret.getType() != 1 || ret.length() == 0) throw new IOException("No reauthentication answer from the server");
		return ret.getNextBoolean();
	}

	/**
	 * Sends a batch of session events (the session start time and ID, then one message per event).
	 */
	public void sendSessionEvents(Message events) throws Exception {
		Message m = new Message(WTRANS_SESSION_EVENTS);
		m.append(events);
		Message ret = doSecureWebTransaction(m);
		if (ret == null || ret.getType() != 1) throw new IOException("Session events refused by the server");
	}

	/**
	 * Gets the associated node link forwarding API
	 */
	public SHelpUdpNlNatHPFwdInterface getNLForwardingAPI(Node assocNode){
		return new NLForwardingAPI(assocNode);
	}
	
	/**
	 * Forwarding requests go through the outer transactor and act for the given node.
	 */
	class NLForwardingAPI implements SHelpUdpNlNatHPFwdInterface{

		Node assocNode;
		
		public NLForwardingAPI(Node assocNode){
			this.assocNode = assocNode;
		}
		
		@Override
		public void cancelForwardingRule(int FID) throws Exception {
			Message m = new Message(68005);
			m.append(FID);
			doSecureWebTransaction(m);
		}

		@Override
		public int createForwardingRule() throws Exception {
			Message m = new Message(68004);
			m.append(assocNode.getUID());
			Message ret = doSecureWebTransaction(m);
			// Type 1 means success, and the next int is the new rule ID.
			if(ret.getType() == 1){
				return ret.getNextInt();
			}else{
				System.out.println(ret);
				throw new Exception("Unable to create forward rule on server");
			}
		}
		
		
		
	}
	
}
