/*
 * Runs as its own thread linking the tech client to the parent UI process over a socket IPC. The
 * constructor starts the thread at once, and run then connects and starts a transaction server
 * whose requests arrive in doTransaction. doTransaction replies 1 on success and -1 on failure or
 * for an unknown type. When the connection closes or the server ends, die tears down the IPC and
 * tells the headless listener the session is over. launchSession sends requests the other way,
 * over a second channel that is opened only when tabbed sessions are switched on.
 */
package com.syrorio.shelp.proxy.techclient;

import com.syrorio.shelp.common.IPC;
import com.syrorio.shelp.common.properties.SessionProperties;
import com.syrorio.shelp.tech.TechHelpUIArguments;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import dortanix.jwutils.JWSockIPC;
import dortanix.jwutils.JWSockIPCListener;

import utils.message.transaction.single.BasicSTTransactionClient;
import utils.message.transaction.single.BasicSTTransactionServer;
import utils.message.MTTransactionServer;
import valriza.message.Message;
import utils.message.TransactionListener;
import utils.message.TransactionServerListener;
import utils.switches.Switches;

public class TechClientIPCHandler extends Thread implements JWSockIPCListener, TransactionListener, TransactionServerListener {
	private Properties populatedProperties;
	private JWSockIPC ipc;
	private TechClient tc;
	private TechClient.HeadlessMessageListener messageListener;

	private BasicSTTransactionClient transactionClient;

	public TechClientIPCHandler(TechClient tc, Properties populatedProperties, TechClient.PortForwardRequest portForwardRequest) throws IOException {
		super("TechClientIPCHandler");
		this.populatedProperties=populatedProperties;
		this.tc=tc;
		// With no port-forward request, messageListener stays null; message types 4098 to 4101
		// then fail and are answered with -1.
		if (portForwardRequest!=null) {
			messageListener=portForwardRequest.messageListener;
			messageListener.registerIPCHandler(this);
		}
		// The thread starts before the constructor returns, so ipc and transactionClient are
		// filled in later and isConnected reports false until connectParent succeeds.
		start();
	}

	public void run() {
		try {
			System.out.println("[TechClientIPCHandler] Starting up IPC to TechHelpUI");
			// If connecting or channel setup fails, run returns here: ipc stays null and no server
			// is started.
			ipc = JWSockIPC.connectParent(populatedProperties);
			ipc.setupMultipleChannels();
		} catch(Throwable t) {
			System.out.println("[TechClientIPCHandler] Unable to start up IPC comms.");
			t.printStackTrace();
			return;
		}
		// ping channel 999, every 20 seconds
		ipc.setupPingsAndReportClosure(this, (short)999, 20000L);

		InputStream sockIn = ipc.getInChannel(IPC.SESSION_UI_IPC_MESSAGE_CHANNEL);
		OutputStream sockOut = ipc.getOutChannel(IPC.SESSION_UI_IPC_MESSAGE_CHANNEL);
		// Requests on the session message channel are handled by this object's doTransaction, and
		// the end of the server arrives through serverEnding.
		new BasicSTTransactionServer(sockIn,sockOut, this);

		if (Switches.SH_tabbedSessions) {
			InputStream sockIn2 = ipc.getInChannel(IPC.SESSION_UI_IPC_LAUNCH_CHANNEL);
			OutputStream sockOut2 = ipc.getOutChannel(IPC.SESSION_UI_IPC_LAUNCH_CHANNEL);
			// launchSession depends on this client, which exists only when the tabbed-sessions
			// switch is on and run has reached this point.
			transactionClient = new BasicSTTransactionClient(sockIn2, sockOut2);
		}
	}

	public boolean isConnected() {
		return (ipc!=null);
	}

	public void ipcClosed() {
		System.out.println("[TechClientIPCHandler] IPC Closed.");
		die();
	}

	/**
	 * Both steps swallow errors, so a failed close still clears ipc and still reaches
	 * sessionClosed.
	 */
	private void die() {
		try {
			if (ipc!=null) {
				ipc.close();
			}
		}
		catch (Throwable x) {
		}
		finally {
			// Clearing ipc in finally makes isConnected false even when close throws.
			ipc=null;
		}

		try {
			messageListener.sessionClosed();
		}
		catch(Throwable t) {
		}
	}

	public Message doTransaction(Message m) {
		Message ret;
		try {
			switch(m.getType()) {
				case 4096:
					// session properties
					ret = new Message(1);
					
					System.out.println("[TechClientIPCHandler] Got session properties over IPC.");
					byte[] session = m.getNextByteArray();
					// A null or empty byte array leaves the current session properties unchanged,
					// but the reply is still 1.
					if (session!=null && session.length>0) {
						SessionProperties.INSTANCE.reinitFrom(session);
					}
					break;
				case 4097:
					// entire machine group list
					try {
						ret = tc.getProxyEntireMachineGroupList();
						// The fetched message is retyped to 4097 so its reply carries the same
						// type as the request.
						ret.setType(4097);
					} catch (Exception e) {
						ret = new Message(-1);
						e.printStackTrace();
					}
					break;
				case 4098:
					String message = m.getNextString();
					messageListener.newMessage(message);
					ret = new Message(1);
					break;
				case 4099:
					messageListener.sessionConnected();
					ret = new Message(1);
					break;
				case 4100:
					messageListener.setLocalPort(m.getNextInt());
					ret = new Message(1);
					break;
				case 4101:
					String password = messageListener.getMachinePassword();
					ret = new Message(1);
					// The reply carries type 1 with the password appended as a string.
					ret.append(password);
					break;
				default:
					ret = new Message(-1);
					break;
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
			// Any error from a case that is not already caught becomes a -1 reply, so the server
			// never sees an exception.
			ret = new Message(-1);
		}
		return ret;
	}

	@Override
	public void serverEnding(MTTransactionServer server, TransactionListener tl) {
		die();
	}

	public void launchSession(TechHelpUIArguments args) throws IOException {
		// Type 4102 carries the serialised UI arguments; the reply from the transaction is not
		// inspected.
		Message m = new Message(4102);
		m.append(args.getSerialisedProperties());
		transactionClient.doTransaction(m);
	}
}
