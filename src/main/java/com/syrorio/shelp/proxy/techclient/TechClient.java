/*
 * Runs the technician side of the link to a support server over one socket. The constructors call
 * createTechClient, which exchanges build dates, performs a BCUtil key handshake, logs in through
 * any code or challenge rounds, reads the login reply into fields, and then splits the socket into
 * multiplexed channels. Channel 0 carries request/reply transactions, channel 1 carries pushed
 * notifications, and channel 2 is handed out as the user connect plane. Nearly every public method
 * builds a Message with a numeric type and passes it to doTransact, which waits for and checks the
 * reply, or to doSend, which does not wait. The Notifier thread reads pushed messages into the
 * Processor queue, and the Processor turns them into TechClientListener calls and updates the
 * license, limit and alert count fields that the getters read. No transaction can run until login
 * has finished inside the constructor, and reconnect repeats that whole sequence on the same
 * object.
 */
package com.syrorio.shelp.proxy.techclient;

import bcutil.BCUtil;
import bcutil.BCUtilInputStream;
import bcutil.BCUtilOutputStream;
import bcutil.SingleStringKeyHashProvider;

import com.syrorio.BuildDateUtil;
import com.syrorio.CentralDebugging;
import com.syrorio.ServerManagement;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.utils.ProxyUtil;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.profiles.model.AppProfile;
import com.syrorio.profiles.model.ProfileType;
import com.syrorio.sdemo.AttendeeInfo;
import com.syrorio.sdesktop.SessionPerformance;
import com.syrorio.sdesktop.common.OpusConfig;
import com.syrorio.sgateway.SGHttpsUtil;
import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.shelp.common.ConnectedTarget;
import com.syrorio.shelp.common.Invitation;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.common.ProxyConnectSettings;
import com.syrorio.shelp.common.history.SearchConfig;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.common.properties.AbstractProperties;
import com.syrorio.shelp.common.properties.ServerProperties;
import com.syrorio.shelp.common.properties.SessionProperties;
import com.syrorio.shelp.common.properties.TechProperties;
import com.syrorio.shelp.common.properties.WindowBoundsUtil;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxGroup;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResource;
import com.syrorio.shelp.licence.License;
import com.syrorio.shelp.mdupload.SecMsgDecryptionError;
import com.syrorio.shelp.mdupload.fs.FSMirror;
import com.syrorio.shelp.mdupload.fs.GFile;
import com.syrorio.shelp.mdupload.fs.LocalFS;
import com.syrorio.shelp.mdupload.fs.TechClientFS;
import com.syrorio.shelp.proxy.DemoInfo;
import com.syrorio.shelp.proxy.LicenseConfig;
import com.syrorio.shelp.proxy.MiniClient;
import com.syrorio.shelp.proxy.SessionLimitExceededException;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.Templates;
import com.syrorio.shelp.proxy.authentication.TOTPAuthenticator;
import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.config.TransientTechGroup;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.proxy.history.HistoryMetrics;
import com.syrorio.shelp.proxy.logging.QuaneVikEventRepository;
import com.syrorio.shelp.proxy.logging.QuaneVikLogEvent;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.proxy.types.NetAdapter;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.proxy.types.SupportSession;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;
import com.syrorio.shelp.proxy.types.apptunnel.AppTunnelSpecification;
import com.syrorio.shelp.tech.ClientNotificationUtil;
import com.syrorio.shelp.tech.TechHelpUIArguments;
import com.syrorio.shelp.tech.admin.BrandingSettings;
import com.syrorio.shelp.tech.admin.enterprise.PeerConfig;
import com.syrorio.shelp.tech.alerts.alerts.contents.table.AlertLiveInfoProvider;
import com.syrorio.shelp.tech.appprofile.AppProfileUtils;
import com.syrorio.shelp.tech.authentication.TwoTierCodeEntryGlassDialog;
import com.syrorio.shelp.tech.gstarted.TrialUtils;
import com.syrorio.shelp.tech.history.HistoryListener;
import com.syrorio.shelp.tech.invitations.InvitationConfiguration;
import com.syrorio.shelp.tech.reporting.ReportRequest;
import com.syrorio.shelp.tech.reporting.ReportResult;
import com.syrorio.shelp.tech.video.TechVideoRepository;
import com.syrorio.shelp.util.BCUtilMessenger;
import com.syrorio.shelp.util.ChainedLinkStatusListener;
import com.syrorio.shelp.util.FixedByteBuffer;
import com.syrorio.shelp.util.GenericSync;
import com.syrorio.shelp.util.KeytoolUtil;
import com.syrorio.shelp.util.MachineStream;
import com.syrorio.shelp.util.OneClock;
import com.syrorio.shelp.util.P2PSock;
import com.syrorio.shelp.util.PropertiesToMessage;
import com.syrorio.shelp.util.SHelpNodelinkConnector;
import com.syrorio.shelp.util.SHelpNodelinkPatcher;
import com.syrorio.shelp.util.WebTransactionToken;
import com.syrorio.shelp.util.WebTransactor;
import com.syrorio.shelp.util.WindowsFirewallUtil;
import com.syrorio.tests.Testing;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.FileUtils;
import com.syrorio.utils.KeyStoreUtility;
import utils.stream.StreamUtils;
import com.syrorio.utils.authentication.LDAPAuthenticator;
import com.syrorio.utils.authentication.LDAPProperties;
import utils.multiplex.MultiplexerInputStream;
import utils.multiplex.MultiplexerOutputStream;
import com.syrorio.utils.os.SystemInfo;
import com.syrorio.utils.zip.GZIPer;

import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import dortanix.failover.FailoverMonitor;
import dortanix.jwutils.JWGenericOS;
import dortanix.jwutils.JWSockIPC;
import dortanix.jwutils.JWSystem;
import dortanix.jwutils.test.JWTesting;
import dortanix.updater.JWLaunchProperties;

import utils.ddebug.DDLog;
import utils.loggingframework.events.LogEvent;
import utils.message.transaction.multi.BasicMTTransactionClient;
import valriza.message.Message;
import utils.message.MessageUtils;
import utils.multiplex.FastMxInputStream;
import utils.multiplex.FastMxOutputStream;
import utils.progtools.BestCaseCompressor;
import utils.progtools.OnDemandThreadPool;
import utils.progtools.time.Time;
import utils.site.transact.TrialUtil;
import utils.switches.Switches;
import utils.udp.WakeOnLan;

public class TechClient implements PC, AbstractProperties.PropertiesSaver, AlertLiveInfoProvider {

    /**
     * Given to TechCredentials by createQuickClient, so that client logs in without a session
     * token to resume.
     */
    public static final byte[] NULL_SESSION_ID = null;

    /**
     * When true, createTechClient reads the server's /version page over plain HTTP, splits the
     * text on '-', joins the fourth and fifth parts into one number and sends a build date derived
     * from it instead of this build's own date.
     */
    public static boolean USE_FAKE_MAGIC = false;

    /**
     * 300000 ms is five minutes; createTechClient sets it as the default time the transaction
     * client waits for each reply.
     */
    private static final long MT_TRANS_RESPONSE_TIMEOUT = 300000L;

    /**
     * Request/reply client bound to multiplexer channel 0; doTransactionInternal sends every
     * encrypted request through it.
     */
    private BasicMTTransactionClient client;
    /**
     * mxout and mxin share the one socket among numbered channels: 0 for transactions, 1 for
     * notifications and 2 for the user connect plane.
     */
    private MultiplexerOutputStream mxout;
    private MultiplexerInputStream mxin;

    @SuppressWarnings("unused")
	private final boolean threadsLive = true;
    /**
     * Notifier reads channel 1 and hands each message to processor, which must already exist when
     * the notifier starts. Poller wakes every ten seconds for as long as the current notifier
     * thread is alive.
     */
    private Notifier notifier;
    private Poller poller;
    private Processor processor;

    /**
     * Receives login prompts during construction and every dispatched notification afterwards.
     */
    private TechClientListener listener;
    /**
     * Built from the login reply; connect replaces its permissions when a machine session is
     * opened.
     */
    private TransientTechUser techUser;


    private String host;
    private int port;
    /**
     * Both network IDs are set only by connect, from the fourth and third strings of its reply,
     * and stay null until then.
     */
    private String techNetID;
    private String custNetID;
    /**
     * Set by each session count notification (type 10004000) using the trial rules in
     * processNotify.
     */
    private boolean overMachineLimit;
    /**
     * The one connection to the server; after login its streams are read only through mxin and
     * mxout.
     */
    private NodeLink sock;

    /**
     * langfilename names the language file handed to the session UI; lang looks up error text by
     * the key a failed reply carries, and may be null, in which case the default text is kept.
     */
    private String langfilename;
    private ResourceBundle lang;

    /**
     * First set from the login reply, then replaced by the host name of each non-null server
     * config passed to the listener registered in createTechClient.
     */
    private String virtualHostname;

    /**
     * Replies fetched ahead of time. doTransactionInternal removes the first entry whose type
     * matches a request, so each entry answers one call; null when nothing is cached.
     */
    private ArrayList<Message> prefetchedIDToMessageResultsList = null;

    /**
     * Guards prefetchedIDToMessageResultsList for both the prefetch methods and
     * doTransactionInternal.
     */
    private final Object PREFETCH_CACHE_LOCK = new Object();

    private final ArrayList<NewServerConfigListener> newServerConfigListeners = new ArrayList<NewServerConfigListener>();

    /**
     * Read once from the login reply and never changed afterwards.
     */
    private long oldestHistoricalSession;

    /**
     * Both license fields are set at login and again by each license change notification;
     * serverLicense is null when the server sends an empty byte array.
     */
    private int serverLicenseMode;
    private License serverLicense;

    /**
     * The same object may be shared with forked clients. Login replaces its session token, and
     * storeServerConfiguration replaces its password.
     */
    private TechCredentials credentials;

    // Technician session limit as last reported by the server's session count notifications.
    private int sessionLimit;
    /**
     * Returns 0 until the first session count notification arrives, since the field is only set
     * there.
     */
    public int getSessionLimit() {
        return sessionLimit;
    }

    /**
     * Replaced as a whole map by each alert count notification (type 10021000) rather than updated
     * entry by entry.
     */
    private HashMap<String, Integer> alertTargetCounts = new HashMap<String, Integer>();

    /**
     * Set at the start of every createTechClient call, reconnect included, so it points at the
     * most recently constructed or reconnected client.
     */
    public static TechClient LAST_INSTANCE;

    /**
     * True only while connect is running; the two notifications about the remote side accepting or
     * updating are passed on only during that window.
     */
    private boolean doSgUpdatingNotifications = false;

    private ArrayList<HistoryListener> historyListeners = new ArrayList<HistoryListener>();

    /**
     * The server key hash that BCUtil saved during the login handshake.
     */
    String pubKeyHashFromConnect;

    /**
     * Adds to the current map only; the next alert count notification replaces the whole map and
     * drops this entry.
     */
    public void debug_addAlertTargetCount(String id, Integer count) {
        alertTargetCounts.put(id, count);
    }

    @Override
    public int getTargetCountForAlert(String id) {
        try {
            return alertTargetCounts.get(id).intValue();
        } catch (Exception x) {
            return 0;
        }
    }

    public License getServerLicense() {
        return serverLicense;
    }

    public int getServerLicenseMode() {
        return serverLicenseMode;
    }

    /**
     * A business trial grants the feature whatever the license says. Otherwise the license
     * decides, and with no license the answer is false.
     */
    public boolean allowsProvider() {
        if (TrialUtils.getTU().amTrialling(TrialUtil.FEATURE_BIZ)) {
            return true;
        }

        if (serverLicense != null) {
            return serverLicense.allowsProvider();
        }

        return false;
    }

    /**
     * Same order of checks as allowsProvider: business trial first, then the license, then false.
     */
    public boolean allowsAlerts() {
        if (TrialUtils.getTU().amTrialling(TrialUtil.FEATURE_BIZ)) {
            return true;
        }

        if (serverLicense != null) {
            return serverLicense.allowsAlerts();
        }

        return false;
    }

    /**
     * Same order of checks as allowsProvider: business trial first, then the license, then false.
     */
    public boolean allowsMassNotify() {
        if (TrialUtils.getTU().amTrialling(TrialUtil.FEATURE_BIZ)) {
            return true;
        }

        if (serverLicense != null) {
            return serverLicense.allowsMassNotify();
        }

        return false;
    }

    /**
     * Same order of checks as allowsProvider: business trial first, then the license, then false.
     */
    public boolean allowsMassToolbox() {
        if (TrialUtils.getTU().amTrialling(TrialUtil.FEATURE_BIZ)) {
            return true;
        }

        if (serverLicense != null) {
            return serverLicense.allowsMassToolbox();
        }

        return false;
    }

    /**
     * Checks a password re-entered to unlock the console against the one this client logged in
     * with.
     */
    public boolean reauthenticate(String password) {
        // Compares against the password held in credentials, which storeServerConfiguration
        // overwrites with the server password. After a config save, the new value is the one
        // accepted here. A null argument is always refused.
        return password != null && password.equals(credentials.getPassword());
    }

    /**
     * Sends a batch of session events (the session start time and ID, then one message per event),
     * with the same type the web transactor uses. A server that keeps no session events answers
     * with another type, which throws.
     */
    public void sendSessionEvents(Message events) throws Exception {
        Message m = new Message(68009);
        m.append(events);
        // doTransact already throws for error replies; a compressed (type 2) reply comes back as
        // its unpacked message, so this check rejects anything whose final type is not 1.
        Message ret = doTransact(m);
        if (ret == null || ret.getType() != 1) throw new IOException("Session events refused by the server");
    }

    /**
     * Fixed at false for this client type.
     */
    public boolean isMonitoringOnly() {
        return false;
    }

