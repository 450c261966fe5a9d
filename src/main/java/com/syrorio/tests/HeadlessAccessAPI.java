package com.syrorio.tests;

import java.io.IOException;
import java.net.Socket;

import dortanix.jwutils.JWSockIPC;
import dortanix.jwutils.JWSockIPCListener;

import utils.message.transaction.multi.BasicMTTransactionClient;
import valriza.message.Message;

/**
 * Client for a headless access process on PORT. Requests go as transactions on channel IPC_TRANS,
 * with keep-alive pings on IPC_KEEPALIVE.
 */
public class HeadlessAccessAPI implements JWSockIPCListener
{
	static public int PORT        = 7357;
	static public short IPC_KEEPALIVE = 999;
	static public short IPC_TRANS     = 0;
	
	/**
	 * 1000*60*10 = 600,000ms, which is ten minutes.
	 */
	static public int IPC_TIMEOUT = 1000*60*10;
	
	public static int MSG_OK           = 0;
	public static int MSG_SET_URL      = 1;
	public static int MSG_LAUNCH       = 2;
	public static int MSG_SERVICES_CMD = 3;
	public static int MSG_RUN          = 4;
	
	JWSockIPC ipc;
	boolean closed = false;
	
	BasicMTTransactionClient mtc;
	
	String host;
	
	public HeadlessAccessAPI(String host, String aes) throws IOException
	{
		this.host = host;
		
		int attempts = 20;
		long msquit = 1000*60*2;
		
		long timeout = System.currentTimeMillis() + msquit;
		
		Socket sock = null;
		
		System.out.println("[HeadlessAccessAPI] Connecting headless access API to "+host+" on "+PORT+" (max "+attempts+" attempts, "+(msquit/1000)+"sec timeout)");
		
		// Up to 20 connects, 2s apart. The last failure rethrows its IOException, with no sleep
		// after it.
		for(int i = 1; i <= attempts; i++) {
			try
			{
				sock = new Socket(host, PORT);
				break;
			}
			catch(IOException x) {
				if( i == attempts ) {
					System.out.println("[HeadlessAccessApi] Connection failed: "+x);
					throw x;
				}
				
				try {
					Thread.sleep(2000);
				}
				catch(Exception e) {}
			}
		}
		
		ipc = JWSockIPC.createNewIPC(sock);
		ipc.setupMultipleChannels();
		
		// Pings must start before transactions; a lost connection calls ipcClosed, which flips
		// isAlive.
		ipc.setupPingsAndReportClosure(this, IPC_KEEPALIVE, IPC_TIMEOUT);
		
		mtc = new BasicMTTransactionClient(ipc.getInChannel(IPC_TRANS), ipc.getOutChannel(IPC_TRANS));
		
		mtc.setAutoHandleExceptions(true);
	}
	
	@Override
	public String toString() {
		return host;
	}
	
	public boolean isAlive() {
		return !closed;
	}
	
	public void ipcClosed() {
		System.out.println("***WARNING*** HeadlessAccessAPI for "+host+" closed!");
		
		closed = true;
	}
	
	/**
	 * Sends one command and returns the first string of the reply.
	 */
	public String run(String command) throws IOException
	{
		Message m = new Message(MSG_RUN);
		m.append(command);
		
		Message ret = mtc.doTransaction(m);
		
		return ret.getNextString();
	}
	
	public void setServerURL(String url) throws IOException
	{
		Message m = new Message(MSG_SET_URL);
		m.append(url);
		
		mtc.doTransaction(m);
	}
	
	private void doServiceCommand(String cmd) throws IOException
	{
		Message m = new Message(MSG_SERVICES_CMD);
    	m.append(cmd);
    	
    	mtc.doTransaction(m);
	}
	
	/**
	 * Every start*Service method sends MSG_LAUNCH with a TestUtils command constant followed by N.
	 */
	public void startThinHttpService(int N) throws IOException {
		Message m = new Message(MSG_LAUNCH);
    	m.append(TestUtils.RAT_CMD_startThinHttpService);
    	m.append(N);
    	mtc.doTransaction(m);
	}
	
	public void startThinHttpsService(int N) throws IOException {
		Message m = new Message(MSG_LAUNCH);
    	m.append(TestUtils.RAT_CMD_startThinHttpsService);
    	m.append(N);
    	mtc.doTransaction(m);
	}
	
	public void startHttpService(int N) throws IOException {
		Message m = new Message(MSG_LAUNCH);
    	m.append(TestUtils.RAT_CMD_startHttpService);
    	m.append(N);
    	mtc.doTransaction(m);
	}
	
	public void startHttpsService(int N) throws IOException {
		Message m = new Message(MSG_LAUNCH);
    	m.append(TestUtils.RAT_CMD_startHttpsService);
    	m.append(N);
    	mtc.doTransaction(m);
	}
	
	public void startUdpService(int N) throws IOException {
		Message m = new Message(MSG_LAUNCH);
    	m.append(TestUtils.RAT_CMD_startUdpService);
    	m.append(N);
    	mtc.doTransaction(m);
	}
	
	/**
	 * Polling on and off both send two commands in order; only the second one differs between
	 * cycle and no-cycle.
	 */
	public void pollingOn() throws IOException {
		doServiceCommand("COM_RA_START");
		doServiceCommand("COM_RA_NOCYCLE");
	}
	
	public void pollingCycle() throws IOException {
		doServiceCommand("COM_RA_START");
		doServiceCommand("COM_RA_CYCLE");
	}
	
	public void pollingOff() throws IOException {
		doServiceCommand("COM_RA_STOP");
		doServiceCommand("COM_RA_NOCYCLE");
	}
	
	public void renegotiate() throws IOException {
		doServiceCommand("COM_RA_RENEGOTIATE");
	}
	
	public void testLiveness() throws IOException {
		doServiceCommand("COM_RA_NOOP");
	}
	
	public void nukeHttpSockets() throws IOException {
		doServiceCommand("COM_RA_KILL_HTTP");
	}

	public static void main(String[] args) throws Exception
	{
		HeadlessAccessAPI api = new HeadlessAccessAPI("localhost", "aesSampleKey");
		
		api.setServerURL("http://localhost:8008");
		
		api.startHttpService(1);
	}
}
