package com.syrorio.shelp.proxy;

import bcutil.BCUtil;
import com.syrorio.CentralDebugging;
import com.syrorio.gstore.MachinesCollator;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.NodelinkOutOfBandListener;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.profiles.AppProfileRepository;
import com.syrorio.sdemo.DemoQueryHandler;
import com.syrorio.sdemo.MobileQueryHandler;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.mdupload.LossyClient;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.SecureMessengerTransportProvider;
import com.syrorio.shelp.mdupload.fs.LocalFS;
import com.syrorio.shelp.mdupload.fs.RemoteFSHandler;
import com.syrorio.shelp.proxy.alerts.AlertRegistry;
import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.common.ProxyServerAPI;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.AlertAllocationListener;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;
import com.syrorio.shelp.proxy.types.interfaces.MachineRegistryInterface;
import com.syrorio.shelp.tech.admin.enterprise.PeerConfig;
import com.syrorio.shelp.tech.gstarted.TrialUtils;
import com.syrorio.shelp.tech.video.VideoConverterThread;
import com.syrorio.shelp.util.OneClock;
import com.syrorio.utils.Debugger;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.progtools.AccessLockManager;
import utils.progtools.FileCleanup;
import utils.progtools.TimeoutMap;
import utils.progtools.statemonitor.CollectionsIntrospector;
import utils.progtools.statemonitor.CollectionsMonitor;
import utils.switches.Switches;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UnrecognisedPacketHandler;

