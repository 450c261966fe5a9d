package com.syrorio.sdesktop.server.controller;

import bcutil.BCUtil;

import com.syrorio.BuildDateUtil;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStats;
import com.syrorio.sdesktop.Util;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerConnection;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.server.gui.ConnectionSettings;
import com.syrorio.sdesktop.util.MouseMover;
import com.syrorio.sdesktop.util.TransportCommsLine;
import com.syrorio.shelp.customer.MobileCustomerSession;
import com.syrorio.shelp.util.P2PSock;
import com.syrorio.shelp.util.SHelpNodelinkConnector;
import com.syrorio.shelp.util.SHelpNodelinkPatcher;
import com.syrorio.shelp.util.SHelpUdpNlNatHpMk2;
import com.syrorio.shelp.util.TechPresenceVisibilityDialog;
import com.syrorio.utils.Debugger;
import utils.multiplex.MultiplexingInput;
import utils.multiplex.MultiplexingOutput;
import com.syrorio.utils.streamenc.ChunkFilter;
import com.syrorio.utils.streamenc.ChunkFilterOutputStream;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import valriza.message.Message;
import utils.message.MessageUtils;
import utils.message.TransactionListener;
import utils.stream.StreamUtils;
import utils.switches.Switches;

/**
 * One remote-desktop session. Each feature server gets its own multiplexed channel pair, and the
 * channel numbers are fixed by the order of steps in the constructor. The main link is socket;
 * directSocket, when present, is the link whose transport the reestablish threads replace.
 */
public class SDesktopServerInstance implements TransactionListener, ServerConnection {
    public boolean INPUT_USE_TRANSACTION = false;
    public boolean SCREEN_USE_TRANSACTION = false;

    ServerUserInterface gui;
    SDesktopServerController controller;

    InputServer        inputserver;
    ScreenServer       screenserver;
    MobileScreenServer mobilescreen;
    ClipboardServer    clipboardserver;
    ChatServer         chatserver;
    WhiteboardServer   wboardserver;
    FTPServer          ftpserver;
    AsyncServer        asyncserver;
    PortRedirectServer portserver;
    SoundServer        soundServer;
    TerminalServer     terminalServer;
    TransportCommsLine transportLine; // Transport Line through which we perform transport reconnects

    String username;
    String hostname;
    Node assocNode;
    NodeLink socket;

    NodeLink directSocket;

    long started = 0;      // connection start time
    BufferedImage wboard;  // whiteboard image

    boolean doAuth = true;
    boolean mobileConnection = false;

    /**
     * Each link is set in its own try, so a null or failing link does not stop the other from
     * being set.
     */
    public void setLowLatencyRequired(boolean b) {
        try {
            socket.setLowLatencyRequired(b);
        } catch (Exception x) { };

        try {
            directSocket.setLowLatencyRequired(b);
        } catch (Exception x) { };
    }

    /**
     * Prefers the direct link's stats when it exists. Otherwise socket must be non-null or this
     * throws.
     */
    public NodeLinkStats getSessionStats() {
        if (directSocket != null) {
            return directSocket.getStats();
        }
        return socket.getStats();
    }

    public void reestablishNonUdpTransport(int type, long id) {
        (new NonUdpTransportReestablish(type, id)).start();
    }

    public void reestablishUdpTransport(boolean direct, boolean allowPortScan, int initialKBps) {
        (new UdpTransportReestablish(direct, allowPortScan, initialKBps)).start();
    }

    public void reestablishDirectTcpTransport(Message hosts, int remotePort, P2PSock p2p) {
        (new DirectTcpTransportReestablish(hosts, remotePort, p2p)).start();
    }

    /**
     * Takes the higher rate of the two links, either the direct or the proxied measurement.
     * Returns 0 when neither link exists.
     */
    public int getMaxMeasuredReadRate(boolean direct) {
        int maxKBps = 0;
        if (socket != null) {
            if (direct) {
                maxKBps = socket.getMaxReadRateDirectKBps();
            } else {
                maxKBps = socket.getMaxReadRateProxiedKBps();
            }
        }
        if (directSocket != null) {
            if (direct) {
                maxKBps = Math.max(maxKBps, directSocket.getMaxReadRateDirectKBps());
            } else {
                maxKBps = Math.max(maxKBps, directSocket.getMaxReadRateProxiedKBps());
            }
        }
        return maxKBps;
    }

