/*
 * Technician-side client that adds request/reply calls made through doTransact on top of the base
 * client. It lists machine groups, builds encrypted machine streams either peer to peer or through
 * a patched server connection, and fetches shared properties when the client is created.
 * startClient fills a TechHelpUIArguments from the stored credentials and any detected proxy. It
 * then either hands the launch to the running help UI on a new thread, or asks the server to
 * prepare the machine and starts the session UI in-process or as a headless virtual app. In that
 * last path it records an IPC handler in a static list shared by every instance in the process.
 * Join notifications are matched against sessionJoinMap by join UUID, and each match starts a
 * client for the customer.
 */
package com.syrorio.shelp.proxy.techclient;

import bcutil.BCUtil;
import bcutil.BCUtilInputStream;
import bcutil.BCUtilOutputStream;

import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.utils.ProxyUtil;
import com.syrorio.sgateway.SGHttpsUtil;
import com.syrorio.shelp.common.ProxyConnectSettings;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.common.properties.AbstractProperties;
import com.syrorio.shelp.common.properties.DesiredWindowBounds;
import com.syrorio.shelp.common.properties.ServerProperties;
import com.syrorio.shelp.common.properties.SessionProperties;
import com.syrorio.shelp.common.properties.TechProperties;
import com.syrorio.shelp.common.properties.WindowBoundsUtil;
import com.syrorio.shelp.proxy.techclient.messages.CacheConnectionToMachineRequest;
import com.syrorio.shelp.proxy.techclient.messages.CacheConnectionToMachineResponse;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.tech.TechHelpUIArguments;
import com.syrorio.shelp.tech.TechInstance;
import com.syrorio.shelp.util.GenericSync;
import com.syrorio.shelp.util.MachineStream;
import com.syrorio.shelp.util.P2PSock;
import com.syrorio.shelp.util.SHMemoryPolicy;
import com.syrorio.shelp.util.SHelpNodelinkPatcher;
import com.syrorio.tests.Acculog;
import com.syrorio.tests.TestConfig;
import com.syrorio.tests.TestUtils;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import valriza.message.Message;
import valriza.progtools.tuples.Pair;

import dortanix.jwutils.JWSockIPC;
import dortanix.jwutils.JWSystem;
import dortanix.jwutils.test.JWTesting;
import dortanix.updater.JWLaunchProperties;

import utils.progtools.clock.TimingClock;
import utils.progtools.collections.MaxAgeMap;
import utils.multiplex.FastMxInputStream;
import utils.multiplex.FastMxOutputStream;
import utils.stream.StreamUtils;
import utils.switches.LocalSwitches;
import utils.switches.Switches;

/**
 * fetchProperties registers this instance as the remote store of the shared property singletons,
 * which is why it implements PropertiesSaver.
 */
public class TechClient extends TechClientBase implements AbstractProperties.PropertiesSaver{
	
	
	/**
	 * Passes every argument through to TechClientBase unchanged and sets no state of its own.
	 */
	public TechClient(String langfilename, ResourceBundle lang, String host, int port, TechCredentials credentials, boolean inSession, TechClientListener listener, NodeLinkStatusListener status, int [] messageIDsToPrefetch, boolean acceptAnyPkhash, boolean acceptAnyVersion) throws Exception{
		super(langfilename, lang, host, port, credentials, inSession, listener, status, messageIDsToPrefetch, acceptAnyPkhash, acceptAnyVersion);
	}
	
	private final HashMap<String, Object> screensMap=new HashMap<String, Object>();
	private final ArrayList<Message> allSubscribeMessages=new ArrayList<Message>();
	private Message lastExpensiveSubscribeMessage=null;
	private Message subscribeMessage=new Message(13200);
	private final Object SUBSCRIBE_LOCK=new Object();
	private boolean ignoreSubscribes=false;
	
	private boolean isTechUIClient = false;
	
	@Override
	public boolean isRemoteBackingStoreLocked(){
		// Reports the isTechUIClient flag, which starts out false.
		return isTechUIClient;
	}
	
	
	/**
	 * Returns the reply to message type 13010 as it arrives, without unpacking it.
	 */
	public Message getProxyEntireMachineGroupList() throws Exception{
		Message m=new Message(13010);
		m=doTransact(m);
		return m;
	}
	