public class ProxyServer implements MachineChangeListener, NodeLinkFactoryHandler, PC, AccessManager, UDPListener,
		UnrecognisedPacketHandler, LossyMessageHandler, SecureMessengerListener, SecureMessengerTransportProvider,
		AlertAllocationListener, NotificationRegistry.NotificationImplementor, ProxyServerAPI {

	/***************************************************************************************************************
	 * One-off statistics collection
	 ***************************************************************************************************************/
	
	public static String VM_VENDOR = "";
	/**
	 * These counters start at -1 and stay there until resetDayStats zeroes them.
	 */
	public static int rsSessionCount = -1,raSessionCount = -1,presentationsRegistered = -1,maxSessionsUsed = -1,maxSessionsLic = -1;
	public static int diagSessionCount = -1,fileSessionCount = -1,terminalSessionCount = -1,tunnelSessionCount = -1,vncSessionCount = -1,screenSessionCount = -1;
	/***************************************************************************************************************
	 * Server Instance
	 ***************************************************************************************************************/
	
	public static ProxyServer INSTANCE;
	
	private static long SERVER_INSTANCE_ID;
	
	private void resetDayStats() {
		rsSessionCount = 0;
		raSessionCount = 0;
		presentationsRegistered = 0;
		maxSessionsUsed = 0;
		maxSessionsLic = 0;
		diagSessionCount = 0;
		fileSessionCount = 0;
		terminalSessionCount = 0;
		tunnelSessionCount = 0;
		vncSessionCount = 0;
		screenSessionCount = 0;
	}
	
	public static final CollectionsIntrospector STATEMONITOR = new CollectionsIntrospector();
	private static CollectionsMonitor stateThread;
	private final long installDate;
	
	/***************************************************************************************************************
	 * Zipping of large / alert lists
	 ***************************************************************************************************************/
	
	private static final boolean ZIP_LARGE_MACHINE_LISTS = true;
	private static final boolean ZIP_LARGE_ALERT_LISTS = true;
	
	private static final String trialStorage = "configuration";
	
	private static final AccessLockManager fileLocks = new AccessLockManager(60000);
	
	final LossyClient lossyclient;	// this PX's lossy client endpoint
	
	private BigPipePropagator propagator;
	
	private final BCUtil bcutil_2;
	private AsymmetricCipherKeyPair rsakeys;
	private final byte[] globalRecoveryKey;
	private String rsakeysHash, rsakeysHashPortion;
	
	private final MonitoringAPI monitoring = new MonitoringAPI();
	private int LICENSE_MODE = 0;
	private String latestLEAgreementURL = "https://letsencrypt.org/documents/LE-SA-v1.2-November-15-2017.pdf";
	
	private String getCondenserPrimaryServerURL() {
		String primaryURL = ServerConfig.get().condenserForURL;
		// A null config value becomes an empty string, so callers never see null and can call
		// length() directly.
		if(primaryURL != null) {
		} else {
			primaryURL = "";
		}
		primaryURL = primaryURL.trim();
		return primaryURL;
	}
	
	public BigPipeClient getBigPipe() {
		try {
			// On a non-condenser node the URL is empty and new URL("") throws
			// MalformedURLException. This method then prints the trace and returns null.
			URL url = new URL(getCondenserPrimaryServerURL());
			return BigPipeClient.getBigPipe(url);
		} catch (Exception x) {
			x.printStackTrace();
			return null;
		}
	}
	
	public boolean isCondenserNode() {
		// This is a condenser node only when the configured URL is non-blank after trimming.
		return getCondenserPrimaryServerURL().length() != 0;
	}
	
	private int previousMaxSessions = 0;
	public void notifyMaxSessionsIfChanged() {
		int currentMaxSessions = getMaxSessions();
		// This notifies only when the value differs from the last one seen. Because
		// previousMaxSessions starts at 0, the first call notifies unless the maximum is also 0.
		if(currentMaxSessions != previousMaxSessions) {
			previousMaxSessions = currentMaxSessions;
			if(CentralDebugging.PX_PEER_PROCESSING) System.out.println("[PeerPipe] New max sessions is " + currentMaxSessions + " notifying license state change");
			notifyConcurrency();
		}
	}
	
	// recently connected license peers, keyed by themselves
	private final Object licenseServers_LOCK = new Object();
	private HashMap<PeerConfig,PeerConfig> licenseServers = new HashMap<PeerConfig, PeerConfig>();
	
	public int getMaxSessions() {
		int maxSessions = LicenseConfig.get().getMaxSHSessions();
		
		ArrayList<PeerConfig> list = PeerPipe.getConnectedPeerList();
		
		PeerConfig.updateToLatest(list);
		
		/*
		 * Purge expired connected license servers if need be
		 */
		
		synchronized (licenseServers_LOCK) {
			for (PeerConfig connected : list) {
				// Peers that are connected now are stamped with the current time on every call, so
				// they can never expire while connected.
				connected.setTransient_lastValidConnected(SafeClock.currentTimeMillis());
				// If an equal key is already present, HashMap.put keeps the old key object but
				// replaces the value. values() therefore always yields the most recent PeerConfig
				// for each peer.
				licenseServers.put(connected, connected);
			}
			ArrayList<PeerConfig> valid = new ArrayList<PeerConfig>();
			// The loop below removes entries from the map. It walks a copy of the values because
			// removing while iterating values() directly would throw
			// ConcurrentModificationException.
			PeerConfig[] array = licenseServers.values().toArray(new PeerConfig[0]);
			long T = SafeClock.currentTimeMillis();
			for (PeerConfig updated : array) {
				// A peer that has disconnected keeps counting until LICENSE_ISSUE_TIMEOUT has
				// passed since it was last seen. A brief drop therefore does not release or
				// reclaim its issued sessions at once.
				if (T - updated.getTransient_lastValidConnected() > PeerPipe.LICENSE_ISSUE_TIMEOUT) {
					licenseServers.remove(updated);
				} else {
					valid.add(updated);
				}
			}
			list = valid;
		}

		int deductedLicenses = 0;
		int issuedLicenses = 0;
		// Stats receive only the peers that survived the timeout purge, not every peer ever seen.
		ServerStats.INSTANCE.setPeerLicenseConfigs(list);
		
		/*
		 * Sum what we issued to peers and take the largest amount issued to us
		 */
		for (PeerConfig config : list) {
			// Sessions issued to us take the largest single grant, not the sum. For example,
			// grants of 4 and 6 give 6. Sessions we issued to others are summed.
			issuedLicenses = Math.max(issuedLicenses, config.getTransientMyIssuedLicenses());
			deductedLicenses += config.getLicensesToIssue();
			if(CentralDebugging.PX_LICENSE_SERVER) System.out.println("[LicenseServer] " + config.getIdentity() + " we issued " + config.getLicensesToIssue() + ", issued to us " + config.getTransientMyIssuedLicenses() + " (last connected " + ((SafeClock.currentTimeMillis() - config.getTransient_lastValidConnected()) / (60_000)) + " mins ago)");
		}
		
		/*
		 * If we are a slave we must respect our master
		 */
		
		if(issuedLicenses > 0) {
			if(CentralDebugging.PX_LICENSE_SERVER) System.out.println("[LicenseServer] We are a subject to a license server, have been issued " + issuedLicenses + " sessions");
			// A grant from a license server wins over our own license and is checked before our
			// own issuances. Any grant above zero replaces the local maximum entirely.
			return issuedLicenses;
		}
		
		/*
		 * If we are a master we must only allow what we allow
		 */
		
		if(deductedLicenses > 0) {
			if(CentralDebugging.PX_LICENSE_SERVER) System.out.println("[LicenseServer] We are a license server, have " + (maxSessions - deductedLicenses) + " sessions remaining after issuances");
			// For example, a local license of 20 with 5 issued to one peer and 3 to another leaves
			// 12.
			return maxSessions - deductedLicenses;
		}
		
		return maxSessions;
	}

	private boolean setupMode = true;
	private Object setupModeSave_LOCK = new Object();
	
	public boolean isInSetupMode() {
		return setupMode;
	}

	public void acceptSetupAsNewServer() {
		synchronized (setupModeSave_LOCK) {
			// Once the keys have been saved, setupMode is false and later calls do nothing. If
			// saving throws, setupMode stays true so the admin can try again.
			if (!setupMode) return;
			try {
				System.out.println("[ProxyServer] Server admin has opted to set up as a NEW SERVER, generated server ID will be saved to disk");
				File rsaFile = new File("configuration" + File.separator + "serverkeys.dat");
				bcutil_2.saveServerRsaKeys(rsakeys, rsaFile, getRsaRandom());
				setupMode = false;
			} catch (IOException x) {
				x.printStackTrace();
			}
		}
	}
	
	public MobileQueryHandler getMobileQueryHandler() {
		return mhandler;
	}
	
	public DemoQueryHandler getDemoQueryHandler() {
		return dhandler;
	}
	
	public MachineDB getMachineDB() {
		return machineDB;
	}
	
	public void registerSessionID(TechUser user, byte[] sessionToken) {
		authenticationHandler.registerSessionID(user, sessionToken);
	}
	
	public void deregisterSessionID(TechUser user, byte[] sessionToken) {
		authenticationHandler.deregisterSessionID(user, sessionToken);
	}
	
	public ProxyServerAuthentication getAuthenticationHelper() {
		return authenticationHandler;
	}
	
	private final Object machineConnectionId_LOCK = new Object();
	private int machineConnectionId = 0;

	private final LocalFS localFS = new LocalFS(new File[] {
            new File("configuration/recordings"),
            new File("configuration/toolbox-resources"),
            new File("configuration/lastbackup.dat"),
            new File("configuration/restoredconfig.zip")
    });
	private final RemoteFSHandler localFSHandler = new RemoteFSHandler(localFS);
	private final CustomerRegistry customerRegistry = new CustomerRegistry();	
	private final MachineRegistry machineRegistry = new MachineRegistry();
	private final MachineDB machineDB = new MachineDB();
	private final MiniSessionRegistry minis = new MiniSessionRegistry();
	private final NodelinkRegistry sgnlregistry = new NodelinkRegistry(machineRegistry);	
	private final AlertRegistry alertRegistry = new AlertRegistry();	
	private final NotificationRegistry notificationRegistry = new NotificationRegistry(this);
	private final ToolBoxRegistry toolBoxRegistry = new ToolBoxRegistry();
	/**
	 * Elements are typed as the inner class ProxyServer.RunPusher.
	 */
	private final ArrayList<RunPusher> runRegistry = new ArrayList<ProxyServer.RunPusher>();
	private GenStoreProcessor genStoreProcessor;
	private MachinesCollator collator;
	
	/***************************************************************************************************************
	 * SSL manager
	 ***************************************************************************************************************/
	
	private final SSLManager sslManager = new SSLManager();
	
	/***************************************************************************************************************
	 * Connected technicians
	 ***************************************************************************************************************/
	
	private final Object tech_LOCK = new Object();
	/**
	 * Guarded by tech_LOCK together with techTransListeners. Both are keyed by the technician's
	 * output stream.
	 */
	private final ArrayList<OutputStream> techs = new ArrayList<OutputStream>();
	private final HashMap<OutputStream,TechTransactionListener> techTransListeners = new HashMap<OutputStream, TechTransactionListener>();
	
	private String licenseErrorMessage;
	
	/***************************************************************************************************************
	 * Threads associated with the running server instance
	 ***************************************************************************************************************/
	
	private final Thread entropyThread = new EntropyThread();
	private AlertPushThread alertPushThread = new AlertPushThread();
	private final ReloadThread reloadThread = new ReloadThread();
	private final LetsEncryptRequestThread letsEncryptRequestThread = new LetsEncryptRequestThread();
	
	/***************************************************************************************************************
	 * Mobile and demo query handlers
	 ***************************************************************************************************************/
	
	private final MobileQueryHandler mhandler = new MobileQueryHandler();
	private final DemoQueryHandler dhandler = new DemoQueryHandler();
	
	/***************************************************************************************************************
	 * Server start time
	 ***************************************************************************************************************/
	
	private final long startTime;
	
	/***************************************************************************************************************
	 * Routine garbage collection
	 ***************************************************************************************************************/
	
	private final TimeoutMap<Long, NodeLink> generalCleanup = new TimeoutMap<Long, NodeLink>(); 			// timeout based clean up
	public static final FileCleanup fileCleanup = new FileCleanup();
	
	/***************************************************************************************************************
	 * Schedule timer and app profiles
	 ***************************************************************************************************************/
	
	private final Timer scheduleTimer = new Timer(true);
	/**
	 * App profiles are read from configuration/profiles. clearAppProfileCache clears the cached
	 * entries.
	 */
	private final AppProfileRepository appProfiles = new AppProfileRepository(new File(new File("configuration"), "profiles"));
	private final ProxyServerAuthentication authenticationHandler = new ProxyServerAuthentication();
	
	/***************************************************************************************************************
	 * Customer Port OOB data processor
	 ***************************************************************************************************************/
	
	private final CustomerOOBDataProcessor customerOOBDataProcessor = new CustomerOOBDataProcessor();
	private final SGSessionOOBDataProcessor sgOOBDataProcessor = new SGSessionOOBDataProcessor();

	/***************************************************************************************************************
	 * Session History Archive
	 ***************************************************************************************************************/
	
	private final SessionHistoryRepository historyRepository;
	
	/***************************************************************************************************************
	 * Video Conversion
	 ***************************************************************************************************************/

	private final VideoConverterThread videoConverter = new VideoConverterThread();

	/***************************************************************************************************************
	 * Delayed session removal timer
	 ***************************************************************************************************************/
	
	private final Timer delayedSessionRemover = new Timer("DelayedSessionRemover");
	
	class EntropyThread extends Thread {
		public EntropyThread() {
			super("EntropyThread");
		}
		
		public void run() {
			Debugger.info("Gathering entropy (this may take a minute - all connections will be blocked until enough entropy has been gathered for secure connections)...");
			// Seeds rnd_sun with 256 gathered bytes. Per the log message, secure connections wait
			// until this has finished.
			seed = ent.getBytes(256);
			rnd_sun.init(seed);			
			Debugger.info("Gathered entropy...");
		}
	}
	
	private class SGSessionOOBDataProcessor implements NodelinkOutOfBandListener {
		@Override
		public void outOfBandData(String key, byte[] data) {
			// The key must be a decimal integer string. Otherwise parseInt throws
			// NumberFormatException to the caller.
			int type = Integer.parseInt(key);
			MessageUtils.bytesToMessage(data);
			switch(type) {
				default:
					return;
			}
		}
	}
	
	private class CustomerOOBDataProcessor implements NodelinkOutOfBandListener {
		@Override
		public void outOfBandData(String key, byte[] data) {
			// The key must be a decimal integer string. Otherwise parseInt throws
			// NumberFormatException to the caller.
			int type = Integer.parseInt(key);
			switch(type) {
				default:
					return;
			}
		}
	}
	
	private class AlertPushThread extends Thread {
		public AlertPushThread() {
			setDaemon(true);
		}
		public void run() {
			while(true) {
				try {
					// Sleeping comes first, so the first allocation run happens about 7 seconds
					// after start. An interrupted sleep is ignored and the loop simply continues.
					Thread.sleep(7000);
				} catch (Exception x) {}
				try {
					// Exceptions are printed and swallowed so the loop, which never exits, keeps
					// running. The thread is a daemon, so it does not keep the JVM alive.
					runAlertAllocations();
				} catch(Exception x) {
					x.printStackTrace();
				}
			}
		}
	}
	
	private long nextClockNotify = 0;
	private boolean overLimitNotified = false;
	
	private void runAlertAllocations() {
		HashMap<String, Integer> targetCounts = alertRegistry.runAllocations(this);
		// The whole try block depends on the switch. While the switch is on, clock notifications
		// are throttled to one per OneClock.DELAY.
		if(Switches.SH_1559_centralClock) try {
			long T = SafeClock.currentTimeMillis();
			if(T > nextClockNotify) {
				OneClock.print(T);
				notifyClock();
				nextClockNotify = T + OneClock.DELAY;
			}
		} catch(Throwable t) {}
		// Each notification has its own try so that a failure in one does not stop the others or
		// the alert-limit check.
		try { notifyConcurrency(); } catch(Throwable t) {}
		try { notifyAlertTargets(targetCounts); } catch(Throwable t) {}
		try { 
			if(LicenseConfig.get().getLicense().allowsAlerts()) {
				// The limit is only enforced when the license allows alerts at all.
				if(getAlertedMachines() > LicenseConfig.get().getLicense().getAlertLimit()) {
					// This latch sends the over-limit notification once per crossing. It is
					// cleared when the count drops back to the limit, so a later crossing notifies
					// again.
					if(!overLimitNotified) {
						overLimitNotified = true;
						notifyAlertLimitExceeded(getAlertedMachines(), LicenseConfig.get().getLicense().getAlertLimit());
					}
				} else {
					overLimitNotified = false;
				}
			}
		} catch(Throwable t) {}
	}
	
	private void notifyAlertLimitExceeded(int machines, int limit) {
		Notification n = ServerNotificationUtil.getAlertExceededLimitNotification(machines, limit);
		notifyAllTechs(n);
	}
	
	@Override
	public void resetAlertModtimeForMachine(String id) {
		machineRegistry.getMachineByID(id).getMachineInfo().setAlertModtime(0);
	}
	
	@Override
	public long getAlertModtimeForMachine(String id) {
		return machineRegistry.getMachineByID(id).getMachineInfo().getAlertModtime();
	}
	
	@Override
	public void pushUpdatedMachineAlertState(String machineID) {
		notifyMachineDataChanged(machineID);
	}
	
	@Override
	public void pushUpdatedAlertState(LocatedAlert la) {
		try {
			Message not = new Message(10020000);
			not.append(la.toMessage());
			notifyGeneric(not, null);
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
	@Override
	public void notifyMachineAlertStateChanged(MachineInfo info) {
		machineDB.notifyInfoChanged(info);
	}

	@Override
	public void pushAlertClockResetForceFullUpdate(String id) {
		Machine machine = machineRegistry.getMachineByID(id);
		if(CentralDebugging.PX_ALERT_ALLOCATIONS) System.out.println("[ProxyServer] Asked to reset alert registry for " + machine.getName());
		Message m = new Message(1589706787);
		if(CentralDebugging.PX_ALERT_SENDING) System.out.println("[Alerts] Sending alert reg reset to " + machine.getName() + ":\n" + m.toPretty(PC.REFS));
		try {
			monitoring.sendMessage(id, m);
		} catch(Exception x) {
			x.printStackTrace();
		}
	}
	
	public void sendMonitoringMessageNoReply(String machineID, Message m) {
		try {
			monitoring.sendMessage(machineID, m);
		} catch(Exception x) {
			x.printStackTrace();
		}
	}
	
	public Message sendMonitoringMessage(String machineID, Message m) {
		try {
			return monitoring.transactMessage(machineID, m);
		} catch(Exception x) {
			x.printStackTrace();
			return null;
		}
	}
	
	@Override
	public void pushAlertStructureReset(String id, ArrayList<Alert> alerts) {
		Machine machine = machineRegistry.getMachineByID(id);
		if(CentralDebugging.PX_ALERT_ALLOCATIONS) System.out.println("[ProxyServer] Asked to push alert structure of full " + alerts.size() + " alerts to " + machine.getName());
		Message m = new Message(1589706786);
		// Only alert IDs are sent here, each converted to a long, in list order. An empty list
		// sends a message with no IDs.
		for(Alert alert : alerts) m.append(Alert.alertIDtoLong(alert.getID()));
		if(CentralDebugging.PX_ALERT_SENDING) System.out.println("[Alerts] Sending alert structural reset to " + machine.getName() + ":\n" + m.toPretty(PC.REFS));
		try {
			monitoring.sendMessage(id, m);
		} catch(Exception x) {
			x.printStackTrace();
		}
	}

	@Override
	public void pushAlertsToMachine(String id, boolean fullList, long modClock, long alertsHash, ArrayList<Alert> alerts) {
		Machine machine = machineRegistry.getMachineByID(id);
		if(CentralDebugging.PX_ALERT_ALLOCATIONS) System.out.println("[ProxyServer] Asked to push " + alerts.size() + " alerts to " + machine.getName());
		Message m = new Message(1589706777);
		// The order of these appends defines the message layout: full-list flag, mod clock, alerts
		// hash, an empty nested message, then one entry per alert.
		m.append(fullList);
		m.append(modClock);
		m.append(alertsHash);
		m.append(new Message());
		for(Alert alert : alerts) {
			if(CentralDebugging.PX_ALERT_ALLOCATIONS) System.out.println("[ProxyServer] -- Pushing alert " + alert.getName() + " to " + machine.getName());
			m.append(ResourceSerialiser.alertToMessage(alert));
		}
		
		if(CentralDebugging.PX_ALERT_SENDING) System.out.println("[Alerts] Sending alert set to " + machine.getName() + ":\n" + m.toPretty(PC.REFS));
		try {
			monitoring.sendMessage(id, m);
		} catch(Exception x) {
			x.printStackTrace();
		}
	}
	
	@Override
	public AlertRegistry getAlertRegistry() {
		return alertRegistry;
	}
	
	@Override
	public MachineRegistryInterface getMachineRegistry() {
		return machineRegistry;
	}

	private static byte[] getRsaRandom() {
		// placeholder key material (64 bytes); supply the installation's own value
		byte[] rsaRandom = new byte[64];
		return rsaRandom;
	}
	
	public void reloadRsaKeys() throws IOException {
		System.out.println("[ServerKeys] Reloading keys (secure server ID)");
		try {
			rsakeys = loadRsaKeys();
		} catch(IOException x) {
			x.printStackTrace();
		}
		System.out.println("[ServerKeys] Loaded keys OK");
		rsakeysHash = BCUtil.getHashOfRsaPublicKey(rsakeys);
		// The portion is cleared first so that a stale portion never sits alongside a new hash.
		rsakeysHashPortion = null;
		// The portion is the last 16 characters of the hash. For example, a 40-character hash
		// gives characters 24 to 39. A hash of 16 characters or fewer, or a null hash, leaves the
		// portion null.
		if(rsakeysHash != null && rsakeysHash.length() > 16) {
			rsakeysHashPortion = rsakeysHash.substring(rsakeysHash.length() - 16, rsakeysHash.length());
		}
		System.out.println("[ServerKeys] Public Key Hash: " + rsakeysHash + " (Portion: " + rsakeysHashPortion + ")");
	}

	private byte[] getGlobalRecoveryKey() {
		// Returns null whenever service recovery is disabled in the server config.
		if(ServerConfig.get().enabledServiceRecovery) return globalRecoveryKey;
		else return null;
	}

	private boolean getApplyFailoverUrl() {
		if(LicenseConfig.get().hasLicense()) {
			if(LicenseConfig.get().getLicense().isVersion2Enterprise() || TrialUtils.amTriallingEnt()) {
				// The failover URL applies only to version 2 enterprise licenses or enterprise
				// trials, and only when a URL is configured.
				return ServerConfig.get().failoverCheckURL != null;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	private String getFailoverUrl() {
		return ServerConfig.get().failoverCheckURL;
	}
	
	public String getPublicKeyHash() {
		return rsakeysHash;
	}
	
	public String getPublicKeyHashPortion() {
		return rsakeysHashPortion;
	}

	public void clearAppProfileCache() {
		appProfiles.clearCache();
	}
}
