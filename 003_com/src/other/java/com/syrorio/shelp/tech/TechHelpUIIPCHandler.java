/*
 * Connects this child process to the parent process that launched it over a JWSockIPC connection,
 * on its own thread. The constructor publishes the instance and starts that thread. run connects
 * and builds a transaction client for outgoing requests. When tabbed sessions run outside this
 * process, it also builds a transaction server that feeds doTransaction. Every send and request
 * method depends on transactionClient, which stays null until run has connected and is reset to
 * null by die on closure or cleanup.
 */
package com.syrorio.shelp.tech;

import com.syrorio.shelp.common.IPC;
import com.syrorio.shelp.common.ProxyConnectSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import dortanix.jwutils.JWSockIPC;
import dortanix.jwutils.JWSockIPCListener;

import utils.message.BasicSTTransactionClient;
import utils.message.BasicSTTransactionServer;
import utils.message.Message;
import utils.message.TransactionListener;
import utils.progtools.Cleanable;
import utils.switches.Switches;

/**
 * This class handles communication between this process and the process that launched it.
 * It handles communication in both directions; sending information about the connection and
 * receiving information such as the group list etc.
 */
public class TechHelpUIIPCHandler extends Thread implements JWSockIPCListener, TransactionListener, Cleanable {
	
	/**
	 * Null before run has connected and after die; callers check it, so messages sent in either
	 * window are dropped without error.
	 */
	private BasicSTTransactionClient transactionClient;
	
	private BasicSTTransactionServer transactionServer;
	
	public static TechHelpUIIPCHandler INSTANCE;
	
	private ArrayList<JWSockIPCListener> additionalListeners = new ArrayList<JWSockIPCListener>();
	
	public TechHelpUIIPCHandler() {
		super("TechHelpUIIPCHandler");
		INSTANCE = this;
		// Connecting happens on this new thread, so the constructor returns before
		// transactionClient exists.
		start();
	}

	JWSockIPC ipc;
	
	/**
	 * Apart from this class, various things may wish to be notified of the IPC closing.
	 * <p>
	 * These can be added with this method.
	 * 
	 * @param listener
	 */
	public void addAdditionalSockIPCListener(JWSockIPCListener listener) {
		additionalListeners.add(listener);
	}
	
	public void sendNewSessionProperties(byte[] sessionProperties) throws IOException{
		Message message = new Message(4096);
		message.append(sessionProperties);
		// Without a connection the message is silently dropped; the other send methods follow the
		// same pattern.
		if(transactionClient != null) {
			transactionClient.doTransaction(message);
		}
	}
	
	public void notifyNewSessionID(byte[] sessionID) throws IOException{
		Message message = new Message(4103);
		message.append(sessionID);
		if(transactionClient != null) {
			transactionClient.doTransaction(message);
		}
	}
	
	public void setConnected() throws IOException{
		Message message = new Message(4099);
		if(transactionClient != null) {
			transactionClient.doTransaction(message);
		}
	}
	
	public void sendHeadlessMessage(String text) throws IOException {
		Message message = new Message(4098);
		message.append(text);
		if(transactionClient != null) {
			transactionClient.doTransaction(message);
		}
	}
	
	public void sendPortForwardPort(int localPort) throws IOException {
		Message message = new Message(4100);
		message.append(localPort);
		if(transactionClient != null) {
			transactionClient.doTransaction(message);
		}
	}
	
	public String[][] getGroupList() throws IOException{
		Message m = new Message(4097);
		// Reads the field once, so a concurrent die cannot null it between the check and the call.
		BasicSTTransactionClient client = transactionClient;
		if(client == null) {
			return new String[0][];
		}
		m = client.doTransaction(m);
		
		// The reply's length is taken as the number of string arrays it holds, read in order; a
		// length of 3 gives three rows.
		int length = m.length();
		String[][] result = new String[length][];
		for(int i=0;i<length;i++) {
			result[i] = m.getNextStringArray();
		}
		return result;
	}
	
	public String requestMachinePassword() throws IOException {
		Message m = new Message(4101);
		BasicSTTransactionClient client = transactionClient;
		if(client == null) {
			// Unlike getGroupList, a missing connection fails here instead of returning a default.
			throw new IOException("IPC not connected");
		}
		m = client.doTransaction(m);
		return m.getNextString();
	}
	
	@Override
	public void run(){
		
		try {
			ipc = JWSockIPC.connectChild();
			ipc.setupMultipleChannels();
			
		}catch(Throwable t) {
			// ipc may be left null or half set up, and no client is ever created, so the handler
			// stays unconnected.
			t.printStackTrace();
			return;
		}
		ipc.setupPingsAndReportClosure(this, (short) 999, 20000L);
		
		OutputStream outChannel =  ipc.getOutChannel(IPC.SESSION_UI_IPC_MESSAGE_CHANNEL);
		InputStream inChannel = ipc.getInChannel(IPC.SESSION_UI_IPC_MESSAGE_CHANNEL);
		
		transactionClient = new BasicSTTransactionClient(inChannel, outChannel);
		
		/*
		 * Create a transaction server to process requests from the parent process
		 * to launch additional sessions.
		 */
		if(Switches.SH_tabbedSessions && !Switches.SH_sessionsInTechUiProcess) {
			// The launch channel is served only under this switch combination; otherwise
			// transactionServer stays null.
			OutputStream outChannel1 =  ipc.getOutChannel(IPC.SESSION_UI_IPC_LAUNCH_CHANNEL);
			InputStream inChannel1 = ipc.getInChannel(IPC.SESSION_UI_IPC_LAUNCH_CHANNEL);
			transactionServer = new BasicSTTransactionServer(inChannel1, outChannel1, this);
		}
	}
	
	@Override
	public void ipcClosed() {
		System.out.println("[TechHelpUIIPCHandler] IPC Closed.");
		// The client is cleared before the extra listeners run, so any of them calling back into
		// this handler find it disconnected.
		die();
		
		for(JWSockIPCListener listener : additionalListeners) {
			listener.ipcClosed();
		}
	}
	
	private void die() {
		transactionClient = null;
	}

	/**
	 * Handles requests from the parent process to open a new session.
	 */
	@Override
	public Message doTransaction(Message m) throws Exception {
		int type = m.getType();
		Message ret;
		// Type 4102 carries serialised arguments, rebuilt as TechHelpUIArguments in
		// local-properties mode and turned into proxy settings for a new session.
		if(type == 4102) {
			byte[] dat = m.getNextByteArray();
			
			TechHelpUIArguments args = new TechHelpUIArguments(dat);
			ProxyConnectSettings proxyConnectSettings = ProxyConnectSettings.getProxyConnectSettingsForTechHelpUI(args);
			
			TechHelpUi.launchAdditionalSession(proxyConnectSettings);
			
			// Type 1 reports success; an unknown type gets a type -1 reply whose text names the
			// type received.
			ret = new Message(1);
		}else {
			ret = new Message(-1);
			ret.append("Tech IPC tequest type not recognised: "+type);
		}
		return ret;
	}

	@Override
	public void cleanupNow() {
		try {
			// Any exception from close is ignored, including ipc still being null after a failed
			// connect, so die always runs.
			ipc.close();
		}catch(Exception e) {}
		die();
	}
}