    /**
     * Reads the permissions of the user from the login reply, or those replaced by the latest
     * machine connect.
     */
    public TechGroupPermissions getPermissions() {
        return techUser.getPermissions();
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getPubKeyHashFromConnect() {
        return pubKeyHashFromConnect;
    }

    public boolean isQuaneVikAdminUser() {
        return credentials.isQuaneVikAdminUser();
    }

    public boolean canAdministerServer() {
        // Either the admin flag in the login credentials or the server-admin permission of the
        // technician's group is enough.
        return credentials.isQuaneVikAdminUser() || getPermissions().canAdminServer();
    }

    public String getLoginUsername() {
        return credentials.getUsername();
    }

    // Sometimes we will need to update various components of the main GUI based on server config that is loaded
    // later than at the start. Primarily so the Administration screen is aware of the virtual host.
    private void addNewServerConfigListener(NewServerConfigListener listener) {
        newServerConfigListeners.add(listener);
    }

    // Listens for the server configuration being updated from the server
    public interface NewServerConfigListener {
        /**
         * Called on the thread that fetched or stored the config, once per registered listener in
         * registration order.
         */
        void loadedNewConfig(ServerConfig config);
    }

    // Interface to communicate with SH Headless IOinterface
    public interface HeadlessMessageListener {
        /**
         * startClient passes the ID returned by prepareMachineForConnect here when a port forward
         * request carries a listener.
         */
        public void setSessionID(String ID);
        public void newMessage(String text);
        public void sessionClosed();
        public void sessionConnected();
        public void setLocalPort(int port);
        public void registerIPCHandler(TechClientIPCHandler handler);
        public String getMachinePassword();
    }

    /**
     * Each createTechClient call, reconnect included, registers one more host name listener, so
     * all registered listeners run here in the order they were added.
     */
    private void notifyServerConfigListeners(ServerConfig newConfig) {
        for (NewServerConfigListener listener : newServerConfigListeners) {
            listener.loadedNewConfig(newConfig);
        }
    }

    /**
     * Passes no status listener; the four-argument form below does the actual forking.
     */
    public TechClient(TechClient forkFrom, boolean inSession, TechClientListener listener) throws Exception {
        this(forkFrom, inSession, listener, null);
    }

    public TechClient(TechClient forkFrom, boolean inSession, TechClientListener listener, NodeLinkStatusListener status) throws Exception {
        // Reuses the original's language, address and the same credentials object, so the session
        // token set by this login is also what the original sees.
        this(forkFrom.langfilename, forkFrom.lang, forkFrom.host, forkFrom.port, forkFrom.credentials, inSession, listener, status);
    }

    public static TechClient createQuickClient(String username, String password) throws Exception {
        // Host and port come from the update URL. URL.getPort gives -1 when the URL names no port,
        // so the scheme's default is used; for an https URL without a port that is 443.
        URL url = new URL(JWSystem.getUpdateURL());
        String host = url.getHost();
        int port = url.getPort();
        if (port == -1) {
            port = url.getDefaultPort();
        }
        return new TechClient("en", null, host, port, new TechCredentials(username, password, NULL_SESSION_ID),
	                              false, new TechClientAdapter());
    }

    /**
     * Uses a TechClientAdapter as listener, no status listener and the default prefetch list.
     * acceptAnyPkhash lets the handshake skip checking the server key hash.
     */
    public TechClient(String langfilename, ResourceBundle lang, String host, int port, TechCredentials credentials,
                      boolean inSession, boolean acceptAnyPkhash) throws Exception {
        createTechClient(langfilename, lang, host, port, credentials, inSession, new TechClientAdapter(), null, null, acceptAnyPkhash);
    }

    // Constructor for contacting non-local server
    public TechClient(String langfilename, ResourceBundle lang, String host, int port, TechCredentials credentials,
                      boolean inSession, TechClientListener listener) throws Exception {
        // Delegates with no status listener; prefetching falls back to the default message types.
        this(langfilename, lang, host, port, credentials, inSession, listener, null);
    }

    // Constructor for contacting local server
    public TechClient(String langfilename, ResourceBundle lang, TechCredentials credentials, boolean inSession,
	                      TechClientListener listener, NodeLinkStatusListener status) throws Exception {
        // Null host with port -9999 is the pair createTechClient checks to open the local server
        // connection instead of a network address.
        this(langfilename, lang, null, -9999, credentials, inSession, listener, status);
    }

    public TechClient(String langfilename, ResourceBundle lang, String host, int port, TechCredentials credentials,
                      boolean inSession, TechClientListener listener, NodeLinkStatusListener status)
            throws Exception, TwoTierCodeEntryGlassDialog.SwitchUserException {
        // Passes a null prefetch list, which createTechClient replaces with the default message
        // types.
        this(langfilename, lang, host, port, credentials, inSession, listener, status, null);
    }

    public TechClient(String langfilename, ResourceBundle lang, String host, int port, TechCredentials credentials,
                      boolean inSession, TechClientListener listener, NodeLinkStatusListener status,
                      int[] messageIDsToPrefetch) throws Exception, TwoTierCodeEntryGlassDialog.SwitchUserException {
        // The server key hash is always checked here when one is configured, since acceptAnyPkhash
        // is false.
        createTechClient(langfilename, lang, host, port, credentials, inSession, listener, status, messageIDsToPrefetch, false);
    }

    /**
     * Runs the whole login in fixed order: connect, exchange build dates, handshake, send
     * credentials, answer code and challenge rounds, read the session data, set up the multiplexer
     * and threads, then fetch the prefetched and startup data. A failure before the threads start
     * throws out of the constructor; the last three fetches only print their errors.
     */
    private void createTechClient(String langfilename, ResourceBundle lang, String host, int port, TechCredentials credentials,
                                  boolean inSession, TechClientListener listener, NodeLinkStatusListener status,
                                  int[] messageIDsToPrefetch, boolean acceptAnyPkhash) throws Exception,
                                                                               TwoTierCodeEntryGlassDialog.SwitchUserException {
        LAST_INSTANCE = this;
        this.langfilename = langfilename;
        this.lang = lang;

        this.host = host;
        this.port = port;
        this.listener = listener;

        this.credentials = credentials;

        // Setup a socket according to whether we are talking a local instance or remote one.
        if (host == null && port == -9999) { // this is the signal we are contacting the local proxy server.
            // The connector is given the status listener early so link changes during login are
            // reported.
            Debugger.info("[TechClient] Connecting to local server");
            sock = SHelpNodelinkConnector.getLocalProxyServerConnection(status);
        } else {
            Debugger.info("[TechClient] Connecting to " + host + ":" + port);
            sock = SHelpNodelinkConnector.getConnection(host, port, status);
        }
        // The friendly name labels this link in connection logging.
        sock.setFriendlyName("TechClient");


        System.out.println("[TechClient] Connection OK (took " + Time.time() + ") sending protocol version");

        // The version text must split on '-' into at least five parts, or the array access throws
        // and the login fails.
        if(USE_FAKE_MAGIC) {
            URL url = new URL("http://" + host + ":" + port + "/version");
            InputStream in = url.openStream();
            String[] sb = StreamUtils.readAllAsStringUTF8(in).split("-");
            try {
                in.close();
            } catch (Throwable e) {
            }
            System.out.println("[TESTING] Faking build number to match server");
            String build = sb[3] + sb[4];
            long YMDHMS = Long.parseLong(build);
            // The derived value stands in for this build's date so the server sees a matching
            // build.
            StreamUtils.writeLong(sock.getOutputStream(), BuildDateUtil.getFakeTechMagicBuildDate(YMDHMS));
            sock.getOutputStream().flush();
        } else {
            // The server answers with a long of its own, read just below.
            StreamUtils.writeLong(sock.getOutputStream(), BuildDateUtil.getTechMagicBuildDate());
            sock.getOutputStream().flush();
        }

        InputStream in = sock.getInputStream();
        try {
            // The server's answer is read but not compared; only a failed read, such as the stream
            // closing, is treated as a wrong or incompatible server.
            StreamUtils.readLong(in);
        } catch (Exception e) {
            throw new IOException("Server does not appear to be a QuaneVik server or is an incompatible version");
        }

        System.out.println("[TechClient] Protocol version OK, setting up encryption");

        System.out.println("[TechClient] Setting up encryption (BCU)");
        // The expected key hash is dropped when testing, when the launch setup is absent, when
        // acceptAnyPkhash is set, or when it is empty. Only a non-empty configured hash leads to a
        // checked handshake.
        String pkhash = JWLaunchProperties.getProperty("shpkhash");
        if (JWTesting.amTesting()) {
            pkhash = null;
        } else if (!JWLaunchProperties.isDortaNixSetup()) {
            pkhash = null;
        } else if (acceptAnyPkhash) {
            pkhash = null;
        } else if (pkhash != null && pkhash.length() == 0) {
            pkhash = null;
        }

        System.out.println("[SDesktopServerController] Expected server pkhash: " + pkhash);
        BCUtil bcu = new BCUtil();
        // With no expected hash, BCUtil is told a valid hash is not required; otherwise it gets a
        // provider holding the one hash the server key must match.
        if (pkhash == null) {
            bcu.setValidHashRequired(false);
        } else {
            bcu.setClientRsaKeyPairHashNoRecovery(new SingleStringKeyHashProvider(pkhash));
        }

        // Repeats the relaxation for the no-setup case; pkhash is already null there, so the first
        // branch above has already applied it.
        if (pkhash == null && !JWLaunchProperties.isDortaNixSetup()) {
            bcu.setValidHashRequired(false);
        }

        // From here every login message is encrypted with this BCUtil through BCUtilMessenger;
        // later it also wraps every transaction.
        bcu.handshake(sock.getInputStream(), sock.getOutputStream(), true, null);

        // Kept for getPubKeyHashFromConnect and sent with migration requests.
        pubKeyHashFromConnect = bcu.getSavedPublicKeyAuthHash();

        // Test hook that stops the process after the secure link is up and before any credentials
        // are sent.
        if (Testing.queryTestingBoolean("TEST_QUIT_TECHUI_BEFORE_LOGIN_ATTEMPT")) {
        	JWTesting.reportSuccess("TechUI Launch");
        	System.out.println("[TESTING] TechClient has established a connection but will not send credentials, exiting!");
        	System.exit(0);
        }

        // Prepare and send login credentials to the server.
        System.out.println("[TechClient] Sending credentials (session token provided is " + credentials.hasSessionToken() + ")");
        // The server reads these fields in order: username, password, session token, any remember
        // key saved for this user at host:port, and the app profile ID or an empty string.
        Message m = new Message();
        m.append(credentials.getUsername());
        m.append(credentials.getPassword());
        m.append(credentials.getSessionToken());
        // The remember key is stored per user and per host:port, so a key saved for one server is
        // never offered to another.
        String existingKey = TechTwoTierKeyManager.getKeyFor(credentials.getUsername(), host + ":" + port);
        m.append(existingKey);
        if (AppProfileUtils.usingAppProfile()) {
            m.append(AppProfileUtils.getAppProfileIDorNull());
        } else {
            m.append("");
        }

        BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), m);
        sock.getOutputStream().flush();

        // The status decides the next step: 100 asks for an emailed code, 150 is a challenge, 140
        // starts app authenticator setup, 120 asks for a code without an address, and 1 means
        // success.
        int success = StreamUtils.readInt(sock.getInputStream());
        boolean readRememberKey = false;

        int originalSuccessCode = success;
        // The listener's retry flag is !first && !rerequest. First round: false. The server
        // repeats the same status after a code was sent: true, since the code was not accepted.
        // The user entered nothing: false again.
        if (success == 100 || success == 150) {
            boolean first = true;
            boolean rerequest = false;
            while (success == 100 || success == 150) {

                Message etmp = BCUtilMessenger.readMsg(bcu, sock.getInputStream());

                TechClientListener.TwoTierResponse responseCode;
                if (success == 100) { // Authentication code by email
                    String emailAddress = etmp.getNextString();
                    boolean allowRemember = etmp.getNextBoolean();
                    responseCode = listener.requestTwoTierCode(!first && !rerequest, emailAddress, allowRemember);
                } else { // Authentication challenge from the server
                    String replyMessage = etmp.getNextString();
                    responseCode = listener.processAuthenticationChallenge(!first && !rerequest, replyMessage);
    
                }
    
                Message response = new Message();
                // A cancelled prompt or an empty code is answered with an empty message of type
                // 110 and marks the next round as a re-request.
                if (responseCode == null || responseCode.enteredCode == null) {
                    rerequest = true;
                    response.setType(110);
                } else {
                    rerequest = false;
                    response.append(responseCode.enteredCode);
                    // Only the emailed code path adds the remember choice and this machine's host
                    // name after the code.
                    if (success == 100) {
                        response.append(responseCode.rememberMachine);
                        response.append(getMachineHostname());
                    }
                }

                BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), response);
                sock.getOutputStream().flush();
                InputStream inputStream = sock.getInputStream();
                success = StreamUtils.readInt(inputStream);

                // Tracks only the latest round, so the remember key is read later only if the last
                // accepted answer asked for it.
                readRememberKey = responseCode != null && responseCode.rememberMachine;