    public void notifySlowCapture() {
        asyncserver.notifySlowCapture();
    }

    /*********************************************
     *
     * Simple class for switching up a non-udp transport on the fly
     *
     *********************************************/
    class NonUdpTransportReestablish extends Thread {
        long id;
        int type;

        public NonUdpTransportReestablish(int type, long id) {
            this.id = id;
            this.type = type;
        }

        /**
         * Both ends run this exchange over transportLine. Each side writes its own result, then
         * reads the peer's. The switch is attempted only when both connected.
         */
        public void run() {
            try {
                // connect to specific-transport proxy
                ConnectionSettings settings = controller.getPreviousConnectionSettings();
                NodeLink nonudp = null;

                try {
                    // Connection errors are caught here so that a failed connect is still reported
                    // to the peer as false instead of skipping the handshake.
                    nonudp = SHelpNodelinkConnector.getSpecificConnection(
                        type,
                        settings.host,
                        settings.port,
                        null
                    );
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                // see if we succeed and report success/failure
                boolean iAmOk = nonudp != null;
                // Write and flush before reading. If both ends read first, each would block
                // waiting for the other.
                StreamUtils.writeBoolean(transportLine.out, iAmOk);
                transportLine.out.flush();

                // check for their success
                boolean theyAreOk = StreamUtils.readBoolean(transportLine.in);

                // if either failed we can't proceed
                if (!iAmOk || !theyAreOk) return;

                // give the non udp transport a magic header
                OutputStream out = nonudp.getOutputStream();
                // The peer must echo back the identical build-date long. A mismatch or a read
                // failure becomes the IOException below, which the outer catch only prints before
                // the thread ends.
                StreamUtils.writeLong(out, BuildDateUtil.getPatchMagicBuildDate());
                out.flush();

                // check the reply matches
                InputStream in = nonudp.getInputStream();
                try {
                    if (BuildDateUtil.getPatchMagicBuildDate() != StreamUtils.readLong(in)) {
                        throw new Exception();
                    }
                } catch (Exception x) {
                    throw new IOException("Server does not appear to be a QuaneVik server or is an incompatible version");
                }

                // issue the patch request
                int fwdID = BCUtil.getSecureRandom().nextInt();
                SHelpNodelinkPatcher.issuePatchRequestAndWait(nonudp, id, fwdID, directSocket, assocNode, false);

                // perform the switch
                boolean success;

                try {
                    success = directSocket.replaceTransportWithTransportFrom(nonudp, transportLine.in, transportLine.out, fwdID, false);
                } catch (Exception x) {
                    System.out.println("Non-UDP transport switch failed with exception: " + x);
                    x.printStackTrace();
                    success = false;
                }

                // A link that failed to switch is stopped only when this switch is on. Otherwise
                // it is left open.
                if (!success && Switches.SH_1468_nlCloseShellNlOnSwitchFail) {
                    // close the NL
                    System.out.println("Non-UDP transport switch failed, closing shell NL");
                    nonudp.stop("close shell NL after failed non-udp transport switch");
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    class DirectTcpTransportReestablish extends Thread {
        Message hosts;
        int remotePort;
        P2PSock p2p;

        public DirectTcpTransportReestablish(Message hosts, int remotePort, P2PSock p2p) {
            this.hosts = hosts;
            this.remotePort = remotePort;
            this.p2p = p2p;
        }

        public void run() {
            try {
                System.out.println("[AsyncServer] Connecting P2P to remote side");
                // The connect timeout is 30000 ms, that is 30 seconds. The link must be switched
                // to basic mode before its raw link is taken.
                p2p.connect(hosts, remotePort, 30000L);
                p2p.switchToBasicNL();

                System.out.println("[AsyncServer] Getting underlying NL");
                NodeLink nl = p2p.getRawNL();

                // A null raw link ends the thread without a switch and without any message.
                if (nl != null) {
                    boolean success;

                    try {
                        success = directSocket.replaceTransportWithTransportFrom(nl, transportLine.in, transportLine.out, 0, false);
                    } catch (Exception x) {
                        System.out.println("Direct TCP transport switch failed with exception: " + x);
                        x.printStackTrace();
                        success = false;
                    }

                    if (!success && Switches.SH_1468_nlCloseShellNlOnSwitchFail) {
                        // close the NL
                        System.out.println("Direct TCP transport switch failed, closing shell NL");
                        nl.stop("close shell NL after failed direct tcp transport switch");
                    }
                }
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }

    class UdpTransportReestablish extends Thread {
        boolean direct;
        boolean allowPortScan;
        int initialKBps;

        public UdpTransportReestablish(boolean direct, boolean allowPortScan, int initialKBps) {
            this.direct = direct;
            this.allowPortScan = allowPortScan;
            this.initialKBps = initialKBps;
        }

        public void run() {
            ConnectionSettings settings = controller.getPreviousConnectionSettings();
            NodeLink nl;

            // Direct UDP may port-scan when allowed; the proxied path takes no such option.
            // Exceptions from either call are not caught in this method and end the thread.
            if (direct) {
                nl = SHelpUdpNlNatHpMk2.establishDirectUDP(
                    null,
                    settings.host,
                    settings.port,
                    transportLine.in,
                    transportLine.out,
                    allowPortScan
                );
            } else {
                nl = SHelpUdpNlNatHpMk2.establishProxiedUDP(
                    null,
                    settings.host,
                    settings.port,
                    transportLine.in,
                    transportLine.out
                );
            }

            // A null link means establishment failed, and nothing further happens.
            if (nl != null) {
                boolean success;

                try {
                    success = directSocket.replaceTransportWithTransportFrom(nl, transportLine.in, transportLine.out, 0, true);
                } catch (Exception x) {
                    System.out.println("UDP transport switch failed with exception: " + x);
                    x.printStackTrace();
                    success = false;
                }

                // The initial rate is applied only after a successful switch, so a failed attempt
                // leaves the current transport's rate untouched.
                if (success) {
                    directSocket.setInitialRateKbPerSec(initialKBps);
                }

                if (!success && Switches.SH_1468_nlCloseShellNlOnSwitchFail) {
                    // close the NL
                    System.out.println("UDP transport switch failed, closing shell NL");
                    nl.stop("close shell NL after failed udp transport switch");
                }
            }
        }
    }

    /**
     * Servers that were never created stay null. Each die() has its own try, so a null or failing
     * server does not stop the rest.
     */
    public void cleanUp() {
        try { inputserver.die(); }     catch (Throwable x) { }
        try { screenserver.die(); }    catch (Throwable x) { }
        try { clipboardserver.die(); } catch (Throwable x) { }
        try { chatserver.die(); }      catch (Throwable x) { }
        try { wboardserver.die(); }    catch (Throwable x) { }
        try { ftpserver.die(); }       catch (Throwable x) { }
        try { asyncserver.die(); }     catch (Throwable x) { }
        try { portserver.die(); }      catch (Throwable x) { }
        try { soundServer.die(); }     catch (Throwable x) { }
        try { terminalServer.die(); }  catch (Throwable x) { }
    }

    /*
     * ------------------------- Implementation of ServerConnection methods -----------------------------------------------
    */
    public BufferedImage getWhiteboard()               { return wboard; }
    public void          setWhiteboard(BufferedImage i){ wboard = i; }
    public long          getConnectionTime()           { return started; }
    public String        getUser()                     { return username; }
    public String        getHost()                     { return hostname; }

    public void doCAD() {
        if (inputserver != null) {
            inputserver.doCAD();
        }
    }

    /**
     * Renders as "user@host (since HH:mm:ss, dd MMMM yyyy)", using the time taken in the
     * constructor.
     */
    public String toString() {
        return username + "@" + hostname + " (since " + sdf.format(new Date(started)) + ")";
    }

    private static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss, dd MMMM yyyy");

    public void log(String msg) {
        System.out.println(msg);
    }

    /**
     * Only the direct link is checked. Stats types 3 and 4 count as UDP here, and a missing link
     * or missing stats gives false.
     */
    public boolean isUDPConnection() {
        if (directSocket == null) return false;

        NodeLinkStats sessionStats = directSocket.getStats();

        return sessionStats != null && (sessionStats.type == 4 || sessionStats.type == 3);
    }

    /*
     * --------------------------- Various utility methods ------------------------------------------------------------------
     */

    public boolean isAlive() {
        // Reflects the main socket only, not directSocket.
        return socket.isAlive();
    }

    boolean cleanedUp = false;
    Object cleanup_LOCK = new Object();
    /**
     * Runs at most once. The flag is set before cleanUp(), so a cleanup that throws is not
     * retried. Later callers block on the lock, including during the sleep, and then return.
     */
    public void restoreSettingsAndCleanUp() {
        synchronized(cleanup_LOCK) {
            System.out.println("[ServerInstance] cleaning up");
            try {
                if (cleanedUp) return;
                cleanedUp = true;
                cleanUp();

                // Passed to every restore step below. It is true when the controller reports zero
                // live connections for this call.
                boolean lastConnectionAlive = controller.getLiveConnectionCount(this) == 0;

                if (asyncserver != null) {
                    asyncserver.restoreSettings(lastConnectionAlive);
                }

                // pause before tearing down the remaining resources
                try {
                    // The 3-second pause happens while cleanup_LOCK is held. Async settings are
                    // restored before it; screen, port and input cleanup run after it.
                    Thread.sleep(3000L);
                } catch (Throwable x) { }

                if (screenserver != null) {
                    screenserver.cleanUp(lastConnectionAlive);
                }
                if (portserver != null) {
                    portserver.cleanup(lastConnectionAlive);
                }
                if (inputserver != null) {
                    inputserver.cleanUpMmove(lastConnectionAlive);
                }

                // From here on, only methods that check their field for null, such as doCAD(),
                // remain usable on this instance.
                wboard = null;
                gui = null;
                controller = null;
                inputserver = null;
                screenserver = null;
                clipboardserver = null;
                chatserver = null;
                wboardserver = null;
                ftpserver = null;
                asyncserver = null;
                portserver = null;
                soundServer = null;
                terminalServer = null;
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }

    Object die_LOCK = new Object();
    boolean diedAlready = false;
    TechPresenceVisibilityDialog visd;

    /**
     * The once-only check is done under die_LOCK. The teardown runs outside the lock, so a slow
     * stop does not hold it; repeat calls return at once.
     */
    public void died() {
        synchronized (die_LOCK) {
            if (diedAlready) return;
            diedAlready = true;
        }

        try { visd.setVisible(false); } catch (Exception x) { };
        try { socket.stop("SDServerInstance died"); } catch (Exception x) { }
        try { controller.checkConnections(); } catch (Exception x) { }
    }

    /**
     * Unlike died(), this has no once-only guard. gui is used outside any try, so it must still be
     * set.
     */
    public void kill() {
        try { visd.setVisible(false); } catch (Exception x) { };
        gui.printToConnectionLog(this, System.currentTimeMillis(), "server requested connection termination");
        try {
            socket.stop("SDServerInstance explicit kill");
        } catch (Exception x) {

        }

        try { controller.checkConnections(); } catch (Exception x) { }
    }

    /**
     * Channel numbers are narrowed to short.
     */
    public InputStream nextReader(MultiplexingInput mxin, int N, String name) {
        InputStream in = mxin.getInputStream((short)N, name);
        return in;
    }

    public OutputStream nextWriter(MultiplexingOutput mxout, int N) {
        OutputStream out = mxout.getOutputStream((short)N);
        return out;
    }

    /**
     * Channel layout: 0 input, 1 screen, 2 clipboard, 3 chat, 4 whiteboard, 5 to 9 file transfer,
     * 10 async. These are always opened, with a NullServer or PermissionDeniedServer in place of a
     * disabled feature, so later numbers never shift. Port redirect, sound and terminal then take
     * 11, 12 and 13, and all three are skipped together for demo and mobile sessions. Any
     * throwable is logged and swallowed. Servers already started keep running, and later fields
     * stay null.
     */
    public SDesktopServerInstance(ServerUserInterface gui, SDesktopServerController controller,
                                  NodeLink socket, NodeLink directSocket, boolean encryption_on, MultiplexingInput mxin, MultiplexingOutput mxout,
                                  String username, String hostname, boolean FTP, boolean RDP, boolean CHAT,
                                  String connected_host, int connected_port, boolean mmoveRequiredButFailed, ScreenServer preloadedScreenServer,
                                  TransportCommsLine transportLine, Node assocNode, long maxFileTransferSize,
                                  boolean sdemoConnection, MobileCustomerSession mobSession) {
        System.out.println("[SDesktopServerInstance] About to spin up all session servers");

        /* ------------------ Basic connection stuff ----------------------------*/
        this.gui = gui;
        this.controller = controller;
        this.username = username;
        this.hostname = hostname;
        this.socket = socket;
        this.transportLine = transportLine;
        this.directSocket = directSocket;
        this.assocNode = assocNode;
        this.mobileConnection = mobSession != null;

        gui.printToConnectionLog(this, System.currentTimeMillis(), "connection started");
        started = System.currentTimeMillis();

        int SERVER_N;

        try {
            /* ----------------------- SERVER CONTROLLED BY INPUT MOUSE KB -------------------------*/
            SERVER_N = 0;
            ChunkFilter low_priority = Util.low_priority;
            InputStream in = nextReader(mxin, SERVER_N, "Session Input");
            OutputStream out = nextWriter(mxout, SERVER_N);

            // A headless GUI disables input control even when RDP is granted. A limited
            // InputServer is still created.
            boolean rdpAllowed = !gui.isHeadless() && RDP;

            if (mobileConnection) {
                /* ------- Mobile Connection - disallow input by creating a nullserver -------*/
                System.out.println("[SDesktopServerInstance] Mobile connection, no InputServer");
                NullServer ns = new NullServer(this, controller, in, out);
                ns.start();
                ns.send(new Message(113596));
            } else {
                if (rdpAllowed) {
                    System.out.println("[SDesktopServerInstance] Remote desktop allowed, initing InputServer");
                } else {
                    System.out.println("[SDesktopServerInstance] Remote desktop allowed, initing limited InputServer");
                }
                inputserver = new InputServer(this, gui, controller, in, out, connected_host, connected_port, rdpAllowed);
                inputserver.start();

                if (!rdpAllowed) {
                    inputserver.mout.write(new Message(MSG.RDP_NOT_ALLOWED));
                }
            }
            /* ----------------------------- SERVER SENDING SCREEN UPDATES TO CLIENT -------------------------*/
            SERVER_N++;
            in  = nextReader(mxin, SERVER_N, "Session Screen Updates");
            out = nextWriter(mxout, SERVER_N);
            if (mobileConnection) {
                System.out.println("[SDesktopServerInstance] Starting mobile screen server");
                mobilescreen = new MobileScreenServer(this, controller, in, out, mobSession);
                mobilescreen.start();
            } else if (RDP) {
                System.out.println("[SDesktopServerInstance] Remote desktop allowed, initing ScreenServer");
                // preloadedScreenServer must be non-null whenever RDP is granted on a non-mobile
                // connection.
                screenserver = preloadedScreenServer;
                screenserver.initMK2_SendScreens(this, controller, in, out);

                if (inputserver != null) {
                    inputserver.setScreenServer(screenserver);
                }
            } else {
                System.out.println("[SDesktopServerInstance] Remote desktop NOT allowed, will not init ScreenServer");
                new NullServer(this, controller, in, out).start();
            }

            /* ----------------------------- SERVER CONTROLLED BY CLIPBOARD -----------------------------*/
            SERVER_N++;
            in  = nextReader(mxin, SERVER_N, "Session Clipboard");
            out = nextWriter(mxout, SERVER_N);
            // The clipboard, whiteboard and file transfer 2 and 3 outputs go through the
            // low_priority chunk filter. Input, screen, chat, async and file transfer 1, 4 and 5
            // do not.
            out = new ChunkFilterOutputStream(out, low_priority);

            if (FTP) {
                clipboardserver = new ClipboardServer(this, controller, in, out);
                clipboardserver.start();
            } else {
                new NullServer(this, controller, in, out).start();
            }

            /* -------------------------------- CHAT STUFF -----------------------------*/
            SERVER_N++;
            in  = nextReader(mxin, SERVER_N, "Session Chat");
            out = nextWriter(mxout, SERVER_N);

            if (CHAT) {
                chatserver = new ChatServer(this, controller, gui, in, out, username, hostname);
                chatserver.start();
            } else {
                NullServer ns = new NullServer(this, controller, in, out);
                ns.start();
                ns.send(new Message(MSG.MESSAGE_CHATDISABLED));
            }

            /* ------------------------- OTHER STUFF TIED TO USER COOPERATION ---------------*/
            SERVER_N++;
            in  = nextReader(mxin, SERVER_N, "Session Whiteboard");
            out = nextWriter(mxout, SERVER_N);
            out = new ChunkFilterOutputStream(out, low_priority);

            if (CHAT && !mobileConnection) {
                wboardserver = new WhiteboardServer(this, controller, in, out, username);
                wboardserver.start();
            } else {
                new NullServer(this, controller, in, out).start();
            }

            /*--------------------- FTP STUFF ------------------------------*/
            SERVER_N++;
            in  = nextReader(mxin, SERVER_N, "Session File Transfer Main (1/5)");
            out = nextWriter(mxout, SERVER_N);

            SERVER_N++;
            InputStream  in2  = nextReader(mxin, SERVER_N,  "Session FTP 2/5");
            OutputStream out2 = nextWriter(mxout, SERVER_N);

            SERVER_N++;
            InputStream  in3  = nextReader(mxin, SERVER_N,  "Session FTP 3/5");
            OutputStream out3 = nextWriter(mxout, SERVER_N);

            // Allow scope for another 2 channels
            SERVER_N++;
            InputStream  in4  = nextReader(mxin, SERVER_N,  "Session FTP 4/5");
            OutputStream out4 = nextWriter(mxout, SERVER_N);

            SERVER_N++;
            InputStream  in5  = nextReader(mxin, SERVER_N,  "Session FTP 5/5");
            OutputStream out5 = nextWriter(mxout, SERVER_N);

            // points to the first channel yet to be used
            SERVER_N++;

            // SERVER_N is 10 here, which is the async channel.
            System.out.println("[ServerInstance] All channels OK "+SERVER_N);

            // Wrapped before the choice below, so FTPServer and the PermissionDeniedServers both
            // get the filtered streams.
            out2 = new ChunkFilterOutputStream(out2, low_priority);
            out3 = new ChunkFilterOutputStream(out3, low_priority);

            if (FTP && !mobileConnection) {
                // inputserver is non-null here because mobile connections are excluded and every
                // non-mobile session creates one.
                ftpserver = new FTPServer(this, controller, in, out, in2, out2, in3, out3, in4, out4, in5, out5, inputserver, maxFileTransferSize);
                ftpserver.start();
            } else {
                new PermissionDeniedServer(this, controller, in, out).start();
                new PermissionDeniedServer(this, controller, in2, out2).start();
                new PermissionDeniedServer(this, controller, in3, out3).start();
                new PermissionDeniedServer(this, controller, in4, out4).start();
                new PermissionDeniedServer(this, controller, in5, out5).start();
            }

            /* ----------------- ASYNC COMMANDS FOR LOG OFF, TRANSPORT SWITCHING, ETC ----------------*/
            in  = nextReader(mxin, SERVER_N, "Session Async Commands");
            out = nextWriter(mxout, SERVER_N);

            if (RDP && !mobileConnection) {
                asyncserver = new AsyncServer(this, gui, controller, in, out, mmoveRequiredButFailed);
                asyncserver.start();
            } else {
                NullServer ns = new NullServer(this, controller, in, out);
                ns.start();
                ns.send(new Message(MSG.ASYNC_CMDS_NOT_ALLOWED));
            }

            /* ------------------ REDIR ------------------*/
            SERVER_N++;

            // Each of these three blocks bumps SERVER_N only when it opens a channel. They share
            // one condition, so the numbering stays consecutive.
            if (!sdemoConnection && !mobileConnection) {
                in  = nextReader(mxin, SERVER_N, "Session Port Redirect");
                out = nextWriter(mxout, SERVER_N);
                portserver = new PortRedirectServer(this, gui, controller, in, out);
                SERVER_N++;
            }

            /* ------------------ Sound ------------------*/
            if (!sdemoConnection && !mobileConnection) {
                in  = nextReader(mxin, SERVER_N, "Session Sound");
                out = nextWriter(mxout, SERVER_N);
                soundServer = new SoundServer(this, gui, controller, in, out);
                soundServer.start();
                SERVER_N++;
            }

            /* ------------------ Terminal --------------------*/
            if (!sdemoConnection && !mobileConnection) {
                in  = nextReader(mxin, SERVER_N, "Terminal");
                out = nextWriter(mxout, SERVER_N);
                terminalServer = new TerminalServer(this, gui, controller, in, out);
                terminalServer.start();
                SERVER_N++;
            }

        } catch (Throwable t) {
            log(com.syrorio.utils.Debugger.getStackTrace(t));
        }
    }

    /**
     * The reconnect stop runs on its own thread, so this listener does not wait on it. The
     * 2-second sleep and kill() run on the thread that delivered the event.
     */
    class CloseActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // cancel any outstanding reconnects
            (new ReconnectStopper()).start();

            visd.setVisible(false);

            // pause briefly, then disconnect
            try { Thread.sleep(2000); } catch (Exception x) { };

            kill();
        }
    }

    public void warnPoorConnection() {
        try {
            asyncserver.warnPoorConnection();
        } catch (IOException iox) {
        }
    }

    class ReconnectStopper extends Thread {
        public void run() {
            asyncserver.stopTechnicianReconnects();
        }
    }

    /**
     * Echoes the message back unchanged.
     */
    public Message doTransaction(Message m) {
        return m;
    }

    public void broadcastWhiteboard(Message m) throws IOException {
        wboardserver.broadcastWhiteboard(m);
    }

    public void broadcastMessage(Message m) throws IOException {
        chatserver.broadcastMessage(m);
    }

    public void setUseHardwareAcceleratedScreenGrab(boolean b) {
        screenserver.setUseHardwareAcceleratedScreenGrab(b);
    }

    public Point getMouseLocation() { return inputserver.getMouseLocation(); }

    public InputServer getInputServer() { return inputserver; }

    /*
     * Sends the message as unencrypted out-of-band data over the main nodelink.
     */
    public void sendMessageToServer_Unencrypted(Message message, boolean flushAndWait50ms) throws Exception {
        // The out-of-band key is the message type as decimal text, so type 42 is sent under "42".
        byte[] bytesToSend = MessageUtils.messageToBytes(message);
        socket.sendOutOfBandData_Unecrypted(Integer.toString(message.getType()), bytesToSend);

        // optionally flush all nodelink buffers, waiting 50ms
        if (flushAndWait50ms) {
            socket.flushAllBuffers(50);
        }
    }

    /**
     * Runs on its own thread, so runCommand returns without waiting for the command.
     */
    class CommandRunner extends Thread {
        private String cmd;
        private String dir;
        private boolean elevate;

        public CommandRunner(String cmd, String dir, boolean elevate) {
            this.cmd = cmd;
            this.dir = dir;
            this.elevate = elevate;
        }

        public void run() {
            // The mmove path is taken only for elevated runs when a static mouse mover exists.
            // Every other run passes false.
            if (elevate && MouseMover.getStaticMouseMover() != null) {
                System.out.println("[CommandRunner] Issuing run via mmove");
                MouseMover.runCommand(cmd, dir, elevate, true);
            } else {
                System.out.println("[CommandRunner] Issuing run without mmove");
                MouseMover.runCommand(cmd, dir, elevate, false);
            }
        }
    }

    public void runCommand(String cmd, String dir, boolean elevate) {
        System.out.println("[AsyncServer] Asked to run "+cmd);
        (new CommandRunner(cmd, dir, elevate)).start();
    }
}
