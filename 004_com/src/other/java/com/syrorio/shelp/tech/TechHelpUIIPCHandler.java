/*
 * Runs the child side of a socket IPC link to the parent process on its own thread. The
 * constructor publishes the instance in INSTANCE and starts run(). run() connects and opens a
 * message channel for outgoing transactions; when tabbed sessions are switched on, it also opens a
 * launch channel on which the parent's requests arrive through doTransaction. The send and request
 * methods depend on transactionClient, which stays null until run() has connected and is cleared
 * again by ipcClosed.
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
import utils.switches.Switches;

public class TechHelpUIIPCHandler extends Thread implements JWSockIPCListener,TransactionListener
{
	private BasicSTTransactionClient transactionClient;
	private BasicSTTransactionServer transactionServer;
	/**
	 * Set to the most recently built handler before its thread starts.
	 */
	public static TechHelpUIIPCHandler INSTANCE;
	
	/**
	 * Notified after this handler's own closure handling, in the order they were added.
	 */
	private ArrayList<JWSockIPCListener> additionalListeners = new ArrayList<JWSockIPCListener>();
	
	public TechHelpUIIPCHandler()
	{
		super("TechHelpUIIPCHandler");
		// The thread connects to the parent process over IPC
		INSTANCE=this;
		start();
	}
	
	public void addAdditionalSockIPCListener(JWSockIPCListener listener)
	{
		additionalListeners.add(listener);
	}
	
	/**
	 * Sends the blob as a type 4096 message; before connection or after closure the message is
	 * dropped without error.
	 */
	public void sendNewSessionProperties(byte originalAckBlob[]) throws IOException
	{
		Message m = new Message(4096);
		m.append(originalAckBlob);
		if (transactionClient!=null)
			transactionClient.doTransaction(m);
	}
	
	public void setConnected() throws IOException
	{
		Message m = new Message(4099);
		if (transactionClient!=null)
			transactionClient.doTransaction(m);
	}
	
	public void sendHeadlessMessage(String message) throws IOException
	{
		Message m = new Message(4098);
		m.append(message);
		if (transactionClient!=null)
			transactionClient.doTransaction(m);
	}
	
	public void sendPortForwardPort(int localPort) throws IOException
	{
		Message m = new Message(4100);
		m.append(localPort);
		if (transactionClient!=null)
			transactionClient.doTransaction(m);
	}
	
	/**
	 * Gives an empty list before run() has connected or after the IPC has closed.
	 */
	public String[][] getGroupList() throws IOException
	{		
		Message m = new Message(4097);
		// Copies the field once so that the null check and the transaction use the same client,
		// even if ipcClosed clears the field in between.
		BasicSTTransactionClient client=transactionClient;
		if (client==null)
			return new String[0][];
		m = client.doTransaction(m);
		// The reply's length decides how many string arrays are read, one per row of the result.
		int length=m.length();
		String buf[][] = new String[length][];
		for (int i=0;i<length;i++)
			buf[i]=m.getNextStringArray();
		return buf;
	}
	
	/**
	 * Throws an IOException before run() has connected or after the IPC has closed.
	 */
	public String requestMachinePassword() throws IOException
	{
		Message m = new Message(4101);
		BasicSTTransactionClient client=transactionClient;
		if (client==null)
			throw new IOException("IPC not connected");
		m = client.doTransaction(m);
		return m.getNextString();
	}
	
	public void run()
	{
		JWSockIPC ipc;
		try
		{
			// On any connect or setup failure the thread ends and transactionClient stays null, so
			// every sender does nothing.
			ipc = JWSockIPC.connectChild();
			ipc.setupMultipleChannels();
		} catch (Throwable t)
		{
			t.printStackTrace();
			return;
		}
		// Registers this object so that closure of the link is reported through ipcClosed.
		ipc.setupPingsAndReportClosure(this, (short)999, 20000L);
		OutputStream outChannel = ipc.getOutChannel(IPC.SESSION_UI_IPC_MESSAGE_CHANNEL);
		InputStream inChannel = ipc.getInChannel(IPC.SESSION_UI_IPC_MESSAGE_CHANNEL);
		transactionClient = new BasicSTTransactionClient(inChannel, outChannel);
		
		if (Switches.SH_tabbedSessions)
		{
			OutputStream outChannel1 = ipc.getOutChannel(IPC.SESSION_UI_IPC_LAUNCH_CHANNEL);
			InputStream inChannel1 = ipc.getInChannel(IPC.SESSION_UI_IPC_LAUNCH_CHANNEL);
			// The server answers each incoming request by calling doTransaction on this object.
			transactionServer = new BasicSTTransactionServer(inChannel1, outChannel1, this);
		}
		
	}
	
	public void ipcClosed()
	{
		System.out.println("[TechHelpUIIPCHandler] IPC Closed.");
		// Clears the client before notifying listeners, so any listener that sends sees the
		// disconnected behaviour.
		die();
		for (JWSockIPCListener listener: additionalListeners)
		{
			listener.ipcClosed();
		}
	}

	private void die()
	{
		transactionClient=null;
	}

	/**
	 * Type 4102 carries serialised launch arguments, which are rebuilt in local mode, turned into
	 * connect settings and opened as an extra session, then answered with type 1. Any other type
	 * gets a type -1 reply holding an error text.
	 */
	public Message doTransaction(Message m) throws Exception
	{
		int type = m.getType();
		Message ret;
		if (type==4102)
		{
			byte data[] = m.getNextByteArray();
			TechHelpUIArguments args = new TechHelpUIArguments(data);
			ProxyConnectSettings proxyConnectSettings = ProxyConnectSettings.getProxyConnectSettingsForTechHelpUI(args);
			TechHelpUi.launchAdditionalSession(proxyConnectSettings);
			ret = new Message(1);
		}
		else
		{
			ret = new Message(-1);
			ret.append("Tech IPC tequest type not recognised: "+type);
		}
		
		return ret;
	}
	
}