                // A changed status, for example 100 turning into 150, resets first so the new kind
                // of prompt starts without the retry flag.
                if (originalSuccessCode == success) {
                    first = false;
                } else {
                    originalSuccessCode = success;
                    first = true;
                }
            }
        }

        InputStream inputStream = sock.getInputStream();

        // The setup message gives the key, user name, host name and code length for the
        // authenticator, all read before any prompt.
        if (success == 140) { // Two tier set-up for the profile
            Message readMessage = BCUtilMessenger.readMsg(bcu, sock.getInputStream());
            String totpKey = readMessage.getNextString();
            String totpUsername = readMessage.getNextString();
            String hostname = readMessage.getNextString();
            int length = readMessage.getNextInt();

            // Safety escape - don't allow infinite attempts.
            int maxTries = 10;

            while (success == 140) {
                if (--maxTries == 0) {
                    throw new IOException("Quitting after 10 app setup attempts");
                }
                long testCode = listener.requestAppAuthenticationSetup(totpKey, totpUsername, hostname, length);

                // -1 means the user has chosen to quit.
                if (testCode == -1) {
                    throw new QuitLoginException();
                }
                // The code goes back as a long; the server replies with another status, and 140
                // repeats the prompt.
                Message response = new Message();
                response.append(testCode);
                BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), response);
                sock.getOutputStream().flush();
                success = StreamUtils.readInt(inputStream);
            }

            // Runs only when the loop ends with some other status; the quit and the too-many-tries
            // paths throw before it.
            listener.closeAppAuthenticationSetup();
        }

        boolean first = true;
        // first is cleared after the first answer, so every later prompt in this loop is shown as
        // a retry.
        while (success == 120) {


            // Each round starts with a message holding just the allow-remember flag.
            Message message = BCUtilMessenger.readMsg(bcu, sock.getInputStream());

            boolean allowRemember = message.getNextBoolean();

            TechClientListener.TwoTierResponse responseCode = listener.requestTwoTierCode(!first, null, allowRemember);
            Message response = new Message();
            response.append(responseCode.enteredCode);
            response.append(responseCode.rememberMachine);
            response.append(getMachineHostname());
            BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), response);
            sock.getOutputStream().flush();
            success = StreamUtils.readInt(inputStream);

            readRememberKey = responseCode.rememberMachine;
            first = false;
        }

        // Any final status other than 1, including one this method has no branch for, ends the
        // login as a wrong password.
        if (success != 1) {
            throw new WrongPasswordException("Login failed - incorrect technician login password");
        }

        if (readRememberKey) {
            // The server sends the new remember key only after an answer that asked to remember,
            // which is what readRememberKey records.
            Message message = BCUtilMessenger.readMsg(bcu, sock.getInputStream());
            TechTwoTierKeyManager.setKeyFor(credentials.getUsername(), host + ":" + port, message.getNextString());
        }

        System.out.println("[TechClient] Technician authenticated.");

        // Fields in order: session token, user, virtual host name, oldest history time, license
        // mode, license bytes, trial markers, failover flag and failover URL.
        Message additionalMessage = BCUtilMessenger.readMsg(bcu, sock.getInputStream());
        credentials.setSessionToken(additionalMessage.getNextByteArray());

        techUser = TransientTechUser.fromMessage(additionalMessage.getNextMessage());

        virtualHostname = additionalMessage.getNextString();
        oldestHistoricalSession = additionalMessage.getNextLong();
        serverLicenseMode = additionalMessage.getNextInt();
        byte[] dat = additionalMessage.getNextByteArray();
        // An empty array means the server holds no license, and the license checks then answer
        // false unless a business trial applies.
        if (dat.length == 0) {
            serverLicense = null;
        } else {
            serverLicense = License.fromBytes(dat);
        }

        Message trials = additionalMessage.getNextMessage();
        storeTrialMarkers(trials);

        boolean applyFailoverUrl = additionalMessage.getNextBoolean();
        String failoverUrl = additionalMessage.getNextString();

        // The failover override is applied only outside the server's own JVM, so a server process
        // never changes its own failover URL.
        if (!ServerManagement.isServerJVM()) {
            System.out.println("[HAF] Apply failover URL override: " + applyFailoverUrl);
            System.out.println("[HAF] Failover URL override: " + failoverUrl);
            if (applyFailoverUrl) {
                FailoverMonitor.overrideFailoverURL(failoverUrl);

                try {
					// The extra setup check is optional and its errors are only printed, so a
					// failing check does not stop the login.
					if (Switches.SH_failoverCheckAfterOverride) {
                        FailoverMonitor.checkSetup(true);
                    }
                } catch(Throwable x) {
                    x.printStackTrace();
                }
            }
        }

        // Keep the virtual hostname in step with newly loaded server configs
        addNewServerConfigListener(new NewServerConfigListener() {
            @Override
            public void loadedNewConfig(ServerConfig config) {
                if (config != null) {
                    virtualHostname = config.getHostname(null);
                }
            }
        });

        System.out.println("[TechClient] Setting up proxy demultiplexer");
        // The raw streams now belong to the multiplexer; the plain reads above must all finish
        // before this point.
        mxout = new MultiplexerOutputStream(sock.getOutputStream());
        mxin = new MultiplexerInputStream(sock.getInputStream(), "TechClient-ProxyDemultiplexer");
        mxin.showBufferMaxouts(true);

        // The handshake key is reused to wrap and unwrap each transaction's bytes.
        trans_BCU = bcu;

        client = new BasicMTTransactionClient(
                mxin.getInputStream((short) 0, "Tech Server Plane"),
                mxout.getOutputStream((short) 0));

        // Replies slower than five minutes fail the transaction.
        client.setDefaultResponseTimeout(MT_TRANS_RESPONSE_TIMEOUT);
        // On reconnect the old threads are told to stop. The Notifier checks its flag only between
        // messages, so an old one can stay in a blocked read until its stream ends.
        if (notifier != null) {
            notifier.die();
        }
        if (processor != null) {
            processor.die();
        }
        // The processor starts before the notifier because the notifier passes each message
        // straight to the processor field.
        processor = new Processor();
        processor.start();
        notifier = new Notifier(bcu, mxin.getInputStream((short) 1, "Tech Notify Plane"));
        notifier.start();
        // A live poller is kept across reconnects; it checks the current notifier field on each
        // pass.
        if (poller == null || !poller.isAlive()) {
            poller = new Poller();
            poller.start();
        }

        if (messageIDsToPrefetch == null) {
            // The defaults are the types used by fetchKeyServerSwitches, fetchProperties and
            // getLastBackup just below, so those three calls are answered from the cache in one
            // round trip.
            messageIDsToPrefetch = new int[] {100000, 16000, 68002};
        }

        System.out.println("[TechClient] Prefetching common requests");
        // Unlike the fetches below, a prefetch failure is not caught and aborts construction.
        prefetchAndCacheSimpleRequests(messageIDsToPrefetch);

        // Each startup fetch has its own try so one failure neither skips the others nor undoes
        // the login.
        try {
            System.out.println("[TechClient] Fetching technician properties and settings.");
            fetchProperties(inSession);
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
            // getLastBackup returns -1 only when the server sends an empty reply, meaning no
            // backup time is known.
            showBackupWarning = (getLastBackup() == -1);
            System.out.println("[TechClient] Show backup warning? " + showBackupWarning);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Adds the status listener to the link and an out-of-band listener that reports the
        // localized customer link down text.
        if (status != null) {
            this.setLinkStatusListener(status);
        }
    }

    /**
     * Clears every local trial marker first, so features missing from the server's list end up
     * without a marker. The input is read as feature and marker pairs. An error partway leaves
     * only the pairs stored so far.
     */
    private void storeTrialMarkers(Message trials) {
        // Replace the local trial markers with those sent by the server
        try {
            TrialUtil tu = TrialUtils.getTU();
            System.out.println("[Trial] Clearing");
            tu.clearAllTrials();
            while (trials.hasNext()) {
                String feature = trials.getNextString();
                byte[] marker = trials.getNextByteArray();
                System.out.println("[Trial] Storing " + feature);
                tu.setRawLocalTrialMarker(feature, marker);
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * The reply is ignored; only a failure reply, which doTransact throws, reaches the caller.
     */
    public void requestComparativeStateDump(String machineID) throws Exception {
        Message m = new Message(170002);
        m.append(machineID);
        m = doTransact(m);
    }

    private String getMachineHostname() {
        return JWGenericOS.getInstance().getHostname();
    }

    /**
     * Can be answered from the prefetch cache after batchLoadAvatarDebuggingAndToolBox.
     */
    public ToolBox fetchToolBox() throws Exception {
        Message m = new Message(34200);
        m = doTransact(m);

        ToolBox toolBox = new ToolBox();
        toolBox.fromMessage(m, false);
        return toolBox;
    }

    /**
     * The server's reply is applied back onto the same ToolBox object, so the caller's box
     * reflects what the server stored.
     */
    public void saveToolBox(ToolBox box) throws Exception {
        System.out.println("[TechClient] Saving ToolBox with " + box.getAllItems().size() + " items");
        Message m = box.toMessage();
        m.setType(34100);
        m = doTransact(m);

        box.updateFromMessage(m);
        System.out.println("[TechClient] Updated ToolBox to " + box.getAllItems().size() + " items");
    }

    /**
     * Set once during construction from getLastBackup; false when that fetch failed.
     */
    private boolean showBackupWarning = false;

    public boolean shouldShowBackupWarning() {
        return showBackupWarning;
    }

    /**
     * The server's host name from its config or, while the config holds none, the address this client reached the
     * server on (the port left off when it is 80, as the server's own web address does).
     */
    public String getVirtualServerHostname() {
        if (virtualHostname == null || virtualHostname.length() == 0) {
            // With host h and port 8080 the result is "h:8080", while port 80 gives just "h".
            return port == 80 ? host : host + ":" + port;
        }
        return virtualHostname;
    }

    /**
     * Changes only the local copy, which startClient later passes to the session UI; nothing is
     * sent to the server.
     */
    public void setTechnicianDisplayName(String name) {
        if (name == null || name.trim().length() < 0) {
            return;
        }

        techUser.displayName = name;
    }

    /**
     * Identical to addLinkStatusListener; a listener added twice is called twice.
     */
    public void setLinkStatusListener(NodeLinkStatusListener status) {
        sock.addLinkStatusListener(status);
        sock.addOutOfBandListener(new ChainedLinkStatusListener(status, Language.get("CUSTOMER_LINK_DOWN")));
    }

    public void addLinkStatusListener(NodeLinkStatusListener status) {
        sock.addLinkStatusListener(status);
        sock.addOutOfBandListener(new ChainedLinkStatusListener(status, Language.get("CUSTOMER_LINK_DOWN")));
    }

    /**
     * Runs sends that the Swing event thread hands off and all subscription messages. The field
     * initializer runs before the constructor body, when the tech user is still unset, so the name
     * built here does not contain a real user.
     */
    private final OnDemandThreadPool edtPool
            = new OnDemandThreadPool("TechSubscriptions-" + getTechUser(), 1, 20, 5);

    /**
     * The message is sent later on a pool thread; the caller gets no result and no error.
     */
    private void doAsyncSubscriptionJob(Message m) {
        edtPool.runAsync(new SendOnlyJob(m));
    }

    /**
     * Errors are only printed, because no caller waits for the outcome.
     */
    class SendOnlyJob implements Runnable {
        final Message m;

        public SendOnlyJob(Message m) {
            this.m = m;
        }

        @Override
        public void run() {
            try {
                doSend(m);
            } catch (Throwable t) {
                System.out.println("***WARNING*** TC UI missed exception " + t);
                t.printStackTrace();
            }
        }
    }

    Object trans_LOCK = new Object();
    private BCUtil trans_BCU;

    /**
     * Waits for the reply, returning it after the error checks in doTransactionInternal.
     */
    private Message doTransact(Message m) throws Exception {
        return doTransactionInternal(m, true);
    }

    /**
     * Goes through the same path as doTransact and discards the checked reply; on the Swing event
     * thread it only queues the send.
     */
    private void doSend(Message m) throws Exception {
        doTransactionInternal(m, false);
    }

    /**
     * Steps in order: event thread hand-off, prefetch cache lookup, encrypted send and receive,
     * then reply type checks. Called from many threads; the transaction client is the only shared
     * part of the send path.
     */
    private Message doTransactionInternal(Message m, boolean requiresResponse) throws Exception {
        // On the Swing event thread, sends that need no reply move to edtPool so the UI does not
        // block. Transactions still run there, after a warning stack trace.
        if (SwingUtilities.isEventDispatchThread()) {
            if (!requiresResponse) {
                doAsyncSubscriptionJob(m);
                return null;
            } else {
                new Exception("***WARNING*** TC used on EDT").printStackTrace(System.out);
            }
        }

        // First, see if this is in the cache.
        Message orig = m;
        // Only the type is matched, not the request's arguments. A prefetched avatar, for example,
        // answers the next avatar request whatever login it names.
        synchronized (PREFETCH_CACHE_LOCK) {
            try {
                if (prefetchedIDToMessageResultsList != null) {
                    Message result = null;
                    for (int i = 0; i < prefetchedIDToMessageResultsList.size(); ++i) {
                        Message cachedMessage = prefetchedIDToMessageResultsList.get(i);
                        if (cachedMessage.getType() == m.getType()) {
                            result = prefetchedIDToMessageResultsList.remove(i);
                            break;
                        }
                        if (prefetchedIDToMessageResultsList.size() == 0) {
                            prefetchedIDToMessageResultsList = null;
                        }
                    }
                    if (result != null) {
                        return result;
                    }
                }
            } catch (Throwable t) {
                System.out.println("[TechClient] Cached result for message (" + m.getType() + ") could not be retrieved: " + t.getMessage());
            }
        }
        // Not in the cache, or the cache has been destroyed. Send the request.
        Message unencrypted_streamed = null;
        // The request is serialized, compressed when the switch is on, wrapped with the session
        // key, and sent as one byte array element. The reply's element 0 is undone in reverse
        // order, so both sides must agree on the compression switch.
        Message tmp = new Message();
        if (Switches.SH_compressTechTransactions) {
            tmp.append(trans_BCU.wrap(BestCaseCompressor.compress(MessageUtils.messageToBytes(m))));
        } else {
            tmp.append(trans_BCU.wrap(MessageUtils.messageToBytes(m)));
        }
        Message enc = client.doTransaction(tmp);
        byte[] tmpdat = (byte[]) enc.get(0);
        if (Switches.SH_compressTechTransactions) {
            m = MessageUtils.bytesToMessage(BestCaseCompressor.decompress(trans_BCU.unwrap(tmpdat)));
        } else {
            m = MessageUtils.bytesToMessage(trans_BCU.unwrap(tmpdat));
        }
        if (unencrypted_streamed != null) {
            System.out.println("Appending " + unencrypted_streamed.length() + " streamed messages...");
            m.appendAll(unencrypted_streamed);
            unencrypted_streamed = null;
        }

        // A type -1 reply may carry a language key as element 0. If lang has it, the translation
        // becomes the exception text; a missing key throws inside getString and the default text
        // stays.
        if (m.getType() == -1) {
            String msg = "Error processing this request";
            if (m.length() > 0 && (m.get(0) instanceof String)) {
                String key = (String) m.get(0);
                String value = null;
                try {
                    value = lang.getString(key);
                    if (value != null) {
                        msg = value;
                    }
                } catch (Throwable e) {
                }
            }

            System.out.println("[TechClient] ERROR in transaction " + m + " returned for " + orig);
            throw new Exception(msg);
        }
        if (m.getType() == -2) {
            throw new Exception("Unimplemented request");
        }
        // Type -3 is raised as SessionLimitExceededException with the server's text, so callers
        // can tell it apart from other failures.
        if (m.getType() == -3) {
            throw new SessionLimitExceededException((String) m.get(0));
        }
        if (m.getType() != 1 && m.getType() != 2) {
            throw new Exception("Unknown transaction failure " + m.getType());
        }
        // Type 2 carries a gzip-compressed message in element 0; the unpacked message is returned
        // in its place, with whatever type it carries.
        if (m.getType() == 2) {
            m = MessageUtils.bytesToMessage(GZIPer.s_decompress((byte[]) m.get(0)));
        }
        return m;
    }

    /**
     * The outer transaction carries the mini session ID and inner message. Its element 0 is the
     * inner reply, checked with the same codes except that -3 raises a plain Exception.
     */
    public Message doMiniClientTransaction(Message mcmsg, String miniSessionID) throws Exception {
        Message m = new Message(29000);
        m.append(miniSessionID);
        m.append(mcmsg);
        m = doTransact(m);
        m = (Message) m.get(0);
        if (m.getType() == -1) {
            String msg = "Error processing this request";
            if (m.length() > 0 && (m.get(0) instanceof String)) {
                String key = (String) m.get(0);
                String value = null;
                try {
                    value = lang.getString(key);
                    if (value != null) {
                        msg = value;
                    }
                } catch (Throwable e) {
                }
            }

            System.out.println("[TechClient-MiniClient]: ERROR " + m + " returned for MC transaction " + mcmsg);
            throw new Exception(msg);
        }
        if (m.getType() == -2) {
            throw new Exception("Unimplemented request");
        }
        if (m.getType() == -3) {
            throw new Exception((String) m.get(0));
        }
        return m;
    }

    /**
     * One cached screenshot per machine with the hash the server gave it; the hash is sent back in
     * the next thumbnail request for that machine.
     */
    class HashedThumb {
        final int hash;
        final String machineID;
        final Image jpeg;

        public HashedThumb(String machineID, int hash, Image jpeg) {
            this.machineID = machineID;
            this.hash = hash;
            this.jpeg = jpeg;
        }

        public String toString() {
            return machineID + "$" + hash;
        }
    }

    /**
     * Not synchronized; only precacheThumbnailsFor touches it.
     */
    private final HashMap<String, HashedThumb> screensMap = new HashMap<String, HashedThumb>();

    /**
     * The request pairs each machine ID with its cached hash, or 0 when nothing is cached. Empty
     * reply sub-messages leave the cached entry unchanged, and non-empty ones replace it.
     */
    public void precacheThumbnailsFor(String[] machines) throws Exception {
        Message m = new Message(110004);
        for (String machine : machines) {
            m.append(machine);
            HashedThumb ht = screensMap.get(machine);

            if (ht != null) {
                m.append(ht.hash);
            } else {
                m.append(0);
            }
        }
        m = doTransact(m);
        while (m.hasNext()) {
            Message sub = m.getNextMessage();
            if (sub.length() > 0) {
                String id = sub.getNextString();
                int hash = sub.getNextInt();
                byte[] dat = sub.getNextByteArray();
                HashedThumb ht = new HashedThumb(id, hash, ImageIO.read(new ByteArrayInputStream(dat)));
                screensMap.put(id, ht);
            }
        }
    }

    private final Object bs_LOCK = new Object();

    /**
     * Asks the server to prepare a large screenshot, waits for the ready notice, then fetches it
     * with a second request; an empty reply returns null.
     */
    public Image getBigScreen(String machineID) throws Exception {
        if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) {
            DDLog.log(machineID, "Asked to fetch big screenshot for " + machineID);
        }
        // The lock is held across the request, so the Processor's notifyAll for the ready notice
        // blocks until wait releases the lock and the notice cannot slip in before the wait. The
        // Processor stays blocked meanwhile.
        synchronized (bs_LOCK) {
            Message m = new Message(110006);
            m.append(machineID);
            m = doTransact(m);
            if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) {
                DDLog.log(machineID, "Requested big screenshot, waiting for arrival...");
            }
            // Returns after 60 seconds even without the notice, and the fetch below runs anyway.
            bs_LOCK.wait(60000);
            if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) {
                DDLog.log(machineID, "big screenshot ready");
            }
        }
        Message m = new Message(110005);
        m.append(machineID);
        if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) {
            DDLog.log(machineID, "fetching big screenshot");
        }
        m = doTransact(m);
        if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) {
            DDLog.log(machineID, "got big screenshot " + m);
        }
        if (m.length() > 0) {
            byte[] jpeg = m.getNextByteArray();
            return ImageIO.read(new ByteArrayInputStream(jpeg));
        }
        return null;
    }

    public String getServerStackdump() throws Exception {
        Message m = new Message(160001);
        m = doTransact(m);
        return m.getNextString();
    }

    public void setUploadDetails(String machineID) throws Exception {
        Message m = new Message(110002);
        m.append(machineID);
        // Sent without waiting for a reply.
        doSend(m);
    }

    public void switchMonitoring(boolean on, List<String> ids) throws Exception {
        // The on flag comes first, then every ID as its own element.
        Message m = new Message(110001);
        m.append(on);
        for (String id : ids) {
            m.append(id);
        }
        doSend(m);
    }

    public void switchMonitoredScreen(String machineID, boolean next, boolean big) {
        Message m = new Message(110007);
        m.append(machineID);
        m.append(next);
        m.append(big);
        try {
            doSend(m);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Holds the IDs queued by addMachinesToSubscribeList. It is swapped for a new message after
     * each send, so the queued job keeps sole use of the old one.
     */
    private Message subscribeMessage = new Message(13200);
    private final Object SUBSCRIBE_LOCK = new Object();
    private boolean ignoreSubscribes = false;

    // Queues machines to subscribe to, sending the list once it grows large.
    public void addMachinesToSubscribeList(Collection<Machine> machines) {
        synchronized (SUBSCRIBE_LOCK) {
            for (Machine machine : machines) {
                subscribeMessage.append(machine.getMachineID());
            }
            // Sends once the queue passes 1000 elements: 990 queued plus 20 more gives 1010 and
            // triggers a send of all 1010.
            if (subscribeMessage.length() > 1000) {
                sendSubscribeList();
            }
        }
    }

    public void ignoreSubscribeSends(boolean ignore) {
        // While true, sendSubscribeList returns early and IDs keep piling up in the pending
        // message until sends are allowed again.
        ignoreSubscribes = ignore;
    }

    // Just send any subscribe list that we are currently building up as appropriate.
    public void sendSubscribeList() {
        synchronized (SUBSCRIBE_LOCK) {
            if (subscribeMessage.length() == 0 || ignoreSubscribes) {
                return;
            }

            System.out.println("[TechClient] Sending subscribe list (size is " + subscribeMessage.length() + ")");
            doAsyncSubscriptionJob(subscribeMessage);
            subscribeMessage = new Message(13200);
        }
    }

    /**
     * Sent at once in its own message rather than joining the pending list; the extra machine,
     * when given, goes last.
     */
    public void subscribeToMachinesExpensive(Collection<Machine> machines, Machine extra) {
        Message m = new Message(13201);
        for (Machine machine : machines) {
            m.append(machine.getMachineID());
        }
        if (extra != null) {
            m.append(extra.getMachineID());
        }
        doAsyncSubscriptionJob(m);
    }

    public void clearMachineSubscriptions() {
        // Cleared on the server only; the pending subscribe list here is not emptied.
        Message m = new Message(13300);
        doAsyncSubscriptionJob(m);
    }

    public void renameMachine(String id, MachineName name) {
        // The new name is written into the same message after the ID; send errors are only
        // printed.
        Message m = new Message(13400);
        m.append(id);
        name.toMessage(m);
        try {
            doSend(m);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void removeOfflineMachine(Machine[] machines) throws Exception {
        Message m = new Message(13600);
        for (Machine machine : machines) {
            m.append(machine.getMachineID());
        }
        doSend(m);
    }

    public void moveMachines(Machine[] machines, String[] groupPath) {
        // The machine list and the group path are each preceded by their count; a null path is
        // sent as a count of 0, with no names.
        Message m = new Message(13500);
        m.append(machines.length);
        for (Machine machine : machines) {
            m.append(machine.getMachineID());
        }

        if (groupPath == null) {
            m.append(0);
        } else {
            m.append(groupPath.length);
            for (String group : groupPath) {
	            
                m.append(group);
            }
        }
        try {
            doSend(m);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Each event must be the repository's log event type or the cast throws. The reply holds
     * subject and content pairs in event order: event i's subject is element 2i and its content
     * 2i+1, so event 1 reads elements 2 and 3.
     */
    public void getTemplateEmailsForEvents(LogEvent[] logEvents) throws Exception {
        Message m = new Message(57000);
        m.append(logEvents.length);
        for (LogEvent logEvent : logEvents) {
            m.append(((QuaneVikLogEvent) logEvent).getEmailTemplateFile().toString());
        }
        m = doTransact(m);
        for (int i = 0; i < logEvents.length; ++i) {
            String subject = m.getAsString(2 * i);
            String content = m.getAsString(2 * i + 1);
            QuaneVikEventRepository.INSTANCE.putEmailTemplate(logEvents[i], subject, content);
        }
    }

    /**
     * Maps an activity ID first to the lock a waiting startMiniSession holds, then to the reply
     * Message the Processor puts in its place.
     */
    private final Object minis_LOCK = new Object();
    private final HashMap<String, Object> minis = new HashMap<String, Object>();

    private String previousCustomerOrMachineID;

    /**
     * The first reply gives an activity ID; the session details arrive later in a notification of
     * type 10015000. That handler swaps the lock for the reply and wakes this thread.
     */
    public MiniClient startMiniSession(String machineID) throws Exception {
        Message m = new Message(28000);
        m.append(machineID);
        m.append(System.currentTimeMillis());
        m = doTransact(m);
        String activity = m.getAsString(0);
        Object LOCK = new Object();
        synchronized (LOCK) {
            synchronized (minis_LOCK) {
                minis.put(activity, LOCK);
            }
            // Waits at most 45 seconds; if no reply has replaced the lock by then, the entry still
            // holds the lock object and the method throws.
            LOCK.wait(45000);
        }
        Object x;
        synchronized (minis_LOCK) {
            x = minis.get(activity);
        }
        if (x instanceof Message) {
            m = (Message) x;
            // The notification holds the mini session ID at element 0 and the gateway service
            // version at element 1.
            String miniSessionID = (String) m.get(0);
            String sgServiceVersion = (String) m.get(1);
            return new MiniClient(this, miniSessionID, sgServiceVersion);
        } else {
            throw new Exception("Mini session failed");
        }
    }

    public boolean testEmail(String emailHost, String emailPort,
	                                                       boolean tls,
	                                                       boolean ssl, String emailUsername,
	                                                       String emailPassword,
	                                                       String fromEmail, String emailAddy,
	                                                       boolean auth) throws Exception {
        // The server reads auth before the user name and password, an order that differs from this
        // method's parameters.
        Message m = new Message(32000);
        m.append(emailHost);
        m.append(emailPort);
        m.append(tls);
        m.append(ssl);
        m.append(auth);
        m.append(emailUsername);
        m.append(emailPassword);
        m.append(fromEmail);
        m.append(emailAddy);

        m = doTransact(m);
        // Element 0 is the result; on failure element 1 holds the server's message, which becomes
        // the exception text.
        boolean success = (Boolean) m.get(0);
        if (!success) {
            String message = (String) m.get(1);
            throw new Exception(message);
        }
        return true;
    }

    public String[] getCurrentlyConfiguredDetails() throws Exception {
        Message m = new Message(108000);
        m = doTransact(m);
        // Every reply element is returned as a string, in the order the server sent them.
        String[] result = new String[m.length()];
        for(int i = 0; i < m.length(); i++) {
            result[i] = m.getAsString(i);
        }

        return result;
    }

    public ArrayList testLDAPSearch(LDAPProperties ldapProperties) throws Exception {
        Message m = new Message(34000);
        m.append(ldapProperties.baseDN);
        m.append(ldapProperties.filter);

        m = doTransact(m);

        ArrayList result = new ArrayList();
        // Reply layout: success flag, then the result count, then that many results starting at
        // element 2.
        boolean success = (Boolean) m.get(0);
        if (!success) {
            String message = "Unknown";
            if (m.length() > 1) {
                message = (String) m.get(1);
            }
            throw new Exception(message);
        }
        int count = (Integer) m.get(1);
        for (int i = 0; i < count; i++) {
            result.add(m.get(i + 2));
        }

        return result;
    }

    public boolean testLDAPLogin(String username, String password, LDAPProperties ldapProperties) throws Exception {
        Message m = new Message(35000);
        m.append(ldapProperties.baseDN);
        m.append(ldapProperties.filter);
        m.append(username);
        m.append(password);
        m.append(ldapProperties.groups);

        // The simple-authentication flag goes after the groups, as the last field.
        m.append(ldapProperties.isSimple());

        m = doTransact(m);
        // Failure raises the server's text when present, or a fixed message.
        boolean success = (Boolean) m.get(0);
        if (!success) {
            String message = "Authentication Failed.";
            if (m.length() > 1) {
                message = (String) m.get(1);
            }
            throw new Exception(message);
        }
        return true;
    }

    public boolean testLDAPConnectSoServer(String ldapHost, String ldapPort, String authentication, boolean ssl,
	                                                                          String ldapUsername,
	                                                                          String ldapPassword) throws Exception {
        Message m = new Message(33000);
        m.append(ldapHost);
        m.append(ldapPort);
        m.append(authentication);
        m.append(ssl);
        m.append(ldapUsername);
        m.append(ldapPassword);
        m = doTransact(m);
        // Failure raises the server's text when present, or "Unknown".
        boolean success = (Boolean) m.get(0);
        if (!success) {
            String message = "Unknown";
            if (m.length() > 1) {
                message = (String) m.get(1);
            }
            throw new Exception(message);
        }
        return true;
    }

    /**
     * Reads three values in order into static settings: the large-scale flag, whether performance
     * metrics show in the access tab, and the default audio bit rate.
     */
    private void fetchKeyServerSwitches() throws Exception {
        Message m = new Message(100000);
        m = doTransact(m);
        CentralDebugging.VERY_LARGE_SCALE_SG = m.getNextBoolean();
        if (CentralDebugging.VERY_LARGE_SCALE_SG) {
            System.out.println("Operating for Very Large Scale SG Deployments");
        }
        ClientFeatures.showPerformanceMetricsInAccessTab = m.getNextBoolean();
        QuaneVikEventRepository.getRepository().setShowPerformanceEvent(ClientFeatures.showPerformanceMetricsInAccessTab);
        OpusConfig.bitRate = m.getNextInt();
        System.out.println("[TechClient] Default bitrate is " + OpusConfig.bitRate);
    }

    /**
     * Reply element 0 holds the technician UI properties, 1 the session properties and 2 the
     * server properties. Missing or empty arrays leave the current values.
     */
    private void fetchProperties(boolean inSession) throws Exception {
        Message m = new Message(16000);
        m = doTransact(m);
        if (m.length() > 0) {
            byte[] techui = (byte[]) m.get(0);
            byte[] session = (byte[]) m.get(1);
            byte[] server = (byte[]) m.get(2);
            // In a session window, the server properties are loaded too and session properties
            // save back through this client. Otherwise tech properties do.
            if (inSession) {
                if (session != null && session.length > 0) {
                    SessionProperties.INSTANCE.reinitFrom(session);
                }
                if (techui != null && techui.length > 0) {
                    TechProperties.INSTANCE.reinitFrom(techui);
                }
                if (server != null && server.length > 0) {
                    ServerProperties.INSTANCE.reinitFrom(server);
                }
                SessionProperties.INSTANCE.setRemoteStore(this);
            } else {
                if (session != null && session.length > 0) {
                    SessionProperties.INSTANCE.reinitFrom(session);
                }
                if (techui != null && techui.length > 0) {
                    TechProperties.INSTANCE.reinitFrom(techui);
                }
                TechProperties.INSTANCE.setRemoteStore(this);
            }
        }
    }

    public void deletePeerConfig(PeerConfig config) throws Exception {
        // The reply is ignored; a failure reply still throws from doTransact.
        Message m = new Message(192004);
        m.append(config.toMessage());
        m = doTransact(m);
    }

    public String getServerPeerName() throws Exception {
        Message m = new Message(192002);
        m = doTransact(m);
        return m.getNextString();
    }

    public void setServerPeerName(String name) throws Exception {
        Message m = new Message(192003);
        m.append(name);
        m = doTransact(m);
    }

    /**
     * One sub-message per peer, read until the reply runs out.
     */
    public ArrayList<PeerConfig> getPeerConfigs() throws Exception {
        Message m = new Message(192000);
        m = doTransact(m);
        ArrayList<PeerConfig> list = new ArrayList<PeerConfig>();
        while (m.hasNext()) {
            list.add(PeerConfig.fromMessage(m.getNextMessage()));
        }
        return list;
    }

    public void savePeerConfig(PeerConfig config, boolean reloadPeersOnServer) throws Exception {
        Message m = new Message(192001);
        m.append(reloadPeersOnServer);
		    
        m.append(config.toMessage());
        m = doTransact(m);
    }

    /**
     * Uses the same type as savePeerConfig with one reload flag and every config appended, so the
     * server receives them all in one request.
     */
    public void saveAllPeerConfigs(ArrayList<PeerConfig> configs, boolean reloadPeersOnServer) throws Exception {
        Message m = new Message(192001);
        m.append(reloadPeersOnServer);
        for (PeerConfig config : configs) {
            m.append(config.toMessage());
        }
        m = doTransact(m);
    }

    public void setServerTrialMarker(String feature, byte[] dat) throws Exception {
        Message m = new Message(18002);
        m.append(feature);
        m.append(dat);
        m = doTransact(m);
    }

    /**
     * Returns the first license the server lists, or null when it lists none.
     */
    public License getLicenseFromServer() throws Exception {
        Message m = new Message(18001);
        m = doTransact(m);
        Message license = (Message) m.get(0);
        ArrayList<License> licenseList = new ArrayList<License>();
        LicenseConfig.fromMessage(license, licenseList);
        if (licenseList.size() == 0) {
            return null;
        }
        return licenseList.get(0);
    }

    /**
     * Reply elements: server config, license list, default two-tier email texts and a Windows
     * flag. Null arguments skip their parts, but the four email templates are always replaced.
     */
    public boolean fetchServerConfiguration(ServerConfig serverConfig, ArrayList<License> licenseList) throws Exception {
        Message m = new Message(17000);
        m = doTransact(m);
        if (m.length() > 0) {
            Message server = (Message) m.get(0);
            Message license = (Message) m.get(1);
            Message defaultEmailContents = (Message) m.get(2);
            boolean isWindows = m.getAsBoolean(3);

            if (serverConfig != null) {
                serverConfig.fromMessage(server, false);
                notifyServerConfigListeners(serverConfig);
            }
            if (licenseList != null) {
                LicenseConfig.fromMessage(license, licenseList);
            }

            Templates.twoTierActivationSubject = defaultEmailContents.getAsString(0);
            Templates.twoTierActivationContent = defaultEmailContents.getAsString(1);
            Templates.adminTwoTierActivationSubject = defaultEmailContents.getAsString(2);
            Templates.adminTwoTierActivationContent = defaultEmailContents.getAsString(3);

            return isWindows;
        } else {
            // An empty reply changes nothing and reports false.
            return false;
        }
    }

    public void storeServerConfiguration(ServerConfig serverConfig) throws Exception {
        Message m = new Message(19000);
        serverConfig.saveToMessage(null, m, false);
        m = doTransact(m);

        // After the save, the decrypted server password replaces the login password in
        // credentials, which forks and reconnect then log in with.
        credentials.setPassword(serverConfig.serverPassword.getDecryptedPassword());

        notifyServerConfigListeners(serverConfig);
    }

    /**
     * Merging and replacing differ only in message type; both are fire-and-forget sends.
     */
    @Override
    public void mergeTechProperties(String prefix, byte[] data) throws Exception {
        Message m = new Message(19200);
        m.append(prefix);
        m.append(data);
        doSend(m);
    }

    @Override
    public void setTechProperties(String prefix, byte[] data) throws Exception {
        Message m = new Message(19100);
        m.append(prefix);
        m.append(data);
        doSend(m);
    }

    /**
     * -1 means not fetched yet; putServerLicense resets both so the next getAttendeeLimit asks the
     * server again.
     */
    private int cachedRemoteMachinesLimit = -1;
    private int cachedAttendeeLimit = -1;
    public boolean putServerLicense(String licenseData) throws Exception {
        cachedAttendeeLimit = -1;
        cachedRemoteMachinesLimit = -1;
        Message m = new Message(18000);

        m.append(licenseData);
        m = doTransact(m);
        // doTransact throws on failure replies, so false comes only from a reply whose final type
        // is not 1.
        return m.getType() == 1;
    }

    public BrandingSettings fetchBrandingSettings() throws Exception {
        Message m = new Message(31600);
        m = doTransact(m);
        Message msg = m.getNextMessage();
        // The settings are the first sub-message of the reply.
        return BrandingSettings.fromMessage(msg);
    }

    public void saveBrandingSettings(BrandingSettings savedSettings) throws Exception {
        Message m = new Message(31601);
        m.append(savedSettings.toMessage());
        doSend(m);
    }

    /**
     * Element 0 is gzip-compressed log text, decoded as ISO-8859-1; an empty reply gives null.
     */
    public String fetchServerLog() throws Exception {
        Message m = new Message(20000);
        m = doTransact(m);
        if (m.length() > 0) {
            byte[] data = (byte[]) m.get(0);
            InputStream in = new BufferedInputStream(new GZIPInputStream(new ByteArrayInputStream(data)));
            return StreamUtils.readAllAsStringISO88951(in);
        } else {
            return null;
        }
    }

    public KeytoolUtil.KeyStoreResult requestLetsEncryptCertificate(String domain, String email) throws Exception {
        Message m = new Message(38002);
        m.append(domain);
        m.append(email);

        m = doTransact(m);
        // The three certificate methods read the same four reply fields in this order: status,
        // keystore path, error text and expiry time.
        KeytoolUtil.KeyStoreResult result = new KeytoolUtil.KeyStoreResult();
        result.success = m.getNextInt();
        result.keystorePath = m.getNextString();
        result.errorMessage = m.getNextString();
        result.expiryDate = m.getNextLong();
        return result;
    }

    public KeytoolUtil.KeyStoreResult uploadKeystoreWithCertificate(File file, String storepass, String keypass) throws Exception {
        Message m = new Message(37000);
        // The whole keystore file is read into memory and sent with its two passwords.
        m.append(FileUtils.readFileBinary(file.getAbsolutePath()));
        m.append(storepass);
        m.append(keypass);
        m = doTransact(m);
        KeytoolUtil.KeyStoreResult result = new KeytoolUtil.KeyStoreResult();
        result.success = m.getNextInt();
        result.keystorePath = m.getNextString();
        result.errorMessage = m.getNextString();
        result.expiryDate = m.getNextLong();
        return result;
    }

    public KeytoolUtil.KeyStoreResult requestSelfSignedCertificate(String domain, String organisation) throws Exception {
        Message m = new Message(36000);
        m.append(domain);
        m.append(organisation);
        m = doTransact(m);
        KeytoolUtil.KeyStoreResult result = new KeytoolUtil.KeyStoreResult();
        result.success = m.getNextInt();
        result.keystorePath = m.getNextString();
        result.errorMessage = m.getNextString();
        result.expiryDate = m.getNextLong();
        return result;
    }

    /**
     * Each flag is read on its own. N is incremented before the cast, so a bad element leaves that
     * flag unchanged without shifting the positions of the ones after it.
     */
    public void updateServerManagement() throws Exception {
        Message m = new Message(7000);
        m = doTransact(m);
        int N = 0;
        try {
            ServerManagement.QUANEVIK = (Boolean) m.get(N++);
        } catch (Exception e) {
        }
        try {
            ServerManagement.SIMPLEGATEWAY = (Boolean) m.get(N++);
        } catch (Exception e) {
        }
        try {
            ServerManagement.SIMPLEDEMO = (Boolean) m.get(N++);
        } catch (Exception e) {
        }
    }

    public long getMachinesLastModified() throws Exception {
        Message m = new Message(13100);
        m = doTransact(m);
        // The reply's element 0 must be a Long; another type throws ClassCastException.
        return ((Long) m.get(0)).longValue();
    }

    /**
     * One request carries the wanted message types. The reply holds one sub-message per type, each
     * used as if it were that type's own reply.
     */
    private Message[] batchFetchSimpleRequests(int[] messageIDs) throws Exception {
        Message m = new Message(67000);
        for (int messageID: messageIDs) {
            m.append(messageID);
        }

        System.out.println("[TechClient] Requesting batch simple requests");

        long start = System.currentTimeMillis();
        m = doTransact(m);
        System.out.println("[TechClient] Received batch simple requests (took " + (System.currentTimeMillis()-start) + "ms)");

        int responseCount = m.length();
        Message[] responses = new Message[responseCount];
        for (int i = 0; i < responseCount; i++) {
            responses[i] = (Message) m.get(i);
        }

        return responses;
    }

    /**
     * Like the simple batch, but each element is a full request message with its own arguments.
     */
    private Message[] batchFetchComplexRequests(Message[] messages) throws Exception {
        Message m = new Message(67500);
        for (Message message : messages) {
            m.append(message);
        }

        m = doTransact(m);

        int responseCount = m.length();
        Message[] responses = new Message[responseCount];
        for (int i = 0; i < responseCount; i++) {
            responses[i] = (Message) m.get(i);
        }

        return responses;
    }

    /**
     * Results are added after any still unused entries. subList throws if the server returned
     * fewer replies than requested, and extra replies are dropped.
     */
    private void prefetchAndCacheSimpleRequests(int[] messageIDs) throws Exception{
        Message[] results = batchFetchSimpleRequests(messageIDs);
        synchronized (PREFETCH_CACHE_LOCK) {
            if (prefetchedIDToMessageResultsList == null) {
                prefetchedIDToMessageResultsList = new ArrayList<Message>();
            }
            // We always get the sublist because we know responses will be the same length as requests
            prefetchedIDToMessageResultsList.addAll(Arrays.asList(results).subList(0, messageIDs.length));
        }
    }

    private void prefetchAndCacheComplexRequests(Message[] messages) throws Exception{
        Message[] results = batchFetchComplexRequests(messages);
        synchronized (PREFETCH_CACHE_LOCK) {
            if (prefetchedIDToMessageResultsList == null) {
                prefetchedIDToMessageResultsList = new ArrayList<Message>();
            }
            // We always get the sublist because we know responses will be the same length as requests
            prefetchedIDToMessageResultsList.addAll(Arrays.asList(results).subList(0, messages.length));
        }
    }

    public Customer[] getAdvancedCustomerList() throws Exception {
        return getCustomerWaitingList();
    }

    /**
     * Registers the token with the server before handing it out; the reply content is not used.
     */
    public WebTransactor createWebTransactor() throws Exception {
        WebTransactionToken wtok = new WebTransactionToken(trans_BCU);
        Message m = new Message(130001);
        m.append(wtok.toMessage());
        m = doTransact(m);
        return new WebTransactor(wtok, getHost(), getPort());
    }

    //get list full of handles & groups respectively of all machines on Proxy
    public Message getProxyEntireMachineGroupList() throws Exception {
        Message m = new Message(13010);
        m = doTransact(m);
        return m;
    }

    //get the group paths of all machines on Proxy
    public String[][] getEntireMachineGroupList() throws Exception {
        // Same request as getProxyEntireMachineGroupList, read as one string array per reply
        // element.
        Message m = new Message(13010);
        m = doTransact(m);
        int length = m.length();
        String[][] result = new String[length][];
        for(int i = 0; i < length; i++) {
            result[i] = m.getNextStringArray();
        }
        return result;
    }

    public Machine[] getEntireMachineList_Expensive() throws Exception {
        return getMachinesList();
    }

    public AccessSession[] getRemoteAccessSessions_Expensive() throws Exception {
        return getMachineSessionList();
    }

    //get list of the connected support sessions on Proxy
    public SupportSession[] getAdvancedConnectedList() throws Exception {
        return getCustomerSessionList();
    }

    private Customer[] getCustomerWaitingList() throws Exception {
        Message m = new Message(12000);
        m = doTransact(m);
        // Each reply element is a sub-message describing one waiting customer.
        Customer[] info = new Customer[m.length()];
        for (int i = 0; i < info.length; i++) {
            Message gi = (Message) m.get(i);
            info[i] = new Customer(gi);
        }
        return info;
    }

    private SupportSession[] getCustomerSessionList() throws Exception {
        Message m = new Message(14000);
        m = doTransact(m);
        SupportSession[] info = new SupportSession[m.length()];
        for (int i = 0; i < info.length; i++) {
            Message gi = (Message) m.get(i);
            // The cast assumes every entry in this list is a support session; another kind throws
            // ClassCastException.
            info[i] = (SupportSession) AbstractSession.fromMessage(gi);
        }
        return info;
    }

    private Machine[] getMachinesList() throws Exception {
        Message m = new Message(13000);
        m = doTransact(m);
        Machine[] info = new Machine[m.length()];
        for (int i = 0; i < info.length; i++) {
            Message gi = (Message) m.get(i);
            info[i] = new Machine(gi);
        }
        return info;
    }

    private AccessSession[] getMachineSessionList() throws Exception {
        Message m = new Message(15000);
        m = doTransact(m);
        AccessSession[] info = new AccessSession[m.length()];
        for (int i = 0; i < info.length; i++) {
            Message gi = (Message) m.get(i);
            // The cast assumes every entry in this list is an access session.
            info[i] = (AccessSession) AbstractSession.fromMessage(gi);
        }
        return info;
    }

    public void updateMachines(String[] s) throws Exception {
        Debugger.info("Requesting update of machines:");
        // IDs are appended one per element and printed as they go.
        Message m = new Message(23000);
        for (String value : s) {
            m.append(value);
            System.out.println("  " + value);
        }
        doSend(m);
        Debugger.info("Requested updates of machines");
    }

    public void stopAndDisableV3Machine(String[] s) throws Exception {
        Debugger.info("Requesting stop and disable of " + s.length + " machines.");
        Message m = new Message(24000);
        for (String value : s) {
            m.append(value);
        }
        doSend(m);
        Debugger.info("Requested stop and disable of machines");
    }

    public void setStopOnNextRegister(String[] machineIDs, boolean stop) throws Exception {
        if (stop) {
            System.out.println("[TechClient] Requesting a future stop of offline machines (" + machineIDs.length + ")");
        } else {
            System.out.println("[TechClient] Cancelling a future stop of offline machines (" + machineIDs.length + ")");
        }
        Message m = new Message(31050);
        m.append(stop);

        // The whole ID array goes in as one element after the flag.
        m.append(machineIDs);
        doSend(m);
    }

    public void repairMachine(String[] s) throws Exception {
        Debugger.info("Requesting repair of machines");
        Message m = new Message(65000);
        for (String value : s) {
            m.append(value);
            System.out.println("  " + value);
        }
        doSend(m);
        Debugger.info("Requested repair of machines");
    }

    /**
     * Returns null at once, before any request, when the target is not a machine. Otherwise the
     * server's element 0 is the ID startClient hands to the session UI.
     */
    private String prepareMachineForConnect(String id, boolean isMachine,
	                                                                   boolean retry,
	                                                                   boolean requestAccess,
	                                                                   long requestAccessTimeout,
	                                                                   String requestedWindowsSessionID,
	                                                                   int initialSessionMode)
	            throws Exception {

        System.out.println("[TechClient] Requesting prepare connection to "+id);
        System.out.println("[TechClient] Shortened connection request to " + id);
        Message m = new Message(8100);
        if (!isMachine) {
            return null;
        }
        // The field order here differs from connect's: retry, request access, timeout, Windows
        // session and mode.
        m.append(id);
        m.append(retry);
        m.append(requestAccess);
        m.append(requestAccessTimeout);
        m.append(requestedWindowsSessionID);
        m.append(initialSessionMode);
        Message ret = doTransact(m);
        System.out.println("[TechClient] Requested prepare connection to machine " + id);
        return (String) ret.get(0);
    }

    public BCUtil connect(long initialisationTime, ProxyConnectSettings settings) throws Exception {
        // Starts a new session with an empty existing session ID.
        return connect("", initialisationTime, settings);
    }

    // useful to check previous connected ID post connection.
    // TechClient.connect sets this before making the connect request.
    public String getPreviouslyConnectedCustomerOrMachineID() {
        return previousCustomerOrMachineID;
    }

    /**
     * Type 2000 connects to a customer and 8000 to a machine. The reply gives the target, the
     * session BCUtil bytes, the customer and technician network IDs, and, for machines only, new
     * permissions.
     */
    public BCUtil connect(String existingSessionID, long initialisationTime,
	                                                                  ProxyConnectSettings settings) throws Exception {
        try {
            // Lets the accept and remote update notifications reach the listener while this
            // request runs; finally clears the flag even when the connect fails.
            doSgUpdatingNotifications = true;
            if (existingSessionID == null) {
                existingSessionID = "";
            }
            System.out.println("[TechClient] Requesting connection to " + settings.customerOrMachineID);
            // Saved before the request, so it holds this target even if the connect fails.
            previousCustomerOrMachineID = settings.customerOrMachineID;
            Message m = new Message(2000);
            if (settings.isMachine) {
                m = new Message(8000);
            }
            m.append(settings.customerOrMachineID);
            m.append(settings.retry);
            m.append(existingSessionID);
            m.append(initialisationTime);
            m.append(settings.requestAccess);
            m.append(settings.requestAccessTimeout);
            m.append(settings.initialMode);
            m.append(settings.requestedWindowsSessionID);
            m.append(settings.isMobile);
            m.append(settings.appTunnelHostname);
            m.append(settings.appTunnelPort);
            System.out.println("[TechClient] " + m.toString());
            try {
                // The launch property is sent as true only when it reads "yes", and is deleted, so
                // it affects just one connect. A missing property throws here and false is sent
                // instead.
                m.append(JWLaunchProperties.getProperty("fover_so_mustwait").equalsIgnoreCase("yes"));
                JWLaunchProperties.deleteProperty("fover_so_mustwait");
            } catch (Exception x) {
                m.append(false);
            }
            Message response = doTransact(m);
            if (settings.isMachine) {
                ConnectedTarget.TARGET = AbstractSession.fromMessage(response.getNextMessage());

            } else {
                ConnectedTarget.TARGET = AbstractSession.fromMessage(response.getNextMessage());
            }
            BCUtil sessionBCU = new BCUtil();
            // The session key comes from the server as serialized BCUtil bytes.
            sessionBCU.readFromBytes(response.getNextByteArray());
            custNetID = response.getNextString();
            techNetID = response.getNextString();

            if (settings.isMachine) {
                techUser.permissions = TechGroupPermissions.fromMessage(response.getNextMessage());
            }

            return sessionBCU;
        } finally {
            doSgUpdatingNotifications = false;
        }
    }

    public String getTechNetID() {
        return techNetID;
    }

    public String getCustNetID() {
        return custNetID;
    }

    /**
     * Tells both threads to stop, then stops the link if it is still up. Every error is swallowed,
     * so a second call is harmless. The poller ends on its own once the notifier thread has
     * finished.
     */
    public void disconnect(String reason) {
        try {
            if (notifier != null) {
                notifier.die();
            }
            if (processor != null) {
                processor.die();
            }
        } catch (Throwable e) {
        }
        try {
            if (sock.isAlive() && !sock.isDown()) {
                sock.stop(reason);
            }
        } catch (Throwable e) {
        }
    }

    public NodeLink getConnectedSocketAndInvalidateTC() {
        // Returns the link without stopping it.
        return sock;
    }

    public OutputStream getConnectedOutputStream() {
        // Channel 2 of the multiplexed link.
        return mxout.getOutputStream((short) 2);
    }

    public InputStream getConnectedInputStream() {
        // Reads the same channel 2 that getConnectedOutputStream writes.
        return mxin.getInputStream((short) 2, "User Connect Plane");
    }

    public void kickUser(Customer customer) throws Exception {
        Message m = new Message(3000);
        m.append(customer.getCustomerID());
        doSend(m);
        Debugger.info("Requested kick customer " + customer);
    }

    public void killSession(AbstractSession session) throws Exception {
        Message m;
        if (session instanceof SupportSession) {
            // A support session uses type 5000; any other session uses 10000.
            m = new Message(5000);
        } else {
            m = new Message(10000);
        }
        m.append(session.getSessionID());
        doSend(m);
        Debugger.info("Requested kill connection " + session);
    }

    public void deletePresentation(String demoName) throws Exception {
        Message m = new Message(41000);
        m.append(demoName);
        doSend(m);
    }

    public void requestPortMapping() throws Exception {
        Message m = new Message(74000);
        doSend(m);
    }

    public boolean isPortMapped() throws Exception {
        Message m = new Message(76000);
        m = doTransact(m);
        // Element 0 is the mapping state.
        return m.getAsBoolean(0);
    }

    public void removePortMapping() throws Exception {
        Message m = new Message(75000);
        doSend(m);
    }

    /**
     * Created by the first bufferWolRequest and sent and cleared by doBufferedWolsNow.
     */
    private Message bufferedWols;

    /**
     * Each entry holds the sending machine's ID and a sub-message of address and MAC byte pairs,
     * one pair per target adapter. An adapter whose address or MAC cannot be converted is skipped
     * silently.
     */
    public void bufferWolRequest(Machine from, NetAdapter[] to) {
        if (bufferedWols == null) {
            bufferedWols = new Message(77000);
        }
        Message m = new Message();
        m.append(from.getMachineID());
        Message sub = new Message(1589706769);
        m.append(sub);
        for (NetAdapter aTo : to) {
            try {
                sub.append(WakeOnLan.getAddrBytes(aTo.ip));
                sub.append(WakeOnLan.getMacBytes(aTo.mac));
                System.out.println("[TechClient] Will request WOL from " + from.getMachineName() + " for " + aTo.ip + " / " + aTo.mac);
            } catch (Exception e) {
            }
        }
        bufferedWols.append(m);
    }

    public void doRemoteMachineNotifications(ArrayList<String> machineIDs, String heading, String message) throws Exception {
        // The server reads heading, text, the ID count, then the IDs.
        Message m = new Message(180000);
        System.out.println("[TechClient] Requesting popup notification on " + machineIDs.size() + " machines");
        m.append(heading);
        m.append(message);
        m.append(machineIDs.size());
        for (String id : machineIDs) {
            m.append(id);
        }
        doSend(m);
    }

    public void doBufferedWolsNow() throws Exception {
        // Sends everything buffered in one message and starts a fresh buffer on the next
        // bufferWolRequest.
        doSend(bufferedWols);
        bufferedWols = null;
    }

    public boolean presentationHasStarted(String demoName) throws Exception {
        Message m = new Message(42000);
        m.append(demoName);
        m = doTransact(m);
        return (Boolean) m.get(0);
    }

    public Invitation requestNewInvitation(Invitation invitationResult) throws Exception {
        Message m = new Message(50000);
        m.append(invitationResult.toMessage());
        m = doTransact(m);
        // Element 0 is the invitation as the server stored it.
        Message result = (Message) m.get(0);
        return Invitation.fromMessage(result);
    }

    public void sendInvitationEmail(Invitation selectedInvitation, String address, String url, boolean standalone) throws Exception {
        Message m = new Message(55000);
        m.append(selectedInvitation.toMessage());
        m.append(address);
        m.append(url);
        m.append(standalone);
        doSend(m);
    }

    public void sendInvitationQuickEmail(String name, String address, String url) throws Exception {
        Message m = new Message(56000);
        m.append(name);
        m.append(address);
        m.append(url);
        doSend(m);
    }

    public InvitationConfiguration getInvitationConfiguration() throws Exception {
        Message m = new Message(54000);
        m = doTransact(m);
        InvitationConfiguration config = new InvitationConfiguration();
        // Element 0 is the email text and element 1 the details XML.
        config.emailText = m.getAsString(0);
        config.detailsXML = m.getAsString(1);
        return config;
    }

    public void updateInvitation(Invitation invitation) throws Exception {
        Message m = new Message(52000);
        m.append(invitation.toMessage());
        doSend(m);
    }

    public EditableInvitationWrapper[] getAllInvitations() throws Exception {
        Message m = new Message(53000);
        m = doTransact(m);
        // Reply layout: count, then for each invitation an edit flag and the invitation. i moves
        // in steps of 2; with a count of 2, i=0 reads elements 1 and 2 and i=2 reads 3 and 4,
        // stored at i/2.
        EditableInvitationWrapper[] invitations = new EditableInvitationWrapper[m.getAsInt(0)];
        for (int i = 0; i < invitations.length * 2; i += 2) {
            boolean canEdit = m.getAsBoolean(i + 1);
            Message inviteMessage = (Message) m.get(i + 2);
            Invitation invitation = Invitation.fromMessage(inviteMessage);
            invitations[i / 2] = new EditableInvitationWrapper(invitation, canEdit);
        }
        return invitations;
    }

    public void deleteInvitations(ArrayList<Invitation> removedInvitations) throws Exception {
        Message m = new Message(51000);
        // The count goes first, then one sub-message per invitation.
        m.append(removedInvitations.size());
        for (Invitation invitation : removedInvitations) {
            m.append(invitation.toMessage());
        }
        doSend(m);
    }

    public boolean registerPresentation(String demoName, String demoDesc,
	                                                                   String demoPass,
	                                                                   boolean isSecure,
	                                                                   boolean acceptDetails,
	                                                                   boolean isPrivate)
	            throws Exception {

        Message m = new Message(39000);
        m.append(demoName);
        m.append(demoDesc);
        m.append(demoPass);
        m.append(isSecure);
        m.append(acceptDetails);
        m.append(isPrivate);
        m = doTransact(m);
        // Element 0 tells whether the registration succeeded.
        return ((Boolean) m.get(0)).booleanValue();
    }

    public long getLastBackup() throws Exception {
        Message m = new Message(68002);
        m = doTransact(m);
        // An empty reply means no backup time is known; the constructor then sets the backup
        // warning.
        if (m.length() == 0) {
            return -1;
        }
        return m.getNextLong();
    }

    /**
     * Deletes any old remote restore file, uploads the local zip, then asks for a restart with
     * restore and a SHA-256 hash of the local file. Every failure is printed and never thrown, so
     * callers cannot tell whether the restore was requested.
     */
    public void uploadBackupRestoreFileAndRestart(File localConfig) throws Exception {
        TechClientFS techFS = new TechClientFS(this, "SG_Server");
        File remoteFile = new File("configuration", "restoredconfig.zip");
        try {
            System.out.println("[TechClient] Fetching last save: " + remoteFile);

            LocalFS localFS = new LocalFS();
            GFile localFSGFile = LocalFS.getFile(localConfig);
            System.out.println("[TechClient] Source GFile is " + localFSGFile.path() + " - " + localFSGFile.name);
            // The remote file description is built from a relative java.io.File, so its times and
            // sizes come from the local working directory.
            GFile remoteGFile = new GFile(remoteFile.getPath(), remoteFile.getName(), remoteFile.lastModified(), remoteFile.length(), remoteFile.isDirectory(), remoteFile.isHidden());
            techFS.deleteFiles(new GFile[]{remoteGFile});

            System.out.println("[TechClient] Target GFile is " + remoteGFile.path() + " - " + remoteGFile.name);
            new FSMirror().mirror(localFS, localFSGFile, techFS, remoteGFile);
            System.out.println("[TechClient] Restore file uploaded");

            Message m = new Message(68006);
            m.append(true);
            System.out.println("[TechClient] Calculating hash for restore zip");

            InputStream in = new BufferedInputStream(new FileInputStream(localConfig));
            try {
                m.append(BCUtil.getSha256of(in));
            } finally {
                in.close();
            }

            System.out.println("[TechClient] Requesting server restart");
            Message ret = doTransact(m);
            if (ret.getType() == -4) {
                System.out.println("[TechClient] Server unexpectedly claimed we do not have permissions");
            } else if (ret.getType() == 1) {
                System.out.println("[TechClient] Server will restart");
            }
        } catch (Throwable x) {
            x.printStackTrace();
        }
    }

    public void restartServer() throws Exception {
        Message m = new Message(68006);
        // false asks for a plain restart; the empty hash keeps the same field layout as a restore
        // request.
        m.append(false);
        // Write a blank byte array. Should get ignored since we only want a restart, not to restore a save.
        m.append(new byte[0]);
        doTransact(m);
    }

    public void requestConfigBackupZip() throws Exception {
        Message m = new Message(68001);
        // Only asks the server to build the backup; saveConfigBackupZipTo downloads it.
        doTransact(m);
    }

    public void saveConfigBackupZipTo(File saveFile) throws Exception {
        // Any earlier file is deleted before the download.
        if (saveFile.exists()) {
            saveFile.delete();
        }
        TechClientFS techFS = new TechClientFS(this, "SG_Server");
        File remoteFile = new File("configuration", "lastbackup.dat");
        try {
            System.out.println("[TechClient] Fetching last save: " + remoteFile);
            BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(saveFile));
            try {
                LocalFS localFS = new LocalFS();
                GFile localFSGFile = LocalFS.getFile(saveFile);
                System.out.println("[SessionDownloader] Source GFile is " + localFSGFile.path() + " - " + localFSGFile.name);
                GFile remoteGFile = new GFile(remoteFile.getPath(), remoteFile.getName(), remoteFile.lastModified(), remoteFile.length(), remoteFile.isDirectory(), remoteFile.isHidden());
                System.out.println("[SessionDownloader] Target GFile is " + remoteGFile.path() + " - " + remoteGFile.name);
                // The mirror writes the downloaded remote backup into the local file.
                new FSMirror().mirror(techFS, remoteGFile, localFS, localFSGFile);
            } finally {
                fout.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // On failure the partial local file is removed and the exception rethrown.
            saveFile.delete();
            throw ex;
        }
    }

    public String webserviceGetLatestVersion() throws Exception {
        Message m = new Message(70000);
        m = doTransact(m);
        return m.getAsString(0);
    }

    public boolean webserviceIsPublic() throws Exception {
        Message m = new Message(71000);
        m = doTransact(m);
        return m.getAsBoolean(0);
    }

    public String webserviceGetPublicIP() throws Exception {
        Message m = new Message(72000);
        m = doTransact(m);
        return m.getAsString(0);
    }

    public WindowsFirewallUtil.FirewallStatus getFirewallStatus() throws Exception {
        Message m = new Message(73000);
        m = doTransact(m);
        // The firewall status is parsed from the whole reply.
        return WindowsFirewallUtil.FirewallStatus.fromMessage(m);
    }

    /**
     * Cached after the first successful fetch until putServerLicense resets it. Any failure
     * returns 0 without caching, so the next call asks again.
     */
    public int getAttendeeLimit() {
        try {
            if (cachedAttendeeLimit != -1) {
                return this.cachedAttendeeLimit;
            }
            Message m = new Message(45000);
            m = doTransact(m);
            cachedAttendeeLimit = (Integer) m.get(0);
            return this.cachedAttendeeLimit;
        } catch (Exception x) {
            return 0;
        }
    }

    public void requestServerToFetchServiceLog(long sessionID, String machineID) throws Exception {
        Message m = new Message(105000);
        m.append(sessionID);
        m.append(machineID);
        // The log request carries this client's system information and, when the byte buffer
        // exists, its contents; otherwise "--".
        if (FixedByteBuffer.INSTANCE != null) {
            m.append(SystemInfo.getFullInfo() + "\n" + FixedByteBuffer.INSTANCE.getContents());
        } else {
            m.append(SystemInfo.getFullInfo() + "\n--");
        }
        m = doTransact(m);
    }

    public void setAvatarImage(String login, byte[] imageBytes) throws Exception {
        Message m = new Message(103000);
        m.append(login);
        m.append(imageBytes);
        doSend(m);
    }

    /**
     * Prefetches the avatar, debugging switches and toolbox in one round trip, so the next
     * getAvatarImage, loadCentralisedDebuggingProperties and fetchToolBox calls are each answered
     * once from the cache.
     */
    public void batchLoadAvatarDebuggingAndToolBox(String login) throws Exception {
        Message av = new Message(104000);
        av.append(login);
        Message debug = new Message(107000);
        Message toolBox = new Message(34200);
        prefetchAndCacheComplexRequests(new Message[]{av, debug, toolBox});
    }

    public byte[] getAvatarImage(String login) throws Exception {
        Message m = new Message(104000);
        m.append(login);
        m = doTransact(m);
        return (byte[]) m.get(0);
    }

    public void loadCentralisedDebuggingProperties() throws Exception {
        Message m = new Message(107000);
        m = doTransact(m);
        // The reply is turned into Properties and applied as central debugging switches.
        Properties p = PropertiesToMessage.toProperties(m);
        CentralDebugging.loadCentralisedSwitchesFromProperties(p);
    }

    public DemoInfo[] getPresentationList() throws Exception {
        Message m = new Message(40000);
        m = doTransact(m);
        DemoInfo[] infos = new DemoInfo[m.length()];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = new DemoInfo();
            infos[i].fromMessage((Message) m.get(i));
        }
        return infos;
    }

    public AttendeeInfo[] getAttendeeInfoForPresentation(String demoName) throws Exception {
        Message m = new Message(44000);
        m.append(demoName);
        m = doTransact(m);
        // Element 0 is the count; the attendees follow from element 1.
        int length = m.getAsInt(0);
        AttendeeInfo[] infos = new AttendeeInfo[length];
        for (int i = 0; i < length; i++) {
            infos[i] = new AttendeeInfo();
            infos[i].fromMessage((Message) m.get(i + 1));
        }
        return infos;
    }

    /**
     * Returns true as soon as the send is queued or written; the local credentials keep the old
     * password.
     */
    public boolean setTechnicianPassword(String newPassword) throws Exception {
        Message m = new Message(66000);
        m.append(newPassword);
        doSend(m);
        return true;
    }

    public Message doProxiedClientControllerTransaction(String demoName, Message m) throws Exception {
        Message mt = new Message(43000);
        mt.append(demoName);
        mt.append(m);
        mt = doTransact(mt);
        // Element 0 is the controller's own reply.
        return (Message) mt.get(0);
    }

    /**
     * Port forwarding settings for startClient; they are used only with a non-null host and a
     * positive port.
     */
    public static class PortForwardRequest {

        String portForwardHostname;
        int portForwardPort;
        HeadlessMessageListener messageListener;


        public PortForwardRequest(String remoteHost, int remotePort, HeadlessMessageListener messageListener) {
            this.portForwardHostname = remoteHost;
            this.portForwardPort = remotePort;
            this.messageListener = messageListener;
        }
    }

    /**
     * Detects any web proxy, builds the session UI arguments, then either opens the session in an
     * existing tabbed window or prepares the machine, starts a separate session UI and registers
     * an IPC handler for it.
     */
    public void startClient(String id, boolean isMachine, boolean retry,
                            int initialSessionMode, boolean requestAccess, long requestTimeout,
                            boolean viewOnly, WindowBoundsUtil.DesiredWindowBounds windowBounds,
                            String requestedWindowsSessionID, PortForwardRequest portForwardRequest) throws Exception {
        String proxyInfo[] = null;
        try {
            proxyInfo = ProxyUtil.detectProxy(new URL(SGHttpsUtil.getRequiredHttpProtocol() + "://" + host + ":" + port + "/"));
            System.out.println("Proxy Host: " + proxyInfo[0]);
            System.out.println("Proxy Port: " + proxyInfo[1]);
        } catch (NullPointerException t) {
            System.out.println("No proxy detected");

        } catch (Throwable t) {
            System.out.println("Failed to detect proxy: " + t);
            t.printStackTrace();
        }

        // The language file is named after langfilename with ".txt" in the shared folder for all
        // app versions.
        String langfile = JWSystem.getAllAppVersionsSharedFolder() + File.separator + langfilename + ".txt";

        String safeuname = techUser.username;
        // A server admin's user name is withheld, as is a blank one, so the session UI receives
        // null.
        if (techUser.isServerAdmin()) {
            safeuname = null;
        }
        if (safeuname != null && safeuname.trim().length() == 0) {
            safeuname = null;
        }

        String safetechname = techUser.displayName;
        if (safetechname != null && safetechname.trim().length() == 0) {
            safetechname = null;
        }

        TechHelpUIArguments args = new TechHelpUIArguments();
        args.setLanguage(langfile);
        args.setIsMachine(isMachine);
        args.setHost(host);
        args.setPort(port);
        args.setUsername(safeuname);
        // The session UI gets the login password and the session token so it can log in on its
        // own.
        args.setPassword(credentials.getPassword());
        args.setConnectCustomerOrMachineByID(id);
        args.setTechName(safetechname);
        args.setSHRetry(retry);
        args.setInitialSessionType(initialSessionMode);
        args.setRequestAccess(requestAccess);
        args.setRequestTimeout(requestTimeout);
        args.setViewOnly(viewOnly);
        args.setTTSessionID(getSessionID());
        args.setWindowBounds(windowBounds);
        args.setRequestedWindowsSessionID(requestedWindowsSessionID);

        if (portForwardRequest != null && portForwardRequest.portForwardHostname != null && portForwardRequest.portForwardPort > 0) {
            System.out.println("[TechClient] Requesting port forwarding (" + portForwardRequest.portForwardHostname + ":" + portForwardRequest.portForwardPort);
            args.setPortForwardSettings(portForwardRequest.portForwardHostname, portForwardRequest.portForwardPort);
        }

        System.out.println("[TechClient] Saving window bounds as " + windowBounds);

        if (proxyInfo != null) {
            args.setProxyHost(proxyInfo[0]);
            args.setProxyPort(proxyInfo[1]);
        }

        // With tabbed sessions on and a live window, the session opens in the first such window
        // and no machine preparation or new process happens.
        if (Switches.SH_tabbedSessions && getSessionWindows().size() > 0) {
            TechClientIPCHandler window = getSessionWindows().get(0);
            window.launchSession(args);
        } else {

            if (isMachine) { // prepare the machine before launching the session UI.
                System.out.println("[TechClient] Preparing machine for connection");
                try {
                    String ID = prepareMachineForConnect(id, isMachine, retry, requestAccess, requestTimeout, requestedWindowsSessionID, initialSessionMode);
                    args.setPreConnectedID(ID);
                    if (portForwardRequest != null && portForwardRequest.messageListener != null) {
                        portForwardRequest.messageListener.setSessionID(ID);
                    }
                } catch (Throwable t) {
                    System.out.println("[TechClient] Warning: preparing machine for connection failed. (" + t.getClass().getName() + ": " + t.getMessage() + "");
                }
            }

            java.util.Properties populatedProperties = args.getPopulatedProperties();

            // Test runs pass on the report port and may set a random exit time between 15 and 90
            // seconds.
            if (JWTesting.amTesting()) {
                populatedProperties.setProperty(JWTesting.JWA_REPORT_PORT, JWLaunchProperties.getProperty(JWTesting.JWA_REPORT_PORT));
                if (Testing.queryTestingBoolean("TEST_TECHUI_LAUNCH_ONE_ACCESS_SESSION_QUIT")) {
                    System.out.println("[Testing] Setting up session to quit randomly");
                    populatedProperties.setProperty("exit_timebomb", "" + Testing.getFrontWeightedRandom(15000, 90000));
                }
            }

            JWSockIPC.setupForIPC(populatedProperties, true);
            // Session mode 5 with the dev switch on launches the headless session UI instead
            if (Switches.SH_expose_as_a_service_dev_code
                    && initialSessionMode == 5) {
                JWSystem.forkVirtualApp("HeadlessSessionUI", populatedProperties, null);

            } else {
                JWSystem.forkVirtualApp("SessionUI", populatedProperties, null);
                JWSystem.prepareForkVirtualApp("SessionUI", populatedProperties, null);
            }

            // The handler is added to the shared list that getSessionWindows filters.
            TechClientIPCHandler handler = new TechClientIPCHandler(this, populatedProperties, portForwardRequest);
            synchronized (sessionWindows_LOCK) {
                sessionWindows.add(handler);
            }
        }
    }

    /**
     * Static, so every client in this process shares the same list of session windows.
     */
    static Object sessionWindows_LOCK = new Object();
    static ArrayList<TechClientIPCHandler> sessionWindows = new ArrayList<TechClientIPCHandler>();

    /**
     * Copies the connected handlers and removes disconnected ones in the same pass. After a
     * removal, i-- keeps the next entry from being skipped: removing index 1 of [a,b,c] puts c at
     * index 1, which is checked next.
     */
    public static ArrayList<TechClientIPCHandler> getSessionWindows() {
        synchronized (sessionWindows_LOCK) {
            ArrayList<TechClientIPCHandler> list = new ArrayList<TechClientIPCHandler>();
            for (int i = 0; i < sessionWindows.size(); i++) {
                TechClientIPCHandler handler = sessionWindows.get(i);
                if (handler.isConnected()) {
                    list.add(handler);
                } else {
                    sessionWindows.remove(i--);
                }
            }
            return list;
        }
    }

    /**
     * Reflects the last session count notification; false before the first one.
     */
    public boolean amOverMachineLimit() {
        return overMachineLimit;
    }

    /**
     * Every ten seconds it tells the listener the customer, live customer and presentation lists
     * changed, until the current notifier thread is no longer alive.
     */
    class Poller extends Thread {

        public Poller() {
            super("TechClientPoller");
        }

        public void run() {
            while (notifier.isAlive()) {
                try {
                    Thread.sleep(10000);
                } catch (Exception e) {
                }
                listener.customerListChanged();
                listener.customerLiveListChanged();
                listener.demoListChanged();
            }
        }
    }

    /**
     * Reads encrypted messages from channel 1 with the login BCUtil and queues each in the
     * processor until told to die or the read fails.
     */
    class Notifier extends Thread {

        final BCUtil bcu;
        final InputStream in;
        /**
         * Checked only between messages; a blocked read is not interrupted by die().
         */
        boolean die = false;

        public Notifier(BCUtil bcu, InputStream in) {
            super("TechClientNotifier");
            this.bcu = bcu;
            this.in = in;
        }

        public void die() {
            die = true;
        }

        public void run() {
            if (CentralDebugging.DDEBUG_ON) {
                DDLog.aliasMaster("Tech Client", in);
            }
            try {
                while (!die) {
                    Message m = BCUtilMessenger.readMsg(bcu, in);
                    processor.addNotification(m);
                }
            } catch (Exception e) {
                // Read errors end the thread. With the switch on, the root cause's stack is
                // printed; otherwise a single line.
                if (CentralDebugging.PRINT_STACK_ON_CONNECTION_FAIL) {
                    Throwable ee = e;
                    while (ee.getCause() != null) {
                        ee = ee.getCause();
                    }
                    ee.printStackTrace();
                } else {
                    System.out.println("[Notifier] " + e);
                }
            }
        }
    }

    /**
     * Drains the notification queue in batches on its own thread and dispatches each message by
     * type.
     */
    class Processor extends Thread {

        public Processor() {
            super("TechClientProcessor");
        }

        boolean die = false;

        public void die() {
            die = true;
        }

        /**
         * Once more than 50000 messages are waiting, new ones are dropped with a warning instead
         * of queued.
         */
        int MAX_NOTIFICATIONS = 50000;
        /**
         * notifications_LOCK guards the list; notifications_WAIT only wakes the run loop, so
         * adding never waits on a thread that is busy processing.
         */
        Object notifications_WAIT = new Object();
        Object notifications_LOCK = new Object();
        ArrayList<Message> notifications = new ArrayList<Message>();

        /**
         * Puts the batch ahead of everything already waiting, so messages unpacked from one
         * notification run before later arrivals.
         */
        public void insertNotifications(ArrayList<Message> batched) {
            synchronized (notifications_LOCK) {
                batched.addAll(notifications);
                notifications = batched;
            }
        }

        public void addNotification(Message m) {
            synchronized (notifications_LOCK) {
                if (notifications.size() > MAX_NOTIFICATIONS) {
                    System.out.println("***WARNING*** Unable to sustain notification processing, " + notifications.size());
                } else {
                    notifications.add(m);
                }
            }
            synchronized (notifications_WAIT) {
                notifications_WAIT.notifyAll();
            }
        }

        /**
         * Skips the wait when messages are already queued, otherwise waits up to a second. The 50
         * ms pause lets more pile up before the whole list is swapped for an empty one.
         */
        public void run() {
            try {
                while (!die) {
                    boolean skip = false;
                    synchronized (notifications_LOCK) {
                        if (notifications.size() > 0) {
                            skip = true;
                        }
                    }
                    if (!skip) {
                        synchronized (notifications_WAIT) {
                            notifications_WAIT.wait(1000);
                        }
                    }
                    try {
                        Thread.sleep(50); // allow others
                    } catch (Exception e) {
                    }
                    ArrayList<Message> list;
                    synchronized (notifications_LOCK) {
                        if (notifications.size() == 0) {
                            continue;
                        }
                        list = notifications;
                        notifications = new ArrayList<Message>();
                    }

                    ArrayList<Machine> added = null;
                    ArrayList<Machine> removed = null;
                    if (CentralDebugging.TECH_UI_MACHINE_NOTIFICATIONS) {
                        System.out.println("[TechClientProcessor] TechUI processing " + list.size() + " notifications");
                    }

                    // With batching on, machine adds and removes are collected, and any other type
                    // first flushes them, adds before removes. Add A, remove B, add C, then a
                    // config change gives machinesAdded([A,C]), machinesRemoved([B]), then the
                    // config change.
                    for (Message m : list) {
                        if (Switches.SH_batchNotificationsOnTechSide) {
                            if (m.getType() == 10007000) {
                                if (added == null) {
                                    added = new ArrayList<Machine>();
                                }
                                added.add(new Machine(m.getNextMessage()));
                                continue;
                            } else if (m.getType() == 10010000) {
                                if (removed == null) {
                                    removed = new ArrayList<Machine>();
                                }
                                removed.add(new Machine(m.getNextMessage()));
                                continue;
                            } else {
                                processBatch(added, true, false);
                                processBatch(removed, false, true);
                                if (added != null) {
                                    added.clear();
                                }
                                if (removed != null) {
                                    removed.clear();
                                }
                            }
                        }
                        processNotify(m);
                    }
                    // Flushes what the last batch collected; empty or null lists do nothing.
                    processBatch(added, true, false);
                    processBatch(removed, false, true);
                }
            } catch (Exception e) {
                if (CentralDebugging.PRINT_STACK_ON_CONNECTION_FAIL) {
                    Throwable ee = e;
                    while (ee.getCause() != null) {
                        ee = ee.getCause();
                    }
                    ee.printStackTrace();
                } else {
                    System.out.println("[TechClientProcessor] " + e);
                }
            }
        }

        /**
         * Calls the listener once for the whole batch and logs it when that takes more than 50 ms;
         * errors are printed and do not stop the loop.
         */
        private void processBatch(ArrayList<Machine> machines, boolean added, boolean removed) {
            try {
                if (machines != null && machines.size() > 0) {
                    Machine[] tmp = machines.toArray(new Machine[0]);
                    if (added) {
                        long T = System.currentTimeMillis();
                        TechClient.this.listener.machinesAdded(tmp);
                        T = System.currentTimeMillis() - T;
                        if (T > 50) {
                            System.out.println("[Notifications] Processed " + tmp.length + " machine adds in " + T + "ms");
                        }
                    } else {
                        long T = System.currentTimeMillis();
                        TechClient.this.listener.machinesRemoved(tmp);
                        T = System.currentTimeMillis() - T;
                        if (T > 50) {
                            System.out.println("[Notifications] Processed " + tmp.length + " machine removes in " + T + "ms");
                        }
                    }
                }
            } catch (Throwable x) {
                x.printStackTrace();
            }

        }

        /**
         * Looks up the handler by message type. Any error is printed and only that message is
         * lost. Handling over 100 ms is logged.
         */
        private void processNotify(Message m) {
            long Tnotify = SafeClock.currentTimeMillis();
            try {
                int type = m.getType();

                if (type == -2147483647) {
                    // A compressed notification is unpacked and queued at the back rather than
                    // handled in place.
                    m = MessageUtils.decompress(m);
                    addNotification(m);
                } else if (type == 10028000) {
                    // Holds a count and a gzip stream of that many messages. A short stream ends
                    // the loop early at EOFException, and whatever was read is put at the front of
                    // the queue.
                    int count = m.getNextInt();
                    byte[] dat = m.getNextByteArray();
                    if (dat.length > 1024) {
                        System.out.println("[TechClient] Notification batch size is " + (dat.length / 1024) + "k");
                    }
                    ByteArrayInputStream bin = new ByteArrayInputStream(dat);
                    GZIPInputStream gzin = new GZIPInputStream(bin);
                    ArrayList<Message> list = new ArrayList<Message>();
                    try {
                        for (int i = 0; i < count; ++i) {
                            Message toProcess = MessageUtils.readMessage(gzin);
                            list.add(toProcess);
                        }
                    } catch (EOFException e) {
                    } catch (IOException x) {
                        x.printStackTrace();
                    }
                    insertNotifications(list);
                } else if (type == 10026000) {
                    System.out.println("[TechClient] Batch notify x" + m.length());
                    // Each element is queued at the back of the queue, after messages already
                    // waiting.
                    for (int i = 0; i < m.length(); ++i) {
                        Message toProcess = m.getAsMessage(i);
                        addNotification(toProcess);
                    }
                } else if (type == 10022000) {
                    // The notification is localized before the listener sees it.
                    Notification newNotification = Notification.fromMessage(m);
                    ClientNotificationUtil.localiseNotification(newNotification);
                    listener.newNotificationReceived(newNotification);
                } else if (type == 10005500) {
                    try {
                        // Goes only to the first history listener whose ID matches the byte in the
                        // message.
                        byte id = m.getNextByte();
                        HistoryMetrics metrics = HistoryMetrics.fromMessage(m.getNextMessage());
                        for (HistoryListener historyListener : historyListeners) {
                            if (historyListener.getHistoryID() == id) {
                                historyListener.metricResults(metrics);
                                break;
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                } else if (type == 10005000) {
                    try {
                        byte id = m.getNextByte();
                        boolean isFinished = m.getNextBoolean();
                        int resultSize = m.getNextInt();
                        ArrayList<AbstractSession> results = new ArrayList<AbstractSession>();
                        for (int i = 0; i < resultSize; ++i) {
                            results.add(AbstractSession.fromMessage(m.getNextMessage()));
                        }
                        // Sorted newest first: the comparison is negated, so start times 5 and 9
                        // come out as 9 then 5.
                        Collections.sort(results, new Comparator<AbstractSession>() {
                            @Override
                            public int compare(AbstractSession o1, AbstractSession o2) {
                                return -1 * (o1.getStartTime() < o2.getStartTime() ? -1 : o1.getStartTime() == o2.getStartTime() ? 0 : 1);
                            }
                        });
                        // Mark sessions that have a recording available locally.
                        for (AbstractSession session : results) {
                            // A session counts as recorded when its video file exists locally.
                            File videoFile = TechVideoRepository.getVideoFileFor(session);
                            if (videoFile.exists()) {
                                session.setHasSessionRecording(true);
                            }
                        }

                        for (HistoryListener historyListener : historyListeners) {
                            if (historyListener.getHistoryID() == id) {
                                historyListener.searchResults(results, isFinished);
                                break;
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                } else if (type == 10025000) {
                    // Ignored unless connect is in progress.
                    if (doSgUpdatingNotifications) {
                        System.out.println("[TechClient] Notified by server that waiting for remote user to accept connection");
                        listener.waitingForRemoteUserToAccept();
                    }
                } else if (type == 10024000) {
                    // The SG on the remote side is updating while we are connecting.
                    if (doSgUpdatingNotifications) {
                        System.out.println("[TechClient] Notified by server that currently connecting SG session is updating on remote side");
                        listener.sgUpdatingDuringConnect();
                    }
                } else if (type == 10029000) {
                    System.out.println("[TechClient] Notified by server of a config change");
                    listener.configChanged();
                } else if (type == 10001000) {
                    if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
                        System.out.println("Notified that machine list has changed");
                    }
                    listener.customerListChanged();
                } else if (type == 10002000) {
                    if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) {
                        System.out.println("Notified of a warning message " + m);
                    }
                    listener.setWarningMessage((String) m.get(0));
                } else if (type == 10003000) {
                    if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) {
                        System.out.println("Notified that the customer live list has changed");
                    }
                    listener.customerLiveListChanged();
                } else if (type == 10006000) {
                    if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) {
                        System.out.println("Notified that a big screenshot is ready");
                    }
                    // Wakes getBigScreen, which is waiting on the same lock.
                    synchronized (bs_LOCK) {
                        bs_LOCK.notifyAll();
                    }
                } else if (type == 10017000) {
                    // Fields in order: license mode, trial markers, then license bytes, where an
                    // empty array clears the license.
                    serverLicenseMode = m.getNextInt();
                    storeTrialMarkers((Message) m.getNextMessage());
                    byte[] dat = (byte[]) m.getNextByteArray();
                    if (dat.length > 0) {
                        serverLicense = License.fromBytes(dat);
                    } else {
                        serverLicense = null;
                    }
                    System.out.println("[TechClient] Notified of server license state change: " + serverLicenseMode);
                    if (listener != null) {
                        listener.licenseChanged();
                    }
                } else if (type == 10027000) {
                    listener.peersChanged();
                } else if (type == 10023000) {
                    OneClock.print(m.getNextLong());
                } else if (type == 10004000) {

                    // Field order is three flags, five session and alert counts, then registered
                    // machines and the machine limit.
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

                    // An enterprise trial is never over the limit; a business trial is over only
                    // above 5000 machines. Registered 6000 with limit 100 on a business trial
                    // gives true, and 4000 gives false. Without a trial, any excess counts.
                    if (registeredMachines > machineLimit) {
                        if (TrialUtils.getTU().amTrialling(TrialUtil.FEATURE_ENT)) {
                            overMachineLimit = false;
                        } else if (TrialUtils.getTU().amTrialling(TrialUtil.FEATURE_BIZ)) {
                            overMachineLimit = (registeredMachines > 5000);
                        } else {
                            overMachineLimit = true;
                        }
                    } else {
                        overMachineLimit = false;
                    }

                    // Only the support session maximum is kept for getSessionLimit.
                    sessionLimit = maxSHSessions;

                    listener.updateSessionCounts(
                            isJoinedSessionCounts,
                            isEvaluation,
                            isPlan2,
                            allSessions,
                            maxSHSessions,
                            maxSGSessions,
                            alertedMachines,
                            alertLimit,
                            registeredMachines,
                            machineLimit
                    );
                } else if (type == 10021000) {
                    // A fresh map filled from ID and count pairs replaces the old one in one
                    // assignment.
                    HashMap<String, Integer> targetCounts = new HashMap<String, Integer>();
                    while (m.hasNext()) {
                        String ID = m.getNextString();
                        int count = m.getNextInt();
                        targetCounts.put(ID, count);
                    }
                    alertTargetCounts = targetCounts;
                } else if (type == 10018000) {
                    if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
                        System.out.println("Notified that alert added " + m);
                    }
                    ResourceContainer rc = ResourceSerialiser.resourceContainerFromMessage(m.getNextMessage());
                    listener.alertAdded(rc);
                } else if (type == 10019000) {
                    if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
                        System.out.println("Notified that alert removed " + m);
                    }
                    ResourceContainer rc = ResourceSerialiser.resourceContainerFromMessage(m.getNextMessage());
                    listener.alertRemoved(rc);
                } else if (type == 10020000) {
                    if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
                        System.out.println("Notified that alert updated " + m);
                    }
                    // One message can carry several changed alerts; each is reported separately.
                    while (m.hasNext()) {
                        ResourceContainer rc = ResourceSerialiser.resourceContainerFromMessage(m.getNextMessage());
                        listener.alertChanged(rc);
                    }
                } else if (type == 10007000) {
                    if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
                        System.out.println("Notified that machine added " + m);
                    }
                    Machine machine = new Machine(m.getNextMessage());
                    listener.machineAdded(machine);
                } else if (type == 10010000) {
                    if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
                        System.out.println("Notified that machine removed " + m);
                    }
                    Machine machine = new Machine(m.getNextMessage());
                    listener.machineRemoved(machine);
                } else if (type == 10008000) {
                    if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
                        System.out.println("Notified that machine online " + m);
                    }
                    Machine machine = new Machine(m.getNextMessage());
                    listener.machineOnline(machine);
                } else if (type == 10009000) {
                    if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
                        System.out.println("Notified that machine offline " + m);
                    }
                    Machine machine = new Machine(m.getNextMessage());
                    listener.machineOffline(machine);
                } else if (type == 10012000) {
                    Machine machine = new Machine(m.getNextMessage());
                    if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
                        System.out.println("Notified that machine data changed " + machine.toComparisonString());
                    }
                    listener.machineDataChanged(machine);
                } else if (type == 10011000) {
                    Machine machine = new Machine(m.getNextMessage());
                    if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
                        System.out.println("Notified that filterable machine info changed " + machine.toComparisonString());
                    }
                    listener.machineFilterableInfoChanged(machine);
                } else if (type == 10013000) {
                    // Added and removed sessions are read as access sessions.
                    AccessSession session = new AccessSession();
                    session.loadFrom(m.getNextMessage());
                    if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
                        System.out.println("Notified that session has been added " + session);
                    }
                    listener.sessionAdded(session);
                } else if (type == 10014000) {
                    AccessSession session = new AccessSession();
                    session.loadFrom(m.getNextMessage());
                    if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
                        System.out.println("Notified that session has been removed " + session);
                    }
                    listener.sessionRemoved(session);
                } else if (type == 10015000) {
                    String activity = m.getAsString(0);
                    Object LOCK;
                    // Swaps the waiting thread's lock for this reply under minis_LOCK, then wakes
                    // that thread.
                    synchronized (minis_LOCK) {
                        LOCK = minis.get(activity);
                        minis.put(activity, m);
                    }
                    synchronized (LOCK) {
                        LOCK.notifyAll();
                    }

                } else if (type == 1589706781) {
                    // Fields in order: machine reply, listener ID and machine ID, routed by the ID
                    // proxyToAll registered.
                    Message response = m.getNextMessage();
                    long listenerID = m.getNextLong();
                    String machineID = m.getNextString();
                    notifyResponseListener(listenerID, response, machineID);
                }
            } catch (Throwable x) {
                x.printStackTrace();
            }
            // Measured on SafeClock and includes time spent in listener calls.
            Tnotify = SafeClock.currentTimeMillis() - Tnotify;
            if (CentralDebugging.TECH_CLIENT_SHOW_ALL_NOTIFICATIONS) {
                System.out.println("[TechClient] Dealt with notification (" + Tnotify + "ms): " + m.toString(2, false, PC.REFS));
            }
            if (Tnotify > 100) {
                System.out.println("[TechClient] Took " + Tnotify + "ms to process " + m);
            }
        }
    }

    private final boolean isTestOrDebug = false;

    public TransientTechUser getTechUser() {
        return techUser;
    }

    /**
     * Thrown when the user quits app authenticator setup during login.
     */
    public static class QuitLoginException extends Exception {
    }

    /**
     * Thrown when login ends with any status other than success.
     */
    public static class WrongPasswordException extends Exception {
        public WrongPasswordException(String message) {
            super(message);
        }
    }

    /**
     * Pairs an invitation with whether the server lets this technician edit it; the getters pass
     * through to the invitation.
     */
    public static class EditableInvitationWrapper {

        public final Invitation invitation;
        public final boolean canBeEdited;


        public EditableInvitationWrapper(Invitation invtiation, boolean canBeEdited) {
            this.invitation = invtiation;
            this.canBeEdited = canBeEdited;
        }

        public String toString() {
            return invitation.toString();
        }

        public String getName() {
            return invitation.getName();
        }

        public String getFormattedCreationTime() {
            return invitation.getFormattedCreationTime();
        }

        public String getCreatedByDisplayName() {
            return invitation.getCreatedByDisplayName();
        }
    }

    public byte[] getSessionID() {
        // The session token set by the login reply.
        return credentials.getSessionToken();
    }

    public long getOldestHistoricalSession() {
        return this.oldestHistoricalSession;
    }

    /**
     * Results come back as notifications and go to the listener whose getHistoryID matches the ID
     * they carry.
     */
    public void requestNewHistorySearch(byte id, SearchConfig query) throws Exception {
        Message m = new Message(109000);
        m.append(query.toMessage());
        m = doTransact(m);
    }

    public void addHistoryListener(HistoryListener listener) {
        // Each listener is added once; the list is not synchronized.
        if (!historyListeners.contains(listener)) {
            historyListeners.add(listener);
        }
    }

    public void requestMoreHistoryData(int maxResults) throws Exception {
        Message m = new Message(109001);
        m.append(maxResults);
        // Asks for up to maxResults more results of the current search, delivered by notification.
        doSend(m);
    }

    public void setVideoPassword(long sessionStartTime, String id, String password) throws Exception {
        Message m = new Message(109006);
        m.append(sessionStartTime);
        m.append(id);
        m.append(password);
        doSend(m);
    }

    public void notifyServerOfUploadedVideo(long sessionStartTime, String id) throws Exception {
        Message m = new Message(109002);
        m.append(sessionStartTime);
        m.append(id);
        doSend(m);
    }

    /**
     * Filled from the reply to getVideoDetailsForSession; the size, part and duration fields stay
     * 0 when the video is not on the server.
     */
    public static class VideoDetails {
        public boolean existsOnServer = false;
        public long lengthInBytes = 0;
        public long duration = 0;
        public boolean htmlExistsOnServer = false;
        public String videoID;
        public byte[] passwordUTF8;
        public int parts;

        public boolean hasPassword() {
            return passwordUTF8 != null && passwordUTF8.length > 0;
        }

        /**
         * Decodes the stored password bytes as UTF-8.
         */
        public String getPassword() {
            try {
                return new String(passwordUTF8, "UTF8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
        }
    }

    public VideoDetails getVideoDetailsForSession(AbstractSession selectedSession) throws Exception {
        Message m = new Message(109003);
        m.append(selectedSession.getStartTime());
        m.append(selectedSession.getSessionID());
        // Reply layout: exists flag; length, parts and duration only when it exists; HTML flag;
        // video ID; then a flag that says whether password bytes follow.
        m = doTransact(m);
        VideoDetails details = new VideoDetails();
        details.existsOnServer = m.getNextBoolean();
        if (details.existsOnServer) {
            details.lengthInBytes = m.getNextLong();
            details.parts = m.getNextInt();
            details.duration = m.getNextLong();
        }
        details.htmlExistsOnServer = m.getNextBoolean();
        details.videoID = m.getNextString();
        if (m.getNextBoolean()) {
            details.passwordUTF8 = m.getNextByteArray();
        }
        return details;
    }

    public void deleteVideo(AbstractSession selectedSession) throws Exception {
        Message m = new Message(109004);
        m.append(selectedSession.getStartTime());
        m.append(selectedSession.getSessionID());
        doSend(m);
    }

    public void setAutoUpdateServices(Machine[] machines, boolean autoUpdate) throws Exception {
        Message m = new Message(66500);
        m.append(autoUpdate);
        for (Machine machine : machines) {
            m.append(machine.getMachineID());
        }
        // Local machines are marked only after the server accepted the change.
        m = doTransact(m);
        for (Machine machine : machines) {
            machine.setAutoUpdating(autoUpdate);
        }
    }

    public static class PasswordRequiredException extends Exception {
    }

    /**
     * The inner request is wrapped with the machine ID under the relay type 1589706768. The
     * reply's first boolean says a password is required, which raises PasswordRequiredException.
     */
    public SimpleGatewayConfig getServiceConfigViaSecMsg(String machineID, String password) throws PasswordRequiredException, SecMsgDecryptionError, Exception {
        Message m = new Message(1589706760);
        m.append(password);
        Message wrapper = new Message(1589706768);
        wrapper.append(machineID);
        wrapper.append(m);
        m = doTransact(wrapper);
        boolean requiresPassword = m.getNextBoolean();
        if (requiresPassword) {
            throw new PasswordRequiredException();
        }
        byte[] config = m.getNextByteArray();
        return new SimpleGatewayConfig(config);
    }

    /**
     * Same wrapping and password check as getServiceConfigViaSecMsg; the logs are the next byte
     * array.
     */
    public byte[] getLogsViaSecMsg(String machineID, String password) throws PasswordRequiredException, SecMsgDecryptionError, Exception {
        Message m = new Message(1589706772);
        m.append(password);
        Message wrapper = new Message(1589706768);
        wrapper.append(machineID);
        wrapper.append(m);
        m = doTransact(wrapper);
        boolean requiresPassword = m.getNextBoolean();
        if (requiresPassword) {
            throw new PasswordRequiredException();
        }
        return m.getNextByteArray();
    }

    public void storeServiceConfigViaSecMsg(String machineID, String password, SimpleGatewayConfig config) throws PasswordRequiredException, SecMsgDecryptionError, Exception {
        Message m = new Message(1589706761);
        m.append(password);
        // The config is saved to bytes with the true option before being wrapped.
        m.append(config.save(true));
        Message wrapper = new Message(1589706768);
        wrapper.append(machineID);
        wrapper.append(m);
        m = doTransact(wrapper);
        boolean requiresPassword = m.getNextBoolean();
        if (requiresPassword) {
            throw new PasswordRequiredException();
        }
    }

    public void setNotes(Machine machine, String newText) throws Exception {
        Message m = new Message(13700);
        m.append(machine.getMachineID());
        m.append(newText);
        doSend(m);
    }

    public void setWarnings(Machine machine, String newText) throws Exception {
        Message m = new Message(13701);
        m.append(machine.getMachineID());
        m.append(newText);
        doSend(m);
    }

    /**
     * Repeats the whole login on this object, with a new socket, the same credentials and the
     * default prefetch list.
     */
    public void reconnect(boolean inSession, NodeLinkStatusListener status) throws Exception {
        createTechClient(langfilename, lang, host,
                         port, credentials, inSession,
                         listener, status, null, false);
    }

    public String getLicenseSource() throws Exception {
        Message m = new Message(13800);
        m = doTransact(m);
        return m.getNextString();
    }

    public void doSyncSend(String machineID, Message send) throws Exception {
        Message m = new Message(47000);
        m.append(machineID);
        m.append(send);
        doSend(m);
    }

    /**
     * Element 0 of the reply is the machine's own reply.
     */
    public Message doSyncTransaction(String machineID, Message send) throws Exception {
        Message m = new Message(48000);
        m.append(machineID);
        m.append(send);
        Message ret = doTransact(m);
        return ret.getAsMessage(0);
    }

    public void addBlockedMachines(Machine[] machines) throws Exception {
        Message m = new Message(13900);
        m.append(machines.length);
        for (Machine machine : machines) {
            m.append(machine.getMachineID());
        }
        doSend(m);
    }

    /**
     * A null item is sent as a null message; the machine count comes before the IDs.
     */
    public void setRunToolWhenNextOnline(Machine[] machines, boolean enable, ToolBoxItem itemToRun, int maxSessionsToUse) throws Exception {
        Message m = new Message(31052);
        m.append(enable);
        if (itemToRun != null) {
            m.append(itemToRun.toMessage());
        } else {
            m.append((Message) null);
        }
        m.append(machines.length);
        for (Machine machine : machines) {
            m.append(machine.getMachineID());
        }
        doSend(m);
    }

    /**
     * Null texts become empty strings. This server's key hash from the login handshake is sent
     * with the machine list.
     */
    public void setMigrateWhenNextOnline(Machine[] offlineMachines, boolean enable, String add, String remove) throws Exception {
        if (add == null) {
            add = "";
        }

        if (remove == null) {
            remove = "";
        }

        Message m = new Message(31051);
        m.append(enable);
        m.append(add);
        m.append(remove);
        m.append(this.trans_BCU.getSavedPublicKeyAuthHash());
        m.append(offlineMachines.length);
        for (Machine machines : offlineMachines) {
            m.append(machines.getMachineID());
        }
        doSend(m);
    }

    /**
     * Each machine gets its own relayed request, so one failure is printed and the rest still run.
     * The key hash is added only when something is being added.
     */
    public void migrateServices(Machine[] availableMachines, String add, String remove) throws Exception {
        if (add == null) {
            add = "";
        }

        if (remove == null) {
            remove = "";
        }

        for (Machine availableMachine : availableMachines) {
            Message m = new Message(1589706776);
            Message madd = new Message();
            madd.append(add);
            if (add.length() > 0) {
                madd.append(this.trans_BCU.getSavedPublicKeyAuthHash());
            }
            Message mremove = new Message();
            mremove.append(remove);
            m.append(madd);
            m.append(mremove);
            Message wrapper = new Message(1589706768);
            wrapper.append(availableMachine.getMachineID());
            wrapper.append(m);
            try {
                m = doTransact(wrapper);
                System.out.println("[TechClient] Migration of " + availableMachine.getMachineID()
                                           + " was accepted.");
            } catch (Throwable t) {
                System.out.println("[TechClient] Migration of " + availableMachine.getMachineID() + " failed for some reason.");
                t.printStackTrace();
            }
        }
    }

    /**
     * Any failure is printed and gives null instead of an exception.
     */
    public String getConnectionIDUsingFilter(String directCustomerByFilter, boolean isMachine) throws Exception {
        try {
            Message m = new Message(14100);
            m.append(directCustomerByFilter);
            m.append(isMachine);
            m = doTransact(m);
            return m.getAsString(0);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }


    /**
     * The reply is a flat list of machine ID strings.
     */
    public ArrayList<String> getAllMachinesForAlert(LocatedAlert alert) {
        Message m = new Message(14900);
        m.append(alert.getID());
        try {
            m = doTransact(m);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        ArrayList<String> machines = new ArrayList<String>();
        while (m.hasNext()) {
            machines.add(m.getNextString());
        }
        return machines;
    }

    /**
     * The reply is a flat list of alert ID strings.
     */
    public String[] getAllAlertIDsForMachine(Machine machine) {
        Message m = new Message(14904);
        m.append(machine.getID());
        try {
            m = doTransact(m);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        ArrayList<String> alertIDs = new ArrayList<String>();
        while (m.hasNext()) {
            alertIDs.add(m.getNextString());
        }
        return alertIDs.toArray(new String[0]);
    }

    public void newAlert(ResourceContainer alert) {
        Message m = new Message(14500);
        m.append(alert.toMessage());
        try {
            m = doTransact(m);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Each alert is its own element with no count before them, unlike deleteAlerts.
     */
    public void updateAlerts(ResourceContainer[] alerts) {
        Message m = new Message(14600);
        for (ResourceContainer alert : alerts) {
            m.append(alert.toMessage());
        }
        try {
            m = doTransact(m);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void deleteAlerts(ResourceContainer[] alerts) {
        Message m = new Message(14700);
        // The count goes first, then each alert.
        m.append(alerts.length);
        for (ResourceContainer alert : alerts) {
            m.append(alert.toMessage());
        }
        try {
            m = doTransact(m);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public ResourceContainer[] getEntireAlertList_Expensive() throws Exception {
        System.out.println("[Alerts] Requesting all alerts");
        Message m = new Message(14200);
        m = doTransact(m);
        ResourceContainer[] info = new ResourceContainer[m.length()];
        System.out.println("[Alerts] Got " + info.length + " alerts");
        for (int i = 0; i < info.length; i++) {
            Message gi = (Message) m.get(i);
            info[i] = ResourceSerialiser.resourceContainerFromMessage(gi);
        }
        return info;
    }

    public long fetchKeystoreExpiryDate() throws Exception {
        Message m = new Message(38003);
        m = doTransact(m);
        return m.getNextLong();
    }

    public void renewLECertificate() throws Exception {
        Message m = new Message(38004);
        doTransact(m);
    }

    public KeyStoreUtility.KeystoreValidationResult fetchKeystoreDetails() throws Exception {
        Message m = new Message(38001);
        m = doTransact(m);
        KeyStoreUtility.KeystoreValidationResult result = new KeyStoreUtility.KeystoreValidationResult();
        result.loadFrom(m.getNextMessage());
        return result;
    }

    /**
     * Failure raises the server's text when present, or a fixed message.
     */
    public boolean testRadiusLogin(String username, String password) throws Exception {
        Message m = new Message(33200);
        m.append(username);
        m.append(password);

        m = doTransact(m);
        boolean success = (Boolean) m.get(0);
        if (!success) {
            String message = "Authentication Failed.";
            if (m.length() > 1) {
                message = (String) m.get(1);
            }
            throw new Exception(message);
        }
        return true;
    }

    /**
     * Failure raises the server's text when present, or "Unknown".
     */
    public boolean testRadiusConnectSoServer(String hostname, int port, String authentication, String secret) throws Exception {
        Message m = new Message(33100);
        m.append(hostname);
        m.append(port);
        m.append(authentication);
        m.append(secret);
        m = doTransact(m);
        boolean success = (Boolean) m.get(0);
        if (!success) {
            String message = "Unknown";
            if (m.length() > 1) {
                message = (String) m.get(1);
            }
            throw new Exception(message);
        }
        return true;
    }

    public void clearResource(ToolBoxItem item, ToolBoxResource resource) throws Exception {
        String itemID = item.getID();
        Message m = new Message(34500);
        m.append(itemID);
        m.append(resource.toMessage());
        doSend(m);
    }

    /**
     * Maps listener IDs to the listeners waiting for machine replies; entries stay after use.
     */
    private final Object respListeners_LOCK = new Object();
    private final HashMap<Long, MachineResponseListener> respListeners = new HashMap<Long, MachineResponseListener>();
    /**
     * Starts from a random long and counts up, so IDs differ between clients; an increment past
     * Long.MAX_VALUE wraps to negative values.
     */
    private long machineResponseListenerID = BCUtil.getSecureRandom().nextLong();

    /**
     * Increments and stores under the lock, so two callers never receive the same ID.
     */
    private long addResponseListener(MachineResponseListener listener) {
        synchronized (respListeners_LOCK) {
            ++machineResponseListenerID;
            respListeners.put(machineResponseListenerID, listener);
            return machineResponseListenerID;
        }
    }

    /**
     * Runs on the Processor thread and calls the listener while holding the lock; an unknown ID is
     * ignored.
     */
    private void notifyResponseListener(long id, Message response, String machineID) {
        synchronized (respListeners_LOCK) {
            MachineResponseListener listener = respListeners.get(id);
            if (listener != null) {
                listener.machineResponse(machineID, response);
            }
        }
    }

    public void cancelToolboxRun(Machine[] machines, long runID, int maximumSessionsToUse) throws Exception {
        // Sent with no listener, so its response ID is -1 and no replies are routed.
        Message m = new Message(1589727273);
        m.append(runID);
        proxyToAll(machines, m, null, maximumSessionsToUse);
    }


    public long runToolboxItem(Machine[] machines, ToolBoxItem item, MachineResponseListener listener, int maximumSessionsToUse) throws Exception {
        Message mproxy = new Message(1589727253);
        mproxy.append(item.toMessage());
        long responseID = proxyToAll(machines, mproxy, listener, maximumSessionsToUse);

        return responseID;
    }

    /**
     * Fields in order: maximum sessions, a rate of -1.0, response ID (-1 without a listener), the
     * inner message and the machine ID list. Replies come as notifications and are routed by the
     * response ID.
     */
    private long proxyToAll(Machine[] machines, Message toProxy, MachineResponseListener listener, int maximumSessionsToUse) throws Exception {
        Message m = new Message(1589706779);
        double desiredRatePerMin = -1f;
        m.append(maximumSessionsToUse);
        m.append(desiredRatePerMin);
        long responseID = -1;
        if (listener != null) {
            responseID = addResponseListener(listener);
        }
        m.append(responseID);
        m.append(toProxy);
        Message mlist = new Message();
        for (Machine machine : machines) {
            mlist.append(machine.getMachineID());
        }
        m.append(mlist);
        doSend(m);
        return responseID;
    }

    public TechCredentials getTechCredentials() {
        return credentials;
    }

    @SuppressWarnings("deprecation")
	public ToolBoxGroup[] getSharedToolBoxes() throws Exception {
        System.out.println("[TechClient] Fetching all shared toolboxes");
        Message m = new Message(34600);
        m = doTransact(m);
        // The count comes first, then one sub-message per group.
        ToolBoxGroup[] result = new ToolBoxGroup[m.getNextInt()];
        System.out.println("[TechClient] Got " + result.length + " results");
        for (int i = 0; i < result.length; ++i) {
            ToolBoxGroup group = new ToolBoxGroup(0L);
            group.fromMessage(m.getNextMessage());
            result[i] = group;
        }
        return result;
    }

    public void removeTwoTierKey(int techID, String hostname) throws Exception {
        Message m = new Message(34701);
        m.append(techID);
        m.append(hostname);
        doSend(m);
    }

    public TwoTierKey[] getTwoTierKeys() throws Exception {
        Message m = new Message(34700);
        m = doTransact(m);
        // Reply layout: count, then ID, user name and host name for each key.
        int size = m.getNextInt();
        TwoTierKey[] keys = new TwoTierKey[size];
        for (int i = 0; i < size; i++) {
            keys[i] = new TwoTierKey();
            keys[i].techID = m.getNextInt();
            keys[i].techUsername = m.getNextString();
            keys[i].hostname = m.getNextString();
        }
        return keys;
    }

    public void clearAllNotifications() throws Exception {
        Message m = new Message(80000);
        doSend(m);
    }

    public void markNotificationRead(Notification notification) throws Exception {
        // The notification is sent back as-is under the mark-read type.
        Message m = notification.toMessage();
        m.setType(81000);
        m = doTransact(m);
    }

    public Notification[] loadAllNotifications() throws Exception {
        Message m = new Message(82000);
        m = doTransact(m);
        Notification[] result = new Notification[m.getNextInt()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Notification.fromMessage(m.getNextMessage());
        }
        return result;
    }

    public void switchTechnicianPreferencesToUse(int sessionType, int groupID) throws Exception {
        Message m = new Message(66100);
        m.append(sessionType);
        m.append(groupID);
        m = doTransact(m);
    }

    public TransientTechUser[] getVisibleTechnicians() throws Exception {
        Message m = new Message(69000);
        m = doTransact(m);
        // One sub-message per technician.
        TransientTechUser[] result = new TransientTechUser[m.length()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = TransientTechUser.fromMessage(m.getNextMessage());
        }
        return result;
    }

    public TransientTechGroup[] getVisibleGroups() throws Exception {
        Message m = new Message(69001);
        m = doTransact(m);
        TransientTechGroup[] result = new TransientTechGroup[m.length()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = TransientTechGroup.fromMessage(m.getNextMessage());
        }
        return result;
    }

    public AppProfile[] getAllAppProfilesByType(ProfileType type) throws Exception {
        Message m = new Message(69050);
        m.append(type.getID());
        m = doTransact(m);
        // The count comes first, then the profiles.
        int count = m.getNextInt();
        final AppProfile[] result = new AppProfile[count];
        for (int i = 0; i < count; ++i) {
            result[i] = AppProfile.fromMessage(m.getNextMessage());
        }
        return result;
    }

    public AppProfile createAppProfile(ProfileType type, String name) throws Exception {
        Message m = new Message(69053);
        m.append(type.getID());
        m.append(name);
        m = doTransact(m);
        // The server returns the created profile.
        return AppProfile.fromMessage(m.getNextMessage());
    }

    public void saveAppProfiles(AppProfile[] profiles) throws Exception {
        Message m = new Message(69051);
        m.append(profiles.length);
        for (AppProfile profile : profiles) {
            m.append(profile.toMessage());
        }
        m = doTransact(m);
    }

    public void deleteAppProfile(AppProfile profile) throws Exception {
        Message m = new Message(69052);
        m.append(profile.toMessage());
        m = doTransact(m);
    }

    public String getLEAgreementURL() throws Exception {
        Message m = new Message(72500);
        m = doTransact(m);
        return m.getNextString();
    }

    public boolean validateTOTPCode(long codeToValidate) throws Exception {
        Message m = new Message(72600);
        m.append(codeToValidate);
        m = doTransact(m);
        return m.getNextBoolean();
    }

    /**
     * Same as the single-argument form, with the key also sent.
     */
    public boolean validateTOTPCode(long codeToValidate, String key) throws Exception {
        Message m = new Message(72600);
        m.append(codeToValidate);
        m.append(key);
        m = doTransact(m);
        return m.getNextBoolean();
    }

    public LDAPAuthenticator.LDAPSearchResult[] getLDAPGroups(String baseDN) throws Exception {
        Message m = new Message(78000);
        m.append(baseDN);
        m = doTransact(m);
        int ret = m.getNextInt();
        // The count comes first, then a CN and DN pair for each group.
        LDAPAuthenticator.LDAPSearchResult[] result = new LDAPAuthenticator.LDAPSearchResult[ret];
        for (int i = 0; i < ret; ++i) {
            result[i] = new LDAPAuthenticator.LDAPSearchResult();
            result[i].CN = m.getNextString();
            result[i].DN = m.getNextString();
        }
        return result;
    }

    public String[] getLDAPBases() throws Exception {
        Message m = new Message(78100);
        m = doTransact(m);
        return m.getNextStringArray();
    }

    public void setServerLanguage(String serverLanguage) throws Exception {
        Message m = new Message(79000);
        m.append(serverLanguage);
        doTransact(m);
    }

    /**
     * A null ID array returns null without a request. The reply has one flag per ID in order,
     * followed by stats when the flag is true; false leaves null at that position.
     */
    public SessionPerformance[] getPerformanceStatsFor(String[] allIDS) throws Exception {
        if (allIDS == null) {
            return null;
        }
        Message m = new Message(109100);
        m.append(allIDS);
        m = doTransact(m);
        SessionPerformance[] results = new SessionPerformance[allIDS.length];
        for (int i = 0; i < allIDS.length; ++i) {
            if (m.getNextBoolean()) {
                results[i] = new SessionPerformance(m.getNextMessage());
            } else {
                results[i] = null;
            }
        }
        return results;
    }

    public String getVideoFileName(long startTime, String id, String videoExtension) throws Exception {
        Message m = new Message(109007);
        m.append(startTime);
        m.append(id);
        m.append(videoExtension);
        m = doTransact(m);
        return m.getNextString();
    }

    public ReportResult requestReport(ReportRequest config) throws Exception {
        // The request object itself becomes the message, retyped for a report request.
        Message m = config.toMessage();
        m.setType(109200);
        m = doTransact(m);
        return ReportResult.fromMessage(m);
    }

    public ReportResult fetchReport(String filename, long creationTime) throws Exception {
        Message m = new Message(109201);
        m.append(filename);
        m.append(creationTime);
        m = doTransact(m);
        return ReportResult.fromMessage(m);
    }

    public TOTPAuthenticator.TOTPRequest requestNewTOTPKey() throws Exception {
        Message m = new Message(190000);
        m = doTransact(m);
        // Fields in order: key, user name, host name, issuer and digit count.
        TOTPAuthenticator.TOTPRequest result = new TOTPAuthenticator.TOTPRequest();
        result.key = m.getNextString();
        result.username = m.getNextString();
        result.hostname = m.getNextString();
        result.issuer = m.getNextString();
        result.digits = m.getNextInt();
        return result;
    }

    public void pinSpecificationToMachine(String machineID, AppTunnelSpecification spec) throws Exception {
        Message m = new Message(191001);
        m.append(machineID);
        m.append(spec.toMessage());
        doTransact(m);
    }

    public void unpinSpecificationToMachine(String machineID, AppTunnelSpecification spec) throws Exception {
        Message m = new Message(191002);
        m.append(machineID);
        m.append(spec.toMessage());
        doTransact(m);
    }

    public AppTunnelSpecification[] getPinnedSpecificationsFor(String machineID) throws Exception {
        Message m = new Message(191000);
        m.append(machineID);
        m = doTransact(m);

        // The count comes first, then one specification per entry.
        int count = m.getNextInt();
        AppTunnelSpecification[] result = new AppTunnelSpecification[count];
        for (int i = 0; i < count; ++i) {
            result[i] = AppTunnelSpecification.fromMessage(m.getNextMessage());
        }
        return result;
    }

    /**
     * Plain holder for certificate details read from the server.
     */
    public static class X509CertificateDescription {
        public String dn;
        public String commonName;
        public String serial;
        public long expiry;
    }

    public X509CertificateDescription[] getSSLCertificates() throws Exception {
        Message m = new Message(78500);
        m = doTransact(m);
        ArrayList<X509CertificateDescription> results = new ArrayList<X509CertificateDescription>();
        // Reads repeated groups of DN, common name, serial and expiry until the reply runs out.
        while (m.hasNext()) {
            X509CertificateDescription desc = new X509CertificateDescription();
            desc.dn = m.getNextString();
            desc.commonName = m.getNextString();
            desc.serial = m.getNextString();
            desc.expiry = m.getNextLong();
            results.add(desc);
        }
        return results.toArray(new X509CertificateDescription[0]);
    }

    public void removeSSLCertificate(String serial) throws Exception {
        Message m = new Message(78502);
        m.append(serial);
        doTransact(m);
    }

    public X509CertificateDescription addSSLCertificate(X509Certificate cert) throws Exception {
        Message m = new Message(78501);
        // Only the certificate's encoded bytes are sent; the reply describes it as stored.
        m.append(cert.getEncoded());
        m = doTransact(m);
        X509CertificateDescription desc = new X509CertificateDescription();
        desc.dn = m.getNextString();
        desc.commonName = m.getNextString();
        desc.serial = m.getNextString();
        desc.expiry = m.getNextLong();
        return desc;
    }

    public void convertToAuxiliaryServer(String hostname, int port, String adminPass,
	                                        byte[] serverkeys) throws Exception {
        Message m = new Message(193001);
        m.append(hostname);
        m.append(port);
        m.append(adminPass);
        m.append(serverkeys);
        m = doTransact(m);
    }

    /**
     * An inner class, so each instance is tied to a TechClient.
     */
    public class AdministrationDetails {
        public TechUser[] adminUsers;
        public TechGroup[] groups;
    }

    public AdministrationDetails getTechUsersToAdminister() throws Exception {
        Message m = new Message(17050);
        m = doTransact(m);
        // The XML comes first, then the groups; groups are built first because loading the
        // technician XML takes them.
        String xml = m.getNextString();
        AdministrationDetails result = new AdministrationDetails();
        ArrayList<TechGroup> groups = new ArrayList<TechGroup>();
        while (m.hasNext()) {
            TransientTechGroup ttg = TransientTechGroup.fromMessage(m.getNextMessage());
            groups.add(new TechGroup(ttg.uniqueID, ttg.name));
        }
        result.groups = groups.toArray(new TechGroup[0]);
        result.adminUsers = ServerConfig.loadTechnicianXMLOnly(xml, result.groups);
        return result;
    }

    /**
     * Builds a direct link to the machine. Salt and secret are each four random IDs joined, sent
     * through the server and used to set up the same BCUtil key on both ends. Connection attempts
     * last at most maxMs.
     */
    public RAClient getDirectRAClient(String machineID, long maxMs) throws Exception {

        String salt = BCUtil.getNextAbsID() + "" + BCUtil.getNextAbsID() + "" + BCUtil.getNextAbsID() + "" + BCUtil.getNextAbsID();
        String secret = BCUtil.getNextAbsID() + "" + BCUtil.getNextAbsID() + "" + BCUtil.getNextAbsID() + "" + BCUtil.getNextAbsID();

        P2PSock p2p = new P2PSock();
        int PORT = 15340;
        try {
            // Tries ports 15340 to 15365; if listening fails, port 15340 is still sent.
            PORT = p2p.listenOn(PORT, PORT + 25);
        } catch (Exception e) {
        }

        Message m = new Message(194000);
        m.append(machineID);
        m.append(P2PSock.getMyHostsList());
        m.append(PORT);
        m.append(salt);
        m.append(secret);
        m = doTransact(m);
        Message hosts = m.getNextMessage();
        int remotePort = m.getNextInt();
        long T = SafeClock.currentTimeMillis();
        p2p.connect(hosts, remotePort, maxMs);
        T = SafeClock.currentTimeMillis() - T;
        System.out.println("[TechClient] Took " + T + "ms to get direct connection to " + machineID + ": " + p2p);
        BCUtil bcu = new BCUtil();
        bcu.initFromSecret(salt, secret, 1);
        p2p.switchToSecureNL(bcu);
        MachineStream ms = new MachineStream(p2p.getRawNL(), p2p.getSecureXin(), p2p.getSecureXout());
        return new RAClient(ms);
    }

    /**
     * Like getDirectRAClient, but the stream goes through a second patched connection to the same
     * server. The random patchID ties that link to this request, and MachineSync asks the server
     * to sync it.
     */
    public RAClient getRAClient(String machineID) throws Exception {

        String salt = BCUtil.getNextAbsID() + "" + BCUtil.getNextAbsID() + "" + BCUtil.getNextAbsID() + "" + BCUtil.getNextAbsID();
        String secret = BCUtil.getNextAbsID() + "" + BCUtil.getNextAbsID() + "" + BCUtil.getNextAbsID() + "" + BCUtil.getNextAbsID();

        Message m = new Message(194001);
        m.append(machineID);
        int patchID = (int) BCUtil.getNextAbsID();
        m.append(patchID);
        m.append(salt);
        m.append(secret);
        m = doTransact(m);
        System.out.println("[MachineStream] Getting connection");
        SHelpNodelinkPatcher patcher = SHelpNodelinkPatcher.establishConnection(host, port);
        System.out.println("[MachineStream] Patching");
        NodeLink direct = patcher.finishPatch(true, patchID, null, new MachineSync(patchID, machineID), new Node(), true);
        direct.setFriendlyName("PatchedMachineStream");
        System.out.println("[MachineStream] Got patched connection, creating MachineStream");
        BCUtil bcu = new BCUtil();
        bcu.initFromSecret(salt, secret, 1);
        BCUtilOutputStream bcout = new BCUtilOutputStream(direct.getOutputStream(), bcu);
        BCUtilInputStream bcin = new BCUtilInputStream(direct.getInputStream(), bcu);
        FastMxInputStream xin = new FastMxInputStream(bcin, "TechClientMachineStream");
        FastMxOutputStream xout = new FastMxOutputStream(bcout);
        MachineStream ms = new MachineStream(direct, xin, xout);
        return new RAClient(ms);
    }

    /**
     * Gives the patcher a way to ask the server, by patch ID and machine ID, to sync the remote
     * side; errors are ignored.
     */
    private final class MachineSync implements GenericSync {
        int patchID;
        String machineID;


        public MachineSync(int patchID, String machineID) {
            this.patchID = patchID;
            this.machineID = machineID;
        }

        @Override
        public void syncWithRemoteNow() {
            try {
                Message m = new Message(194002);
                m.append(machineID);
                m.append(patchID);
                System.out.println("[MachineStream] Attempting remote sync for " + patchID + " to " + machineID);
                m = doTransact(m);
                System.out.println("[MachineStream] Sync done for " + patchID + " to " + machineID);
            } catch (Exception e) {
            }
        }
    }
}
