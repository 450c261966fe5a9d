package com.syrorio.shelp.proxy;

import bcutil.BCUtil;
import com.syrorio.BuildDateUtil;
import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.NodeLinkStatusAdapter;
import com.syrorio.sdemo.DemoQueryHandler;
import com.syrorio.shelp.common.Invitation;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.SecureMessengerTransportProvider;
import com.syrorio.shelp.proxy.common.ProxyServerAPI;
import com.syrorio.shelp.proxy.config.MergedTechGroup;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.proxy.types.AlertAllocationListener;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.util.BCUtilMessenger;
import com.syrorio.shelp.util.TrialLogger;
import com.syrorio.shelp.util.security.SecurityUtil;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.blowfish.Blowfish;
import com.syrorio.utils.entropy.EntropyGatherer;
import com.syrorio.utils.entropy.TimedEntropyWrap;
import com.syrorio.utils.multiplex.MultiplexerInputStream;
import com.syrorio.utils.multiplex.MultiplexerOutputStream;
import com.syrorio.utils.random.GenericRandom;
import com.syrorio.utils.random.ISAAC;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import utils.message.BasicMTTransactionServer;
import utils.message.MTTransactionServer;
import utils.message.Message;
import utils.message.TransactionListener;
import utils.message.TransactionServerListener;
import utils.progtools.statemonitor.CollectionsIntrospector;
import utils.radius.ChallengeHandler;
import utils.site.transact.TrialUtil;
import utils.switches.Switches;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UnrecognisedPacketHandler;

public class ProxyServer implements MachineChangeListener, NodeLinkFactoryHandler, PC, AccessManager, UDPListener, UnrecognisedPacketHandler, LossyMessageHandler, SecureMessengerListener, SecureMessengerTransportProvider, AlertAllocationListener, NotificationRegistry.NotificationImplementor, ProxyServerAPI {
	
	public static final CollectionsIntrospector STATEMONITOR = new CollectionsIntrospector();
	
    private final CustomerRegistry customerRegistry = new CustomerRegistry();
	
	//the below two objects represent connected tech clients
	
    private final Object tech_LOCK = new Object();
	private final ArrayList<OutputStream> techs = new ArrayList<>(); // these are the techDIRECTNotifOuts, not the listeners.
    private final HashMap<OutputStream, TechTransactionListener> techTransListeners = new HashMap<>();
	
	private final DemoQueryHandler dhandler = new DemoQueryHandler();
    private final ProxyServerAuthentication authenticationHandler = new ProxyServerAuthentication();
    private final SessionHistoryRepository historyRepository;
	
	// key pair for this server
	private AsymmetricCipherKeyPair rsakeys;
	
	private int LICENSE_MODE = 0;

