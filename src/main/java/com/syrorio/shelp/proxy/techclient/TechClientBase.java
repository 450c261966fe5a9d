/*
 * Opens and runs a technician's connection to a server. It connects, trades a build-date magic
 * number, sets up BCUtil encryption, logs in through a series of status, browser, challenge and
 * MFA exchanges, and then reads the session details the server sends after success. After login
 * the socket is split into multiplexed planes: plane 0 carries request/reply transactions through
 * doTransact, whose payloads are compressed and wrapped with the handshake's BCUtil, and plane 1
 * carries server notifications. A Notifier thread reads notifications and queues them on a
 * TechClientMessageProcessor thread, which groups machine adds and removes and dispatches the
 * other types to the TechClientListener and to the history, chat and response listeners. Replies
 * to some requests are prefetched in one batch at startup and handed out once each by doTransact,
 * and subclasses hook in through createExtension and notifyExtension.
 */
package com.syrorio.shelp.proxy.techclient;

import bcutil.BCUtil;
import bcutil.SingleStringKeyHashProvider;

import com.syrorio.BuildDateUtil;
import com.syrorio.CentralDebugging;
import com.syrorio.ServerManagement;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.sdesktop.common.OpusConfig;
import com.syrorio.shelp.common.ClientEncryption;
import com.syrorio.shelp.common.GeneralPC;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.common.ServerError;
import com.syrorio.shelp.common.chat.ChatMessage;
import com.syrorio.shelp.common.history.HistoryListener;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.mdupload.fs.FSProgress;
import com.syrorio.shelp.proxy.LicenseSet;
import com.syrorio.shelp.proxy.SessionLimitExceededException;
import com.syrorio.shelp.proxy.common.HistoryElement;
import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.config.BasicTechUser;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.proxy.history.HistoryMetrics;
import com.syrorio.shelp.proxy.logging.QuaneVikEventRepository;
import com.syrorio.shelp.proxy.metadata.MetadataContainer;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.proxy.types.MachineScreenshotCache;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;
import com.syrorio.shelp.tech.TechServerConfigListener;
import com.syrorio.shelp.tech.alerts.AlertHistoryListener;
import com.syrorio.shelp.tech.appprofile.AppProfileUtils;
import com.syrorio.shelp.tech.video.TechVideoRepository;
import com.syrorio.shelp.util.BCUtilMessenger;
import com.syrorio.shelp.util.ChainedLinkStatusListener;
import com.syrorio.shelp.util.OneClock;
import com.syrorio.shelp.util.SHelpNodelinkConnector;
import com.syrorio.tests.Acculog;
import com.syrorio.tests.TestConfig;
import utils.site.transact.TrialUtil;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.swing.SwingUtilities;

import valriza.message.Message;
import utils.message.MessageUtils;
import utils.progtools.BestCaseCompressor;

import dortanix.failover.FailoverMonitor;
import dortanix.failover.SHFailoverUpdater;
import dortanix.jwutils.JWGenericOS;
import dortanix.jwutils.test.JWTesting;
import dortanix.updater.JWLaunchProperties;

import utils.message.transaction.multi.BasicMTTransactionClient;
import utils.message.typedmap.TypedMap;
import utils.networking.URLUtil;
import utils.progtools.SafeSystem;
import utils.progtools.clock.TimingClock;
import utils.progtools.collections.TimeoutMap;
import utils.progtools.collections.WeakReferenceList;
import com.syrorio.utils.zip.GZIPer;
import utils.progtools.exceptions.NoStackTraceException;
import utils.multiplex.MultiplexerInputStream;
import utils.multiplex.MultiplexerOutputStream;
import utils.progtools.threads.KillableRepeatAction;
import utils.progtools.threads.ThreadManager;
import utils.progtools.time.SingleTimeInstance;
import utils.stream.StreamUtils;
import utils.swing.browser.Browser;
import utils.switches.LocalSwitches;
import utils.transaction.multi.AbstractMTTransactionClient;
import utils.transaction.multi.AbstractMTTransactionResponse;

public class TechClientBase implements PC {
	/**
	 * Shared by all instances; runs the pollers and the worker jobs that doAsyncSubscriptionJob
	 * starts.
	 */
	public static final ThreadManager threadManager = new ThreadManager("TechClient",5,10,TimeUnit.SECONDS);


	/**
	 * Thrown during connect when the long read back from the server differs from this build's
	 * magic value; other failures while reading that value become an IOException instead.
	 */
	public static class IncompatibleVersionException extends Exception {
		public IncompatibleVersionException(String s) { super(s); }
	}
	
	/**
	 * Access-request options sent as a boolean, a long and a string; the Message constructor reads
	 * them in the same order toMessage writes them, so the two must change together.
	 */
	public static class AccessRequestSettings {
		public boolean requestAccess;
		public long requestTimeout;
		public String requestMessage = null;
		
		public AccessRequestSettings()  {
			
		}

		public AccessRequestSettings(Message m)  {
			requestAccess = m.getNextBoolean();
			requestTimeout = m.getNextLong();
			requestMessage = m.getNextString();
		}
		
		
		
		public String toString()  {
			return "request:"+requestAccess+" timeout:"+requestTimeout+" message:"+requestMessage;
		}
		
		public Message toMessage()  {
			Message m = new Message();
			m.append(requestAccess);
			m.append(requestTimeout);
			m.append(requestMessage);
			return m;
		}
	}

	

	/**
	 * When true, or when acceptAnyVersion is passed, connect skips the magic comparison and sends
	 * a magic built from the server's HTTP version text instead.
	 */
	public static boolean USE_FAKE_MAGIC = false;
	
	protected String langfilename;
	protected ResourceBundle lang;
	protected String host;
	protected int port;
	/**
	 * Receives the login prompts, notifications and poller refreshes; connect calls it before any
	 * login traffic, so it must be non-null.
	 */
	protected TechClientListener listener;
	protected TechCredentials credentials;
	/**
	 * Replaced on each createTechClient call; an earlier link that is still up is stopped first.
	 */
	protected NodeLink sock;
	
	/**Public key hash saved from the handshake at connect */
	protected  String pubKeyHashFromConnect;
	
	protected TransientTechUser techUser;
	protected String virtualHostname;
	protected long oldestHistoricalSession;
	protected int serverLicenseMode;
	/**
	 * Null whenever the server sends an empty or absent licence set, both at login and on a
	 * 10017000 notification.
	 */
	protected LicenseSet serverLicenseSet;
	protected final WeakReferenceList<TechServerConfigListener> newServerConfigListeners = new WeakReferenceList<>();

	/**Proxy multiplexer streams (plane 0 is the server transaction plane, plane 1 the notify plane) */
	private MultiplexerOutputStream mxout;
	private MultiplexerInputStream mxin;
	/**
	 * The BCUtil produced by the login handshake; doTransactionInternal wraps each outgoing
	 * payload and unwraps each reply with it, so it must be set before any transaction.
	 */
	protected BCUtil trans_BCU;
	/**
	 * Null until login completes and cleared at the start of a reconnect; doTransactionInternal
	 * turns a null client into a dead-client exception and stops the link.
	 */
	private BasicMTTransactionClient client;
	/**
	 * Guards prefetchedIDToMessageResultsList, which is filled after login and consumed by
	 * doTransactionInternal.
	 */
	protected final Object PREFETCH_CACHE_LOCK = new Object();
	/** true iff no backups have been taken; we should show a warning */
	protected boolean showBackupWarning = false;
	/** a map of extra localized defaults and other UI context details */
	protected TypedMap additionalContentMap;
	/** A storage container for prefetched GETs */
	protected ArrayList<Message> prefetchedIDToMessageResultsList = null;

	/** A set of history listeners */
	protected final ArrayList<HistoryListener> historyListeners = new ArrayList<>();
	protected final ArrayList<AlertHistoryListener> alertHistoryListeners = new ArrayList<>();

	private boolean doSgUpdatingNotifications = false;
	
	/**
	 * Threads waiting on this object are woken by a 10006000 notification.
	 */
	protected final Object bs_LOCK = new Object();

	/**
	 * Updated only when a 10004000 notification carries the trailing remote-work fields.
	 */
	private int remoteWorkMachinesUsed;
	/**
	 * Set from each 10004000 notification: true only when registered machines exceed the limit and
	 * neither trial feature checked there is active.
	 */
	protected boolean overMachineLimit;
	/**
	 * Holds the maximum session count from the latest 10004000 notification.
	 */
	private int sessionLimit;
	private final boolean isTestOrDebug = false;
	/** Counts of alert targets */ 
	protected HashMap<String,Integer> alertTargetCounts  = new HashMap<>();

	/**Response listeners registered by this technician; when the server sends a run response,
	 * the listener registered against its ID is passed the result.
	 */
	protected final Object respListeners_LOCK = new Object();
	/**
	 * Guards the minis map; waiters use the object stored under an activity key as their monitor.
	 */
	protected final Object minis_LOCK = new Object();
	protected final HashMap<String,Object> minis = new HashMap<>();

	/**
	 * Progress trackers keyed by transfer ID; a 10030000 notification looks one up and passes it
	 * the byte count.
	 */
	TimeoutMap<Long,FSProgress> crossTransfers;

	private final boolean threadsLive = true;
	
	
	/**
	 * Keyed by listener ID; read under respListeners_LOCK when a run response arrives.
	 */
	protected final HashMap<Long,MachineResponseListener> respListeners = new HashMap<>();

	/**Store the currently active chat client listeners registered by this client. When chat messages, or
	 * information about online technicians is received, notifies the listeners. Synchronise on this list
	 * when using it.
	 */
	protected final ArrayList<ChatClientListener> chatClientListeners = new ArrayList<>();
	
