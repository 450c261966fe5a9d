/*
 * Boots the server process: the constructor, run from main, first sends output to launch.log and
 * takes an exclusive lock on lib/server.lock. It then tees output into a rolling server.log, opens
 * a localhost shutdown listener, prepares SSL keystores and cipher lists, loads or creates
 * configuration/serverconfig.xml, picks ports, records install dates and reads licences. Only then
 * does it start the ProxyServer on each configured port and wire the node link factories. The
 * order matters because later steps read ServerConfig.get(), the log stream and the static nodes
 * and proxy set by earlier ones. Nested threads handle shutdown requests, background log zipping
 * and writing ServerWebAddress.txt from a WAN IP lookup. Fatal problems go to serverStartFailure,
 * which exits the JVM, while optional steps print or swallow their errors.
 */
package com.syrorio.shelp.proxy;

import bcutil.BCUtil;

import com.syrorio.BuildDate;
import com.syrorio.CentralDebugging;
import com.syrorio.ServerManagement;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkFactoryServer;
import com.syrorio.nodelink.attempt.NodelinkAttempt;
import com.syrorio.nodelink.http.FullDuplexHttpTransport;
import com.syrorio.nodelink.loc.LocalEndpoint;
import com.syrorio.nodelink.tcp.TcpTransport;
import com.syrorio.nodelink.utils.KeystoreConfig;
import com.syrorio.nodelink.utils.SSLCipherSuiteHelper;
import com.syrorio.nodelink.utils.SocketRestrictor;
import com.syrorio.nodelink.utils.SslToTcp;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.server.SimpleDesktopServer;
import com.syrorio.sdesktop.util.DualPrinter;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.logging.QuaneVikEventRepository;
import com.syrorio.shelp.util.KeytoolUtil;
import com.syrorio.shelp.util.OneClock;
import com.syrorio.shelp.util.security.SecurityUtil;
import com.syrorio.utils.Debugger;
import utils.stream.StreamUtils;

import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLServerSocketFactory;

import dortanix.jwutils.network.JWDatagramSockets;

import utils.files.FileLockUtil;
import utils.files.FileUtil;
import utils.files.RollingFileOutputStream;
import utils.files.ZipUtils;
import utils.ostools.OS;
import utils.ostools.osx.OSXAdapter;
import utils.stream.IpQuery;
import utils.swing.images.ImageLoader;
import utils.switches.Switches;

/**
 * Constructed once from main; the constructor performs the whole startup, and the static fields
 * below expose the resulting nodes, link factories and ProxyServer after it returns.
 */
public class ProxyServerStartup implements GC {

    /**
     * Relative path, so it resolves against the working directory. getLock locks it during
     * startup, isServerRunning reports whether it is currently locked, and getLockLastModifiedTime
     * reads its timestamp.
     */
    private static final File LOCK_FILE = new File("lib","server.lock");

    /**
     * Epoch milliseconds set by getOrCreateInstallationDate and passed to the ProxyServer
     * constructor. Its final value comes from the per-user marker file, or the current time when
     * that file cannot be read.
     */
    long installDate;

    /** Set to true during startup of a fresh install  */
    boolean newInstall;

    /** Set to true on a fresh install when no valid licence was found. */
    boolean isNewTrial;

    int shAllowedSessions;
    int sgAllowedSessions;

    boolean joinSessionCounts;

    /**
     * Parent of the per-launch archive folders. Each child is named with SERVER_LOG_FORMAT, so
     * sorting the children by name also sorts them by time.
     */
    private final File logFolders = new File("logs");

    /**
     * Writer behind server.log. Its size limit and archiving flag are set from ServerConfig only
     * near the end of the constructor, because the config is loaded after this stream is opened.
     */
    private RollingFileOutputStream logFileOutputStream = null;

    /**
     * Folder for this launch under logs, created by backupPreviousLog before the rolling stream is
     * built and then passed to that stream's constructor.
     */
    private File logsArchiveFolder;

    /**
     * Gate for the accessibility probe in AddressBuilder. It is false here and is not assigned
     * anywhere in this class, so the probe branch and its messages do not run.
     */
    private static boolean CHECK_PUBLIC_ACCESSIBILITY = false;


    /**
     * Fixed-width pattern (four-digit year, two-digit month, day, hour, minute, second), so plain
     * string order of folder names equals chronological order. SimpleDateFormat is not
     * thread-safe, and here it is only used on the constructor's thread.
     */
    private static final SimpleDateFormat SERVER_LOG_FORMAT =
            new SimpleDateFormat("yyyyMMdd-HHmmss");

    /** default ports to bind to, if ports are not specified in server config */
    public static int[] stdports = { 80, 443, 8008, 888, 8888, 8118, 8228, 8338, 8448, 8558, 8668, 8778, 8998 };

    /**
     * Main node. linkfactory serves it, and the proxy is told to forward for it and, unless a
     * switch says otherwise, to listen for node transactions on it.
     */
    public static Node me = new Node();

    public static Node mystatus = new Node();

    // Node that accepts connections on the local endpoint
    public static Node localme = new Node();

    /**
     * Assigned once the config, licences and install date are ready. startServer is then called on
     * it once per configured port or IP/port pair.
     */
    public static ProxyServer proxy;

    /**
     * Both factories are created only after the proxy listens on its ports, and they are held in
     * statics so they outlive the constructor.
     */
    static NodeLinkFactoryServer linkfactory;
    static NodeLinkFactoryServer locallinkfactory;



    /**
     * Guards archivingThread so that at most one LogArchiver runs at a time. The roll listener
     * creates an archiver only when the field is null, and the archiver clears the field in its
     * finally block.
     */
    private static final Object ARCHIVE_THREAD_LOCK = new Object();
    private static LogArchiver archivingThread;

    /**
     * Returns the lock file's modification time in epoch milliseconds, or 0 when the file does not
     * exist. It does not check whether the file is actually locked.
     */
    public static long getLockLastModifiedTime() {
        if (ProxyServerStartup.LOCK_FILE.exists()) {
            return ProxyServerStartup.LOCK_FILE.lastModified();
        } else {
            return 0;
        }
    }



    /**
     * Serves one connection from the shutdown port. Only local peer addresses are answered, and
     * only the shutdown command text, compared without regard to case, ends the process.
     */
    static class ExitRequestThread extends Thread {

        Socket ssock;


        public ExitRequestThread(Socket ssock) {
            super("ExitRequestThread");
            this.ssock = ssock;
        }

