package com.syrorio.shelp.proxy;

import bcutil.BCUtil;
import com.syrorio.BuildDate;
import com.syrorio.BuildDateUtil;
import com.syrorio.CentralDebugging;
import com.syrorio.ServerManagement;
import com.syrorio.VersionUtil;
import com.syrorio.gstore.DataBlock;
import com.syrorio.gstore.MachinesCollator;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkConversation;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.NodeLinkStatusAdapter;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.NodelinkOutOfBandListener;
import com.syrorio.nodelink.Transport;
import com.syrorio.nodelink.tcp.TcpTransport;
import com.syrorio.nodelink.utils.ByteArrayUtils;
import com.syrorio.nodelink.utils.ForwardCheck;
import com.syrorio.nodelink.utils.NoSyncMap;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.nodelink.utils.SslToTcp;
import com.syrorio.profiles.AppProfileRepository;
import com.syrorio.profiles.model.AppProfile;
import com.syrorio.sdemo.AttendeeInfo;
import com.syrorio.sdemo.DemoQueryHandler;
import com.syrorio.sdemo.MobileQueryHandler;
import com.syrorio.sdesktop.SessionDescription;
import com.syrorio.sdesktop.SessionPerformance;
import com.syrorio.sdesktop.common.OpusConfig;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.sgateway.SimpleGatewayID;
import com.syrorio.shelp.common.Invitation;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.common.history.SearchConfig;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.common.properties.SessionProperties;
import com.syrorio.shelp.common.properties.TechProperties;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxGroup;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResource;
import com.syrorio.shelp.common.video.VideoUtils;
import com.syrorio.shelp.licence.License;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.mdupload.LossyClient;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.LossyTestThread;
import com.syrorio.shelp.mdupload.LossyTransport;
import com.syrorio.shelp.mdupload.LossyUtils;
import com.syrorio.shelp.mdupload.SecMsgDecryptionError;
import com.syrorio.shelp.mdupload.SecureMessenger;
import com.syrorio.shelp.mdupload.SecureMessengerDB;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.SecureMessengerTransportProvider;
import com.syrorio.shelp.mdupload.fs.LocalFS;
import com.syrorio.shelp.mdupload.fs.RemoteFSHandler;
import com.syrorio.shelp.mdupload.transports.MachineRegistryLossyTransport;
import com.syrorio.shelp.mdupload.transports.UdpResponderLossyTransport;
import com.syrorio.shelp.proxy.adminclient.AdminClient;
import com.syrorio.shelp.proxy.alerts.AlertNotifyState;
import com.syrorio.shelp.proxy.alerts.AlertRegistry;
import com.syrorio.shelp.proxy.alerts.AlertStateManager;
import com.syrorio.shelp.proxy.authentication.TOTPAuthenticator;
import com.syrorio.shelp.proxy.authentication.TOTPConfig;
import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.common.ProxyServerAPI;
import com.syrorio.shelp.proxy.common.TechPrefsFileUtil;
import com.syrorio.shelp.proxy.config.LazyEncryptedPassword;
import com.syrorio.shelp.proxy.config.LazyHashPassword;
import com.syrorio.shelp.proxy.config.LazyPassword;
import com.syrorio.shelp.proxy.config.MergedTechGroup;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.config.TransientTechGroup;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.proxy.history.HistoryMetrics;
import com.syrorio.shelp.proxy.logging.EmailTemplateLoader;
import com.syrorio.shelp.proxy.logging.access.AccessSessionSummaryEvent;
import com.syrorio.shelp.proxy.logging.access.TechJoinAccessSessionEvent;
import com.syrorio.shelp.proxy.logging.access.TechLeaveAccessSessionEvent;
import com.syrorio.shelp.proxy.logging.alerts.LocatedAlertLogEvent;
import com.syrorio.shelp.proxy.logging.alerts.LocatedAlertLogMapping;
import com.syrorio.shelp.proxy.logging.server.TechLoginEvent;
import com.syrorio.shelp.proxy.logging.server.TechLogoutEvent;
import com.syrorio.shelp.proxy.logging.sessions.SessionPerformanceEvent;
import com.syrorio.shelp.proxy.logging.support.CustJoinSessionEvent;
import com.syrorio.shelp.proxy.logging.support.CustLeaveSessionEvent;
import com.syrorio.shelp.proxy.logging.support.SupportSessionSummaryEvent;
import com.syrorio.shelp.proxy.logging.support.TechJoinSupportSessionEvent;
import com.syrorio.shelp.proxy.logging.support.TechLeaveSupportSessionEvent;
import com.syrorio.shelp.proxy.logging.targets.notifytech.NotifyTechTarget;
import com.syrorio.shelp.proxy.reporting.ReportGenerator;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.AlertAllocationListener;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.LocatedResource;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.proxy.types.SupportSession;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;
import com.syrorio.shelp.proxy.types.apptunnel.AppTunnelSpecification;
import com.syrorio.shelp.proxy.types.interfaces.MachineRegistryInterface;
import com.syrorio.shelp.tech.admin.BrandingSettings;
import com.syrorio.shelp.tech.admin.enterprise.PeerConfig;
import com.syrorio.shelp.tech.gstarted.TrialUtils;
import com.syrorio.shelp.tech.history.HistoryDataSource;
import com.syrorio.shelp.tech.reporting.ReportRequest;
import com.syrorio.shelp.tech.reporting.ReportResult;
import com.syrorio.shelp.tech.video.VideoConverterThread;
import com.syrorio.shelp.util.BCUtilMessenger;
import com.syrorio.shelp.util.ConnectionDiagnosis;
import com.syrorio.shelp.util.ElapsedTimeFormatter;
import com.syrorio.shelp.util.KeytoolUtil;
import com.syrorio.shelp.util.OneClock;
import com.syrorio.shelp.util.PriorityRunner;
import com.syrorio.shelp.util.PropertiesToMessage;
import com.syrorio.shelp.util.TrialLogger;
import com.syrorio.shelp.util.WebTransactionToken;
import com.syrorio.shelp.util.WindowsFirewallUtil;
import com.syrorio.shelp.util.security.SecurityUtil;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.FileUtils;
import com.syrorio.utils.KeyStoreUtility;
import utils.stream.StreamUtils;
import com.syrorio.utils.authentication.LDAPAuthenticator;
import com.syrorio.utils.authentication.LDAPProperties;
import com.syrorio.utils.authentication.RadiusAuthenticationRequest;
import com.syrorio.utils.authentication.SHRadiusAuthenticator;
import com.syrorio.utils.authentication.ServerAuthenticationHandler;
import com.syrorio.utils.blowfish.Blowfish;
import com.syrorio.utils.entropy.EntropyGatherer;
import com.syrorio.utils.entropy.TimedEntropyWrap;
import utils.multiplex.MultiplexerInputStream;
import utils.multiplex.MultiplexerOutputStream;
import com.syrorio.utils.random.GenericRandom;
import com.syrorio.utils.random.ISAAC;
import com.syrorio.utils.zip.GZIPer;
import dortanix.jwutils.JWWindowsOS;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipOutputStream;
import javax.naming.directory.DirContext;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import utils.ddebug.DDLog;
import utils.email.CommonEmailer;
import utils.email.HtmlEmailer;
import utils.files.AtomicFileOutputStream;
import utils.files.FileUtil;
import utils.files.PathUtil;
import utils.files.ZipUtils;
import utils.files.rafcache.PooledRAFile;
import utils.loggingframework.LoggingFramework;
import utils.message.transaction.multi.BasicMTTransactionServer;
import utils.message.MTTransactionServer;
import utils.message.MessageUtils;
import utils.message.TransactionListener;
import utils.message.TransactionServerListener;
import utils.osstats.types.BasicInfo;
import utils.ostools.OS;
import utils.progtools.AccessLockManager;
import utils.progtools.Bag2;
import utils.progtools.BestCaseCompressor;
import utils.progtools.Cache;
import utils.progtools.FileCleanup;
import utils.progtools.OnDemandBatchPool;
import utils.progtools.OnDemandBatchProcessor;
import utils.progtools.OnDemandThreadPool;
import utils.progtools.collections.TimeoutMap;
import utils.progtools.collections.TimeoutMapListener;
import utils.progtools.arrays.ArrayPrinter;
import utils.progtools.date.DateUtil;
import utils.progtools.resume.ThreadCreateCallback;
import utils.progtools.statemonitor.CollectionsIntrospector;
import utils.progtools.statemonitor.CollectionsMonitor;
import utils.radius.ChallengeHandler;
import utils.radius.TestLoginChallengeHandler;
import utils.site.transact.TrialUtil;
import utils.stream.IpQuery;
import utils.stream.SocketLeaks;
import utils.string.HexData;
import utils.string.Normaliser;
import utils.string.SafeCmp;
import utils.string.StringUtil;
import utils.swing.cui.types.CUIField;
import utils.switches.Switches;
import utils.udp.bidirectional.PooledUDPServer;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UDPResponder;
import utils.udp.bidirectional.UnrecognisedPacketHandler;
import utils.upnp.SimpleUPnP;
import valriza.message.Message;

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
    private byte[] seed;

    private final EntropyGatherer ent = new TimedEntropyWrap();
    private final GenericRandom rnd_sun = new ISAAC();

    public static AsymmetricCipherKeyPair loadRsaKeys() throws IOException {
        File rsaFile = new File("configuration" + File.separator + "serverkeys.dat");
        // The path is relative to the working directory, matching the file checked in the
        // constructor and ReloadThread.
        AsymmetricCipherKeyPair rsakeys = new BCUtil().loadServerRsaKeys(rsaFile, getRsaRandom());
        if (rsaFile.exists()) {
            System.out.println("[ServerKeys] Server keys file date is " + new Date(rsaFile.lastModified()));
        } else {
            System.out.println("[ServerKeys] Server keys file date is " + new Date(rsaFile.lastModified()));
        }
        return rsakeys;
    }

    public ProxyServer(long installDate) {
    	genStoreProcessor=new GenStoreProcessor(this);
    	collator=new MachinesCollator(
                genStoreProcessor,
                Switches.SH_raGenStoreUploadConcurrency,
                Switches.SH_raGenStoreUploadTimeout
    	);
        this.installDate = installDate;
        startTime = System.currentTimeMillis();
        // This is a fresh random value for every construction, so it differs on each server start.
        SERVER_INSTANCE_ID = BCUtil.getSecureRandom().nextLong();
        NotifyTechTarget.setProxyServerAPI(this);
        // INSTANCE must be assigned before line 152, which reads the session limit through it, and
        // before the background threads started below can reach it.
        INSTANCE = this;
        MachineChange.INSTANCE = this;
        Debugger.SHOW_DEBUG_STUFF = false;
        if (CentralDebugging.DDEBUG_ON) {
            DDLog.setProcess("ProxyServer");
        }
        // The seed is gathered on its own thread so construction is not held up. rnd_sun is only
        // initialised once that thread finishes.
        entropyThread.start();
        SecurityUtil.getMyPublicKeySync();
        LossyClient.createThreadPoolForNonBlocking(200, 1000);
        SecureMessenger.createThreadPoolForNonBlocking(50, 1000);

        ServerStats.INSTANCE.setMaxSessions(INSTANCE.getMaxSessions());


        reloadThread.start();
        letsEncryptRequestThread.start();
        historyRepository = new SessionHistoryRepository(this);


        TimerTask checkForUpdates = new TimerTask() {
            public void run() {
                updateLEAgreement();
                // Do not check for updates if the licenses cannot be read
                try {
                    // If the licences cannot be read, the exception skips both the update check
                    // and the support-expiry notices for this run.
                    LicenseConfig.readAllLicenses();
                    if (!CentralDebugging.PX_PREVENT_UPLOAD_ON_UPDATES) {
                        String latestVersion = WebsiteServiceUtil.getLatestVersionFromWebsite();
                        String ourVersion = Version.getSsuiteFullBuildVersion();

                        boolean newVersionAvaialble = VersionUtil.isLaterThan(ourVersion, latestVersion);
                        boolean newBuildAvailable = VersionUtil.isFullVersionLaterThan(ourVersion, latestVersion);

                        // Day stats are reset only when uploads on updates are allowed and the
                        // website version lookup has returned. They are not reset on days when
                        // that lookup throws.
                        resetDayStats();

                        if (OemBranding.OEM_IS_SH) {
                            if (newVersionAvaialble || newBuildAvailable) {
                                boolean licenseSupportsNewVersion = false;

                                if (LicenseConfig.get().isLicensedTrial()) {
                                    licenseSupportsNewVersion = true;
                                } else {
                                    // With no licence and no trial, licenseSupportsNewVersion
                                    // stays false.
                                    if (LicenseConfig.get().getLicense() != null) {
                                        String yyyyMMddBuildDate = VersionUtil.getVersionInfo(latestVersion).getYYYYMMDDBuildString();
                                        licenseSupportsNewVersion = LicenseConfig.get().getLicense().supportsServerBuild(yyyyMMddBuildDate);
                                    }
                                }

                                Notification n = ServerNotificationUtil.getNewVersionNotification(newVersionAvaialble, VersionUtil.getVersionInfo(latestVersion).getMajorMinorString(), latestVersion, licenseSupportsNewVersion);
                                // The notification helper may return null, in which case no
                                // technician is notified.
                                if (n != null) {
                                    notifyAllTechs(n);
                                }
                            }
                        }
                    }

                    if (CentralDebugging.PX_NOTIFY_SUPPORT) {
                        String expiryDate = DateFormat.getInstance().format(new Date(LicenseConfig.get().getShExpiryDate()));
                        Notification n = null;
                        if (LicenseConfig.get().isOutOfDate()) {
                            n = ServerNotificationUtil.getSupportFinishingNotification(0, expiryDate);
                        } else {
                            long expiry = LicenseConfig.get().getShExpiryDate();
                            Calendar c = Calendar.getInstance();
                            c.setTimeInMillis(expiry);

                            int daysTillExpiry = DateUtil.getDaysBetween(System.currentTimeMillis(), expiry);
                            // Only these exact day counts notify. Since the task runs once a day,
                            // each threshold produces at most one notice. An already expired
                            // licence is reported with 0 days.
                            if ((daysTillExpiry == 30) || (daysTillExpiry == 7) || (daysTillExpiry == 1)) {
                                n = ServerNotificationUtil.getSupportFinishingNotification(daysTillExpiry, expiryDate);
                            }
                        }

                        if (n != null) {
                            notifyAllTechs(n);
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }//run
        };

        TimerTask dumpCacheStats = new TimerTask() {
            public void run() {
            	System.out.println("[Cache] **************************");
                System.out.println("[Cache] Complete Cache Statistics:");
            	Cache.dumpCacheStats();
            	com.syrorio.nodelink.utils.Cache.dumpCacheStats();
            	System.out.println("[Cache] **************************");
            }//run
        };
        
        TimerTask firstLEQuery = new TimerTask() {
            public void run() {
            	updateLEAgreement();
            }//run
        };

        long currentTime = System.currentTimeMillis();
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(currentTime);
        // The delay counts whole hours only. At 14:40, HOUR_OF_DAY is 14, so hoursToGo is 10 and
        // the first run lands at 00:40, because the minutes already past the hour are not
        // subtracted.
        int hoursToGo = 24 - c.get(Calendar.HOUR_OF_DAY);
        // run once a day, starting at the next midnight
        scheduleTimer.scheduleAtFixedRate(checkForUpdates, hoursToGo * 60 * 60 * 1000, 24 * 60 * 60 * 1000);
        // Cache statistics are printed hourly, the first time one hour after start.
        scheduleTimer.scheduleAtFixedRate(dumpCacheStats, 60 * 60 * 1000, 60 * 60 * 1000);
        // This runs once, 30 s after start, so the agreement URL is refreshed well before the
        // first daily run.
        scheduleTimer.schedule(firstLEQuery, 30000);

        bcutil_2 = new BCUtil();
        lossyclient = new LossyClient();
        lossyclient.init(this, BCUtil.getSecureRandom());


        File rsaFile = new File("configuration" + File.separator + "serverkeys.dat");
        // With no key file, a new pair is generated and written out, and setup mode is kept on. An
        // existing file turns setup mode off.
        if (!rsaFile.exists()) {
            setupMode = true;
            System.out.println("Generating keys (this will happen only once and may take a minute)...");
            rsakeys = BCUtil.generateRsaKeyPair();
            System.out.println("Done generating keys");
            System.out.println("[ServerKeys] *******************************************************************************");
            System.out.println("[ServerKeys] *  WARNING, your server secure ID is less than two weeks old");
            System.out.println("[ServerKeys] *  - If this is an entirely new installation you can ignore this message");
            System.out.println("[ServerKeys] *  - If this installation is an upgrade you should restore the serverkeys.dat");
            System.out.println("[ServerKeys] *    from a previous backup to avoid connection problems");
            System.out.println("[ServerKeys] *******************************************************************************");
        } else {
            System.out.println("Loading keys");
            setupMode = false;
            try {
                rsakeys = loadRsaKeys();
            } catch (IOException x) {
                x.printStackTrace();
            }
            System.out.println("Loaded keys OK");
        }
        globalRecoveryKey = LicenseConfig.get().getRecoveryHash();
        if (globalRecoveryKey != null) {
            System.out.println("Global Recovery Key Prepared");
        } else {
            System.out.println("No Global Recovery Key");
        }
        // Machines must be loaded before the collator's next requests can be initialised from
        // their genstore points.
        machineRegistry.loadMachinesFrom(machineDB);
        // Init nextReqs for collator
        {
        	Machine[] machines=machineRegistry.getMachineNamesAdvanced();
        	for(Machine m : machines) {
        		// Failures are caught per machine, so one bad entry does not stop the rest from
        		// being initialised.
        		try {
        			collator.initialiseNextReqFor(SimpleGatewayID.getLong(m.getMachineID()), m.getMachineInfo().getGenstoreLastPoint());
        		}
        		catch(Exception x) {
        			x.printStackTrace();
        		}
        	}
        }
        if (CentralDebugging.CREATE_SYNTHETIC_MACHINES) {
            machineRegistry.createSyntheticMachines();
        }
        alertRegistry.loadAllFromDisk();
        notificationRegistry.loadAllFromDisk();
        System.out.println("[ProxyServer] Verifying alert state");
        // Verification failures are only logged, and startup continues with whatever alert state
        // was loaded.
        try {
	        AlertStateManager.verifyAllStateExpensive(this);
        } catch(Throwable t) {
        	t.printStackTrace();
        }
        System.out.println("[ProxyServer] Alert state verified");
        ProxyTwoTierKeyManager.getInstance().loadAllFromDisk();
        try {
            ServerConfig.get().migrateSettings(alertRegistry);
        } catch (IOException e) {
            System.out.println("[ProxyServer] An error occurred while attempting to migrate logging framework events to the alert registry.");
            e.printStackTrace();
        }



        // This is started only after the alert and notification registries are loaded and
        // verified. Its first pass, 7 s later, therefore sees the restored state.
        alertPushThread = new AlertPushThread();
        alertPushThread.start();
        // Condenser nodes have no propagator here. ReloadThread calls getBigPipe on them instead,
        // once per loop.
        if (!isCondenserNode()) {
            // Make sure not to create a big pipe if we are serving as a condenser node
            propagator = new BigPipePropagator(new File("configuration"));
        }
        rsakeysHash = BCUtil.getHashOfRsaPublicKey(rsakeys);

        rsakeysHashPortion = null;
        // A hash of exactly 16 characters or fewer leaves the portion null. For a 40-character
        // hash the portion is characters 24 to 39.
        if (rsakeysHash != null && rsakeysHash.length() > 16) {
            rsakeysHashPortion = rsakeysHash.substring(rsakeysHash.length() - 16, rsakeysHash.length());
        }
        System.out.println("Public Key Hash: " + rsakeysHash + " (Portion: " + rsakeysHashPortion + ")");
        // The database folder is set after the keys and the route map size are available, with
        // this server registered as its listener.
        SecureMessengerDB.setDatabaseFolder(new File("configuration", "secmsg"), this, ServerConfig.get().secureMessengerRouteMapSize);

        assessLicense();

        LoggingFramework.INSTANCE.getLogMappingRepository().addMapping(LocatedAlertLogMapping.INSTANCE);


        if (Switches.SH_internalProxyServerStateTracking) {
            STATEMONITOR.buildCollectionsList(this, "ProxyServer");
            STATEMONITOR.buildCollectionsList(Thread.currentThread(), "ProxyServerMain");
            {
                stateThread = new CollectionsMonitor(STATEMONITOR);
            }
        }

    }

	private void updateLEAgreement() {
        try {
            String url = WebsiteServiceUtil.getLatestLEAgreementFromWebsite();
            if (url != null) {
                latestLEAgreementURL = url;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
	}

    private void requestThumbInfoIfMonitoring(String from, String machineID) {
        if (Switches.SH_1501_debugging) {
            System.out.println("[SH-1501] (" + from + ") Requesting info from " + machineID);
        }
        if (CentralDebugging.MUPLOAD_ALL) {
            System.out.println("[Monitoring] (" + from + ") Requesting info from " + machineID);
        }
        monitoring.uploadThumbnails(machineID);
    }


    class ReloadThread extends Thread {
        private boolean skipConfigReload;
        private long lastModified;
        private final File configFile = new File("configuration/serverconfig.xml");
        public ReloadThread() {
            super("ReloadThread");
        }

        /**
         * Set at construction, so the first leak report comes no sooner than a minute later.
         */
        long lastLeakPrintout = System.currentTimeMillis();
        public void pauseConfigReloading() {
            skipConfigReload = true;
        }

        public void enableConfigReloading() {
            skipConfigReload = false;
        }

        private void updateLastModified() {
            lastModified = configFile.lastModified();
        }
        public void run() {
            File keysFile = new File("configuration" + File.separator + "serverkeys.dat");
            long keysLastModified = keysFile.lastModified();
            // The baseline is taken when the thread starts, so the file as found at startup is not
            // reloaded. Only later edits are.
            updateLastModified();

            long lastClearedUdpRules = SafeClock.currentTimeMillis();
            while (true) {
                try {
                    if (!skipConfigReload) {
                        // Any difference in the timestamp triggers a reload, including one that
                        // moves backwards. File.lastModified gives 0 for a missing file, so
                        // deleting the file also counts as a change.
                        if (lastModified != configFile.lastModified()) {
                            System.out.println("[ProxyServer] Server configuration file has changed. Reloading now.");
                            updateLastModified();
                            reloadConfigFromFile();
                            notifyConfigChanged(null);
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                if (Switches.SH_reloadServerKeysDat) {
                    try {
                        if (keysLastModified != keysFile.lastModified()) {
                            keysLastModified = keysFile.lastModified();
                            reloadRsaKeys();
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }


                // checkReloadNow interrupts this sleep and the exception is ignored, so the loop
                // simply runs early. If the interrupt arrives outside the sleep, the flag stays
                // set and the next sleep ends at once.
                try { Thread.sleep(10000); } catch (Exception x) { }

                try {
                    // clear UDP rules every 5 minutes
                    if (SafeClock.currentTimeMillis() - lastClearedUdpRules > 5 * 60 * 1000) {
                        clearUdpForwardRules();
                        if (Switches.SH_1468_fullDuplexPacketWaitTimeout) {
                            clearPortServerBuffers();
                        }
                        lastClearedUdpRules = SafeClock.currentTimeMillis();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                if (ProxyServer.INSTANCE.isCondenserNode()) {
                    try {
                        getBigPipe();
                    } catch (Exception x) {
                        x.printStackTrace();
                    }
                }

                SocketLeaks.clean();
                if (CentralDebugging.PX_DEBUG_SOCKETS) {
                    try {
                        // Leak reports are printed at most once a minute. A threshold of 0 lists
                        // all tracked sockets, otherwise 5 minutes is passed.
                        if (System.currentTimeMillis() > lastLeakPrintout + 60000) {
                            lastLeakPrintout = System.currentTimeMillis();
                            SocketLeaks.printLeakages(CentralDebugging.PX_DEBUG_SOCKET_ALL ? 0L : 5 * 60 * 1000L);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
	}//run
  }//ReloadThread

    private void checkReloadNow() {
        try {
          reloadThread.interrupt();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    public void makeServerDeadInWater() {
    	// This method never returns. It shuts every port server down and then parks forever while
    	// still holding reload_LOCK, so any other code that synchronizes on that lock blocks for
    	// good.
    	synchronized(reload_LOCK) {   //This will bring the server to a halt
    	    // The values are copied to an array before the shutdowns, so the loop does not walk
    	    // the live map.
    	    HashMap<String, IpPortServers> oldServers=servers;
        	Object obsolete [] = oldServers.values().toArray();
        	for (Object anObsolete : obsolete) {
        		IpPortServers ps = (IpPortServers)anObsolete;
        		String ip = ps.getIP();
        		int port = ps.getPort();
        		// A null IP is reported as ALL.
        		if(ip == null){
        			System.out.println("[Server Reload] Shutting down on ALL:" + port);
        		}else{
        			System.out.println("[Server Reload] Shutting down on " + ip + ":" + port);
        		}
        		ps.shutdown();
        	}
        	while(true)
        		try {
					// 2,000,000,000,000 ms is roughly 63 years. An interrupt only ends one sleep,
					// and the loop goes straight back to sleeping.
					Thread.sleep(2000000000000l);
				} catch (Exception e) {}
    	}
    }

    private final Object reload_LOCK = new Object();
	private void reloadConfigFromFile() {
		
		System.out.println("[Server Reload] Reloading config file...");
		
		try {
			
			// Holding reload_LOCK means only one reload at a time can rebuild the servers map.
			synchronized(reload_LOCK) {
				
				ServerConfig config = new ServerConfig();
				config.loadConfig(new File("configuration/serverconfig.xml"));
				// The new config is published before migrateSettings because everything after this
				// line reads ServerConfig.get() rather than the local variable.
				ServerConfig.set(config);
				ServerConfig.get().migrateSettings(alertRegistry);
				
				try {
					SslToTcp.setKeystorePasswords(config.keystoreStorePassword.getDecryptedPassword(), config.keystoreKeyPassword.getDecryptedPassword());
				} catch (Throwable t) {
					Debugger.error("[Server Config] Unable to set SSL Keystore: "+t.getMessage(), t);
				}
				// This runs even when setting the keystore passwords failed just above.
				SslToTcp.setSslEnforcement(false, false);
	
				try {
					MasterLog.resetMasterLog();
				} catch (Throwable t) {
					Debugger.error("[Server Reload] Unable to update Master Log: "+t.getMessage(), t);
				}
										
				int[] portList = ServerConfig.get().portList;
				String[] comboList = ServerConfig.get().ipPortPairsList;
				
				// The map is swapped first and then refilled only with bindings whose key is still
				// listed. Whatever remains in oldServers afterwards is shut down below. Keys must
				// take the same form startServer stores ("ALL:port" or "ip:port"), otherwise an
				// existing binding is not recognised and is shut down.
				HashMap<String, IpPortServers> oldServers = servers;
				servers = new HashMap<String, IpPortServers>();
				
				if (comboList == null) {
					for (int port : portList) {
						String key = "ALL:"+port;
						IpPortServers existing = oldServers.remove(key);
						if (existing != null) {
							System.out.println("[Server Reload] Already bound to "+key+" OK");
							servers.put(key, existing);
						}
					}
				} else {
					for (String key : comboList) {
						IpPortServers existing = oldServers.remove(key);
						if (existing != null) {
							System.out.println("[Server Reload] Already bound to "+key+" OK");
							servers.put(key, existing);
						}
					}
				}
				
				// any ipportservers left in the old list arent being bound to anymore, bin them
				Object[] obsolete = oldServers.values().toArray();
				for (Object anObsolete : obsolete) {
					IpPortServers ps = (IpPortServers) anObsolete;
					String ip = ps.getIP();
					int port = ps.getPort();
					if (ip == null) {
						System.out.println("[Server Reload] Shutting down on ALL:"+port);
					} else {
						System.out.println("[Server Reload] Shutting down on "+ip+":"+port);
					}
					ps.shutdown();
				}
				
				// bind to any new ones
				int BindAttempts = 15;
				if (comboList == null) {
					for (int port : portList) {
						String key = "ALL:"+port;
						
						IpPortServers existing = servers.get(key);
						
						if (existing == null) { // ok we're not binded there yet
							
							int fails = 0;
							// This makes up to BindAttempts + 1 = 16 tries per key, with a 2
							// second sleep after each failure except the last. That is at most 15
							// sleeps, about 30 seconds per key. Only BindException is retried. Any
							// other exception reaches the outer catch and abandons every binding
							// still to be made in this reload.
							while (fails < BindAttempts + 1) { // attempt to bind BindAttempts + 1 times
								try {
									System.out.println("[Server Reload] Binding to ALL:"+port+"...");
									startServer(null, port);
									break;
								} catch(BindException x) {
									System.out.println("[Server Reload] Failed to bind to ALL:"+port+", will retry in 2 seconds...");

									if (fails == BindAttempts)
										System.out.println("[Server Reload] Unable to bind to ALL:"+port);
									else
										try { Thread.sleep(2000); } catch (Exception e) {}
									
								}
								fails++;
							}
						}
					}
				} else {
					for (String key : comboList) {
						
						IpPortServers existing = servers.get(key);
						
						if (existing == null) { // ok we're not binded there yet
							
							int fails = 0;
							while (fails < BindAttempts + 1) { // attempt to bind BindAttempts + 1 times
								try {
									System.out.println("[Server Reload] Binding to "+key+"...");
									startServer(ServerConfig.getHostFromIpAndPort(key), ServerConfig.getPortFromIpAndPort(key));
									break;
								} catch(BindException x) {
									System.out.println("[Server Reload] Failed to bind to "+key+", will retry in 2 seconds...");
									
									if (fails == BindAttempts)
										System.out.println("[Server Reload] Unable to bind to "+key);
									else
										try { Thread.sleep(2000); } catch (Exception e) {}
									
								}
								fails++;
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	//Stores the tcp and udp servers associated with a server IP and port
	private HashMap<String, IpPortServers> servers = new HashMap<String, IpPortServers>();
	
	/**
	 * The values are copied to an array before iterating, so the loop does not walk the live map.
	 */
	public void testTerminateAllTcp() {
		Object[] servs = servers.values().toArray();
		for (Object serv : servs) {
			IpPortServers ips = (IpPortServers) serv;
			ips.tcp.testKillAllTcp();
		}
	}
	
	/*
	 * ip can be NULL to listen on all IPs.
	 */
	void startServer(String ip, int port) throws Exception {
		
		boolean clusteringOK = true;
		String centralServerURL = ServerConfig.get().condenserForURL;
		if (centralServerURL == null) centralServerURL = "";
		if (centralServerURL.length() > 0) {
			if (LicenseConfig.get() == null) {
				System.out.println("[BigPipeHandler] ERROR: License required for clustering, 20 sessions required on this Auxiliary server");
				clusteringOK = false;
			} else {
				if (TrialUtils.amTriallingEnt() || LicenseConfig.get().getLicense().isVersion2Enterprise()) {
					// ok
				} else {
					clusteringOK = false;
					System.out.println("[BigPipeHandler] ERROR: License does not support clustering");
				}
			}
		}
		if (!clusteringOK) return;
		
		
		if (ip == null) {
			// A BindException from the PortServer constructor propagates to the caller's retry
			// loop. A UDP failure below is only logged, so the entry is stored with a null udp.
			PortServer ps = new PortServer(ProxyServerStartup.me, port, this, this);
			
			PooledUDPServer udp = null;
			if (!CentralDebugging.ATTEMPT_UDP_TO_SERVER) {
				try {
					udp = new PooledUDPServer(port, this);
					udp.setUnrecognisedPacketHandler(this);
					udp.startWithShPoolSettings();
					System.out.println("[ProxyServer] Bound to UDP port ALL:"+port+" OK");
				} catch (Exception x) {
					x.printStackTrace();
					Debugger.error("[ProxyServer] Failed to bind to UDP port "+port+" on all available IPs");
				}
			}
			System.out.println("[ProxyServer] Bound to TCP port ALL:"+port+" OK");

			IpPortServers ips = new IpPortServers(ps, udp);
			// The stored key has the same form that reloadConfigFromFile looks up on the next
			// reload.
			servers.put("ALL:"+port, ips);
			
		} else {
			PortServer ps = new PortServer(ProxyServerStartup.me, ip, port, this, this);
			
			PooledUDPServer udp = null;
			if (!CentralDebugging.ATTEMPT_UDP_TO_SERVER) {
				try {
					udp = new PooledUDPServer(port, InetAddress.getByName(ip), this);
					udp.setUnrecognisedPacketHandler(this);
					udp.startWithShPoolSettings();
					System.out.println("[ProxyServer] Bound to UDP port "+ip+":"+port+" OK");
				} catch (Exception x) {
					x.printStackTrace();
					Debugger.error("[ProxyServer] Failed to bind to UDP port "+port+" on specific IP address "+ip);
				}
			}
			
			System.out.println("[ProxyServer] Bound to TCP port "+ip+":"+port+" OK");

			IpPortServers ips = new IpPortServers(ps, udp);
			servers.put(ip+":"+port, ips);
		}
		
	}

	/**
	 * Starts as an empty array rather than null until setForwardingNodes replaces it.
	 */
	private Node[] forwardingNodes = new Node[0];
	
	public void setForwardingNodes(Node[] nodes) {
		this.forwardingNodes = nodes;
	}
	
	
	public void listenForNodeTransactions(Node me) {
		System.out.println("[ProxyServer] Starting node transact listener for "+me);
		new NodeTransactListener(me).start();
	}
	
	class NodeTransactListener extends Thread {
		final Node node;
		
		public NodeTransactListener(Node node) {
			this.node = node;
		}
		
		public void run() {
			// Requests and their replies both travel on this conversation, which is kept open for
			// the life of the node. The loop never exits.
			NodeLinkConversation conv = new NodeLinkConversation(55430010);
			node.keepConversationOpenForever(conv);
			node.setConversationOpen(conv, Long.MAX_VALUE);
			
			while(true) {
				byte[] packet = node.nextPacketFromSpecific(conv);
				try {
				Message msg = MessageUtils.bytesToMessage(packet);
				// 55430011 carries two strings, the requester and the associated node. The reply
				// reuses the same type, carries the new rule id, and is sent back to the
				// requester.
				if (msg.getType() == 55430011) {
					// request for a new UDP forwarding rule
					String from = msg.getNextString();
					String assocNode = msg.getNextString();

					try {
						if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES) System.out.println("[UDP Forwarding] asked for new UDP forward rule");
						int fid = createUdpForwardRule(300000L, assocNode);
						Message ret = new Message(55430011);
						ret.append(fid);
						if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES) System.out.println("[UDP Forwarding] sending back new rule "+fid);
						node.sendToSpecific(MessageUtils.messageToBytes(ret), new Node(from), conv, 0L, true);
					} catch (Throwable t) {
						t.printStackTrace();
						System.out.println("Failed to create UDP rule: "+t);
					}
					
				} else if (msg.getType() == 55430012) {
					// request to cancel a forwarding rule
					try {
						int fwdID = msg.getNextInt();
						
						if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES) System.out.println("[Forwarding] asked to cancel fwd "+fwdID+" on "+node);
						node.cancelForwarding(fwdID);
					} catch (Throwable t) {
						t.printStackTrace();
						System.out.println("Failed to cancel FWD rule: "+t);
					}
				}
				} catch (Exception e) {
					
				}
				try { Thread.sleep(20); }catch(Exception e){}
				
			}
			
			
		}
		
	}
    /**
     * Returns null for non-TCP transports and on any failure, and callers pass that result
     * straight to SocketLeaks.associate.
     */
    public static Socket getSockForNL(final NodeLink sock) {
    	try {
			final Transport transport = sock.getMyNode().getTransportForNode(sock.getTargetNode());
			if (!(transport instanceof TcpTransport)) return null;
			final TcpTransport tcpT = (TcpTransport) transport;
			Socket ssock = tcpT.debugGetSocketFor(sock.getTargetNode());
			return ssock;
    	} catch (Throwable e) {
    		return null;
    	}
    	
    }
	
	public void nodeLinkConnected(final NodeLink sock) {

		Debugger.info("Incoming connection");
		
		if (CentralDebugging.PX_DEBUG_SOCKETS) {
			Socket ssock = getSockForNL(sock);
			SocketLeaks.associate(ssock, "ConnType", "NodeLink");
		}
		
		if (isInSetupMode()) {
			Debugger.info("Setup mode - refusing connection");
			// The refusal is held back for 60 seconds on this thread before the link is stopped.
			try { Thread.sleep(60000); } catch (Exception e) {}
			sock.stop("Server is in setup mode");
			return;
		}
		
		if (Switches.SH_internalProxyServerStateTracking) STATEMONITOR.buildCollectionsList(sock, "NodeLink");
		if (isCondenserNode()) {
			try {
				System.out.println("[CondenserNode] Refusing NL connection: "+sock.getHumanReadableTransportSpecificRemoteIdentifier());
			} catch (Exception x) {
				System.out.println("[CondenserNode] Refusing NL connection: "+sock);				
			}
			sock.stop("condenser node refusing nl");
			return;
		}
		
		try {
			long magic = StreamUtils.readLong(sock.getInputStream());
			
			// echo keepalive magics back until a real connection magic arrives
			while(magic == 653377110706450433L) {
				
				StreamUtils.writeLong(sock.getOutputStream(), 653377110706450433L);
				sock.getOutputStream().flush();
				
				magic = StreamUtils.readLong(sock.getInputStream());
			}
			
			
			
			// The magic is read as a decimal string and sliced at characters 4 and 12 into the
			// static BuildDate fields. A magic with fewer than 12 digits makes substring throw,
			// which lands in the outer catch.
			if (CentralDebugging.PX_TOLERATE_BADVERSION) {
				String clientMagic = magic+"";
				String clientDate = clientMagic.substring(0, 4);
				BuildDate.YMD = clientMagic.substring(4, 12);
				BuildDate.HMS = clientMagic.substring(12);
				System.out.println("[ProxyServer] ***WARNING*** ProxyServer tolerating mismatched version, picked up BuildDate of "+BuildDate.YMD+"/"+BuildDate.HMS);
			}
			
			
			// Comparisons run in order and the first match wins, so the fixed legacy magics are
			// tested before the build-date-derived ones.
			if (magic == 1994197361387338021L) {
				if (CentralDebugging.TECH_CLIENT_HANDLING) System.out.println("[TC Handling] Old Tech connected");
				sock.setFriendlyName("OldTech");
				if (CentralDebugging.PX_DEBUG_SOCKETS) SocketLeaks.associate(getSockForNL(sock), "ShType", "Old Tech");
				badVersionConnected(sock);
			} else if (magic == 694539216749094710L) {
				if (CentralDebugging.TECH_CLIENT_HANDLING) System.out.println("[TC Handling] Old Cust connected");
				sock.setFriendlyName("OldCust");
				if (CentralDebugging.PX_DEBUG_SOCKETS) SocketLeaks.associate(getSockForNL(sock), "ShType", "Old Cust");
				badVersionConnected(sock);
			} else if (magic == 9611646359594241L) {
				if (CentralDebugging.TECH_CLIENT_HANDLING) System.out.println("[TC Handling] Old Service connected");
				sock.setFriendlyName("OldService");
				if (CentralDebugging.PX_DEBUG_SOCKETS) SocketLeaks.associate(getSockForNL(sock), "ShType", "Old Service");
				badVersionConnected(sock);
			} else if (magic == 944162751881113601L) {
				if (CentralDebugging.TECH_CLIENT_HANDLING) System.out.println("[TC Handling] Diagnostic connection");
				sock.setFriendlyName("Diagnosis");
				if (CentralDebugging.PX_DEBUG_SOCKETS) SocketLeaks.associate(getSockForNL(sock), "ShType", "Old Diag");
				diagnoseConnection(sock);
			} else if (magic == BuildDateUtil.getTechMagicBuildDate()) {
				if (CentralDebugging.TECH_CLIENT_HANDLING) System.out.println("[TC Handling] Valid tech client connected");
				sock.setFriendlyName("AnonTech");
				if (CentralDebugging.PX_DEBUG_SOCKETS) SocketLeaks.associate(getSockForNL(sock), "ShType", "Valid TechClient");
				techConnected(sock);
			} else if (magic == BuildDateUtil.getCustMagicBuildDate()) {
				if (CentralDebugging.TECH_CLIENT_HANDLING) System.out.println("[TC Handling] Valid customer connected");
				sock.setFriendlyName("AnonCust");
				if (CentralDebugging.PX_DEBUG_SOCKETS) SocketLeaks.associate(getSockForNL(sock), "ShType", "Valid Cust");
				customerConnected(sock);
			} else if (magic == BuildDateUtil.getServiceMagicBuildDate()) {
				if (CentralDebugging.TECH_CLIENT_HANDLING) System.out.println("[TC Handling] Valid service connected");
				sock.setFriendlyName("AnonService");
				if (CentralDebugging.PX_DEBUG_SOCKETS) SocketLeaks.associate(getSockForNL(sock), "ShType", "Valid Service");
				serviceConnected(sock);
			} else if (magic == BuildDateUtil.getPatchMagicBuildDate() ||
					(BuildDateUtil.isAnyPatchConnectionAttempt(magic) && Switches.SH_allowAnyPatchVersionToConnect)) {
				if (CentralDebugging.TECH_CLIENT_HANDLING) System.out.println("[TC Handling] Valid patch connected");
				sock.setFriendlyName("AnonPatch");
				if (CentralDebugging.PX_DEBUG_SOCKETS) SocketLeaks.associate(getSockForNL(sock), "ShType", "Non-UDP Patch");
				patchConnected(sock, magic);
			} else if (magic == BuildDateUtil.getBigPipeMagicBuildDate()) {
				if (CentralDebugging.TECH_CLIENT_HANDLING) System.out.println("[TC Handling] Valid big pipe connected "+sock);
				sock.setFriendlyName("AnonBigPipe");
				if (CentralDebugging.PX_DEBUG_SOCKETS) SocketLeaks.associate(getSockForNL(sock), "ShType", "BigPipe");
				bigPipeConnected(sock);
			} else if (magic == BuildDateUtil.getPeerPipeMagicBuildDate()) {
				if (CentralDebugging.TECH_CLIENT_HANDLING) System.out.println("[TC Handling] Valid peer pipe connected "+sock);
				sock.setFriendlyName("AnonPeerPipe");
				if (CentralDebugging.PX_DEBUG_SOCKETS) SocketLeaks.associate(getSockForNL(sock), "ShType", "PeerPipe");
				peerPipeConnected(sock);
			} else if (magic == BuildDateUtil.getAdminClientMagicBuildDate()) {
				if (CentralDebugging.TECH_CLIENT_HANDLING) System.out.println("[TC Handling] Valid admin client connected "+sock);
				sock.setFriendlyName("AnonAdminClient");
				if (CentralDebugging.PX_DEBUG_SOCKETS) SocketLeaks.associate(getSockForNL(sock), "ShType", "AdminClient");
				adminClientConnected(sock);
			} else {
				// badVersionConnected blocks for 5 seconds and stops the link before the leak tag
				// below is recorded.
				if (CentralDebugging.TECH_CLIENT_HANDLING) System.out.println("[TC Handling] Unknown connection "+magic+" (vs "+BuildDateUtil.getTechMagicBuildDate()+"/"+BuildDateUtil.getCustMagicBuildDate()+"/"+BuildDateUtil.getServiceMagicBuildDate()+")");
				sock.setFriendlyName("UnknownMagic");
				badVersionConnected(sock);
				if (CentralDebugging.PX_DEBUG_SOCKETS) SocketLeaks.associate(getSockForNL(sock), "ShType", "Unknown-"+magic);
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
			Debugger.warning("Incoming connection failed, terminating NL", e);
			if (CentralDebugging.PX_DEBUG_SOCKETS) SocketLeaks.associate(getSockForNL(sock), "ShType", "Failed-"+e);
			if (Switches.SH_1638_terminateFailedIncoming) {
				try {
					sock.stop("proxyserver refusing unrecognised nl");
				} catch (Exception e1) {
					
				}
			}
		}
	}
	
	/**
	 * This is a linear scan under tech_LOCK. The map is keyed by stream, so one user can have
	 * several listeners, and which one is returned depends on HashMap iteration order. Returns
	 * null when none match.
	 */
	private TechTransactionListener getTechTransactionListenerFor(TechUser user) {
		synchronized(tech_LOCK) {
			Iterator iterator = techTransListeners.values().iterator();
			while (iterator.hasNext()) {
				TechTransactionListener l = (TechTransactionListener) iterator.next();
				if (l.techUser.equals(user)) {
					return l;
				}
			}
			return null;
		}
	}
	
	private void diagnoseConnection(final NodeLink sock) {
		new ConnectionDiagnoseThread(sock).start();
	}

	class ConnectionDiagnoseThread extends  Thread {
		final NodeLink sock;
		OutputStream out;
		InputStream in;
		
		public ConnectionDiagnoseThread(NodeLink sock) {
			super("ConnectionDiagnoseThread");
			this.sock = sock;
		}
	
		public void run() {
			System.out.println("Connection diagnosis requested from "+sock);
			out = sock.getOutputStream();
			in = sock.getInputStream();
			try {
				// An int 1 is written and flushed as the acknowledgement before
				// ConnectionDiagnosis takes over the link. This runs on its own thread so
				// nodeLinkConnected returns immediately.
				StreamUtils.writeInt(sock.getOutputStream(), 1);
				sock.getOutputStream().flush();
				ConnectionDiagnosis diag = new ConnectionDiagnosis(); 
				diag.serveDiagnosis(sock);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Writes the reply long and flushes, then stops the link only after a 5 second pause. The
	 * calling thread is blocked for that time.
	 */
	private void badVersionConnected(NodeLink sock) throws IOException {
		StreamUtils.writeLong(sock.getOutputStream(), 262650737911143L);
		sock.getOutputStream().flush();
		
		try { Thread.sleep(5000); } catch (Exception e) {}
		
		sock.stop("proxyserver closing bad version");
	}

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
	private final LinkedList<ShConcurrencyPiper> sh_live_list = new LinkedList<>();
	private final LinkedList<SgConcurrencyPiper> sg_live_list = new LinkedList<>();

	/**
	 * The three URL fields are appended only when the option is exactly "URL". A reader must
	 * branch on the option the same way, and a null option gets no URL fields.
	 */
	private void appendEndOfSessionOption(Message serv_info) {
		String endOfSessionOption = ServerConfig.get().endOfSessionOption;
		serv_info.append(endOfSessionOption);
		if(endOfSessionOption != null && endOfSessionOption.equals("URL")) {
			serv_info.append(ServerConfig.get().endOfSessionURL);
			serv_info.append(ServerConfig.get().endOfSessionURLSupport);
			serv_info.append(ServerConfig.get().endOfSessionURLAccess);
		}
	}

	/**
	 * One half of a patch pair waiting for its partner. It keeps the forward and conversation IDs,
	 * the link, and the association string this half sent.
	 */
	class Patch {
		final Long id;
		final int fwd, conv;
		final NodeLink sock;
		final long created = System.currentTimeMillis();
		final String nodeAssoc;

		Patch(Long id, int fwd, int conv, NodeLink sock, String nodeAssoc) {
			this.id = id;
			this.fwd = fwd;
			this.conv = conv;
			this.sock = sock;
			this.nodeAssoc = nodeAssoc;
		}

		/**
		 * A stored half stays valid for 60000 ms after creation. Only the sweep in patchConnected
		 * checks this.
		 */
		boolean valid() {
			return System.currentTimeMillis() - created < 60000L;
		}
	}

	/*
	 * returns the number of live pipers that associated the forward
	 */
	private int associateConcurrencyWithFwd(String associateNode, ForwardCheck fcheck) {
		// Counts live pipers of both kinds whose associateFwdID accepted the node. The lock is
		// taken once per list, so the two lists are not read as one snapshot.
		int count = 0;
		synchronized (live_LOCK) {
			Iterator it = sh_live_list.iterator();
			while (it.hasNext()) {
				ShConcurrencyPiper cpipe = (ShConcurrencyPiper) it.next();
				if (cpipe.associateFwdID(associateNode, fcheck)) {
					count++;
				}
			}
		}
		synchronized (live_LOCK) {
			Iterator it = sg_live_list.iterator();
			while (it.hasNext()) {
				SgConcurrencyPiper cpipe = (SgConcurrencyPiper) it.next();
				if (cpipe.associateFwdID(associateNode, fcheck)) {
					count++;
				}
			}
		}

		return count;
	}

	private int associateSessionWithFwd(String associateNode, ForwardCheck fcheck) {
		// Same pattern as associateConcurrencyWithFwd, but uses linkFwdID.
		int count = 0;
		synchronized (live_LOCK) {
			Iterator it = sh_live_list.iterator();
			while (it.hasNext()) {
				ShConcurrencyPiper cpipe = (ShConcurrencyPiper) it.next();
				if (cpipe.linkFwdID(associateNode, fcheck)) {
					count++;
				}
			}
		}
		synchronized (live_LOCK) {
			Iterator it = sg_live_list.iterator();
			while (it.hasNext()) {
				SgConcurrencyPiper cpipe = (SgConcurrencyPiper) it.next();
				if (cpipe.linkFwdID(associateNode, fcheck)) {
					count++;
				}
			}
		}

		return count;
	}

	private int associateSessionWithUdpFwd(String associateNode, int udpFwd) {
		// Same pattern again, linking a single UDP forward ID instead of a ForwardCheck.
		int count = 0;
		synchronized (live_LOCK) {
			Iterator it = sh_live_list.iterator();
			while (it.hasNext()) {
				ShConcurrencyPiper cpipe = (ShConcurrencyPiper) it.next();
				if (cpipe.linkUdpFwdID(associateNode, udpFwd)) {
					count++;
				}
			}
		}
		synchronized (live_LOCK) {
			Iterator it = sg_live_list.iterator();
			while (it.hasNext()) {
				SgConcurrencyPiper cpipe = (SgConcurrencyPiper) it.next();
				if (cpipe.linkUdpFwdID(associateNode, udpFwd)) {
					count++;
				}
			}
		}
		return count;
	}

	private long patchesLastCleared = System.currentTimeMillis();
	/**
	 * Guards patches and patchesLastCleared.
	 */
	private final Object patches_LOCK = new Object();
	private final HashMap<Long, Patch> patches = new HashMap<>();
	private final PatchTimeoutCleanup patchCleanup = new PatchTimeoutCleanup();

	private class PatchTimeoutCleanup implements TimeoutMapListener<Long, NodeLink> {
		// called once a patch connection has been tracked for NodeLink.DEFAULT_ERROR_TIMEOUT without completing
		@Override
		public void objectTimedOut(Long key, NodeLink sock) {
			System.out.println("Unfinished patch requires cleanup: " + sock + ", stopping NL now");
			sock.stopImmediate("proxyserver closing timed out patch attempt");
		}
	}

	/**
	 * Exchanges build magic, then reads the patch ID, forward ID, conversation ID, association
	 * string and base flag in that order. It then either stores this half or joins it to the
	 * stored partner.
	 */
	private void patchConnected(NodeLink sock, long remoteMagic)
			throws IOException {

		Long cleanupID = BCUtil.getNextAbsID();
		if (Switches.SH_1638_timeoutUnconnectedPatches) {
			// patches not removed from this list in time are stopped after NodeLink.DEFAULT_ERROR_TIMEOUT:
			generalCleanup.put(cleanupID, sock, NodeLink.DEFAULT_ERROR_TIMEOUT, patchCleanup);
		}

		sock.setFriendlyName("NonUdpPatch");
		// When the switch allows any patch version, a peer with a different build magic gets its
		// own value echoed back. Otherwise our own magic is sent, whatever the peer sent.
		if (remoteMagic != BuildDateUtil.getPatchMagicBuildDate()
				&& Switches.SH_allowAnyPatchVersionToConnect) {
			// echo the remote magic back:
			StreamUtils.writeLong(sock.getOutputStream(), remoteMagic);
		} else {
			StreamUtils.writeLong(sock.getOutputStream(), BuildDateUtil.getPatchMagicBuildDate());
		}
		sock.getOutputStream().flush();
		InputStream in = sock.getInputStream();
		Long patchID = StreamUtils.readLong(in);
		int fwdID = StreamUtils.readInt(in);
		int convID = StreamUtils.readInt(in);

		// The association string is capped at 100000. If it is empty, this half adds no
		// association.
		String associateNode = StreamUtils.readNStringUTF8(in, 100000);

		boolean isBasePatch = StreamUtils.readBoolean(in);

		// Two connections with the same patch ID make one patch. The first is stored here and the
		// method returns with its link still open. The second removes the entry and joins the two
		// links. A later third connection with that ID starts a new pair.
		Patch patch;
		synchronized (patches_LOCK) {
			patch = patches.get(patchID);
			if (patch == null) {
				System.out.println("[ProxyServer] Patch request " + patchID + " (=" + associateNode + ")");
				patches.put(patchID, patch = new Patch(patchID, fwdID, convID, sock, associateNode));
				if (Switches.SH_1638_timeoutUnconnectedPatches) {

					// Once stored, the first half leaves the timeout map and only the sweep below
					// can reap it. An unmatched half therefore stays open until a later unmatched
					// request arrives more than 30 seconds after the last sweep and finds it older
					// than 60 seconds.
					generalCleanup.remove(cleanupID);
				}
				if (System.currentTimeMillis() - patchesLastCleared > 30000L) {
					patchesLastCleared = System.currentTimeMillis();
					// The loop walks a copy, so entries can be removed from the map inside it
					// without a ConcurrentModificationException.
					Patch[] vals = patches.values().toArray(new Patch[0]);
					for (Patch p : vals) {
						if (!p.valid()) {
							patches.remove(p.id);

							try {
								p.sock.stop("proxyserver clearing timed out patch");
							} catch (Exception x) {
							}
						}
					}

				}
				return;
			}
			patches.remove(patchID);
		}
		System.out.println("[ProxyServer] " + patchID + " Patching (=" + associateNode + ")");
		NodeLink target = patch.sock;

		Node sockNode = sock.getMyNode();
		Node targetNode = target.getMyNode();

		ForwardCheck fcheck = new ForwardCheck();

		int tot = 0;

		// Both halves' association strings are applied with the same ForwardCheck, so fcheck holds
		// the forwards from both before the transports are patched. The base flag of the second
		// half decides concurrency or session association for both strings.
		if (patch.nodeAssoc.length() > 0) {
			// associate sessions with the encoded forwards:
			if (isBasePatch)
				tot += associateConcurrencyWithFwd(patch.nodeAssoc, fcheck);
			else
				tot += associateSessionWithFwd(patch.nodeAssoc, fcheck);
		}

		if (associateNode.length() > 0) {
			if (isBasePatch)
				tot += associateConcurrencyWithFwd(associateNode, fcheck);
			else
				tot += associateSessionWithFwd(associateNode, fcheck);
		}

		boolean showAssoc = false;
		if (patch.nodeAssoc.length() > 0 || associateNode.length() > 0) {
			System.out.println("[ProxyServer] " + patchID + " Patch associated with " + (isBasePatch ? "conc" : "sess") + " of " + tot + " sessions");
			showAssoc = true;
		} else
			System.out.println("[ProxyServer] " + patchID + " Patch provided no association");

		try {
			// A failure while joining the transports is only printed. Both sides are still told
			// their forward is ready.
			NodeLink.patchTransportsAndCloseNL(sock, convID, fwdID, target, patch.conv, patch.fwd, fcheck);
		} catch (Exception x) {
			x.printStackTrace();
		}

		if (showAssoc)
			System.out.println("[ProxyServer] " + patchID + " Patch and " + tot + " sessions associated with forwards " + fcheck);

		try {
			System.out.println("[ProxyServer] " + patchID + " Notifying all parties that forward " + patchID + " (fwd " + fwdID + ") is ready");
			// Each side is notified on its own forward conversation, fwdID for this link and
			// patch.fwd for the stored one, with up to 30000 ms per send. If the first send
			// throws, the second is skipped.
			sockNode.sendToSpecific(new byte[123], sock.getTargetNode(), new NodeLinkConversation(fwdID), 30000L);
			targetNode.sendToSpecific(new byte[123], target.getTargetNode(), new NodeLinkConversation(patch.fwd), 30000L);
			System.out.println("[ProxyServer] " + patchID + " Notified all parties that forward " + patchID + " (fwd " + patch.fwd + ") is ready");
		} catch (Exception x) {
			x.printStackTrace();
		}

		if (Switches.SH_1638_timeoutUnconnectedPatches) {
			// the patch is complete, so it no longer needs cleaning up
			generalCleanup.remove(cleanupID);
		}
	}

	/**
	 * Returns the first saved peer whose auth token equals the given one, or null if none matches.
	 * Every call reloads all peer configs.
	 */
	private PeerConfig identifyConnectedPeer(String token) {
		ArrayList list = PeerConfig.loadAll();
		Iterator it = list.iterator();
		while (it.hasNext()) {
			PeerConfig config = (PeerConfig) it.next();
			if (config.getAuthToken().equals(token))
				return config;
		}
		return null;
	}

	/**
	 * The first message must be a login of type 5002000 carrying the server password. On success
	 * the client gets 1 and then the protocol version, and may send commands until a shutdown
	 * message, type 5001000.
	 */
	private void adminClientConnected(NodeLink sock)
			throws IOException,
			BCUtil.ServerAuthenticityException {

		BCUtil bcu = echoAndHandshake(sock, BuildDateUtil.getAdminClientMagicBuildDate());

		System.out.println("[AdminClient] Valid connection attempt " + sock);

		OutputStream out = sock.getOutputStream();

		Message message = BCUtilMessenger.readMsg(bcu, sock.getInputStream());
		if (message.getType() != 5002000) {
			sock.stop("proxyserver received no login for admin client");
			return;
		}

		String pass = message.getNextString();

		if (!ServerConfig.get().serverPassword.matches(pass)) {
			StreamUtils.writeInt(out, 5004000);
			out.flush();
			// delay before closing a failed login
			try {
				Thread.sleep(5000L);
			} catch (Exception ignore) {
			}
			sock.stop("proxyserver received incorrect password for admin client");
			return;
		}
		StreamUtils.writeInt(out, 1);
		out.flush();

		StreamUtils.writeInt(out, AdminClient.ADMIN_CLIENT_PROTOCOL_VERSION);
		out.flush();

		boolean shutdown = false;

		// Type 5005000 and unknown types get no reply. The loop ends only on 5001000 or when
		// reading throws.
		do {
			message = BCUtilMessenger.readMsg(bcu, sock.getInputStream());
			int type = message.getType();

			if (type == 5001000) {
				shutdown = true;
			} else if (type == 5008000) {
				// The path is relative to the working directory.
				File file = new File(new File("configuration"), "serverkeys.dat");
				byte[] dat = FileUtil.readFile(file);
				StreamUtils.writeBytes(out, dat);
				out.flush();
			} else if (type == 5007000) {
				String name = PeerConfig.getPeerServerName();
				StreamUtils.writeStringUTF8(out, name);
				out.flush();
			} else if (type == 5003000) {
				// The client gets 1 when the peer config was saved, and 5006000 when parsing or
				// saving threw.
				try {
					PeerConfig config = PeerConfig.fromMessage(message.getNextMessage());
					config.save();
					StreamUtils.writeInt(out, 1);
					out.flush();
				} catch (Exception x) {
					x.printStackTrace();
					StreamUtils.writeInt(out, 5006000);
					out.flush();
				}
			} else if (type == 5005000) {
				try {
					PeerPipe.loadFromConfigs();
				} catch (Exception x) {
					x.printStackTrace();
				}
			}

		} while (!shutdown);

		// delay before closing the admin client
		try {
			Thread.sleep(5000L);
		} catch (Exception x) {
			x.printStackTrace();
		}

		sock.stop("proxyserver closing admin client");
	}

	private void peerPipeConnected(NodeLink sock)
			throws IOException,
			BCUtil.ServerAuthenticityException {

		BCUtil bcu = echoAndHandshake(sock, BuildDateUtil.getPeerPipeMagicBuildDate());

		System.out.println("[Peer] Valid connection attempt " + sock);

		Message pplogin = BCUtilMessenger.readMsg(bcu, sock.getInputStream());

		String serverId = pplogin.getNextString();
		String authToken = pplogin.getNextString();

		OutputStream out = sock.getOutputStream();

		PeerConfig config = identifyConnectedPeer(authToken);

		// A matching token is still refused unless the license is version 2 enterprise or an
		// enterprise trial is running.
		if (!LicenseConfig.get().getLicense().isVersion2Enterprise() && !TrialUtils.amTriallingEnt())
			config = null;

		// A changed server identity is stored on the matched config. A failure to save is only
		// printed and the login still succeeds.
		try {
			if (config != null && !serverId.equals(config.getIdentity())) {
				config.updateIdentity(serverId);
				config.save();
			}
		} catch (Exception x) {
			x.printStackTrace();
		}

		if (config != null) {
			StreamUtils.writeInt(out, 1);
			out.flush();
			PeerPipe.registerPeerPipe(config, sock, bcu);
		} else {
			StreamUtils.writeInt(out, -1);
			out.flush();

			// delay before closing a failed login:
			try {
				Thread.sleep(3500L);
			} catch (Exception ignore) {
			}

			sock.stop("proxyserver closing failed peerpipe login (peer not found in our config)");
		}
	}

	private void bigPipeConnected(NodeLink sock)
			throws IOException,
			BCUtil.ServerAuthenticityException {

		BCUtil bcu = echoAndHandshake(sock, BuildDateUtil.getBigPipeMagicBuildDate());

		System.out.println("[Clustering] Valid connection attempt " + sock);

		Message login = BCUtilMessenger.readMsg(bcu, sock.getInputStream());

		OutputStream out = sock.getOutputStream();

		// The clustering login carries only the server password. On success the link is handed to
		// the propagator.
		if (ServerConfig.get().serverPassword.matches(login.getNextString())) {
			System.out.println("[Clustering] connection attempt accepted " + sock);
			StreamUtils.writeInt(out, 1);
			out.flush();
		} else {
			StreamUtils.writeInt(out, -1);
			out.flush();
			// delay before closing a failed login
			try {
				Thread.sleep(3500L);
			} catch (Exception ignore) {
			}
			sock.stop("proxyserver closing failed bigpipe login");
			return;
		}

		// propagator starts null and must be set before any clustering link gets this far.
		BigPipeHandler handler = new BigPipeHandler(sock, bcu);
		propagator.register(handler);
	}

	private void serviceConnected(NodeLink sock)
			throws IOException,
			BCUtil.ServerAuthenticityException {

		BCUtil bcu = echoAndHandshake(sock, BuildDateUtil.getServiceMagicBuildDate());

		Debugger.info("Valid sg service connection attempt");

		InputStream in = sock.getInputStream();
		OutputStream out = sock.getOutputStream();

		// The activity string is capped at 50000 and is the key that pairs this service with a
		// waiting technician.
		String activity = StreamUtils.readNStringUTF8(in, 50000);

		// do not even read anything further about this transaction, read, instead,
		// when it is resumed:

		MiniSessionProxy proxy = new MiniSessionProxy(sock, in, out, bcu, activity, minis);

		// A non-null result means a technician was already waiting for this activity. That
		// technician is told it can start spectating.
		MiniSessionWait techwait = minis.addMiniSession(activity, proxy);

		if (techwait != null) { // we have a viewer for this new service
			Message m = new Message(10015000);
			m.append(activity); // notify the technician
													// that they can start spectating
			String version = machineRegistry.getVersionOf(techwait.machineID);
			// Falls back to "3.6" when the registry has no version for the waiting machine.
			if (version == null)
				version = "3.6";
			m.append(version);
			notifySpecific(m, techwait.tech);
		}
	}


	/**
	 * called when the data associated with a machine changed; passes the
	 * change on to every technician listener
	 */
	@Override
	public void notifyMachineDataChanged(String id) {
		try {
			Machine machine = machineRegistry.getMachineByID(id);

			Object[] all = null;
			// The listeners are copied under tech_LOCK so the callbacks run without the lock held.
			// The try covers the whole loop, so an exception from one listener skips the rest.
			synchronized (tech_LOCK) {
				all = techTransListeners.values().toArray();
			}
			for (int a = 0; a < all.length; a++) {
				TechTransactionListener tech = (TechTransactionListener) all[a];
				tech.machineDataChanged(id, machine, tech.isSubscribedToExpensiveThumbs(id));
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * called when a machine's filterable info changed, and sends the machine's
	 * current properties to the technicians
	 */
	@Override
	public void notifyBasicFilterableInfoChanged(String id) {
		try {
			if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
				DDLog.log(id, "Notifying machine filterable info changed " + id);
			}
			Message m = new Message(10011000);
			Machine machine = machineRegistry.getMachineByID(id);
			if (machine != null) {
				m.append(machine.toMessage());
				notifyGeneric(m, machine);
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}


	@Override
	public void notifySessionAdded(String id, AccessSession session) {
		if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
			DDLog.log(id, "Notifying session added " + id);
		}
		Message m = new Message(10013000);

		m.append(session.toMessage());

		notifyGeneric(m, session.getMachine());
	}

	@Override
	public void notifySessionRemoved(String id, AccessSession session) {
		if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
			DDLog.log(id, "Notifying session removed " + id);
		}
		Message m = new Message(10014000);
		m.append(session.toMessage());

		notifyGeneric(m, session.getMachine());
	}

	/**
	 * called when a machine comes online
	 */
	@Override
	public void notifyOnline(String id, Machine machine) {
		if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
			DDLog.log(id, "Notifying machine online " + id);
		}
		Message m = new Message(10008000);
		m.append(machine.toMessage());
		notifyGeneric(m, machine);
	}

	/**
	 * called when a machine goes offline
	 */
	@Override
	public void notifyOffline(String id, Machine machine) {
		if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
			DDLog.log(id, "Notifying machine offline " + id);
		}
		Message m = new Message(10009000);
		m.append(machine.toMessage());
		notifyGeneric(m, machine);
	}

	public void notifyAdded(String id, Machine machine) {
		if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
			DDLog.log(id, "Notifying machine added " + id);
		}
		Message m = new Message(10007000);
		m.append(machine.toMessage());
		notifyGeneric(m, machine);
	}

	public void notifyRemoved(String id, Machine machine) {
		if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
			DDLog.log(id, "Notifying machine removed " + id);
		}
		Message m = new Message(10010000);
		m.append(machine.toMessage());

		notifyGeneric(m, machine);
	}

	/**
	 * techToIgnore is left out of the broadcast.
	 */
	public void notifyConfigChanged(TechTransactionListener techToIgnore) {
		Message m = new Message(10029000);
		notifyGeneric(m, null, techToIgnore);
	}

	public void notifyCustomerListChanged() {
		if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
			DDLog.log("", "Notifying customer list changed");
		}
		Message m = new Message(10001000);
		notifyGeneric(m, null);
	}

	private void notifyBigScreenArrived(Machine machine) {
		Message m = new Message(10006000);
		m.append(machine.getMachineID());
		notifyGeneric(m, machine);
	}


	private void notifyCustomerLiveChanged() {
		Message m = new Message(10003000);
		notifyGeneric(m, null);
	}

	/**
	 * The session is forwarded only when MachineChange exists.
	 */
	private void notifySessionAdded(AccessSession session) {
		if (MachineChange.exists()) MachineChange.sessionAdded(session.getMachine().getMachineID(), session);
	}

	private void notifySessionRemoved(AccessSession session) {
		if (MachineChange.exists()) MachineChange.sessionRemoved(session.getMachine().getMachineID(), session);
	}

	public void notifyWarning(String s) {
		Message m = new Message(10002000);
		m.append(s);
		notifyGeneric(m, null);
	}

	public void notifyHistory(byte id, TechTransactionListener tech, HistoryMetrics metrics) throws IOException {
		Message m = new Message(10005500);
		m.append(id);
		m.append(metrics.toMessage());

		// A failed write removes this technician's listener before the exception is rethrown.
		try {
			BCUtilMessenger.writeMsg(tech.bcu, tech.notifyOut, m);
		} catch (java.io.IOException e) {
			e.printStackTrace();
			cleanupTechListener(tech.notifyOut);
			throw e;
		}
	}

	/**
	 * notifies technician of a set of past sessions
	 *
	 * @param tech is the technician to be notified
	 * @param abstractSessionList is the set of past sessions
	 */
	public void notifyHistory(byte id, TechTransactionListener tech,
														boolean isFinished, ArrayList<AbstractSession> abstractSessionList) throws IOException {
		Message m = new Message(10005000);
		m.append(id);
		m.append(isFinished);
		m.append(abstractSessionList.size());
		for (AbstractSession session : abstractSessionList) {
			if (session != null) m.append(session.toMessage());
		}

		try {
			BCUtilMessenger.writeMsg(tech.bcu, tech.notifyOut, m);
		} catch (java.io.IOException e) {
			e.printStackTrace();
			cleanupTechListener(tech.notifyOut);
			throw e;
		}
	}
	
	/**
	 * Removes tech listeners that are no longer alive
	 */
	private void clearDeadTechListeners() {
		synchronized(tech_LOCK){
			int size = techTransListeners.size();
			// The keys are snapshotted so cleanupTechListener can remove entries during the loop
			// without breaking the iteration.
			Object[] notifyOuts = techTransListeners.keySet().toArray();
			for (Object o:notifyOuts) {
				OutputStream notifyOut = (OutputStream) o;
				TechTransactionListener tech = techTransListeners.get(notifyOut);
				if(!tech.isAlive()){
					// The post-decrement prints the count before this removal. For example, with 3
					// listeners the first dead one logs Total:3.
					System.out.println("[ProxyServer] Cleaned dead tech listener "+tech.getTechUser()+" Total:"+(size--));
					cleanupTechListener(notifyOut);
				}
			}
		}
	}

	/**
	 * Shuts down tech listener stuff
	 * @param notifyOut - technician's notification stream
	 */
	private void cleanupTechListener(OutputStream notifyOut) {
		synchronized (tech_LOCK) {
			try{
				techs.remove(notifyOut);
			}catch(Throwable t){

			}
			try{
				techTransListeners.remove(notifyOut);
			}catch(Throwable t){
			}
		}
		// Runs outside tech_LOCK, after the stream has left both collections.
		historyRepository.cleanup(notifyOut);
	}

	/**
	 * Notifies a tech specifically (queued or run asynchronously)
	 * @param m - notification to send
	 * @param tech - tech's transaction listener
	 */
	private void notifySpecific(Message m, TechTransactionListener tech) {
		if(Switches.SH_processNotificationsInBatches){
			tech.batchPool.addToQueue(m);
		}else{
			// A false return means the pool took no task. In batched-compressed mode the message
			// is already buffered, so the only follow-up is probing the user and running a
			// throttled dead-listener sweep if that throws.
			if(!tech.tp.runAsync(new TechNotification(tech.bcu, tech.notifyOut, m, tech))){
				if(Switches.SH_batchCompressedNotificationsInServer){
					try{
						tech.getTechUser().getDefaultName();
					}catch(Exception x){
						checkClearDeadTechListeners();
					}
				}else{
					try{
						System.out.println("[ProxyServer] Failed to notify tech "+tech.getTechUser().getDefaultName()+" of "+m.getType()+" (shut down or unable to sustain notification data rate?)");
					}catch(Exception x){
						System.out.println("[ProxyServer] Failed to notify tech of "+m.getType()+" (shut down or unable to sustain notification data rate?)");
						checkClearDeadTechListeners();
					}
				}
			}
		}
	}

	class TechNotification implements Runnable{

		final BCUtil bcu;
		final OutputStream notifyOut;
		Message m;
		final TechTransactionListener listener;

		public TechNotification(final BCUtil bcu, final OutputStream notifyOut, final Message m, final TechTransactionListener listener) {
			this.bcu = bcu;
			this.notifyOut = notifyOut;

			// In the batched-compressed mode the message goes into the listener's gzip buffer on
			// the caller's thread before any task runs. If the pool rejects the task, the message
			// stays buffered and goes out with the next task that does run.
			if(Switches.SH_batchCompressedNotificationsInServer)
				listener.bufferNotification(m);
			else
				this.m = m;
			this.listener = listener;
		}

		@Override
		public void run() {
			// Each run drains everything buffered so far. A task whose messages an earlier task
			// already sent finds a count of 0 and writes nothing.
			if(Switches.SH_batchCompressedNotificationsInServer){
				Bag2<Integer, byte[]> bag = listener.getAllNotifications();
				if(bag.first>0){
					m = new Message(10028000);
					m.append(bag.first);
					m.append(bag.second);
					try{
						BCUtilMessenger.writeMsg(bcu, notifyOut, m);
					}catch(Exception e){
					}
				}

			}else{
				try{
					BCUtilMessenger.writeMsg(bcu, notifyOut, m);
				}catch(Exception e){
				}
			}
		}
	}


	private void notifyGeneric(Message m,Machine machine) {
		notifyGeneric(m, machine, null);
	}
	
	Object techClear_LOCK = new Object();
	private long nextTechsClear = SafeClock.currentTimeMillis()+10000;
	/**
	 * 5 * 60000 ms = 300000 ms, i.e. 5 minutes.
	 */
	private static final long FORWARD_RULES_EXPIRE_AFTER = 5*60000;
	private static final int FRULE_LIMIT = 20000;
	
	private void checkClearDeadTechListeners(){
		synchronized(tech_LOCK){
			// Sweeps run at most once per 60 s, and the first not before 10 s after construction.
			// The monitor is reentrant, so callers already holding tech_LOCK may call this.
			if (SafeClock.currentTimeMillis()>this.nextTechsClear){
				nextTechsClear = SafeClock.currentTimeMillis()+60000	;
				clearDeadTechListeners();
			}
		}
	}

	private void notifyGeneric(Message m,Machine machine, TechTransactionListener ignoreTechnician) {
		// The stream list is copied under the lock and sends happen outside it. A slow tech then
		// holds up only this loop, not others taking tech_LOCK.
		ArrayList<OutputStream> mytechs =  new ArrayList<OutputStream>();
		synchronized(tech_LOCK){
			checkClearDeadTechListeners();
			mytechs.addAll(techs);
		}
		for (OutputStream out:mytechs){
			try {
				boolean send = false;

				TechTransactionListener ttl = techTransListeners.get(out);

				if(machine!=null){
					MergedTechGroup loggedInGroup = ttl.loggedInContext;
					TechUser techUser = ttl.techUser;
					if(techUser.canLoggedInTechUserSeeMachine(machine, loggedInGroup))
						send=true;
				}else
					send=true;

				// Compared by identity so the originating connection is skipped even if the same
				// user has other connections.
				if(ignoreTechnician!=null && ignoreTechnician==ttl)
					send=false;

				if(send){
					notifySpecific(m, ttl);
				}
			} catch (Exception e) {
				// Any exception while filtering or queueing for one tech removes only that tech;
				// the loop carries on with the rest.
				System.out.println("[ProxyServer] Removing disconnected tech: "+e);
				e.printStackTrace();
				cleanupTechListener(out);
			}
		}
	}

	public HashMap<TechUser, ServerStats.MonitoredMetrics> getMonitoredMachineCountForAllTechs(){

		HashMap<TechUser, ServerStats.MonitoredMetrics> map = new HashMap<TechUser, ServerStats.MonitoredMetrics>();

		ArrayList<TechTransactionListener> listenerClone;
		// Only the list copy is taken under tech_LOCK; each listener's subscription lock is then
		// taken on its own, so the two locks never nest.
		synchronized(tech_LOCK){
			listenerClone = new ArrayList<TechTransactionListener>(techTransListeners.values());
		}

		for(TechTransactionListener listener:listenerClone){
			TechUser user = listener.techUser;
			// Counts are summed per TechUser, so a user with several connections gets their totals
			// added together.
			ServerStats.MonitoredMetrics metrics = map.get(user);
			if(metrics==null){
				metrics = new ServerStats.MonitoredMetrics();
				map.put(user, metrics);
			}

			synchronized(listener.subscription_LOCK){
				metrics.machines+=listener.subscription.size();
				metrics.machinesEx+=listener.subscriptionEx.size();
			}
		}
		return map;
	}
	
	
	/**
	 * History data source backed by a search thread in the session history repository
	 */
	class HistoryDataSearch implements HistoryDataSource{

		TechTransactionListener ttl;
		SearchConfig config;

		public HistoryDataSearch(final SearchConfig config, final TechTransactionListener ttl) throws IOException {
			this.config = config;
			this.ttl = ttl;
			historyRepository.createSearchThread(ttl, config, true);
		}

		Cache<String, String[]> cache = new Cache<String, String[]>("HistoryDataSearch Groups",2000);
		@Override
		public String[] getGroupsFor(final String techuser) {
			String[] groups = cache.getFromCache(techuser);
			if(groups!=null)
				return groups;
			else{
				groups = new String[0];
				// A user with no groups caches and returns an empty array.
				TechGroup[] tgroups = ServerConfig.get().getTechUserByUsername(techuser).getGroups();
				if(tgroups!=null){
					groups = new String[tgroups.length];
					for(int i=0;i<groups.length;i++){
						groups[i] = tgroups[i].getName();
					}
				}
				cache.addToCache(techuser, groups);
				return groups;
			}
		}

		@Override
		public ArrayList<AbstractSession> getLoadedSessionData() {
			// Nothing is preloaded; all session data comes through getNextSessionDataBlock.
			return new ArrayList<AbstractSession>();
		}

		@Override
		public ArrayList<AbstractSession> getNextSessionDataBlock() {
			// Sessions are fetched in blocks of up to 1000; null marks the end of the search.
			ArrayList<AbstractSession> sessions = historyRepository.fetchMoreData(ttl.notifyOut, 1000);
			if(sessions.size()==0)
				return null;
			else
				return sessions;
		}
	}
	/**
	 * TechTransactionListener: separate session management for each technician's socket(connection)
	 * technician -> proxy
	 * receives status updates from proxy -> technician
	 */
	class TechTransactionListener implements TransactionListener, NodelinkOutOfBandListener, OnDemandBatchProcessor<Message> {

		final NodeLink					sock;
		final MultiplexerInputStream	mxin;
		final MultiplexerOutputStream	mxout;
		final BCUtil					bcu;
		final TechUser					techUser;
		final MergedTechGroup			loggedInContext;
		OnDemandBatchPool<Message>		batchPool;
		OnDemandThreadPool				tp;
		byte[]							sessionID;
		boolean alreadyRemovedSessionID = false;
		public final OutputStream				notifyOut;
		final long techListenerID		= BCUtil.getSecureRandom().nextLong();
		public long getTechListenerID(){
			return techListenerID;
		}

		public TechTransactionListener(NodeLink socket, MultiplexerInputStream mxin, MultiplexerOutputStream mxout, OutputStream notifyOut, TechUser techUser,
										MergedTechGroup loggedInContext, BCUtil bcu, byte[] sessionID) {
			this.notifyOut = notifyOut;
			this.sock = socket;
			this.mxin = mxin;
			this.mxout = mxout;
			this.bcu = bcu;
			this.techUser = techUser;
			this.loggedInContext = loggedInContext;
			this.sessionID = sessionID;

			// The same switches decide in notifySpecific which of batchPool or tp is used; exactly
			// one of them is created here.
			if(Switches.SH_processNotificationsInBatches){
				batchPool = new OnDemandBatchPool<Message>(650,this);
			}else if(Switches.SH_batchCompressedNotificationsInServer){
				tp = new OnDemandThreadPool("Notify-"+techUser.getDefaultName(), 1, 5, 5);
			}
			else  {
				tp = new OnDemandThreadPool("Notify-"+techUser.getDefaultName(), 1, 100, 5);
			}
			socket.addOutOfBandListener(this);
		}

		Object batched_LOCK = new Object();
		ByteArrayOutputStream batched;
		GZIPOutputStream gzout;
		int batchCount = 0;
		public void bufferNotification(Message m){
			synchronized(batched_LOCK){
				try{
					if(batched==null){
						batched = new ByteArrayOutputStream();
						gzout = new GZIPOutputStream(batched);
					}
					// Once the compressed buffer passes about 1,000,000 bytes, further messages
					// are dropped without notice until getAllNotifications drains it. GZIP holds
					// data internally, so the size can lag behind what was written.
					if(batched.size()>1024000)//Batch maximum size of about 1MB
						return;

					MessageUtils.writeMessageNoFlush(gzout, m);
					this.batchCount++;
				}catch(IOException x){
					x.printStackTrace();
				}
			}
		}

		/**
		 * Returns all buffered notifications to send to the tech
		 * @return Bag(messageCount, batchedGZIPMessages)
		 */
		public Bag2<Integer,byte[]> getAllNotifications(){
			synchronized(batched_LOCK){
				try{
					if(batched==null)
						return new Bag2<Integer, byte[]>(0,new byte[0]);
					// Closing finishes the gzip stream so the bytes form a complete member.
					// Nulling both fields makes the next bufferNotification start a fresh stream.
					this.gzout.close();
					this.gzout = null;
					byte[] dat = batched.toByteArray();
					this.batched=null;
					Bag2 bag = new Bag2<Integer, byte[]>(this.batchCount, dat);
					// The count is reset together with the buffer so it always matches the
					// messages inside the returned bytes.
					batchCount = 0;
					return bag;
				}catch(IOException x){
					x.printStackTrace();
					return new Bag2<Integer, byte[]>(0,new byte[0]);
				}
			}
		}

		final Object subscription_LOCK = new Object();
		final HashSet<String> subscription = new HashSet<String>();
		final HashSet<String> subscriptionEx = new HashSet<String>();

		public void clearExpensiveMachineSubscriptions(){
			synchronized(subscription_LOCK){
				subscriptionEx.clear();
			}
		}

		public void clearMachineSubscription(){
			synchronized(subscription_LOCK){
				subscription.clear();
				subscriptionEx.clear();
			}
		}

		public void subscribeToExpensive(String id){
			synchronized(subscription_LOCK){
				Machine machine = machineRegistry.getMachineByID(id);
				// An unknown id is ignored and not recorded as an expensive subscription.
				if(machine==null)return;
				subscriptionEx.add(id);
				if(CentralDebugging.MUPLOAD_ALL || Switches.SH_1501_debuggingTechSizes)
					System.out.println(techUser.getDefaultName()+" Subscribed to expensive updates on "+subscriptionEx.size()+" machines");

				requestThumbInfoIfMonitoring("SubscribeEx",id);

				// Pushes the current data in expensive form at once, but machineDataChanged still
				// sends it only if the id is also in the basic subscription.
				machineDataChanged(id, machine,true);
			}
		}

		public void subscribeTo(String id){
			synchronized(subscription_LOCK){
				subscription.add(id);
				if(CentralDebugging.MUPLOAD_ALL || Switches.SH_1501_debuggingTechSizes)
					System.out.println(techUser.getDefaultName()+" Subscribed to basic updates on "+subscription.size()+" machines");
				
				// Thumb info is requested only for ids already in the expensive set. The lock is
				// reentrant, so the nested lookup does not block.
				if(this.isSubscribedToExpensiveThumbs(id))
					requestThumbInfoIfMonitoring("Subscribe",id);
			}
		}
		public String[] getAllSubscribed(){
			String[] all;
			synchronized(subscription_LOCK){
				all = new String[subscription.size()];
				subscription.toArray(all);
			}
			return all;
		}

		public String[] getAllSubscribedExpensive(){
			String[] all;
			synchronized(subscription_LOCK){
				all = new String[subscriptionEx.size()];
				subscriptionEx.toArray(all);
			}
			return all;
		}
		
		public boolean isSubscribedToExpensiveThumbs(String id){
			boolean contains;
			synchronized(subscription_LOCK){
				 contains = subscriptionEx.contains(id);
			}
			return contains;
		}
		
		
		public void machineDataChanged(String id,Machine machine, boolean expensive){
			if(machine==null)return;
			synchronized(subscription_LOCK){
				// Only the basic subscription decides whether anything is sent; the expensive flag
				// only selects which form of the machine data is serialised.
				if(subscription.contains(id)){
					Message m = new Message(10012000);
					if(CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES)
						DDLog.log(id,"Notifying change of machine data ("+(expensive?"expensive":"simple")+") "+machine.toComparisonString());
					if(CentralDebugging.MUPLOAD_ALL)
						System.out.println("[Monitoring] Sending "+getTechUser()+" NL:"+sock+" machine data "+machine.getMachineName()+" ("+(expensive?"expensive":"simple")+")");
					m.append(machine.toMessage(expensive));
					ProxyServer.this.notifySpecific(m, this);
				}else{
					if(CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES)
						DDLog.log(id,"Ignoring change of machine data ("+(expensive?"expensive":"simple")+") "+machine.getMachineName()+" (not subscribed)");
				}
			}
		}

		public void removeSessionID(){
			if(alreadyRemovedSessionID)return;
			alreadyRemovedSessionID = true;
			// The token outlives the disconnect by 180000 ms (3 minutes). The flag makes repeated
			// calls schedule only one removal.
			delayedSessionRemover.schedule(new DelayedSessionTask(this), 180000);//Remove session tokens 3 minutes after tech disconnects
		}

		final HashMap<Integer,Integer> largeSends = new HashMap<Integer, Integer>();
		final HashMap<Integer,Integer> largeResponses = new HashMap<Integer, Integer>();
		int maxSend = 0;
		int maxResponse = 0;
		@Override
		public Message doTransaction(Message m) {
			try {
				// Inbound order is unwrap then decompress, and the reply reverses it: compress
				// then wrap. Both ends must agree on SH_compressTechTransactions or parsing fails.
				byte[] dat = m.getNextByteArray();
				int sendSize = dat.length;
				Message tmp;
				if (Switches.SH_compressTechTransactions) {
					tmp = MessageUtils.bytesToMessage(BestCaseCompressor.decompress(bcu.unwrap(dat)));
				} else {
					tmp = MessageUtils.bytesToMessage(bcu.unwrap(dat));
				}

				// Oversized traffic (over 1,000,000 bytes) is logged once per message type per
				// connection; the maps act as "already reported" sets.
				if (dat.length > 1000000) {
					Integer mType = tmp.getType();
					if (!largeSends.containsKey(mType)) {
						largeSends.put(mType, mType);
						System.out.println("\n\n\n\n[ProxyServer] One or more large tech transaction sends (example: " + dat.length + ") to " + mType);
					}
				}


				Message resp = doTechTransaction(tmp, this);
				byte[] respdat = MessageUtils.messageToBytes(resp);
				int responseSize = respdat.length;
				if (respdat.length > 1000000) {
					Integer mType = tmp.getType();
					if (!largeResponses.containsKey(mType)) {
						largeResponses.put(mType, mType);
						System.out.println("\n\n\n\n[ProxyServer] One or more large tech transaction responses (example: " + respdat.length + ") to " + mType);
					}
				}
				maxSend = Math.max(sendSize, maxSend);
				maxResponse = Math.max(responseSize, maxResponse);

				tmp = new Message();
				if(Switches.SH_compressTechTransactions)
					tmp.append(bcu.wrap(BestCaseCompressor.compress(respdat)));
				else
					tmp.append(bcu.wrap(respdat));

				//Keep technician sessions alive while they are communicating.
				touchSessionToken();
				return tmp;
			} catch (IOException x) {
				x.printStackTrace();
			}
			// An IOException yields a null response.
			return null;
		}

		long lastTouchTime = System.currentTimeMillis();
		private void touchSessionToken() {
			// The session token is refreshed at most once a minute. The first refresh comes no
			// sooner than 60 s after this listener was created.
			if(System.currentTimeMillis()>lastTouchTime+60000){
				lastTouchTime = System.currentTimeMillis();
				// Session ids are kept as long as the technician is active.
				authenticationHandler.touchSessionID(techUser, sessionID);
			}
		}

		public MergedTechGroup getTechLoggedInGroup() {
			return loggedInContext;
		}

		public TechUser getTechUser() {
			return techUser;
		}

		public boolean isAlive() {
			return sock.isAlive();
		}
		private boolean isDead;
		public boolean isDead() {
			return isDead;
		}
		public boolean isDown(){
			return sock.isDown();
		}
		/**
		 * Marks that the technician has logged in / reconnected
		 */
		boolean marked = false;
		public SessionHistoryRepository.SessionDescriptor lastDownloadedSessionRequest;
		public void markLoginIfNecessary() {
			// Runs only once per connection. The logout logger is attached to the link so the
			// session end is recorded; ipAddress may be null if lookup failed.
			if (marked)
				return;
			marked = true;
			String ipAddress = null;
			try{
				ipAddress = sock.getHumanReadableTransportSpecificRemoteIdentifier();
			}catch(Exception x){
				System.out.println("[ProxyServer] Could not identify incoming connection source address ("+x.getMessage()+")");
			}
			TechLoginEvent event = TechLoginEvent.createEvent(techUser,ipAddress);
			LoggingFramework.INSTANCE.logEvent(event);
			ServerStats.INSTANCE.technicianLogin(techUser,loggedInContext);
			TechnicianLogoutLog logout = new TechnicianLogoutLog(techUser,loggedInContext, ipAddress);
			sock.addLinkStatusListener(logout);
		}

		@Override
		public void outOfBandData(String key, byte[] data) {}

		public void cleanupSessionID() {
			authenticationHandler.deregisterSessionID(techUser,sessionID);
			this.sessionID = null;
		}

		@Override
		public void process(ArrayList<Message> messages) {
			// A single message is sent as is. Several are wrapped into one container message and
			// compressed. Write failures are dropped.
			if(messages.size()==1){
				Message m = messages.get(0);
				try {
					BCUtilMessenger.writeMsg(bcu, notifyOut, m);
				} catch (Exception e) {
				}
			}else{
				Message m = new Message(10026000);
				for(Message msg:messages)
					m.append(msg);
				try{
					m = MessageUtils.compress(m);
					BCUtilMessenger.writeMsg(bcu, notifyOut, m);
				}catch(Exception x){
				}
			}
		}

		public void disconnect() {
			// isDead reports only an explicit disconnect; isAlive and isDown reflect the socket
			// itself.
			isDead=true;
			sock.clearNodeAndStop("Technician disconnected");
			
		}

	}
	private PooledRAFile videoRafFileCache = new PooledRAFile(20);

	/**
	 * One UDP forwarding slot. Its fid is its index in fwdRules.
	 */
	class ForwardRule {
		int fid;

		long liveFor;

		private long lastUsed = SafeClock.currentTimeMillis();

		UDPResponder pos;

		Object pos_UID;

		UDPResponder neg;

		Object neg_UID;

		/**
		 * True once more than 60 * 5 * 1000 = 300,000 ms have passed since the last used().
		 * liveFor is not consulted.
		 */
		private boolean hasExpired() {
			return SafeClock.currentTimeMillis() - lastUsed > 60l * 5
					* 1000l;
		}

		private void used() {
			lastUsed = SafeClock.currentTimeMillis();
		}
	}

	/**
	 * Capacity 20000 is the range of fids that clearUdpForwardRules scans.
	 */
	private final NoSyncMap fwdRules = new NoSyncMap(20000);

	@SuppressWarnings("unused")
	private void clearPortServerBuffers() {
		// Works on a snapshot of the current map's values taken under reload_LOCK.
		synchronized (reload_LOCK) {
			HashMap<String, IpPortServers> oldServers = servers;
			Object vals[] = oldServers.values().toArray();

			for (Object anObsolete : vals) {
				IpPortServers ps = (IpPortServers) anObsolete;

				if (Switches.SH_1468_debugging) {
					System.out.println("[SH-1468] Clearing any timed out connections in the port server now (full duplex http buffers)");
				}

				// Port servers without a TCP part are skipped.
				if (ps.tcp != null) {
					ps.tcp.clearTimedOut();
				}
			}
		}
	}

	private void clearUdpForwardRules() {
		if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES)
			System.out.println("[UDP Forwarding] Clearing old forward rules");
		// Walks every slot 0..19999, because rules are stored by index and empty slots return
		// null.
		for (int i = 0; i < 20000; i++) {
			ForwardRule rule = (ForwardRule) fwdRules.get(i);
			if (rule != null && rule.hasExpired()) {
				System.out.println("[ProxyServer] Expired udp fwd " + rule.fid);
				fwdRules.delete(i);
			}
		}
	}

	private int createUdpForwardRule(long liveFor, String assocNode) {
		ForwardRule rule = new ForwardRule();
		rule.liveFor = liveFor;
		// The free index the map picks becomes the rule's public fid.
		rule.fid = fwdRules.addToFreeIndex(rule);
		rule.used();
		System.out.println("[ProxyServer] Started udp fwd " + rule.fid);
		// The session association is made after the rule is stored, so the fid is valid when it is
		// passed on.
		associateSessionWithUdpFwd(assocNode, rule.fid);
		if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES)
			System.out.println("[UDP Forwarding] Created UDP forwarding rule "
					+ rule.fid);
		return rule.fid;
	}

	/**
	 * Reads the whole file while holding that file's lock from fileLocks, so readers of the same
	 * file are serialized.
	 */
	static byte[] readFile(File f) throws IOException {
		synchronized (fileLocks.getOnDemandLock(f)) {
			byte[] dat;
			AtomicFileOutputStream.prepareForReading(f);
			InputStream fin = null;
			try {
				fin = new BufferedInputStream(fileCleanup.get(f));
				dat = StreamUtils.readAll(fin);
			} catch (IOException x) {
				FileUtil.robustClose(fin);
				throw x;
			}
			// On success an exception from close() propagates and the data is not returned.
			fin.close();
			return dat;
		}
	}

	private final Object wtoks_LOCK = new Object();

	private final Cache<Long, WebTransactionToken> wtoks = new Cache<>("WebTransactionTokens", 10000);

	/**
	 * Stores the token under its ref, which is the key processWebTransaction later uses to look it
	 * up. The cache holds at most 10000 entries.
	 */
	private void registerWebTransactionToken(long ref, long auth1, long auth2,
			BCUtil bcu, TechUser techUser) {
		WebTransactionToken wtok = new WebTransactionToken(bcu, ref, auth1,
				auth2);
		wtok.setTechUser(techUser);
		Long REF = ref;
		synchronized (wtoks_LOCK) {
			wtoks.addToCache(REF, wtok);
		}
	}

	/**
	 * Unpacks an encrypted web transaction, which must be a 55430015 envelope holding a long ref
	 * and an encrypted byte array. Any failure, and also a successful deregistration, returns an
	 * empty array, so callers cannot tell these apart by the reply.
	 */
	public byte[] processWebTransaction(byte[] enc) {
		try {
			if (CentralDebugging.PX_VERBOSE_WTOK)
				System.out.println("[Wtok] Incoming wtrans " + enc.length);
			Message inc = MessageUtils.bytesToMessage(enc);
			if (CentralDebugging.PX_VERBOSE_WTOK)
				System.out.println("[Wtok] Incoming wtrans message "
						+ inc.getType());
			if (inc.getType() != 55430015) {
				throw new Exception("Message was not expected " + "WTRANS_ENC"
						+ ", instead was " + inc.getType());
			}
			long ref = inc.getNextLong();
			byte[] edat = inc.getNextByteArray();
			if (CentralDebugging.PX_VERBOSE_WTOK)
				System.out.println("[Wtok] Wtrans for ref " + ref);
			Long REF = ref;
			WebTransactionToken wtok = wtoks
					.getFromCache(REF);
			if (wtok == null) {
				System.out.println("[Wtok] WebTransactionToken not found for ref "
						+ ref);
				throw new Exception("WTOK not found for ref " + ref);
			}
			// The payload can only be decrypted with the BCU held by the token registered under
			// this ref. It must then start with two longs that the token checks before the inner
			// message is read.
			Message req = MessageUtils
					.bytesToMessage(wtok.getBCU().unwrap(edat));
			if (CentralDebugging.PX_VERBOSE_WTOK)
				System.out.println("[Wtok] Wtok request " + req.getType()
						+ " x" + req.length());
			long auth1 = req.getNextLong();
			long auth2 = req.getNextLong();

			if (!wtok.checkAuth(auth1, auth2)) {
				System.out.println("[Wtok] WebTransactionToken not authorised for ref "
						+ ref);
				throw new Exception("WTOK refused due to incorrect authentication");
			}

			Message msg = req.getNextMessage();
			// Type 130003 deregisters the token instead of running a transaction, so no wrapped
			// reply is produced.
			if (msg.getType() == 130003) {
				if (CentralDebugging.PX_VERBOSE_WTOK)
					System.out.println("[Wtok] Wtok " + REF + " deregistering");
				synchronized (wtoks_LOCK) {
					WebTransactionToken webTransactionToken = wtoks
							.removeFromCache(REF);
					try {
						if (webTransactionToken != null) {
							// Disconnect the listeners belonging to this token's technician and cipher
							for (Iterator i = techTransListeners.values()
									.iterator(); i.hasNext();) {
								TechTransactionListener listener = (TechTransactionListener) i
										.next();
								// A listener matches only if it has an equal tech user and the
								// very same BCU instance (==), so listeners of other tokens for
								// the same technician are left connected.
								if (listener.techUser.equals(webTransactionToken
										.getTechUser())
										&& listener.bcu == webTransactionToken
												.getBCU()) {
									// Listeners are disconnected here but stay in
									// techTransListeners.
									listener.disconnect();
								}
							}
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}

				return new byte[0];
			}

			if (CentralDebugging.PX_VERBOSE_WTOK)
				System.out.println("[Wtok] Wtok msg " + msg.getType() + " x"
						+ msg.length());
			Message ret = doWebTransaction((TechUser) wtok.getTechUser(), msg);
			if (CentralDebugging.PX_VERBOSE_WTOK)
				System.out.println("[Wtok] Wtok response " + ret.getType());
			return wtok.getBCU().wrap(MessageUtils.messageToBytes(ret));
		} catch (Exception x) {
			x.printStackTrace();
			return new byte[0];
		}
	}

	/**
	 * Runs one decrypted request for the given tech user. Any Throwable becomes a -1 reply, and
	 * unknown types get an empty success reply of 1.
	 */
	private Message doWebTransaction(TechUser techUser, Message m) {
		Message ret;
		int type = m.getType();

		System.out.println(m);
		try {
			if (type == 47000) {
				String id = m.getNextString();
				Message inner = m.getNextMessage();

				Message back;
				if (id.equals("SG_Server")) {
					back = localFSHandler.handle(inner, null);
				} else {
					back = monitoring.transactMessage(id, inner);
				}
				if (back == null) {
					throw new Exception("No response received for FS message "
							+ inner.getType() + " to " + id);
				} else if (back.getType() != 1589723177) {
					throw new Exception(back.getNextString());
				} else {
					ret = new Message(1);
				}
			} else if (type == 48000) {
				String id = m.getNextString();
				Message inner = m.getNextMessage();
				Message back;
				if (id.equals("SG_Server")) {
					back = localFSHandler.handle(inner, null);
				} else {
					back = monitoring.transactMessage(id, inner);
				}
				// Unlike 47000, the reply is passed back unchecked inside a success message.
				ret = new Message(1);
				ret.append(back);
			} else if (type == 68000) {
				// Get the session summary from the custom tech web session.
				System.out
						.println("[ProxyServer] [WebTransaction] Received session summary");
				Message subMessage = (Message) m.get(0);
				SessionDescription sessionDescription = SessionDescription
						.fromMessage(subMessage);
				if (sessionDescription.isCustomerSession()) {
					SupportSessionSummaryEvent endSessionEvent = SupportSessionSummaryEvent
							.createEvent(techUser,
									(SessionDescription.SupportSessionDescription) sessionDescription);

					LoggingFramework.INSTANCE.logEvent(endSessionEvent);
				} else {
					AccessSessionSummaryEvent endSessionEvent = AccessSessionSummaryEvent
							.createEvent(techUser,
									(SessionDescription.AccessSessionDescription) sessionDescription);
					LoggingFramework.INSTANCE.logEvent(endSessionEvent);
				}
				// Save the session summary in the proxy history.
				try {
					historyRepository.addPostSessionDetails(sessionDescription);
					ret = new Message(1);
				} catch (IOException x) {
					x.printStackTrace();
					ret = new Message(-1);
				}
				// If the web transaction has been appended with a
				// session performance stats message then handle it the same as
				// the direct log stats call.
				try {
					// Slot 1 must hold an embedded message (type 4) whose own type is 68003. The
					// result of the recursive call is discarded, so only the summary outcome is
					// returned.
					if (m.length() > 1 && m.getType(1) == 4) {
						Message extra = m.getAsMessage(1);
						if (extra.getType() == 68003) {
							doWebTransaction(techUser, extra);
						}
					}
				} catch (Exception x) {
					// Ignore errors with this message. The end session summary
					// will still have been performed if we get this far.
					x.printStackTrace();
				}
			} else if (type == 170001) {
				String sgid = m.getNextString();
				int console = m.getNextInt();
				ret = new Message(1);
				boolean consoleChanged = monitoring.requestConsoleCheck(sgid,
						console);
				if (consoleChanged) {
					System.out.println("[RaConsoleCheck] Console has changed for "
							+ sgid);
				} else {
					System.out.println("[RaConsoleCheck] Console has not changed for "
							+ sgid);
				}
				ret.append(consoleChanged);
			} else if (type == 19200) {
				System.out.println("[ProxyServer] [WebTransaction] Merging properties.");
				mergeProperties(techUser, m);
				ret = new Message(1);
			} else if (type == 19100) {
				System.out.println("[ProxyServer] [WebTransaction] Saving properties.");
				saveProperties(techUser, m);
				ret = new Message(1);
			} else if (type == 68003) {
				SessionPerformance perf = new SessionPerformance(m.getNextMessage());
				if (CentralDebugging.DUMP_SESSION_PERFORMANCE_ALWAYS) {
					System.out.println("Session performance: " + perf);
				}
				if (TrialLogger.isTrial()) {
					TrialLogger.logTrialAction("Session performance: " + perf);
				}
				// Find the live instance.
				String sessionID = perf.getSHSessionID();
				// sh sessions are searched before sg sessions, and the first matching ID wins. All
				// logging happens while live_LOCK is held.
				synchronized (live_LOCK) {
					boolean found = false;
					for (ShConcurrencyPiper cpipe : sh_live_list) {
						String sid = cpipe.session.getSessionID();
						if (sid.equals(sessionID)) {
							LoggingFramework.INSTANCE
									.logEvent(SessionPerformanceEvent
											.createEvent(cpipe.session, perf));
							cpipe.lastReportedPerformanceStats = perf;
							ServerStats.INSTANCE.setPerformanceStatsForSession(
									cpipe.session, perf);
							found = true;
							break;
						}
					}
					if (!found) {
						for (SgConcurrencyPiper cpipe : sg_live_list) {
							String sid = cpipe.session.getSessionID();
							if (sid.equals(sessionID)) {
								LoggingFramework.INSTANCE
										.logEvent(SessionPerformanceEvent
												.createEvent(cpipe.session,
														perf));
								cpipe.lastReportedPerformanceStats = perf;
								ServerStats.INSTANCE
										.setPerformanceStatsForSession(
												cpipe.session, perf);
								found = true;
								break;
							}
						}
					}
					// Stats for an unknown session are still logged, with a null session.
					if (!found) {
						LoggingFramework.INSTANCE
								.logEvent(SessionPerformanceEvent.createEvent(
										null, perf));
					}
				}
				ret = new Message(1);
			} else if (type == 68004) {
				String assocNode = m.getNextString();
				try {
					if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES)
						System.out.println("[WT UDP Forwarding] asked for new UDP forward rule");
					// 300000 ms is 5 minutes, the same span after which hasExpired() reports a
					// rule as idle.
					int fid = createUdpForwardRule(
							300000L,
							assocNode);
					ret = new Message(1);
					ret.append(fid);
					if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES)
						System.out.println("[WT UDP Forwarding] sending back new rule "
								+ fid);
				} catch (Throwable t) {
					t.printStackTrace();
					System.out.println("[WT UDP Forwarding] Failed to create UDP rule: " + t);
					ret = new Message(-1);
					ret.append("" + t);
				}
			} else if (type == 68005) {
				try {
					int fwdID = m.getNextInt();
					if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES)
						System.out.println("[WT UDP Forwarding] asked to cancel fwd "
								+ fwdID);
					// Takes a local copy of the array reference so the loop works on one array
					// even if the field is reassigned.
					Node[] tmp = forwardingNodes;
					for (Node node : tmp) {
						node.cancelForwarding(fwdID);
					}
					ret = new Message(1);
				} catch (Throwable t) {
					t.printStackTrace();
					System.out.println("[WT UDP Forwarding] Failed to cancel FWD rule: " + t);
					ret = new Message(-1);
					ret.append("" + t);
				}
			} else {
				ret = new Message(1);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			ret = new Message(-1);
			// The error text is added only when this switch is set. Otherwise the reply is a bare
			// -1.
			if (Switches.SH_moreUsefulProxyServerTransactionErrorResponses) {
				ret.append("Server error processing request - " + t);
			}
		}
		return ret;
	}

    class TechnicianLeaveRemote implements SessionConcurrencyListener {

        private final long since;
        public boolean joined = false;
        private final TechUser techUser;
        private final String name;
        public TechnicianLeaveRemote(TechUser techUser, String name) {
            this.techUser = techUser;
            this.name = name;
            since = System.currentTimeMillis();
        }
        @Override
        public void sessionEnded() {
            long elapsed = System.currentTimeMillis() - since;
            String formatted = new ElapsedTimeFormatter().getCompleteFormattedTime(elapsed);
            TechLeaveAccessSessionEvent event = TechLeaveAccessSessionEvent.createEvent(techUser, name, elapsed, formatted);
            LoggingFramework.INSTANCE.logEvent(event);
            ServerStats.INSTANCE.technicianLeftRemoteSession();
        }
    }
    private final HashMap<String, ShConcurrencyPiper> sh_live_map = new HashMap<String, ShConcurrencyPiper>();

    private final HashMap<String, SgConcurrencyPiper> sg_live_map = new HashMap<String, SgConcurrencyPiper>();

    /**
     * Process a message from a tech connection and return the response.
     *
     */
    private Message doTechTransaction(Message msg, TechTransactionListener techListener) {
        Message ret;
        int type = msg.getType();
        try {
            if (type == 12000) {
                techListener.markLoginIfNecessary();

                ret = new Message(1);

                Customer[] infos = customerRegistry.getCustomerListAdvanced(techListener.techUser);
                for (Customer info : infos) {
                    long queuedFor = System.currentTimeMillis() - customerRegistry.getConnectedTime(info);
                    info.setWaitingFor(queuedFor);
                    if (techListener.techUser.canLoggedInTechUserSeeCustomer(info, techListener.loggedInContext)) {
                        ret.append(info.toMessage());
                    }
                }

            } else if (type == 13100) {
                //Message requesting number of machines
                ret = new Message(1);
                synchronized (live_LOCK) {
                    ret.append(machineRegistry.getMachineMapSize());
                }
            } else if (type == 67000) {
                ret = new Message(1);
                System.out.println("[ProxyServer] Received batch simple request");
                long start = System.currentTimeMillis();
                for (int i = 0; i < msg.length(); i++) {
                    int messageID = msg.getAsInt(i);
                    Message request = new Message(messageID);

                    Message response = doTechTransaction(request, techListener);

                    ret.append(response);
                }
                System.out.println("[ProxyServer] Responding with batch simple request (took " + (System.currentTimeMillis() - start) + "ms)");
            } else if (type == 67500) {
                ret = new Message(1);
                for (int i = 0; i < msg.length(); i++) {
                    Message request = (Message) msg.get(i);
                    Message response = doTechTransaction(request, techListener);
                    ret.append(response);
                }
            } else if (type == 18001) {
                //Generic License Request
                Message licenseMessage = new Message(1);
                LicenseConfig.get().saveToMessage(licenseMessage);

                ret = new Message(1);
                ret.append(licenseMessage);

            } else if (type == 17050) {
                String xml = ServerConfig.get().getXMLForTechniciansIn(techListener.techUser.groupsUserCanAdmin);

                ret = new Message(1);
                ret.append(xml);

                // Add the groups this user can administer, as it allows their UI to list groups with
                // properly translated descriptions
                for (TechGroup group : ServerConfig.get().getAllTechGroups()) {
                    if (techListener.techUser.canAdministerGroup(group)) {
                        ret.append(TransientTechGroup.fromGroup(group).toMessage());
                    }
                }
            } else if (type == 17000) {
                //Generic Server Config Request
                if (techListener.techUser.isServerAdmin() || techListener.loggedInContext.canAdministerServer() || techListener.techUser.canAdministerGroups()) {
                    Message serverMessage = new Message(1);
                    if (techListener.techUser.isServerAdmin() || techListener.loggedInContext.canAdministerServer()) {
                        //Full admin
                        ServerConfig.get().saveToMessage(this, serverMessage, true);
                    } else {
                        //Partial admin
                        ServerConfig trimmed = ServerConfig.getTrimmedConfig(techListener.techUser.groupsUserCanAdmin);
                        trimmed.saveToMessage(this, serverMessage, true);
                    }

                    Message licenseMessage = new Message(1);
                    LicenseConfig.get().saveToMessage(licenseMessage);

                    Message defaultEmailMessage = new Message(1);
                    defaultEmailMessage.append(Templates.twoTierActivationSubject);
                    defaultEmailMessage.append(Templates.twoTierActivationContent);
                    defaultEmailMessage.append(Templates.adminTwoTierActivationSubject);
                    defaultEmailMessage.append(Templates.adminTwoTierActivationContent);

                    Message keystoreMessage = getKeystoreDetails();

                    ret = new Message(1);
                    ret.append(serverMessage);
                    ret.append(licenseMessage);
                    ret.append(defaultEmailMessage);
                    ret.append(OS.isWindows());
                    ret.append(keystoreMessage);
                } else {
                    ret = new Message(-1);
                    ret.append("Insufficient Privileges");
                }
            } else if (type == 19200) {
                //Technician properties merge
                mergeProperties(techListener.getTechUser(), msg);

                ret = new Message(1);
            } else if (type == 19100) {
                //Technician properties save
                saveProperties(techListener.getTechUser(), msg);

                ret = new Message(1);
            } else if (type == 19000) {
                //Generic Server Config Commit
                if (techListener.techUser.isServerAdmin() || techListener.loggedInContext.canAdministerServer() || techListener.techUser.canAdministerGroups()) {
                    ret = new Message(1);
                    ServerConfig config = new ServerConfig();
                    config.fromMessage(msg, true);

                    if (CentralDebugging.PRINT_SERVER_CONFIG_ON_SAVE)
                        System.out.println(config.printConfig());

                    reloadThread.pauseConfigReloading();
                    try {
                        if (techListener.techUser.isServerAdmin() || techListener.loggedInContext.canAdministerServer()) {
                            config.saveToDefaultFile();
                        } else {
                            ServerConfig.get().overwriteTechniciansInGroups(techListener.techUser.groupsUserCanAdmin, config.technicians, config.anonymousTechnicians);
                            ServerConfig.get().saveToDefaultFile();
                        }
                        reloadConfigFromFile();
                        reloadThread.updateLastModified();
                        notifyConfigChanged(techListener);
                    } finally {
                        reloadThread.enableConfigReloading();
                    }
                } else {
                    ret = new Message(-1);
                    ret.append("Insufficient Privileges");
                }

            } else if (type == 18002) {
                //New Trial Request
                String feature = msg.getNextString();
                byte dat[] = msg.getNextByteArray();
                System.out.println("[Trial] Notified of trial for " + feature);
                TrialUtil tu = new TrialUtil(new File("configuration"));
                tu.setRawLocalTrialMarker(feature, dat);
                System.out.println("[Trial] Feature " + feature + " = " + tu.amTrialling(feature) + ", " + tu.trialDaysLeft(feature));

                ret = new Message(1);

                notifyLicenseState();
                notifyConcurrency();
            } else if (type == 18000) {
                //New License Request
                String licenseData = (String) msg.get(0);

                License lic = License.read(licenseData);

                String filename = "configuration/shlicense.txt";
                File file = new File(filename);
                FileOutputStream fout = new FileOutputStream(file);

                StreamUtils.writeStringISO88591WithoutSize(fout, licenseData);
                fout.close();

                LicenseConfig.get().loadLicense(lic);
                LicenseConfig.get().dumpLicenseDetails();
                assessLicense();

                notifyLicenseState();
                notifyConcurrency();
                ret = new Message(1);
            } else if (type == 38002) {
                //Lets Encrypt request, the agreement URL is updated in the background.
                new Thread() {
                    @Override
                    public void run() {
                        updateLEAgreement();
                    }
                }.start();
                String domain = msg.getNextString();
                String email = msg.getNextString();
                LetsEncryptUtil util = new LetsEncryptUtil();
                KeytoolUtil.KeyStoreResult result = util.requestCertificate(domain, LetsEncryptUtil.DEFAULT_PASSWORD.toCharArray(), email, latestLEAgreementURL);
                ret = new Message(1);
                ret.append(result.success);
                ret.append(SslToTcp.KEYSTORE.getKeystoreFile().getPath());
                ret.append(result.errorMessage);
                ret.append(result.expiryDate);
            } else if (type == 37000) {
                byte[] data = (byte[]) msg.get(0);
                String storepass = (String) msg.get(1);
                String keypass = (String) msg.get(2);
                File temporaryKeystore = new File("configuration", "keystore.tmp");
                try {
                    FileUtil.writeFile(temporaryKeystore, data);
                    KeytoolUtil.KeyStoreResult result = KeytoolUtil.testKeystore(temporaryKeystore, storepass, keypass);
                    if (result.success == 0) {
                        File keystoreFile = SslToTcp.KEYSTORE.getKeystoreFile();
                        if (keystoreFile.exists()) {
                            keystoreFile.delete();
                        }
                        temporaryKeystore.renameTo(keystoreFile);
                        reloadKeyStore(keypass.toCharArray(), storepass.toCharArray(), "Uploaded");
                    }

                    ret = new Message(1);
                    ret.append(result.success);
                    ret.append(SslToTcp.KEYSTORE.getKeystoreFile().getPath());
                    ret.append(result.errorMessage);
                    ret.append(result.expiryDate);
                } finally {
                    try {
                        if (temporaryKeystore.exists()) {
                            temporaryKeystore.delete();
                        }
                    } catch (Throwable t) {

                    }
                }
            } else if (type == 38004) {
                letsEncryptRequestThread.renewNowAndBlock();

                ret = new Message(1);
            } else if (type == 38003) {
                try {
                    KeyStore openKeystore = KeyStoreUtility.openKeystore(SslToTcp.KEYSTORE.getKeystoreFile(), ServerConfig.get().keystoreStorePassword.getDecryptedPassword(), ServerConfig.get().keystoreKeyPassword.getDecryptedPassword());
                    long expiryDate = KeyStoreUtility.getExpiryDate(openKeystore);

                    ret = new Message(1);
                    ret.append(expiryDate);
                } catch (Throwable t) {
                    t.printStackTrace();
                    ret = new Message(-1);
                    ret.append(t.getMessage());
                }
            } else if (type == 38001) {
                try {
                    KeyStore openKeystore = KeyStoreUtility.openKeystore(SslToTcp.KEYSTORE.getKeystoreFile(), ServerConfig.get().keystoreStorePassword.getDecryptedPassword(), ServerConfig.get().keystoreKeyPassword.getDecryptedPassword());
                    KeyStoreUtility.KeystoreValidationResult validateKeystore = KeyStoreUtility.validateKeystore(openKeystore);

                    ret = new Message(1);
                    ret.append(validateKeystore.toMessage());
                } catch (Throwable t) {
                    t.printStackTrace();
                    ret = new Message(-1);
                    ret.append(t.getMessage());
                }
            } else if (type == 36000) {
                String domain = (String) msg.get(0);
                String org = (String) msg.get(1);
                KeytoolUtil ku = new KeytoolUtil();
                File temporaryKeystore = new File("configuration", "keystore.tmp");
                try {
                    String defaultPassword = SslToTcp.KEYSTORE.getDefaultKeystorePassword();
                    ku.generateSelfSignedCertificate(domain, org, temporaryKeystore.getPath(), defaultPassword);
                    KeytoolUtil.KeyStoreResult result = KeytoolUtil.testKeystore(temporaryKeystore.getPath(), defaultPassword, defaultPassword);

                    ret = new Message(1);
                    ret.append(result.success);
                    ret.append(SslToTcp.KEYSTORE.getKeystoreFile().getPath());
                    ret.append(result.errorMessage);
                    ret.append(result.expiryDate);

                    if (result.success == 0) {
                        File keystoreFile = SslToTcp.KEYSTORE.getKeystoreFile();
                        if (keystoreFile.exists()) {
                            keystoreFile.delete();
                        }
                        temporaryKeystore.renameTo(keystoreFile);

                        reloadKeyStore(defaultPassword.toCharArray(), defaultPassword.toCharArray(), "SelfSigned");
                    }
                } finally {
                    try {
                        if (temporaryKeystore.exists()) {
                            temporaryKeystore.delete();
                        }
                    } catch (Throwable t) {

                    }
                }
            } else if (type == 20000) {
                //Full Logs Request
                int sizeToFetch = 1560576;
                File logFile = new File("server.log");
                RandomAccessFile fin = new RandomAccessFile(logFile, "r");

                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                BufferedOutputStream out = new BufferedOutputStream(new GZIPOutputStream(bout));

                try {
                    if (logFile.length() < sizeToFetch + 100000) {
                        //Copy file as normal
                        byte[] buf = new byte[0xc350];
                        int n = 0;
                        while (n != -1) {
                            n = fin.read(buf);
                            if (n > 0) {
                                out.write(buf, 0, n);
                            }
                        }
                    } else {
                        //Copy first half
                        int half = sizeToFetch / 2;
                        byte[] buf = new byte[0xc350];
                        int n = 0;
                        int tot = 0;
                        while (n != -1 && tot < half) {
                            n = fin.read(buf);
                            if (n > 0) {
                                out.write(buf, 0, n);
                                tot += n;
                            }
                        }

                        //Seek forward to end
                        fin.seek(fin.length() - half);
                        //Copy last half
                        n = 0;
                        out.write("\n\n\n".getBytes());
                        out.write("------- LOG TRIMMED FOR BREVITY --------\n".getBytes());
                        out.write("\n\n\n".getBytes());
                        while (n != -1 && tot < sizeToFetch) {
                            n = fin.read(buf);
                            if (n > 0) {
                                out.write(buf, 0, n);
                                tot += n;
                            }
                        }

                    }
                } finally {
                    try {
                        fin.close();
                    } catch (Throwable tt) {

                    }
                    FileUtil.robustClose(out);
                }

                ret = new Message(1);
                ret.append(bout.toByteArray());
            } else if (type == 57000) {
                int eventListSize = msg.getAsInt(0);

                ret = new Message(1);
                for (int i = 0; i < eventListSize; i++) {
                    String eventTemplatePath = msg.getAsString(i + 1);

                    File[] templateCandidates = new File[]{
                            new File("configuration/" + eventTemplatePath), //configuration/{event}.template
                            new File("configuration/" + eventTemplatePath + ".default"), //configuration/{event}.template.default
                            new File(eventTemplatePath), //.\{event}.template
                            new File(eventTemplatePath + ".default"), //.\{event}.template.default
                            new File("lib/" + eventTemplatePath), //lib\{event}.template
                            new File("lib/" + eventTemplatePath + ".default")//lib\{event}.template.default
                    };
                    File[] templateBases = new File[]{
                            new File("configuration"),
                            new File("configuration"),
                            new File("."),
                            new File("."),
                            new File("lib"),
                            new File("lib")
                    };
                    ArrayList<File> templateFiles = new ArrayList<>();
                    for (int c = 0; c < templateCandidates.length; c++) {
                        if (isInsideFolder(templateBases[c], templateCandidates[c])) {
                            templateFiles.add(templateCandidates[c]);
                        }
                    }
                    File emailFile = templateFiles.isEmpty() ? null : FileUtils.findFirstExistingFile(templateFiles.toArray(new File[0]));
                    if (emailFile == null) {
                        ret.append("");
                        ret.append("");
                    } else {
                        String result[] = EmailTemplateLoader.processTemplateFile(emailFile);
                        if (result == null || result.length != 2) {
                            ret.append("");
                            ret.append("");
                        } else {
                            ret.append(result[0]);
                            ret.append(result[1]);
                        }
                    }
                }
            } else if (type == 32000) {
                String host = (String) msg.get(0);
                String port = (String) msg.get(1);
                boolean tls = (Boolean) msg.get(2);
                boolean ssl = (Boolean) msg.get(3);
                boolean auth = (Boolean) msg.get(4);
                String username = (String) msg.get(5);
                String password = (String) msg.get(6);
                String fromEmail = (String) msg.get(7);
                String emailAddy = (String) msg.get(8);

                CommonEmailer.Settings settings = new CommonEmailer.Settings(host, port, auth, tls, ssl, ServerConfig.get().emailProperties);

                ret = new Message(1);

                try {
                    System.out.println("[ProxyServer] Sending test email to '" + emailAddy + "'");

                    CommonEmailer emailer = new HtmlEmailer(settings, username, password, fromEmail, "UTF-8");
                    emailer.setConnectionTimeout(0x1388);
                    emailer.setTimeout(0x1388);
                    emailer.send(
                            new String[]{emailAddy},
                            OemBranding.OEM_APPLICATION_NAME + " Test Email",
                            "This is an automated test email sent from " + (OemBranding.OEM_IS_SH ? "QuaneVik" : "XVUE")
                    );
                    ret.append(true);
                } catch (Throwable t) {
                    ret.append(false);
                    if (t.getCause() != null) {
                        ret.append(t.getMessage() + " (" + t.getCause().getMessage() + ")");
                    } else {
                        ret.append(t.getMessage());
                    }
                }
            } else if (type == 108000) {
                CUIField field[] = ServerConfig.get().getDetails();

                ret = new Message(1);
                for (CUIField aField : field) {
                    ret.append(aField.getLabel());
                }
            } else if (type == 34000) {
                String base = (String) msg.get(0);
                String filter = (String) msg.get(1);

                LDAPProperties props = new LDAPProperties();
                props.baseDN = base;
                props.filter = filter;

                ret = new Message(1);
                try {

                    ServerConfig config = ServerConfig.get();
                    LDAPAuthenticator ldap = new LDAPAuthenticator(ServerConfig.get().ldapHostname,
                            config.ldapPort, config.ldapAuthentication, config.ldapEnableSSL, config.ldapUsername, config.ldapPassword.getDecryptedPassword(),
                            config.getLDAPGroupClass(), config.getLDAPLogin(), config.getLDAPMemberAttribute(), config.ldapFollowLinks);
                    ArrayList<LDAPAuthenticator.LDAPUser> result = ldap.getAllMatchingLDAPUsernames(props);

                    ret.append(true);
                    if (result != null) {
                        ret.append(result.size());
                        for (LDAPAuthenticator.LDAPUser user : result) {
                            if (user != null) {
                                ret.append(user.nameInNameSpace);
                            } else {
                                ret.append("");
                            }
                        }
                    } else {
                        ret.append(0);
                    }

                } catch (Throwable tt) {
                    ret.append(false);
                    ret.append(LDAPAuthenticator.getErrorFromException(tt));
                }
            } else if (type == 35000) {
                LDAPProperties props = new LDAPProperties();
                props.baseDN = msg.getNextString();
                props.filter = msg.getNextString();

                String username = msg.getNextString();
                String password = msg.getNextString();

                props.groups = msg.getNextStringArray();
                boolean querySimple = msg.getNextBoolean();
                if (querySimple) {
                    props.setSimple();
                } else {
                    props.setAdvanced();
                }

                ret = new Message(1);
                try {
                    ServerConfig config = ServerConfig.get();
                    LDAPAuthenticator ldap = new LDAPAuthenticator(ServerConfig.get().ldapHostname,
                            config.ldapPort, config.ldapAuthentication, config.ldapEnableSSL, config.ldapUsername, config.ldapPassword.getDecryptedPassword(),
                            config.getLDAPGroupClass(), config.getLDAPLogin(), config.getLDAPMemberAttribute(), config.ldapFollowLinks);
                    LDAPAuthenticator.LDAPUser authenticate = ldap.authenticate(username, password, props);
                    ret.append(authenticate != null);
                } catch (Throwable tt) {
                    ret.append(false);
                    ret.append(LDAPAuthenticator.getErrorFromException(tt));
                }
            } else if (type == 34700) {
                //TwoTier Tokens Listing
                ret = new Message(1);
                ProxyTwoTierKeyManager.getInstance().summaryToMessage(ret);
            } else if (type == 34701) {
                //TwoTier Token Remove
                int techID = msg.getNextInt();
                String hostname = msg.getNextString();

                ProxyTwoTierKeyManager.getInstance().remove(techID, hostname);

                ret = new Message(1);
            } else if (type == 34200) {
                //Personal ToolBox Get
                ToolBox toolBox = toolBoxRegistry.getToolBoxFor(techListener.techUser);

                ret = toolBox.toMessage(toolBoxRegistry);
                ret.setType(1);
            } else if (type == 34600) {
                //Unique Shared ToolBoxes Get
                if (CentralDebugging.PX_TOOLBOX) {
                    System.out.println("[ProxyServer] Request received to fetch all shared toolboxes for user " + techListener.getTechUser());
                }
                ArrayList<ToolBoxGroup> result = new ArrayList<>();

                TechUser allTechnicians[] = ServerConfig.get().technicians;
                TechUser anonTechnicians[] = ServerConfig.get().anonymousTechnicians;
                if (CentralDebugging.PX_TOOLBOX) {
                    System.out.println("[ProxyServer] Found " + allTechnicians.length + " / " + anonTechnicians.length + " technicians (excluding admin)");
                }
                for (TechUser user : allTechnicians) {
                    appendSharedToolBoxesTo(user, techListener.techUser, result);
                }
                for (TechUser user : anonTechnicians) {
                    appendSharedToolBoxesTo(user, techListener.techUser, result);
                }
                appendSharedToolBoxesTo(ServerConfig.get().serverAdmin, techListener.techUser, result);

                if (CentralDebugging.PX_TOOLBOX) {
                    System.out.println("[ProxyServer] Received required for all shared toolboxes:");
                    for (ToolBoxGroup group : result) {
                        System.out.println("[ProxyServer] \t " + group.getName() + " - " + group.getSharedOwnerName() + " - " + group.getSharedOwnerID());
                    }
                }

                ret = new Message(1);
                ret.append(result.size());
                for (ToolBoxGroup g : result) {
                    ret.append(g.toMessage(true));
                }
            } else if (type == 34500) {
                //Toolbox Resource Clear
                if (CentralDebugging.PX_TOOLBOX) {
                    System.out.println("[ProxyServer] Asked to clear toolbox resource");
                }
                String itemID = msg.getNextString();
                ToolBoxResource resource = ToolBoxResource.fromMessage(msg.getNextMessage());
                if (CentralDebugging.PX_TOOLBOX) {
                    System.out.println("[ProxyServer] Resource is " + resource.getID() + " in item " + itemID);
                }

                ToolBoxResourceRepository.removeResourceData(itemID, resource);

                ret = new Message(1);
            } else if (type == 34100) {
                //Personal ToolBox Save
                ret = new Message();

                if (CentralDebugging.PX_TOOLBOX) {
                    System.out.println("[ProxyServer] Asked to save toolbox");
                }
                ToolBox toolBox = new ToolBox();
                toolBox.fromMessage(msg, true);//Include resources

                ToolBox oldToolBox;
                boolean oldToolBoxExists;
                ArrayList<ToolBoxItem> newItems = toolBox.getAllItems();
                synchronized (toolBoxRegistry) {
                    oldToolBox = toolBoxRegistry.getToolBoxFor(techListener.techUser);//May be null
                    oldToolBoxExists = oldToolBox != null && oldToolBox.getAllItems().size() > 0;

                    if (oldToolBoxExists) {
                        ArrayList<ToolBoxItem> oldItems = oldToolBox.getAllItems();

                        //Remove the new items from the old items.
                        oldItems.removeAll(newItems);

                        //Now, any items left in this list are items which were removed in the new toolbox.
                        System.out.println("[ProxyServer] " + oldItems.size() + " toolbox items have been removed. Cleaning up.");
                        for (ToolBoxItem item : oldItems) {
                            ToolBoxResourceRepository.removeToolBoxItem(item);
                        }
                    }

                    //Find items which need a new ID
                    for (ToolBoxItem item : toolBox.getAllItems()) {
                        if (item.getID() == null || item.getID().startsWith("--")) {
                            String oldID = item.getID();
                            //Unique ID needed for this toolbox item, as it is new or being copied
                            String newID = ToolBoxResourceRepository.getNewUniqueToolBoxItemID();
                            ret.append(oldID);
                            ret.append(newID);

                            item.setID(newID);
                        }
                    }

                    //Set the toolbox
                    toolBoxRegistry.setToolBoxFor(techListener.techUser, toolBox);
                }
                if (oldToolBoxExists) {
                    new ToolBoxSharingUpdater(techListener.techUser, oldToolBox);
                }
                ret.setType(1);
            } else if (type == 33100) {
                //Radius Test
                String hostname = msg.getNextString();
                int port = msg.getNextInt();
                String authentication = msg.getNextString();
                String secret = msg.getNextString();

                ret = new Message(1);

                try {
                    RadiusAuthenticationRequest request = new RadiusAuthenticationRequest(new Object(), ServerConfig.get().radiusAttempts, ServerConfig.get().radiusTimeout);
                    request.authenticationProtocol = authentication;
                    request.username = "test";// throw away username
                    request.password = "test";// throw away password
                    request.port = port;
                    request.secret = secret;
                    request.challengeHandler = null;
                    request.hostname = hostname;
                    SHRadiusAuthenticator.authenticate(request);
                    ret.append(true);
                } catch (Throwable t) {
                    ret.append(false);
                    ret.append(t.getMessage());
                }
            } else if (type == 33200) {
                String username = msg.getNextString();
                String password = msg.getNextString();

                ret = new Message(1);

                try {
                    Object LOCK = new Object();
                    ServerConfig config = ServerConfig.get();

                    RadiusAuthenticationRequest authenticationRequests[] = new RadiusAuthenticationRequest[config.radiusConfigs.length];

                    for (int i = 0; i < config.radiusConfigs.length; i++) {
                        ServerConfig.RadiusConfig rd = ServerConfig.get().radiusConfigs[i];
                        authenticationRequests[i] = new RadiusAuthenticationRequest(LOCK, ServerConfig.get().radiusAttempts, ServerConfig.get().radiusTimeout);
                        authenticationRequests[i].authenticationProtocol = rd.radiusAuthProtocol;
                        authenticationRequests[i].port = rd.radiusPort;
                        authenticationRequests[i].secret = rd.radiusSecret;
                        authenticationRequests[i].hostname = rd.radiusHostname;

                        authenticationRequests[i].username = username;
                        authenticationRequests[i].password = password;

                        authenticationRequests[i].challengeHandler = TestLoginChallengeHandler.INSTANCE;
                    }

                    ServerAuthenticationHandler serverAuthenticationHandler = new ServerAuthenticationHandler(config.radiusStrategy, config.radiusStaggeredTimeout);
                    boolean allowed = serverAuthenticationHandler.authenticateUser(authenticationRequests);

                    ret.append(allowed);
                } catch (Throwable t) {
                    ret.append(false);
                    ret.append(t.getMessage());
                }
            } else if (type == 170002) {
                //Request server state information is dumped in background
                String machineID = msg.getAsString(0);
                System.out.println("[StateDump] State dump requested for " + machineID + ", will dump server state then request");
                alertRegistry.dumpAlertState(this, machineID);
                monitoring.requestStateDump(machineID);
                ret = new Message(1);
            } else if (type == 33000) {
                String ldapHost = (String) msg.get(0);
                String ldapPort = (String) msg.get(1);
                String authentication = (String) msg.get(2);
                boolean ssl = (Boolean) msg.get(3);
                String ldapUsername = (String) msg.get(4);
                String ldapPassword = (String) msg.get(5);

                ret = new Message(1);
                try {
                    int port = Integer.parseInt(ldapPort);
                    LDAPAuthenticator ldap = new LDAPAuthenticator(ldapHost, port, authentication,
                            ssl, ldapUsername, ldapPassword, null, null, null, ServerConfig.get().ldapFollowLinks);

                    ret.append(ldap.testConnectToServer());
                } catch (Throwable tt) {
                    ret.append(false);
                    ret.append(LDAPAuthenticator.getErrorFromException(tt));
                }
            }
            // ========================= BRANDING
            else if (type == 31601) {
                //Branding Save Request
                BrandingSettings settings = BrandingSettings.fromMessage(msg.getNextMessage());
                if (settings.splashImagePNG != null && settings.splashImagePNG.length > 0) {
                    FileUtil.writeFile(new File("configuration/branding/applet_splash.png"), settings.splashImagePNG);
                }
                if (settings.favico != null && settings.favico.length > 0) {
                    FileUtil.writeFile(new File("configuration/branding/favicon.ico"), settings.favico);
                }
                settings.saveToPropertiesFile(new File("configuration/branding/branding.properties"));
                ret = new Message(1);
            } else if (type == 31600) {
                //Branding Get Request
                BrandingSettings settings = new BrandingSettings();
                File imageFile = new File("configuration/branding/applet_splash.png");
                if (!imageFile.exists()) {
                    imageFile = new File("lib/branding/applet_splash.png");
                }
                if (imageFile.exists()) {
                    settings.splashImagePNG = FileUtil.readFile(imageFile);
                }
                File icoFile = new File("configuration/branding/favicon.ico");
                if (!icoFile.exists()) {
                    icoFile = new File("lib/branding/favicon.ico");
                }
                if (icoFile.exists()) {
                    settings.favico = FileUtil.readFile(icoFile);
                }
                File propertiesFile = new File("configuration/branding/branding.properties");
                if (!propertiesFile.exists()) {
                    propertiesFile = new File("lib/branding/branding.properties");
                }

                settings.loadFromProperties(propertiesFile);
                ret = new Message(1);
                ret.append(settings.toMessage());
            } else if (type == 21000) {
                File imageFile = new File("lib/applet_splash.png");
                if (!imageFile.exists()) {
                    imageFile = new File("DEPLOY/branding/applet_splash.png");
                }
                ret = new Message(1);
                if (imageFile.exists()) {
                    InputStream fin = new BufferedInputStream(fileCleanup.get(imageFile));
                    byte data[] = StreamUtils.readAll(fin);
                    fin.close();
                    ret.append(data);
                }
            } else if (type == 100000) {
                ret = new Message(1);
                ret.append(CentralDebugging.VERY_LARGE_SCALE_SG);
                ret.append(ServerConfig.get().feature_showPerformanceMetricsTechConsole);
                if (ServerConfig.get().defaultMaxAudioBitrate > 0) {
                    ret.append(ServerConfig.get().defaultMaxAudioBitrate);
                } else {
                    ret.append(OpusConfig.bitRate);//Default.
                }
            } else if (type == 109007) {
                //Asked to get location of server side video
                long sessionStartTime = msg.getNextLong();
                String id = msg.getNextString();
                String extension = msg.getNextString();
                File filename = VideoUtils.getServerVideoFile(sessionStartTime, id, extension);
                String modifiedPath = PathUtil.makePathForwardSlashes(filename.getPath());
                ret = new Message(1);
                ret.append(modifiedPath);
            } else if (type == 109003) {
                //Asked to get video length and size
                long sessionStartTime = msg.getNextLong();
                String id = msg.getNextString();

                File videoFile = VideoUtils.getServerVideoFile(sessionStartTime, id, ".svf");
                File configFile = VideoUtils.getServerVideoFile(sessionStartTime, id, ".cfg");

                File htmlVideoFile = VideoUtils.getServerVideoFile(sessionStartTime, id, ".html");

                ret = new Message(1);
                ret.append(videoFile.exists());
                if (videoFile.exists()) {
                    ret.append(VideoUtils.getTotalSize(videoFile));
                    ret.append(VideoUtils.getPartsCount(videoFile));
                    ret.append(VideoUtils.getVideoDuration(videoFile));
                }

                ret.append(htmlVideoFile.exists());

                SessionHistoryRepository.SessionDescriptor descriptor = new SessionHistoryRepository.SessionDescriptor(sessionStartTime, id);
                String encryptedID = SessionHistoryRepository.getEncryptedName(descriptor);
                ret.append(encryptedID);

                String groupPassword = techListener.loggedInContext != null ? techListener.loggedInContext.getDefaultVideoPassword() : null;

                byte[] password = null;
                if (configFile.exists()) {
                    VideoUtils.VideoConfig config = VideoUtils.loadConfig(configFile);
                    if (config.hasPassword()) {
                        password = config.passwordBytesUTF8;
                    }
                } else {
                    if(groupPassword != null){
                        password = groupPassword.getBytes("UTF8");
                        VideoUtils.VideoConfig config = new VideoUtils.VideoConfig();
                        config.passwordBytesUTF8 = password;
                        VideoUtils.saveConfig(configFile,config);
                    }
                }
                if (password != null) {
                    ret.append(true);
                    ret.append(password);
                } else {
                    ret.append(false);
                }
            } else if (type == 109004) {
                //Asked to delete video
                long sessionStartTime = msg.getNextLong();
                String id = msg.getNextString();
                File videoFile = VideoUtils.getServerVideoFile(sessionStartTime, id, ".svf");
                if (videoFile.exists()) {
                    videoFile.delete();
                }
                ret = new Message(1);
            } else if (type == 109006) {
                //Asked to change video password
                long sessionStartTime = msg.getNextLong();
                String id = msg.getNextString();
                String password = msg.getNextString();
                File configFile = VideoUtils.getServerVideoFile(sessionStartTime, id, ".cfg");
                VideoUtils.VideoConfig loadConfig = VideoUtils.loadConfig(configFile);
                if (loadConfig == null) {
                    loadConfig = new VideoUtils.VideoConfig();
                }
                loadConfig.passwordBytesUTF8 = password.getBytes("UTF8");
                VideoUtils.saveConfig(configFile, loadConfig);
                ret = new Message(1);
            } else if (type == 109002) {
                //Asked to prepare video for web viewing
                long sessionStartTime = msg.getNextLong();
                String id = msg.getNextString();
                File videoFile = VideoUtils.getServerVideoFile(sessionStartTime, id, ".svf");
                videoConverter.addVideoToQueue(videoFile);
                ret = new Message(1);
            } else if (type == 109000) {
                //Asked for history search
                SearchConfig query = SearchConfig.fromMessage(msg.getNextMessage());
                historyRepository.createSearchThread(techListener, query, false);
                ret = new Message(1);
            } else if (type == 109001) {
                int maxResults = msg.getNextInt();
                historyRepository.getMoreData(techListener.notifyOut, maxResults);
                ret = new Message(1);
            } else if (type == 16000) {
                String login = techListener.getTechUser().getLogin();
                try {
                    File sessionPrefs = TechPrefsFileUtil.getPrefsFile(login, "session");
                    File techPrefs = TechPrefsFileUtil.getPrefsFile(login, "techui");

                    ret = new Message(1);
                    byte session[] = new byte[0];
                    byte techui[] = new byte[0];
                    byte server[] = ServerConfig.get().getCommonTechnicianProps();

                    synchronized (techListener.getTechUser()) {
                        if (sessionPrefs.exists()) {
                            session = readFile(sessionPrefs);
                        }
                        if (techPrefs.exists()) {
                            techui = readFile(techPrefs);
                        }
                    }

                    if (techui == null || techui.length == 0) {
                        //Fix based on groups
                        MergedTechGroup group = techListener.getTechLoggedInGroup();
                        if (group != null) {
                            TechProperties props = new TechProperties();
                            if (group.getPermissions().mustUseTCP) {
                                props.setPropNoSave(SessionProperties.PROP_PINNED_CONN, "2");
                                props.setPropNoSave(TechProperties.PROP_UDP, "false");
                                props.setPropNoSave(TechProperties.PROP_DIRECT, "false");
                            } else if (group.getPermissions().mustUseUDP) {
                                props.setPropNoSave(SessionProperties.PROP_PINNED_CONN, "1");
                                props.setPropNoSave(TechProperties.PROP_UDP, "true");
                                props.setPropNoSave(TechProperties.PROP_DIRECT, "false");
                            } else if (group.getPermissions().mustUseUDPDirect) {
                                props.setPropNoSave(SessionProperties.PROP_PINNED_CONN, "0");
                                props.setPropNoSave(TechProperties.PROP_UDP, "true");
                                props.setPropNoSave(TechProperties.PROP_DIRECT, "true");
                            }
                        }
                    }

                    ret.append(techui);
                    ret.append(session);
                    ret.append(server);
                } catch (Exception e) {
                    e.printStackTrace();
                    ret = new Message(1);
                }
            } else if (type == 70000) {
                //version check request
                String version = WebsiteServiceUtil.getLatestVersionFromWebsite();
                System.out.println("[ProxyServer] Got latest version (false): " + version);
                ret = new Message(1);
                if (version != null) {
                    ret.append(version);
                } else {
                    ret.append("");
                }
            } else if (type == 71000) {
                int ports[] = ServerConfig.get().portList;
                boolean publicAccessible = false;
                for (int port : ports) {
                    if (WebsiteServiceUtil.isPublicallyAccessible(port)) {
                        publicAccessible = true;
                        break;
                    }
                }
                ret = new Message(1);
                ret.append(publicAccessible);
            } else if (type == 72000) {
                //Ask website what public IP is, string is IP
                String ip = WebsiteServiceUtil.getPublicIP();
                ret = new Message(1);
                ret.append(ip);
            } else if (type == 68002) {
                File f = new File(new File("configuration"), "lastbackup.dat");
                ret = new Message(1);
                if (f.exists()) {
                    ret.append(f.lastModified());
                }
            } else if (type == 68006) {
                System.out.println("[ProxyServer] Restart of server requested by " + techListener.techUser);
                boolean applyRestoredConfig = msg.getNextBoolean();
                byte[] configHash = msg.getNextByteArray();
                System.out.println("[ProxyServer] Apply config? " + applyRestoredConfig);
                if (!techListener.techUser.isServerAdmin()) {
                    System.out.println("[ProxyServer] User is NOT ADMIN, may not restart server");
                    ret = new Message(-4);
                } else {
                    System.out.println("[ProxyServer] User is admin, server will restart now");
                    ret = new Message(1);
                    //Restart
                    ProxyServerUpgrader.restartSelf(applyRestoredConfig, configHash);
                }
            } else if (type == 68001) {
                ret = new Message(1);
                File targetBackup = new File(new File("configuration"), "lastbackup.dat");
                File tmpBackup = new File(new File("configuration"), "lastbackup.new");
                System.out.println("[ProxyServer] Backup requested.");
                long start = System.currentTimeMillis();

                BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(tmpBackup));
                ZipOutputStream zout = new ZipOutputStream(bout);

                try {
                    //Now, build zip file from content
                    ZipUtils.appendAllToZip(zout,
                            new File("."),
                            new File("configuration"),
                            new String[]{".index", "index", "recordings", "lastbackup.dat", "lastbackup.new"});
                } finally {
                    FileUtil.robustClose(zout);
                }
                System.out.println("[ProxyServer] Backup created. Took " + (System.currentTimeMillis() - start) + "ms");
                try {
                    if (targetBackup.exists()) {
                        targetBackup.delete();
                    }
                    tmpBackup.renameTo(targetBackup);
                    targetBackup.setLastModified(System.currentTimeMillis());
                } catch (Exception x) {
                    x.printStackTrace();
                }
            } else if (type == 73000) {
                File localDir = new File(".").getAbsoluteFile();

                WindowsFirewallUtil.FirewallStatus status = WindowsFirewallUtil.getLocalFirewallStatus(ServerConfig.get().ipList, ServerConfig.get().portList, localDir);
                ret = status.toMessage();
                ret.setType(1);
            } else if (type == 7000) {
                ret = new Message(1);
                ret.append(ServerManagement.QUANEVIK);
                ret.append(ServerManagement.SIMPLEGATEWAY);
                ret.append(ServerManagement.SIMPLEDEMO);
            } else if (type == 130001) {
                ret = new Message(1);
                Message wtok = msg.getNextMessage();
                long ref = wtok.getNextLong();
                long auth1 = wtok.getNextLong();
                long auth2 = wtok.getNextLong();

                registerWebTransactionToken(ref, auth1, auth2, techListener.bcu, techListener.techUser);
            } else if (type == 3000) {
                String id = (String) msg.get(0);
                customerRegistry.removeAndClose(id);
                notifyCustomerListChanged();
                ret = new Message(1);
            } else if (type == 14000) {
                techListener.markLoginIfNecessary();
                ret = new Message(1);
                synchronized (live_LOCK) {
                    for (ShConcurrencyPiper cpipe : sh_live_list) {
                        SupportSession sessionType = cpipe.getSessionType();
                        if (!sessionType.getCustomer().isDemo() && techListener.techUser.canLoggedInTechUserSeeCustomer(sessionType.getCustomer(), techListener.loggedInContext)) {
                            sessionType.setDuration(System.currentTimeMillis() - cpipe.t);
                            sessionType.getCustomer().setWaitingFor(cpipe.queuedfor);
                            sessionType.setTechnicianDisplayName(cpipe.techUser.getDefaultName());
                            sessionType.setTechnicianUsername(cpipe.techUser.getLogin());
                            ret.append(sessionType.toMessage());
                        }
                    }
                }
            } else if (type == 15000) {
                ret = new Message(1);
                synchronized (live_LOCK) {
                    for (SgConcurrencyPiper cpipe : sg_live_list) {
                        AccessSession session = cpipe.session;
                        if (techListener.techUser.canLoggedInTechUserSeeMachine(session.getMachine(), techListener.loggedInContext)) {
                            session.setPrevElapsedTime(0);
                            session.setTechnicianDisplayName(cpipe.techUser.getDefaultName());
                            session.setTechnicianUsername(cpipe.techUser.getLogin());
                            session.setDuration(System.currentTimeMillis() - session.getStartTime());
                            ret.append(session.toMessage());
                        }
                    }
                }
            } else if (type == 13010) {
                ret = new Message(1);
                String[][] groups = machineRegistry.getMachineGroupList(techListener.techUser, techListener.loggedInContext);
                for (String s[] : groups) {
                    ret.append(s);
                }
                if (ret.length() > 20) {
                    final Object[] retarray = new Object[]{ret};
                    PriorityRunner.runLowPriority(new PriorityRunner(retarray) {
                        @Override
                        public void run() {
                            try {
                                Message ret = (Message) args[0];

                                Message zip = new Message(2);
                                byte[] orig = MessageUtils.messageToBytes(ret);
                                byte[] zipped = GZIPer.s_compress(orig);
                                zip.append(zipped);
                                System.out.println("[ProxyServer] Zipped group list (x" + ret.length() + ") from " + orig.length + " to " + zipped.length);
                                args[0] = zip;
                            } catch (IOException x) {

                            }
                        }
                    });
                    ret = (Message) retarray[0];
                }
            } else if (type == 14700) {
                ret = new Message(1);
                int count = msg.getNextInt();
                for (int i = 0; i < count; i++) {
                    ResourceContainer la = ResourceSerialiser.resourceContainerFromMessage(msg.getNextMessage());
                    alertRegistry.remove(la);
                    if (la instanceof LocatedAlert) {
                        //Reset the alert on every machine it was triggered on.
                        LocatedAlert locatedAlert = (LocatedAlert) la;
                        ArrayList<String> triggeredMachines = locatedAlert.getTriggeredMachines();
                        for (String machineID : triggeredMachines) {
                            Machine machine = machineRegistry.getMachineByID(machineID);
                            AlertStateManager.setAlertReset(locatedAlert.getID(), machine.getID(), this, "alert deleted");
                        }
                    }
                    Message not = new Message(10019000);
                    not.append(la.toMessage());
                    notifyGeneric(not, null, techListener);
                }
            } else if (type == 14800) {
                ret = new Message(1);
                ResourceContainer la = alertRegistry.get(msg.getNextString());
                if (la instanceof LocatedAlert) {
                    ArrayList<String> machines = ((LocatedAlert) la).getTriggeredMachines();
                    for (String machine : machines) {
                        ret.append(machine);
                    }
                }
            } else if (type == 14904) {
                //asked to find all current alert IDs for a given machine.
                ret = new Message(1);
                Machine machine = machineRegistry.getMachineByID(msg.getNextString());
                if (machine == null) {
                    ret = new Message(-1);
                } else {
                    ArrayList<Machine> machines = new ArrayList<>();
                    machines.add(machine);
                    for (ResourceContainer alert : alertRegistry.getAll()) {
                        if (alert instanceof LocatedResource) {
                            LocatedResource lr = (LocatedResource) alert;
                            String[] targetMachines = lr.getLocation().getTargetMachines(machineRegistry, machines, SafeClock.currentTimeMillis());
                            if (targetMachines.length == 1) {
                                ret.append(alert.getID());
                            }
                        }
                    }
                }
            } else if (type == 14900) {
                ret = new Message(1);
                ResourceContainer la = alertRegistry.get(msg.getNextString());
                if (la instanceof LocatedResource) {
                    LocatedResource lr = (LocatedResource) la;
                    Machine[] allMachines = machineRegistry.getMachineNamesAdvanced();
                    ArrayList<Machine> online = new ArrayList<>();
                    for (Machine machine : allMachines) {
                        if (machine.isAvailable()) {
                            online.add(machine);
                        }
                    }
                    String[] machines = lr.getLocation().getTargetMachines(machineRegistry, online, SafeClock.currentTimeMillis());
                    for (String machine : machines) {
                        ret.append(machine);
                    }
                }
            } else if (type == 14500) {
                ret = new Message(1);
                ResourceContainer rc = ResourceSerialiser.resourceContainerFromMessage(msg.getNextMessage());
                alertRegistry.add(rc);
                //Notify technicians
                Message not = new Message(10018000);
                not.append(rc.toMessage());
                notifyGeneric(not, null, techListener);
            } else if (type == 14600) {
                ret = new Message(1);
                Message not = new Message(10020000);
                try {
                    for (int i = 0; i < msg.length(); i++) {
                        ResourceContainer la = ResourceSerialiser.resourceContainerFromMessage((msg.getNextMessage()));
                        boolean notify = false; //Do not notify, we notify all technicians instead
                        alertRegistry.update(la, notify);
                        not.append(la.toMessage());
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                //Notify technicians
                notifyGeneric(not, null, techListener);
            } else if (type == 14200) {
                //Asked for alert list.
                ret = new Message(1);
                ArrayList<ResourceContainer> alerts = alertRegistry.getAll();
                for (ResourceContainer alert : alerts) {
                    if (alert != null) {
                        ret.append(alert.toMessage());
                    }
                }
                if (ret.length() > 40) {
                    final Object[] retarray = new Object[]{ret};
                    PriorityRunner.runLowPriority(new PriorityRunner(retarray) {
                        @Override
                        public void run() {
                            try {
                                Message ret = (Message) args[0];

                                Message zip = new Message(2);
                                byte[] orig = MessageUtils.messageToBytes(ret);
                                byte[] zipped = GZIPer.s_compress(orig);
                                zip.append(zipped);
                                System.out.println("[ProxyServer] Zipped alert list (x" + ret.length() + ") from " + orig.length + " to " + zipped.length);
                                args[0] = zip;
                            } catch (IOException x) {

                            }
                        }
                    });
                    ret = (Message) retarray[0];
                }
            } else if (type == 13000) {
                ret = new Message(1);
                synchronized (live_LOCK) {
                    Machine[] infos = machineRegistry.getMachineNamesAdvanced();
                    for (Machine info : infos) {
                        //Synchronize to avoid changes in the machine's status while it is
                        //written to the message.
                        if (techListener.techUser.canLoggedInTechUserSeeMachine(info, techListener.loggedInContext)) {
                            ret.append(info.toMessage());
                        }
                    }
                }
                if (ret.length() > 20) {
                    final Object[] retarray = new Object[]{ret};
                    PriorityRunner.runLowPriority(new PriorityRunner(retarray) {
                        @Override
                        public void run() {
                            try {
                                Message ret = (Message) args[0];
                                Message zip = new Message(2);
                                byte[] orig = MessageUtils.messageToBytes(ret);
                                byte[] zipped = GZIPer.s_compress(orig);
                                zip.append(zipped);
                                System.out.println("[ProxyServer] Zipped machine list (x" + ret.length() + ") from " + orig.length + " to " + zipped.length);

                                args[0] = zip;
                            } catch (IOException x) {

                            }
                        }
                    });
                    ret = (Message) retarray[0];
                }
            } else if (type == 5000) {
                String id = (String) msg.get(0);

                System.out.println("[ProxyServer] Asked to terminate QuaneVik connection " + id);

                //Terminate a support session
                synchronized (live_LOCK) {
                    Object o = sh_live_map.get(id);
                    if (!(o instanceof ShConcurrencyPiper)) {
                        throw new Exception();
                    }
                    ShConcurrencyPiper pipe = (ShConcurrencyPiper) o;
                    pipe.killConnections();
                }

                ret = new Message(1);
            } else if (type == 10000) {
                String id = (String) msg.get(0);

                System.out.println("[ProxyServer] Asked to terminate SimpleGateway connection " + id);

                //Terminate an access session
                synchronized (live_LOCK) {
                    SgConcurrencyPiper pipe = sg_live_map.get(id);
                    if (pipe == null) {
                        throw new Exception();
                    }
                    pipe.killConnections();
                }

                ret = new Message(1);
            } else if (type == 160001) {
                String s = CentralDebugging.dumpCondensedCompleteThreadStacks(null);
                ret = new Message(1);
                ret.append(s);
            } else if (type == 103000) {
                String username = msg.getAsString(0);
                byte[] imageBytes = (byte[]) msg.get(1);
                TechUser user = ServerConfig.get().getTechUserByUsername(username);
                user.setAvatar(imageBytes);
                ret = new Message(1);
            } else if (type == 104000) {
                String username = msg.getAsString(0);
                TechUser user = ServerConfig.get().getTechUserByUsername(username);
                ret = new Message(1);
                if(user != null){
                    ret.append(user.getAvatar());
                }else{
                    ret.append((byte[])null);
                }
            } else if (type == 107000) {
                Properties p = new Properties();
                CentralDebugging.saveCentralisedSwitchesToProperties(p);
                ret = PropertiesToMessage.toMessage(p);
                ret.setType(1);
            } else if (type == 40000) {
                ret = new Message(1);
                dhandler.getPresentationList(ret);
            } else if (type == 44000) {
                String demoName = (String) msg.get(0);
                AttendeeInfo infoList[] = dhandler.getAttendeeList(demoName);
                ret = new Message(1);
                ret.append(infoList.length);
                for (AttendeeInfo aInfoList : infoList) {
                    ret.append(aInfoList.toMessage());
                }
            } else if (type == 41000) {
                String demoName = (String) msg.get(0);
                dhandler.deletePresentation(demoName);
                ret = new Message(1);
            } else if (type == 42000) {
                String demoName = (String) msg.get(0);
                ret = new Message(1);
                ret.append(dhandler.presentationHasStarted(demoName));
            } else if (type == 68000) {
                Message subMessage = (Message) msg.get(0);
                SessionDescription sessionDescription = SessionDescription.fromMessage(subMessage);

                if (sessionDescription.isCustomerSession()) {
                    SupportSessionSummaryEvent endSessionEvent = SupportSessionSummaryEvent.createEvent(techListener.techUser, (SessionDescription.SupportSessionDescription) sessionDescription);
                    LoggingFramework.INSTANCE.logEvent(endSessionEvent);
                } else { // access session
                    AccessSessionSummaryEvent endSessionEvent = AccessSessionSummaryEvent.createEvent(techListener.techUser, (SessionDescription.AccessSessionDescription) sessionDescription);
                    LoggingFramework.INSTANCE.logEvent(endSessionEvent);
                }

                historyRepository.addPostSessionDetails(sessionDescription);

                ret = new Message(1);
            } else if (type == 191001) {
                //Machine Specific App Tunnel Storage
                String id = msg.getNextString();
                AppTunnelSpecification spec = AppTunnelSpecification.fromMessage(msg.getNextMessage());

                machineDB.pinSpecificationToMachine(id, spec);
                ret = new Message(1);
            } else if (type == 191002) {
                //Machine Specific App Tunnel Removal
                String id = msg.getNextString();
                AppTunnelSpecification spec = AppTunnelSpecification.fromMessage(msg.getNextMessage());

                machineDB.removeSpecificationFromMachine(id, spec);
                ret = new Message(1);
            } else if (type == 191000) {
                //Machine Specific App Tunnel Request
                String id = msg.getNextString();

                AppTunnelSpecification allSpecifications[] = machineDB.getAllSpecifications(id);
                ret = new Message(1);
                ret.append(allSpecifications.length);
                for (AppTunnelSpecification spec : allSpecifications) {
                    ret.append(spec.toMessage());
                }
            } else if (type == 192004) {
                //Peer Server Delete
                PeerConfig config = PeerConfig.fromMessage(msg.getNextMessage());
                config.deleteConfig();
                PeerPipe.cleanup(config);
                PeerPipe.loadFromConfigs();
                ret = new Message(1);
            } else if (type == 192002) {
                //Peer Server My-Name Request
                ret = new Message(1);
                String name = PeerConfig.getPeerServerName();
                System.out.println("[ProxyServer] Got my peer name '" + name + "'");
                ret.append(name);
            } else if (type == 192003) {
                //Peer Server My-Name Set
                String peerName = msg.getNextString();
                System.out.println("[ProxyServer] Set my peer name '" + peerName + "'");
                PeerConfig.setPeerServerName(peerName);
                ret = new Message(1);
            } else if (type == 192000) {
                //Peer Servers Request List
                ArrayList<PeerConfig> configs = PeerConfig.loadAll();
                PeerConfig.updateToLatest(configs);
                ret = new Message(1);
                for (PeerConfig config : configs) {
                    ret.append(config.toMessage());
                }
            } else if (type == 192001) {
                //Peer Servers Save List
                boolean reload = msg.getNextBoolean();

                while (msg.hasNext()) {
                    PeerConfig config = PeerConfig.fromMessage(msg.getNextMessage());
                    System.out.println("[Peer] Saving peer server config " + config.getIdentity() + " / " + config.getHostname());
                    config.save();
                }

                try {
                    if (reload) {
                        PeerPipe.loadFromConfigs();
                    }
                } catch (Exception x) {
                    x.printStackTrace();
                }

                ret = new Message(1);
            } else if (type == 190000) {
                TOTPConfig config = ServerConfig.get().getTOTPConfig();
                TOTPAuthenticator auth = new TOTPAuthenticator(config);
                TOTPAuthenticator.TOTPKey key = auth.createCredentials();

                System.out.println("[ProxyServer] User " + techListener.getTechUser().getLogin() + " requested a new TOTP key (size:" + key.getSecret().length() + ")");
                ret = new Message(1);
                ret.append(key.getSecret());
                ret.append(techListener.getTechUser().getLogin());
                if (ServerConfig.get().hostname != null && ServerConfig.get().hostname.length() != 0) {
                    ret.append(ServerConfig.get().hostname);//Server Hostname
                } else {
                    ret.append(OemBranding.OEM_APPLICATION_NAME);//Server Name if no Hostname
                }
                ret.append(ServerBranding.get().getApplicationName(true));//OEM Branding Name
                ret.append(config.getCodeDigitLength());//Code length requested
            } else if (type == 109201) {
                //(technician, time)->ReportResult
                String filename = msg.getNextString();
                long time = msg.getNextLong();
                File file = ReportGenerator.getReportFile(techListener.techUser.getUserID(), filename, time);
                ReportResult result = ReportResult.loadFrom(file);
                ret = new Message(1);
                result.toMessage(ret);
            } else if (type == 109200) {
                //ReportRequest->ReportResult
                ReportRequest request = ReportRequest.fromMessage(msg);
                System.out.println("[ProxyServer] Report request received from " + techListener.techUser.getLogin() + " (" + request + ")");
                request.serverSideRequestingUser = techListener.techUser;
                request.serverSideRequestingContext = techListener.loggedInContext;
                if (request.historySearchConfig != null) {
                    HistoryDataSearch source = new HistoryDataSearch(request.historySearchConfig, techListener);
                    request.transient_historySource = source;
                }
                ReportResult result = ReportGenerator.createReport(request);
                if (request.notify) {
                    //User has asked to receive a notification when the report is completed
                    try {
                        Notification n = ServerNotificationUtil.getReportCreatedNotification(result);
                        notifyTechnician(n, techListener.techUser.getUserID());
                    } catch (Throwable t) {
                        //Issue notifying - make sure doesn't kill transaction though.
                        t.printStackTrace();
                    }
                }

                ret = new Message(1);
                result.toMessage(ret);
            } else if (type == 109100) {
                //Session Performance Request
                String[] ids = msg.getNextStringArray();
                ret = new Message(1);
                for (String sessionID : ids) {
                    SessionPerformance perfs = getPerformanceMetricsFor(sessionID);
                    if (perfs == null) {
                        ret.append(false);
                    } else {
                        ret.append(true);
                        ret.append(perfs.toMessage());
                    }
                }
            } else if (type == 79000) {
                //Set Server Language
                String language = msg.getNextString();
                ServerConfig.get().setServerLanguage(language);
                ServerConfig.get().saveToDefaultFile();
                ret = new Message(1);
            } else if (type == 66000) {
                //Secondary Password Change Request
                String newPassword = msg.getAsString(0);
                if (techListener.techUser.isServerAdmin()) {
                    //SERVER ADMIN change has to mean the config.server password
                    ServerConfig.get().serverPassword.setDecryptedPassword(newPassword);
                    ServerConfig.get().saveToDefaultFile();
                    ret = new Message(1);
                } else {
                    TechUser user = ServerConfig.get().getTechUserByUsername(techListener.techUser.getLogin());
                    if (user == null) {
                        //For some reason this user does not exist => cannot change password
                        ret = new Message(-1);
                    } else {
                        user.setPassword(LazyHashPassword.createWithNewPassword(newPassword));
                        ServerConfig.get().saveToConfig(new File("configuration/serverconfig.xml"));
                        ret = new Message(1);
                    }
                }
            } else if (type == 50000) {
                //Save invitation
                Invitation requestedInvitation = Invitation.fromMessage((Message) msg.get(0));
                Invitation persistedInvitation = InvitationHandler.INSTANCE.processInvitationRequest(requestedInvitation, techListener.techUser, techListener.loggedInContext);
                ret = new Message(1);
                ret.append(persistedInvitation.toMessage());
            } else if (type == 55000) {
                //Send invitation email
                Invitation requestedInvitation = Invitation.fromMessage((Message) msg.get(0));
                String toAddress = msg.getAsString(1);
                String url = msg.getAsString(2);
                boolean isSA = msg.getAsBoolean(3);
                String fromAddress = techListener.getTechUser().getFullEmailAddress();
                String techName = techListener.getTechUser().getDefaultName();

                InvitationHandler.INSTANCE.sendInvitationEmail(requestedInvitation, toAddress, fromAddress, url, techName, isSA, techListener.loggedInContext);
                ret = new Message(1);
            } else if (type == 56000) {
                //Send quick email
                String name = msg.getAsString(0);
                String toAddress = msg.getAsString(1);
                String url = msg.getAsString(2);
                String fromAddress = techListener.getTechUser().getFullEmailAddress();
                String techName = techListener.getTechUser().getDefaultName();

                InvitationHandler.INSTANCE.sendQuickEmail(name, toAddress, fromAddress, url, techName);
                ret = new Message(1);
            } else if (type == 51000) {
                //Delete invitation
                int count = msg.getAsInt(0);
                for (int i = 0; i < count; i++) {
                    Invitation toDeleteInvitation = Invitation.fromMessage((Message) msg.get(i + 1));
                    InvitationHandler.INSTANCE.deleteInvitation(toDeleteInvitation);
                }
                ret = new Message(1);
            } else if (type == 74000) {
                openPortMapping();
                ret = new Message(1);
            } else if (type == 75000) {
                SimpleUPnP.removeMappings("QuaneVikServer");
                ret = new Message(1);
            } else if (type == 76000) {
                ret = new Message(1);
                if (SimpleUPnP.mappingExists("QuaneVikServer")) {
                    ret.append(true);
                } else {
                    ret.append(false);
                }
            } else if (type == 69000) {
                ret = new Message(1);
                ArrayList<TechUser> users = new ArrayList<TechUser>();
                boolean userIsInGroup = techListener.techUser.groups != null && techListener.techUser.groups.length > 0;
                if (techListener.techUser.equals(ServerConfig.get().serverAdmin)) {
                    TechUser userList[] = ServerConfig.get().technicians;
                    Collections.addAll(users, userList);

                    users.add(ServerConfig.get().serverAdmin);
                } else {
                    if (userIsInGroup) {
                        TechGroup groups[] = techListener.techUser.groups;
                        TechUser userList[] = ServerConfig.get().technicians;
                        for (TechUser user : userList) {
                            for (TechGroup g : groups) {
                                if (user.isInGroup(g)) {
                                    users.add(user);
                                    break;
                                }
                            }
                        }
                    } else {
                        TechUser userList[] = ServerConfig.get().technicians;
                        for (TechUser user : userList) {
                            if (user.groups == null || user.groups.length == 0) {
                                users.add(user);
                            }
                        }
                    }
                }
                LoginType loginType = new LoginType();
                loginType.loginType = 5;
                for (TechUser user : users) {
                    ret.append(user.getTransientProperties(null, loginType).toMessage());
                }
            } else if (type == 69050) {
                String typeID = msg.getNextString();
                AppProfile profilesByType[] = appProfiles.getProfilesByType(typeID);
                ret = new Message(1);
                ret.append(profilesByType.length);
                for (AppProfile profile : profilesByType) {
                    ret.append(profile.toMessage());
                }
            } else if (type == 69053) {
                String typeID = msg.getNextString();
                String name = msg.getNextString();// get app profile name

                AppProfile newProfile = appProfiles.createNewProfile(typeID, name);
                ret = new Message(1);
                ret.append(newProfile.toMessage());
            } else if (type == 69051) {
                int count = msg.getNextInt();// Number of app profiles to be saved
                if (CentralDebugging.PX_APP_PROFILES) {
                    System.out.println("[AppProfiles] Asked to save " + count + " app profiles");
                }
                for (int i = 0; i < count; i++) {
                    AppProfile profileToSave = AppProfile.fromMessage(msg.getNextMessage());
                    if (profileToSave.getLaunchProperties() == null) {
                        if (CentralDebugging.PX_APP_PROFILES) {
                            System.out.println("[AppProfiles] App profile " + i + " : " + profileToSave.getName() + ", no launch props");
                        }
                    } else {
                        if (CentralDebugging.PX_APP_PROFILES) {
                            System.out.println("[AppProfiles] App profile " + i + " : " + profileToSave.getName() + " " + profileToSave.getLaunchProperties().size() + " launch props");
                        }
                    }
                    appProfiles.setProfile(profileToSave);
                }
                ret = new Message(1);
            } else if (type == 78500) {
                //KeyStore Trusted Certificate Added list request
                ret = new Message(1);
                X509Certificate certs[] = sslManager.getAllCertificates();
                for (X509Certificate cert : certs) {
                    ret.append(cert.getSubjectDN().toString());
                    ret.append(cert.getSubjectX500Principal().getName());
                    ret.append(cert.getSerialNumber().toString());
                    ret.append(cert.getNotAfter().getTime());
                }
            } else if (type == 78501) {
                //Add Trusted Certificate Added list request
                byte[] certificateData = msg.getNextByteArray();
                X509Certificate cert = sslManager.addCertificate(certificateData);
                ret = new Message(1);
                ret.append(cert.getSubjectDN().toString());
                ret.append(cert.getSubjectX500Principal().getName());
                ret.append(cert.getSerialNumber().toString());
                ret.append(cert.getNotAfter().getTime());
            } else if (type == 78502) {
                //Remove Trusted Certificate Added list request
                String serial = msg.getNextString();
                sslManager.removeCertificateBySerial(serial);
                ret = new Message(1);
            } else if (type == 78100) {
                //LDAP BaseDN search request on current server configuration
                ServerConfig config = ServerConfig.get();
                LDAPAuthenticator authenticator = new LDAPAuthenticator(config.ldapHostname, config.ldapPort, config.ldapAuthentication, config.ldapEnableSSL, config.ldapUsername, config.ldapPassword.getDecryptedPassword(), config.getLDAPGroupClass(), config.getLDAPLogin(), config.getLDAPMemberAttribute(), config.ldapFollowLinks);
                DirContext dir = authenticator.openConnectionToServer();
                try {
                    String result[] = LDAPAuthenticator.getBaseDNs(dir);
                    ret = new Message(1);
                    ret.append(result);
                } finally {
                    authenticator.closeConnectionToServer(dir);
                }
            } else if (type == 78000) {
                //LDAP group searc with given BaseDN on current server configuration
                String baseDN = msg.getNextString();
                ServerConfig config = ServerConfig.get();
                LDAPAuthenticator authenticator = new LDAPAuthenticator(config.ldapHostname, config.ldapPort, config.ldapAuthentication, config.ldapEnableSSL, config.ldapUsername, config.ldapPassword.getDecryptedPassword(), config.getLDAPGroupClass(), config.getLDAPLogin(), config.getLDAPMemberAttribute(), config.ldapFollowLinks);
                DirContext dir = authenticator.openConnectionToServer();
                try {
                    String groupClass = ServerConfig.get().getLDAPGroupClass();
                    String filter = "(objectclass=group)";
                    if (groupClass != null && groupClass.length() > 0) {
                        String groups[] = groupClass.split(",");
                        if (groups.length > 1) {
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append("(|");
                            for (String group : groups) {
                                stringBuilder.append("(objectclass=").append(group).append(")");
                            }
                            stringBuilder.append(")");
                            filter = stringBuilder.toString();
                        } else {
                            filter = "(objectclass=" + groupClass + ")";
                        }
                    }
                    LDAPAuthenticator.LDAPSearchResult results[] = LDAPAuthenticator.search(dir, baseDN, filter);
                    ret = new Message(1);
                    if (results == null) {
                        ret.append(0);
                    } else {
                        ret.append(results.length);
                        for (LDAPAuthenticator.LDAPSearchResult result : results) {
                            ret.append(result.CN);
                            ret.append(result.DN);
                        }
                    }
                } finally {
                    authenticator.closeConnectionToServer(dir);
                }
            } else if (type == 72600) {
                //2FA Code Check Request
                long code = msg.getNextLong();
                LazyEncryptedPassword totpKey = techListener.getTechUser().getTOTPKey();
                String key;

                if (msg.hasNext()) {
                    //Provided key to test
                    key = msg.getNextString();
                } else if (totpKey == null || totpKey.isNull()) {
                    //Not available use empty
                    key = null;
                } else {
                    //Use available key
                    key = techListener.techUser.getTOTPKey().getDecryptedPassword();
                }

                boolean codeOK = false;
                if (key != null) {
                    TOTPConfig config = ServerConfig.get().getTOTPConfig();
                    TOTPAuthenticator authenticator = new TOTPAuthenticator(config);
                    codeOK = authenticator.checkCode(key, code, System.currentTimeMillis());
                }
                ret = new Message(1);
                ret.append(codeOK);
            } else if (type == 72500) {
                //Let's Encrypt URL request for agreement version
                ret = new Message(1);
                ret.append(latestLEAgreementURL);
            } else if (type == 193001) {
                //Cluster set request
                if (!techListener.techUser.equals(ServerConfig.get().serverAdmin)) {
                    ret = new Message(-1);
                } else {
                    String hostname = msg.getNextString();
                    int port = msg.getNextInt();
                    String adminPass = msg.getNextString();
                    byte[] keys = msg.getNextByteArray();

                    File configFolder = new File("configuration");
                    File[] files = configFolder.listFiles();
                    for (File file : files) {
                        String name = file.getName();
                        //Anything which doesn't start with sslconfig or not LICENSE
                        if (!name.startsWith("sslconfig") && !name.toLowerCase().contains("license")) {
                            FileUtil.deleteDir(file);
                        }
                    }

                    ServerConfig myconfig = ServerConfig.get();
                    myconfig.condenserForURL = "http://" + hostname + ":" + port;
                    myconfig.serverPassword = new LazyPassword(adminPass);

                    myconfig.saveToDefaultFile();

                    File keysFile = new File(configFolder, "serverkeys.dat");
                    FileUtil.writeFile(keysFile, keys);

                    ret = new Message(1);
                }
            } else if (type == 69052) {
                //Delete app profile request
                AppProfile profileToDelete = AppProfile.fromMessage(msg.getNextMessage());
                appProfiles.deleteProfile(profileToDelete);

                //Find group where name == id
                TechGroup group = ServerConfig.get().getGroupByName(profileToDelete.getID());
                if (group != null) {
                    //Remove this group
                    TechGroup all[] = ServerConfig.get().groups;
                    TechGroup tmp[] = new TechGroup[all.length - 1];
                    int T = 0;
                    for (TechGroup anAll : all) {
                        if (anAll != group) {
                            tmp[T++] = anAll;
                        }
                    }
                    ServerConfig.get().groups = tmp;
                    ServerConfig.get().saveToDefaultFile();
                }

                ret = new Message(1);// empty message
            } else if (type == 69001) {
                // groups this user is in, if they are an admin then all
                // groups are sent in transient form
                ret = new Message(1);

                TechGroup result[];
                if (techListener.techUser.equals(ServerConfig.get().serverAdmin)) {
                    result = ServerConfig.get().groups;
                } else {
                    result = techListener.techUser.groups;
                }

                for (TechGroup g : result) {
                    ret.append(TransientTechGroup.fromGroup(g).toMessage());
                }
            } else if (type == 66100) {
                //Technician group connection type change
                int conType = msg.getNextInt();
                int groupID = msg.getNextInt();
                System.out.println("[ProxyServer] Tech UI set connection type preferences");
                TechUser users[] = ServerConfig.get().getUsersInGroup(groupID);
                for (TechUser user : users) {
                    File techPrefs = TechPrefsFileUtil.getPrefsFile(user.getLogin(), "techui");
                    if (techPrefs.exists()) {
                        byte[] techui = readFile(techPrefs);
                        if (techui == null) {
                            continue;
                        }

                        TechProperties newProps = new TechProperties();
                        newProps.reinitFrom(techui);
                        if (conType == 1) {
                            newProps.setPropNoSave(TechProperties.PROP_UDP, "false");
                            newProps.setPropNoSave(TechProperties.PROP_DIRECT, "false");
                        } else if (conType == 2) {
                            newProps.setPropNoSave(TechProperties.PROP_UDP, "true");
                            newProps.setPropNoSave(TechProperties.PROP_DIRECT, "false");
                        } else {
                            newProps.setPropNoSave(TechProperties.PROP_UDP, "true");
                            newProps.setPropNoSave(TechProperties.PROP_DIRECT, "true");
                        }

                        byte[] result = newProps.saveAllPropertiesToBytes();

                        AtomicFileOutputStream fout = new AtomicFileOutputStream(techPrefs);
                        fout.write(result);
                        fout.close();

                        System.out.println("[ProxyServer] Processed technician preference change for " + user.getLogin());

                    }

                    techPrefs = TechPrefsFileUtil.getPrefsFile(user.getLogin(), "session");

                    if (techPrefs.exists()) {
                        byte[] techui = readFile(techPrefs);
                        if (techui == null) {
                            continue;
                        }

                        SessionProperties newProps = new SessionProperties();
                        newProps.reinitFrom(techui);
                        if (conType == 1) {
                            // tcp
                            newProps.setPropNoSave(SessionProperties.PROP_PINNED_CONN, "2");
                        } else if (conType == 2) {
                            // udp
                            newProps.setPropNoSave(SessionProperties.PROP_PINNED_CONN, "1");
                        } else {
                            // direct udp
                            newProps.setPropNoSave(SessionProperties.PROP_PINNED_CONN, "0");
                        }

                        byte[] result = newProps.saveAllPropertiesToBytes();

                        AtomicFileOutputStream fout = new AtomicFileOutputStream(techPrefs);
                        fout.write(result);
                        fout.close();

                        System.out.println("[ProxyServer] Processed technician preference change for " + user.getLogin());

                    }
                }
                ret = new Message(1);
            } else if (type == 81000) {
                //Asked to mark a notification as read.
                Notification n = Notification.fromMessage(msg);
                notificationRegistry.markRead(techListener.techUser, n);
                ret = new Message(1);
            } else if (type == 82000) {
                //Asked for all technician notifications.
                Notification notifications[] = notificationRegistry.getAllNotificationsFor(techListener.techUser);
                ret = new Message(1);
                if (notifications == null) {
                    ret.append(0);
                } else {
                    ret.append(notifications.length);
                    for (Notification n : notifications) {
                        ret.append(n.toMessage());
                    }
                }
            } else if (type == 80000) {
                //Asked to clear all notifications for this technician
                notificationRegistry.clearAll(techListener.techUser);
                ret = new Message(1);
            } else if (type == 77000) {
                for (int i = 0; i < msg.length(); i++) {
                    Message tmp = msg.getNextMessage();
                    String machineID = tmp.getNextString();
                    Message WOL = tmp.getNextMessage();
                    if (CentralDebugging.MUPLOAD_WOL) {
                        System.out.println("Asked to WOL from " + machineID + " to " + WOL);
                    }
                    if (CentralDebugging.DDEBUG_PROXYSERVER_WOL) {
                        DDLog.log(machineID, "WOL " + machineID + " -> " + WOL);
                    }
                    if (WOL.getType() == 1589706769) {
                        monitoring.forwardMessage(machineID, WOL);
                    }
                }

                ret = new Message(1);
            } else if (type == 194000) {
                //Start remote service request
                String machineID = msg.getNextString();
                Message hosts = msg.getNextMessage();
                int port = msg.getNextInt();
                String salt = msg.getNextString();
                String secret = msg.getNextString();
                Message MS = new Message(1589727271);

                //append request
                MS.append(hosts);
                MS.append(port);
                MS.append(salt);
                MS.append(secret);

                //Send to daemon and await response
                Message response = monitoring.transactMessage(machineID, MS);

                ret = new Message(1);
                ret.append(response.getNextMessage());
                ret.append(response.getNextInt());
            } else if (type == 194002) {
                //Stop remote service request
                String machineID = msg.getNextString();
                int patchID = msg.getNextInt();

                Message MS = new Message(1589727272);
                MS.append(patchID);
                monitoring.transactMessage(machineID, MS);
                ret = new Message(1);
            } else if (type == 194001) {
                //Register request
                String machineID = msg.getNextString();
                int patchID = msg.getNextInt();
                String salt = msg.getNextString();
                String secret = msg.getNextString();

                Message MS = new Message(1589727270);

                //append request
                MS.append(patchID);
                MS.append(salt);
                MS.append(secret);
                monitoring.forwardMessage(machineID, MS);

                ret = new Message(1);
            } else if (type == 53000) {
                //Get invitation list
                ArrayList<Invitation> invitations = InvitationHandler.INSTANCE.getAllVisibleInvitations(techListener.techUser);
                ret = new Message(1);
                ret.append(invitations.size());
                for (Invitation invitation : invitations) {
                    ret.append(InvitationHandler.canTechnicianEditInvitation(invitation, techListener.techUser));
                    ret.append(invitation.toMessage());
                }
            } else if (type == 54000) {
                //Get get invitation template details
                String emailContent = Templates.invitationEmailContent;
                ret = new Message(1);
                ret.append(emailContent);
                ret.append(ServerConfig.get().getDetailsAsXML());
            } else if (type == 52000) {
                //Update existing
                Invitation requestedInvitation = Invitation.fromMessage((Message) msg.get(0));
                InvitationHandler.INSTANCE.updateInvitation(requestedInvitation);
                ret = new Message(1);
            } else if (type == 105000) {
                ret = new Message(1);
            } else if (type == 45000) {
                ret = new Message(1);
                ret.append(LicenseConfig.get().getMaxSDemoAttendees());
            } else if (type == 39000) {
                presentationsRegistered++;
                String demoName = (String) msg.get(0);//Name (SH only)
                String demoDesc = (String) msg.get(1);//Description (SH only)
                String demoPass = (String) msg.get(2);//Access password (if any)
                boolean isSecure = (Boolean) msg.get(3);//Use secure line
                boolean acceptDetails = (Boolean) msg.get(4); // Whether attendees can make their details known (and download file list)
                boolean isPrivate = (Boolean) msg.get(5); // Should be hidden from the display in the client software

                boolean createdOk = dhandler.addDummyDemoHandler(demoName, demoDesc, demoPass, isSecure, acceptDetails, isPrivate, techListener.techUser);

                ret = new Message(1);
                ret.append(createdOk);
            } else if (type == 43000) {
                //Demo specific proxied request
                //Demo Name
                String demoName = (String) msg.get(0);
                //Proxied message
                Message demoMessage = (Message) msg.get(1);

                demoMessage = dhandler.handleProxiedControllerMessage(demoName, demoMessage);

                ret = new Message(1);
                ret.append(demoMessage);
            } else if (type == 29000) {
                //Get activity, and mini message
                String activity = (String) msg.get(0);
                Message mmsg = (Message) msg.get(1);
                MiniSessionProxy proxy = minis.getMiniSession(activity);
                if (proxy == null) {
                    ret = new Message(-1);
                    ret.append("MINI_SESSION_TIMED_OUT");
                } else {
                    Message rmsg = proxy.doTransaction(mmsg);

                    ret = new Message(1);
                    ret.append(rmsg);
                }
            } else if (type == 1589706779) {
                //Run on group
                int maxSessions = msg.getNextInt();
                double maxRatePerMin = msg.getNextDouble();
                long responseID = msg.getNextLong();
                long sleep;
                if (maxRatePerMin == -1) {
                    sleep = 1000l;
                } else {
                    sleep = (long) Math.max(100, (60 * 1000) / maxRatePerMin);//In ms
                }

                Message toProxy = msg.getNextMessage();

                Message runRespond = new Message(1589706780);
                runRespond.append(toProxy);
                runRespond.append(responseID);
                runRespond.append(techListener.getTechListenerID());

                Message machines = msg.getNextMessage();
                RunPusher pusher = new RunPusher(machines, sleep, runRespond, maxSessions);
                pusher.start();

                ret = new Message(1);
            } else if (type == 1589706768) {
                //Monitoring message forwarding
                String machineID = msg.getNextString();
                Message proxyMessage = msg.getNextMessage();

                ret = monitoring.transactMessage(machineID, proxyMessage);
                if (ret != null) {
                    ret.setType(1);
                } else {
                    ret = new Message(-1);
                }
            } else if (type == 66500) {
                //Update group auto-update
                boolean autoUpdate = msg.getNextBoolean();

                for (int i = 1; i < msg.length(); i++) {
                    String machineID = msg.getNextString();
                    machineRegistry.getMachineByID(machineID).setAutoUpdating(autoUpdate);
                }

                ret = new Message(1);
            } else if (type == 28000) {
                //Start FS service
                long start = System.currentTimeMillis();
                //We start our own mini session, and keep it alive until
                //there is a timeout, or a customer exits.
                //We will transact with the session on the tech thread.
                String machineID = (String) msg.get(0);
                msg.getAsLong(1);
                System.out.println("[ProxyServer] Attempting service session to " + machineID);

                long id = SecurityUtil.nextSecureID();
                String activity = "ACTIVITY_SERVICE_SESSION" + id;
                MiniSessionWait mw = new MiniSessionWait();
                mw.tech = techListener;
                mw.machineID = machineID;
                System.out.println("[ProxyServer] Minisession registerwaiting [" + (System.currentTimeMillis() - start) + "ms]");
                minis.registerWaiting(activity, mw);
                System.out.println("[ProxyServer] Minisession requestMachineAutomatedActivity [" + (System.currentTimeMillis() - start) + "ms]");
                machineRegistry.requestMachineAutomatedActivity(machineID, activity);
                System.out.println("[ProxyServer] Minisession sending back activity [" + (System.currentTimeMillis() - start) + "ms]");
                ret = new Message(1);
                ret.append(activity);
            } else if (type == 23000) {
                //Machines to update
                for (int i = 0; i < msg.length(); i++) {
                    String sgname = (String) msg.get(i);
                    System.out.println("Attempting to update gateway service " + sgname);
                    machineRegistry.requestMachineAutomatedActivity(sgname, "ACTIVITY_UPDATE");
                }
                ret = new Message(1);
            } else if (type == 65000) {
                //Machines to repair
                for (int i = 0; i < msg.length(); i++) {
                    String sgname = (String) msg.get(i);
                    System.out.println("Attempting to repair gateway service on " + sgname);
                    machineRegistry.requestMachineAutomatedActivity(sgname, "ACTIVITY_CLEAR_VERSION" + Version.getSsuiteFullBuildVersion());
                }
                ret = new Message(1);
            } else if (type == 31052) {
                boolean enable = msg.getNextBoolean();
                Message item = msg.getNextMessage();
                String ids[] = new String[msg.getNextInt()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = msg.getNextString();
                }
                for (String id : ids) {
                    machineRegistry.setRunToolboxOnNextRegistration(id, enable, item);
                }
                ret = new Message(1);
            } else if (type == 31051) {
                boolean enable = msg.getNextBoolean();
                String add = msg.getNextString();
                String remove = msg.getNextString();
                String publicKeyAuthHash = msg.getNextString();
                String ids[] = new String[msg.getNextInt()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = msg.getNextString();
                }
                for (String id : ids) {
                    machineRegistry.setMigrateMachineOnNextRegistration(id, enable, add, remove, publicKeyAuthHash);
                }
                ret = new Message(1);
            } else if (type == 31050) {
                boolean stop = msg.getNextBoolean();

                String ids[] = msg.getNextStringArray();

                for (String id : ids) {
                    machineRegistry.setStopMachineOnNextRegistration(id, stop);
                }
                ret = new Message(1);
            } else if (type == 24000) {
                //Machines to uninstall
                for (int i = 0; i < msg.length(); i++) {
                    String sgname = (String) msg.get(i);
                    System.out.println("[ProxyServer] Attempting to stop and disable gateway service on " + sgname);
                    if (ServerConfig.get().stopButDontRemoveServices) {
                        machineRegistry.requestMachineAutomatedActivity(sgname, "ACTIVITY_STOP_ONLY");
                    } else {
                        machineRegistry.requestMachineAutomatedActivity(sgname, "ACTIVITY_STOP_DISABLE");
                    }
                }
                ret = new Message(1);
            } else if (type == 110007) {
                String machineID = msg.getNextString();
                boolean next = msg.getNextBoolean();
                boolean big = msg.getNextBoolean();

                monitoring.changeMonitoredScreen(machineID, next, big);

                ret = new Message(1);
            } else if (type == 110001) {
                //Switch monitoring on/off for machines
                boolean on = msg.getNextBoolean();
                while (msg.hasNext()) {
                    String machineID = msg.getNextString();
                    if (CentralDebugging.MUPLOAD_ALL) {
                        System.out.println("[Monitoring] Switching " + (on ? "on" : "off") + " monitoring for " + machineID);
                    }

                    MachineInfo info = machineDB.getInfoFor(machineID);
                    info.setIsMonitoring(on);
                    machineDB.notifyInfoChanged(info);

                    monitoring.switchMonitoring(on, machineID);
                    machineRegistry.switchMonitoring(on, machineID);

                    if (techListener.isSubscribedToExpensiveThumbs(machineID)) {
                        requestThumbInfoIfMonitoring("MSwitch", machineID);
                    }
                }

                ret = new Message(1);
            } else if (type == 110002) {
                String machineID = msg.getNextString();
                monitoring.uploadDetails(machineID);
                ret = new Message(1);
            } else if (type == 110004) {
                //Asked to check out of date thumbnails
                ret = new Message(1);
                while (msg.hasNext()) {
                    String machineID = msg.getNextString();
                    int hash = msg.getNextInt();
                    MachineInfo info = machineDB.getInfoFor(machineID);
                    if (info != null && info.getSmallScreenHash() != hash) {
                        //Send new screenshot!
                        Message sub = new Message();
                        sub.append(machineID);
                        sub.append(hash);
                        sub.append(info.getSmallScreenJpeg());
                        ret.append(sub);
                    } else {
                        ret.append(new Message());
                    }
                }
            } else if (type == 110006) {
                ret = new Message(1);
                String machineID = msg.getNextString();
                if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) {
                    DDLog.log(machineID, "Asked to request big screenshot from " + machineID);
                }
                monitoring.uploadBigScreen(machineID);
            } else if (type == 110005) {
                ret = new Message(1);
                String machineID = msg.getNextString();
                if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) {
                    DDLog.log(machineID, "Asked to send back big screenshot from " + machineID);
                }
                MachineInfo info = machineDB.getInfoFor(machineID);
                if (info != null) {
                    ret.append(info.getBigScreenJpeg());
                }
            } else if (type == 180000) {
                String heading = msg.getNextString();
                String content = msg.getNextString();
                int machineCount = msg.getNextInt();
                if (CentralDebugging.PX_VERBOSE_RA_POPUPS) {
                    System.out.println("[PopupNotify] Asked to send popup notification to " + machineCount + " machines");
                }
                for (int i = 0; i < machineCount; i++) {
                    String id = msg.getNextString();
                    monitoring.showMachineNotification(id, heading, content);
                }
                if (CentralDebugging.PX_VERBOSE_RA_POPUPS) {
                    System.out.println("[PopupNotify] All popup notifications sent");
                }
                ret = new Message(1);
            } else if (type == 8100) {
                //Asked to initiate connection
                String machineID = msg.getNextString();
                boolean retry = msg.getNextBoolean();
                boolean requestAccess = msg.getNextBoolean();
                long requestAccessTimeout = msg.getNextLong();
                String windowsRequestedSessionID = null;
                if (msg.hasNext()) {
                    windowsRequestedSessionID = msg.getNextString();
                }
                if (msg.hasNext()) {
                    int initialSessionMode = msg.getNextInt();
                    if (initialSessionMode == 2 || initialSessionMode == 7) {
                        diagSessionCount++;
                    } else if (initialSessionMode == 1 || initialSessionMode == 6) {
                        fileSessionCount++;
                    } else if (initialSessionMode == 4) {
                        terminalSessionCount++;
                    } else if (initialSessionMode == 5) {
                        tunnelSessionCount++;
                    } else if (initialSessionMode == 3) {
                        vncSessionCount++;
                    } else if (initialSessionMode == 0) {
                        screenSessionCount++;
                    }
                }

                //This will block until the machine connects or the appear
                //timeout passes. If there is no machine connected after the
                //timeout, an error is sent to the technician.
                String ID;
                synchronized (machineConnectionId_LOCK) {
                    ID = (System.currentTimeMillis() + "") + (machineConnectionId + "");
                    machineConnectionId++;
                }
                Machine mach = machineRegistry.getMachineByID(machineID);
                boolean machineExists = mach != null;

                if (!machineExists) {
                    mach = machineRegistry.getMachineByName(machineID);//Might be correct name, tech might not care about version
                    if (mach != null) {
                        machineID = mach.getMachineID();//Generate correct ID
                    }
                }

                if (mach != null && mach.getMachineInfo() != null) {
                    mach.getMachineInfo().setLastSessionTime_Transient(System.currentTimeMillis());
                }

                long APPEAR_TIMEOUT = System.currentTimeMillis() + 30000;
                if (!retry) {
                    APPEAR_TIMEOUT = System.currentTimeMillis() + 7000;//Quick time out
                }
                long tmp = ServerConfig.get().appearWaitMS;
                if (tmp > 0) {
                    APPEAR_TIMEOUT = System.currentTimeMillis() + tmp;
                }

                boolean machineAvailable = true;

                if (requestAccess) {
                    AccessHandler.INSTANCE.requestAccessForMachine(ID, techListener.getTechUser().getDefaultName(), requestAccessTimeout);
                } else {
                    //Specify the ID, we will start the connection for this ID
                    AccessHandler.INSTANCE.requestConnectionsForMachine(ID, techListener.getTechUser().getDefaultName(), requestAccessTimeout);
                }
                MachineRegistry.ConnectRequester connreq = machineRegistry.createMachineConnectionRequester(machineID, ID, windowsRequestedSessionID);
                while (!connreq.makeFirstConnectionRequest()) {
                    Thread.sleep(50);
                    if (System.currentTimeMillis() > APPEAR_TIMEOUT) {
                        machineAvailable = false;
                        break;
                    }
                }

                if (!machineAvailable) {
                    System.out.println("Unable to service request for machine pre-connection " + machineID);
                    ret = new Message(-1);

                    if (Switches.SH_moreUsefulProxyServerTransactionErrorResponses) {
                        ret.append("The requested machine was not found");
                    }
                } else {
                    System.out.println("Requested machine pre-connection of machine " + machineID);
                    ret = new Message(1);

                    ret.append(ID);
                }
            } else if (type == 8000) {
                //Asked to initiate connection
                raSessionCount++;
                String machineID = msg.getNextString();
                boolean retry = msg.getNextBoolean();
                String ID = msg.getNextString();
                msg.getNextLong();
                boolean requestAccess = msg.getNextBoolean();
                long requestAccessTimeout = msg.getNextLong();
                int initialMode = msg.getNextInt();
                String windowsRequestedSessionID = msg.getNextString();
                boolean isMobile = msg.getNextBoolean();
                String appTunnelHostname = msg.getNextString();
                int appTunnelPort = msg.getNextInt();
                msg.getNextBoolean();

                //When no ID is given, this will block until the machine connects
                //or the appear timeout passes. If there is no machine connected
                //after the timeout, an error is sent to the technician.
                boolean machineAvailable = true;
                MachineRegistry.ConnectRequester connreq = null;

                boolean machineExists = machineRegistry.getMachineByID(machineID) != null;
                if (!machineExists) {
                    Machine mach = machineRegistry.getMachineByName(machineID);
                    if (mach != null) {
                        machineID = mach.getMachineID();//Generate correct ID
                    }
                }

                if (ID.isEmpty()) {
                    synchronized (machineConnectionId_LOCK) {
                        ID = (System.currentTimeMillis() + "") + (machineConnectionId + "");
                        machineConnectionId++;
                    }

                    long APPEAR_TIMEOUT = System.currentTimeMillis() + 600000;
                    if (!retry) {
                        APPEAR_TIMEOUT = System.currentTimeMillis() + 7000;
                    }
                    long tmp = ServerConfig.get().appearWaitMS;
                    if (tmp > 0) {
                        APPEAR_TIMEOUT = System.currentTimeMillis() + tmp;
                    }

                    boolean first = true;
                    //Are we to request access from user
                    if (requestAccess) {
                        AccessHandler.INSTANCE.requestAccessForMachine(ID, techListener.getTechUser().getDefaultName(), requestAccessTimeout);
                    }
                    connreq = machineRegistry.createMachineConnectionRequester(machineID, ID, windowsRequestedSessionID);
                    while (!connreq.makeFirstConnectionRequest()) {
                        first = false;
                        Thread.sleep(50);
                        if (System.currentTimeMillis() > APPEAR_TIMEOUT) {
                            machineAvailable = false;
                            break;
                        }
                    }
                }

                Machine machine = machineRegistry.getMachineByID(machineID);

                Customer requestedCustomer = new Customer(Customer.TYPE_SG, ID);
                AccessSession session = new AccessSession(machine, ID);
                session.setSessionMode(initialMode);

                MachineInfo machineInfo = null;
                if (machine != null) {
                    machineInfo = machineDB.getInfoFor(machineID);

                    if (machineInfo.amTemporarilyUpdating_Transient()) {
                        //Temporarily updating, notify technician
                        try {
                            Message not = new Message(10024000);
                            not.append(machineID);
                            not.append(ID);
                            notifySpecific(not, techListener);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }

                if (appTunnelHostname != null && appTunnelHostname.length() > 0) {
                    session.setAppTunnelSessionInfo(appTunnelHostname, appTunnelPort);
                }

                session.setTechnicianDisplayName(techListener.techUser.getDefaultName());
                session.setTechnicianUsername(techListener.techUser.getLogin());
                session.setIsMobile(isMobile);
                session.setIsTerminal(initialMode == 4);

                boolean accessDenied = false;
                if (machineAvailable) {
                    long SESSION_SETUP_TIMEOUT = System.currentTimeMillis() + 600000;
                    long tmp = ServerConfig.get().connectWaitMS;
                    if (tmp > 0) {
                        SESSION_SETUP_TIMEOUT = System.currentTimeMillis() + tmp;
                    }
                    System.out.println("[ProxyServer] Detected connection requested. Waiting for customer to appear in registry...");
                    long techDownSince = 0;
                    boolean notifiedTechnicianOfWaitingForRemoteUser = false;
                    while (!customerRegistry.exists(requestedCustomer)) {
                        if (connreq != null) {
                            connreq.trySubsequentConnectionPoke();//Poke offline machine with protocol to get a connection going
                        }
                        Thread.sleep(50);//Wait for a few ms, re-run check
                        if (System.currentTimeMillis() > SESSION_SETUP_TIMEOUT) {
                            break;
                        }

                        if (AccessHandler.INSTANCE.isAccessDeniedForMachine(ID)) {
                            accessDenied = true;
                            break;
                        }

                        if (!notifiedTechnicianOfWaitingForRemoteUser && AccessHandler.INSTANCE.isWaitingForRemoteUser(ID)) {
                            //Access request has been passed to the remote user. Notify technician.
                            notifiedTechnicianOfWaitingForRemoteUser = true;
                            try {
                                Message not = new Message(10025000);
                                not.append(machineID);
                                not.append(ID);
                                notifySpecific(not, techListener);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }

                        // Don't wait here if the tech connection is dead, fail fast
                        if (techListener.isDead()) {
                            AccessHandler.INSTANCE.cancelRequest(ID);
                            break;
                        }

                        // Fail faster if the tech connection has been down for a while
                        if (!techListener.isDown()) {
                            techDownSince = 0;
                            continue;
                        }

                        if (techDownSince == 0) {
                            techDownSince = SafeClock.currentTimeMillis();
                        }

                        final long tDown = SafeClock.currentTimeMillis() - techDownSince;
                        if (tDown > 120000) { // TECH DOWN for 2 minutes
                            System.out.println("[ProxyServer] NOTE: Tech connection has been down for some time (2 mins), cancelling connection request for ID " + ID);
                            AccessHandler.INSTANCE.cancelRequest(ID);
                            break;
                        }
                    }

                    System.out.println("[ProxyServer] Customer registered.");
                }

                // Handle results.
                if (accessDenied) {
                    ret = new Message(-1);
                    ret.append("REQUEST_ACCESS_DENIED");
                } else if (machineAvailable && (retry || customerRegistry.exists(requestedCustomer))) {
                    if (!techListener.techUser.canLoggedInTechUserSeeMachine(machine, techListener.loggedInContext)) {
                        ret = new Message(-1);

                        if (Switches.SH_moreUsefulProxyServerTransactionErrorResponses) {
                            ret.append("Machine is not visible to this user");
                        }
                    } else {
                        boolean custexists;
                        boolean connectAllowed;
                        String note;

                        //Test and increment concurrency
                        synchronized (conc_LOCK) {
                            String tmp[] = new String[1];
                            connectAllowed = testIncrementSgConcurrency(techListener.techUser, techListener.loggedInContext, tmp);
                            note = tmp[0];
                            if (connectAllowed) {
                                incrementSgConcurrency(techListener.techUser, techListener.loggedInContext);
                            } else {
                                System.out.println("[ProxyServer] A connection was attempted but there are no available sessions at the moment.");
                                System.out.println("[ProxyServer] SH=" + sh_live_map.size() + " SG=" + sg_live_map.size() + " CONC=" + getTotalConcurrency());
                            }
                        }

                        synchronized (conc_LOCK) {

                            try {
                                custexists = customerRegistry.exists(requestedCustomer);
                            } catch (Throwable t) {
                                custexists = false;
                            }

                            if (custexists) {
                                CustomerConnect ccon = null;
                                NodeLink sock = null;
                                BCUtil sessionBCU = null;
                                try {
                                    ccon = customerRegistry.getConnectionAndRemove(requestedCustomer);
                                    sock = ccon.nodelink;
                                    sessionBCU = ccon.bcutil;
                                } catch (Throwable t) {
                                    sock = null;
                                }

                                if (!connectAllowed) {
                                    if (sock != null) {
                                        sock.stop("proxyserver closing session attempt, insufficient session count");
                                    }
                                    ret = new Message(-3);
                                    ret.append(note);
                                } else {
                                    if (!techListener.isAlive()) {
                                        decrementSgConcurrency(techListener.techUser, techListener.loggedInContext);
                                        //Connection was cancelled
                                        throw new Exception("Connection cancelled");
                                    }

                                    if (sock == null) {
                                        decrementSgConcurrency(techListener.techUser, techListener.loggedInContext);
                                        throw new Exception("Failed to connect");

                                    }

                                    InputStream cust_in, tech_in;
                                    OutputStream cust_out, tech_out;
                                    NodeLink tokill[];

                                    try {
                                        notifyCustomerListChanged();//Not strictly necessary, but good GUI practice.

                                        cust_in = sock.getInputStream();
                                        cust_out = sock.getOutputStream();
                                        tech_in = techListener.mxin.getInputStream((short) 2, "User Connect Plane");
                                        tech_out = techListener.mxout.getOutputStream((short) 2);
                                        tokill = new NodeLink[2];
                                        tokill[0] = sock;
                                        tokill[1] = techListener.sock;

                                        // carry on communicating with customer
                                        NodelinkPiper.pipeAsync(techListener.sock, cust_in, tech_out);

                                        sgnlregistry.addNodelink(machineID, sock);

                                        System.out.println("[ProxyServer] Adding OOB customer listener...");
                                        sock.addOutOfBandListener(sgOOBDataProcessor);
                                    } catch(Throwable t)
                                    {
                                        decrementSgConcurrency(techListener.techUser, techListener.loggedInContext);
                                        sgnlregistry.removeNodelink(machineID, sock);
                                        throw t;

                                    }

                                    TechUser techUser = techListener.getTechUser();

                                    SgConcurrencyPiper cpipe = new SgConcurrencyPiper(sock, tech_in, cust_out, tokill, session, techUser, techListener.loggedInContext);

                                    //When connection is lost to either the tech or the customer, so is the other connection.
                                    new ChainedFailureNotifier(sock, techListener.sock);
                                    new ChainedFailureNotifier(techListener.sock, sock);
                                    sock.terminateInTandem(techListener.sock);

                                    synchronized (live_LOCK) {
                                        sg_live_map.put(session.getSessionID(), cpipe);
                                        sg_live_list.add(cpipe);

                                        ServerStats.INSTANCE.addAccessSession(session, cpipe.lastReportedPerformanceStats);
                                    }

                                    notifySessionAdded(session);

                                    final TechJoinAccessSessionEvent event = TechJoinAccessSessionEvent.createEvent(techListener.getTechUser(), machine.getMachineName().toString());
                                    LoggingFramework.INSTANCE.logEvent(event);

                                    ServerStats.INSTANCE.technicianInRemoteSession();
                                    TechnicianLeaveRemote trlog = new TechnicianLeaveRemote(techListener.getTechUser(), machine.getMachineName().toString());
                                    cpipe.addSessionConcurrencyListener(trlog);

                                    ServerStats.INSTANCE.accessSessionsIncrease();

                                    TechGroupPermissions machinePermissions = techListener.getTechLoggedInGroup().getPermissions();
                                    ret = new Message(1);

                                    ret.append(session.toMessage());
                                    ret.append(sessionBCU.writeToBytes());
                                    ret.append(sock.getHumanReadableTransportSpecificRemoteIdentifier());
                                    ret.append(techListener.sock.getHumanReadableTransportSpecificRemoteIdentifier());
                                    ret.append(machinePermissions.toMessage());
                                    if (machineInfo != null) {
                                        machineInfo.setDoneUdpating_Transient();
                                    }
                                }
                            } else {
                                if (connectAllowed) {
                                    //Decrement concurrency
                                    decrementSgConcurrency(techListener.techUser, techListener.loggedInContext);
                                }
                                Debugger.warning("Failed to patch connection to machine " + machineID + ", machine did not respond");
                                ret = new Message(-1);

                                if (Switches.SH_moreUsefulProxyServerTransactionErrorResponses) {
                                    ret.append("The remote machine did not respond");
                                }
                            }
                        }
                    }
                } else {
                    ret = new Message(-1);

                    ret.append("NO_MACHINE_ERROR");
                }
            } else if (type == 2000) {
                //Asked to initiate connection
                rsSessionCount++;
                String connectToID = msg.getNextString();
                msg.getNextBoolean();
                msg.getNextString();
                msg.getNextLong();
                msg.getNextBoolean();
                msg.getNextLong();
                msg.getNextInt();
                msg.getNextString();
                boolean isMobile = msg.getNextBoolean();
                msg.getNextString();
                msg.getNextInt();

                boolean mustWait = false;
                if (msg.hasNext()) {
                    mustWait = msg.getNextBoolean();
                }

                System.out.println("[TechClient] Request to connect to customer " + connectToID);

                Customer customer = customerRegistry.getCustomerInfo(connectToID);

                if (mustWait) {
                    //Allow customer to appear in list
                    long timeout = SafeClock.currentTimeMillis() + 90000;
                    while (customer == null) {
                        Thread.sleep(500);
                        customer = customerRegistry.getCustomerInfo(connectToID);
                        if (SafeClock.currentTimeMillis() > timeout) {
                            break;
                        }
                    }
                }

                if (customer == null) {
                    //No customer
                    System.out.println("[TechClient] Connection to " + connectToID + " requested, but no customer found.");
                    throw new Exception("No customer found with id '" + connectToID + "'");
                } else {
                    long queuedfor = System.currentTimeMillis() - customerRegistry.getConnectedTime(customer);

                    boolean connectAllowed;
                    String note;
                    //Sync, to ensure that the size of hashmaps can be correctly
                    //assessed, to allow clients to connect in simultaneously and
                    //make each decision with full data.
                    NodeLink sock = null;
                    BCUtil sessionBCU = null;
                    CustomerLeaveLog clog = null;
                    synchronized (conc_LOCK) {
                        String tmp[] = new String[1];
                        connectAllowed = testIncrementShConcurrency(techListener.techUser, techListener.loggedInContext, tmp);
                        note = tmp[0];
                        if (connectAllowed) {
                            //Pull the connection out of the customer registry
                            CustomerConnect ccon = customerRegistry.getConnectionAndRemove(customer);
                            sock = ccon.nodelink;
                            sessionBCU = ccon.bcutil;

                            TechUser techUser = techListener.getTechUser();

                            if (customer.isSH()) {
                                //Only log new sessions for SH customers.
                                CustJoinSessionEvent custEvent = CustJoinSessionEvent.createEvent(customer, techUser);
                                LoggingFramework.INSTANCE.logEvent(custEvent);
                                TechJoinSupportSessionEvent techEvent = TechJoinSupportSessionEvent.createEvent(techUser, customer);
                                LoggingFramework.INSTANCE.logEvent(techEvent);
                                ServerStats.INSTANCE.customerInSession(queuedfor);
                                ServerStats.INSTANCE.technicianInSession();
                                ServerStats.INSTANCE.supportSessionsIncrease();
                            }

                            clog = new CustomerLeaveLog(customer, techUser);

                            //Increment concurrency
                            incrementShConcurrency(techListener.techUser, techListener.loggedInContext);
                        }
                    }
                    try {
                        sock.setFriendlyName("CustSession " + techListener.getTechUser().getDefaultName() + "-" + customer.getUsefulHumanReadableName());
                        techListener.sock.setFriendlyName("TechSession " + techListener.getTechUser().getDefaultName() + "-" + customer.getUsefulHumanReadableName());
                    } catch (Exception x) {
                        //No major problem
                        x.printStackTrace();
                    }

                    if (connectAllowed) {
                        InputStream cust_in, tech_in;
                        OutputStream cust_out, tech_out;
                        NodeLink tokill[];

                        try {
                            notifyCustomerListChanged();//Not strictly necessary, but good GUI practice.
                            cust_in = sock.getInputStream();
                            cust_out = sock.getOutputStream();
                            tech_in = techListener.mxin.getInputStream((short) 2, "User Connect Plane");
                            tech_out = techListener.mxout.getOutputStream((short) 2);
                            tokill = new NodeLink[2];
                            tokill[0] = sock;
                            tokill[1] = techListener.sock;

                            NodelinkPiper.pipeAsync(techListener.sock, cust_in, tech_out);

                            System.out.println("[ProxyServer] Adding OOB customer listener...");
                            sock.addOutOfBandListener(customerOOBDataProcessor);
                        } catch(Throwable t)
                        {
                            decrementShConcurrency(techListener.techUser, techListener.loggedInContext);
                            throw t;
                        }

                        SupportSession sessionType = new SupportSession(customer);
                        sessionType.setIsMobile(isMobile);

                        ShConcurrencyPiper cpipe = new ShConcurrencyPiper(sock, tech_in, cust_out, tokill, sessionType, techListener.getTechUser(), queuedfor, techListener.loggedInContext);
                        if (clog != null) {
                            cpipe.addSessionConcurrencyListener(clog);
                        }

                        //When connection is lost to either the tech or the customer, so is the other connection.
                        new ChainedFailureNotifier(sock, techListener.sock);
                        new ChainedFailureNotifier(techListener.sock, sock);
                        sock.terminateInTandem(techListener.sock);

                        synchronized (live_LOCK) {
                            sh_live_map.put(sessionType.getCustomer().getCustomerID(), cpipe);
                            sh_live_list.add(cpipe);

                            ServerStats.INSTANCE.addSupportSession(sessionType, cpipe.lastReportedPerformanceStats);
                        }

                        notifyCustomerLiveChanged();

                        ret = new Message(1);

                        ret.append(sessionType.toMessage());
                        ret.append(sessionBCU.writeToBytes());
                        ret.append(sock.getHumanReadableTransportSpecificRemoteIdentifier());
                        ret.append(techListener.sock.getHumanReadableTransportSpecificRemoteIdentifier());
                    } else {
                        ret = new Message(-3);
                        ret.append(note);
                    }
                }
            } else if (type == 13200) {
                //Subscribe to machine(s)
                while (msg.hasNext()) {
                    String machineID = msg.getNextString();
                    techListener.subscribeTo(machineID);
                }
                ret = new Message(1);
            } else if (type == 13201) {
                //Subscribe to machines with thumbnails, replacing previous thumbnail subscriptions
                techListener.clearExpensiveMachineSubscriptions();
                while (msg.hasNext()) {
                    String machineID = msg.getNextString();
                    techListener.subscribeToExpensive(machineID);
                }
                ret = new Message(1);
            } else if (type == 13800) {
                File license = new File("configuration/shlicense.txt");
                byte contents[] = FileUtil.readFile(license);
                String hexEncoded = HexData.byteArrayToHexString(contents);
                ret = new Message(1);
                ret.append(hexEncoded);
            } else if (type == 47000) {
                //FS Message with reply
                String id = msg.getNextString();
                Message inner = msg.getNextMessage();
                Message back;
                if (id.equals("SG_Server")) {
                    back = localFSHandler.handle(inner, null);
                } else {
                    back = monitoring.transactMessage(id, inner);
                }
                if (back == null) {
                    throw new Exception("No response received for FS message " + inner.getType() + " to " + id);
                }
                if (back.getType() != 1589723177) {
                    throw new Exception(back.getNextString());
                }
                ret = new Message(1);
            } else if (type == 48000) {
                //FS Message
                String id = msg.getNextString();
                Message inner = msg.getNextMessage();
                Message back;
                if (id.equals("SG_Server")) {
                    back = localFSHandler.handle(inner, null);
                } else {
                    back = monitoring.transactMessage(id, inner);
                }

                ret = new Message(1);
                ret.append(back);
            } else if (type == 13300) {
                //Unsubscribe to all machines
                techListener.clearMachineSubscription();
                ret = new Message(1);
            } else if (type == 13400) {
                //Move a machine
                String id = msg.getNextString();
                MachineName name = MachineName.fromMessage(msg);
                Machine machine = machineRegistry.getMachineByID(id);
                System.out.println("[ProxyServer] Technician " + techListener.techUser + " moved " + (machine != null ? machine.getMachineName() : null) + "/" + id + " to " + name);
                if (machine != null) {
                    MachineInfo machineInfo = machineDB.getInfoFor(id);
                    if (machineInfo != null) {
                        MachineName oldName = machineInfo.getMachineName();
                        if (!oldName.equals(name)) {
                            //Will change name if needed
                            machineInfo.setOverwriteName(name);
                            machineDB.notifyInfoChanged(machineInfo);
                            notifyMachineDataChanged(id);
                        }

                        new ServiceNameUpdateThread(machine, name);
                    }
                }
                ret = new Message(1);
            } else if (type == 14100) {
                //Find the first machine or customer matching a filter - leads to a customer/machine ID
                //or error on the client.
                String filter = msg.getNextString();
                boolean isMachine = msg.getNextBoolean();
                System.out.println("[ProxyServer] Received filter request for " + filter + " " + isMachine);
                if (isMachine) {
                    Machine machine = machineRegistry.getFirstMachineMatchingFilter(filter);
                    ret = new Message(1);
                    if (machine != null) {
                        System.out.println("[ProxyServer] Matching machine found " + machine.getMachineName());
                        ret.append(machine.getMachineID());
                    } else {
                        System.out.println("[ProxyServer] No machine was found for this filter");
                        ret.append("No Machine Found");
                    }
                } else {
                    String customerID = customerRegistry.getFirstCustomerMatchingFilter(filter);
                    ret = new Message(1);
                    if (customerID != null) {
                        ret.append(customerID);
                    } else {
                        System.out.println("[ProxyServer] No customer was found for this filter");
                        ret.append("No Customer Found");
                    }
                }
            } else if (type == 13900) {
                //Block a machine
                int count = msg.getNextInt();
                for (int i = 0; i < count; i++) {
                    String id = msg.getNextString();
                    Machine machine = machineRegistry.getMachineByID(id);
                    System.out.println("[ProxyServer] Processing block request for " + machine);
                    ServerConfig.get().addBlockedMachine(machine);
                }
                ServerConfig.get().saveToDefaultFile();
                ret = new Message(1);
            } else if (type == 13600) {
                System.out.println("[ProxyServer] Removing " + msg.length() + " machines");
                for (int i = 0; i < msg.length(); i++) {
                    String machineID = msg.getNextString();
                    forgetMachineByID(machineID);
                }
                ret = new Message(1);
            } else if (type == 13700) {
                //Machine note update event
                String id = msg.getNextString();
                String notes = msg.getNextString();
                MachineInfo info = machineDB.getInfoFor(id);
                if (info != null) {
                    info.setNotes(notes);
                    machineDB.notifyInfoChanged(info);
                }
                ret = new Message(1);
            } else if (type == 13701) {
                //Machine warnings update event
                String id = msg.getNextString();
                String notes = msg.getNextString();
                MachineInfo info = machineDB.getInfoFor(id);
                if (info != null) {
                    info.setWarnings(notes);
                    machineDB.notifyInfoChanged(info);
                }
                ret = new Message(1);
            } else if (type == 13500) {
                //Move group of machines in site panel client side
                int length = msg.getNextInt();
                String ids[] = new String[length];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = msg.getNextString();
                }
                length = msg.getNextInt();
                String group[] = new String[length];
                for (int i = 0; i < group.length; i++) {
                    group[i] = msg.getNextString();
                }
                System.out.println("[ProxyServer] Technician " + techListener.techUser + " moved " + ids.length + " machines to " + Arrays.toString(group));
                for (String id : ids) {
                    Machine machine = machineRegistry.getMachineByID(id);
                    if (machine != null) {
                        MachineName newName = new MachineName(machine.getMachineName().getName(), group);

                        MachineInfo info = machineDB.getInfoFor(id);
                        if (info != null) {
                            MachineName oldName = info.getMachineName();
                            if (!oldName.equals(newName)) {
                                //Will change name if needed
                                info.setOverwriteName(newName);
                                machineDB.notifyInfoChanged(info);
                                notifyMachineDataChanged(id);
                                new ServiceNameUpdateThread(machine, newName);
                            }
                        }
                    }
                }
                ret = new Message(1);
            } else {

                ret = new Message(-2);
            }
        } catch (Throwable t) {
            System.out.println("Transaction failed: " + type);
            t.printStackTrace();
            ret = new Message(-1);
            ret.append(t.getMessage());
        }
        return ret;
    }

    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }
	
	/**
	 * Alerts are reset before the machine's info is removed, because the triggered alert IDs come
	 * from that info. If no info exists, the machine is still removed from both the registry and
	 * the database.
	 */
	public void forgetMachineByID( final String machineID ) {
		final MachineInfo info = machineDB.getInfoFor( machineID );
		if ( info != null ) {
			final ArrayList< String > triggeredAlertIDs = info.getTriggeredAlertIDs();
			for ( final String alertID : triggeredAlertIDs ) {
				final ResourceContainer resourceContainer = alertRegistry.get( alertID );
				if ( resourceContainer instanceof LocatedAlert ) {
					final LocatedAlert la = ( LocatedAlert ) resourceContainer;
					// Only alerts that resolve to a LocatedAlert are reset. IDs that no longer
					// resolve to one are passed over.
					AlertStateManager.setAlertReset( la.getID(), machineID, this, "offline machine removed" );
				}
			}
		}
		machineRegistry.removeOfflineMachine( machineID );
		machineDB.removeInfoFor( machineID );
	}

	private void appendSharedToolBoxesTo( final TechUser owner, final TechUser user, final ArrayList< ToolBoxGroup > result ) {
		if ( CentralDebugging.PX_TOOLBOX ) {
			System.out.println( "[ProxyServer] Appending toolboxes shared by " + owner );
		}
		final ToolBox toolBox = toolBoxRegistry.getToolBoxFor( owner );
		if ( toolBox == null ) {
			if ( CentralDebugging.PX_TOOLBOX ) {
				System.out.println( "[ProxyServer] No toolbox found - skipping" );
			}
		} else {
			if ( CentralDebugging.PX_TOOLBOX ) {
				System.out.println( "[ProxyServer] Toolbox contains " + toolBox.getAllItems().size() + " items" );
			}
			final Iterator<ToolBoxGroup> groupIterator = toolBox.getGroupIterator();
			while ( groupIterator.hasNext() ) {
				final ToolBoxGroup group = groupIterator.next();
				// Every group is stamped with the owner's name and ID before the permission check,
				// including groups that are then left out of the result.
				group.setSharedToolboxOwnerID( owner.getDefaultName(), owner.getUserID() );
				if ( CentralDebugging.PX_TOOLBOX )
					System.out.println( "[ProxyServer] Found a toolbox group called '" + group + "'" );
				if ( user.canUseSharedToolbox( group ) ) {
					if ( CentralDebugging.PX_TOOLBOX ) {
						System.out.println( "[ProxyServer] User can use shared toolbox." );
					}
					result.add( group );
				} else {
					if ( CentralDebugging.PX_TOOLBOX ) {
						System.out.println( "[ProxyServer] User CANNOT use shared toolbox." );
					}
				}
			}
		}
	}
	
	/**
	 * Sends one message to each machine ID in turn, pausing between sends. The thread is listed in
	 * runRegistry under conc_LOCK only while it runs.
	 */
	class RunPusher extends Thread{
		final Message machines;
		final long sleep;
		final Message toRun;
		final int sessions;
		
		public int getSessionsUsed(){
			return sessions;
		}
		
		public RunPusher(Message machines, long sleep,Message r, int sessions) {
	    	super("RunPusher");
	    	this.machines=machines;
			this.sleep=sleep;
			this.toRun=r;
			this.sessions=sessions;
		}

		public void run(){
			synchronized( conc_LOCK){
				runRegistry.add( this );
			}
			try{
				if (CentralDebugging.MUPLOAD_RUN_RESPONSE_VERBOSE_PX ) 
					System.out.println("[MURunResponse] Asked to send request "+toRun.toPretty(PC.REFS));
				while (machines.hasNext()) {
					String machineID=machines.getNextString();
					if (CentralDebugging.MUPLOAD_RUN_RESPONSE_VERBOSE_PX ) 
						System.out.println("[MURunResponse] Sending request to "+machineID);
					try {
						monitoring.sendMessage(machineID, this.toRun);
					} catch (Exception x) {
						x.printStackTrace();
					}
					try {
						Thread.sleep(sleep);
					} catch (Exception e) {
					}
				}
			}finally{
				synchronized( conc_LOCK){
					// Done in finally so the thread leaves runRegistry even if the loop throws.
					runRegistry.remove( this );
				}
			}
		}
	}

	private Message getKeystoreDetails(){
		return new Message(1);
	}
	
	/**
	 * Writes the received bytes unchanged. mergeProperties later reads the same file as gzip, so
	 * the data must already be gzip-compressed for a later merge to load it. Takes the same lock
	 * order as mergeProperties, technician first and then the per-file lock.
	 */
	private void saveProperties( final TechUser tech,  final Message m ) {
		final String prefix = ( String ) m.get( 0 );
		byte[] data = ( byte[] ) m.get( 1 );
		try {
			synchronized ( tech ) {
				File prefs = TechPrefsFileUtil.getPrefsFile( tech.getLogin(), prefix );
				synchronized ( fileLocks.getOnDemandLock( prefs ) ) {
					AtomicFileOutputStream fout = new AtomicFileOutputStream( prefs );
					try {
						fout.write( data );
					} finally {
						FileUtil.robustClose( fout );
					}
				}
			}
		} catch ( Throwable t ) {
			System.out.println( "Failed to store technician properties: " + t );
		}
	}
	
	
	/**
	 * Incoming keys overwrite existing ones and keys missing from the incoming set are kept, so
	 * nothing is deleted. For example, a stored {a=1,b=2} merged with {b=3,c=4} becomes
	 * {a=1,b=3,c=4}. Reading, merging and writing all happen under the per-file lock, so
	 * concurrent merges do not lose each other's keys.
	 */
	private void mergeProperties( final TechUser tech,  final Message m ) {
		final String prefix = ( String ) m.get( 0 );
		byte[] data = ( byte[] ) m.get( 1 );
		try {
			synchronized ( tech ) {
				if ( CentralDebugging.PX_VERBOSE_PROPERTY_MERGING ) System.out.println( "[PropertyMerge] Merging props for " + tech.getLogin() + ", prefix=" + prefix );
				//--
				// Serialize merge
				//--
				File prefs = TechPrefsFileUtil.getPrefsFile( tech.getLogin(), prefix );
				synchronized ( fileLocks.getOnDemandLock( prefs ) ) {
					//--
					// Create a property object out of the command
					//--
					Properties tomerge = new Properties();
					// The incoming bytes must be gzip-compressed properties. Otherwise the
					// exception is caught below and the file is left untouched.
					BufferedInputStream bin = new BufferedInputStream( new GZIPInputStream( new ByteArrayInputStream( data ) ) );
					try {
						tomerge.load( bin );
					} finally {
						FileUtil.robustClose( bin );
					}
					//--
					// Load the existing properties
					//--
					Properties master = new Properties();
					// With no existing file the merge starts from an empty set.
					if ( prefs.exists() ) {
						bin = new BufferedInputStream( new GZIPInputStream( new FileInputStream( prefs ) ) );
						try {
							master.load( bin );
						} finally {
							FileUtil.robustClose( bin );
						}
					}
					//--
					// Merge properties
					//--
					Iterator it = tomerge.keySet().iterator();
					while ( it.hasNext() ) {
						String key = ( String ) it.next();
						String val = ( String ) tomerge.get( key );
						master.put( key, val );
						if ( CentralDebugging.PX_VERBOSE_PROPERTY_MERGING ) System.out.println( "[PropertyMerge] Setting property " + key + "=" + val );
					}
					//--
					// Save the master properties
					//--
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					GZIPOutputStream zout = new GZIPOutputStream( bout );
					master.store( zout, "QuaneVik Properties (" + Normaliser.normaliseShort( prefix ) + ")" );
					// Closing writes the gzip trailer, and it must happen before toByteArray or
					// the stored file is truncated.
					zout.close();
					data = bout.toByteArray();
					//--
					// Store properties
					//--
					AtomicFileOutputStream fout = new AtomicFileOutputStream( prefs );
					try {
						fout.write( data );
					} finally {
						FileUtil.robustClose( fout );
					}
				}
			}
		} catch ( Throwable t ) {
			System.out.println( "Failed to store technician properties: " + t );
			t.printStackTrace();
		}
	}

	class ServiceNameUpdateThread extends Thread {
		private final Machine machine;
		private final MachineName name;

		public ServiceNameUpdateThread( final Machine machine, final MachineName name ) {
			super( "ServiceNameUpdateThread" );
			this.machine = machine;
			this.name = name;
			// The thread starts itself only for machines later than 4.1. For older machines no
			// rename message is ever sent. The fields are assigned before start so run sees them.
			if ( machine.isLaterThan( 4, 1 ) ) {
				start();
			}
		}

		public void run() {
			System.out.println( "[ProxyServer] Notifying " + machine.getMachineID() + " of name change." );
			try {
				final Message message = new Message( 1589706770 );
				name.toMessage( message );
				monitoring.sendMessage( machine.getMachineID(), message );
			} catch ( Throwable t ) {
				System.out.println( "[ProxyServer] WARNING: unable to update machine name" );
				t.printStackTrace();
			}
		}
		
	}
	
	// parses the servers map and sets up a port mapping for
	// each server
	private void openPortMapping() {
		 // Each key must have the form host:port and is split at the first colon. For example,
		 // "all:5500" maps port 5500 to one LAN address of this host. A port that is not a number,
		 // or a failed LAN lookup, skips that key.
		 Set<String> keys = servers.keySet();
		 
		 for (String serverPort:keys) {
			 if (serverPort != null) {
				 String server = serverPort.substring(0,serverPort.indexOf(':'));
				 String port = serverPort.substring(serverPort.indexOf(':')+1);
				 int intPort = 0;
				 try{intPort = Integer.parseInt(port);}
				 catch (NumberFormatException ex) {continue;}

				 if(server.equalsIgnoreCase("all"))
					try{server = IpQuery.getOneLanIP().getHostAddress();}
					catch (Exception e) {continue;}
				
				 SimpleUPnP.openPortToHost("QuaneVikServer", intPort, server);
				}
			}	
	}
	
	class TechnicianLogoutLog implements NodeLinkStatusListener{
		final long since;
		private final MergedTechGroup loggedInContext;
		public boolean joined=false;
		private final TechUser techUser;

		public TechnicianLogoutLog(TechUser techUser, MergedTechGroup loggedInContext, String remoteAddress) {
			this.techUser=techUser;
			this.loggedInContext = loggedInContext;
			this.remoteAddress = remoteAddress;
			since=System.currentTimeMillis();
		}

		
		private final String remoteAddress;
		public void linkOK(NodeLink nl) {}

		public void linkDown(NodeLink nl, Throwable x) {}

		/**
		 * Only linkDead counts as a logout. The logged duration is measured from when this
		 * listener was created.
		 */
		public void linkDead(NodeLink nl, String reason) {
			long elapsed=System.currentTimeMillis()-this.since;
			String formatted=new ElapsedTimeFormatter().getCompleteFormattedTime( elapsed );
				
			TechLogoutEvent techLogoutEvent = TechLogoutEvent.createEvent(this.techUser, formatted, this.remoteAddress);
			LoggingFramework.INSTANCE.logEvent(techLogoutEvent);
			
			ServerStats.INSTANCE.technicianLogout(techUser, loggedInContext);
		}

	};

	class CustomerLeaveLog implements SessionConcurrencyListener{
		private final long since;
		public boolean joined=false;
		private final Customer customer;
		private final TechUser techUser;
		
		public CustomerLeaveLog( Customer customer, TechUser techUser) {
			this.techUser=techUser;
			this.customer=customer;
			since=System.currentTimeMillis();
		}
		
		public void sessionEnded() {
			// Only sessions for which isSH() is true are logged and counted.
			if(customer.isSH()){
				long sessionDuration=System.currentTimeMillis()-this.since;
				String sessionDurationFormatted=new ElapsedTimeFormatter().getCompleteFormattedTime( sessionDuration );
					
				// Each event is logged in its own try, so a failure in the first still lets the
				// second be logged. The stats below are updated even if logging fails.
				try{
					CustLeaveSessionEvent custLeaveSessionEvent = CustLeaveSessionEvent.createEvent(this.customer, this.techUser, sessionDuration, sessionDurationFormatted);
					LoggingFramework.INSTANCE.logEvent(custLeaveSessionEvent);					
				}catch (Throwable t){
					t.printStackTrace();
				}
					
				try{	
				TechLeaveSupportSessionEvent techLeaveSupportSessionEvent = TechLeaveSupportSessionEvent.createEvent(this.customer, this.techUser, sessionDuration, sessionDurationFormatted);
				LoggingFramework.INSTANCE.logEvent(techLeaveSupportSessionEvent);
				}catch (Throwable t){
					t.printStackTrace();
				}
			
				ServerStats.INSTANCE.customerLeftSession(sessionDuration);
				ServerStats.INSTANCE.technicianLeftSession();
			}
		}
	};
	
	/**
	 * Guards sessionConcurrency, conc_groups and runRegistry. It is handed out through
	 * INTERNAL_getConcLock so other code can hold it too.
	 */
	private final Object conc_LOCK=new Object();
	private int sessionConcurrency = 0;

	private int getRegisteredMachines() {
		synchronized ( conc_LOCK ) {
			return machineRegistry.getMachineMapSize();
		}
	}

	private int getAlertedMachines() {
		synchronized ( conc_LOCK ) {
			return alertRegistry.getAlertedMachineCount();
		}
	}

	public int getBasicConcurrency(){
		synchronized ( conc_LOCK ) {
			return this.sessionConcurrency;
		}
	}

	/**
	 * Returns the same count as getBasicConcurrency.
	 */
	private int getTotalConcurrency(){
		synchronized ( conc_LOCK ) {
			return this.sessionConcurrency;
		}
	}
	
	public Object INTERNAL_getConcLock(){
		return conc_LOCK;
	}
	
	private void notifyLicenseState() {
		assessLicense();
		final Message m = new Message( 10017000 );
		m.append( LICENSE_MODE );
		m.append( this.getTrialMarkersMessage() );
		try {
			m.append( LicenseConfig.get().getLicense().toBytes() );
		} catch ( final Exception x ) {
			// An empty array is sent in place of the license so the message keeps the same number
			// of fields.
			m.append( new byte[ 0 ] );
		}
		notifyGeneric( m, null );
	}

	private void notifyAlertTargets( final HashMap<String, Integer> hm ) {
		final Message m = new Message( 10021000 );
		// One ID and count pair per entry, in HashMap order. An empty map sends only the header.
		for ( Iterator it = hm.keySet().iterator(); it.hasNext(); ) {
			String ID = ( String ) it.next();
			m.append( ID );
			m.append( hm.get( ID ).intValue() );
		}
		notifyGeneric( m, null );
	}

	private void notifyClock() {
		final Message m = new Message( 10023000 );
		m.append( SafeClock.currentTimeMillis() );
		notifyGeneric( m, null );
	}
	
	public void notifyPeersChanged(){
		final Message m = new Message( 10027000 );
		notifyGeneric( m, null );
	}

	/**
	 * Sends the current session, alert and machine counts together with the license limits to all listeners.
	 */
	private void notifyConcurrency(){
		// Fields are appended in a fixed positional order, so reordering them changes the message
		// layout.
		boolean isJoinedSessionCounts=false;
		boolean isEvaluation=false;
		int allSessions=0, 
		maxSHSessions=0,
		maxSGSessions=0;
	
		isJoinedSessionCounts = true;
		allSessions = this.getTotalConcurrency();
		maxSHSessions = this.getMaxSessions();

		// Track the highest values seen so far
		if(allSessions>maxSessionsUsed) {
			maxSessionsUsed=allSessions;
		}
		if(maxSHSessions>maxSessionsLic) {
			maxSessionsLic=maxSHSessions;
		}
		
		// Both branches apply the same test: evaluation means no valid license and no recorded
		// license error.
		if(maxSHSessions>9999){		

			if (!LicenseConfig.get().isShLicenseValid() && this.licenseErrorMessage == null) {
				isEvaluation=true;
			}
			
		}else{

			if (!LicenseConfig.get().isShLicenseValid() && this.licenseErrorMessage == null) {
				isEvaluation=true;
			}
		}
		

		final License license = LicenseConfig.get().getLicense();
		
		final Message m = new Message( 10004000 );
		m.append( isJoinedSessionCounts );
		m.append( isEvaluation );
		if (license != null)
			m.append( license.getLicensePlanVersion() > 1 );
		else
			m.append( true );
		m.append( allSessions );
		m.append( maxSHSessions );
		// Always 0 in this code.
		m.append( maxSGSessions );
		m.append( this.getAlertedMachines() );
		
		if (license != null && license.allowsAlerts()) {
			// Sends 0 unless the license allows alerts. The machine limit below is also 0 without
			// a license.
			m.append( license.getAlertLimit() );
		} else {
			m.append( 0 );
		}
		
		m.append( this.getRegisteredMachines() );
		
		if (license != null)
			m.append( license.getMachineLimit() );
		else
			m.append( 0 );
		
		notifyGeneric( m, null);
	}
	
	/**
	 * Per group/technician session monitoring 
	 */
	private final HashMap<Integer, GroupConcurrency>	conc_groups				= new HashMap<Integer, GroupConcurrency>();

	class UserConcurrency {
		int sh_conc = 0;
		int sg_conc = 0;
	}
	
	class GroupConcurrency {
		int sh_conc = 0;
		int sg_conc = 0;
		/**
		 * Keyed by login. Entries are created on first read or update and never removed.
		 */
		final HashMap<String,UserConcurrency> conc_techs = new HashMap<String,UserConcurrency>();

		UserConcurrency getUserConcurrency( TechUser u ) {
			String key = u.getLogin();
			UserConcurrency conc = conc_techs.get( key );
			if ( conc == null ) {
				conc = new UserConcurrency();
				conc_techs.put( key, conc );
			}
			return conc;
		}

		void incrementShConcurrency( TechUser u ) {
			sh_conc++;
			getUserConcurrency( u ).sh_conc++;
		}

		void decrementShConcurrency( TechUser u ) {
			sh_conc--;
			getUserConcurrency( u ).sh_conc--;
		}


		void incrementSgConcurrency( TechUser u ) {
			sg_conc++;
			getUserConcurrency( u ).sg_conc++;
		}

		void decrementSgConcurrency( TechUser u ) {
			sg_conc--;
			getUserConcurrency( u ).sg_conc--;
		}

		public int getGroupShConcurrency() {
			return sh_conc;
		}
		
		public int getGroupSgConcurrency() {
			return sg_conc;
		}

		public int getUserShConcurrency( TechUser u ) {
			return getUserConcurrency( u ).sh_conc;
		}

		public int getUserSgConcurrency( TechUser u ) {
			return getUserConcurrency( u ).sg_conc;
		}
	}
	
	/**
	 * Not synchronized itself, so callers must hold conc_LOCK.
	 */
	private GroupConcurrency getGroupConcurrency( TechGroup group ) {
		GroupConcurrency g = conc_groups.get( group.getGroupID() );
		if ( g == null ) {
			g = new GroupConcurrency();
			conc_groups.put( group.getGroupID(), g );
		}
		return g;
	}
	
	
	/**
	 * Must be paired with decrementShConcurrency using the same loggedInContext so the group and
	 * user counts return to their earlier values. Counts are not clamped, so an unmatched
	 * decrement goes negative.
	 */
	private void incrementShConcurrency( TechUser u, MergedTechGroup loggedInContext) {
		synchronized ( conc_LOCK ) {
			sessionConcurrency++;
			if ( loggedInContext != null )  {
				try {
					for (TechGroup group : loggedInContext) {
						
						getGroupConcurrency( group ).incrementShConcurrency( u);
					}
				} catch (Exception x ) {
					x.printStackTrace();
				}
			}
		}
		// Listeners are notified after conc_LOCK is released.
		notifyConcurrency();
	}

	private void decrementShConcurrency( TechUser u, MergedTechGroup loggedInContext) {
		synchronized ( conc_LOCK ) {
			sessionConcurrency--;
			if (loggedInContext != null ) {
				try {
					for (TechGroup group : loggedInContext) {	
						
						getGroupConcurrency( group ).decrementShConcurrency( u );
					}
				} catch (Exception x ) {
					x.printStackTrace();
				}
			}
		}
		notifyConcurrency();
	}


    /**
     * Guards removals from sh_live_map and sh_live_list, which are keyed and filled per customer
     * ID.
     */
    private final Object live_LOCK = new Object();

    interface ConcurrencyPiper {
        void killConnections();
        boolean claimOneSession();
        void releaseOneSession();
        boolean setClaimedSessionCount(int i);
        boolean associateFwdID(String targetNode, ForwardCheck fcheck);
        boolean linkFwdID(String targetNode, ForwardCheck fcheck);
        boolean linkUdpFwdID(String targetNode, int fwdID);
    }

    /**
     * The total is raised even if a group count throws, because the exception is printed and
     * swallowed.
     */
    private void incrementSgConcurrency(TechUser loggedInUser, MergedTechGroup loggedInContext) {

        synchronized (conc_LOCK) {
            sessionConcurrency++;

            try {
                if((loggedInContext != null)) {
                    for (TechGroup group : loggedInContext) {
                        getGroupConcurrency(group).incrementSgConcurrency(loggedInUser);
                    }
                }
            }
            catch(Exception x) {
                x.printStackTrace();
            }

        }

        // Listeners are notified after conc_LOCK is released, so they never run while it is held.
        notifyConcurrency();
    }

    private void decrementSgConcurrency(TechUser loggedInUser, MergedTechGroup loggedInContext) {

        synchronized (conc_LOCK) {

            sessionConcurrency--;

            try {
                if((loggedInContext != null)) {
                    for (TechGroup group : loggedInContext) {
                        getGroupConcurrency(group).decrementSgConcurrency(loggedInUser);
                    }
                }
            }
            catch(Exception x) {
                x.printStackTrace();
            }


        }

        notifyConcurrency();
    }

    /**
     * The checks run in order and later ones overwrite earlier ones, so a valid license gives 3
     * even if an earlier check set 1 or 2.
     */
    private void assessLicense() {

        System.out.println("[Licensing] Assessing license...");

        LICENSE_MODE = 0;

        if(LicenseConfig.get().isExpiredTrial()) {
            LICENSE_MODE = 1;
        }

        if(LicenseConfig.get().isOutOfDate()) {
            LICENSE_MODE = 2;
        }

        // A past expiry date clears the valid flag in the config before it is read, so an expired
        // license cannot reach mode 3.
        if(System.currentTimeMillis() > LicenseConfig.get().getShExpiryDate()) {
            LicenseConfig.get().setShLicenseValid(false);
        }

        if(LicenseConfig.get().isShLicenseValid()) {
            LICENSE_MODE = 3;
        }

        if(LICENSE_MODE == 0) {
            System.out.println("[Licensing] *** No valid license found, this is a new installation");
        }
        else if(LICENSE_MODE == 2) {
            System.out.println("[Licensing] *** License present but too old for this version");
        }
        else if(LICENSE_MODE == 1) {
            System.out.println("[Licensing] *** License present but beyond specified expiry limit");
        }
        else if(LICENSE_MODE == 3) {
            System.out.println("[Licensing] *** License present and valid");
        }
    }

    /**
     * Checks whether one more session may start, without changing any count. The total is tested
     * as current + 1 > max: with max 10, a current total of 10 is refused and 9 is allowed. A
     * group or user limit below zero means no limit. Otherwise the current count is compared with
     * >=, so with a limit of 3 and 3 active, the session is refused.
     */
    private boolean testIncrementShConcurrency(TechUser techUser, MergedTechGroup loggedInContext, String[] failNote) {

        boolean connectAllowed = true;
        String note = "";

        synchronized (conc_LOCK) {
            int conc = getTotalConcurrency();
            conc+=1;

            if(System.currentTimeMillis() > LicenseConfig.get().getShExpiryDate()) {

                LicenseConfig.get().setShLicenseValid(false);


                StringBuilder sb = new StringBuilder();

                sb.append("\n\n");
                sb.append("###########################################\n");
                sb.append("  THIS QUANEVIK LICENSE HAS EXPIRED\n");
                sb.append("  \n");
                sb.append("###########################################\n");
                sb.append("\n\n");

                Debugger.warning(sb.toString());
            }

            if(!LicenseConfig.get().isShLicenseValid()) {

                StringBuilder sb = new StringBuilder();

                sb.append("###########################################\n");
                sb.append("  NO VALID LICENSE INSTALLED\n");
                sb.append("  \n");
                sb.append("###########################################\n");

               Debugger.warning(sb.toString());


                connectAllowed = false;
                note = "No valid license installed";
            }
            else {

                if(conc > getMaxSessions()) {

                    StringBuilder sb = new StringBuilder();

                    sb.append("\n\n");
                    sb.append("###########################################\n");
                    sb.append("  WARNING! YOU HAVE EXCEEDED YOUR LICENSE  \n");
                    sb.append("  - YOUR LICENSE: " + getMaxSessions() + " SESSIONS  \n");
                    sb.append("  - CONNECTED SESSIONS: " + conc + " SESSIONS  \n");
                    sb.append("  PLEASE UPGRADE YOUR LICENSE\n");

                    sb.append("###########################################\n");
                    sb.append("\n\n");

                   Debugger.warning(sb.toString());


                    note = "Your license allows only " + getMaxSessions() + " connected sessions, " +
                            "please upgrade your license";


                    connectAllowed = false;
                }

            }


            // Group limits are checked only after the licence check passes. Every group in the
            // merged context is checked and any failure refuses the session. The loop does not
            // stop early, so the note comes from the last failing check.
            if(connectAllowed && (loggedInContext != null)) {

                for(TechGroup group: loggedInContext) {

                    GroupConcurrency gconc = getGroupConcurrency(group);
                    int group_max = gconc.getGroupShConcurrency();
                    int user_max = gconc.getUserShConcurrency(techUser);

                    if(loggedInContext.getMaxShGroupConcurrency() >= 0) {


                        if(group_max >= loggedInContext.getMaxShGroupConcurrency()) {

                            note = "Your group connection limit has prevented this connection";

                            connectAllowed = false;
                        }//end if
                    }

                    if(loggedInContext.getMaxShUserConcurrency() >= 0) {


                        if(user_max >= loggedInContext.getMaxShUserConcurrency()) {

                            note = "Your user connection limit has prevented this connection";

                            connectAllowed = false;
                        }//end if
                    }

                }

            }//end if
        }

        // failNote is optional. When given, element 0 is always written, and it is an empty string
        // when the connection is allowed.
        if(failNote != null) {
            failNote[0] = note;
        }

        return connectAllowed;

    }

    private boolean testIncrementSgConcurrency(TechUser techUser, MergedTechGroup loggedInContext, String[] failNote) {

        boolean connectAllowed = true;
        String note = "";

        synchronized (conc_LOCK) {
            int conc = getTotalConcurrency();
            conc+=1;

            if(System.currentTimeMillis() > LicenseConfig.get().getSgExpiryDate()) {

                LicenseConfig.get().setSgLicenseValid(false);


                StringBuilder sb = new StringBuilder();

                sb.append("\n\n");
                sb.append("###########################################\n");
                sb.append("  THIS SIMPLEGATEWAY LICENSE HAS EXPIRED\n");
                sb.append("  \n");
                sb.append("###########################################\n");
                sb.append("\n\n");

               Debugger.warning(sb.toString());
            }

            if(!LicenseConfig.get().isSgLicenseValid()) {

                StringBuilder sb = new StringBuilder();
                sb.append("\n\n");

                sb.append("###########################################\n");
                sb.append("  NO VALID LICENSE INSTALLED\n");
                sb.append("  \n");
                sb.append("###########################################\n");
                sb.append("\n\n");

               Debugger.warning(sb.toString());


                note = "No valid license installed";
                connectAllowed = false;
            }
            else {

                if(conc > getMaxSessions()) {

                    StringBuilder sb = new StringBuilder();

                    sb.append("\n\n");
                    sb.append("###########################################\n");
                    sb.append("  WARNING! YOU HAVE EXCEEDED YOUR LICENSE  \n");
                    sb.append("  - YOUR LICENSE: " + getMaxSessions() + " SESSIONS  \n");
                    sb.append("  - CONNECTED SESSIONS: " + conc + " SESSIONS  \n");
                    sb.append("  PLEASE UPGRADE YOUR LICENSE\n");

                    sb.append("###########################################\n");
                    sb.append("\n\n");

                   Debugger.warning(sb.toString());

                    note = "Your license allows only " + getMaxSessions() + " connected sessions, " +
                            "please upgrade your license";


                    connectAllowed = false;
                }

            }

            if(connectAllowed) {

                if (CentralDebugging.PRINT_GROUP_CONCURRENCY_LIMITING) {
                    System.out.println("[GroupConcurrencyLimit] Connection allowed, checking group limits (group=" + loggedInContext + ")");
                }

                for(TechGroup group: loggedInContext) {

                    GroupConcurrency gconc = getGroupConcurrency(group);
                    int group_max = gconc.getGroupSgConcurrency();
                    int user_max = gconc.getUserSgConcurrency(techUser);

                    if (CentralDebugging.PRINT_GROUP_CONCURRENCY_LIMITING) {
                        System.out.println("[GroupConcurrencyLimit] Group overall concurrency at present = " + group_max);
                        System.out.println("[GroupConcurrencyLimit] Group per-tech concurrency at present = " + user_max);
                    }

                    if(loggedInContext.getMaxSgGroupConcurrency() >= 0) {

                        if (CentralDebugging.PRINT_GROUP_CONCURRENCY_LIMITING) {
                            System.out.println("[GroupConcurrencyLimit] Group concurrency limit = " + loggedInContext.getMaxSgGroupConcurrency());
                        }

                        if(group_max >= loggedInContext.getMaxSgGroupConcurrency()) {

                            note = "Your group connection limit has prevented this connection";

                            connectAllowed = false;
                        }//end if
                    }

                    if(loggedInContext.getMaxSgUserConcurrency() >= 0) {

                        if (CentralDebugging.PRINT_GROUP_CONCURRENCY_LIMITING) {
                            System.out.println("[GroupConcurrencyLimit] Per-tech concurrency limit = " + loggedInContext.getMaxSgUserConcurrency());
                        }

                        if(user_max >= loggedInContext.getMaxSgUserConcurrency()) {

                            note = "Your user connection limit has prevented this connection";

                            connectAllowed = false;
                        }//end if
                    }

                }

            }//end if
        }

        if(failNote != null) {
            failNote[0] = note;
        }

        return connectAllowed;

    }

    /**
     * Returns false when no live piper exists for this customer ID.
     */
    public boolean sessionSetClaimedSessionCount(String id, int total) {

        ConcurrencyPiper pipe = sh_live_map.get(id);
        if(pipe != null) {

            if (CentralDebugging.PX_SHOW_DEMO_SESSIONS) {
                System.out.println("[DemoSessions] Got concurrency piper for " + id);
            }

            boolean result = pipe.setClaimedSessionCount(total);
            return result;
        }
        else {
            if (CentralDebugging.PX_SHOW_DEMO_SESSIONS) {
                System.out.println("[DemoSessions] No concurrency piper for " + id + " (unable to alter sessions)");
            }

            return false;
        }
    }

    public boolean sessionClaimOneSession(String id) {

        ConcurrencyPiper pipe = sh_live_map.get(id);
        if(pipe != null) {

            if (CentralDebugging.PX_SHOW_DEMO_SESSIONS) {
                System.out.println("[DemoSessions] Got concurrency piper for " + id);
            }

            boolean result = pipe.claimOneSession();
            return result;
        }
        else {
            if (CentralDebugging.PX_SHOW_DEMO_SESSIONS) {
                System.out.println("[DemoSessions] No concurrency piper for " + id + " (unable to claim session)");
            }
            return false;
        }

    }

    /**
     * Does nothing when no live piper exists for this customer ID.
     */
    public void sessionReleaseOneSession(String id) {

        ConcurrencyPiper pipe = sh_live_map.get(id);
        if(pipe != null) {


            pipe.releaseOneSession();

        }
    }

    /**
     * Thread that pipes one support session's stream and holds its concurrency slots. It keeps one
     * base session plus extraSessions claimed on top, and all of them are released when the stream
     * ends.
     */
    class ShConcurrencyPiper extends Thread implements ConcurrencyPiper {

        final InputStream in;
        final OutputStream out;
        final NodeLink[] tokill;
        final SupportSession session;
        final long t;
        final long queuedfor;
        final NodeLink outSock;
        final TechUser techUser;
        final MergedTechGroup loggedInContext;

        SessionPerformance lastReportedPerformanceStats;

        ElapsedTimeFormatter etf = new ElapsedTimeFormatter();

        ForwardCheck assocFwd;
        final ArrayList<ForwardCheck> linkedFwds = new ArrayList<ForwardCheck>();
        final ArrayList<Integer> linkedUdpFwds = new ArrayList<Integer>();

        final ArrayList<SessionConcurrencyListener> sessionConcs
                = new ArrayList<SessionConcurrencyListener>();
        public void addSessionConcurrencyListener(SessionConcurrencyListener listener) {
            sessionConcs.add(listener);
        }
        void notifySessionConcurrencyListeners() {
            for(SessionConcurrencyListener scl: sessionConcs) {
                scl.sessionEnded();
            }
        }

        /**
         * Accepted only when targetNode equals the UID of one of this session's links. A later
         * call replaces the earlier associated forward, and run waits for that forward before
         * releasing counts.
         */
        @Override
        public boolean associateFwdID(String targetNode, ForwardCheck fcheck) {
            for(NodeLink aTokill: tokill) {
                if(aTokill.getTargetNode().getUID().equals(targetNode)) {
                    System.out.println("[ProxyServer] Associating (conc) forward " +
                            "fwd:"+fcheck+" with SH session");
                    assocFwd = fcheck;
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean linkFwdID(String targetNode, ForwardCheck fcheck) {
            for(NodeLink aTokill: tokill) {
                if(aTokill.getTargetNode().getUID().equals(targetNode)) {
                    System.out.println("[ProxyServer] Linking (non-conc) forward " +
                            "fwd:"+fcheck+" with SH session");
                    linkedFwds.add(fcheck);
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean linkUdpFwdID(String targetNode, int fwdID) {
            for(NodeLink aTokill: tokill) {
                if(aTokill.getTargetNode().getUID().equals(targetNode)) {
                    System.out.println("[ProxyServer] Linking (non-conc) udp forward " +
                            "fwd:"+fwdID+" with SH session");
                    linkedUdpFwds.add(fwdID);
                    return true;
                }
            }
            return false;
        }

        //managing a locked pool of allocatable concurrencies
        int extraSessions = 0;
        /**
         * The licence and group test and the increment run under one hold of conc_LOCK, so no
         * other thread can pass the same test in between and overshoot the limit. Java monitors
         * are reentrant, so the nested locking inside testIncrementShConcurrency does not block.
         */
        @Override
        public boolean claimOneSession() {

            synchronized (conc_LOCK) {

                boolean connectAllowed = testIncrementShConcurrency(techUser, loggedInContext, null);

                if (connectAllowed) {

                    if (CentralDebugging.PX_SHOW_DEMO_SESSIONS) {
                        System.out.println("[DemoSessions] Test to increment SH concurrency OK (session allowed)");
                    }

                    extraSessions++;

                    incrementShConcurrency(techUser, loggedInContext);
                    return true;

                }
                else {
                    if (CentralDebugging.PX_SHOW_DEMO_SESSIONS) {
                        System.out.println("[DemoSessions] Test to increment SH concurrency failed (session not allowed)");
                    }
                    return false;
                }


            }

        }

        @Override
        public void releaseOneSession() {

            synchronized (conc_LOCK) {

                // Guard keeps extraSessions from going below zero. Releasing with nothing claimed
                // changes nothing.
                if(extraSessions > 0) {

                    extraSessions--;

                    decrementShConcurrency(techUser, loggedInContext);
                }

            }

        }

        /**
         * Lowers the claimed count by releasing, or raises it by claiming, until it equals N.
         * Claiming stops at the first refusal and returns false, keeping whatever was claimed so
         * far. For example, with 1 claimed, N = 4 and room for only 2 more, it ends with 3 claimed
         * and returns false.
         */
        @Override
        public boolean setClaimedSessionCount(int N) {

            synchronized (conc_LOCK) {

                while(extraSessions > N) {

                    releaseOneSession();
                }
                while(extraSessions < N) {
                    boolean result = claimOneSession();
                    if(!result) {
                        return false;
                    }
                }
                return true;

            }
        }

        public SupportSession getSessionType() {
            return session;
        }

        /**
         * Every field is assigned before start(), so the new thread sees them all. start() must
         * stay the last statement.
         */
        public ShConcurrencyPiper(NodeLink outSock, InputStream in, OutputStream out, NodeLink[] tokill, SupportSession session, TechUser techUser, long queuedfor, MergedTechGroup loggedInContext) {
            super("ShConcurrencyPiper");
            this.in = in;
            this.out = out;
            this.outSock = outSock;
            this.tokill = tokill;
            this.session = session;
            this.techUser = techUser;
            this.queuedfor = queuedfor;
            this.loggedInContext = loggedInContext;
            this.t = System.currentTimeMillis();



            start();
        }

        /**
         * Stops every link and removes this session from the live map, the live list and the
         * server stats. A failure to stop one link does not prevent stopping the others.
         * Concurrency counts are released only in run.
         */
        @Override
        public void killConnections() {

            try {
                for(NodeLink aTokill: tokill) {
                    try {
                        aTokill.stop("proxyserver closing remaining sh session connections");
                    } catch (Throwable e) {

                    }
                }
            } catch (Throwable e) {

            }

            //expose session in live list as either closed
            //or not live?
            synchronized (live_LOCK) {
                sh_live_map.remove(session.getCustomer().getCustomerID());
                sh_live_list.remove(this);
                ServerStats.INSTANCE.removeSupportSession(session);
            }

            killFwds();

            notifyCustomerLiveChanged();
        }

        /**
         * The two try blocks are separate so UDP rules are still deleted if terminating a TCP
         * forward throws. Within the first block, a throw skips the remaining linked forwards.
         */
        private void killFwds() {
            try {
                if(assocFwd != null) {
                    assocFwd.forciblyTerminate();
                }
                for(ForwardCheck fcheck: linkedFwds) {
                    fcheck.forciblyTerminate();
                }
            }
            catch(Exception x) {
                x.printStackTrace();
            }

            try {
                for(Integer linkedUdpFwd: linkedUdpFwds) {
                    System.out.println("[ProxyServer] Cancelling udp fwd "+linkedUdpFwd);
                    fwdRules.delete(linkedUdpFwd);
                }
            }
            catch(Exception x) {
                x.printStackTrace();
            }
        }

        /**
         * Copies the input to the output until end of stream. It then keeps this session's counts
         * held while the associated forward is still running. After that it releases the base
         * session and every extra claim, and tears down links, forwards and the live entry.
         * Finally it records history and tells the listeners. Each step has its own try so one
         * failure does not skip the rest.
         */
        @Override
        public void run() {

            try {
                int n = 0;
                byte[] buf = new byte[50000];
                // A read of 0 bytes writes nothing and loops again; only -1 ends the copy.
                while(n != -1) {
                    n = in.read(buf, 0, 50000);
                    if(n > 0) {
                        out.write(buf, 0, n);
                        out.flush();

                        // A failure to flush the node link is ignored so the copy loop keeps
                        // running.
                        try {
                            outSock.flushAllBuffers(5000);
                        }
                        catch(Exception x) {

                        }
                    }
                }
            } catch (Throwable e) {

            }


            // Polls every 500 ms until the associated forward finishes, so its concurrency slot
            // stays counted for as long as it is alive.
            try {
                if(assocFwd != null) {
                    while(!assocFwd.isFinished()) {
                        try {
                            Thread.sleep(500);
                        }
                        catch(Exception x) {

                        }
                    }
                }
            } catch (Throwable e) {

            }

            try {
                synchronized (conc_LOCK) {


                    // Releases the one base session this piper holds, then every extra session
                    // claimed through claimOneSession.
                    decrementShConcurrency(techUser, loggedInContext);

                    while(extraSessions > 0) {

                        extraSessions--;
                        decrementShConcurrency(techUser, loggedInContext);
                    }

                }
            } catch (Throwable e) {

            }

            if(tokill != null) {
                for (NodeLink aTokill : tokill) {
                    try {
                        aTokill.stop("proxyserver closing remaining sh session connections");
                    } catch (Throwable e) {

                    }
                }
            }


            killFwds();

            //expose session in live list as either closed
            //or not live?
            synchronized (live_LOCK) {

                try {
                    sh_live_map.remove(session.getCustomer().getCustomerID());
                    sh_live_list.remove(this);
                    ServerStats.INSTANCE.removeSupportSession(session);
                } catch (Throwable e) {

                }
            }

            try {
                notifyCustomerLiveChanged();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                // Demo sessions are left out of the history. Duration is now minus start time, for
                // example 90000 ms for a session that started 90 s ago.
                if(!session.getCustomer().isDemo()) {
                    session.setDuration(System.currentTimeMillis()-session.getStartTime());
                    historyRepository.registerSession(session, true);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

            try {
                notifySessionConcurrencyListeners();
            } catch (Throwable t) {
                t.printStackTrace();
            }


        }




    }//end class ShConcurrencyPiper

    /**
     * One thread per SG session. It copies bytes from in to out until end of stream or any error,
     * then releases concurrency, stops the links, ends forwards, removes itself from the live
     * structures, records history and notifies listeners, in that order.
     */
    class SgConcurrencyPiper extends Thread implements ConcurrencyPiper {
        final InputStream in;
        final OutputStream out;
        final NodeLink tokill[];
        final AccessSession session;
        final long t;
        final TechUser techUser;
        final MergedTechGroup loggedInContext;
        final NodeLink outSock;
        ElapsedTimeFormatter etf = new ElapsedTimeFormatter();

        ForwardCheck assocFwd;
        final ArrayList<ForwardCheck> linkedFwds = new ArrayList<ForwardCheck>();
        final ArrayList<Integer> linkedUdpFwds = new ArrayList<Integer>();

        final ArrayList<SessionConcurrencyListener> sessionConcs = new ArrayList<>();

        public void addSessionConcurrencyListener(SessionConcurrencyListener listener) {
            this.sessionConcs.add(listener);
        }

        void notifySessionConcurrencyListeners() {
            for (SessionConcurrencyListener scl : this.sessionConcs) {
                scl.sessionEnded();
            }
        }

        public SessionPerformance lastReportedPerformanceStats;

        /**
         * Only one forward can be associated. A later call replaces the earlier one. Returns
         * false, and changes nothing, when no link in tokill targets the given node.
         */
        public boolean associateFwdID(String targetNodeUid, ForwardCheck assocFwd) {
            for (NodeLink aTokill : tokill) {
                if (aTokill.getTargetNode().getUID().equals(targetNodeUid)) {
                    // Associate...
                    System.out.println("[ProxyServer] Associating forward " + assocFwd + " with SG session");
                    this.assocFwd = assocFwd;
                    printAssocs();
                    return true;
                }
            }
            return false;
        }

        /**
         * Unlike the associated forward, linked forwards accumulate and are only terminated at
         * session end. Run() does not wait for them.
         */
        public boolean linkFwdID(String targetNodeUid, ForwardCheck fcheck) {
            for (NodeLink aTokill : tokill) {
                if (aTokill.getTargetNode().getUID().equals(targetNodeUid)) {
                    // Link
                    this.linkedFwds.add(fcheck);
                    System.out.println("[ProxyServer] Linking (non-conc) forward " + fcheck + " with SG session");
                    printAssocs();
                    return true;
                }
            }
            return false;
        }

        public boolean linkUdpFwdID(String targetNodeUid, int fwdID) {
            for (NodeLink aTokill : tokill) {
                if (aTokill.getTargetNode().getUID().equals(targetNodeUid)) {
                    // Link
                    this.linkedUdpFwds.add(fwdID);
                    System.out.println("[ProxyServer] Linking (non-conc) udp forward " + fwdID + " with SG session");
                    printAssocs();
                    return true;
                }
            }
            return false;
        }

        private void printAssocs() {
            System.out.println("[ProxyServer] SG session to " + this.session.getMachine().getMachineName() + " " +
                    "associated with " + this.assocFwd +
                    ", linked to " + this.linkedFwds.size()
            );
        }

        int extraSessions = 0;

        /**
         * Testing and incrementing under the same lock keeps another thread from claiming the last
         * free slot between the check and the increment.
         */
        public boolean claimOneSession() {
            synchronized (conc_LOCK) {
                boolean connectAllowed = testIncrementSgConcurrency(this.techUser, this.loggedInContext, null);
                if (connectAllowed) {
                    this.extraSessions++;
                    incrementSgConcurrency(this.techUser, this.loggedInContext);
                    return true;
                }
                return false;
            }
        }

        /**
         * Gives back only sessions claimed through claimOneSession and does nothing at zero, so
         * the main session is never released here. That happens once in run().
         */
        public void releaseOneSession() {
            synchronized (conc_LOCK) {
                if (this.extraSessions > 0) {
                    this.extraSessions--;
                    decrementSgConcurrency(this.techUser, this.loggedInContext);
                }
            }
        }

        /**
         * Calls claimOneSession and releaseOneSession, which take conc_LOCK again; Java monitors
         * are reentrant, so this does not deadlock. On a failed claim it returns false and keeps
         * what it already claimed: going from 0 to N=3 with the third claim refused leaves
         * extraSessions at 2.
         */
        public boolean setClaimedSessionCount(int N) {
            synchronized (conc_LOCK) {
                while (this.extraSessions > N) {
                    this.releaseOneSession();
                }
                while (this.extraSessions < N) {
                    if (!this.claimOneSession()) {
                        return false;
                    }
                }
                return true;
            }
        }

        public AccessSession getSession() {
            return this.session;
        }

        /**
         * start() is the last statement, so every final field is assigned before run() can read
         * it. t holds the creation time.
         */
        public SgConcurrencyPiper(NodeLink outSock, InputStream in, OutputStream out, NodeLink[] tokill, AccessSession session, TechUser techUser, MergedTechGroup loggedInContext) {
            super("SgConcurrencyPiper");
            this.outSock = outSock;
            this.in = in;
            this.out = out;
            this.tokill = tokill;
            this.session = session;
            this.techUser = techUser;
            this.loggedInContext = loggedInContext;
            t = System.currentTimeMillis();
            start();
        }

        /**
         * Stops the links, removes this session from the live structures and ends its forwards,
         * but does not release concurrency counts. Only run() releases them, after its read loop
         * has ended.
         */
        public void killConnections() {
            // Aggressively forceably quit all conns
            try {
                for (NodeLink aTokill : tokill) {
                    try {
                        aTokill.stop("proxyserver closing remaining sg session connections");
                    } catch (Throwable t) {
                    }
                }
            } catch (Throwable t) {
            }
            synchronized (live_LOCK) {
                sg_live_map.remove(session.getSessionID());
                sg_live_list.remove(this);
                ServerStats.INSTANCE.removeAccessSession(session);
            }
            killFwds();
            notifySessionRemoved(session);
        }

        /**
         * TCP forwards and UDP forwards are in separate try blocks so a failure while ending one
         * kind still lets the other be cleaned up. This can run twice for a session, from
         * killConnections() and again at the end of run().
         */
        private void killFwds() {
            // Forcibly terminate the associated and linked forwards, and cancel the linked udp forwards
            try {
                if (assocFwd != null) {
                    assocFwd.forciblyTerminate();
                }
                for (ForwardCheck fcheck : linkedFwds) {
                    fcheck.forciblyTerminate();
                }
            } catch (Exception x) {
                x.printStackTrace();
            }
            try {
                for (Integer linkedUdpFwd : linkedUdpFwds) {
                    System.out.println("[ProxyServer] Cancelling udp fwd " + linkedUdpFwd);
                    // Cancels a UDP forward by deleting its rule id from fwdRules.
                    fwdRules.delete(linkedUdpFwd);
                }
            } catch (Exception x) {
                x.printStackTrace();
            }
        }

        public void run() {
            try {
                int n = 0;
                byte data[] = new byte[50000];
                while (n != -1) {
                    // The loop ends on -1 or on any Throwable, and either way the cleanup below
                    // runs.
                    n = in.read(data, 0, data.length);

                    if (n > 0) {
                        out.write(data, 0, n);

                        out.flush();

                        try {
                            // Waits up to 5 seconds for buffered link data to drain. A failure
                            // here is ignored so piping continues.
                            outSock.flushAllBuffers(5 * 1000);
                        } catch (Exception inner) {
                        }
                    }
                }
            } catch (Throwable t) {
            }

            // Wait for the associated forward to finish
            try {
                if (this.assocFwd != null) {
                    while (assocFwd.isFinished() == false) {
                        try {
                            Thread.sleep(500);
                        } catch (Exception x) {
                        }
                    }
                }
            } catch (Throwable t) {
            }

            // Release the main session and any extra claimed sessions
            try {
                // Releases the main session once, plus every extra session still claimed, so
                // counts come back to zero even if callers never released their extras.
                synchronized (conc_LOCK) {
                    decrementSgConcurrency(techUser, loggedInContext);
                    while (extraSessions > 0) {
                        extraSessions--;
                        decrementSgConcurrency(techUser, loggedInContext);
                    }
                }
            } catch (Throwable t) {
            }

            if (tokill != null) {
                for (NodeLink aTokill : tokill) {
                    try {
                        aTokill.stop("proxyserver closing remaining sg session connections");
                    } catch (Throwable t) {
                    }
                }
            }

            killFwds();

            synchronized (live_LOCK) {
                try {
                    sg_live_map.remove(session.getSessionID());
                    sg_live_list.remove(this);
                    ServerStats.INSTANCE.removeAccessSession(session);
                } catch (Throwable t) {
                }
            }

            try {
                notifySessionRemoved(session);
            } catch (Throwable t1) {
                t1.printStackTrace();
            }

            // History
            try {
                // Duration is measured from the session's own start time, not from t.
                session.setDuration(System.currentTimeMillis() - session.getStartTime());
                historyRepository.registerSession(session, true);
            } catch (Throwable t1) {
                t1.printStackTrace();
            }

            try {
                notifySessionConcurrencyListeners();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Listens on from only. The died flag makes the first linkDead stop both links exactly once.
     */
    class ChainedFailureNotifier implements NodeLinkStatusListener {
        final NodeLink from, to;
        boolean died = false;

        public ChainedFailureNotifier(NodeLink from, NodeLink to) {
            this.from = from;
            this.to = to;
            from.addLinkStatusListener(this);
        }

        public void linkDead(NodeLink nl, String reason) {
            if (died == false) {
                died = true;
                System.out.println("[ChainedFailure] Stopping " + from);
                System.out.println("[ChainedFailure] Stopping " + to);
                try {
                    from.stop("chained shutdown - " + reason);
                } catch (Throwable t) {
                }
                try {
                    to.stop("chained shutdown - " + reason);
                } catch (Throwable t) {
                }
            }
        }

        public void linkDown(NodeLink nl, Throwable reason) {
            // Concatenating with "" turns reason into text so it can be matched. Stack traces are
            // skipped for the "no Endpoint address" case.
            if (("" + reason).contains("no Endpoint address") == false) {
                reason.printStackTrace();
            }

            if (CentralDebugging.OOB_LINK_VERBOSE) {
                System.out.println("Sending OOB Link DOWN!");
            }
            // Sending takes about 3 seconds, so it runs on its own thread instead of blocking the
            // status callback.
            new FailureNotificationSender(to, true).start();
        }

        public void linkOK(NodeLink nl) {
            if (CentralDebugging.OOB_LINK_VERBOSE) {
                System.out.println("Sending OOB Link OK!");
            }
            new FailureNotificationSender(to, false).start();
        }

    }

    /**
     * Sends the same out-of-band marker 3 times, 1 second apart, ignoring every failure. No reply
     * is awaited, so the repeats are the only redundancy.
     */
    class FailureNotificationSender extends Thread {
        final NodeLink to;
        final boolean down;

        public FailureNotificationSender(NodeLink to, boolean down) {
            super("FailureNotificationSender");
            this.to = to;
            this.down = down;
        }

        public void run() {
            for (int i = 0; i < 3; i++) {
                try {
                    if (down) {
                        to.sendOutOfBandData_Unecrypted("LinkDown", new byte[0]);
                    } else {
                        to.sendOutOfBandData_Unecrypted("LinkOK", new byte[0]);
                    }
                } catch (Throwable e) {
                }
                try {
                    Thread.sleep(1000);
                } catch (Throwable t) {
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------
    // Other
    //----------------------------------------------------------------------------------------
    public String getConnectionIdOrDoResumableWait(ThreadCreateCallback callback, String machineID, long ms) {
        return this.machineRegistry.getConnectionIdOrdoResumableWait(callback, machineID, ms);
    }

    public void doNotifiableWait(String machineID, long ms) {
        this.machineRegistry.doNotifiableWait(machineID, ms);
    }

    public String getConnectionRequiredID(String machineID) {
        return this.machineRegistry.getMachineRequestIdOrNull(machineID);
    }

    public void appendAllLossyMessages(String machineID, Message appendTo) {
        this.machineRegistry.appendAllLossyMessages(machineID, appendTo);
    }

    public String justPolledWithID(String machineID, long millis, String inUse, String version, String build, String pkHashPortion, boolean isHTTP10, String remoteSocketIPAddress, boolean https) throws AccessManager.MachineBlockedException {
        return justPolledWithID(machineID, millis, inUse, version, build, pkHashPortion, isHTTP10, null, null, remoteSocketIPAddress, https);
    }

    private String justPolledWithID(String machineID, long millis, String inUse, String version, String build, String pkHashPortion, boolean isHTTP10, Object uid, UDPResponder respond, String remoteSocketIPAddress, boolean https) throws AccessManager.MachineBlockedException {
        if (CentralDebugging.DDEBUG_ON) {
            DDLog.alias(machineID, uid);
        }

        if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) {
            DDLog.log(uid, "SG Machine polled from " + remoteSocketIPAddress);
        }

        if (CentralDebugging.VERY_LARGE_SCALE_SG) {
            // Caps the timeout at 3600000 ms (one hour) in very large scale mode, and otherwise at
            // the configured default. Smaller requested values are kept as they are.
            if (millis > 3600000) {
                millis = 3600000;
            }
        } else {
            if (millis > ServerConfig.get().defaultMachineTimeoutMS) {
                millis = ServerConfig.get().defaultMachineTimeoutMS;
            }
        }

        // Mark the nodes of this machine's nodelinks as contactable
        LinkedList<NodeLink> idCapableLinks = sgnlregistry.getNodelinksForMachine(machineID);
        // Null when the machine has no registered nodelinks. In that case only the registry is
        // updated.
        if (idCapableLinks != null) {
            for (NodeLink link : idCapableLinks) {
                link.getMyNode().machineIsContactable();
            }
        }

        return this.machineRegistry.machinePolled(machineID, millis, inUse, version, build, pkHashPortion, isHTTP10, uid, respond, remoteSocketIPAddress, https);
    }

    void processGenStorePing(String machineID, long earliestGenStoreDataPoint, long lastGenStoreDataPoint) {
        if (Switches.SH_raGenStore) {
            long longID = SimpleGatewayID.getLong(machineID);
            long nextGenStoreIndex = 0;

            long nextDataFrom = this.collator.getNextRequiredIndex(longID);

            // Reset the next required point when it lies outside the machine's available range
            if (nextDataFrom < earliestGenStoreDataPoint) {
                System.out.println("[GenStore] Reset " + machineID + " next data point to " + earliestGenStoreDataPoint + " (our next data point was @" + nextDataFrom + " but machine has " + earliestGenStoreDataPoint + "-" + lastGenStoreDataPoint + ")");
                collator.initialiseNextReqFor(longID, earliestGenStoreDataPoint);
                nextDataFrom = earliestGenStoreDataPoint;
            }
            if (nextDataFrom > lastGenStoreDataPoint) {
                System.out.println("[GenStore] Reset " + machineID + " next data point to " + earliestGenStoreDataPoint + " (our next data point was @" + nextDataFrom + " but machine has " + earliestGenStoreDataPoint + "-" + lastGenStoreDataPoint + ")");
                collator.initialiseNextReqFor(longID, earliestGenStoreDataPoint);
                nextDataFrom = earliestGenStoreDataPoint;
            }

            if (CentralDebugging.PX_GENSTORE_UPLOAD) {
                System.out.println("[GenStore] Genstore ping from " + machineID + " last point is " + lastGenStoreDataPoint + " vs " + nextDataFrom);
            }
            // Equal values mean the machine has nothing beyond what is already collected, so no
            // ticket is requested.
            if (lastGenStoreDataPoint > nextDataFrom) {
                if (CentralDebugging.PX_GENSTORE_UPLOAD) {
                    System.out.println("[GenStore] Machine " + machineID + " has new genstore data to upload (up to " + lastGenStoreDataPoint + ")");
                }
                // Claim a ticket?
                if (this.collator.claimDataTransferTicket(longID)) {
                    if (CentralDebugging.PX_GENSTORE_UPLOAD) {
                        System.out.println("[GenStore] Machine " + machineID + " has been awarded an upload ticket (from " + nextDataFrom + ")");
                    }
                    Message message = new Message(1589706791);
                    message.append(nextDataFrom);
                    try {
                        this.monitoring.sendMessage(machineID, message);
                    } catch (SecMsgDecryptionError secMsgDecryptionError) {
                        secMsgDecryptionError.printStackTrace();
                    }
                }
            } else {
                if (CentralDebugging.PX_GENSTORE_UPLOAD) {
                    System.out.println("[GenStore] Machine " + machineID + " has no new data (up to " + lastGenStoreDataPoint + ")");
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------
    // External
    //----------------------------------------------------------------------------------------
    public int getMachineCount() {
        return this.machineRegistry.getMachineMapSize();
    }

    public Machine[] getMachineDetails() {
        return this.machineRegistry.getMachineNamesAdvanced();
    }

    public Customer[] getCustomerDetails(TechUser technician) {
        return this.customerRegistry.getCustomerListAdvanced(technician);
    }

    //----------------------------------------------------------------------------------------
    // UDP
    //----------------------------------------------------------------------------------------
    public void handleMessage(byte[] dat, Object uid, UDPResponder respond, String remoteSocketIPAddress) {
        // Datagrams are dropped silently while in setup mode.
        if (isInSetupMode()) {
            return;
        }

        if (CentralDebugging.DDEBUG_ON) {
            DDLog.alias("UDP Handling", uid);
        }

        if (CentralDebugging.DDEBUG_PROXYSERVER_MESSAGING) {
            DDLog.log(uid, "UDP handle message " + dat.length + " bytes");
        }

        if (CentralDebugging.UDP_VERBOSE) {
            System.out.println("Incoming UDP message");
        }

        // Catching Throwable keeps a malformed or failing datagram from ending the UDP listener.
        // The message is logged and dropped.
        try {
            Message message = MessageUtils.bytesToMessage(dat);
            this.handleMessage(message, uid, respond, remoteSocketIPAddress);
        } catch (Throwable t) {
            System.out.println("[ProxyServer] WARNING an error in the UDP message handler occurred. Ignoring the error to preserve stability.");
            t.printStackTrace();
        }
    }
	
	

	public void handleMessage(Message m, Object uid, UDPResponder respond, String remoteSocketIPAddress)  {
		long T = System.currentTimeMillis();
		try {
			
			if(CentralDebugging.UDP_VERBOSE)
				System.out.println("Incoming UDP " + m);
			
			int mtype = m.getType();
			
			
			if(mtype == 55430003) {
				if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
					DDLog.log(uid, "SG UDP Test message - will respond");
				Message response = new Message( 55430003 );
				try {
					if(m.length() > 0)
						response.append( m.getAsInt( 0 ) );
				} catch (Exception x) {}
				
				try {
					if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
						DDLog.log(uid, "Sending SG UDP Test message response");
					respond.send( MessageUtils.messageToBytes( response ), uid );
				} catch (Exception x) {}
				
				
				T = System.currentTimeMillis() - T;
				if(T > 10)
					System.out.println("[ProxyServer] UDP message processing took " + T + "ms");
				
				return;
			}
			
			
			
			
			if(mtype == 2001000) {
				if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
					DDLog.log(uid, "UDP WHOAMI");
				if(CentralDebugging.DISALLOW_UDP_SESSIONS)
					return;
				
				Message wai = new Message(2001000);
				wai.append( respond.getHostFor(uid) );
				wai.append( respond.getPortFor(uid) );
				
				if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
					DDLog.log(uid, "Responding to UDP WHOAMI");
				try {
					respond.send(MessageUtils.messageToBytes( wai ), uid);
				} catch (Exception x) {}
				
				T = System.currentTimeMillis() - T;
				if(T > 10)
					System.out.println("[ProxyServer] UDP message processing took " + T + "ms");
				
				return;
			}
			
			
			if(mtype == 3001000) {
				if(CentralDebugging.DDEBUG_PROXYSERVER_MESSAGING)
					DDLog.log(uid, "UDP Lossy Message");
				Message lossym = (Message)m.pop();
				
				if(isCondenserNode())
					System.out.println("[BigPipe] UDP forwarding is UNIMPLEMENTED");
				else
					lossyclient.lossyMessageReceived(new UdpResponderLossyTransport( respond, uid ), lossym, null );
			}
			
			
			
			if(isCondenserNode()) {
				System.out.println("[BigPipe] UDP forwarding is UNIMPLEMENTED");
				return;
			}
			
			if(mtype != 55430000) {
				T = System.currentTimeMillis() - T;
				if(T > 10)
					System.out.println("[ProxyServer] UDP message processing took " + T + "ms");
				
				return;
			}

			
			
			String machineID = (String)m.get(0);
			String inUse = String.valueOf(m.get(1));
			String version = (String)m.get(2);
			
			long pingTime = 0;
			
			String build = null;
			
			String pkHashPortion = null;
			
			if(m.length() > 4)
				pingTime = m.getAsLong( 4 );
			
			if(m.length() > 5)
				build = (String)m.get( 5 );

			if(m.length() > 6)
				pkHashPortion = (String)m.get( 6 );
			
			
			
			byte state = 0x00;
			
			if(m.length() > 7)
				state = m.getAsByte( 7 );
			
			boolean isHTTP10 = (state & 0x01) == 0x01;
			
			long lastGenStoreDataPoint = 0;
			if(m.length() > 8)
				lastGenStoreDataPoint = m.getAsLong( 8 );
			
			long firstGenStoreDataPoint = 0;
			if(m.length() > 9)
				firstGenStoreDataPoint = m.getAsLong( 9 );

			if(m.length() > 10)
				version = version + "." + m.getAsString( 10 );
			
			processGenStorePing(machineID, firstGenStoreDataPoint, lastGenStoreDataPoint);
			
			if(CentralDebugging.DDEBUG_ON)
				DDLog.alias(machineID, uid);
			
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
				DDLog.log(uid, "UDP Polling message");
			
			if(CentralDebugging.UDP_VERBOSE)
				System.out.println("UDP polling " + machineID + " " + inUse + " " + version);

			try {
				if(CentralDebugging.VERY_LARGE_SCALE_SG)
					justPolledWithID( machineID, 60 * 60 * 1000L, inUse, version, build, pkHashPortion, isHTTP10, uid, respond, remoteSocketIPAddress, false );
				else
					justPolledWithID( machineID, ServerConfig.get().defaultMachineTimeoutMS, inUse, version, build, pkHashPortion, isHTTP10, uid, respond, remoteSocketIPAddress, false );
			} catch (MachineBlockedException e) {}
			
			
			/**
			 * Give a response even if access denied
			 */
			Message out = new Message( 55430008 );
			out.append( System.currentTimeMillis() );
			out.append( VersionUtil.getShortVersion() );
			out.append( pingTime );
			out.append( getPublicKeyHashPortion() );
			
			try {
				respond.send( MessageUtils.messageToBytes( out ), uid );
			} catch (Exception x) {
				x.printStackTrace();
			}
			
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
				DDLog.log(uid, "Done processing UDP message");
			
			T = System.currentTimeMillis() - T;
			if(T > 10)
				System.out.println("[ProxyServer] UDP message processing took " + T + "ms");

		} catch (Throwable t) {
			System.out.println("[ProxyServer] WARNING an error in the UDP message handler occurred. Ignoring the error to preserve stability.");
			t.printStackTrace();
		}
	}


	@Override
	public void unrecognisedUdpPacket(byte[] b, int length, Object uid, UDPResponder respond) {
		if(isInSetupMode())
			return;

		long T = System.currentTimeMillis();

		int fwd = ByteArrayUtils.readInt( b, 0 );
		
		if(CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES_ALLPACKETS)
			System.out.println("[UDP Forwarding] incoming non-standard packet " + fwd);
		
		if(fwd == 55430004) {
				if(CentralDebugging.NL_UDP_TRANSPORT_VERBOSE_EVERY_PACKET_RECEIVED)
					System.out.println( "[ProxyServer UDP] @" + uid + " <<" + length );
				int fid = ByteArrayUtils.readShort(b, 4);
				
				int FID = Math.abs(fid);
				
				if(CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES_ALLPACKETS)
					System.out.println("[UDP Forwarding] fid is " + fid);
				
				ForwardRule rule = (ForwardRule)fwdRules.get(FID);
				
				if(Switches.SH_1468_updateUdpFwdRuleFromIncomingPacket) {
				    if(rule != null && fid > 0 && rule.pos == respond) {
				        rule.pos_UID = uid;
				    }
				}
				
				int target = -fid;
				
				if(rule == null) {
					if(CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES_ALLPACKETS)
						System.out.println("[UDP Forwarding] rule " + fid + " not found");
					
					/** Silently ignore */
					return;
				}
				
				if(rule.hasExpired()) {
					System.out.println("[ProxyServer] In use but expired udp fwd " + rule.fid);
					fwdRules.delete(FID);
					if(CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES_ALLPACKETS)
						System.out.println("[UDP Forwarding] rule " + fid + " has expired, removing");
					return;
				}
				
				rule.used();
				
				try {
					if(rule.pos == null && fid > 0) {
						if(CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES_ALLPACKETS)
							System.out.println("[UDP Forwarding] pos side " + uid + " registered for rule " + fid);
						
						rule.pos = respond;
						rule.pos_UID = uid;
					} else if(rule.neg == null && fid < 0) {
						if(CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES_ALLPACKETS)
							System.out.println("[UDP Forwarding] neg side " + uid + " registered for rule " + fid);
						
						rule.neg = respond;
						rule.neg_UID = uid;
					}
					
					if(target > 0) {
						if(rule.pos == null)
							return;
						if(CentralDebugging.NL_UDP_TRANSPORT_VERBOSE_EVERY_PACKET_SENT)
							System.out.println( "[ProxyServer UDP] ^" + rule.pos.getSocketInfo() + " @" + rule.pos_UID + " >>" + (length-6) );
									
						rule.pos.sendUnwrapped( b, 6, length-6, rule.pos_UID );
					} else {
						if(rule.neg == null)
							return;
						if(CentralDebugging.NL_UDP_TRANSPORT_VERBOSE_EVERY_PACKET_SENT)
							System.out.println( "[ProxyServer UDP] ^" + rule.neg.getSocketInfo() + " @" + rule.neg_UID + " >>" + (length-6) );
									
						rule.neg.sendUnwrapped( b, 6, length-6, rule.neg_UID );
					}
				} catch (Exception x) {
					if(CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES)
						System.out.println("[UDP Forwarding] Rule " + fid + " shut down (" + x + ")");
					
					if(x instanceof IllegalArgumentException) {
						System.out.println("ERROR tried to send " + b.length + " " + 6 + " " + length);
						x.printStackTrace();
					}
				}
				
				
				T = System.currentTimeMillis() - T;
				if(T > 10)
					System.out.println("[ProxyServer] UDP FWD message processing took " + T + "ms");

				return;
		}
		
		/** Some crap packet, ignore */
		if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
			DDLog.log(uid, "Unrecognised UDP packet " + b.length + " bytes (NOT a FWD packet!)");
		T = System.currentTimeMillis() - T;
		if(T > 10)
			System.out.println("[ProxyServer] UDP FWD message processing took " + T + "ms");

	}
	


	public boolean isWithin5MinutesOfStartup() {
		return System.currentTimeMillis() - startTime < 1000 * 60 * 5;
	}
	
	
	
	
	
	private static final int MAX_RENEGOTIATIONS_PER_SEC = (10*Math.max(1, Runtime.getRuntime().availableProcessors()));
	private long renegotiations = 0;
	private long lastTime =0;
	private final Object renegotiation_LOCK = new Object();


	@Override
	public void handleAsyncMessage(byte[] data, LossyTransport respond, Long respondConversation, Object source) {
		if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
			DDLog.log( respondConversation, "Handle Async Message " + data.length + " bytes" );
		
		Message m = MessageUtils.bytesToMessage(data);
		
		if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING && m == null)
			DDLog.log( respondConversation, "Async Message was NULL!" );
			
		if(m==null) {
			System.out.println("[Lossy] Invalid message received " + data.length + " " + respond);
			return;
		}
		
		
		int type = m.getType();
		
		/**
		 * Ignore messages that are not of the current protocol version
		 */
		if( ! LossyUtils.isCurrentProtocol(type) )
			return;
		
		
		
		if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
			DDLog.log( respondConversation, "Async Message type " + type );
		
		if(type==274596353) {
			
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
				DDLog.log( respondConversation, "Renegotiation request" );
			
			boolean allow = true;
			
			// Limit how many renegotiations can be started per second, since each one puts
			// a lot of stress on the server.
			synchronized(renegotiation_LOCK) {
				renegotiations++;
				if(System.currentTimeMillis() - lastTime > 1000) {
					lastTime = System.currentTimeMillis();
					renegotiations = 1;
					allow = true;
				} else {
					if(renegotiations <= MAX_RENEGOTIATIONS_PER_SEC)
						allow = true;
					else {
						allow = false;
						if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
							DDLog.log( respondConversation, "Denying renegotiation request (too frequent)" );
					}
				}
			}
			
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
				DDLog.log( respondConversation, "Allowing renegotiation request" );
			
			String smClientID = (String)m.pop();
			
			if(CentralDebugging.DDEBUG_ON)
				DDLog.alias( smClientID, respondConversation );
			
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
				DDLog.log( respondConversation, "SG Client is " + smClientID );

			if( CentralDebugging.LOSSY_SECURITY )
				System.out.println( "[SecureMsg] Client " + smClientID + " asking to renegotiate security (" + respondConversation + ")" );
			
			boolean concurrencyOK = SecureMessenger.canSetupNow();
			
			if( allow && concurrencyOK ) {
				m = new Message(274596354);
				m.append( SERVER_INSTANCE_ID );
				
				if(CentralDebugging.RENEGOTIATION_TRACING) {
					System.out.println("[Server SecMsg Reneg] Allowing new SecMsg renegotiation (our inst id " + SERVER_INSTANCE_ID + ")");
				}
				
				// Sets up a BC util that has fixed RSA keys for this server.
				
				BCUtil.DEBUG_TIMING = CentralDebugging.RENEGOTIATION_TRACING;
				
				BCUtil bcu =  new BCUtil();

				bcu.setServerRsaKeyPair( this.rsakeys, getGlobalRecoveryKey() );

				SecureMessenger.createSecureMessengerAsServerAsync( bcu, lossyclient, respond, smClientID, this, respondConversation);

				if( CentralDebugging.LOSSY_SECURITY )
					System.out.println( "[SecureMsg] Responding with ready to renegotiate" );

				if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
					DDLog.log( respondConversation, "Responding to let client know we have created an async SecureMessenger to handle renegotiation" );
			} else {
				m = new Message(274596445);
				
				if(CentralDebugging.RENEGOTIATION_TRACING) {
					System.out.println("[Server SecMsg Reneg] Denying new SecMsg renegotiation (allowed=" + allow + ") (conc=" + concurrencyOK + ")");
				}
				
				if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
					DDLog.log( respondConversation, "Responding to let client know that it must wait to renegotiate security" );
			}

			lossyclient.sendGuaranteed( respond, MessageUtils.messageToBytes( m ), respondConversation );

		} else if(type == 274596355) {
			
			
			if( CentralDebugging.LOSSY_SECURITY )
				System.out.println( "[SecureMsg] Additional security renegotiation message" );
			
			
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
				DDLog.log( respondConversation, "Passing renegotiation message to SM" );
			
			SecureMessenger.handleIncomingSecurityNegotiation( data, respond, respondConversation, true );
			
			return;

		} else if( type == 274596444 || type == 274596432) {
			// Both go to SecureMessenger to handle.
			
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
				DDLog.log( respondConversation, "Passing Secure Message to SecureMessenger for lookup" );

			try {
				SecureMessenger.handleIncomingSecureMessage( data, respond, respondConversation, true, this );
			} catch(SecMsgDecryptionError x) {
				if(CentralDebugging.DDEBUG_PROXYSERVER_SECMSG)
					DDLog.log( respondConversation, "SecMsg not found for " + respondConversation + " asking to renegotiate" );
				
				// No security is set up for this conversation, so ask the client to renegotiate.
				
				if(CentralDebugging.PX_DEBUG_RENEGOTIATE)
					System.out.println("[SecMsg] SecMsg not found for " + respondConversation + " asking to renegotiate");
				
				Message doh = new Message(274596505);
				
				lossyclient.sendLossy(respond, MessageUtils.messageToBytes( doh ), respondConversation);
			} catch(Exception x) {
				x.printStackTrace();
			}

			return;
		} else if(type == 3003000) {
			System.out.println("[LossyMessageTest] Message " + m + ", appending and echoing");
			m.setType(m.getType()+1);
			m.append( "(server response)" );
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
				DDLog.log( respondConversation, "Echoing Lossy Message" );
			lossyclient.sendLossy( respond, MessageUtils.messageToBytes( m ), respondConversation );
		} else if(type == 3006000) {
			System.out.println("[LossyMessageTest] G-Message " + m + ", appending and echoing");
			m.setType(m.getType()+1);
			m.append( "(server response)" );
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
				DDLog.log( respondConversation, "Echoing Guaranteed Message" );
			lossyclient.sendGuaranteed( respond, MessageUtils.messageToBytes( m ), respondConversation );
		} else if(type == 3004000) {
			String machineID = (String)m.pop();
			
			if(CentralDebugging.DDEBUG_ON)
				DDLog.alias( machineID, respondConversation );
			
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
				DDLog.log( respondConversation, "Asked to run a Lossy Test against SH machine " + machineID + " running now" );
			System.out.println("[LossyMessageTest] Asked to run a lossy test against machine " + machineID);
			
			LossyTransport transport = getLossyTransportFor( machineID );
			
			lossyTest( transport, machineID );
		}
	}
	

	@Override
	public LossyClient getLossyClient() {
		return lossyclient;
	}

	public String getMachineHumanName(String machineID) {
		MachineName name = machineRegistry.getMachineName( machineID );
		if(name==null)
			return "";
		else
			return name + "";
	}

	@Override
	public LossyTransport getLossyTransportFor(String machineID) {
		return new MachineRegistryLossyTransport(machineRegistry, machineID);
	}


	private void lossyTest(LossyTransport sgLossyTransport, String machineID) {
		new LossyTestThread(lossyclient, sgLossyTransport, machineID);
	}


	@Override
	public SecureMessengerListener getListener() {
		return this;
	}

	/**
	 * Handles one incoming secure message. The body starts with the machine ID as a long, then two
	 * auth longs. ID claims and other messages take separate paths, and replies go out on
	 * respondConv.
	 */
	@Override
	public void incomingSecureMessage(SecureMessenger incomingSecmsg, String messengerID, Message message, Long respondConv, Object source) {
		//Debug check: the responding messenger should be the same as the incoming one
		SecureMessenger secresp = SecureMessengerDB.fetchSecureMessenger(messengerID);
		// A mismatch is only logged. All replies below use secresp, the messenger looked up by ID,
		// not incomingSecmsg.
		if (secresp != incomingSecmsg) {
			System.out.println("***WARNING responding secmsg is not same as incoming for "+messengerID);
		}
		
		
		int type = message.getType();

		//Ignore stray FSync messages
		if (type > 1589723136 && type < 1589727231) {
			if (CentralDebugging.MUPLOAD_ALL) System.out.println("[Access DB] Stray incoming FSync message ("+type+"/"+Integer.toHexString(type)+"), ignored");
			return;
		}
		
		if (CentralDebugging.DDEBUG_ON) DDLog.alias(messengerID, respondConv);
		if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(respondConv, "Incoming Secure Message for "+messengerID+", message type is "+type);
		if (CentralDebugging.MUPLOAD_ALL) System.out.println("Incoming Secure Message for "+messengerID+", message type is "+type);
		
		String machineID = null;	
		
		try {
			// A ClassCastException here means the first field is not a long, so the message is
			// dropped without reply.
			machineID = SimpleGatewayID.getID(message.getNextLong());
		} catch (ClassCastException x) {
			x.printStackTrace();
			System.out.println("Bad secure message: "+message);
			return;
		}
		
		// Both auth values must follow the ID in this order. The claim and verify checks below
		// depend on them.
		Long auth1 = message.getNextLong();
		Long auth2 = message.getNextLong();
		
		if (CentralDebugging.DDEBUG_ON) {
			//alias to both machineID and machineName
			MachineInfo info = machineDB.getInfoFor(machineID);
			if (info.hasBasicInfo()) {
				DDLog.aliasMaster(info.getMachineName(), info.getMachineID());
				DDLog.alias(info.getMachineName(), messengerID);
				DDLog.alias(info.getMachineName(), respondConv);
			}
		}
		
		if (CentralDebugging.MUPLOAD_ALL) System.out.println("[Access DB] Incoming SecMsg "+message.toPretty(REFS));
		
		//Messages of type 1589706753 need no handling here
		if (type != 1589706753) {
			// An ID claim. A new ID is claimed with the given auth pair, and a known ID must match
			// it. On failure the sender is asked to register again.
			if (type == 1589706771) {
				MachineInfo info = machineDB.getInfoFor(machineID);
				if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming ID claim for "+messengerID);
				boolean unclaimed = info.verifyUnclaimed();
				boolean claimedOK = false;
				if (unclaimed) { //This will be a new machine
					claimedOK = info.claimID(auth1, auth2);
				} else { //We have already registered an ID for this user (node UUID)
					claimedOK = info.verifyID(auth1, auth2);
				}
				if (claimedOK) {
					if (unclaimed) {
						//Notify new info was claimed
						machineDB.notifyInfoChanged(info);
						if (CentralDebugging.MUPLOAD_ALL) System.out.println("[Access DB] ID claimed "+machineID);
						if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "ID Claimed from new");
					} else {
						if (CentralDebugging.MUPLOAD_ALL) System.out.println("[Access DB] ID verified "+machineID);
						if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "ID Verified (has been claimed by this machine previously)");
					}
					//Check if there is a transient registration ID
					boolean forceNewID = false;
					if (message.hasNext()) {
						// The transient ID is read only when the next field is of type 2.
						// Otherwise the field is left for the status sub message read after the
						// response.
						if (message.getNextType()==2) {
							long transientId = message.getNextLong(); //The tranientID that the service will use next
							long prevId = info.transientRegId;
							info.transientRegId = transientId;
							long T = SafeClock.currentTimeMillis();
							boolean clear = false;
							if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "ID "+machineID+" claimed by transient ID "+transientId);
							// Change counting uses a 10 minute window (600000 ms). Once that has
							// passed since transientRegStarted, the window restarts and the count
							// goes back to 0.
							if (T - info.transientRegStarted > 600000L) clear = true;
							else {
							if (prevId != transientId || forceNewID || info.isNoLongerValidMustSplit()) {
								info.transientRegChanges++;
								// More than 20 transient ID changes within one window means a
								// split is requested. For example, the 21st change counts 20 and
								// only logs, while the 22nd counts 21 and requests the split.
								if (info.transientRegChanges>20 || forceNewID || info.isNoLongerValidMustSplit()) {
									System.out.println("[Access DB] Duplicate service detected, requesting split");
									Message m = new Message(1589706773);
									// The split request is sent before the messenger may be
									// cleared below.
									secresp.secureSendNoBlock(m, respondConv);
									
									if (Switches.SH_1827_allSplitOnDup) {
										info.setNoLongerValidMustSplit(true);
										machineDB.notifyInfoChanged(info);
									} else {
										SecureMessengerDB.clearSecureMessenger(messengerID, "asked service to split ID, avoiding sending uninterpretable messages");
										clear = true;
									}
								} else {
									System.out.println("[Access DB] Transient ID change ("+transientId +" != "+prevId+") for "+ info.getMachineName()+" (n="+info.transientRegChanges+")");
									//This machine restarted (probably). Notify interested tech clients
									Machine machine = machineRegistry.getMachineByID(info.getMachineID());
									if (machine != null) {
										System.out.println("[MachineRegistry] Machine "+machine.getMachineID()+" has restarted. Notifying tech clients.");
										MachineChange.machineOnline(machineID, machine);
									}
								}
							} 
							}
							// Restarts the window from now with this transient ID as the baseline.
							if (clear) { //Reset transient regstry old stuff
								info.transientRegStarted = T;
								info.transientRegChanges = 0;
								info.transientRegId = transientId;
							}
						}
					}
					//Send a response
					Message m = new Message(1589706755);
					
					//Send the exact central time to keep the gateway clock in sync, at most once a minute
					try {
						long tnow = SafeClock.currentTimeMillis();
						// The clock sync goes out at most once per 60000 ms per machine. The
						// timestamp is updated before the sub message is built.
						if (tnow > info.transientOneClockSent + 60000) {
							info.transientOneClockSent = tnow;
							Message sub = new Message(1589706782);
							sub.append(OneClock.getCentralTimeNow());
							m.append(sub);
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
					
					try {
						long tnow = SafeClock.currentTimeMillis();
						boolean timeToSendKey = false;
						if (info.transientRecoveryKeySent == 0) {
 	 						// On first use the last-sent time is set back by a random 0 to 5
 	 						// minutes. For example, with 2 minutes back, the first periodic key
 	 						// goes out 3 minutes later. This spreads the sends across machines.
 	 						info.transientRecoveryKeySent = SafeClock.currentTimeMillis() - (long)(Math.random()*(60*5*1000)); //Up to 5 minutes 
						}
						if (tnow > info.transientRecoveryKeySent + 60*5*1000) { //Every 5 minutes, send it
							timeToSendKey = true;
							info.transientRecoveryKeySent = tnow;
						}
						
						// The key is always sent on a new claim, and otherwise every 5 minutes.
						// Any failure is swallowed so the response is still sent.
						if (unclaimed || timeToSendKey) {
							if (CentralDebugging.PX_VERBOSE_RECOVERY_KEY) System.out.println("Sending recovery key to "+ info.getMachineName());
							//Create the recovery key for this client device and send it securely back to it
							BCUtil bcu = new BCUtil();
							bcu.setServerRsaKeyPair(rsakeys, getGlobalRecoveryKey());
							String clientRecoveryKey = bcu.buildClientRecoveryKeyFrom(machineID);
							Message sub;
							// When no recovery key could be built, a 1589706775 message is sent in
							// its place.
							if (clientRecoveryKey != null) {
								sub = new Message(1589706774);
								sub.append(clientRecoveryKey);
								
								if (Switches.SH_1751_sendPubkeyhashWithRecoveryKey) {
									sub.append(getPublicKeyHash());
								}
							} else sub = new Message(1589706775);
							m.append(sub);
						}
					} catch (Throwable e) {
						
					}
					
					
					
					//Send message
					secresp.secureSendNoBlock(m, respondConv);
					
					// The status sub message is read only after the response is sent and after any
					// transient ID has been consumed.
					if (message.hasNext()) {
						Message sub = message.getNextMessage();
						if (sub.getType() == 1589706759) {
							boolean save = false;
							boolean isMonitoring = sub.getNextBoolean();
							if (isMonitoring != info.isMonitoring()) {
								info.setIsMonitoring(isMonitoring);	
								save = true;
							}
							// With a single field, only the monitoring flag is updated. The two
							// permission flags are read only when more fields are present.
							if (sub.length()>1){
								boolean allowMonitoring = sub.getNextBoolean();	
								boolean allowScripting = sub.getNextBoolean();	
								if (info.allowMonitoring() != allowMonitoring || info.allowScripting() != allowScripting) {
									info.setAllowMonitoring(allowMonitoring);
									info.setAllowScripting(allowScripting);
									save = true;
								}
							}
							
							// The info is saved only when a value actually changed.
							if (save) {
								machineDB.notifyInfoChanged(info);
							}
							
						}
					}
					
					//If machine doesn't have basic info, request it when machine claims its ID.
					
					if (!info.hasBasicInfo()) {
						
						//Immediately dispatch basic info request since we have a connection
						//to the service.
						info.willRequestBasics();	
						if (CentralDebugging.MUPLOAD_ALL) System.out.println("[Access DB] (Post-Claim) Requesting basic info from "+machineID);
						if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Requesting basic info from SG machine "+machineID+" immediately after ID claim/verify");
						monitoring.requestBasicInfo(secresp);
					} else if (CentralDebugging.MUPLOAD_ALL) System.out.println("[Access DB] Have basic info for "+machineID+" ("+info.getMachineName()+")");
					
					
					
				} else { //Not verified not claimed -> invalid ID
					//Send register again request
					Message m = new Message(1589706754);
					secresp.secureSendNoBlock(m, respondConv);
				} 
			} else {
				MachineInfo info = machineDB.getInfoFor(machineID);
				// The basic info request is marked before it is sent, so shouldRequestBasics can
				// hold back repeats.
				if (!info.hasBasicInfo() && info.shouldRequestBasics()) {
					info.willRequestBasics();
					if (CentralDebugging.MUPLOAD_ALL) System.out.println("[Access DB] (Any) Requesting basic info from "+machineID);
					if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Requesting basic info from SG machine "+machineID+" immediately before secure message processing");
					monitoring.requestBasicInfo(secresp);
				}
			
				// Failed verification of an unclaimed ID is treated as a claim. An ID already
				// claimed with other auth values gets a reregister request, and the message is not
				// processed.
				if (!info.verifyID(auth1, auth2)) { //Claimed ID
					if (!info.verifyUnclaimed()) { //not claimed either. Ask the client to register again.
						//Tell the machine to reregister
						Message m = new Message(1589706754);
						secresp.secureSendNoBlock(m, respondConv);
						if (CentralDebugging.MUPLOAD_ALL) System.out.println("Unverified message from "+info.getMachineName());
						if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "DANGER SPOOFING - this machine does NOT OWN THIS ID");
						return;
					}
					info.claimID(auth1, auth2);
					machineDB.notifyInfoChanged(info);
					if (CentralDebugging.MUPLOAD_ALL) System.out.println("[Access DB] ID claimed out of sequence "+machineID);
					if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "WEIRD this machine doesn't have a claimed ID! we will treat this as a claim though");
					
				}
				
				processMachineUploadMessage(machineID, info, message);
			}
		}	
	}

	/**********************************************************************
	 * MACHINE DATA UPLOADS
	 **********************************************************************/
	private void processMachineUploadMessage(String machineID, MachineInfo info, Message message) {
		// Dispatches one verified upload from a machine by message type. The fields of each type
		// must be read in the order the sender wrote them.
		int type = message.getType();
		
		if (CentralDebugging.MUPLOAD_ALL) System.out.println("Verified message from "+info.getMachineName()+" "+message);

		// Snapshot taken before any branch runs and compared at the end, so any field that
		// toComparisonString covers triggers notifyMachineDataChanged even when the branch itself
		// never calls notifyInfoChanged.
		String origComp = info.toComparisonString();

		// batch of nested messages
		if (type == 1589727254) {
			if (Switches.SH_1446_debugging) System.out.println("[SH-1446] Multiple-message received in ProxyServer");

			while (message.hasNext()) {
				Message next = message.getNextMessage();
				if (Switches.SH_1446_debugging) System.out.println("[SH-1446] Multiple-message next entry is "+next);

				// Each nested message runs the whole dispatch again with the same info and takes
				// its own snapshot. A change inside a batch is therefore reported by the inner
				// call and again by this outer call.
				processMachineUploadMessage(machineID, info, next);
			}
		} else
		
		// machine is temporarily updating
		if (type == 1589706783) {
			info.setTemporarilyUpdating_Transient();
		} else
		
		// GenStore data blocks
		if (type == 1589706793) {
			while (message.hasNext()) {
				byte[] dat = message.getNextByteArray();
				try {
					// Each block is decompressed and then deserialised on its own. An IOException
					// skips only that block and the loop carries on with the next one.
					DataBlock block = DataBlock.fromBytes(BestCaseCompressor.decompress(dat));
					
					if (CentralDebugging.PX_GENSTORE_UPLOAD) System.out.println("[GenStore] Block from machine "+machineID+" - "+block);
					
					// GenStore blocks are keyed by the long form of the machine ID.
					long longID = SimpleGatewayID.getLong(machineID);
					collator.receivedBlock(longID, block);
							
					// After every accepted block the collator's next required index becomes the
					// stored last data point.
					long nextRequired =  collator.getNextRequiredIndex(longID);
					info.setGenStoreLastDataPoint(nextRequired);
					machineDB.notifyInfoChanged(info); // TODO: move this into machine info?
				} catch (IOException x) {
					System.out.println("[GenStore] DataBlock deserialise failed: "+x);
					x.printStackTrace();
				}
			}
		} else
		
		// service configuration: name and build versions
		if (type == 1589706757) {
			String uploadedName = message.getNextString();
			MachineName machineName = MachineName.extractFromNameWithGroup(uploadedName);
			
			String shBuild = message.getNextString();
			String jwBuild = message.getNextString();
			
			// The alert clock is an optional trailing field. Without it the stored modtime is left
			// unchanged.
			if (message.hasNext()) {
				long alertClock = message.getNextLong();
				info.setAlertModtime(alertClock);
			}
			
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Service Data - Basic Info");
			if (CentralDebugging.PX_MONITORING_INCOMING) System.out.println("[ProxyServer] Incoming Monitoring Data - Basic Info ("+uploadedName+","+shBuild+","+jwBuild+")");

			// The quiet path is taken only when the name matches and SafeCmp.nequal reports
			// neither build string as different. Build versions are stored only on the notifying
			// path.
			if (info.getMachineName().equals(machineName) && !SafeCmp.nequal(shBuild, info.getSHBuildVersion()) && !SafeCmp.nequal(jwBuild, info.getJWBuildVersion())) {
				// name and build versions unchanged, update without notifying
				info.setServiceConfigAndOverrideNameNoUpdate(machineName);
			} else {
				// machine name or build version has changed, notify
				info.setServiceConfigAndOverrideName(machineName);
				info.setSHBuildVersion(shBuild);
				info.setJWBuildVersion(jwBuild);
				machineDB.notifyInfoChanged(info);
			}
		} else
		
		// console user
		if (type == 1589727233) {
			String username = message.getNextString();
			if (CentralDebugging.PX_MONITORING_INCOMING) System.out.println("[ProxyServer] Incoming Monitoring Data - Username for machine "+info.getMachineName() + " is "+username);
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - Username for machine "+info.getMachineName() + " is "+username);

			boolean set = false;
			// A null stored user always gets set, even when the incoming name is unchanged.
			if (info.getConsoleUser() == null) set = true;
			else if (!info.getConsoleUser().equals(username)) set = true; 
			
			if (set) {
				info.setConsoleUser(username);
				machineDB.notifyInfoChanged(info);
			}
		} else
		
		// remote service is shutting down
		if (type == 1589727251) {
			System.out.println("[ProxyServer] Received notification that remote service is being shutdown.");
			machineRegistry.setMachineOffline(machineID);
		} else 
		
		// alert clock update
		if (type == 1589706778) { 
			Machine machine = machineRegistry.getMachineByID(machineID);
			if (machine != null) {
				// The payload is read only for a registered machine. This branch updates the
				// registry's MachineInfo rather than the info passed in.
				long clock = message.getNextLong();
				
				long hash = 0; 
				// A missing hash is stored as 0.
				if (message.hasNext()) hash = message.getNextLong();
				
				if (CentralDebugging.ALERT_CLOCK_VERBOSE) System.out.println("[Alerts] "+machine.getName()+" alert clock update: "+clock);
				machine.getMachineInfo().setAlertModtime(clock);
				machine.getMachineInfo().setAlertRegistryHash(hash);
			}
		} else
		
		// RDP sessions
		if (type == 1589727252) { 
			int count = message.getNextInt();
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - RDP "+count);
			
			JWWindowsOS.RDPSessionInfo[] oldInfo = info.getRDPSessions();
			ArrayList<JWWindowsOS.RDPSessionInfo> sessions = new ArrayList<JWWindowsOS.RDPSessionInfo>();

			// Each RDP session arrives as its own nested message, and count gives how many follow.
			for (int i = 0; i < count; i++) {
				sessions.add(MachineInfo.rdpSessionInfoFromMessage(message.getNextMessage()));
			}
			
			JWWindowsOS.RDPSessionInfo[] infos = sessions.toArray(new JWWindowsOS.RDPSessionInfo[sessions.size()]);
			
			// The first report, with no stored sessions, always stores and notifies, even when
			// count is 0. Later reports notify only if Arrays.equals finds a difference.
			if (oldInfo == null || !Arrays.equals(oldInfo, infos)) {
				info.setRDPSessions(infos);
				machineDB.notifyInfoChanged(info);
			}
		} else
		
		// uptime
		if (type == 1589727255) {
			info.setUptimeMs(message.getNextLong());
			if (Switches.SH_1446_debugging) System.out.println("[SH-1446] Uptime for "+info.getMachineName()+" is "+new Date(info.getLastRestartedLocal()));
			if (CentralDebugging.PX_MONITORING_INCOMING) System.out.println("[ProxyServer] Incoming Monitoring Data - Uptime for "+info.getMachineName()+" is "+new Date(info.getLastRestartedLocal()));
		} else
		
		// hostname, optionally followed by IP/MAC addresses
		if (type == 1589727250) {
			String hostname = message.getNextString();
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - Hostname "+hostname);
			
			String oldHostname = info.getHostname();
			
			boolean doNotify = false;

			if (oldHostname == null || !hostname.equals(oldHostname)) {
				info.setHostname(hostname);
				doNotify = true;
			}
			
			if (message.hasNext()) {
				Message ips = message.getNextMessage();
				if (CentralDebugging.PX_MONITORING_INCOMING) System.out.println("[ProxyServer] Incoming Monitoring Data - IPs and Macs "+ips);
				if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - IPs and Macs "+ips);

				String[] tmp = new String[ips.length()];
				for (int i = 0; i < ips.length(); i++) {
					tmp[i] = ips.getAsString(i);
				}
				
				String[] old = info.getLocalIpMacs();
				String wanIP = machineRegistry.getMachineWanIP(info.getMachineID());
				// A missing WAN IP is normalised to "" so the length test below works. An empty
				// WAN IP alone never counts as a change.
				if (wanIP == null) wanIP = "";
				String oldwan = info.getWanIP();

				if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Wan IPs "+oldwan+" -> "+wanIP);
				if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Lan IPs "+ArrayPrinter.print(old)+" -> "+ArrayPrinter.print(tmp));
				
				// Either a changed LAN list or a non-empty, different WAN IP causes both to be
				// stored together.
				if (SafeCmp.nequal(tmp, old) || (wanIP.length() > 0 && SafeCmp.nequal(oldwan, wanIP))) {
					info.setIpsMacWanIP(tmp, wanIP);
					doNotify = true;
				}
				// domain and workgroup follow the addresses when the service knows them
				if (message.hasNext()) {
					String domain = message.getNextString(), workgroup = message.getNextString();
					if (SafeCmp.nequal(domain, info.getDomain()) || SafeCmp.nequal(workgroup, info.getWorkgroup())) {
						info.setDomainAndWorkgroup(domain, workgroup);
						doNotify = true;
					}
				}
			}
			
			if (doNotify) machineDB.notifyInfoChanged(info);
		} else
		
		// hardware details
		if (type == 1589727257) {
			info.setHardwareDetails(BasicInfo.fromMessage(message.getNextMessage()));
		} else
		
		// operating system
		if (type == 1589727236) {
			int osBase = message.getNextInt();
			int osVariant = message.getNextInt();
			boolean bit64 = message.getNextBoolean();
			String osnameWB = message.getNextString();
			
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - OS "+osBase+"."+osVariant+" (64-bit - "+bit64+")");
			if (CentralDebugging.PX_MONITORING_INCOMING) System.out.println("[ProxyServer] Incoming Monitoring Data - OS "+osBase+"."+osVariant+" (64-bit - "+bit64+")");

			
			// Any one of the four OS fields differing replaces all four and notifies.
			if (osBase != info.getOS() || osVariant != info.getOsVariant() || bit64 != info.is64bit() || !StringUtil.equal(osnameWB, info.getOsNameWithBitness())) {
				info.setOS(osBase, osVariant, bit64, osnameWB);
				machineDB.notifyInfoChanged(info);
			}
		} else
		
		// load average data
		if (type == 1589727264) {
			byte[] data = message.getNextByteArray();
			if (CentralDebugging.PX_MONITORING_INCOMING) System.out.println("[ProxyServer] Incoming load average data"+ Arrays.toString(data));
			info.setLoadAverageData(data);
		} else
		
		// CPU, memory and optional wifi load
		if (type == 1589727241) {
			double cpuPc = message.getNextDouble();
			double memoryPc = message.getNextDouble();
			// -1 marks wifi values as absent. setWifiStats is still called, so a report without
			// wifi replaces earlier wifi figures with -1.
			double wifimbit = -1, wifipc = -1;
			
			if (message.hasNext()) {
				wifimbit = message.getNextDouble();
				wifipc = message.getNextDouble();
			}

			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - Load for machine "+info.getMachineName()+" is CPU:"+cpuPc+"% MEM:"+memoryPc+"%");
			if (CentralDebugging.PX_MONITORING_INCOMING) System.out.println("[ProxyServer] Incoming Monitoring Data - Load for machine "+info.getMachineName()+" is CPU:"+cpuPc+"% MEM:"+memoryPc+"%");
			info.addOsBasicStats(cpuPc, memoryPc);
			info.setWifiStats(wifimbit, wifipc);
		} else
		
		// disk and process stats
		if (type == 1589727248) {
			Message disks = message.getNextMessage();
			Message procs = message.getNextMessage();
			
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - Disks (x"+disks.length()+") and Processes (x"+procs.length()+")");
			
			if (CentralDebugging.PX_MONITORING_INCOMING) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("[ProxyServer] Incoming Monitoring Data - Detailed Stats ");
				
				// Both lists are flat name/value pairs read two at a time. For example, length 4
				// prints "a=1,b=2".
				for (int i = 0; i < disks.length(); i+=2) {
					if (i > 0) buffer.append(",");
					
					buffer.append(disks.get(i)).append("=").append(disks.get(i+1));
				}

				for (int i = 0; i < procs.length(); i+=2) {
					if (i > 0) buffer.append(",");
					
					buffer.append(procs.get(i)).append("=").append(procs.get(i+1));
				}
				
				System.out.println(buffer);
			}
			
			info.setOsDetailedStats(disks, procs);
		} else
		
		// desktop thumbnail
		if (type == 1589727239) {
			byte[] jpeg = message.getNextByteArray();

			// If no screen count follows the JPEG, the read failure is swallowed and 1 is kept.
			byte screenCount = 1;
			try {
				screenCount = message.getNextByte();
			} catch (Throwable th) {
				// keep the default of 1
			}

			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - Thumbnail uploaded for "+info.getMachineName()+" "+jpeg.length);
			if (CentralDebugging.PX_MONITORING_INCOMING) System.out.println("[ProxyServer] Incoming Monitoring Data - Thumbnail uploaded for "+info.getMachineName()+" "+jpeg.length);
			
			info.setScreenCount(screenCount);
			info.setSmallScreenJpeg(jpeg);
		} else
		
		// big screenshot
		if (type == 1589727240) {
			byte[] jpeg = message.getNextByteArray();

			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - Big Screenshot uploaded for "+info.getMachineName()+" "+jpeg.length);
			if (CentralDebugging.PX_MONITORING_INCOMING) System.out.println("[ProxyServer] Incoming Monitoring Data - Big Screenshot uploaded for "+info.getMachineName()+" "+jpeg.length);
			
			info.setBigScreenJpeg(jpeg);
			
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - Notifying arrival of Big Screenshot for "+info.getMachineID());
			Machine m = machineRegistry.getMachineByID(info.getMachineID());
			notifyBigScreenArrived(m);
		} else
		
		// responding to remote execution request
		if (type == 1589706781) {
			// The first pop yields an inner message, and the tech ID is popped from that inner
			// message, not from the outer one. The sender's machineID is appended so the receiving
			// tech can tell which machine answered.
			message = (Message)message.pop();
			long techID = (Long)message.pop();
			message.append(machineID);
			
			if (CentralDebugging.MUPLOAD_RUN_RESPONSE_VERBOSE_PX) System.out.println("[RunResponse] Received response from "+machineID+", "+message.toPretty(REFS));
			
			TechTransactionListener target = null;
			// Only the lookup runs under tech_LOCK; notifySpecific is called after the lock is
			// released. If no tech has this ID, the response is dropped.
			synchronized (tech_LOCK) {
				for (OutputStream out: techs) {
					TechTransactionListener listener = techTransListeners.get(out);
					// Every stream in techs must have an entry in techTransListeners, or this
					// dereference fails.
					if (listener.getTechListenerID() == techID) {
						if (CentralDebugging.MUPLOAD_RUN_RESPONSE_VERBOSE_PX) System.out.println("[RunResponse] Found tech target");
						target = listener;
						break;
					}
				}
			}
			
			if (target != null) {
				if (CentralDebugging.MUPLOAD_RUN_RESPONSE_VERBOSE_PX) System.out.println("[RunResponse] Notifying tech now");
				notifySpecific(message, target);
			}
		} else

		// alerts
		if (type == 1589731350) {
			String alertID = message.getNextString();

			ResourceContainer rc = alertRegistry.get(alertID);
			// Unknown IDs and resources that are not LocatedAlerts are ignored.
			if (rc != null && rc instanceof LocatedAlert) {
				LocatedAlert la = (LocatedAlert)rc;
				AlertNotifyState notifyState = AlertStateManager.setAlertTriggered(la.getID(), info.getMachineID(), this, "machine sent trigger event");
				// A log event is written only when the alert or machine-alerted state actually
				// changed, so repeated triggers add no log entries. The third argument is true for
				// trigger and false for reset.
				if (notifyState.alertStateChanged || notifyState.machineAlertedStateChanged) {
					Machine machineByID = machineRegistry.getMachineByID(machineID);
					if (machineByID != null) {
						LocatedAlertLogEvent event = new LocatedAlertLogEvent(la, machineByID, true);
						event.notifyState = notifyState;
						LoggingFramework.INSTANCE.logEvent(event);
					}
				}
			}
		} else
			
		if (type == 1589731351) {
			String alertID = message.getNextString();

			ResourceContainer rc = alertRegistry.get(alertID);
			if (rc instanceof LocatedAlert) {
				LocatedAlert la = (LocatedAlert)rc;
				AlertNotifyState notifyState = AlertStateManager.setAlertReset(la.getID(), info.getMachineID(), this, "machine sent reset event");
				if (notifyState.alertStateChanged || notifyState.machineAlertedStateChanged) {
					Machine machineByID = machineRegistry.getMachineByID(machineID);
					if (machineByID != null) {
						LocatedAlertLogEvent event = new LocatedAlertLogEvent(la, machineByID, false);
						event.notifyState = notifyState;
						LoggingFramework.INSTANCE.logEvent(event);
					}
				}
			}
		}
		
		String newComp = info.toComparisonString();
		if (!origComp.equals(newComp)) {
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - Notifying machine data has changed for "+info.getMachineID());
			if (CentralDebugging.PX_MONITORING_INCOMING) System.out.println("[ProxyServer] Incoming Monitoring Data - Notifying machine data has changed for "+info.getMachineID());
			// Goes through the static INSTANCE, so INSTANCE must be set before uploads are
			// processed.
			INSTANCE.notifyMachineDataChanged(info.getMachineID());
		}
	}
	
	/**
	 * Requests basic info only when none is held and shouldRequestBasics allows it.
	 * willRequestBasics is recorded before sending, even if no secure messenger is found and
	 * nothing gets sent.
	 */
	public void noBasicInfoFor(MachineInfo info) {
		if (!info.hasBasicInfo() && info.shouldRequestBasics()) {
			info.willRequestBasics();
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(info.getMachineID(), "Requesting basic info for "+info.getMachineID()+" after notification from somewhere ex-ProxyServer of a lack of Basic Info");
			if (CentralDebugging.MUPLOAD_ALL) System.out.println("[Access DB] (Poll) Requesting basic info from "+info.getMachineID());
			SecureMessenger secmsg = SecureMessengerDB.fetchSecureMessenger(info.getMachineID());
			if (secmsg != null) monitoring.requestBasicInfo(secmsg);
		}
	}

	public void registerSessionInHistory(AbstractSession session, boolean registerWithPeers) {
		historyRepository.registerSession(session, registerWithPeers);
	}
	
	/**
	 * Defaults to registering the session with peers too.
	 */
	public void registerSessionInHistory(AbstractSession session) {
		registerSessionInHistory(session, true);
	}
	
	/**
	 * Timer task that clears a tech listener's session ID after a delay. A null listener is
	 * tolerated and only the log line is printed.
	 */
	class DelayedSessionTask extends TimerTask {
		private final TechTransactionListener techListener;
		
		public DelayedSessionTask(TechTransactionListener techTransactionListener) {
			techListener = techTransactionListener;
		}

		@Override
		public void run() {
			// This locks on the task instance only, not on tech_LOCK.
			synchronized (this) {
				if (techListener != null) techListener.cleanupSessionID();
			}
			System.out.println("[DelayedSessionRemover] Cleaned up "+techListener);
		}
	}
	/**
	 * Runs once per saved ToolBox. A shared group this technician removed is also deleted from
	 * every other technician's ToolBox that imported it.
	 */
	class ToolBoxSharingUpdater extends Thread
	{
		private final TechUser techUser;
		private final ToolBox oldToolBox;
		
		public ToolBoxSharingUpdater(TechUser techUser, ToolBox oldToolBox)
		{
			super("ToolBoxSharingUpdater - " + techUser.getLogin());
			
			this.techUser = techUser;
			this.oldToolBox = oldToolBox;
			
			// Starts itself, so constructing one launches the update.
			start();
		}
		
		@Override
		public void run()
		{
			//Check if a shared group has been removed - the group will be deleted from the ToolBox of all technician's who are importing this group
			
			final ToolBox newToolBox = toolBoxRegistry.getToolBoxFor(techUser);
			
			for(final Iterator<ToolBoxGroup> oldGroups = oldToolBox.getGroupIterator(); oldGroups.hasNext(); )
			{
				final ToolBoxGroup oldGroup = oldGroups.next();
				
				if(!newToolBox.containsGroup(oldGroup))
				{
					//This group has been removed by this technician, update all other technicians
					System.out.println("[ToolBoxSharingUpdater] ToolBox group " + oldGroup.getName() + " was removed by " + techUser.getLogin());
					
					for(final TechUser user : ServerConfig.get().technicians)
					{
						final ToolBox toolBox = toolBoxRegistry.getToolBoxFor(user);
						
						// Saves only when a group was actually removed from this user's ToolBox.
						if(toolBox.removeImportedGroupIfExists(oldGroup))
						{
							//Changes made
							try
							{
								toolBoxRegistry.setToolBoxFor(user, toolBox);
							}
							catch(final Throwable t)
							{
								t.printStackTrace();
							}
						}
					}
				}
			}		
		}
	}
	
	@Override
	public void sendNotificationToTech(TechUser user, Notification notification)
	{
		// Sent only if this technician currently has a listener; otherwise nothing is sent.
		final TechTransactionListener tech = getTechTransactionListenerFor(user);
		
		if(tech != null)
		{
			//Send the notification now directly to this tech
			notifySpecific(notification.toMessage(), tech);
		}
	}
	
	@Override
	public void notifyAllTechs(Notification n)
	{
		// The server admin is notified along with every technician.
		notificationRegistry.addNotification(ServerConfig.get().serverAdmin, n);
		
		for(TechUser user : ServerConfig.get().technicians)
		{
			notificationRegistry.addNotification(user, n);
		}
	}
	
	@Override
	public void notifyAllTechsInGroup(Notification n, int groupID)
	{		
		// An unknown group ID notifies nobody.
		TechGroup group = ServerConfig.get().getGroupByID(groupID);
		
		if(group != null)
		{
			for(TechUser user : ServerConfig.get().technicians)
			{
				if(user.isInGroup(groupID))
				{
					notificationRegistry.addNotification(user, n);
				}
			}
		}
	}
	
	@Override
	public void notifyTechsAndGroups(Notification n, int[] groups, int[] techs)
	{
		// Keeps a user from getting the same notification twice when they belong to several of the
		// listed groups and are also listed by ID. A null array is skipped.
		ArrayList<TechUser> notifiedUsers = new ArrayList<>();
		
		if(groups != null)
		{
			for(int groupID = 0; groupID < groups.length; groupID++)
			{
				for(TechUser user : ServerConfig.get().technicians)
				{				
					if(!notifiedUsers.contains(user) && user.isInGroup(groups[groupID]))
					{
						notificationRegistry.addNotification(user, n);
						notifiedUsers.add(user);
					}
				}
			}
		}
		
		if(techs != null)
		{
			for(int techID : techs)
			{
				TechUser user = ServerConfig.get().getTechnicianByID(techID);
				
				if(!notifiedUsers.contains(user))
				{
					notificationRegistry.addNotification(user, n);
					notifiedUsers.add(user);
				}
			}
		}
	}

	@Override
	public void notifyTechnician(Notification n, long techID)
	{
		// The long ID is narrowed to int before lookup. An unknown ID is ignored.
		TechUser techUser = ServerConfig.get().getTechnicianByID((int)techID);
		
		if(techUser != null)
		{
			notificationRegistry.addNotification(techUser, n);
		}
	}

	@Override
	public void notifyQuaneVikAdmin(Notification n)
	{
		notificationRegistry.addNotification(ServerConfig.get().serverAdmin, n);
	}

	public void reloadKeyStore(char[] keyPassword, char[] storePassword, String keystoreType)
	{
		ServerConfig.get().keystoreKeyPassword.setDecryptedPassword(new String(keyPassword));
		ServerConfig.get().keystoreStorePassword.setDecryptedPassword(new String(storePassword));
		ServerConfig.get().keystoreType = keystoreType;
		
		// A failed save is only logged, and the new values stay in the in-memory config.
		try
		{
			ServerConfig.get().saveToDefaultFile();
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
	}
	
	class LetsEncryptRequestThread extends Thread
	{
		/**
		 * LOCK wakes the run loop out of its daily wait early. BLOCK lets a caller wait until the
		 * loop has finished one pass.
		 */
		private final Object LOCK = new Object();
		private final Object BLOCK = new Object();
		private boolean forceRenew = false;
		
		public LetsEncryptRequestThread()
		{
			super("LetsEncryptRequestThread");
			
			// Daemon, so this endless loop never keeps the JVM alive.
			setDaemon(true);
		}
		
		/**
		 * Forces one renewal pass and waits for it. The caller returns when the pass signals
		 * BLOCK, or after at most 300000 ms (5 minutes), whichever comes first. An interrupt also
		 * ends the wait early.
		 */
		public void renewNowAndBlock()
		{
			forceRenew = true;
			
			synchronized (LOCK)
			{
				LOCK.notify();
			}
			
			synchronized(BLOCK)
			{
				try
				{
					BLOCK.wait(300000);
				}
				catch (InterruptedException e)
				{}
			}
		}

		@Override
		public void run()
		{
			while(true)
			{
				try
				{
					final String type = ServerConfig.get().keystoreType;
					
					if(type != null)
					{
						if(type.equals("LetsEncrypt"))
						{							
							//get expiry date from LE certificate
							final File keystore = SslToTcp.KEYSTORE.getKeystoreFile();
							
							if(keystore.exists())
							{
								final char[] password = SslToTcp.KEYSTORE.getKeystoreStorePassword().toCharArray();
								
								final KeyStore store = KeytoolUtil.loadKeystore(keystore, password);
								
								final long expiry = KeyStoreUtility.getExpiryDate(store);
								
								String domain = KeyStoreUtility.getCertificateDNSName(store);
								
								// The certificate carries no DNS name, so the request and the
								// contact address use the configured hostname.
								if(domain == null)
								{
									//default to our system hostname
									domain = ServerConfig.get().hostname;
								}
								
								// A non-positive expiry means no usable date was read. It is
								// logged as is and no renewal is attempted, even when forced.
								if(expiry > 0)
								{
									// Whole days left, truncated and clamped at 0. For example,
									// 10.5 days away gives 907,200,000 / 86,400,000 = 10, and an
									// already expired certificate gives 0.
									final int days = (int)Math.max(0, (expiry - System.currentTimeMillis()) / (1000*60*60*24));
									
									System.out.println("[ProxyServer] Keystore certificate will expire on " + expiry + " (" + days + " days)");
									
									// Renew when fewer than 14 days remain, so 13 days renews and
									// 14 does not.
									final boolean dueForRenewal = days < 14;
									
									if(dueForRenewal || forceRenew)
									{
										final LetsEncryptUtil leUtil = new LetsEncryptUtil();										
										leUtil.requestCertificate(domain, password, "contact@" + domain, latestLEAgreementURL);
									}
								}
								else
								{
									System.out.println("[ProxyServer] Keystore certificate will expire on " + expiry);
								}
							}
						}
						else if(type.equals("Uploaded"))
						{							
							//get expiry date from uploaded certificate
							final File keystore = SslToTcp.KEYSTORE.getKeystoreFile();
							
							if(keystore.exists())
							{
								final char[] password = SslToTcp.KEYSTORE.getKeystoreStorePassword().toCharArray();
								
								final KeyStore store = KeytoolUtil.loadKeystore(keystore, password);
								
								final long expiry = KeyStoreUtility.getExpiryDate(store);
								
								if(expiry > 0)
								{
									final int days = (int)Math.max(0, (expiry - System.currentTimeMillis()) / (1000*60*60*24));
									
									System.out.println("[ProxyServer] Keystore certificate will expire on " + expiry + " (" + days + " days)");
								}
							}
						}
					}
				}
				catch(final Throwable t)
				{
					t.printStackTrace();
				}
				
				// Reset after every pass, including a failed one. A forced renewal is therefore
				// tried once, not repeated daily.
				forceRenew = false;
				
				// Releases any caller blocked in renewNowAndBlock.
				synchronized(BLOCK)
				{
					BLOCK.notify();
				}
				
				try
				{
					synchronized (LOCK)
					{
						// Checks again after 86,400,000 ms (one day), or sooner if LOCK is
						// notified.
						LOCK.wait(24*60*60*1000);
					}
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Searches the sh sessions before the sg sessions and returns the first match. Returns null
	 * when no live session has this ID.
	 */
	public SessionPerformance getPerformanceMetricsFor(String sessionID)
	{
		for(ShConcurrencyPiper cpipe : sh_live_list)
		{
			final String sid = cpipe.session.getSessionID();
			
			if(sid.equals(sessionID))
			{
				return cpipe.lastReportedPerformanceStats;
			}
		}
		
		for(SgConcurrencyPiper cpipe : sg_live_list)
		{
			final String sid = cpipe.session.getSessionID();
			
			if(sid.equals(sessionID))
			{
				return cpipe.lastReportedPerformanceStats;
			}
		}
		
		return null;
	}	

	@Override
	public AppProfile getAppProfile(String appProfileID)
	{
		return appProfiles.getProfile(appProfileID);
	}

	public AppProfile[] getProfiles()
	{
		return appProfiles.getProfiles();
	}
}
