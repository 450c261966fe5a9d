package com.syrorio.shelp.proxy;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.utils.ForwardCheck;
import com.syrorio.nodelink.utils.NoSyncMap;
import com.syrorio.sdesktop.SessionPerformance;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.SecureMessengerTransportProvider;
import com.syrorio.shelp.proxy.common.ProxyServerAPI;
import com.syrorio.shelp.proxy.config.MergedTechGroup;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.types.AlertAllocationListener;
import com.syrorio.shelp.proxy.types.SupportSession;
import com.syrorio.shelp.util.ElapsedTimeFormatter;
import com.syrorio.utils.Debugger;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UnrecognisedPacketHandler;

public class ProxyServer implements MachineChangeListener, NodeLinkFactoryHandler, PC, AccessManager, UDPListener, UnrecognisedPacketHandler, LossyMessageHandler, SecureMessengerListener, SecureMessengerTransportProvider, AlertAllocationListener, NotificationRegistry.NotificationImplementor, ProxyServerAPI {

    public static ProxyServer INSTANCE;

    private final SessionHistoryRepository historyRepository;

    /**
     * Set by assessLicense to 0 (none), 1 (expired trial), 2 (out of date) or 3 (valid).
     */
    private int LICENSE_MODE = 0;



    private final NoSyncMap fwdRules = new NoSyncMap(20000);


    /**
     * Guards removals from sh_live_map and sh_live_list, which are keyed and filled per customer
     * ID.
     */
    private final Object live_LOCK = new Object();
    private final HashMap<String, ShConcurrencyPiper> sh_live_map
            = new HashMap<String, ShConcurrencyPiper>();
    private final LinkedList<ShConcurrencyPiper> sh_live_list
            = new LinkedList<ShConcurrencyPiper>();

    /**
     * Guards sessionConcurrency, the per-group counts and each piper's extraSessions.
     */
    private final Object conc_LOCK = new Object();
    private int sessionConcurrency = 0;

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

}
