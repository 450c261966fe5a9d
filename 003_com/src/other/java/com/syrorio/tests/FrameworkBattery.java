package com.syrorio.tests;

import com.syrorio.TestResourceBundle;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.attempt.NodelinkAttempt;
import com.syrorio.nodelink.http.HttpEndpoint;
import com.syrorio.nodelink.tcp.TcpEndpoint;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.mdupload.fs.TechClientFS;
import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TechClientAdapter;
import com.syrorio.shelp.proxy.techclient.TechClientListener;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.authentication.TwoTierCodeEntryGlassDialog;
import com.syrorio.shelp.util.SHelpNodelinkConnector;
import com.syrorio.utils.StreamUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import dortanix.jwutils.JWSystem;
import dortanix.updater.JWLaunchProperties;

import utils.progtools.JobPool;
import utils.progtools.net.URLParser;
import utils.stream.SSLHelper;

/**
 * Test battery that runs in its constructor against one local server. Missing protocols and
 * measurements pile up in errors and info, which the getters return once construction has
 * finished.
 */
public class FrameworkBattery extends TechClientAdapter
{
	StringBuffer errors = new StringBuffer();
	StringBuffer info   = new StringBuffer();
	TechClient client;
	
	public String getErrors() {
		return errors.toString();
	}
	
	public String getInfo() {
		return info.toString();
	}
	
	
	//Test all the advertised test services on the secmsg channel
	public FrameworkBattery(String host, int port, String password) throws Exception
	{
		TechCredentials creds = new TechCredentials();
		creds.setUsername(OemBranding.OEM_ADMIN_USERNAME);
		creds.setPassword(password);
		
		// This object is the client's listener. Every callback below is a no-op, so server events
		// are ignored during the run.
		client = new TechClient("en", new TestResourceBundle(), host, port, creds, false, this);
		
		int attendeeLimit = client.getAttendeeLimit();
		
		System.out.println("Attendee limit: "+attendeeLimit);
		
		Machine machines[] = client.getEntireMachineList_Expensive();
		
		ArrayList<Machine> macs = new ArrayList();
		
		Machine http  = null;
		Machine udp   = null;
		Machine https = null;
		
		for(Machine machine : machines)
			if( machine.isAvailable() ) {
				String name = machine.getMachineName().getName();
				
				// Only available machines whose name contains "accepttestsessions" (any case)
				// count. If several share a protocol, the last one listed wins.
				if( name.toLowerCase().contains("accepttestsessions") ) {
					macs.add(machine);
					
					System.out.println("Available test machine: "+machine.getMachineName()+" "+machine.getPollingProtocolAsString());
					
					//polling protocol: 2 = HTTP, 3 = HTTPS, 1 = UDP
					if( machine.getPollingProtocol() == 2 )
						http = machine;
					else if( machine.getPollingProtocol() == 3 )
						https = machine;
					else if( machine.getPollingProtocol() == 1 )
						udp = machine;
				}
			}			
		
		// Holds at most one machine per protocol, in the order HTTP, UDP, HTTPS. A missing
		// protocol is logged and skipped rather than aborting the run.
		ArrayList<Machine> targets  = new ArrayList();
		
		if( http == null ) {
			errors.append("Unable to test HTTP RA service (none found)\n");
			System.out.println("***WARNING*** Unable to test HTTP RA service");
		}
		else {
			targets.add(http);
		}
		
		if( udp == null ) {
			errors.append("Unable to test UDP RA service (none found)\n");
			System.out.println("***WARNING*** Unable to test UDP RA service");
		}
		else {
			targets.add(udp);
		}
		
		if( https == null ) {
			errors.append("Unable to test HTTPS RA service (none found)\n");
			System.out.println("***WARNING*** Unable to test HTTPS RA service");
		}
		else {
			targets.add(https);
		}
	
		// Each phase runs over every target before the next phase starts.
		for(Machine machine : targets) {
			testLossyTransactionsPerSecond(machine);
		}
		
		for(Machine machine : targets) {
			testConfigureFetches(machine);
		}
	
		for(Machine machine : targets) {
			testConcurrent(machine);
		}
		
	}
	
