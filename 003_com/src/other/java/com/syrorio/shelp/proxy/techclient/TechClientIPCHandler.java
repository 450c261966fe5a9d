/*
 * Runs on its own thread, started by the constructor, to connect to the parent UI process over
 * JWSockIPC and then serve that process's requests. run() sets up multiple channels and a ping
 * watchdog, then starts a single-threaded transaction server on the message channel whose requests
 * land in doTransaction. For tabbed sessions run outside the UI process, it also opens a client on
 * the launch channel, which launchSession uses. doTransaction dispatches on the message type to
 * the TechClient or to the session's HeadlessMessageListener, replying with type 1 on success and
 * -1 on unknown types or errors. When the IPC closes or the server ends, die() closes the
 * connection and reports sessionClosed.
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

import utils.message.BasicSTTransactionClient;
import utils.message.BasicSTTransactionServer;
import utils.message.MTTransactionServer;
import utils.message.Message;
import utils.message.TransactionListener;
import utils.message.TransactionServerListener;
import utils.switches.Switches;

/**
 * This class processes IPC communications for a particular TechClient/session when running on the same PC and using the
 * TechHelpUI process for displaying the session.
 * 
 * This includes detecting when the UI has closed (and notifying the session's message listener).
 * 
 * For tabbed sessions, it may also ask the UI process to launch new sessions.
 * 
 *
 */
public class TechClientIPCHandler extends Thread implements JWSockIPCListener, TransactionListener, TransactionServerListener {

	private Properties populatedProperties;
	
	private JWSockIPC ipc;
	
	private TechClient tc;
	private TechClient.HeadlessMessageListener messageListener;
	
	private BasicSTTransactionClient transactionClient; // For tabbed sessions, used to request new sessions over the launch channel
	
	public TechClientIPCHandler(TechClient tc, Properties populatedProperties, TechClient.PortForwardRequest portForwardRequest) throws IOException {
		super("TechClientIPCHandler");
		
		this.populatedProperties = populatedProperties;
		
		this.tc = tc;
		
		// Without a port-forward request, messageListener stays null, so requests 4098 to 4101
		// reply -1 through the catch and the sessionClosed call in die() is swallowed.
		if (portForwardRequest!=null) {
			this.messageListener = portForwardRequest.messageListener;
			messageListener.registerIPCHandler(this);
		}
		
		// start() comes last so that run() sees the fields already assigned.
		start();
	}
	
	@Override
	public void run() {
		try {
			System.out.println("[TechClientIPCHandler] Starting up IPC to TechHelpUI");
			// If connectParent fails, ipc stays null, isConnected() stays false, and the thread
			// ends without serving requests.
			ipc = JWSockIPC.connectParent(populatedProperties);
			
			ipc.setupMultipleChannels();
			
		} catch (Throwable t) {
			System.out.println("[TechClientIPCHandler] Unable to start up IPC comms.");
			t.printStackTrace();
			return;
		}

		// Sets up pinging on channel 999 with the value 20000 and reports closure to ipcClosed on
		// this handler.
		ipc.setupPingsAndReportClosure(this, (short)999, 20000L);
		
		InputStream sockIn = ipc.getInChannel(IPC.SESSION_UI_IPC_MESSAGE_CHANNEL);
		OutputStream sockOut = ipc.getOutChannel(IPC.SESSION_UI_IPC_MESSAGE_CHANNEL);
		
		// The server is not kept in a field; it calls back into this handler through doTransaction
		// and serverEnding.
		new BasicSTTransactionServer(sockIn, sockOut, this);
		
		// transactionClient is created only in this case, and launchSession relies on it.
		if (Switches.SH_tabbedSessions && !Switches.SH_sessionsInTechUiProcess) {
			sockIn = ipc.getInChannel(IPC.SESSION_UI_IPC_LAUNCH_CHANNEL);
			sockOut = ipc.getOutChannel(IPC.SESSION_UI_IPC_LAUNCH_CHANNEL);
			
			transactionClient = new BasicSTTransactionClient(sockIn, sockOut);
		}
		
	}
	
	public boolean isConnected() {
		// True from a successful connectParent until die() clears the field.
		return ipc!=null;
	}
	
	@Override
	public void ipcClosed() {
		System.out.println("[TechClientIPCHandler] IPC Closed.");
		die();
	}

	private void die() {
		
		try {
			if (ipc!=null)
				ipc.close();
		} catch (Throwable t) {
		} finally {
			// Cleared in finally so isConnected turns false even if close throws; a second die()
			// skips the close but still calls sessionClosed.
			ipc = null;
		}
		
		try {
			
			messageListener.sessionClosed();
		} catch (Throwable t) {}
		
	}

	@Override
	public Message doTransaction(Message m) {
		
		Message ret;
		
		try {
			
			switch (m.getType()) {
			
			// Replaces the process-wide session properties with the bytes sent; a null or empty
			// array leaves them as they were.
			case 4096: {
				ret = new Message(1);
				System.out.println("[TechClientIPCHandler] Got session properties over IPC.");
				byte[] session = m.getNextByteArray();
				if (session!=null && session.length>0) {
					SessionProperties.INSTANCE.reinitFrom(session);
				}
				break;
			}
			
			case 4097: {
				try {
					ret = tc.getProxyEntireMachineGroupList();
					// The group list is re-typed to 4097 so it answers the request; any failure
					// gives -1 instead.
					ret.setType(4097);
					break;
				} catch (Exception e) {
					ret = new Message(-1);
					e.printStackTrace();
					break;
				}
			}
			
			case 4098: {
				String message = m.getNextString();
				messageListener.newMessage(message);
				ret = new Message(1);
				break;
			}
			
			case 4099: {
				messageListener.sessionConnected();
				ret = new Message(1);
				break;
			}
			
			case 4100: {
				messageListener.setLocalPort(m.getNextInt());
				ret = new Message(1);
				break;
			}
			
			case 4101: {
				String password = messageListener.getMachinePassword();
				ret = new Message(1);
				// The reply carries the password right after the success code.
				ret.append(password);
				break;
			}
			
			case 4103: {
				System.out.println("[TechClientIPCHandler] Received new session token");
				byte[] newToken = m.getNextByteArray();
				// Overwrites the TechClient's session ID with the token bytes from the UI process.
				tc.overwriteSessionID(newToken);
				ret = new Message(1);
				break;
			}
			
			default:
				ret = new Message(-1);
				break;
			}
			
		} catch (Throwable t) {
			t.printStackTrace();
			ret = new Message(-1);
		}
		
		return ret;
	}

	@Override
	public void serverEnding(MTTransactionServer server, TransactionListener tl) {
		die();
	}

	public void launchSession(TechHelpUIArguments args) throws IOException {
		// Sends the serialised UI arguments as type 4102; the reply is not inspected.
		Message m = new Message(4102);
		m.append(args.getSerialisedProperties());
		transactionClient.doTransaction(m);
	}

	
}
