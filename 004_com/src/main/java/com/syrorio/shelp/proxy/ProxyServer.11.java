package com.syrorio.shelp.proxy;
import com.syrorio.CentralDebugging;
import com.syrorio.gstore.MachinesCollator;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.utils.ForwardCheck;
import com.syrorio.nodelink.utils.NoSyncMap;
import com.syrorio.sdesktop.SessionPerformance;
import com.syrorio.sgateway.SimpleGatewayID;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.SecMsgDecryptionError;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.SecureMessengerTransportProvider;
import com.syrorio.shelp.proxy.common.ProxyServerAPI;
import com.syrorio.shelp.proxy.config.MergedTechGroup;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.AlertAllocationListener;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.util.ElapsedTimeFormatter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import utils.ddebug.DDLog;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.progtools.resume.ThreadCreateCallback;
import utils.switches.Switches;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UDPResponder;
import utils.udp.bidirectional.UnrecognisedPacketHandler;

public class ProxyServer
        implements MachineChangeListener, NodeLinkFactoryHandler, PC, AccessManager,
        UDPListener, UnrecognisedPacketHandler, LossyMessageHandler,
        SecureMessengerListener, SecureMessengerTransportProvider, AlertAllocationListener,
        NotificationRegistry.NotificationImplementor,
        ProxyServerAPI {

    public static ProxyServer INSTANCE;

    private MachinesCollator collator;

    private final NoSyncMap fwdRules = new NoSyncMap(20000);

    /**
     * Guards sg_live_map, sg_live_list and the matching ServerStats entry, which are always
     * changed together.
     */
    private final Object live_LOCK = new Object();
    private final HashMap<String, SgConcurrencyPiper> sg_live_map = new HashMap<String, SgConcurrencyPiper>();
    private final LinkedList<SgConcurrencyPiper> sg_live_list = new LinkedList<SgConcurrencyPiper>();

    /**
     * Guards the SG concurrency counts and every piper's extraSessions.
     */
    private final Object conc_LOCK = new Object();

    interface ConcurrencyPiper {

        void killConnections();

        boolean claimOneSession();

        void releaseOneSession();

        boolean setClaimedSessionCount(int N);


        boolean associateFwdID(String targetNodeUid, ForwardCheck fcheck);

        boolean linkFwdID(String targetNodeUid, ForwardCheck fcheck);

        boolean linkUdpFwdID(String targetNodeUid, int fwdID);
    }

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

    private final CustomerRegistry customerRegistry = new CustomerRegistry();
    private final MachineRegistry machineRegistry = new MachineRegistry();
    private final NodelinkRegistry sgnlregistry = new NodelinkRegistry(machineRegistry);

    private final SessionHistoryRepository historyRepository;
    private final MonitoringAPI monitoring = new MonitoringAPI();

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

}