        @Override
        public void run() {
            try {
                // Accepts wildcard, site-local (10/8, 172.16/12, 192.168/16), link-local and
                // loopback peers; any other peer is closed without a reply. The listening socket
                // is bound to localhost, so in practice the peer is the loopback address.
                if (!ssock.getInetAddress().isAnyLocalAddress() &&
                        !ssock.getInetAddress().isSiteLocalAddress() &&
                        !ssock.getInetAddress().isLinkLocalAddress() &&
                        !ssock.getInetAddress().isLoopbackAddress()) {
                    System.out.println("Connection from a non-local socket ("
                            + ssock.getInetAddress()
                            + ") - closing");
                    ssock.close();
                    return;
                }
                InputStream in = ssock.getInputStream();
                // Reads one string from the peer. Any text other than the shutdown command leaves
                // the process running and just closes the socket.
                String s = StreamUtils.readNStringISO88591(in, 10000);
                OutputStream out = ssock.getOutputStream();
                if (s.equalsIgnoreCase("SimpleSuiteServer:Shutdown")) {
                    StreamUtils.writeStringISO88591(out, "SimpleSuiteServer:OK");
                    out.flush();
                    // Sleeps 3 seconds after flushing the acknowledgement and before exiting with
                    // status 0, giving the reply time to reach the client before the JVM stops.
                    Thread.sleep(3000);
                    System.exit(0);
                }
                ssock.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Accept loop for the shutdown port. Each accepted socket gets its own ExitRequestThread, so a
     * slow client does not hold up the next one. The loop ends only when accept throws, for
     * example when the server socket is closed.
     */
    static class ExitThread extends Thread {

        ServerSocket ssock;


        public ExitThread(ServerSocket ssock) {
            super("ExitThread");
            this.ssock = ssock;
        }

        @Override
        public void run() {
            try {
                for (;;) {
                    Socket sock = ssock.accept();
                    new ExitRequestThread(sock).start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Derives a port offset from the absolute working-directory path, so the same install gets the
     * same shutdown port candidates on every launch and different install paths usually get
     * different ones. Example: a path hash of 123456789 gives 123456789 % 5000 = 1789.
     */
    private static int modCurrentDirToValue5000() {
        String path = new File(".").getAbsolutePath();
        return Math.abs(path.hashCode()) % 5000;
    }

    /**
     * The steps below run in a fixed order. Many of them read ServerConfig.get(), which is only
     * populated further down, so moving a step earlier can break it. Fatal problems exit through
     * serverStartFailure, while optional steps catch and print or ignore their errors.
     */
    public ProxyServerStartup() throws Exception {

        // Keeps the console streams so they can be restored once launch.log is no longer the
        // output target.
        PrintStream ORIG_STDOUT = System.out;
        PrintStream ORIG_STDERR = System.err;

        try {//This spits out the version as early on in the log file as possible, in case of startup errors!

            // launch.log is truncated on each launch. It captures everything printed before the
            // server lock is taken, including any errors from the early setup steps.
            PrintStream pout = new PrintStream(new FileOutputStream("launch.log"));

            System.setOut(pout);
            System.setErr(pout);

            System.out.println("[ProxyServer] Server Launch attempt at " + new Date());
            System.out.println("[ProxyServer] Server Version v5.1.0");
            System.out.println("[ProxyServer] Server Build " + BuildDate.YMD + "-" + BuildDate.HMS);
        } catch(Throwable e){}

        //Get early startup base utility initialised
        try {
            SecurityUtil.startup();
        } catch(Throwable e){}//Fail silently at this point


        // Marks this JVM as the server process for any code that checks this static.
        ServerManagement.IS_SERVER_JVM = true;

        // configure the integrated SimpleDesktopServer for callbacks
        // via this proxy server
        SimpleDesktopServer.callback_only = true;
        SimpleDesktopServer.callback_via_proxy_server = true;

        try {
            // Setting the application name and dock icon is cosmetic; a failure is only printed
            // and startup continues.
            OSXAdapter.setAppName(OemBranding.OEM_APPLICATION_NAME + "Server");
        } catch (Throwable t) {
            t.printStackTrace();
        }

        try{
            // Trying to set a Dock icon
            Image image = ImageLoader.getAsImage("images/svg/logos/quanevik-blue.svg,256");
            OSXAdapter.setDockIcon(image);
        }
        catch (Throwable e){
            // the Dock icon is optional
        }

        System.out.println("[ProxyServer] Trying to get server lock file");
        // Must come before any work on server.log. A second instance fails here and exits, so it
        // never renames or truncates the log that the running instance is writing.
        getLock();
        System.out.println("[ProxyServer] Got server lock file, switching to main log file now (server.log)");

        // Restore the original StdOut/StdErr now that launch.log is no longer needed
        try{
            // Output returns to the console until the tee to server.log is installed below.
            System.setOut(ORIG_STDOUT);
            System.setErr(ORIG_STDERR);
        }catch(Throwable e){
        }


        try {
            // Archives the old log and prunes old archive folders, then opens server.log anew. The
            // rolling stream is given 1073741824 (1024^3) and 1048576 (1024^2) as its two size
            // arguments, plus this launch's archive folder.
            logFolders.mkdirs();
            backupPreviousLog();
            logFileOutputStream =
                    new RollingFileOutputStream(
                            new File("server.log"),
                            (long) Math.pow(1024, 3),
                            (long) Math.pow(1024, 2),
                            logsArchiveFolder);
            // Each roll starts a background LogArchiver, but only if none is running and
            // compressLogs is enabled in the current config. Rolls that happen during an archive
            // run do not queue another run.
            logFileOutputStream.addRollListener(new RollingFileOutputStream.RollListener() {
                @Override
                public void logRolled(File rolledResult) {
                    synchronized (ARCHIVE_THREAD_LOCK) {
                        if (archivingThread == null && ServerConfig.get().compressLogs) {
                            archivingThread = new LogArchiver();
                        }
                    }
                }
            });
            // Builds a DualPrinter over the restored console stream and a stream on server.log.
            // System.out and System.err are each replaced by a stream it creates, wrapped with the
            // cheap timing stream when that switch is on.
            PrintStream p1 = System.out;
            PrintStream p2 = new PrintStream(logFileOutputStream);
            DualPrinter dp = new DualPrinter(p1, p2);
            if (Switches.SH_1559_centralClockStdout) {
                System.setOut(OneClock.getCheapTimingStream(dp.createNewOutputStream()));
                System.setErr(OneClock.getCheapTimingStream(dp.createNewOutputStream()));
            } else {
                System.setOut(new PrintStream(dp.createNewOutputStream()));
                System.setErr(new PrintStream(dp.createNewOutputStream()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Debugger output is fixed here: info and warnings print, while debug output and generated
        // stack traces are off.
        Debugger.SHOW_DEBUG_STUFF = false;
        Debugger.PRINT_INFO = true;
        Debugger.PRINT_WARNING = true;
        Debugger.GENERATE_STACKTRACE = false;

        System.out.println("[ProxyServer] Checking for updated or restored "
                + "configuration");
        try {
            // Applies any updated or restored configuration before anything below reads the
            // configuration files.
            ProxyServerUpgrader.pxServerSwitchConfigs();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Holds the shutdown port as text for the messages below. It stays "Not set" if reading
        // the ssport file or binding fails before a port is known.
        String SHPORT = "Not set";
        try {
            // An existing ssport file fixes the shutdown port. A BindException on that port is
            // taken as another instance already running, and startup ends.
            if (new File("ssport").exists()) {
                FileInputStream fin = new FileInputStream("ssport");
                String sport = StreamUtils.readAllAsStringUTF8(fin);
                fin.close();
                SHPORT = sport;
                // The file text must parse as an integer with no surrounding whitespace. Otherwise
                // a NumberFormatException reaches the generic handler below and startup fails with
                // the listen error message.
                ServerSocket ssock = new ServerSocket(
                        Integer.parseInt(sport),
                        0,
                        InetAddress.getByName("localhost"));
                new ExitThread(ssock).start();
            } else {
                // With no ssport file, two path-derived ports are tried, then port 0. The port
                // finally bound is written to ssport, so later launches read it back and reuse it.
                ServerSocket ssock = null;
                try {
                    if (ssock == null) {
                        // First candidate. With an offset of 1789 this is 5654 + 1789 = 7443. A
                        // bind failure is swallowed and the second candidate is tried.
                        ssock = new ServerSocket(5654 + modCurrentDirToValue5000(),
                                0,
                                InetAddress.getByName("localhost"));
                    }
                } catch (Exception e) {
                }
                try {
                    if (ssock == null) {
                        // Second candidate. With an offset of 1789 this is 56564 + 1789 = 58353.
                        ssock = new ServerSocket(56564 + modCurrentDirToValue5000(),
                                0,
                                InetAddress.getByName("localhost"));
                    }
                } catch (Exception e) {
                }
                if (ssock == null) {
                    // Port 0 lets the OS pick any free port, so this last attempt does not depend
                    // on the path. If even this fails, the exception reaches the handlers below.
                    ssock = new ServerSocket(0, 0, InetAddress.getByName("localhost"));
                }
                int port = ssock.getLocalPort();
                SHPORT = "" + port;
                FileOutputStream fout = new FileOutputStream("ssport");
                fout.write(("" + port).getBytes("UTF8"));
                fout.flush();
                fout.close();
                new ExitThread(ssock).start();
            }
        } catch (BindException t) {
            serverStartFailure(
                    "An instance of the Server is already running (" + SHPORT + ")",
                    t);
        } catch (Throwable t) {
            serverStartFailure(
                    "An error occurred when attempting to listen for "
                    + "network connections (" + SHPORT + ")",
                    t);
            t.printStackTrace();
            Thread.sleep(5000);
        }

        try {
            // Debug settings are optional; any failure to load them is ignored.
            CentralDebugging.loadDebugSettings("SimpleSuiteServer", false);
        } catch (Throwable e) {
        }

        Debugger.info("Server Version v5.1");
        Debugger.info("Server Build " + BuildDate.YMD + "-" + BuildDate.HMS);
        Debugger.info("SS port (" + SHPORT + ")");
        // With this switch on, datagram socket activity, binds and closures are traced. Errors are
        // printed and startup continues.
        if (Switches.SH_1501_debuggingServerUdpSocketTraces) {
            try{
                JWDatagramSockets jwdsocks = JWDatagramSockets.interceptSockets();
                jwdsocks.printAllSocketActivity(true);
                jwdsocks.traceAllSocketBinds(true);
                jwdsocks.traceAllSocketClosures(true);
            }catch(Throwable t){
                t.printStackTrace();
            }
        }


        try {
            // Branding failures are printed and do not stop startup.
            ServerBranding.loadLocalServerBranding();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // construct the event repository
        new QuaneVikEventRepository();

        // Keystore locations used for SSL, migrated from the legacy
        // locations if present.
        KeystoreConfig keystoreConfig = SslToTcp.KEYSTORE;

        // Legacy keystore files in the working directory. Each one is moved into
        // configuration/sslconfig only when the new file is not already there, so an existing
        // keystore in the new location is never replaced by a legacy one.
        File oldKeystoreLocation = new File("keystore");
        File oldDefaultKeystoreLocation = new File("keystore_default");
        File sslConfigFolder = new File("configuration","sslconfig");
        sslConfigFolder.mkdirs();
        keystoreConfig.setKeystoreFile(new File(sslConfigFolder,"keystore"));   // where to persist keystore
        keystoreConfig.setDefaultKeystoreFile(new File(sslConfigFolder,"keystore_default")); // where the default keystore is kept
        if(oldKeystoreLocation.exists() && !keystoreConfig.getKeystoreFile().exists()) {
            oldKeystoreLocation.renameTo(keystoreConfig.getKeystoreFile());
        }
        if(oldDefaultKeystoreLocation.exists() && !keystoreConfig.getDefaultKeystoreFile().exists()) {
            oldDefaultKeystoreLocation.renameTo(keystoreConfig.getDefaultKeystoreFile());
        }

        // A missing or zero-length default keystore triggers generation of a self-signed
        // certificate for localhost. Because a failure leaves an empty file, the zero-length check
        // makes the next launch try generating it again.
        if(!keystoreConfig.getDefaultKeystoreFile().exists() ||
                keystoreConfig.getDefaultKeystoreFile().length()==0) {
            try {
                KeytoolUtil ku = new KeytoolUtil();
                ku.generateSelfSignedCertificate(
                        "localhost",
                        "Remote Access",
                        keystoreConfig.getDefaultKeystoreFile().getPath(),
                        keystoreConfig.getDefaultKeystorePassword());
                KeytoolUtil.KeyStoreResult result = KeytoolUtil.testKeystore(
                        keystoreConfig.getDefaultKeystoreFile().getPath(),
                        keystoreConfig.getDefaultKeystorePassword(),
                        keystoreConfig.getDefaultKeystorePassword());
                // A success value of 0 from testKeystore counts as a passing keystore; any other
                // value is printed with the failure message.
                if(result.success==0) {
                    System.out.println("[ProxyServerStartup] Generated self signed certificate.");
                } else {
                    System.out.println("[ProxyServerStartup] Failed to generate self signed certificate (" + result.success + ").");
                    keystoreConfig.getDefaultKeystoreFile().createNewFile(); // create new empty file that can be detected as an invalid keystoreConfig later.
                }
            } catch (Throwable t) {
                System.out.println("[ProxyServerStartup] Failed to generate self signed certificate (" + t + ").");
                keystoreConfig.getDefaultKeystoreFile().createNewFile();
            }
        }


        // load the server config next
        ServerConfig config = new ServerConfig();
        // Three cases are handled. If neither file exists, the built-in default is written. If
        // only the legacy file exists, it is moved, or its bytes are copied if the rename fails.
        // If the file in configuration exists, it is used as is and any leftover legacy file is
        // ignored.
        File configLocation = new File("configuration/serverconfig.xml");
        File legacyLocation = new File(ServerConfig.LEGACY_FILENAME);

        if (!legacyLocation.exists() && !configLocation.exists()) {//Just write out a default serverconfig
            // Writing here relies on the configuration folder existing, which the mkdirs on
            // configuration/sslconfig above already ensures.
            FileOutputStream fout = new FileOutputStream(configLocation);
            fout.write(DefaultConfiguration.DEFAULT_SERVERCONFIG.getBytes("UTF-8"));
            fout.close();
        } else if (legacyLocation.exists() && !configLocation.exists()) {//Found the old external cfg file and not the new one
            if (!legacyLocation.renameTo(configLocation)) {
                System.out.println("[ProxyServerStartup] WARNING: unable to move serverconfig.xml into the configuration folder.");
                byte[] legacyData = StreamUtils.readAllAvailable(new FileInputStream(legacyLocation));
                FileOutputStream fout = new FileOutputStream(configLocation);
                fout.write(legacyData);
                fout.close();
            } else {
                System.out.println("[ProxyServerStartup] Migrated serverconfig.xml into the configuration folder.");
            }
        }

        // Loads into the same ServerConfig instance and publishes it. Everything after this point
        // reads the configuration through ServerConfig.get().
        config.loadConfig(new File("configuration/serverconfig.xml"));
        ServerConfig.set(config);

        // and wait for the central server to become available.
        String centralURL = ServerConfig.get().condenserForURL;
        // A null or blank condenser URL skips the wait for the central server entirely.
        if (centralURL == null) {
            centralURL = "";
        }
        centralURL = centralURL.trim();
        if (centralURL.length() > 0) {
            System.out.println("[ProxyServerStartup] Central Server URL: " + centralURL);

            // Blocks startup until BigPipeClient.getBigPipe succeeds, retrying every 10 seconds
            // with no limit. A malformed URL also throws inside the try, so it is retried the same
            // way. On success the file is reloaded into the same config object and republished
            // before continuing.
            for (;;) {
                try {
                    System.out.println("[ProxyServerStartup] Trying to get BigPipe connection to central server");
                    URL url = new URL(centralURL);
                    BigPipeClient.getBigPipe(url);
                    System.out.println("[ProxyServerStartup] Reloading server config");
                    config.loadConfig(new File("configuration/serverconfig.xml"));
                    ServerConfig.set(config);
                    break;
                } catch (Exception x) {
                    x.printStackTrace();
                    try {
                        Thread.sleep(10000);
                    } catch (Exception e) {
                    }
                }
            }
        }

        // This updates the ciphers list if it is present in the configuration/sslconfig folder.
        try {
            // Rewrites the allciphers listing, then loads the accepted cipher and protocol lists,
            // writing default files when they are absent.
            File sslCipherFolder = new File("configuration/sslconfig");
            if (!sslCipherFolder.exists()) {
                sslCipherFolder.mkdirs();
            }
            try {
                // write current available ciphers to a file, for info only
                File ciphersFile = new File(sslCipherFolder, "allciphers");
                // Deleted before writing, so the listing is regenerated on each launch.
                if (ciphersFile.exists()) {
                    ciphersFile.delete();
                }
                dumpAvailableCiphersTo(ciphersFile);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            File sslCipherList = new File(sslCipherFolder, "acceptedciphers");
            File sslProtocolList = new File(sslCipherFolder, "acceptedprotocols");
            String[] ciphers;
            if (sslCipherList.exists()) {
                ciphers = SSLCipherSuiteHelper.loadCipherListFrom(sslCipherList);
            } else {
                // A missing acceptedciphers file is written by the helper, and the built-in
                // DEFAULT_GOOD_CIPHERS are used for this run. When the file exists it is read
                // instead, so edits to it take effect on the next launch.
                SSLCipherSuiteHelper.saveCipherListTo(sslCipherList, true);
                ciphers = SSLCipherSuiteHelper.DEFAULT_GOOD_CIPHERS;
            }

            String[] protocols;
            if (sslProtocolList.exists()) {
                protocols = SSLCipherSuiteHelper.loadProtocolListFrom(sslProtocolList);
            } else {
                SSLCipherSuiteHelper.saveProtocolListTo(sslProtocolList, true);
                protocols = SSLCipherSuiteHelper.DEFAULT_GOOD_PROTOCOLS;
            }
            // Reached only when both lists were obtained. An exception earlier in this block skips
            // this call and is only printed.
            SslToTcp.setSSLAcceptedCiphers(ciphers, protocols);
        } catch (Throwable t){
            System.out.println("[ProxyServerStartup] Unable to process cipher list");
            t.printStackTrace();
        }

        try {
            // Passes the decrypted store and key passwords from the config. A failure is logged
            // and startup continues.
            SslToTcp.setKeystorePasswords(
                    ServerConfig.getDecryptedPasswordOrNull(config.keystoreStorePassword),
                    ServerConfig.getDecryptedPasswordOrNull(config.keystoreKeyPassword));
        } catch (Throwable t) {
            Debugger.error("[Server Config] Unable to set SSL Keystore: " + t.getMessage(), t);
        }
        SslToTcp.setSslEnforcement(false, false);

        // migrate the content from old locations to the new folders.
        doContentMigration();

        try {
            // A failure here is logged and does not stop startup.
            MasterLog.resetMasterLog();
        } catch (Throwable t) {
            Debugger.error("[Server Config] Unable to update Master Log: " + t.getMessage(), t);
        }

        // autodetect free ports when none are configured
        if (ServerConfig.get().portList == null
                && ServerConfig.get().ipPortPairsList == null) {
            // Runs only when neither portList nor ipPortPairsList is configured. Each stdports
            // entry is probed in order, and the first one that binds wins. Example: with 80 taken
            // and 8008 free, the result is {8008} plus 443 if it can be bound; with 80 free, it is
            // {80, 443} or {80}.
            Debugger.info("No ports specified, will try to autodetect "
                    + "appropriate free ports");
            int[] portList = new int[1];
            for (int i = 0; i < stdports.length; i++) {
                try {
                    Debugger.info("Trying to bind to port " + stdports[i]
                            + "...");
                    // Binding and immediately closing a ServerSocket tests whether the port is
                    // free without keeping it.
                    new ServerSocket(stdports[i]).close();
                    portList[0] = stdports[i];
                    break;
                } catch (Exception e) {
                    if (i == (stdports.length - 1)) {
                        // Thrown only when the probe of the last stdports entry fails, which means
                        // every entry failed. It propagates out of the constructor and out of
                        // main.
                        throw new ServerConfig.ServerStartFailureException(
                                "Other servers appear to be using TCP port 80, " +
                                        "8008 and others attempted", null);
                    }
                }
            }
            Debugger.info("Bound to port " + portList[0] + " successfully "
                    + "(autodetected free port)");
            // When the first free port is not 443, 443 is added as a second port if it can be
            // bound; the array grows from one to two entries by copying into a new array.
            if (portList[0] != 443) {
                Debugger.info("Trying to bind to 443 as well...");
                try {
                    new ServerSocket(443).close();
                    int[] tmp = new int[2];
                    tmp[0] = portList[0];
                    tmp[1] = 443;
                    portList = tmp;
                    Debugger.info("Bound to port 443 also (secondary autodetected free port)");
                } catch (Exception e) {
                }
            }
            // The detected list is saved back to serverconfig.xml, so later launches use fixed
            // ports and skip this detection.
            ServerConfig.get().portList = portList;
            ServerConfig.get().saveToConfig(new File("configuration/serverconfig.xml"));
            // try to read the VM_VENDOR from the Linux sysfs
            try {
                // Reads the machine vendor from Linux sysfs and keeps at most 50 characters. When
                // the file is absent, VM_VENDOR keeps its prior value. This runs only in the
                // port-detection branch.
                File vendor = new File("/sys/class/dmi/id/sys_vendor");
                if (vendor.exists()) {
                    ProxyServer.VM_VENDOR = FileUtil.readFileAsString(vendor);
                    if (ProxyServer.VM_VENDOR.length() > 50) {
                        ProxyServer.VM_VENDOR = ProxyServer.VM_VENDOR.substring(0, 50);
                    }
                }
                System.out.println("Vendor: " + ProxyServer.VM_VENDOR);
            } catch (Throwable e) {
            }
        }

        // warn unless the server runs on exactly ports 80 and 443
        try {
            // Stays silent only for exactly two entries that are 80 and 443 in either order. {80,
            // 443} and {443, 80} pass, while {80, 8080} or {80} warn. When only IP/port pairs are
            // configured, portList is null, the length check throws, and the empty catch means no
            // warning is printed.
            int[] portList = ServerConfig.get().portList;
            if ((portList.length == 2)) {
                // check the ports are 80 and 443, both, and
                // in either order
                boolean is80 = false;
                boolean is443 = false;
                for (int i = 0; i < 2; i++) {
                    if (portList[i] == 80) {
                        is80 = true;
                    }
                    if (portList[i] == 443) {
                        is443 = true;
                    }
                }
                if (!is80 || !is443) {
                    Debugger.warning("This server is not accessible on ports 80 and 443, " +
                            "for the fastest possible connections you should run " +
                            "your server on ports 80 and 443");
                }
            } else {
                Debugger.warning("This server is not accessible on ports 80 and 443, " +
                        "for the fastest possible connections you should run " +
                        "your server on ports 80 and 443");
            }
        } catch (Exception e) {
        }

        // configure installation/trial time data
        getOrCreateInstallationDate();

        // read the licence configurations
        LicenseConfig.readAllLicenses();

        try{
            // Marks a new trial only on a fresh install whose licence check fails. Errors while
            // checking licences are swallowed and leave isNewTrial false.
            if(!LicenseConfig.get().isShLicenseValid() && !LicenseConfig.get().isShLicenseValid() && newInstall){
                isNewTrial = true;
            }
        }catch(Throwable e){
        }

        // start the server
        proxy = new ProxyServer(installDate);

        // Explicit IP:port pairs take precedence over portList, and each pair starts one listener
        // on that host and port. The first failure exits, and the AddressBuilder is launched only
        // in the portList branch.
        if (ServerConfig.get().ipPortPairsList != null) {
            for (int i = 0; i < ServerConfig.get().ipPortPairsList.length; i++) {
                String ipport = ServerConfig.get().ipPortPairsList[i];
                String host = ServerConfig.getHostFromIpAndPort(ipport);
                int port = ServerConfig.getPortFromIpAndPort(ipport);
                try {
                    proxy.startServer(host, port);
                } catch (Exception x) {
                    String message2 = null;
                    // On Linux or macOS, when the port is below 1024 and the user is not root, the
                    // failure message gets an extra line about privileged ports.
                    if((OS.isLinux() || OS.isMacOS())
                            && (port < 1024)) {
                        String username = System.getProperty("user.name");
                        if(!username.equals("root")) {
                            message2 = "Port " + port + " is a restricted port. Try relaunch with super user privileges (as root or by using 'sudo').";
                        }
                    }
                    serverStartFailure("Another server appears to be listening on IP+Port " +
                            host + ":" + port, message2, x);
                }
            }
        } else {
            // Both checks exit through serverStartFailure, so the loop below only sees a non-empty
            // list.
            if (ServerConfig.get().portList == null) {
                serverStartFailure("No valid ports defined in serverconfig.xml", null);
            }
            if(ServerConfig.get().portList.length == 0) {
                serverStartFailure("No valid ports defined in serverconfig.xml", null);
            }
            for (int i = 0; i < ServerConfig.get().portList.length; i++) {
                try {
                    // Starts one listener per port in list order. A failure on any port exits the
                    // process, even if earlier ports were already started.
                    proxy.startServer(null, ServerConfig.get().portList[i]);
                } catch (Exception x) {
                    String message = "Another server appears to be listening on port " + ServerConfig.get().portList[i] + " or insufficient privileges.";
                    String message2 = null;
                    if((OS.isLinux() || OS.isMacOS())
                            && (ServerConfig.get().portList[i] < 1024)) {
                        String username = System.getProperty("user.name");
                        if(!username.equals("root")) {
                            message2 = "Port " + ServerConfig.get().portList[i] + " is a restricted port. Try relaunch with super user privileges (as root or by using 'sudo').";
                        }
                    }
                    serverStartFailure(message, message2, x);
                }
            }
            // Builds the address file in the background, using the first configured port.
            new AddressBuilder(ServerConfig.get().portList[0]).start();
        }

        // The log size limit and archiving flag are applied only now, once the configuration is
        // final.
        logFileOutputStream.setMaxFileSize(ServerConfig.get().maxLogsFileSize);
        logFileOutputStream.setArchiving(ServerConfig.get().archiveLogs);

        // create the link factory for the main node
        linkfactory = new NodeLinkFactoryServer(me, proxy,
                NodeLink.DEFAULT_RECONNECT_TIMEOUT);

        // create and bind the local endpoint to a node
        LocalEndpoint le = new LocalEndpoint("LOCAL-PROXYSERVER");
        // localme accepts connections on an in-process endpoint named LOCAL-PROXYSERVER and gets
        // its own link factory. Both nodes are then handed to the proxy for forwarding.
        localme.acceptIncomingOn(le);
        locallinkfactory = new NodeLinkFactoryServer(localme, proxy,
                NodeLink.DEFAULT_RECONNECT_TIMEOUT);

        // tell the proxy which nodes it forwards messages for
        proxy.setForwardingNodes(new Node[]{me, localme});

        // Node transactions are listened for on both nodes unless the switch selecting the web
        // transactor is on.
        if(!Switches.SH_1582_useWebTransactorInsteadOfNodeTransactor) {
            proxy.listenForNodeTransactions(me);
            proxy.listenForNodeTransactions(localme);
        }

        // make the NodeLink stuff more/less verbose/silent
        SocketRestrictor.VERBOSE_RESTRICTIONS = false;
        FullDuplexHttpTransport.VERBOSE_OPS = false;
        NodelinkAttempt.VERBOSE = false;

        // Peer pipes are loaded last, after both nodes and both link factories exist.
        PeerPipe.loadFromConfigs();
    }

    /**
     * Writes a report of every cipher suite of the default SSL server socket factory and stars the
     * ones enabled by default. Supported suites go into the map as false and default suites then
     * overwrite them as true, so a suite in both lists ends up starred. A default suite missing
     * from the supported list still appears, and HashMap order leaves the lines unsorted.
     */
    private void dumpAvailableCiphersTo(File allciphers)
            throws IOException {
        StringBuilder builder = new StringBuilder();
        SSLServerSocketFactory ssf =
                (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
        String[] enabledCiphers = ssf.getDefaultCipherSuites();
        String[] availableCiphers = ssf.getSupportedCipherSuites();
        HashMap<String,Boolean> ciphers = new HashMap<String,Boolean>();
        for(String availableCipher:availableCiphers) {
            ciphers.put(availableCipher,Boolean.FALSE);
        }
        for(String defaultCipher:enabledCiphers) {
            ciphers.put(defaultCipher,Boolean.TRUE);
        }
        builder.append("----------------------------------\n");
        builder.append(" QuaneVik Server Cipher Support\n");
        builder.append(" Last Updated: " + DateFormat.getDateTimeInstance().format(new Date())).append("\n");
        builder.append("----------------------------------\n");

        for(Map.Entry<String,Boolean> cipherEntry:ciphers.entrySet()) {
            if(Boolean.TRUE.equals(cipherEntry.getValue())) {
                builder.append('*');
            } else {
                builder.append(' ');
            }
            builder.append('\t').append(cipherEntry.getKey()).append('\n');
        }
        builder.append("\n - * ciphers are currently enabled. All other ciphers are supported.\n");
        builder.append(" - Note that some ciphers are only available on certain protocols.\n");
        FileUtil.writeFileAsStringUTF8(allciphers,builder.toString());
    }

    /**
     * Backs up the "old" server log
     */
    private void backupPreviousLog() {
        // remove old legacy "root" logs
        File[] files = new File(".").listFiles();
        // Deletes legacy server-*.log files left in the working directory.
        if(files != null) {
            for(File f:files) {
                if(f.getName().startsWith("server-") && (f.getName().endsWith(".log"))) {
                    f.delete();
                }
            }
        }

        // remove old directorised logs
        File[] archives = logFolders.listFiles();
        if(archives != null) {
            // Sorting by name is chronological, because archive folders are named with
            // SERVER_LOG_FORMAT.
            Arrays.sort(archives, new Comparator<File>() {
                @Override public int compare(File o1, File o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
            // Keeps only the two newest folders by name. With five folders, indices 0 to 2 are
            // deleted; with two or fewer, length - 2 is at most 0 and nothing is deleted. This
            // runs before this launch's folder is created, so up to three folders remain
            // afterwards.
            for(int i=0; i<(archives.length - 2); i++) {
                FileUtil.deleteDir(archives[i]);
            }
        }

        // back up most recent log
        File serverLog = new File("server.log");
        // The previous server.log goes into the newest remaining archive folder, or into a new
        // folder named from the log's own modification time when none exist.
        if(serverLog.exists()) {
            File targetArchiveDir = getOrCreateLatestLogsArchiveFolder(serverLog.lastModified());
            File backupLog = new File(targetArchiveDir,"server.log");
            if(serverLog.exists()) {
                serverLog.renameTo(backupLog);
            }
        }

        // Creates this launch's folder, named from the current time. The rolling stream built in
        // the constructor receives it as its archive folder.
        String s = SERVER_LOG_FORMAT.format(new Date(System.currentTimeMillis()));
        logsArchiveFolder = new File(logFolders,s);
        logsArchiveFolder.mkdirs();
    }

    /**
     * Returns the last entry by name under logs, creating logs if needed. Only when logs is empty
     * is a new folder made from defaultTime. Entries are not filtered, so a plain file with the
     * highest name would be returned.
     */
    private File getOrCreateLatestLogsArchiveFolder(long defaultTime) {
        if(!logFolders.exists())
            logFolders.mkdirs();

        File[] archives = logFolders.listFiles();
        if(archives!=null && archives.length>0) {
            Arrays.sort(archives, new Comparator<File>() {
                @Override public int compare(File o1, File o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
            return archives[archives.length-1];
        }

        File result = new File(logFolders,SERVER_LOG_FORMAT.format(new Date(defaultTime)));
        result.mkdirs();
        return result;
    }

    /**
     * Migrate content from old locations to the new folders.
     */
    private void doContentMigration() {
        // Create the new "configuration" folder if it doesnt exist.
        File configurationDirectory = new File("configuration");
        // The techprefs move is skipped when the new folder already exists. Otherwise a failed
        // rename, including the case where the old folder does not exist, only prints a message.
        if (!configurationDirectory.exists()) {
            configurationDirectory.mkdir();
        }
        // Move techprefs folder from legacy location into "configuration"
        File oldTechprefsDirectory = new File("techprefs");
        File newTechprefsDirectory = new File(configurationDirectory, "techprefs");
        if (newTechprefsDirectory.exists()) {
            System.out.println(
                    "[ProxyServerStartup] New technician preferences folders "
                            + "already exists. Skipping migration...");
        } else if (!oldTechprefsDirectory.renameTo(newTechprefsDirectory)) {
            System.out.println(
                    "[ProxyServerStartup] Unable to migrate "
                            + "technician preferences into configuration.");
        }
        // Migrate the splash file
        File splashFile = new File("lib/applet_splash.png");
        // Moves the splash image into configuration/branding when it is present.
        if (splashFile.exists()) {
            splashFile.renameTo(
                    new File("configuration/branding/applet_splash.png"));
        }
    }

    /**
     * Same as the three-argument version, with no second message line.
     */
    private static void serverStartFailure(String msg, Throwable error) {
        serverStartFailure(msg, null, error);
    }

    /**
     * Logs the full trace when there is one, prints a framed fatal banner with the optional second
     * line indented under REASON, waits five seconds and exits with status 1. It does not return
     * normally, so callers treat it as the end of startup.
     */
    private static void serverStartFailure(String msg, String msg2, Throwable error) {
        if(error != null) {
            Debugger.error("Full error trace", error);
        }
        Debugger.error(
                "\n" +
                        "************************************************************\n" +
                        "*" + "\n" +
                        "*  FATAL ERROR: Failed to start server" + "\n" +
                        "*" + "\n" +
                        "*  REASON: " + msg + (msg2!=null?"\n*          " + msg2 : "") + "\n" +
                        "*" + "\n" +
                        "*  " + ServerManagement.getServerName() + " Server will exit in 5 seconds" + "\n" +
                        "*" + "\n" +
                        "************************************************************");
        try {
            Thread.sleep(5000);
        } catch (Throwable e) {
        }
        System.exit(1);
    }


    /**
     * Inner thread that works out the internet, LAN and loopback URLs for its port, prints them
     * and writes them to ServerWebAddress.txt. It may also fill in the configured hostname when
     * none is set. Any uncaught error writes an apology text to the same file instead.
     */
    class AddressBuilder extends Thread {

        int iport;


        public AddressBuilder(int port) {
            super("AddressBuilder");
            this.iport = port;
        }

        @Override
        public void run() {
            try {
                URL url;
                // The query parameter differs between a new trial and other launches. The reply is
                // then trimmed and checked below before it is used as the WAN IP.
                if (isNewTrial) {
                    url = new URL("https://www.ipcheck.example/whatismyip?t=2");
                } else {
                    url = new URL("https://www.ipcheck.example/whatismyip?t=1");
                }

                Debugger.info("Trying to generate customer and technician "
                        + "web address files (this step is not essential)");
                System.out.println("Querying external site "
                        + "http://www.ipcheck.example/whatismyip to get WAN IP");
                StringBuffer acc = new StringBuffer();

                String s;
                // get our external address
                try {
                    URLConnection urlc = url.openConnection();
                    urlc.setUseCaches(false);
                    InputStream in = urlc.getInputStream();
                    s = StreamUtils.readAllAsStringISO88951(in);
                    in.close();
                    s = s.trim();
                    // Accepts only digits and dots, so an IPv6 or text reply is treated as a
                    // failed lookup. An empty reply passes this check and yields an empty host
                    // string.
                    for (int i = 0; i < s.length(); i++) {
                        char c = s.charAt(i);
                        if (!Character.isDigit(c) && c != '.') {
                            throw new Exception("invalid IP address returned");
                        }
                    }

                    // the experimental public accessibility check. To enable the
                    // check, make sure the boolean CHECK_PUBLIC_ACCESSIBILITY is
                    // set to true.
                    if (CHECK_PUBLIC_ACCESSIBILITY) try {
                        URL acurl = new URL("https://www.ipcheck.example/amiaccessible?port=" + iport);
                        URLConnection acurlc = acurl.openConnection();
                        acurlc.setUseCaches(false);
                        InputStream acin = acurlc.getInputStream();
                        String result = StreamUtils.readAllAsStringISO88951(acin).toLowerCase().trim();
                        acin.close();

                        // The reply is matched by substring in this order: "accessed ok", then
                        // "wrong page", then "not accessible". Anything else falls through to the
                        // generic note that accessibility could not be determined.
                        if (result.contains("accessed ok")) {
                            acc.append("(This " + ServerManagement.getServerName() + " server does appear to be " +
                                    "publicly accessible)\r\n");
                        } else if (result.contains("wrong page")) {
                            acc.append("**************************************************************\r\n");
                            acc.append("WARNING: This " + ServerManagement.getServerName() + " Server is not " +
                                    "publicly accessible\r\n");
                            acc.append("         \r\n");
                            acc.append("         The network router for external IP " + s + "\r\n");
                            acc.append("         appears to be redirecting requests on port " + iport + "\r\n");
                            acc.append("         to some other machine or server application\r\n");
                            acc.append("**************************************************************\r\n");
                        } else if (result.contains("not accessible")) {
                            acc.append("**************************************************************\r\n");
                            acc.append("WARNING: This " + ServerManagement.getServerName() + " Server is not " +
                                    "publicly accessible\r\n");
                            acc.append("         \r\n");
                            acc.append("         Possibly a network router or firewall for external\r\n");
                            acc.append("         IP " + s + " or a firewall on this " +
                                    "machine is\r\n");
                            acc.append("         blocking incoming TCP requests on port " + iport + "\r\n");
                            acc.append("**************************************************************\r\n");
                        } else {
                            throw new Exception("unable to determine");
                        }
                    } catch (Exception e) {
                        Debugger.warning("Failed to check public accessibility");
                        acc.append("(Unable to determine whether this " + ServerManagement.getServerName() + " " +
                                "server is " +
                                "publicly accessible)\r\n");
                    }
                } catch (Exception e) {
                    Debugger.warning("Failed to get WAN IP from external web page " + url);
                    // A null host marks the lookup as failed. Later steps then print the
                    // unknown-address text and leave the hostname alone.
                    s = null;
                    if (CHECK_PUBLIC_ACCESSIBILITY) {
                        acc.append("(Unable to determine whether this " + ServerManagement.getServerName() + " " +
                                "server is " +
                                "publicly accessible)\r\n");
                    }
                }
                final String host = s;
                String port = ":" + iport;
                if (iport == 80) {
                    port = "";
                }
                // Fills hostname only when the config has none: first as IP plus port, then
                // replaced by the reverse DNS name when lookup succeeds. getHostName returns the
                // IP text itself when no name is found, so the value can stay numeric. The change
                // is made in memory only and is not saved to the config file here.
                if (ServerConfig.get().hostname == null && host != null) {
                    ServerConfig.get().hostname = host + port;
                    try {
                        String dName = java.net.InetAddress.getByName(host).getHostName();
                        if (dName != null && dName.length() > 0) {
                            ServerConfig.get().hostname = dName + port;
                        }
                    } catch (Throwable e) {
                    }
                }

                String welcaddr = "http://" + host + port + "/";
                if (host == null) {
                    welcaddr = "(unknown, failed to get external (WAN) IP from WhatIsMyIp page)";
                }
                // The LAN URL uses one LAN IPv4 address from IpQuery, or an explanatory text when
                // the machine has none.
                InetAddress lan = IpQuery.getOneLanIP();
                String wlanaddr = lan == null ? "(unknown, this machine has no LAN IPv4 address)" : "http://" + lan.getHostAddress() + port + "/";
                String wlocaddr = "http://127.0.0.1" + port + "/";

                StringBuilder welc = new StringBuilder();
                welc.append(acc.toString());
                welc.append("\r\n");
                welc.append("Your QuaneVik Server Web Address:\r\n");
                welc.append("\r\n");
                welc.append("\t(to connect from a machine across the internet)\r\n");
                welc.append("\t" + welcaddr + "\r\n");
                welc.append("\r\n");
                welc.append("\t(to connect from a machine on the same network)\r\n");
                welc.append("\t" + wlanaddr + "\r\n");
                welc.append("\r\n");
                welc.append("\t(to connect from this machine)\r\n");
                welc.append("\t" + wlocaddr + "\r\n");

                System.out.println("");
                System.out.println(welc.toString());

                // Overwrites ServerWebAddress.txt on each run. getBytes uses the platform default
                // charset.
                FileOutputStream fout = new FileOutputStream("ServerWebAddress.txt");
                fout.write(welc.toString().getBytes());
                fout.close();

            } catch (Throwable t) {
                Debugger.warning("Failed to get external IP and generate address files: " + t.getMessage());
                String err = "Sorry, " + ServerManagement.getServerName() + " Server could not access the "
                        + "external site http://www.ipcheck.example/whatismyip to "
                        + "get your external IP address and work out the connection address";
                try {
                    FileOutputStream fout = new FileOutputStream("ServerWebAddress.txt");
                    fout.write(err.getBytes());
                    fout.close();
                } catch (Exception e) {
                }
            }
        }
    }


    /**
     * Two marker files hold the install time as a long: one in the working directory, and one in
     * the user's home named after the user. Each has a product-specific suffix. Each file is read,
     * or created with the current time if reading fails. The home file is read second, so it alone
     * decides newInstall and the final installDate.
     */
    private void getOrCreateInstallationDate() {
        File f = new File(".ssuiteinst");
        if (ServerManagement.isExclusiveQuaneVik()) {
            f = new File(".shelpinstall");
        } else if (ServerManagement.isExclusiveSimpleGateway()) {
            f = new File(".sgateinstall");
        }
        try {
            FileInputStream fin = new FileInputStream(f);
            installDate = StreamUtils.readLong(fin);
            fin.close();
        } catch (Exception e) {
            installDate = System.currentTimeMillis();
            try {
                FileOutputStream fout = new FileOutputStream(f);
                StreamUtils.writeLong(fout, installDate);
                fout.close();
            } catch (java.io.IOException ioe) {
            }
        }
        String home = System.getProperty("user.home");
        String name = System.getProperty("user.name");
        // With user.home H and user.name U, the default path is H/.U_tzu; the exclusive product
        // modes change only the suffix.
        File f1 = new File(home + "/." + name + "_tzu");
        if (ServerManagement.isExclusiveQuaneVik()) {
            f1 = new File(home + "/." + name + "_tzs");
        } else if (ServerManagement.isExclusiveSimpleGateway()) {
            f1 = new File(home + "/." + name + "_tzg");
        }
        try {
            FileInputStream fin = new FileInputStream(f1);
            installDate = StreamUtils.readLong(fin);
            fin.close();
            newInstall = false;
        } catch (Exception e) {
            newInstall = true;
            installDate = System.currentTimeMillis();
            try {
                FileOutputStream fout = new FileOutputStream(f1);
                StreamUtils.writeLong(fout, installDate);
                fout.close();
            } catch (java.io.IOException ioe) {
            }
        }
    }

    /**
     * True while some process holds the lock on lib/server.lock.
     */
    public static boolean isServerRunning() {
        return FileLockUtil.isFileCurrentlyLocked(LOCK_FILE);
    }

    /**
     * Tries to lock with a 10 second timeout only when the file is absent or not currently locked,
     * and returns on a non-null result. Otherwise it exits through serverStartFailure, with a
     * message that tells another running instance apart from a plain locking failure.
     */
    private static void getLock() {
        FileLockUtil.LockResult result = null;
        boolean alreadyLocked = FileLockUtil.isFileCurrentlyLocked(LOCK_FILE);
        if (!LOCK_FILE.exists() || !alreadyLocked) {
            result = FileLockUtil.lockFileOrTimeout(LOCK_FILE, 10000);
            if(result!=null)
                return;
        }
        if(alreadyLocked) {
            serverStartFailure(
                    ServerManagement.getServerName() +
                            " was unable to launch as another instance is already running.",
                    null);
        } else {
            serverStartFailure(
                    ServerManagement.getServerName() +
                            " was unable to lock the file lib" + File.separatorChar + "server.lock",
                    null);
        }
    }

    /**
     * Starts itself at minimum priority from its constructor, so creating one is enough to run it.
     * It zips every non-zip file in every archive folder, oldest folder first, and deletes the
     * original only when zipping succeeded. The live server.log sits in the working directory,
     * outside these folders, so it is never touched.
     */
    public class LogArchiver extends Thread {
        public LogArchiver() {
            setPriority(Thread.MIN_PRIORITY);
            start();
        }

        @Override public void run() {
            try {
                File[] archives = logFolders.listFiles();
                if(archives!=null && archives.length>0) {
                    Arrays.sort(archives, new Comparator<File>() {
                        @Override public int compare(File o1, File o2) {
                            return o1.getName().compareTo(o2.getName());
                        }
                    });
                    for(File file:archives) {
                        if(file.exists()) {
                            File[] logs = file.listFiles();
                            if(logs!=null) {
                                for(File log:logs) {
                                    // Skips names ending in zip, so finished archives are not
                                    // zipped again. For example, server.log becomes server.log.zip
                                    // beside it.
                                    if(log.exists() && !log.getName().endsWith("zip")) {
                                        System.out.println("[LogArchiver] Archiving " + log.getName());
                                        File zipFile = new File(log.getParentFile(),log.getName() + ".zip");
                                        try {
                                            ZipUtils.addFilesToNewZip(zipFile,new File[] { log });
                                            log.delete();
                                        } catch (IOException e) {
                                            System.out.println("[LogArchiver] Unable to archive log file " + log.getName() + ": " + e.getMessage());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } finally {
                // Clearing the field in finally, under the lock, lets the next roll start a new
                // archiver even if this run threw.
                synchronized (ARCHIVE_THREAD_LOCK) {
                    archivingThread = null;
                }
            }
        }
    }

    /**
     * @param args
     *            unused
     */
    public static void main(String[] args) throws Exception {
        // These flags are set before construction so they apply to everything the constructor
        // starts. The legacy merge sort property makes Arrays.sort on objects use the older
        // algorithm, which does not throw when a Comparator breaks its contract.
        BCUtil.CACHE_ENCODING_BUFFERS = false;
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

        // Turn on extra verbose TCP shutdown dumps
        TcpTransport.VERBOSE_CLEANUP = true;

        // The constructor does all of the startup. main returns once it completes, and the JVM
        // keeps running on the non-daemon threads that startup created, such as ExitThread.
        new ProxyServerStartup();
    }

}