	/**
	 * http picks an HTTP endpoint on /data, otherwise raw TCP to the same host and port.
	 * concurrent runs 10 echoes in parallel, otherwise 50 in sequence. Ends with System.exit(0),
	 * so the JVM stops here.
	 */
	private void testConcurrentHttpSessions(boolean http, boolean concurrent, boolean download) throws Exception
	{
		Proxy proxy = JWSystem.getDefaultDetectedProxy();
		
		if( proxy == null )
			System.out.println(new Date() + ": - No HTTP Proxy (null)\n");
		else
			System.out.println(new Date() + ": " + proxy.toString() + "\n");
		
		Node them = new Node();
		
		Node tmpme    = new Node();
		
		//ok to reuse
		tmpme.setSingleUse(false);
		
		if( http )
			tmpme.setRemoteNodeAddress(them, new HttpEndpoint(new URL("http://"+client.getHost()+":"+client.getPort()+"/data")));
		else
			tmpme.setRemoteNodeAddress(them, new TcpEndpoint(  client.getHost(), client.getPort()));
	
		// Template attempt shared by all echoes; each echo works on its own clone.
		NodelinkAttempt attempt = new NodelinkAttempt("NL Connection on Port "+client.getPort(), tmpme, them, 0, null);
		
		if( concurrent ) {
			JobPool pool = new JobPool();

			for(int i = 0; i < 10; i++)
				pool.addStart( new ConcurrentNlEcho(attempt, download) );
			
			pool.joinAll();
		}
		else {
			// run() is called directly, so these echoes go one after another on this thread.
			for(int i = 0; i < 50; i++) {
				ConcurrentNlEcho conc = new ConcurrentNlEcho(attempt, download);
				conc.run();
			}
		}
		
		//Thread to finish...
		Thread.sleep(2000);
		
		System.out.println("****************************************************");
		System.out.println("All concurrent NL echo attempts completed OK");
		System.out.println("****************************************************");
		
		System.exit(0);
	}
	
	/**
	 * concDone counts echoes that completed a full transfer. Parallel echo threads increment it,
	 * hence the lock.
	 */
	Object conc_LOCK = new Object();
	int concDone = 0;
	
	/**
	 * One link-level throughput run. It sends a magic long and expects int 1 back, then sends the
	 * mode, K and N. Then K*1024*N bytes travel in the chosen direction, and the receiver answers
	 * int 1.
	 */
	class ConcurrentNlEcho extends Thread
	{
		NodelinkAttempt attempt;
    	OutputStream out;
    	InputStream in;
    	
    	/**
    	 * K is KiB per block and N the block count; the default is 1 KiB x 1,000,000 blocks.
    	 */
    	int K = 1;
    	int N = 1*1000*1000;
    	
    	boolean download;
    	
		public ConcurrentNlEcho(NodelinkAttempt attempt, boolean download) {
			this.attempt  = attempt;
			this.download = download;
		}
		