	/**
	 * Sends the same request as getProxyEntireMachineGroupList and reads each element of the reply
	 * as a string array, one row per element. Rows may differ in length, and an empty reply gives
	 * a zero-length result.
	 */
	public String [][] getEntireMachineGroupList() throws Exception{
		Message m=new Message(13010);
		m=doTransact(m);
		int length=m.length();
		String [][] result=new String[length][];
		for(int i=0;i<length;i++){
			result[i]=m.getNextStringArray();
		}
		return result;
	}
	
	// Pending session joins, keyed by join UUID, kept for at most one day
	private final MaxAgeMap<String, Pair<AbstractSession, Consumer<AbstractSession>>> sessionJoinMap = new MaxAgeMap<>(24 * 60 * 60 * 1000L);
	

	@Override
	protected boolean notifyExtension(Message m) throws Exception{
		// The base class sees each notification first, and the join case below is checked only
		// when the base class declines it.
		if(!super.notifyExtension(m)){
			int type=m.getType();
			switch(type){
				case 10033013:{
					// The customer ID is read before the join UUID, so the two fields must arrive
					// in this order.
					String customerID = m.getNextString();
					String joinUUID = m.getNextString();
					// remove makes each join UUID act at most once. An unknown or expired UUID
					// finds nothing, but the message still counts as handled because true is
					// returned below.
					Pair<AbstractSession, Consumer<AbstractSession>> result = sessionJoinMap.remove(joinUUID);
					if(result != null){
						AbstractSession session = result.first;
						Consumer<AbstractSession> joinHandler = result.last;
						if(session != null && joinHandler != null){
							// Opens a customer session with retry on, session mode 0, no access
							// request and no port forward, before the stored join handler gets the
							// session.
							this.startClient(customerID, false, true, 0, null, false, WindowBoundsUtil.getDesiredTechHelpUIWindowBounds(), null, null);
							joinHandler.accept(session);
						}
					}
					return true;
				}
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Any failure in the transaction or in parsing the reply propagates. startClient catches it
	 * and continues the launch without pre-connected IDs.
	 */
	private CacheConnectionToMachineResponse prepareMachineForConnect(String machineID, boolean retry, AccessRequestSettings requestSettings, String requestedWindowsSessionID, int initialSessionMode) throws Exception{
		System.out.println("[TechClient] Requesting prepare connection to "+machineID);
		CacheConnectionToMachineRequest request = new CacheConnectionToMachineRequest(machineID, retry, requestSettings, requestedWindowsSessionID, initialSessionMode);
		Message ret = doTransact(request.toMessage());
		System.out.println("[TechClient] Requested prepare connection to machine "+machineID);
		return CacheConnectionToMachineResponse.fromMessage(ret);
	}
	
	private int cachedRemoteMachinesLimit=-1;
	private int cachedAttendeeLimit=-1;

	private static final Object sessionWindows_LOCK=new Object();
	/**
	 * Static, so every TechClient in the process shares one list of session windows. All access to
	 * it goes through sessionWindows_LOCK.
	 */
	private static final ArrayList<TechClientIPCHandler> sessionWindows=new ArrayList<TechClientIPCHandler>();
	
	/**
	 * Returns a snapshot of the connected handlers and drops disconnected ones from the shared
	 * list along the way. The i-- keeps the index right after a removal: with [A connected, B
	 * gone, C connected], B is removed at i=1, i goes back to 0 and then up to 1, so C, now at
	 * index 1, is still checked.
	 */
	private static ArrayList<TechClientIPCHandler> getSessionWindows(){
		synchronized(sessionWindows_LOCK){
			ArrayList<TechClientIPCHandler> list=new ArrayList<TechClientIPCHandler>();
			for(int i=0;i<sessionWindows.size();i++){
				TechClientIPCHandler handler=sessionWindows.get(i);
				if(handler.isConnected()){
					list.add(handler);
				}else{
					sessionWindows.remove(i--);
				}
			}
			return list;
		}
	}
	
	/**
	 * Replaces the session token held in the credentials object.
	 */
	public void overwriteSessionID(byte [] newID){
		credentials.setSessionToken(newID);
	}
	
	private long machineResponseListenerID=BCUtil.getSecureRandom().nextLong();
	
	/**
	 * Makes a direct connection to the machine. A fresh salt and secret are each built from four
	 * concatenated IDs. The client listens on the first free port in the scan range and sends the
	 * machine ID, its own host list, the port, the salt and the secret in one request. The reply
	 * gives the remote hosts and port, and the connection to them must succeed within maxMs.
	 */
	public RAClient getDirectRAClient(final String machineID, long maxMs) throws Exception{
		String salt=BCUtil.getNextAbsID()+""+BCUtil.getNextAbsID()+""+BCUtil.getNextAbsID()+""+BCUtil.getNextAbsID();
		String secret=BCUtil.getNextAbsID()+""+BCUtil.getNextAbsID()+""+BCUtil.getNextAbsID()+""+BCUtil.getNextAbsID();
		P2PSock p2p=new P2PSock();
		int PORT=P2PSock.PORT_TC_P2P;
		try{
			// If listening fails, PORT keeps the default PORT_TC_P2P value, and that value is
			// still sent in the request below.
			PORT=p2p.listenOn(PORT, PORT+P2PSock.SCAN_LIMIT);
			System.out.println("[P2PSock] Listening on "+PORT);
		}catch(Exception e){
			
		}
		Message m=new Message(194000);
		m.append(machineID);
		m.append(P2PSock.getMyHostsList());
		m.append(PORT);
		m.append(salt);
		m.append(secret);
		m=doTransact(m);
		// The reply carries a nested message of remote hosts, followed by the remote port, read in
		// that order.
		Message hosts=m.getNextMessage();
		int remotePort=m.getNextInt();

		System.out.println("[P2PSock] Accepting connections to "+PORT+", connecting to "+remotePort);
		long T=TimingClock.currentTimeMillis();
		p2p.connect(hosts, remotePort, maxMs);
		T=TimingClock.currentTimeMillis()-T;
		System.out.println("[TechClient] Took "+T+"ms to get direct connection to "+machineID+": "+p2p);
		BCUtil bcu=new BCUtil();
		// The cipher state comes from the same salt and secret that were sent in the request
		// above.
		bcu.initFromSecret(salt, secret, 1);
		// With this switch on, the transport depends on whether the peer is local. With it off,
		// the code falls through to a single secure NL below.
		if(Switches.SHFTP_noEncryptionOnLocalTransfers){
			System.out.println("[P2PSock] Switching to parallel encrypted NL for direct MachineStream");
			boolean local=p2p.isLocal();
			System.out.println("[P2PSock] Local: "+local);
			OutputStream out=p2p.getRawSocket().getOutputStream();
			// The locality flag goes out on the raw socket and is flushed before any transport
			// switch, so it comes ahead of any multiplexed or encrypted data.
			StreamUtils.writeBoolean(out, local);
			out.flush();
			// A local peer gets a multiplexed socket with no encryption layer, and the client is
			// marked with setSecure(false).
			if(local){
				System.out.println("[P2PSock] Type: Multiplexed Socket");
				//We don't need an encrypted ML here.
				p2p.multiplexSock();
				
				MachineStream ms=new MachineStream(p2p.getRawSocket(), p2p.getSecureXin(), p2p.getSecureXout());
				RAClient client=new RAClient(ms);
				client.setSecure(false);
				return client;
			}
			System.out.println("[P2PSock] Type: Parallel Secure NL");
			
			// If we are parallel and encrypted, we might as well remove CPU bounding halfway through.
			BCUtil.removeCpuBounding();
			
			// Non-local peers get a parallel encrypted NL keyed from bcu.
			p2p.switchToSecureParallelNL(bcu);
			
			MachineStream ms=new MachineStream(p2p.getRawNL(), p2p.getSecureXin(), p2p.getSecureXout());
			
			return new RAClient(ms);
		}
		
		
		// Default transport: one secure NL keyed from bcu and named for logging.
		p2p.switchToSecureNL(bcu);
		p2p.getRawNL().setFriendlyName("Direct MachineStream");
		
		MachineStream ms=new MachineStream(p2p.getRawNL(), p2p.getSecureXin(), p2p.getSecureXout());
		
		return new RAClient(ms);
	}
	
	
	/**
	 * Builds a machine stream relayed by the server. The request sends the machine ID, a random
	 * patch ID, the salt and the secret. A second connection to the same host and port is then
	 * patched using that patch ID, and MachineSync asks the server to sync the machine's side.
	 */
	public RAClient getRAClient(String machineID) throws Exception{
		String salt=BCUtil.getNextAbsID()+""+BCUtil.getNextAbsID()+""+BCUtil.getNextAbsID()+""+BCUtil.getNextAbsID();
		String secret=BCUtil.getNextAbsID()+""+BCUtil.getNextAbsID()+""+BCUtil.getNextAbsID()+""+BCUtil.getNextAbsID();
		Message m=new Message(194001);
		m.append(machineID);
		
		// The cast keeps the low 32 bits of the ID. The same int goes into the request and into
		// finishPatch, so the two always match.
		int patchID=(int)BCUtil.getNextAbsID();
		m.append(patchID);
		
		m.append(salt);
		m.append(secret);
		
		doTransact(m);

		System.out.println("[MachineStream] Getting connection");
		SHelpNodelinkPatcher patcher=SHelpNodelinkPatcher.establishConnection(host, port);
		System.out.println("[MachineStream] Patching");
		NodeLink direct=patcher.finishPatch(true, patchID, null, new MachineSync(patchID, machineID), new Node(), true);
		direct.setFriendlyName("PatchedMachineStream");
		System.out.println("[MachineStream] Got patched connection, creating MachineStream");
		BCUtil bcu=new BCUtil();
		bcu.initFromSecret(salt, secret, 1);
		
		// Encryption wraps the patched NL streams first and multiplexing wraps the encrypted
		// streams, so every multiplexed frame travels encrypted.
		BCUtilOutputStream bcout = new BCUtilOutputStream(direct.getOutputStream(), bcu);
		BCUtilInputStream bcin = new BCUtilInputStream(direct.getInputStream(), bcu);
		FastMxInputStream xin=new FastMxInputStream(bcin, "TechClientMachineStream");
		FastMxOutputStream xout=new FastMxOutputStream(bcout);
		direct.setFriendlyName("Patched MachineStream");
		MachineStream ms=new MachineStream(direct, xin, xout);
		return new RAClient(ms);
	}
	
	/**
	 * Called by the patcher while it finishes the patch. It sends the machine ID and patch ID to
	 * the server. Exceptions are caught here, so a failed sync is only absent from the log and
	 * never reaches finishPatch.
	 */
	private final class MachineSync implements GenericSync{
		final int patchID;
		final String machineID;
		MachineSync(int patchID, String machineID){
			this.patchID=patchID;
			this.machineID=machineID;
		}
		@Override
		public void syncWithRemoteNow() {
			try{
				Message m=new Message(194002);
				m.append(machineID);
				m.append(patchID);
				System.out.println("[MachineStream] Attempting remote sync for "+patchID+" to "+machineID);
				doTransact(m);
				System.out.println("[MachineStream] Sync done for "+patchID+" to "+machineID);
			}catch(Exception e){
				
			}
		}
	}
	
	/**
	 * Callbacks for a headless session. In this class only setSessionID is called, from
	 * startClient after the machine is prepared.
	 */
	public interface HeadlessMessageListener{
		public void setSessionID(String sessionID);
		public void newMessage(String message);
		public void sessionClosed();
		public void sessionConnected();
		public void setLocalPort(int port);
		public void registerIPCHandler(TechClientIPCHandler ipc);
		public String getMachinePassword();
	}
	
	/**
	 * startClient uses the hostname and port only when the hostname is non-null and the port is
	 * positive. messageListener receives the session ID once the machine is prepared.
	 */
	public static class PortForwardRequest{
		String portForwardHostname;
		int portForwardPort;
		
		HeadlessMessageListener messageListener;
	}
	
	final Object crossTransfers_LOCK = new Object();
	/**
	 * Uses doSend, so unlike the doTransact calls it does not wait for a reply.
	 */
	public void sendCrossTransferProgress(long transferID, long progress) throws Exception{
		Message m = new Message(196001);
		m.append(transferID);
		m.append(progress);
		doSend(m);
	}
	

	@Override
	protected void createExtension(boolean inSession){
		// Base setup runs first. A Throwable from fetchProperties is only printed, so creation
		// finishes even without remote properties.
		super.createExtension(inSession);
		try{
			System.out.println("[TechClient] Fetching technician properties and settings.");
			fetchProperties(inSession);
		}catch(Throwable t){t.printStackTrace();}
	}
	
	/**
	 * The reply holds three byte arrays at indexes 0, 1 and 2: tech UI, session and server
	 * properties. An empty reply changes nothing and registers no remote store. A null or
	 * zero-length entry leaves that singleton as it was.
	 */
	private void fetchProperties(boolean inSession) throws Exception {
		Message m=new Message(16000);
		m=doTransact(m);
		if(m.length()>0){
			byte [] techui=(byte[])m.get(0);
			byte [] session=(byte[])m.get(1);
			byte [] server=(byte[])m.get(2);
			
			// In a session, server properties are applied as well, and only SessionProperties gets
			// this client as its remote store. Outside a session, server properties are ignored
			// and both TechProperties and SessionProperties use this client.
			if(inSession){
				if(session!=null && session.length>0){
					SessionProperties.INSTANCE.reinitFrom(session);
				}
				if(techui!=null && techui.length>0){
					TechProperties.INSTANCE.reinitFrom(techui);
				}
				if(server!=null && server.length>0){
					ServerProperties.INSTANCE.reinitFrom(server);
				}
				
				SessionProperties.INSTANCE.setRemoteStore(this);
			}else{
				if(session!=null && session.length>0){
					SessionProperties.INSTANCE.reinitFrom(session);
				}
				if(techui!=null && techui.length>0){
					TechProperties.INSTANCE.reinitFrom(techui);
				}
				
				TechProperties.INSTANCE.setRemoteStore(this);
				SessionProperties.INSTANCE.setRemoteStore(this);
			}
		}
	}
	
	
	public void startClient(String id, boolean isMachine, boolean retry, int initialSessionMode, AccessRequestSettings requestSettings, boolean viewOnly, DesiredWindowBounds windowBounds, String requestedWindowsSessionID, PortForwardRequest portForwardRequest) throws Exception{
		// Same launch with no custom properties.
		startClient(id, isMachine, retry, initialSessionMode, requestSettings, viewOnly, windowBounds, requestedWindowsSessionID, portForwardRequest, null);
	}
    
	public void startClient(String id, boolean isMachine, boolean retry, int initialSessionMode, AccessRequestSettings requestSettings, boolean viewOnly, DesiredWindowBounds windowBounds, String requestedWindowsSessionID, PortForwardRequest portForwardRequest, Properties customProps) throws Exception{
		System.out.println("[TechClient] Starting technician client");
		String [] proxyInfo = null;
		
    	try {
    		// If detectProxy returns null, reading proxyInfo[0] throws NullPointerException, which
    		// is reported as no proxy. proxyInfo then stays null and no proxy settings reach the
    		// session arguments.
    		proxyInfo=ProxyUtil.detectProxy(new URL(SGHttpsUtil.getRequiredHttpProtocol()+"://"+host+":"+port+"/"));
			System.out.println("[TechClient] Proxy Host: "+proxyInfo[0]);
			System.out.println("[TechClient] Proxy Port: "+proxyInfo[1]); 
    	}catch(NullPointerException t) {
    		System.out.println("[TechClient] No proxy detected");
    	}catch(Throwable t) {
    		System.out.println("[TechClient] Failed to detect proxy: "+t);
    		t.printStackTrace();
    	}
    	
        // The language file is looked up in the folder shared by all app versions, with ".txt"
        // appended: a langfilename of "en" gives "en.txt".
        File langfile=new File(JWSystem.getAllAppVersionsSharedFolder(), langfilename+".txt");
        // Tabbed sessions are on unless the technician property turns them off.
        boolean launchTabbedSessions = TechProperties.INSTANCE.getBooleanProp(TechProperties.PROP_TABBED_SESSIONS, true);
        // Session mode 5 launches a headless session
        boolean headless = initialSessionMode == 5;
        System.out.println("[TechClient] Launching tabbed: "+launchTabbedSessions);
        
        TechHelpUIArguments args=new TechHelpUIArguments();
        args.setLanguage(langfile.getPath());
        args.setIsMachine(isMachine);
        args.setHost(host);
        args.setPort(port);
        args.setUsername(techUser.getUsername());
        args.setPassword(credentials.getPassword());
        args.setConnectCustomerOrMachineByID(id);
        args.setTechName(techUser.getDisplayName());
        args.setSHRetry(retry);
        args.setInitialSessionType(initialSessionMode);
        // Null request settings mean no access request. Timeout and message are then left at their
        // defaults.
        if(requestSettings == null) {
        	args.setRequestAccess(false);
        }else {
        	args.setRequestAccess(requestSettings.requestAccess);
        	args.setRequestTimeout(requestSettings.requestTimeout);
        	args.setRequestAccessMessage(requestSettings.requestMessage);
        }
        args.setViewOnly(viewOnly);
        
        args.setSessionToken(getSessionID());
        
        args.setWindowBounds(windowBounds);
        args.setUseTabbedSessions(launchTabbedSessions);
        args.setRequestedWindowsSessionID(requestedWindowsSessionID);
        // Port forwarding is requested only with a hostname and a positive port. For example, a
        // port of 0 skips it.
        if(portForwardRequest != null && portForwardRequest.portForwardHostname != null && portForwardRequest.portForwardPort > 0){
            System.out.println("[TechClient] Requesting port forwarding ("+portForwardRequest.portForwardHostname+":"+portForwardRequest.portForwardPort);
            args.setPortForwardSettings(portForwardRequest.portForwardHostname, portForwardRequest.portForwardPort);
        }
        System.out.println("[TechClient] Saving window bounds as "+windowBounds);
        
        if(proxyInfo!=null){
        	args.setProxyHost(proxyInfo[0]);
        	args.setProxyPort(proxyInfo[1]);
        }
        
		
		// Hands the launch to the running help UI when the session is not headless, tabs are
		// enabled and at least one connected session window remains. getSessionWindows also prunes
		// dead handlers here. The merged properties are bound to a new thread group before the
		// launch thread starts in it. No IPC handler is recorded in this branch.
		if(!headless && launchTabbedSessions && getSessionWindows().size() > 0){
			Properties populatedProperties=args.getPopulatedProperties();
    		SHMemoryPolicy.applyTechnicianSessionPolicy(populatedProperties);
        	final ThreadGroup sessionTG = new ThreadGroup("Session "+id+" "+new Date());
        	Properties mergedProperties = JWSystem.buildInheritedLaunchProperties(populatedProperties, "SessionUI");
			System.out.println("[TechClient] Our properties n="+JWLaunchProperties.getAsProperties().size());
			System.out.println("[TechClient] Custom properties n="+populatedProperties.size());
			System.out.println("[TechClient] Merged properties n="+mergedProperties.size());
			JWLaunchProperties.setPropertyMapFor(sessionTG, mergedProperties);
			if(LocalSwitches.DEV_acculogSessionLaunch){
	            Acculog.log("[Tech UI] Launching tabbed tech session process now");
	        }
			final TechHelpUIArguments fargs=args;
			new Thread(sessionTG, "SessionLaunchThread"){
				@Override
				public void run(){
					try{
				    	ProxyConnectSettings proxyConnectSettings=ProxyConnectSettings.getProxyConnectSettingsForTechHelpUI(fargs);
						TechInstance.HELPUI_INSTANCE.launchAdditionalSession(proxyConnectSettings, headless);
					}catch(Exception x){
						x.printStackTrace();
					}
				}
			}.start();
		}else if(!headless && launchTabbedSessions && getSessionWindows().size() > 0){
        	TechClientIPCHandler window=getSessionWindows().get(0);
    			window.launchSession(args);
        }else{
			// Machine connections are prepared by the server first. If that fails, the failure is
			// only logged and the session launches without pre-connected IDs.
			if(isMachine){
				if(LocalSwitches.DEV_acculogSessionLaunch){
		            Acculog.log("[Tech UI] Asking server to prepare machine for connection");
		        }
				System.out.println("[TechClient] Preparing machine for connection");
				try{
					CacheConnectionToMachineResponse response = prepareMachineForConnect(id, retry, requestSettings, requestedWindowsSessionID, initialSessionMode);
					args.setPreConnectedConnectionID(response.connectionID);
					args.setPreConnectedSessionID(response.sessionID);
					
					if(portForwardRequest != null && portForwardRequest.messageListener != null){
						portForwardRequest.messageListener.setSessionID(response.sessionID);
					}
				}catch(Throwable t){
					System.out.println("[TechClient] Warning: preparing machine for connection failed. ("+t.getClass().getName()+": "+t.getMessage()+"");
				}
			}
			Properties populatedProperties=args.getPopulatedProperties(); 
			
			
			// Under automated testing, the report port is copied into the session properties. A
			// random exit timebomb between 15000 and 90000 can be added through a test setting.
			if(JWTesting.amTesting()) {
				populatedProperties.setProperty("JWAutomation.ReportPort", JWLaunchProperties.getProperty("JWAutomation.ReportPort"));
				if(TestConfig.getBoolean("TEST_TECHUI_LAUNCH_ONE_ACCESS_SESSION_QUIT")) {
					System.out.println("[Testing] Setting up session to quit randomly");
					populatedProperties.setProperty("exit_timebomb", ""+TestUtils.getFrontWeightedRandom(15000, 90000));
				}
			}
			// The memory policy is applied before the custom properties are copied, so any key in
			// customProps overrides what the policy set.
			SHMemoryPolicy.applyTechnicianSessionPolicy(populatedProperties);
			
			try{
				// Each custom entry overwrites the populated value with the same key. A non-String
				// key throws ClassCastException, which is printed, and only the entries copied
				// before it are kept.
				if(customProps != null){
					Object [] keys = customProps.keySet().toArray();
					for(Object object : keys){
						String key = (String)object;
						String value = customProps.getProperty(key);
						populatedProperties.setProperty(key, value);
					}
				}
			}catch(Exception x){
				x.printStackTrace();
			}
			
			// IPC settings go into the properties before either launch path reads them and before
			// the handler below is built from them.
			JWSockIPC.setupForIPC(populatedProperties, true);
			
			if(headless){
				// A headless session runs as a separate virtual app instead of inside this
				// process.
				JWSystem.forkVirtualApp("HeadlessSessionUI", populatedProperties, null);
			}else{
				//Launch the session within the context of THIS process, to use the same JWVM
				
				if(LocalSwitches.DEV_acculogSessionLaunch){
		            Acculog.log("[Tech UI] Launching tech session process now");
		        }
				System.out.println("[TechClient] Launching session inside TechUI process");
				// Each session gets its own thread group, named with its ID and the launch time.
				final ThreadGroup sessionTG = new ThreadGroup("Session "+id+" "+new Date());
				final Properties mergedProperties = JWSystem.buildInheritedLaunchProperties(populatedProperties, "SessionUI");
				Properties localProperties = JWLaunchProperties.getAsProperties();
				System.out.println("[TechClient] Our properties n="+(localProperties == null ? "null" : localProperties.size()));
				System.out.println("[TechClient] Custom properties n="+populatedProperties.size());
				System.out.println("[TechClient] Merged properties n="+mergedProperties.size());
				// Without a DortaNix setup, test properties are set up first so there is a base
				// map to bind for the thread group.
				if(!JWLaunchProperties.isDortaNixSetup()) {
					JWLaunchProperties.setUpTestProperties();
				}
				// The property map is bound to the thread group before the thread starts, so the
				// session UI running in that group sees the merged properties.
				JWLaunchProperties.setPropertyMapFor(sessionTG, mergedProperties);
				
				Thread thread = new Thread(sessionTG, "SessionLaunch "+new Date()){
					@Override
					public void run() {
						try{
								TechInstance.HELPUI_INSTANCE.launchSessionUI();
						}catch(Exception x){
							x.printStackTrace();
						}
					}
				};
				thread.start();
			}
			// Both the headless and the in-process paths record a handler under the lock. Later
			// tabbed launches find it through getSessionWindows for as long as it stays connected.
			TechClientIPCHandler handler = new TechClientIPCHandler(this, populatedProperties, portForwardRequest, launchTabbedSessions);
			
			synchronized(sessionWindows_LOCK){
				sessionWindows.add(handler);
			}
    	}
	}
	
}