	/**
	 * Reads plane 1 and feeds the processor; replaced on reconnect.
	 */
	private Notifier notifier;
	
	/**
	 * Queues and dispatches notifications on its own thread, apart from the thread that reads the
	 * socket.
	 */
	protected TechClientMessageProcessor processor;
	
	/**
	 * Periodically asks the listener to refresh its lists; a new one is made on each connect and
	 * the old one killed.
	 */
	private Poller poller;
	
	/**
	 * Does all its work in createTechClient, which throws if the connection, the version check or
	 * the login fails.
	 */
	public TechClientBase(String langfilename, ResourceBundle lang, String host, int port,
			TechCredentials credentials, boolean inSession,
			TechClientListener listener,NodeLinkStatusListener status,  int[] messageIDsToPrefetch, boolean acceptAnyPkhash, boolean acceptAnyVersion) throws Exception {
		createTechClient(langfilename, lang, host, port, credentials, inSession, listener, status,messageIDsToPrefetch, acceptAnyPkhash, acceptAnyVersion);
	}
	

	/**
	 * Connects in a fixed order: stop any earlier link, open the socket, exchange magic numbers,
	 * run the BCUtil handshake, send credentials, answer status, browser, challenge and MFA
	 * prompts, then read the post-login data. Only after that does it switch the socket to
	 * multiplexed planes, start the threads and run the startup fetches, because those fetches use
	 * doTransact over plane 0. Failures in the magic check or the login throw; failures in the
	 * later startup fetches are only printed.
	 */
	protected void createTechClient(String langfilename, ResourceBundle lang, String host, int port,
			TechCredentials credentials, boolean inSession,
			TechClientListener listener,NodeLinkStatusListener status, int[] messageIDsToPrefetch, boolean acceptAnyPkhash, boolean acceptAnyVersion) throws Exception {
		this.langfilename = langfilename;
		this.lang = lang;
		this.host = host;
		this.port = port;
		this.listener = listener;
		this.credentials = credentials;
		
		// On reconnect, stops the previous link if it is still up; any error while doing so is
		// ignored so the new connection still proceeds.
		if(sock != null) {
			try {
				if(sock.isAlive() && !sock.isDown()) sock.stop("Creating new tech client (reconnect)");
			} catch (Throwable xx) { }
		}
		if(client != null) { 
			client = null;
			
			//Null the client so subsequent sends on it fail
		}
		// A null host together with port -9999 selects the local proxy server connection instead
		// of a network connection.
		if(host == null && port == -9999) {
			System.out.println("[TechClient] Connecting to local server");
			this.sock = SHelpNodelinkConnector.getLocalProxyServerConnection();
		} else {
			System.out.println("[TechClient] Connecting to "+host+":"+port);
			this.sock = SHelpNodelinkConnector.getConnection(host, port, status);
		}
		
		listener.setConnectedSocket(sock);
		sock.setFriendlyName("TechClient");
		//Magic test
		System.out.println("[TechClient] Connection OK (took "+SingleTimeInstance.time()+") sending protocol version");

		// The normal path sends this build's magic long; the server replies with its own value,
		// which is compared below.
		if(!USE_FAKE_MAGIC && !acceptAnyVersion) {
			StreamUtils.writeLong(sock.getOutputStream(), BuildDateUtil.getTechMagicBuildDate());
			sock.getOutputStream().flush();
		} else {
			// Reads the server's version text over HTTP, splits it on '-', joins the parts at
			// index 3 and 4 and parses the result as a long, so the text must have at least five
			// dash-separated parts whose joined middle is numeric.
			URL url = new URL("http://"+host+":"+port+"/version");
			
			InputStream in = URLUtil.openStream(url);
			String s = StreamUtils.readAllAsStringUTF8(in);
			String[] sb = s.split("-");
			try { in.close(); } catch (Throwable x) { }
			
			
			System.out.println("[TESTING] Faking build number to match server");
			String build = sb[3]+sb[4];
			long YMDHMS = Long.parseLong(build);
			StreamUtils.writeLong(sock.getOutputStream(), BuildDateUtil.getFakeTechMagicBuildDate(YMDHMS));
			sock.getOutputStream().flush();
		}
		
		InputStream in = sock.getInputStream();
		
		{
			try {
				// The reply is read on both paths but compared only on the normal path; a mismatch
				// raises IncompatibleVersionException, which is rethrown as is, while any other
				// failure here, such as the server closing the link, is wrapped in an IOException.
				long remoteMagic = StreamUtils.readLong(in);
				if(!USE_FAKE_MAGIC && !acceptAnyVersion && BuildDateUtil.getTechMagicBuildDate() != remoteMagic) {
					throw new IncompatibleVersionException("The server ("+remoteMagic+") does not match our version ("+BuildDateUtil.getTechMagicBuildDate()+")");
				}
			} catch (Exception e) {
				e.printStackTrace();
				if(e instanceof IncompatibleVersionException) {
					throw e;
				}
				throw new IOException("Server does not appear to be a QuaneVik server or is an incompatible version", e);
			}
		}
		
		//Setup encryption

		System.out.println("[TechClient] Setting up encryption (BCU)");
		// pkhash is the expected server public key hash. It is null when testing, when not
		// launched through DortaNix, or when acceptAnyPkhash is set, and an empty property also
		// counts as null. With null, the handshake does not require a valid hash.
		String pkhash;
		if(JWTesting.amTesting()) {
			pkhash = null;
		} else if(!JWLaunchProperties.isDortaNixSetup()) {
			pkhash = null;
		} else if (acceptAnyPkhash) {
			pkhash = null;
		}
		else {
			pkhash = JWLaunchProperties.getProperty("shpkhash");
			if(pkhash != null && pkhash.length() == 0) pkhash = null;
		}

		System.out.println("[SDesktopServerController] Expected server pkhash: "+pkhash);

		// With an expected hash the handshake checks the server key against it; without one, no
		// valid hash is required.
		BCUtil bcu = new BCUtil();
		if(pkhash != null) {
			 bcu.setClientRsaKeyPairHashNoRecovery(new SingleStringKeyHashProvider(pkhash));
		} else {
			bcu.setValidHashRequired(false);
		}
		if(pkhash == null) {
			if(!JWLaunchProperties.isDortaNixSetup()) bcu.setValidHashRequired(false);
		}
		bcu.handshake(this.sock.getInputStream(), this.sock.getOutputStream(),true,null);
		this.pubKeyHashFromConnect = bcu.getSavedPublicKeyAuthHash();
		
		// A test switch that exits after the encrypted link is up and before any credentials are
		// sent.
		if(TestConfig.getBoolean("TEST_QUIT_TECHUI_BEFORE_LOGIN_ATTEMPT")) {
			JWTesting.reportSuccess("TechUI Launch");
			System.out.println("[TESTING] TechClient has established a connection but will not send credentials, exiting!");
			SafeSystem.exit(0,SafeSystem.SafeSystemIDs.TESTING);
		}
		
		System.out.println("[TechClient] Sending credentials (session token provided is "+credentials.hasSessionToken()+")");
		// The credentials request goes through the handshake's BCUtil framing and holds a version
		// of 0, the serialised credentials, and then the app-profile ID, or an empty string when
		// no profile is in use.
		Message m = new Message(-1583176796);
		m.append(0);//Zero is the version
		m.append(credentials.toMessage());
		
		if(AppProfileUtils.usingAppProfile()) {
			m.append(AppProfileUtils.getAppProfileIDorNull());
		} else {
			m.append("");
		}

		sendMessage(bcu, sock.getOutputStream(), m);

		InputStream inputStream =  sock.getInputStream();
		// checkForError turns a type -1 reply into WrongPasswordException, so each wait in the
		// loop below fails at once on a rejection.
		Message receivedMessage = checkForError(receiveMessage(bcu, inputStream));

		// Before the username reply, the server may send any mix of status text (160), a browser
		// URL (180) and a challenge (150); the loop handles each one and reads again until another
		// type arrives.
		while(receivedMessage.getType() == 160 ||
				receivedMessage.getType() == 180 ||
				receivedMessage.getType() == 150) {
			if(receivedMessage.getType() == 160) {
				String message = receivedMessage.getNextString();
				// The text is a language key: unknown or empty keys are ignored, AUTH_M_OIDC is
				// formatted with the name of the requested login alternative, and a translation
				// that trims to nothing is not shown.
				if(message != null && message.length() > 0 && Language.exists(message)) {
					if(message.equalsIgnoreCase("AUTH_M_OIDC")) {
						message = Language.get(message, credentials.getRequestedLoginAlternative().name);
					} else {
						message = Language.get(message);
					}
					
					if(message.trim().length() > 0) {
						listener.updateAuthenticationStatusMessage(message);
					}
				}
				receivedMessage = checkForError(receiveMessage(bcu, inputStream));
				continue;
			} else if(receivedMessage.getType() == 180) {
				// Only http and https URLs are opened; any other protocol is logged and skipped,
				// and either way the loop goes on to the next message.
				String url = receivedMessage.getNextString();
				URL browserURL = new URL(url);
				if(isWebURL(browserURL)) {
					Browser.openURL(browserURL);
				} else {
					System.out.println("[TechClient] Not opening URL with unsupported protocol: "+browserURL.getProtocol());
				}
				receivedMessage = checkForError(receiveMessage(bcu, inputStream));
				continue;
			}

			// Reached only for type 150. The listener's code is sent back as a single-field
			// message, and the next reply is read without checkForError, so the -1 check below
			// handles the rejection here.
			System.out.println("[TechClient] Request for a RADIUS challenge received");
			
			String replyMessage = receivedMessage.getNextString();
			TechClientListener.TwoTierResponse responseCode = listener.processAuthenticationChallenge(false, replyMessage,false);
			Message response = new Message();
			response.append(responseCode.enteredCode);
			sendMessage(bcu, sock.getOutputStream(), response);
			System.out.println("[TechClient] Challenge response sent");
			receivedMessage = receiveMessage(bcu, inputStream);
			
			if(receivedMessage.getType() == -1) {
				// A reason string is read only when element 0 of the failure message has type 0;
				// otherwise the exception carries no reason.
				if(receivedMessage.getType(0) == 0) {
					String reason = receivedMessage.getNextString();
					throw new WrongPasswordException("Challenge failed - "+reason, reason);
				}
				throw new WrongPasswordException("Challenge failed");
			}
		} //End of radius challenge


		// The server now sends the username. The reply carries the remembered MFA key stored for
		// that username and host:port, which is always null outside DortaNix, plus this machine's
		// hostname.
		String usernameForKey = receivedMessage.getNextString();
		Message keyForUserResponse = new Message();
		
		String existingKey = null;
		if(JWLaunchProperties.isDortaNixSetup()) {
			// The key is looked up by the username the server sent and the host:port string of
			// this connection, e.g. "server1:5500".
			existingKey = TechTwoTierKeyManager.getKeyFor(usernameForKey, host+":"+port);
		}
		keyForUserResponse.append(existingKey);
		
		//Hostname
		keyForUserResponse.append(getMachineHostname());
		
		sendMessage(bcu, sock.getOutputStream(), keyForUserResponse);
		
		receivedMessage = checkForError(receiveMessage(bcu, inputStream));

		// Set from the last code answer; when true, one extra message holding the key to remember
		// is read after a successful login.
		boolean readRememberKey = false;

		// Tracks the last reply type so that a repeated prompt of the same type can be told apart
		// from a change of type.
		int originalSuccessCode = receivedMessage.getType();
		
		//If the server moves to a different MFA method in the same
		// connection, we loop back to the switch to start that
		// method's process again
		while(isMFARequiredResponse(receivedMessage)) {
			// Each case loops while the server repeats its own type; when a case ends on another
			// MFA type the outer loop runs that case, and any other type leaves for the success
			// check.
			switch(receivedMessage.getType()) {
			case 100:
			case 150:
				System.out.println("[TechClient] Request for a OTP email code or RADIUS challenge received");
				// first and rerequest decide whether the listener is told the previous code was
				// wrong; allowSwitch keeps the value from the last type-100 prompt, so a later 150
				// prompt can offer a method switch.
				boolean first = true;
				boolean rerequest = false;
				boolean allowSwitch = false;
				
				while(receivedMessage.getType() == 100
					 || receivedMessage.getType() == 150) {
					TechClientListener.TwoTierResponse responseCode;
					
					
		
					if(receivedMessage.getType() == 100) {
						String emailAddress = receivedMessage.getNextString();
						boolean allowRemember = receivedMessage.getNextBoolean();
						allowSwitch = receivedMessage.getNextBoolean();
						// The retry flag is true only when the same type is asked again after a
						// code was actually sent; a second 100 after a typed code gives true, but
						// a second 100 after the user gave no code gives false.
						responseCode = listener.requestTwoTierCode(!first && !rerequest, emailAddress, allowRemember, allowSwitch);
					} else {
						String replyMessage = receivedMessage.getNextString();
						responseCode = listener.processAuthenticationChallenge(!first && !rerequest, replyMessage,allowSwitch);
					}
				
					Message response = new Message();
					
					// No code means ask again (type 110) without marking the next prompt as a
					// retry; a switch request sends type 141 with no code; otherwise the code is
					// sent, followed by the remember flag and the hostname for email-code prompts
					// only.
					if(responseCode == null || responseCode.enteredCode == null) {
						response.setType(110);
						rerequest = true;
					} else if(responseCode.switchMFAMethod){
						response.setType(141);
					} else {
						rerequest = false;
						response.append(responseCode.enteredCode);	
						if(receivedMessage.getType() == 100) {
							response.append(responseCode.rememberMachine);
							response.append(getMachineHostname());
						}
					}
					sendMessage(bcu, sock.getOutputStream(), response);
					System.out.println("[TechClient] Challenge / code response sent");
					receivedMessage = receiveMessage(bcu, inputStream);
					// Taken from this answer alone, so only the last answer before leaving the MFA
					// loops decides whether a key is read after login.
					readRememberKey = responseCode != null && responseCode.rememberMachine;
					
					// The same type again marks the next prompt as a repeat; a new type resets
					// first, so its first prompt is not shown as a retry.
					if(originalSuccessCode == receivedMessage.getType()) {
						first = false;
					} else {
						originalSuccessCode = receivedMessage.getType();
						//Reset the flag, the server has changed the request type
						first = true;
					}
				}
				break;
			case 120:
				System.out.println("[TechClient] Request for an MFA code received");
				first = true;
				// App-code prompts repeat while the server answers 120; each answer carries the
				// code, the remember flag and the hostname, and type 141 is set on it when the
				// user asked to switch method.
				while(receivedMessage.getType() == 120) {
					
					//Discarded
					receivedMessage.getNextString();
					boolean allowRemember = receivedMessage.getNextBoolean();
					allowSwitch = receivedMessage.getNextBoolean();
					TechClientListener.TwoTierResponse responseCode = listener.requestTwoTierCode(!first, null, allowRemember, allowSwitch);
					Message response = new Message();
					response.append(responseCode.enteredCode);
					response.append(responseCode.rememberMachine);
					response.append(getMachineHostname());
					
					
					if(responseCode.switchMFAMethod){
						response.setType(141);
					}
					
					sendMessage(bcu, sock.getOutputStream(), response);
					System.out.println("[TechClient] MFA code response sent");
	
					receivedMessage = receiveMessage(bcu, inputStream);
	
					if(receivedMessage != null && receivedMessage.getType() == 120) {
						System.out.println("[TechClient] Server responded with ("+receivedMessage.getType()+") - will request another code...");
					}
	
					readRememberKey = responseCode.rememberMachine;
					first = false;
					//Loop if MFA message
				}
				break;
			case 140:{
				
				System.out.println("[TechClient] MFA app setup is required");
					
				//The server is requesting that we setup an MFA application
				String totpKey = receivedMessage.getNextString();
				String totpUsername = receivedMessage.getNextString();
				String hostname = receivedMessage.getNextString();
				int length = receivedMessage.getNextInt();
				
				
				// Decremented before each attempt, so the tenth pass throws before asking and at
				// most nine test codes are sent.
				int maxTries = 10;
				
				while(receivedMessage.getType() == 140) {
					
					if(--maxTries == 0) {
						throw new IOException("Quitting after 10 app setup attempts");
					}
					long testCode = listener.requestAppAuthenticationSetup(totpKey,totpUsername,hostname,length);
					// A -1 code from the listener ends the login with QuitLoginException.
					if(testCode == -1) {
						throw new QuitLoginException();
					}
					
					Message response = new Message();
					response.append(testCode);
					sendMessage(bcu, sock.getOutputStream(), response);
					
					receivedMessage = receiveMessage(bcu, inputStream);
					
					//Loops if it fails
				}
				// Closed only once the server stops answering 140, whether a test code was
				// accepted or the server moved on.
				listener.closeAppAuthenticationSetup();
				break;
			}
			}
		}
		
				
		// Only type 1 counts as success; any other type that leaves the loops fails the login,
		// with the server's first string as the reason when the message is not empty.
		if(receivedMessage.getType() != 1) {
			String reason = "<none>";
			
			if(receivedMessage.length() > 0) {
				reason = receivedMessage.getNextString();
			}
			throw new WrongPasswordException("Login failed - incorrect technician login password", reason);
		}
		
		//We have had a successful login, if remember me was checked with MFA 
		//we store the key now.
		if(readRememberKey) {
			// This message is read only after a successful login with remember chosen; the key is
			// stored under the same username and host:port used for the lookup at the next login.
			Message message = BCUtilMessenger.readMsg(bcu, inputStream);
			TechTwoTierKeyManager.setKeyFor(usernameForKey, host+":"+port, message.getNextString());
		}

		System.out.println("[TechClient] Technician authenticated.");
		
		// Post-login fields are read in a fixed order: session token, technician user, virtual
		// hostname, oldest historical session time, licence mode, licence set, trial markers,
		// failover flag, failover URL and, when present, the central time; this order must match
		// what the server writes.
		Message additionalMessage = BCUtilMessenger.readMsg(bcu, inputStream);
		credentials.setSessionToken(additionalMessage.getNextByteArray());
		techUser = TransientTechUser.fromMessage(additionalMessage.getNextMessage());
		if(CentralDebugging.TC_PRINT_OUT_TECH_USER) System.out.println(techUser.toStringDetailedInformation());
		virtualHostname = additionalMessage.getNextString();
		oldestHistoricalSession = additionalMessage.getNextLong();
		serverLicenseMode = additionalMessage.getNextInt();
		final Message licenseSetMessage = additionalMessage.getNextMessage();
		if(licenseSetMessage == null || licenseSetMessage.length() == 0) {
			serverLicenseSet = null;
		} else {
			serverLicenseSet = LicenseSet.fromMessage(licenseSetMessage);
		}
		Message trials = additionalMessage.getNextMessage();
		storeTrialMarkers(trials);
		
		
		// Both failover fields are read in every case, but the override is applied only outside
		// the server JVM and only when the flag is set.
		boolean applyFailoverUrl = additionalMessage.getNextBoolean();
		String failoverUrl = additionalMessage.getNextString();
		
		// The central time is optional and is read only when more data remains.
		if(additionalMessage.hasNext()) {
			long centralTime = additionalMessage.getNextLong();
			OneClock.print(centralTime);
		}
		

		if(!ServerManagement.isServerJVM()) {
			if(applyFailoverUrl) {
				System.out.println("[HAF] Apply failover URL override: "+applyFailoverUrl);
				System.out.println("[HAF] Failover URL override: "+failoverUrl);
				SHFailoverUpdater.overrideFailoverURL(failoverUrl);
				try { FailoverMonitor.checkSetup(true); } catch (Throwable x) { x.printStackTrace(); }
			}
		}
		
		this.addNewServerConfigListener(new TechServerConfigListener() {
		});
		
		
		
		System.out.println("[TechClient] Setting up proxy demultiplexer");
		// From here on the socket streams are used only through the multiplexer; the login
		// exchanges above must finish first because they read and write the streams directly.
		mxout = new MultiplexerOutputStream(sock.getOutputStream());
		mxin = new MultiplexerInputStream(sock.getInputStream(),"TechClient-ProxyDemultiplexer");
		mxin.showBufferMaxouts(true);
		
		trans_BCU = bcu;
		// Transactions run over plane 0, and the handshake BCUtil is reused for their payloads.
		client = new BasicMTTransactionClient(mxin.getInputStream((short)0,"Tech Server Plane"),mxout.getOutputStream((short)0));
		// A reply not received within 120000 ms (two minutes) times out, and doTransactionInternal
		// then stops the link.
		client.setDefaultResponseTimeout(120000);

		// Threads from an earlier connection are told to stop before their replacements are made.
		if(notifier != null) notifier.die();
		if(processor != null) processor.die();
		//Periodically prompt the listener to refresh the customer, live and demo lists
		if(poller != null) poller.die();
		// The poller must exist before the Notifier is built, because the Notifier captures the
		// current poller to kill when it ends; the processor must also exist before the Notifier
		// starts, as every notification is queued on it.
		poller = new Poller();
		processor = new TechClientMessageProcessor();
		notifier = new Notifier(bcu,mxin.getInputStream((short)1,"Tech Notify Plane"));
		if(processor != null && !processor.isAlive()) {
			processor.start();
		}
		if(notifier != null && !notifier.isAlive()) {
			notifier.start();
		}

		if(messageIDsToPrefetch == null) {
			// The default list is 100000, 16000, 68002 and 68007; three of these are the requests
			// that fetchKeyServerSwitches, getLastBackup and fetchEncryptionKeys send below, so
			// those calls are answered from the cache.
			messageIDsToPrefetch = new int[] { 100000, 16000, 68002, 68007 };
		}

		System.out.println("[TechClient] Prefetching common requests");

		// Runs before the fetches below so they find their replies cached; a failure here
		// propagates and aborts the connect.
		prefetchAndCacheSimpleRequests(messageIDsToPrefetch);
		
		
		// Each startup fetch has its own try, so one failed fetch stops neither the others nor the
		// connect.
		try {
			System.out.println("[TechClient] Fetching additional content");
			fetchAdditionalContent(langfilename);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		try {
			System.out.println("[TechClient] Fetching server configuration.");
			fetchKeyServerSwitches();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		try {
			System.out.println("[TechClient] Fetching last backup time.");
			// getLastBackup returns -1 when the server's reply is empty, and that turns the backup
			// warning on.
			showBackupWarning = getLastBackup() == -1L;
			System.out.println("[TechClient] Show backup warning? "+showBackupWarning);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		try {
			System.out.println("[TechClient] Fetching encryption keys");
			fetchEncryptionKeys();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		// The status listener is attached only once the link is fully set up.
		if(status != null) {
			setLinkStatusListener(status);
		}
		
		// Last step of every connect, after the startup fetches; subclasses override
		// createExtension to add their own setup.
		createExtension(inSession);
	}

	private Message checkForError(Message receivedMessage)
			throws WrongPasswordException {
		if(receivedMessage.getType() == -1) {
			String reason = "<none>";
			
			if(receivedMessage.length() > 0) {
				reason = receivedMessage.getNextString();
			}
			throw new WrongPasswordException("Login failed - incorrect technician login password", reason);
		}
		return receivedMessage;
	}

	/**
	 * Compares the protocol case-insensitively, so HTTPS and http both pass while file or ftp URLs
	 * do not.
	 */
	private static boolean isWebURL(URL url) {
		String protocol = url.getProtocol();
		return "https".equalsIgnoreCase(protocol) || "http".equalsIgnoreCase(protocol);
	}

	/**
	 * These four types are the MFA prompts the login switch handles; any other type ends MFA
	 * handling.
	 */
	private boolean isMFARequiredResponse(Message loginResponse) {
		int success = loginResponse.getType();
		return success == 140
				|| success == 100
				|| success == 150
				|| success == 120;
	}

	/**
	 * Writes one message through the BCUtil framing and flushes the socket before the caller
	 * blocks on a reply.
	 */
	private void sendMessage(BCUtil bcu,OutputStream outputStream, Message m)
			throws IOException {
		BCUtilMessenger.writeMsg(bcu, outputStream, m);
		sock.getOutputStream().flush();
	}

	/**
	 * Blocks until a whole message arrives; the parameter, despite its name, is the input stream.
	 */
	private Message receiveMessage(BCUtil bcu, InputStream outputStream) throws IOException {
		return BCUtilMessenger.readMsg(bcu, outputStream);
	}

	private String getMachineHostname() {
		return JWGenericOS.getInstance().getHostname();
	}

	/**
	 * Asks the server for content in the given language; an empty reply leaves the map null,
	 * otherwise element 0 is a compressed byte array decoded into the map.
	 */
	private void fetchAdditionalContent(String language) throws Exception {
		final Message m = new Message(198100);
		m.append(language);
		final Message ret = doTransact(m);
		
		if(ret.length() == 0) {
			additionalContentMap = null;
		} else {
			additionalContentMap = TypedMap.fromCompressedBytes(ret.getNextByteArray());
		}
	}
	
	/**
	 * Does nothing in the server JVM. Otherwise it clears all local trial markers and then stores
	 * each feature name and marker pair in order, so an empty list leaves no markers; errors are
	 * printed, not thrown.
	 */
	private void storeTrialMarkers(Message trials) {
		if(ServerManagement.isServerJVM()) return;
		try {
		final TrialUtil tu = TrialUtil.getTU();
		System.out.println("[Trial] Clearing");
		tu.clearAllTrials();
		
		while(trials.hasNext()) {
			final String feature = trials.getNextString();
			final byte[] marker = trials.getNextByteArray();
			
			System.out.println("[Trial] Storing "+feature);
			tu.setRawLocalTrialMarker(feature, marker);
		}
		
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
	
	public void addNewServerConfigListener(TechServerConfigListener listener) {
		synchronized (newServerConfigListeners) {
			newServerConfigListeners.add(listener);
		}
	}

	/**Prefetch and store a list of independant messages in a form which the doTransact class will understand; any messages already stored will be removed when fetched.
	 */
	private void prefetchAndCacheSimpleRequests(int[] messageIDs) throws Exception {
		// Adds the first messageIDs.length replies to the cache, creating the list if needed;
		// doTransactionInternal later hands out each entry once, matched by type.
		final Message[] results = batchFetchSimpleRequests(messageIDs);
		
		synchronized (PREFETCH_CACHE_LOCK) {
			if(prefetchedIDToMessageResultsList == null) prefetchedIDToMessageResultsList = new ArrayList<>();
			prefetchedIDToMessageResultsList.addAll(Arrays.asList(results).subList(0, messageIDs.length));
		}
		
	}

	/**Performs a batch simple request operation
	 * @param messageIDs The message IDs to fetch
	 * @return An array of the responses (can be any ID)
	 * @throws Exception
	 */
	private Message[] batchFetchSimpleRequests(int[] messageIDs)  throws Exception {
		// Sends one 67000 request listing every ID and returns each element of the reply as a
		// Message, in reply order; the reply can hold any number of elements.
		Message m = new Message(67000);
		for(int messageID:messageIDs) m.append(messageID);
		System.out.println("[TechClient] Requesting batch simple requests");
		final long start = System.currentTimeMillis();
		m = doTransact(m);
		System.out.println("[TechClient] Received batch simple requests (took "+(System.currentTimeMillis()-start)+"ms)");
		int responseCount = m.length();
		Message[] responses = new Message[responseCount];
		
		for(int i=0;i<responseCount;i++) {
			responses[i] = (Message) m.get(i);	
		}

		return responses;
	}

	/**
	 * Runs on its own thread: messages queued by addNotification or insertNotifications are taken
	 * as a batch and dispatched in order, with consecutive machine adds and removes grouped into
	 * array callbacks.
	 */
	class TechClientMessageProcessor extends Thread {
		private boolean block = false;
		private boolean die = false;
		
		/**
		 * When more than this many messages are waiting, new ones are not queued and a warning is
		 * printed instead.
		 */
		private final int MAX_NOTIFICATIONS = 50000;
		private final Object notifications_WAIT = new Object();
		private final Object notifications_LOCK = new Object();
		private ArrayList<Message> notifications = new ArrayList<>();
		private long lastNotificationBatchID = -1;
		
		TechClientMessageProcessor() {
			super("TechClientProcessor");
		}
		
		void die() {
			die = true;
		}

		/**
		 * Puts a decoded batch ahead of anything still waiting and keeps the passed list as the
		 * new queue, so the caller must not use it afterwards; pending [x] plus batch [a, b] gives
		 * [a, b, x].
		 */
		void insertNotifications(ArrayList<Message> batched) {
			synchronized (notifications_LOCK) {
				batched.addAll(notifications);
				notifications = batched;
			}
		}
		
		long notificationCount = 0;
		long nextNotificationPrintout = 0;
		
		/**
		 * Counts and queues one message, printing the count at most once a minute, and then wakes
		 * the run loop.
		 */
		void addNotification(Message m) {
			synchronized (notifications_LOCK) {
				notificationCount++;
				
				// Over the cap the message is dropped and only the warning is printed; it is still
				// counted.
				if(notifications.size() > MAX_NOTIFICATIONS) {
					System.out.println("***WARNING*** Unable to sustain notification processing, "+notifications.size()+" on "+sock.getConnectionID());
				} else {
					final long now = TimingClock.currentTimeMillis();
					// The first message after the 60000 ms window prints the count since the last
					// printout and opens a new window.
					if(now > nextNotificationPrintout) {
						nextNotificationPrintout = now+60000L;
						System.out.println("[TechClient] Received "+notificationCount+" notifications in the last minute on "+sock.getConnectionID());
						notificationCount = 0;
					}
					notifications.add(m);
				}
			}
			
			// The wake-up happens outside notifications_LOCK, so the run loop can take that lock
			// as soon as it wakes.
			synchronized (notifications_WAIT) {
				notifications_WAIT.notifyAll();
			}
		}

		/**
		 * Waits at most a second when the queue is empty, pauses 50 ms so more messages can
		 * gather, and then takes the whole queue at once.
		 */
		public void run() {
			System.out.println("[TechClientProcessor] ["+hashCode()+"] Starting...");
			
			try {
				
				while(!die) {
					boolean skip = false;
					
					synchronized (notifications_LOCK) {
						if(notifications.size() > 0) {
							skip = true;
						}
					}
					
					// A timed wait also covers a notify that arrives between the emptiness check
					// and this wait, since the loop checks again within a second.
					if(!skip) {
						synchronized (notifications_WAIT) {
							notifications_WAIT.wait(1000);
						}
					}
					
					
					// The short pause lets more notifications arrive before the batch is taken.
					try { Thread.sleep(50); } catch (Exception x) { }
					ArrayList<Message> list;
					
					synchronized (notifications_LOCK) {
						// Skips this round when blocked or when nothing is queued; otherwise it
						// swaps in a fresh list under the lock, so producers keep queuing while
						// this batch is dispatched.
						if(block || notifications.size() == 0) continue;
						list = notifications;
						notifications = new ArrayList<>();
					}
					
					//Machine adds and removes are batched from the notifications
					ArrayList<Machine> added = null;
					ArrayList<Machine> removed = null;

					if(CentralDebugging.TECH_UI_MACHINE_NOTIFICATIONS) System.out.println("[TechClientProcessor] TechUI processing "+list.size()+" notifications from "+sock.getConnectionID());
					
					// Consecutive adds and removes are collected, and any other message first
					// flushes the collected adds, then the removes, so it is dispatched after
					// them. For [add A, add B, remove C, online D], machinesAdded([A, B]) and
					// machinesRemoved([C]) run before D; within one run all adds are passed before
					// all removes, and null entries are skipped.
					for(Message m:list) {
						if(m == null) continue;
						
						if(m.getType() == 10007000) {
							if(added == null) added = new ArrayList<>();
							added.add(new Machine(m.getNextMessage()));
							continue;
						} else if(m.getType() == 10010000) {
							if(removed == null) removed = new ArrayList<>();
							removed.add(new Machine(m.getNextMessage()));
							continue;
						} else {
							//Process remove and add lists
							processBatch(added, true, false);
							processBatch(removed, false, true);
							if(added != null)  added.clear();
							if(removed != null) removed.clear();
						}
						
						processNotify(m);
					}

					
					//Process remove and add lists
					processBatch(added, true, false);
					// Flushes the adds and removes collected at the end of the batch, after the
					// last other message.
					processBatch(removed, false, true);
					
				}
			} catch(Exception e) {
				// Reaching here ends the thread, since errors during dispatch are caught in
				// processBatch and processNotify; with stack printing on, only the innermost cause
				// is printed.
				if(CentralDebugging.PRINT_STACK_ON_CONNECTION_FAIL) {
					Throwable ee = e;
					while(ee.getCause() != null) {
						ee = ee.getCause();
					}
					ee.printStackTrace();
				} else {
					System.out.println("[TechClientProcessor] "+e);
				}
			} finally {
				System.out.println("[TechClientProcessor] ["+hashCode()+"] Terminated");	
			}
		}
		
		/**
		 * Passes the array to machinesAdded when added is true, otherwise to machinesRemoved; null
		 * or empty lists are skipped, calls over 50 ms are logged, and errors are printed so the
		 * processor keeps running.
		 */
		private void processBatch(ArrayList<Machine> machines,boolean added,boolean removed) {
			try {
			if(machines == null || machines.size() == 0) return;
			final Machine[] tmp = machines.toArray(new Machine[0]);

			if(added) {
				long T = System.currentTimeMillis();
				listener.machinesAdded(tmp);
				T = System.currentTimeMillis()-T;
				if(T > 50) System.out.println("[Notifications] Processed "+tmp.length+" machine adds in "+T+"ms");
			} else {
				long T = System.currentTimeMillis();
				listener.machinesRemoved(tmp);
				T = System.currentTimeMillis()-T;
				if(T > 50) System.out.println("[Notifications] Processed "+tmp.length+" machine removes in "+T+"ms");
			}
			} catch (Throwable x) {
				x.printStackTrace();
			}
		}

		/**
		 * Shared across notifications and passed only to machines built from 10012000 data-change
		 * messages.
		 */
		MachineScreenshotCache screenshotCache = MachineScreenshotCache.createDataCache();
		
		/**
		 * Dispatches one message by type; every branch sits inside one catch, so a bad message is
		 * printed and the processor goes on. Handling time is measured, and any message taking
		 * over 100 ms is logged.
		 */
		private void processNotify(Message m)  {
			long Tnotify =  TimingClock.currentTimeMillis();

			try {
			

				final int type = m.getType();

				// A compressed wrapper: it is decompressed and queued again, so its content is
				// dispatched later, behind anything already waiting.
				if(type == -2147483647) {
					m = MessageUtils.decompress(m);
					addNotification(m);
				} else if(type == 10028000) {
					// A batch holds a count, a gzip byte array of that many serialised messages
					// and a batch ID that is expected to be one more than the previous batch's ID.
					final int count = m.getNextInt();
					byte[] dat = m.getNextByteArray();
					
					final long batchID = m.getNextLong();
					if(CentralDebugging.TECH_UI_MACHINE_NOTIFICATIONS_DUMP) {
						System.out.println("[TechClient] Notification batch size is "+dat.length+"b, n="+count+" from "+sock.getConnectionID());
					} else if(dat.length > 1024) {
						System.out.println("[TechClient] Notification batch size is "+dat.length/1024+"k, n="+count+" from "+sock.getConnectionID());
					}
					
					// Only a gap is reported, e.g. previous 41 and current 43; the batch is still
					// processed and its ID recorded.
					if(lastNotificationBatchID != -1 && batchID != lastNotificationBatchID+1) {
						System.out.println("[TechClient] [WARNING] Missing notifications detected (currentBatchID:"+batchID+" previousBatchID:"+lastNotificationBatchID+")");
					}
					lastNotificationBatchID = batchID;
					
					// Messages are read until the count is reached; an early end of data keeps
					// those already read, and other read errors are printed and keep them too.
					final ByteArrayInputStream bin = new ByteArrayInputStream(dat);
					final GZIPInputStream gzin = new GZIPInputStream(bin);
					
					final ArrayList<Message> list = new ArrayList<>();
					
					try {
						for(int i=0;i<count;i++) {
							Message toProcess = MessageUtils.readMessage(gzin);
							if(CentralDebugging.TECH_UI_MACHINE_NOTIFICATIONS_DUMP) System.out.println("[TechClient] Notification "+toProcess.getType()+" ("+i+" / "+count+") is "+MessageUtils.roughSize(toProcess));

							list.add(toProcess);
						}
					} catch (java.io.EOFException eof) {
						
					} catch (IOException x) {
						x.printStackTrace();	
					}
					
					// The decoded messages go ahead of anything still queued, so this batch is
					// dispatched before later arrivals.
					insertNotifications(list);
					
				} else if(type == 10026000) {
					// Each element is queued in turn, behind what is already waiting.
					System.out.println("[TechClient] Batch notify x"+m.length());
					for(int i=0;i<m.length();i++) {
						Message toProcess = m.getAsMessage(i);
						addNotification(toProcess);
					}
				} else if(type == 10022000) {
					Notification newNotification = Notification.fromMessage(m);
					listener.newNotificationReceived(newNotification);
				} else if(type == 10005500) {
					try {
						// Metrics go to the first history listener whose ID matches the byte; when
						// none matches they are dropped.
						final byte id = m.getNextByte();
						HistoryMetrics metrics = HistoryMetrics.fromMessage(m.getNextMessage());
						for(HistoryListener historyListener:historyListeners) {
							if(historyListener.getHistoryID() == id) {
								historyListener.metricResults(metrics);
								break;
							}
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				} else if(type == 10005200) {
					try {
						// Alert history results are a byte ID, a finished flag and a count of
						// elements; they are sorted newest first and given to the first alert
						// history listener with that ID.
						final byte id = m.getNextByte();
						final boolean isFinished = m.getNextBoolean();
						final int resultSize = m.getNextInt();
						final ArrayList<HistoryElement> results = new ArrayList<>();
						for(int i=0;i<resultSize;i++) {
							results.add(HistoryElement.fromMessage(m.getNextMessage()));
						}
						results.sort((o1,o2) -> -1*Long.compare(o1.getTime(), o2.getTime()));
						for(AlertHistoryListener historyListener:alertHistoryListeners) {
							if(historyListener.getHistoryID() == id) {
								historyListener.searchResults(results, isFinished);
								break;
							}
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				} else if(type == 10005000) {
					try {
						// Session history results are read the same way, sorted newest first by
						// start time, and marked as recorded when a local video file exists for
						// the session.
						final byte id = m.getNextByte();
						final boolean isFinished = m.getNextBoolean();
						final int resultSize = m.getNextInt();
						final ArrayList<AbstractSession> results = new ArrayList<>();
						for(int i=0;i<resultSize;i++) {
							results.add(AbstractSession.fromMessage(m.getNextMessage()));
						}
						results.sort((o1,o2) -> -1*Long.compare(o1.getStartTime(), o2.getStartTime()));
						
						for(AbstractSession session:results) {
							if(TechVideoRepository.getVideoFileFor(session).exists()) {
								session.setHasSessionRecording(true);
							}
						}
						
						for(HistoryListener historyListener:historyListeners) {
							if(historyListener.getHistoryID() == id) {
								historyListener.searchResults(results, isFinished);
								break;
							}
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				} else if(type == 10025000) {
					// Both connection progress notices are ignored unless
					// doSgUpdatingNotifications is set.
					if(doSgUpdatingNotifications) {
						System.out.println("[TechClient] Notified by server that waiting for remote user to accept connection");
						listener.waitingForRemoteUserToAccept();
					}
				} else if(type == 10024000) {
					if(doSgUpdatingNotifications) {
						System.out.println("[TechClient] Notified by server that currently connecting SG session is updating on remote side");
						listener.sgUpdatingDuringConnect();
					}
				} else if (type == 10029000) {
					final long serverConfigInstanceID = m.getNextLong();
					System.out.println("[TechClient] Notified by server of a config change");
					listener.configChangedOnServer(serverConfigInstanceID);
				} else if(type == 10001000) {
					if(CentralDebugging.PX_LIST_UPDATES) System.out.println("Notified that machine list has changed");
					listener.customerListChanged();
				} else if(type == 10003000) {
					if(CentralDebugging.PX_DETAILED_MONITORING) System.out.println("Notified that the customer live list has changed");
					listener.customerLiveListChanged();
				} else if(type == 10006000) {
					if(CentralDebugging.PX_DETAILED_MONITORING) System.out.println("Notified that a big screenshot is ready");
					// Wakes every thread waiting on bs_LOCK.
					synchronized (bs_LOCK) {
						bs_LOCK.notifyAll();
					}
				} else if(type == 10017000) {
					// Licence updates arrive as mode, trial markers and licence set, an order that
					// differs from the login message; an empty or null set clears
					// serverLicenseSet.
					serverLicenseMode = m.getNextInt();
					storeTrialMarkers(m.getNextMessage());
					final Message licenseSetMessage = m.getNextMessage();
					if(licenseSetMessage == null || licenseSetMessage.length() == 0) {
						serverLicenseSet = null;
					} else {
						serverLicenseSet = LicenseSet.fromMessage(licenseSetMessage);
					}
					System.out.println("[TechClient] Notified of server license state change: "+serverLicenseMode);
					if(listener != null) listener.licenseChanged();
				} else if(type == 10027000) {
					listener.peersChanged();
				} else if(type == 10023000) {
					final long centralTime = m.getNextLong();
					OneClock.print(centralTime);
				} else if(type == 10004000) {
					// Ten fixed fields are read, then optional remote-work fields: the session
					// count when more data remains, and then the licensed and used machine counts
					// when more remains after that. When they are absent the counts stay 0 and
					// remoteWorkMachinesUsed keeps its previous value.
					boolean isJoinedSessionCounts = m.getNextBoolean();
					boolean isEvaluation = m.getNextBoolean();
					boolean isPlan2 = m.getNextBoolean();
					int allSessions = m.getNextInt();
					int maxSHSessions = m.getNextInt();
					int maxSGSessions = m.getNextInt();
					int alertedMachines = m.getNextInt();
					int alertLimit = m.getNextInt();
					int registeredMachines = m.getNextInt();
					int machineLimit = m.getNextInt();
					int remoteWorkSessions = 0;
					int rwMachinesLicensed = 0;
					if(m.hasNext()) {
						remoteWorkSessions = m.getNextInt();
					}
					if(m.hasNext()) {
						rwMachinesLicensed = m.getNextInt();
						remoteWorkMachinesUsed = m.getNextInt();
					}
					
					// For example, 120 registered against a limit of 100 sets overMachineLimit
					// only when neither the ENT nor the BIZ trial is active; at or under the limit
					// it is always cleared.
					if(registeredMachines > machineLimit) {
						if(TrialUtil.getTU().amTrialling(TrialUtil.FEATURE_ENT)) {
							overMachineLimit = false;
						} else if(TrialUtil.getTU().amTrialling(TrialUtil.FEATURE_BIZ)) {
							overMachineLimit = false;
						} else {
							overMachineLimit = true;
						}
					} else {
						overMachineLimit = false;
					}
					
					sessionLimit = maxSHSessions;
					
					listener.updateSessionCounts(isJoinedSessionCounts,isEvaluation,isPlan2,allSessions, maxSHSessions, maxSGSessions, alertedMachines,alertLimit,registeredMachines,machineLimit,rwMachinesLicensed,remoteWorkMachinesUsed);
				} else if(type == 10021000) {
					// Pairs of ID and count are read until the message ends into a new map, which
					// then replaces alertTargetCounts rather than the old map being changed in
					// place.
					final HashMap<String,Integer> targetCounts = new HashMap<>();
					while(m.hasNext()) {
						final String ID = m.getNextString();
						final int count = m.getNextInt();
						targetCounts.put(ID, count);
					}
					alertTargetCounts = targetCounts;
				} else if(type == 10018000) {
					if(CentralDebugging.PX_LIST_UPDATES) System.out.println("Notified that alert added "+m);
					final ResourceContainer rc = ResourceSerialiser.resourceContainerFromMessage(m.getNextMessage());
					listener.alertAdded(rc);
				} else if(type == 10019000) {
					if(CentralDebugging.PX_LIST_UPDATES) System.out.println("Notified that alert removed "+m);
					final ResourceContainer rc = ResourceSerialiser.resourceContainerFromMessage(m.getNextMessage());
					listener.alertRemoved(rc);
				} else if(type == 10020000) {
					if(CentralDebugging.PX_LIST_UPDATES) System.out.println("Notified that alert updated "+m);
					// One update message may hold several alerts, and alertChanged is called for
					// each of them.
					while(m.hasNext()) {
						final ResourceContainer rc = ResourceSerialiser.resourceContainerFromMessage(m.getNextMessage());
						listener.alertChanged(rc);
					}
				} else if(type == 10007000) {
					if(CentralDebugging.PX_LIST_UPDATES) System.out.println("Notified that machine added "+m);
					final Machine machine = new Machine(m.getNextMessage());
					listener.machineAdded(machine);
				} else if(type == 10010000) {
					if(CentralDebugging.PX_LIST_UPDATES) System.out.println("Notified that machine removed "+m);
					final Machine machine = new Machine(m.getNextMessage());
					listener.machineRemoved(machine);
				} else if(type == 10010001) {
					if(CentralDebugging.PX_LIST_UPDATES) System.out.println("Notified that machine removed by ID "+m);
					final String machineID = m.getNextString();
					listener.machineRemoved(machineID);
				} else if(type == 10008000) {
					if(CentralDebugging.PX_LIST_UPDATES) System.out.println("Notified that machine online "+m);
					final Machine machine = new Machine(m.getNextMessage());
					listener.machineOnline(machine);
				} else if(type == 10009000) {
					if(CentralDebugging.PX_LIST_UPDATES) System.out.println("Notified that machine offline "+m);
					final Machine machine = new Machine(m.getNextMessage());
					listener.machineOffline(machine);
				} else if(type == 10012000) {
					// Only data-change notices build their machine with the shared screenshot
					// cache.
					final Machine machine = new Machine(m.getNextMessage(),screenshotCache);
					if(CentralDebugging.PX_LIST_UPDATES) {
						System.out.println("Notified that machine data changed "+machine.toComparisonString());
					}
					listener.machineDataChanged(machine);
				} else if(type == 10011000) {
					final Machine machine = new Machine(m.getNextMessage());
					if(CentralDebugging.PX_LIST_UPDATES) System.out.println("Notified that filterable machine info changed "+machine.toComparisonString());
					listener.machineFilterableInfoChanged(machine);
				} else if(type == 10013000) {
					final AccessSession session = new AccessSession();
					session.loadFrom(m.getNextMessage());
					if(CentralDebugging.PX_LIST_UPDATES) System.out.println("Notified that session has been added "+session);
					listener.sessionAdded(session);
				} else if(type == 10014000) {
					final AccessSession session = new AccessSession();
					session.loadFrom(m.getNextMessage());
					if(CentralDebugging.PX_LIST_UPDATES) System.out.println("Notified that session has been removed "+session);
					listener.sessionRemoved(session);
				} else if(type == 10015000) {
					// Element 0 names the activity: the message replaces the entry stored under
					// that name, and threads waiting on the previous entry are woken.
					final String activity = m.getAsString(0);
					final Object LOCK;
					
					synchronized (minis_LOCK) {
						LOCK = minis.get(activity);
						minis.put(activity, m);
					}
					
					synchronized (LOCK) {
						LOCK.notifyAll();
					}
				} else if(type == 1589706781) {
					// A run response carries the reply, the listener ID and the machine ID; it
					// reaches the listener registered under that ID, and is dropped when none is
					// registered.
					final Message response = m.getNextMessage();
					final long listenerID = m.getNextLong();
					final String machineID = m.getNextString();


					if(LocalSwitches.DEV_acculogToolsAndScriptingAPI) Acculog.log("[RunResponse] Notifying run response listener on tech client of response - (machine: "+machineID+") "+response);
					notifyResponseListener(listenerID, response,machineID);
				} else if(type == 10030000) {
					final long transferID = m.getNextLong();
					final long progress = m.getNextLong();

					final FSProgress fsProgress = crossTransfers.get(transferID, 90000);
					fsProgress.transferredBytes(progress);
				} else if(type == 10032000) {
					final Message tagRepositoryMessage = m.getNextMessage();
					listener.tagRepositoryUpdated(tagRepositoryMessage);
				} else if(type == 10033000) {
					final String[] path = m.getNextStringArray();
					final MetadataContainer metadata = new MetadataContainer(m.getNextMessage());
					listener.groupMetadataSet(path, metadata);
				} else if(type == 10033010) {
					final ChatMessage chatMessage = ChatMessage.fromMessage(m);
					handleChatMessage(chatMessage);
				} else if(type == 10033011) {
					final BasicTechUser basicTechUser = BasicTechUser.fromMessage(m.getNextMessage());
					handleTechnicianOnline(basicTechUser);
				} else if(type == 10033012) {
					final BasicTechUser basicTechUser = BasicTechUser.fromMessage(m.getNextMessage());
					handleTechnicianOffline(basicTechUser);
				} else if(type == 10033015) {
					// Disconnects and returns at once, so the timing log below is skipped for this
					// message.
					System.out.println("[TechClient] Server has instructed this technician to logout immediately.");
					disconnect("Session termination instructed from server");
					return;
				} else if(type == 10033014) {
					final String customerID = m.getNextString() ;
					final Message machineInfoMessage = m.getNextMessage();
					final MachineInfo machineInfo = MachineInfo.fromMessage(machineInfoMessage, false);
					listener.customerInfoUpdated(customerID, machineInfo );
				} else {
					// Unknown types go to the extension hook, and the type is logged only when the
					// hook returns false.
					if(!notifyExtension(m)) {
						System.out.println("[TechClient] Received an unknown notification ("+type+")");
					}
				}
			} catch (Throwable x) {
				x.printStackTrace();
			}
			

			Tnotify = TimingClock.currentTimeMillis() - Tnotify;
			
			if(CentralDebugging.TECH_CLIENT_SHOW_ALL_NOTIFICATIONS) System.out.println("[TechClient] Dealt with notification ("+Tnotify+"ms): "+m.toString(2,false, GeneralPC.REFS));
			
			if(Tnotify > 100L) System.out.println("[TechClient] Took "+Tnotify+"ms to process "+m);
		}
	}
	
	/**
	 * Reads server switches from the 100000 reply, which comes from the prefetch cache at connect,
	 * into static flags; the fields are read in a fixed order that must match what the server
	 * writes.
	 */
	private void fetchKeyServerSwitches() throws Exception {
		Message m = new Message(100000);
		m = doTransact(m);
		
		CentralDebugging.VERY_LARGE_SCALE_SG = m.getNextBoolean();
		if(CentralDebugging.VERY_LARGE_SCALE_SG) {
			System.out.println("Operating for Very Large Scale SG Deployments");
		}
		ClientFeatures.showPerformanceMetricsInAccessTab = m.getNextBoolean();
		
		QuaneVikEventRepository.getRepository().setShowPerformanceEvent(ClientFeatures.showPerformanceMetricsInAccessTab);
	
		OpusConfig.bitRate = m.getNextInt();
		
		System.out.println("[TechClient] Default bitrate is "+OpusConfig.bitRate);
				
		//Update the licensing
		ClientFeatures.multiLicense = m.getNextBoolean();
		ClientFeatures.enableRLEMaxColours = m.getNextInt();
		ClientFeatures.disableNoCaptureSleepOnInput = m.getNextBoolean();
		ClientFeatures.compressionLevel = m.getNextInt();
		// -1 means no custom compression level, and the same holds for the compression type below;
		// any other value is logged.
		if(ClientFeatures.compressionLevel != -1) {
			System.out.println("[TechClient] Custom compression level set to "+ClientFeatures.compressionLevel);
		}
		ClientFeatures.compressionType = m.getNextByte();
		if(ClientFeatures.compressionType != -1) {
			System.out.println("[TechClient] Custom compression type set to "+ClientFeatures.compressionType);
		}
 		
 		// A positive colour limit turns RLE on with that limit, and zero or a negative value turns
 		// it off; e.g. 16 enables RLE capped at 16 colours.
 		if(ClientFeatures.enableRLEMaxColours > 0) {
 			CentralDebugging.SCR_USE_COLOUR_RLE = true;
 			CentralDebugging.SCR_RLE_MAX = ClientFeatures.enableRLEMaxColours;
 			System.out.println("[TechClient] RLE is enabled and limited to "+CentralDebugging.SCR_RLE_MAX+" colours");
 		} else {
 			CentralDebugging.SCR_USE_COLOUR_RLE = false;
 			System.out.println("[TechClient] RLE is disabled");
 		}
 		
 		ClientFeatures.manageUAC = m.getNextBoolean();
		ClientFeatures.showProvider = m.getNextBoolean();
		ClientFeatures.showFileTransferAndDiagnosticsOverride = m.getNextBoolean();
		
		ClientFeatures.diagnosticsStartsOff = m.getNextBoolean();
		
		ClientFeatures.novartis = m.getNextBoolean();
	}
	
	/**
	 * Returns -1 when the reply is empty, otherwise its first long; at connect the 68002 reply
	 * comes from the prefetch cache when it was prefetched, and later calls go to the server.
	 */
	public long getLastBackup() throws Exception {
		Message m = new Message(68002);
		m = doTransact(m);
		if(m.length() == 0) return -1;
		return(m.getNextLong());
	}
	
	/**
	 * Reads a count followed by that many base64 keys and adds each to ClientEncryption.INSTANCE;
	 * a count of 0 adds nothing.
	 */
	private void fetchEncryptionKeys() throws Exception {
		Message m = new Message(68007);
		m = doTransact(m);
		final int count =  m.getNextInt();
		for(int i=0;i<count;i++) {
			final String base64Key = m.getNextString();
			ClientEncryption.INSTANCE.addDataListEncryptionKey(base64Key);
		}
	}

	/**
	 * The out-of-band listener, which reports with the CUSTOMER_LINK_DOWN text, is added only when
	 * addLinkStatusListener returns true.
	 */
	public void setLinkStatusListener(NodeLinkStatusListener status) {
		if(sock.addLinkStatusListener(status)) {
			sock.addOutOfBandListener(new ChainedLinkStatusListener(status, Language.get("CUSTOMER_LINK_DOWN")));
		}
	}

	/**
	 * Stops the threads, closes the demultiplexer and stops the link, each step in its own try so
	 * a failure cannot skip the later ones; the Notifier kills its poller once its read loop ends.
	 */
	public void disconnect(String reason) {
		System.out.println("[TechClientBase] disconnected because of "+reason);
		
		
		try {if(notifier != null) notifier.die();} catch (Throwable xx) {  }
		try {if(processor != null) processor.die();} catch (Throwable xx) {  }
		try { if(mxin != null) mxin.closeAll(); } catch (Throwable xx) {  }
		try { if(sock.isAlive() && !sock.isDown()) sock.stop(reason); } catch (Throwable xx) {  }

	}

	/**
	 * The token stored from the post-login message.
	 */
	public byte[] getSessionID() {
		return credentials.getSessionToken();
	}

	/**
	 * Sends m and waits for its reply, throwing on a server error, an unimplemented request or a
	 * session limit.
	 */
	protected Message doTransact(Message m) throws TechClientServerException, SessionLimitExceededException, IOException {
		return doTransactionInternal(m, true);
	}

	/**
	 * Uses the client's default response timeout, which connect sets to 120000 ms.
	 */
	protected Message doTransactionInternal(Message m,boolean requiresResponse) throws SessionLimitExceededException,TechClientServerException, IOException {
		return doTransactionInternal(m, requiresResponse, client.getDefaultResponseTimeoutDurationMS());
	}

	/**
	 * Answers from the prefetch cache when it can; otherwise it wraps the request, waits on plane
	 * 0 for the reply and checks the reply's type.
	 */
	protected Message doTransactionInternal(Message m,boolean requiresResponse, long timeoutMSOverride) throws SessionLimitExceededException,TechClientServerException, IOException {
		// On the Swing event thread, a request that needs no reply is handed to a worker and null
		// is returned; the worker's doSend calls back in off the event thread and so takes the
		// normal path. A request that needs a reply still runs on the event thread, with a printed
		// warning.
		if(SwingUtilities.isEventDispatchThread()) {
			if(!requiresResponse) {
				//Hand it to a worker thread
				doAsyncSubscriptionJob(m);
				return null;
			}
			
			new Exception("***WARNING*** TC used on EDT").printStackTrace(System.out);
			
		}
		
		final Message orig = m;
		
			// The first cached entry whose type equals the request's type is removed and returned,
			// so each prefetched reply is used once; after prefetching 68002, the first
			// getLastBackup is answered here and the second goes to the server. Errors while
			// reading the cache are printed and the request is then sent normally.
			synchronized (PREFETCH_CACHE_LOCK) {
				try {
					if(prefetchedIDToMessageResultsList != null) {
						//At this point we have prefetched and stored some messages
						//If we have stored a message against this ID then return it; otherwise move on
						
						Message result = null;
						for(int i=0;i<prefetchedIDToMessageResultsList.size();i++) {
							Message cachedMessage = prefetchedIDToMessageResultsList.get(i);
							if(cachedMessage.getType() == m.getType()) {
								result = prefetchedIDToMessageResultsList.remove(i);
								break;
							} else {
								if(prefetchedIDToMessageResultsList.size() == 0) {
									prefetchedIDToMessageResultsList = null;
									break;
								}
							}
						}
						
						if(result != null) {
							return result;
						}
					} 
				} catch (Throwable t) {
					System.out.println("[TechClient] Cached result for message ("+m.getType()+") could not be retrieved: "+t.getMessage());
				}
			}
		
			Message unencrypted_streamed = null;

			// The request is serialised, compressed, wrapped with trans_BCU and sent as a single
			// byte-array element; the reply is decoded in the reverse order.
			Message tmp = new Message();
			tmp.append(trans_BCU.wrap(BestCaseCompressor.compress(MessageUtils.messageToBytes(m))));

			Message enc;
			try {
				// A cleared or dead client stops the link at once and rethrows; a timeout also
				// stops the link and is reported as an IOException with the localized disconnected
				// title.
				if(client == null) throw new AbstractMTTransactionClient.MTTTransactionClientIsDeadException("The transaction client has been cleared");
				enc = client.doTransaction(tmp, timeoutMSOverride);
			} catch (AbstractMTTransactionClient.MTTTransactionClientIsDeadException ex) {
				sock.stopImmediate("TechClient has been disconnected");
				throw ex;
			} catch(AbstractMTTransactionResponse.MessageTransactionTimeoutException ex) {
				sock.stopImmediate("The remote machine is not responding");
				throw new IOException(Language.get("DISCONNECTED_TITLE"), ex);
			}

			byte[] tmpdat = (byte[]) enc.get(0);
			m = MessageUtils.bytesToMessage(BestCaseCompressor.decompress(trans_BCU.unwrap(tmpdat)));
	
			if(unencrypted_streamed != null) {
				System.out.println("Appending "+unencrypted_streamed.length()+" streamed messages...");
				m.appendAll(unencrypted_streamed);
				unencrypted_streamed = null;
			}
			
			// Types -1 and -2 become TechClientServerException built from the server error, -3
			// becomes SessionLimitExceededException with element 0 as its text, 1 is a plain
			// result and 2 a gzip-compressed one; any other type is reported as an unknown
			// failure.
			if(m.getType() == -1) {
				ServerError error = ServerError.fromMessage(m);
				System.out.println("[TechClient] ERROR in transaction "+m+" returned for "+orig);
				throw new TechClientServerException(error, "Error processing this request");
			} else if(m.getType() == -2) {
				ServerError error = ServerError.fromMessage(m);
				throw new TechClientServerException(error, "Unimplemented request");
			} else if(m.getType() == -3) {
				throw new SessionLimitExceededException((String) m.get(0));
			} else if(m.getType() == 1 || m.getType() == 2) {
				
			} else {
				ServerError error = ServerError.fromMessage(m);
				throw new TechClientServerException(error, "Unknown transaction failure "+m.getType());
			}
			
				//Get message
				if(m.getType()== 2) {
					// A type 2 reply holds a gzip byte array in element 0 that decodes to the
					// actual result message.
					m = MessageUtils.bytesToMessage(GZIPer.s_decompress((byte[])m.get(0)));
				}
		
		return m;
	}

	/**
	 * Called on the processor thread; the listener runs while respListeners_LOCK is held, so
	 * registration and removal wait until it returns.
	 */
	private void notifyResponseListener(long id,Message response,String machineID)  {
		synchronized (respListeners_LOCK) {
			final MachineResponseListener listener = respListeners.get(id);
			if(listener != null) {
				listener.machineResponse(machineID, response);
			}
		}
	}

	/**Handle a new chat message from a technician on the server */
	private void handleChatMessage(ChatMessage chatMessage) {
		System.out.println("[TechClient] New chat message: "+chatMessage);
		// Listeners are called on the processor thread while the list is locked.
		synchronized (chatClientListeners) {
			for(ChatClientListener listener:chatClientListeners) {
				listener.newChatMessage(chatMessage);
			}
		}
	}

	/**Notifys the listeners that a technician is now online (for chat purposes) */
	private void handleTechnicianOnline(BasicTechUser basicTechUser) {
		// Maintenance users are never reported online or offline to chat listeners.
		if(basicTechUser.isMaintenanceUser()) return;
		
		System.out.println("[TechClient] Technician online: "+basicTechUser);
		synchronized (chatClientListeners) {
			for(ChatClientListener listener:chatClientListeners) {
				listener.technicianOnline(basicTechUser);
			}
		}
	}
	
	/**Notifys the listeners that a technician is now offline (for chat purposes) */
	private void handleTechnicianOffline(BasicTechUser basicTechUser) {
		if(basicTechUser.isMaintenanceUser()) return;
		
		System.out.println("[TechClient] Technician offline: "+basicTechUser);
		synchronized (chatClientListeners) {
			for(ChatClientListener listener:chatClientListeners) {
				listener.technicianOffline(basicTechUser);
			}
		}
	}	

	/**
	 * Runs doSend on the shared threadManager; failures are only printed, since no caller waits on
	 * the job.
	 */
	protected void doAsyncSubscriptionJob(final Message m) {
		threadManager.runImmediately(() -> {
			try {
				doSend(m);
			} catch (Throwable t) {
				System.out.println("***WARNING*** TC UI missed exception "+t);
				t.printStackTrace();
			}
		});
	}
	
	protected void createExtension(boolean inSession) {
		//By default, we run without extensions. Subclasses
		//override this to create one
	}

	/**
	 * Receives the notification types processNotify does not handle; returning false makes
	 * processNotify log the type as unknown.
	 */
	protected boolean notifyExtension(Message m) throws Exception {
		//By default, we run without extensions. Subclasses
		//override this to notify one
		return false;
	}
	
	public static class WrongPasswordException extends NoStackTraceException {
		public final String reason;

		public WrongPasswordException(String message) {
			this(message,null);
		}
		
		public WrongPasswordException(String message, String reason) {
			super(message);
			if(reason == null) {
				System.out.println("[TechClient] Wrong password exception (reason:<<null>>)");
			} else {
				System.out.println("[TechClient] Wrong password exception (reason:"+reason+")");
			}
			this.reason = reason;
		}
	}
	
	/**
	 * Thrown when the listener returns -1 during MFA app setup.
	 */
	public static class QuitLoginException extends NoStackTraceException {
		public QuitLoginException() {
			super();
		}
	}
	

	/**
	 * Starts itself when constructed and repeats action through threadManager until killed, which
	 * the Notifier does when its read loop ends.
	 */
	class Poller extends KillableRepeatAction {
		Poller() {
			super(10, threadManager);
			start();
		}

		/**
		 * Asks for refreshes of the customer, live and demo lists whether or not any notification
		 * has arrived.
		 */
		public void action() {
			listener.customerListChanged();
			listener.customerLiveListChanged();
			listener.demoListChanged();
		}
	}
	
	/**
	 * Reads messages from plane 1 with the handshake BCUtil and hands each one to the processor
	 * until a read fails or die is set.
	 */
	class Notifier extends Thread {
		final BCUtil bcu;
		final InputStream in;
		/**
		 * Captured when the Notifier is constructed, so it is the poller made just before it in
		 * createTechClient, not one made later.
		 */
		final Poller ownPoller = poller;
		boolean die = false;
		
		Notifier(BCUtil bcu,InputStream in) {
			super("TechClientNotifier");
			this.bcu = bcu;
			this.in = in;
		}
		
		void die() {
			die = true;
		}

		public void run() {
			try {
				while(!die) {
					Message m = BCUtilMessenger.readMsg(bcu, in);
					processor.addNotification(m);
				}
			} catch(Exception e) {
				if(CentralDebugging.PRINT_STACK_ON_CONNECTION_FAIL) {
					Throwable ee = e;
					while(ee.getCause() != null) {
						ee = ee.getCause();
					}
					
					// With stack printing on, an end-of-stream cause is reported as a shutdown
					// rather than with a stack trace.
					if(ee instanceof EOFException) {
						System.out.println("[Notifier] Shutdown (EOF)");
					} else {
						ee.printStackTrace();
					}
				} else {
					System.out.println("[Notifier] "+e);
				}
			}
			// However the read loop ends, the poller that belonged to this connection is killed.
			if(ownPoller != null) ownPoller.die();
		}
	}


	/**
	 * Sends without needing a reply; on the event thread this becomes an async job.
	 */
	protected void doSend(Message m)  throws SessionLimitExceededException, TechClientServerException, IOException {
		doTransactionInternal(m,false);
	}

	/**
	 * Wraps the message for machineID in a 47000 request; off the event thread this still waits
	 * for the server's transaction reply, which is discarded.
	 */
	public void doSyncSend(String machineID, Message send) throws Exception {
    	final Message m = new Message(47000);
    	m.append(machineID);
    	m.append(send);
    	doSend(m);
    }

    /**
     * Wraps the message for machineID in a 48000 request and returns element 0 of the reply as a
     * Message.
     */
    public Message doSyncTransaction(String machineID, Message send) throws Exception {
    	final Message m = new Message(48000);
    	m.append(machineID);
    	m.append(send);
    	final Message ret = doTransact(m);
    	
    	//Unwrap the response
    	return ret.getAsMessage(0);
    }
}