		public void run() {
			try
	    	{
				// Each run gets a fresh attempt, so the shared template never carries link state
				// from a previous run.
				NodelinkAttempt orig = attempt.cloneNew();
				
				//Connection
				try {
					orig.attemptNow();
				}
				catch(Throwable t) {
					t.printStackTrace();
				}
				
				// Polls every 100ms, even if attemptNow threw, and relies on the attempt reaching
				// a finished state.
				while( !orig.isFinished() ) {
					Thread.sleep(100);
				}
				
				if( !orig.wasSuccessful() )
					System.out.println("Attempt to establish NL FAILED!");
				else {
			    	NodeLink sock = orig.getNodeLink();
			    	in  = sock.getInputStream();
			    	out = sock.getOutputStream();

			    	System.out.println("Writing MAGIC");
			    	
			    	StreamUtils.writeLong(out, 944162751881113601L);
			    	out.flush();
			    	
			    	System.out.println("Looking for OK?");
		    	
			    	if( 1 != StreamUtils.readInt(in) )
			    		throw new Exception("Server does not allow connection diagnosis (too old?)"); 
			    	else
			    		System.out.println("Got OK?");
			    	
			    	//Start mode
			    	if( download )
			    		StreamUtils.writeInt(out, 95000);
			    	else
			    		StreamUtils.writeInt(out, 94000);
			    		
			    	//Write N and K
			    	StreamUtils.writeInt(out, K);
			    	StreamUtils.writeInt(out, N);
			    	out.flush();
			    	
			    	System.out.println("Wrote command");
			    	
			    	// The int product must match the long one. 1*1024*1,000,000 = 1,024,000,000
			    	// fits in an int. N = 3,000,000 would give 3,072,000,000, which wraps, and the
			    	// run is refused.
			    	long actual = ((long)K*1024L*(long)N);
			    	int tosend  = K*1024*N;
			    	
			    	if( actual != tosend ) {
			    		throw new Exception("Integer overflow: "+actual+" != "+tosend);
			    	}
			    	else {
			    		System.out.println("Will send "+tosend);			    		

				    	long T = System.currentTimeMillis();

			    		if( download ) {
			    			int len = K*1024*N;
			    			
			    			int tot = 0;
			    			byte[] buf = new byte[512];
			    			int n = 0;
			    			
			    			// Reads until at least len bytes have arrived. Counting by n handles
			    			// short reads.
			    			while( tot < len )
			    			{
			    				n = in.read(buf);
			    				
			    				if( n > 0 )
			    					tot += n;
			    				
			    				// A zero-length read or end of stream before len bytes is treated
			    				// as failure, not retried.
			    				if( n == 0)
			    					throw new Exception("ZERO data length?");
			    				
			    				if( n == -1)
			    					throw new Exception("Unexpected end of stream");
			    			}

			    			//Reply...
				    		StreamUtils.writeInt(out, 1);
				    		out.flush();
			    		}
			    		else {
					    	// Sends N blocks of K KiB each, flushing after each one, then waits
					    	// for the server's int 1.
					    	byte[] dat = new byte[1024*K];
					    	
					    	for(int i = 0; i < N; i++) {
					    		out.write(dat);
					    		out.flush();
					    	}
					    	
					    	out.flush();

					    	System.out.println("All written!");

					    	if( 1 != StreamUtils.readInt(in) )
					    		throw new Exception("Upload test failed?"); 
			    		}
			    		
			    		T = System.currentTimeMillis() - T;
			    		
			    		System.out.println("All done! "+T+"ms");
			    		
			    		synchronized(conc_LOCK) {
			    			concDone++;
			    		}
			    		
			    		// Written only after a completed transfer. The 2s pause keeps the link
			    		// open before stopImmediate.
			    		StreamUtils.writeInt(out, 93000);
			    		out.flush();

			    		//Thread to finish...
						Thread.sleep(2000);
						
			    		sock.stopImmediate("done");
			    	}
				}
	    	}
			catch(Exception x) { x.printStackTrace(); }
		}			
	}	
	
	/**
	 * Opens N links with the version-4 connector and writes 1234 where the magic long is expected.
	 */
	public static void testBadNlVersionConnects(String url, int N) throws Exception
	{
		URLParser parser = new URLParser(url);
		
		String host = parser.getHostname();
		int port    = parser.getPort(true);
		
		for(int i = 0; i < N; i++)
		{
			try
			{
				NodeLink NL = SHelpNodelinkConnector.getSpecificConnection(4, host, port, null);
		    	
		    	OutputStream out = NL.getOutputStream();
		    
		    	//wrong
		    	StreamUtils.writeLong(out, 1234);
		    	out.flush();
			}
			catch(Exception x) {}
			
			System.out.println("Finished FDHTTP Bad NL connection "+i);
			
			// Pauses 250ms after attempts 0, 10, 20 and so on, including the very first one.
			if( i % 10 == 0 )
				try {
					Thread.sleep(250);
				}
				catch(Exception x) {}
		}
	}
	
