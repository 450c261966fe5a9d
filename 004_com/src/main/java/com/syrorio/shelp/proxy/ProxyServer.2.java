package com.syrorio.shelp.proxy;

import bcutil.BCUtil;
import com.syrorio.CentralDebugging;
import com.syrorio.VersionUtil;
import com.syrorio.gstore.MachinesCollator;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.sgateway.SimpleGatewayID;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.mdupload.LossyClient;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.SecureMessenger;
import com.syrorio.shelp.mdupload.SecureMessengerDB;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.SecureMessengerTransportProvider;
import com.syrorio.shelp.proxy.alerts.AlertRegistry;
import com.syrorio.shelp.proxy.alerts.AlertStateManager;
import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.common.ProxyServerAPI;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.logging.alerts.LocatedAlertLogMapping;
import com.syrorio.shelp.proxy.logging.targets.notifytech.NotifyTechTarget;
import com.syrorio.shelp.proxy.types.AlertAllocationListener;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.util.security.SecurityUtil;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.entropy.EntropyGatherer;
import com.syrorio.utils.entropy.TimedEntropyWrap;
import com.syrorio.utils.random.GenericRandom;
import com.syrorio.utils.random.ISAAC;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;

import utils.ddebug.DDLog;
import utils.loggingframework.LoggingFramework;
import utils.progtools.Cache;
import utils.progtools.date.DateUtil;
import utils.progtools.statemonitor.CollectionsIntrospector;
import utils.progtools.statemonitor.CollectionsMonitor;
import utils.stream.SocketLeaks;
import utils.switches.Switches;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UnrecognisedPacketHandler;

public class ProxyServer implements MachineChangeListener, NodeLinkFactoryHandler, PC, AccessManager, UDPListener, UnrecognisedPacketHandler, LossyMessageHandler, SecureMessengerListener, SecureMessengerTransportProvider, AlertAllocationListener, NotificationRegistry.NotificationImplementor, ProxyServerAPI {

    public static ProxyServer INSTANCE;
    private static long SERVER_INSTANCE_ID;

    public static final CollectionsIntrospector STATEMONITOR = new CollectionsIntrospector();
    private static CollectionsMonitor stateThread;
    private final long installDate;
    private boolean setupMode = true;
    private final MachineRegistry machineRegistry = new MachineRegistry();
    private final MachineDB machineDB = new MachineDB();
    private final AlertRegistry alertRegistry = new AlertRegistry();
    private final NotificationRegistry notificationRegistry = new NotificationRegistry(this);
    private GenStoreProcessor genStoreProcessor;
    private MachinesCollator collator;
    private final Thread entropyThread = new EntropyThread();
    private AlertPushThread alertPushThread = new AlertPushThread();
    private final ReloadThread reloadThread = new ReloadThread();
    private final LetsEncryptRequestThread letsEncryptRequestThread = new LetsEncryptRequestThread();
    private final long startTime;
    private final Timer scheduleTimer = new Timer(true);

    private final SessionHistoryRepository historyRepository;

    final LossyClient lossyclient;
    private BigPipePropagator propagator;
    private final BCUtil bcutil_2;
    private AsymmetricCipherKeyPair rsakeys;
    private final byte[] globalRecoveryKey;
    private String rsakeysHash;
    private String rsakeysHashPortion;
    private final MonitoringAPI monitoring = new MonitoringAPI();
    /**
     * This default holds until the website returns an agreement URL. A null reply or an error
     * keeps the current value.
     */
    private String latestLEAgreementURL = "https://letsencrypt.org/documents/LE-SA-v1.2-November-15-2017.pdf";

    private class AlertPushThread extends Thread {
        public AlertPushThread() {
            this.setDaemon(true);
        }

        @Override
        public void run() {
            while (true) {
                try {
                    // The sleep comes first, so allocations begin 7 s after start. An interrupt
                    // just shortens one wait.
                    Thread.sleep(7000);
                } catch (Exception x) {
                }
                try {
                    runAlertAllocations();
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        }
    }
    
    private HashMap<String, IpPortServers> servers = new HashMap<String, IpPortServers>();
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
                        String latestVersion = WebsiteServiceUtil.getLatestVersionFromWebsite(false);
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

    class EntropyThread extends Thread {
        public EntropyThread() {
            super("EntropyThread");
        }

        @Override
		public void run() {
            Debugger.info("Gathering entropy (this may take a minute - all connections will be blocked until enough entropy has been gathered for secure connections)...");
            seed = ent.getBytes(256);
            rnd_sun.init(seed);
            Debugger.info("Gathered entropy...");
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

}
