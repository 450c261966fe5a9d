/*
 * Runs as a thread that connects to the parent process as a JWSockIPC child and builds a single
 * transaction client on the session UI channel. The outgoing methods each wrap their data in a
 * Message of a fixed type and send it through that client. While the client is null they quietly
 * do nothing, except getGroupList, which returns an empty array, and requestMachinePassword, which
 * throws. Requests coming from the parent arrive in doTransaction. ipcClosed and cleanupNow clear
 * the client, so sends made after closure are dropped.
 */
package com.syrorio.shelp.tech;

import com.syrorio.shelp.common.IPC;
import com.syrorio.shelp.common.ProxyConnectSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import valriza.message.Message;

import dortanix.jwutils.JWSockIPC;
import dortanix.jwutils.JWSockIPCListener;

import utils.message.transaction.MessageTransactionListener;
import utils.message.transaction.single.BasicSTTransactionClient;

public class TechHelpUIIPCHandler extends Thread implements TechHelpUIIPCInterface, JWSockIPCListener, MessageTransactionListener {
	
	private final boolean useTabbedSessions;
	/**
	 * Null until run finishes setting up and again after die, which is why every sender checks it.
	 */
	private BasicSTTransactionClient transactionClient;
	public static TechHelpUIIPCHandler INSTANCE;
	
	private ArrayList<JWSockIPCListener> additionalListeners = new ArrayList<JWSockIPCListener>();
	
	JWSockIPC ipc;
	
	/**
	 * Publishes itself to both static INSTANCE fields and then starts the thread. The constructor
	 * returns before the IPC is connected, so sends made right away are dropped.
	 */
	public TechHelpUIIPCHandler(boolean useTabbedSessions) {
		super("TechHelpUIIPCHandler");
		
		this.useTabbedSessions = useTabbedSessions;
		
		INSTANCE = this;
		
		TechHelpUIIPCInstance.INSTANCE = this;
		
		start();
		
	}
	
	public void addAdditionalSockIPCListener(JWSockIPCListener listener) {
		additionalListeners.add(listener);
	}
	
	@Override
	public void sendNewSessionProperties(byte[] sessionProperties, boolean isPartial) throws IOException {
		// Appends the bytes and then the flag; the receiving side has to read them in this order.
		Message message = new Message(4096);
		
		message.append(sessionProperties);
		message.append(isPartial);
		
		if (transactionClient != null)
			transactionClient.doTransaction(message);
		
	}
	
	public void notifyNewSessionID(byte[] sessionID) throws IOException {
		Message message = new Message(4103);
		
		message.append(sessionID);
		
		if (transactionClient != null)
			transactionClient.doTransaction(message);
		
	}
	
	public void setConnected() throws IOException {
		Message message = new Message(4099);
		
		if (transactionClient != null)
			transactionClient.doTransaction(message);

	}

	public void sendHeadlessMessage(String text) throws IOException {
		Message message = new Message(4098);
		
		message.append(text);
		
		if (transactionClient != null)
			transactionClient.doTransaction(message);

	}

	@Override
	public void sendPortForwardPort(int localPort) throws IOException {
		Message message = new Message(4100);
		
		message.append(localPort);
		
		if (transactionClient != null)
			transactionClient.doTransaction(message);

	}
	
	@Override
	public String[][] getGroupList() throws IOException {
		
		Message m = new Message(4097);
		
		// Copies the field into a local so a die on another thread between the check and the call
		// cannot cause a NullPointerException.
		BasicSTTransactionClient client = transactionClient;
		if (client == null)
			return new String[0][];
		
		m = client.doTransaction(m);
		
		// The number of rows comes from the reply's length(), and each row is read with
		// getNextStringArray.
		int length = m.length();
		
		String[][] result = new String[length][];
		
		for (int i = 0; i < length; i++) {
			result[i] = m.getNextStringArray();
		}
		
		return result;
	}
	
	public String requestMachinePassword() throws IOException {
		
		Message m = new Message(4101);
		
		BasicSTTransactionClient client = transactionClient;
		// Unlike the void senders, this throws when not connected, because there is no reply to
		// return.
		if (client == null)
			throw new IOException("IPC not connected");
		
		m = client.doTransaction(m);
		
		return m.getNextString();
		
	}

	@Override
	public void run() {
		try {
			// On any failure the error is printed and the thread ends, leaving transactionClient
			// null so every sender becomes a no-op.
			ipc = JWSockIPC.connectChild();
			ipc.setupMultipleChannels();
		}
		catch (Throwable t) {
			t.printStackTrace();
			return;
		}
		
		// Registers this object for closure reports, which is what calls ipcClosed.
		ipc.setupPingsAndReportClosure(this, (short) 999, 20000L);
		
		OutputStream outChannel = ipc.getOutChannel(IPC.SESSION_UI_IPC_MESSAGE_CHANNEL);
		InputStream inChannel = ipc.getInChannel(IPC.SESSION_UI_IPC_MESSAGE_CHANNEL);
		transactionClient = new BasicSTTransactionClient(inChannel, outChannel);
		
		if (useTabbedSessions) {
			
		}
	}

	/**
	 * Clears the client first, then tells each extra listener in the order it was added.
	 */
	@Override
	public void ipcClosed() {
		System.out.println("[TechHelpUIIPCHandler] IPC Closed.");
		die();
		
		for (JWSockIPCListener listener : additionalListeners)
			listener.ipcClosed();
		
	}
	
	private void die() {
		transactionClient = null;
	}

	/**
	 * Type 4102 carries serialised TechHelpUIArguments. Rebuilding them with the byte[]
	 * constructor makes the getters read those values instead of JWLaunchProperties. The window is
	 * reused when initialMode is 5. Any other type gets a reply of type -1 carrying a text
	 * message.
	 */
	@Override
	public Message doTransaction(Message m) throws Exception {
		
		int type = m.getType();
		
		Message ret;
		
		if (type == 4102) {
			
			byte[] dat = m.getNextByteArray();
			
			TechHelpUIArguments args = new TechHelpUIArguments(dat);
			
			ProxyConnectSettings proxyConnectSettings = ProxyConnectSettings.getProxyConnectSettingsForTechHelpUI(args);
			
			TechInstance.HELPUI_INSTANCE.launchAdditionalSession(proxyConnectSettings, proxyConnectSettings.initialMode == 5);
			
			ret = new Message(1);
			
		}
		else {
			ret = new Message(-1);
			ret.append("Tech IPC tequest type not recognised: " + type);
		}
		
		return ret;
	}
	
	/**
	 * Exceptions from close are swallowed, including the NullPointerException when run never
	 * connected; die runs either way.
	 */
	public void cleanupNow() {
		
		try {
			ipc.close();
		}
		catch (Exception e) {}
		
		die();
		
	}
}