	/**
	 * Opens N sockets, plain or TLS depending on the URL's protocol. Each sends one fixed GET and
	 * is left open, never closed.
	 */
	public static void testHungSgSocketTimeouts(String url, int N) throws Exception
	{
		SSLContext ssc = SSLContext.getInstance("TLS");
		
	    // Null key and trust managers make JSSE fall back to its default ones.
	    ssc.init(null, null, new SecureRandom());
	    
	    SSLSocketFactory factory = ssc.getSocketFactory();
	    
		URLParser parser = new URLParser(url);
		
		System.out.println("TESTING: Creating 300 RA ping attempts that will hang during select and leave the socket open, check on server using PX_DEBUG_SOCKET_LEAKS or PX_DEBUG_SOCKET_ALL");
		
		for(int i = 0; i < N; i++)
		{
			Socket sock;
			
			if( parser.getProtocol(true).equals("https") ) {
				SSLSocket sslSock = (SSLSocket) factory.createSocket(parser.getHostname(), parser.getPort(true));
				SSLParameters params = sslSock.getSSLParameters();
				// With "HTTPS" endpoint identification, the handshake also checks the server's
				// hostname against its certificate.
				params.setEndpointIdentificationAlgorithm("HTTPS");
				sslSock.setSSLParameters(params);
				sock = sslSock;
			}
			else
			    sock = new Socket(parser.getHostname(), parser.getPort(true));
			
			OutputStream out = sock.getOutputStream();
			sock.getInputStream();
			
			out.write("GET /machine-1490075339743?ping=0B04034DCB70010800011753475F2D3530393939343134383939373936333032323500010132000103342E3407EE0206015AEF694CA800011A5353756974652D342D342D32303137303331352D313332303535000110386561343738396234333735386237310800 HTTP/1.1\n\n".getBytes());
			out.flush();
			
			// At 200ms per socket, N = 300 takes at least 60 seconds.
			Thread.sleep(200);
			
			//Leave sock hanging open on server
		}
	}
	
	private void testConcurrent(Machine machine) throws Exception
	{
		System.out.println("TESTING: Concurrent transactions against "+machine.getName()+" ("+machine.getPollingProtocolAsString()+")");
	}
	
	private void testConfigureFetches(Machine machine) throws Exception
	{
		System.out.println("TESTING: Secmsg fetch SG configure against "+machine.getName()+" ("+machine.getPollingProtocolAsString()+")");
		
		// Eight fetches, each after a random 0 to 2.5s wait. A null config is only logged.
		for(int i = 0; i < 8; i++) {
			Thread.sleep((long) (Math.random()*2500));			
			long T = SafeClock.currentTimeMillis();
			
			SimpleGatewayConfig config = client.getServiceConfigViaSecMsg(machine.getMachineID(), null);
			
			T = SafeClock.currentTimeMillis() - T;
			
			if( config == null ) 
				System.out.println("***WARNING*** problem fetching configuration file");
			else
				System.out.println( T+"ms" );
		}
	}
	
	private void testLossyTransactionsPerSecond(Machine machine) throws Exception
	{
		System.out.println("TESTING: Secmsg transactions per second against "+machine.getName()+" ("+machine.getPollingProtocolAsString()+")");
		
		TechClientFS fs = new TechClientFS(client, "SG_Server");
		
		// Three 1-second windows. Only the second (i == 1) goes into info, so the first acts as
		// warm-up.
		for(int i =0; i < 3; i++) {
			long N      = 0;
			long T      = SafeClock.currentTimeMillis() + 1000;
			long longest = 0;

			// The call that crosses the deadline still counts, so N can include one call finishing
			// late.
			while( SafeClock.currentTimeMillis() < T ) {
				long cur = SafeClock.currentTimeMillis();
				fs.getRemoteTime();
				cur = SafeClock.currentTimeMillis() - cur;
				if( cur > longest )
					longest = cur;
				N++;
			}
			
			System.out.println(N+" server FS transactions per second");

			//ignore first measurement
			if(i == 1)
				info.append("("+machine.getPollingProtocolAsString()+" / "+machine.getName()+") "+N+" server FS transact/s (max "+longest+"ms)\n");
		}		
		
		//test an advertised service
		fs = new TechClientFS(client, machine.getMachineID());
		
		for(int i =0; i < 3; i++) {
			long N      = 0;
			long T      = SafeClock.currentTimeMillis() + 1000;
			long longest = 0;

			while( SafeClock.currentTimeMillis() < T ) {
				long cur = SafeClock.currentTimeMillis();
				fs.getRemoteTime();
				cur = SafeClock.currentTimeMillis() - cur;
				if( cur > longest )
					longest = cur;
				N++;
			}
			
			System.out.println(N+" SG FS transactions per second");

			//ignore first measurement
			if(i == 1)
				info.append("("+machine.getPollingProtocolAsString()+" / "+machine.getName()+") "+N+" RA FS transact/s (max "+longest+"ms)\n");
		}		
		
		System.out.println("Remote time: "+fs.getRemoteTime());		
	}