    /**
     * The result alternates a feature name with its raw trial marker. A missing directory gives an
     * empty message. On error, the pairs gathered so far are still returned.
     */
    private Message getTrialMarkersMessage() {
		Message trialMarkers = new Message();
        try {
            TrialUtil tu = new TrialUtil(new File("configuration"));

            File markers = tu.getTrialsDir();
            File[] list = markers.listFiles();
            if (list != null) {
                for (File marker : list) {
                    String feature = TrialUtil.getFeatureFromTrialMarker(marker);
                    if (feature != null) {
						trialMarkers.append(feature);
						trialMarkers.append(tu.getRawLocalTrialMarker(feature));
                    }
                }
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
		return trialMarkers;
    }
	
	private final EntropyGatherer ent = new TimedEntropyWrap();
	private final GenericRandom rnd_sun = new ISAAC();
	
	
	private void techConnected(NodeLink sock) throws IOException, BCUtil.ServerAuthenticityException {
		if (CentralDebugging.TECH_CLIENT_HANDLING) System.out.println("[TC Handling] Setting up security");
		BCUtil bcu = echoAndHandshake(sock, BuildDateUtil.getTechMagicBuildDate());
		if (CentralDebugging.TECH_CLIENT_HANDLING) System.out.println("[TC Handling] Security ready");
		
		
		
		if (CentralDebugging.TECH_CLIENT_HANDLING) System.out.println("[TC Handling] Reading login");
		Message muser = BCUtilMessenger.readMsg(bcu, sock.getInputStream());
		if (CentralDebugging.TECH_CLIENT_HANDLING) System.out.println("[TC Handling] Got login");
		
		// The login message is read positionally: two strings, a byte array, then the multifactor
		// host key and the app profile ID. The client must send them in this order.
		TechCredentials credentials = new TechCredentials(muser.getNextString(), muser.getNextString(), muser.getNextByteArray());

		TrialLogger.logTrialAction("New technician login " + credentials.getUsername());
		
		sock.setFriendlyName("Tech "+credentials.getUsername());
		
		String multiFactorAuthenticationHostKey = muser.getNextString();
		String appProfileID = muser.getNextString();
		// A missing app profile becomes "" so the profile check never gets null.
		if (appProfileID==null) appProfileID = "";
		else appProfileID = appProfileID.trim();

		Debugger.info("[Authentication] Valid tech connection attempt "+credentials+", checking password...");
		TechUser u = null;

		String ipAddress = null;
		try {
			ipAddress = sock.getHumanReadableTransportSpecificRemoteIdentifier();
			System.out.println("[ProxyServer] Incoming IP identified as "+ipAddress);
		} catch (Exception e) {
			System.out.println("[ProxyServer] Could not identify incoming connection source address ("+e.getMessage()+")");
		}

		LoginType loginType = new LoginType();
		// The challenge prompt goes out as a raw int 150 and then an encrypted type-150 message.
		// The reply is read at once on the same stream, so the client must answer before login can
		// go on.
		ChallengeHandler challengeHandler = new ChallengeHandler() {
			@Override
			public String getChallengeResponse(String message) throws IOException {
				StreamUtils.writeInt(sock.getOutputStream(), 150);
				Message requestMessage = new Message(150);
				requestMessage.append(message);
				BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), requestMessage);
				sock.getOutputStream().flush();
				Message responseMessage = BCUtilMessenger.readMsg(bcu, sock.getInputStream());
				return responseMessage.getNextString();
			}
		};

		u = authenticationHandler.doTechnicianLogin(ipAddress, credentials, loginType, challengeHandler);
		// A user blocked by app profiles is handled exactly like a wrong password.
		if ((u!=null)&&(authenticationHandler.isLoggedInUserBlockedByAppProfiles(u, appProfileID))) {
			u = null;
		}
		
		if (u==null) { //handle bad login
			if (!credentials.hasPassword()) {
				System.out.println("[ProxyServer] Login <empty>, disconnecting tech now");
			} else {
				System.out.println("[ProxyServer] Login INCORRECT, disconnecting tech now");
			}
			
			//give the tech client a second or two to realise it just got booted
			disconnectWithError(sock, "proxyserver disconnecting failed tech login");
			return;
		}
		
		try {
			sock.setFriendlyName("Tech "+u.getDefaultName());
		}catch(Exception x) {
			x.printStackTrace();
		}
		
		Debugger.info("Password verified, technician connected");
		
		MergedTechGroup loginGroup = u.getMergedTechGroupInstance();

		ProxyServerAuthentication.MFAResult result = null;
		// Login type 5 skips the multifactor step entirely, which leaves result null.
		if (loginType.loginType != 5) {
			try {
                result = authenticationHandler.doMultiFactorAuthentication(bcu, sock, u, loginGroup, multiFactorAuthenticationHostKey);
			} catch (Exception e) {
				e.printStackTrace();
				disconnectWithError(sock, "proxyserver disconnecting as MultiFactor authentication failed.");
				return;
			}
			
			if (result.mfaRequired && !result.mfaSuccessful) {
				System.out.println("[ProxyServer] Unable to complete multifactor authentication for "+u);
				disconnectWithError(sock,"proxyserver closing tech connection, unable to complete mutlifactor authentication");
				return;
			}
		}
		
		// now we know the tech has authenticated correctly we can assign a new session token.
		if (!credentials.hasSessionToken()) {
			// A fresh 16-byte token is made only when the client sent none, so a reconnecting
			// client keeps its existing token.
			byte[] newToken = new byte[16];
			BCUtil.getSecureRandom().nextBytes(newToken);
			credentials.setSessionToken(newToken);
		}
        
		// The raw status int comes before any encrypted payload: 1 means accepted, -1 means
		// rejected, 150 means a challenge follows.
		StreamUtils.writeInt(sock.getOutputStream(), 1);
		
	    // The key message is sent only when multifactor ran and asked for it. It sits between the
	    // status and the session details, and the client must expect it in that position.
	    if (result != null && result.sendKey) {
	        Message m = new Message();
	        m.append(ProxyTwoTierKeyManager.getInstance().generateNewKey(u, result.hostname));
	        BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), m);
	    }
		
		
		// Field order is a contract with the client: session token, transient user, hostname,
		// oldest session date, license mode, license bytes, trial markers, then the two failover
		// values.
		Message additionalMessage = new Message();
		additionalMessage.append(credentials.getSessionToken());
		TransientTechUser user = u.getTransientProperties(loginGroup, loginType);
		additionalMessage.append(user.toMessage());
		String hostname = ServerConfig.get().getHostname(loginGroup);
		// A null hostname is sent as "" so the field is always present.
		if (hostname != null) {
			additionalMessage.append(hostname);
		} else {
			additionalMessage.append("");
		}
		
		additionalMessage.append(historyRepository.getOldestSessionDate());
        additionalMessage.append(LICENSE_MODE);

		
		try {
			additionalMessage.append(LicenseConfig.get().getLicense().toBytes());
		} catch (Exception x) {
			// If the license can't be read, an empty array keeps the field layout intact.
			additionalMessage.append(new byte[0]);
			
		}

		
        additionalMessage.append(getTrialMarkersMessage());
        additionalMessage.append(getApplyFailoverUrl());
        additionalMessage.append(getFailoverUrl());

		BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), additionalMessage);
		sock.getOutputStream().flush();
		
		// Everything after this flush is multiplexed. Plane 0 carries the transaction server and
		// plane 1 carries notifications.
		MultiplexerOutputStream mxout = new MultiplexerOutputStream(sock.getOutputStream());
		MultiplexerInputStream mxin = new MultiplexerInputStream(sock.getInputStream(),"Proxy-TechClientDemultiplexer");
		
		// plane 1 carries notifications to the tech
		final OutputStream notifyOut = mxout.getOutputStream((short)1); 
		
		
		
		// launch transaction server across the "main" plane in the multiplexer
		
		
		if (CentralDebugging.PRINT_GROUP_CONCURRENCY_LIMITING)
			System.out.println("[GroupConcurrencyLimit] Creating tech transaction handler with group "+loginGroup);
		
		TechTransactionListener techListener = new TechTransactionListener(sock, mxin, mxout, notifyOut, u, loginGroup, bcu, credentials.getSessionToken());
		
		//prefer the configured TechUser instance for registering the session
		TechUser user1 = ServerConfig.get().getTechUserByUsername(credentials.getUsername());
		// If the configured user has since been removed, the session is registered against the
		// user who just logged in.
		if (user1 == null) { //  if it has gone missing, we have a backup anyway.
		    user1 = u;
		}
		authenticationHandler.registerSessionID(user1, credentials.getSessionToken());
		
		
		if (Switches.SH_internalProxyServerStateTracking) {
		}
		
		
		try {
			InputStream in = mxin.getInputStream((short)0,"Tech Server Plane");
			OutputStream out = mxout.getOutputStream((short)0);
			BasicMTTransactionServer server = new BasicMTTransactionServer(in, out, techListener, 10, 10, false);
			server.addServerListener(new ServerStopListener());
			if (Switches.SH_internalProxyServerStateTracking) {
				STATEMONITOR.buildCollectionsList(server, "Proxy-Tech-MTTransServer");
			}
			
			
			// techs and techTransListeners are both keyed by notifyOut and must change together
			// under tech_LOCK.
			synchronized (tech_LOCK) {
				techs.add(notifyOut);
				techTransListeners.put(notifyOut, techListener);
			}
			
			//upon socket dying, clean up the associated tech listener
			sock.addLinkStatusListener(new NodeLinkStatusAdapter() {
				public void linkDead(String reason) { cleanupTechListener(notifyOut); }
			});
			
			notifyConcurrency();
			
		} catch (Throwable t) {
			techListener.removeSessionID();
			cleanupTechListener(notifyOut);
		}
		
	}
	
	private void disconnectWithError(NodeLink sock, String s) {
		try {
			Thread.sleep(300);
		} catch (Exception e) {
		}
		try {
			StreamUtils.writeInt(sock.getOutputStream(),-1);
			sock.getOutputStream().flush();
		}catch(Throwable e) { }
		try { Thread.sleep(1000); }
		catch (Exception e) { }
		try { sock.stop(s); }
		catch (Exception e) {
		} 
	}

	/**
	 * Ending the transaction server removes the tech's session ID. The cast relies on only
	 * TechTransactionListener instances being passed to servers that use this listener.
	 */
	private class ServerStopListener implements TransactionServerListener {
	    public void serverEnding(MTTransactionServer server, TransactionListener tl) {
	        System.out.println("[ProxyServer] Transaction server has ended.");
	        TechTransactionListener ttl = (TechTransactionListener) tl;
	        ttl.removeSessionID();
	    }
	}
    //echo some long...
	// handshake...
	private BCUtil echoAndHandshake(NodeLink sock, long echo)
		throws IOException, BCUtil.ServerAuthenticityException
	{
		// The build date is written and flushed before any handshake bytes, so the peer sees it
		// first.
		StreamUtils.writeLong(sock.getOutputStream(), echo);
		
		sock.getOutputStream().flush();
		
		BCUtil bcu = new BCUtil();
		
		bcu.setServerRsaKeyPair(rsakeys, getGlobalRecoveryKey());
		
		bcu.handshake(sock.getInputStream(), sock.getOutputStream(), false, null);
		
		return bcu;
	}
	
	/**
	 * The first Blowfish key comes from the peer and is used only to send a newly generated
	 * symmetric key. The returned cipher uses that new key.
	 */
	public Blowfish echoAndExchangeKeys(NodeLink sock, long echo)
		throws IOException
	{
		StreamUtils.writeLong(sock.getOutputStream(), echo);
		
		sock.getOutputStream().flush();
		
		// exchange keys
		OutputStream fout = sock.getOutputStream();
		
		// first write out my key
		String[] mypub = SecurityUtil.getMyPublicKey();
		StreamUtils.writeStringUTF8(fout, mypub[0]);
		StreamUtils.writeStringUTF8(fout, mypub[1]);
		
		
		fout.flush();
		
		// then read the encrypted key they send
		byte[] bkey = StreamUtils.readNBytes(sock.getInputStream(), 50000);
		
		bkey = SecurityUtil.getMyRSADecryptor().decrypt(bkey);
		
		Blowfish bfish = new Blowfish();
		bfish.init(bkey);
		
		// now that we have secure communication, we want to generate a symmetric key and send it.
		byte[] newkey = SecurityUtil.generateSymmetricKey();
		byte[] enckey = bfish.encryptSecure(newkey, 0, newkey.length, true);
		StreamUtils.writeBytes(fout, enckey);
		
		bfish = new Blowfish();
		bfish.init(newkey);
		
		return bfish;
	}
	
	private boolean checkQueuePassword(String customerSuppliedPassword) {
		
		// The queue password applies only when it is enabled. When enabled, a null password fails.
		if (ServerConfig.get().enabledQueuePassword) {
			if (customerSuppliedPassword==null) return false;
			return customerSuppliedPassword.equals(ServerConfig.get().queuePassword);
		}
		return true;
	}
	
	/**
	 * Every 5 seconds this thread checks whether the pending access request was cancelled, and if
	 * so stops the link. die is set and checked under the same monitor, so the link is never
	 * stopped after die() has returned.
	 */
	class RequestConnectionShutdowner extends Thread {
		private boolean die=false;
		private final String customerID;
		private final NodeLink sock;
		
		public RequestConnectionShutdowner(NodeLink sock, String customerID) {
			super("RequestConnectionShutdowner");
			this.customerID = customerID;
			this.sock = sock;
		}
		
		public void run() {
			while (!die) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				synchronized(this) {
					if (die) return;
					
					if (AccessHandler.INSTANCE.hasRequestBeenCancelled(customerID)) {
						System.out.println("[ProxyServer] Request for connection to "+customerID+" has been cancelled.");
						die = true;
						try {
							sock.stop("proxyserver cancelling request for connection to "+customerID);
						}catch(Throwable t) { }
					}
				}
				
			}
		}
		
		public void die() {
			synchronized(this) {
				die=true;
			}
		}
	}
	
	//--------------------------------------------------------------------------
	// handler for a new customer/sg/sd connection
	private void customerConnected(NodeLink sock)
		throws IOException, BCUtil.ServerAuthenticityException
	{
		BCUtil bcu = echoAndHandshake(sock, BuildDateUtil.getCustMagicBuildDate());
		System.out.println("[NewConnection] Valid customer/sg/sd connection attempt");

		Message info = BCUtilMessenger.readMsg(bcu, sock.getInputStream());
        String invitationID = null;
        Invitation invitation = null;
        int index = 0;
        // Type 61000 means the message starts with an invitation ID.
        if (info.getType() == 61000) {
            invitationID = info.getNextString();
        }

		Customer customer = new Customer(info.getNextMessage());
		
		sock.setFriendlyName("CustSession "+customer.getUsefulHumanReadableName());
		
		try {
			customer.setWanIP( sock.getHumanReadableTransportSpecificRemoteIdentifier() );
		} catch (Exception e) {
			customer.setWanIP("-");
			e.printStackTrace();
		}
		
		// skip fields not used here
		info.getNextString();
		info.getNextInt();
		info.getNextString();
		
		String password=null; 
		if (info.length()>index) 
			password = info.getNextString();
		
		String technicianFilter = null;
		
		if (info.length()>index)
			technicianFilter = info.getNextString(); //guid or technician

		String techGroupFilter = null;
		
		if (info.length()>index)
			techGroupFilter = info.getNextString(); //groups
		
		// The two service flags are read unconditionally, after the optional fields.
		boolean serviceSaysMustRequestPermissions = info.getNextBoolean(); //serviceForcesCall	
		long serviceSaysRequestPermissionTimeout = info.getNextLong(); //serviceForcesCall
		
		boolean applyFailoverUrlOverride = false;
		boolean techPresenceDialog = false;
		
		if (customer.isDemo()) {
			
			TrialLogger.logTrialAction("Presentation session started");
			
			sock.setFriendlyName("DemoCust "+customer.getUsefulHumanReadableName());
			try {
				String presentationName = customer.getValue("SDemoName", true);
				sock.setFriendlyName("DemoCust "+presentationName);
			} catch (Throwable t) { }
			
			techPresenceDialog = false;
			
		} else if (customer.isSH()) {
			TrialLogger.logTrialAction("Remote support client connected");
			
			applyFailoverUrlOverride = true;
            if (invitationID != null) {
                try {
                    invitation = InvitationHandler.INSTANCE.getInvitation(invitationID, true);
                    invitation.applyDetailsTo(customer);
                    // Filters from the invitation replace any filters the client supplied.
                    if (invitation.hasTechnicianFilter()) {
                        technicianFilter = invitation.getTechnicianFilter();
                    }
                    if (invitation.hasTechnicianGroupFilter()) {
                        techGroupFilter = invitation.getTechnicianGroupFilter();
                    }
                    
                } catch (NoSuchInvitationException e) {
                    // 62000 means no such invitation and 63000 means expired. Either way the
                    // customer is never registered.
                    Message badPasswordMessage = new Message(62000);
                    BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), badPasswordMessage);
                    return;
                } catch (InvitationHandler.ExpiredInvitationException e) {
                    Message badPasswordMessage = new Message(63000);
                    BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), badPasswordMessage);
                    return;
                }
            } 

			// A valid invitation bypasses the queue password check. A failure is answered with
			// 64000.
			if (!checkQueuePassword(password)&& invitation == null) {
				Message badPasswordMessage = new Message(64000);
				BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), badPasswordMessage);
				return;
			}

			
			techPresenceDialog = ServerConfig.get().remoteCustomersTechPresence;
			
		}else {
			
			TrialLogger.logTrialAction("Remote Access session started");
			
			techPresenceDialog = ServerConfig.get().remoteMachinesTechPresence;
			
			AccessHandler.AccessRequest accessRequest = AccessHandler.INSTANCE.didATechnicianRequestAccess(customer.getCustomerID());
			if (accessRequest !=null) {
				if (serviceSaysMustRequestPermissions) {
					// Two non-zero timeouts are merged by taking the larger, for example 30000 and
					// 60000 give 60000. If either is 0, the result is 0.
					if (serviceSaysRequestPermissionTimeout!=0&&accessRequest.timeout!=0)
						accessRequest.timeout = Math.max(accessRequest.timeout, serviceSaysRequestPermissionTimeout);
					else
						accessRequest.timeout=0;
				}
				System.out.println("[ProxyServer] Technician "+accessRequest.technicianDisplayName+ " has requested access ("+accessRequest.timeout+").");
			} else if (serviceSaysMustRequestPermissions) {
				// With no prior access request, a service that forces permission falls back to a
				// pending connection request, using the service's timeout.
				accessRequest =AccessHandler.INSTANCE.didATechnicianRequestConnection(customer.getCustomerID());
				if (accessRequest != null) {
					accessRequest.timeout = serviceSaysRequestPermissionTimeout;
					System.out.println("[ProxyServer] Service requested permission for "+accessRequest.technicianDisplayName+ " to gain access ("+accessRequest.timeout+").");
				}
			}
			
			if (accessRequest != null) {
				// The shutdowner stays alive while this thread blocks on the remote user's answer,
				// so a cancellation can still close the link. It is stopped in finally.
				RequestConnectionShutdowner requestManager = new RequestConnectionShutdowner(sock, customer.getCustomerID());
				requestManager.start();
				try {
					Message requestConnection = new Message(64100);
					requestConnection.append(accessRequest.technicianDisplayName);
					requestConnection.append(accessRequest.timeout);
					System.out.println("[ProxyServer] Sending connection request");
					BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), requestConnection);
					AccessHandler.INSTANCE.setWaitingForRemoteUser(customer.getCustomerID());
					Message response = BCUtilMessenger.readMsg(bcu, sock.getInputStream());
					System.out.println("[ProxyServer] Received connection response ("+response.getType()+")");
					// Any reply other than 64100 counts as a denial.
					if (response.getType() != 64100) {
						AccessHandler.INSTANCE.denyAccessForMachine(customer.getCustomerID());
						System.out.println("[ProxyServer] Access to "+customer+" denied by remote user.");
						return;
					}
				} finally {
					requestManager.die();
				}
			}
			
		}

		// if we got here, that means the user should know a tech is here.
		
		Message serv_info = new Message(info.getType());
		serv_info.append(techPresenceDialog); //tech presence

		// Demo and remote-machine sessions get false and "" in these slots, so the layout matches
		// the remote support case.
		if (!applyFailoverUrlOverride) { //Demo or RemoteMachine
			serv_info.append(false);
			serv_info.append("");
		} else { //RemoteSupport
			serv_info.append(getApplyFailoverUrl());
			serv_info.append(getFailoverUrl());
		}

        if (invitation != null) {
            serv_info.append(invitation.toMessage());
        }
		appendEndOfSessionOption(serv_info);
		
		BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), serv_info);
		
		System.out.println("[NewConnection] Customer/sg/sd connection: "+customer);
		
		customer.setOneTimeTechFilters(technicianFilter, techGroupFilter);
		
		// The customer is registered only after the reply has been sent, and listeners are
		// notified last.
		customerRegistry.customerWaiting(customer, sock, bcu);
		

		if (customer.isDemo())
			dhandler.incomingSDemoConnection(customer);
		
		if (Switches.SH_internalProxyServerStateTracking) {
			STATEMONITOR.buildCollectionsList(customer, "Proxy-Customer");
		}
		
		notifyCustomerListChanged();
	}
	
}