	public static void main(String[] args) throws Exception
	{
		// 30s connect and read timeouts and up to 1000 keep-alive connections for the JDK's HTTP
		// client.
		System.setProperty("sun.net.client.defaultConnectTimeout", "30000");
		System.setProperty("sun.net.client.defaultReadTimeout",    "30000");
		
		System.setProperty("http.maxConnections", "1000");
		
		JWLaunchProperties.setUpTestProperties();
		
		Properties props = new Properties();
		// Path is resolved against the working directory. A missing shPort makes parseInt throw
		// NumberFormatException.
		props.load(new FileInputStream("../Credentials/LocalShServerCredentials.properties"));
		
		int     port     = Integer.parseInt(props.getProperty("shPort"));
		String  password = props.getProperty("shPassword");
		
		new FrameworkBattery("localhost", port, password);
	}

	@Override
	public long requestAppAuthenticationSetup(String totpKey, String totpUsername, String hostname, int length) {
		return 0;
	}

	@Override
	public void closeAppAuthenticationSetup() {}

	@Override
	public void	configChangedOnServer(long serverConfigInstanceID) {}

	@Override
	public void waitingForRemoteUserToAccept() {}

	@Override
	public void sgUpdatingDuringConnect() {}

	@Override
	public void customerListChanged() {}

	@Override
	public void customerLiveListChanged() {}

	@Override
	public void demoListChanged() {}

	@Override
	public void setWarningMessage(String message) {}

	@Override
	public void updateSessionCounts(boolean isJoinedSessionCounts, boolean isEvaluation, boolean isPlan2, int totalSessions, int maxSHSessions,
			int maxSGSessions, int alertedMachines, int alertLimit, int regMachines, int machineLimit) {}

	/**
	 * Returns null; no two-tier code is supplied.
	 */
	@Override
	public TechClientListener.TwoTierResponse requestTwoTierCode(boolean incorrect, String accountName, boolean showRememberClientCheckbox)
			throws TwoTierCodeEntryGlassDialog.SwitchUserException {
		return null;
	}

	@Override
	public TechClientListener.TwoTierResponse
		processAuthenticationChallenge(boolean incorrect, String externalAuthenticationReply)
			throws TwoTierCodeEntryGlassDialog.SwitchUserException
	{
		return null;
	}

	@Override
	public void machineAdded(Machine machine) {}

	@Override
	public void machineRemoved(Machine machine) {}

	@Override
	public void machinesAdded(Machine[] machine) {}

	@Override
	public void machinesRemoved(Machine[] machine) {}

	@Override
	public void machineOnline(Machine machine) {}

	@Override
	public void machineOffline(Machine machine) {}

	@Override
	public void machineDataChanged(Machine machine) {}

	@Override
	public void machineFilterableInfoChanged(Machine machine) {}

	@Override
	public void sessionAdded(AccessSession session) {}

	@Override
	public void sessionRemoved(AccessSession session) {}

	@Override
	public void licenseChanged() {}

	@Override
	public void peersChanged() {}

	@Override
	public void alertAdded(ResourceContainer alert) {}

	@Override
	public void alertRemoved(ResourceContainer alert) {}

	@Override
	public void alertChanged(ResourceContainer alert) {}

	@Override
	public void newNotificationReceived(Notification newNotification) {}
	
	@Override
	public void updateAuthenticationStatusMessage(String statusMessage) {}
}
