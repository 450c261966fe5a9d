/*
 * Runs the customer side of a remote-support session. It dials back to a host over a NodeLink and,
 * in proxy mode, checks the build and sets up BCUtil encryption, then negotiates invitation,
 * consent and session options. Next it moves the session onto patched and optionally UDP links and
 * multiplexes them into one SDesktopServerInstance per technician. The controller owns the list of
 * live instances under instances_lock and fans chat, whiteboard, screen-sharing and disconnect
 * events out to them and to the GUI. setGUI must be called before connecting, because most paths
 * call gui without a null check. A shared MultipleSocketLinkListener folds the status of every
 * link into single down, OK and dead events for the caller's listener, while serverON and
 * serverOFF separately manage a pool of per-port SocketServer threads.
 */
package com.syrorio.sdesktop.server.controller;

import bcutil.BCUtil;
import bcutil.BCUtilInputStream;
import bcutil.BCUtilOutputStream;
import bcutil.SingleStringKeyHashProvider;

import com.syrorio.BuildDateUtil;
import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.sdesktop.common.OpusConfig;
import com.syrorio.sdesktop.interfaces.ConnectionCountProvider;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerConnection;
import com.syrorio.sdesktop.interfaces.ServerController;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.server.SimpleDesktopServer;
import com.syrorio.sdesktop.server.gui.ConnectionSettings;
import com.syrorio.sdesktop.util.TransportCommsLine;
import com.syrorio.sdesktop.util.UniqueIDUtil;
import com.syrorio.shelp.common.Invitation;
import com.syrorio.profiles.keysets.RemoteWorkKeyset;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.customer.MobileCustomerSession;
import com.syrorio.shelp.proxy.config.BasicTechUser;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.util.BCUtilMessenger;
import com.syrorio.shelp.util.ChainedLinkStatusListener;
import com.syrorio.shelp.util.PasswordStorage;
import com.syrorio.shelp.util.PopupNotificationWindow;
import com.syrorio.shelp.util.PropertiesToMessage;
import com.syrorio.shelp.util.SHelpNodelinkConnector;
import com.syrorio.shelp.util.SHelpNodelinkPatcher;
import com.syrorio.shelp.util.SHelpUdpNlNatHpMk2;
import com.syrorio.shelp.util.security.SecurityUtil;
import com.syrorio.utils.Debugger;
import valriza.progtools.tuples.Pair;
import utils.stream.StreamUtils;
import com.syrorio.utils.blowfish.Blowfish;
import com.syrorio.utils.blowfish.BlowfishDecryptionStream;
import com.syrorio.utils.blowfish.BlowfishEncryptionStream;
import com.syrorio.utils.entropy.EntropyGatherer;
import utils.multiplex.MultiplexerInputStream;
import utils.multiplex.MultiplexerOutputStream;
import utils.multiplex.MultiplexingInput;
import utils.multiplex.MultiplexingOutput;
import com.syrorio.utils.random.GenericRandom;
import com.syrorio.utils.rsa.RSAEncryptor;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;

import dortanix.failover.FailoverMonitor;
import dortanix.jwutils.JWMacOS;
import dortanix.jwutils.JWSystem;
import dortanix.updater.JWLaunchProperties;

import utils.files.FileUtil;
import valriza.message.Message;
import utils.message.MessageUtils;
import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;
import utils.switches.Switches;

public class SDesktopServerController implements ServerController, MSG,
		ConnectionCountProvider {
	/**
	 * Set by newBackwardsConnection from the connection settings, so getCustomerID throws
	 * NullPointerException until the first connection attempt has run.
	 */
	public Customer currentCustomer;

	/**
	 * Set to true only by disconnect and never reset; userRequestedEndSession reports it.
	 */
	private boolean requestedEndSession = false;

	/**
	 * Holds 2603 until serverON starts a listener, then the port of the most recently started
	 * listener, not the lowest one; getFirstAccessiblePort returns it.
	 */
	private int last_valid_port = 2603;
	/**
	 * Becomes true at the end of serverON and false at the end of serverOFF; serverRestart and
	 * serverUpdate do nothing unless it is true.
	 */
	private boolean ON = false;
	private boolean REMOTE_CONTROL = true;
	private boolean REMOTE_SERVER_CONTROL = false;

	/**
	 * POOL_LOCK guards server_pool; serverON and getServedSockets take POOL_LOCK before DATA_LOCK,
	 * and new code must keep that order so the two locks never deadlock.
	 */
	private final Object POOL_LOCK = new Object();
	private final ArrayList<SocketServer> server_pool = new ArrayList<>();
	/**
	 * DATA_LOCK guards port_ranges, the host rules and the decoding of the user name in
	 * verifyUser.
	 */
	private final Object DATA_LOCK = new Object();

	private boolean ban_hosts;

	/**
	 * Each Pair holds Integer bounds first..last, and serverON treats both bounds as inclusive.
	 */
	private final ArrayList<Pair> port_ranges = new ArrayList<>();

	/**
	 * Host rule strings handed, together with ban_hosts, to verifyHost, where the first matching
	 * rule decides the result.
	 */
	private final ArrayList hosts = new ArrayList();

	/**
	 * Parent group of every SocketServer thread; SocketServer also hands exceptions it catches to
	 * this group, which prints them.
	 */
	private final SocketServerThreadGroup sstg = new SocketServerThreadGroup();

	/**
	 * Copied into each SDesktopServerInstance when SocketSetup creates it, so a change affects
	 * only later sessions.
	 */
	private boolean mmoveRequiredButFailed = false;

	/**
	 * Passed both to the ToolServer and to the instance built in SocketSetup.run.
	 */
	private boolean sdemoConnection = false;

	public String getCustomerID() {
		return currentCustomer.getCustomerID();
	}

	private ServerUserInterface gui;

	/**
	 * The language bundle is ignored; all state comes from the field initialisers.
	 */
	public SDesktopServerController(ResourceBundle lang) {
	}

	public SDesktopServerController() {
	}

	private MobileCustomerSession mobSession;

	/**
	 * Read only when SocketSetup builds an instance, so a session that is already running keeps
	 * the value it had when it started.
	 */
	public void setMobileCustomerSession(MobileCustomerSession mobSession) {
		this.mobSession = mobSession;
	}

	private final ArrayList<SessionStateListener> sessionStateListeners = new ArrayList<>();

	@Override
	public void addSessionStateListener(SessionStateListener listener) {
		// Registration and notification synchronise on the same list, so the loop in
		// screenServerStarted never sees a concurrent add from another thread.
		synchronized (sessionStateListeners) {
			sessionStateListeners.add(listener);
		}
	}

	/**
	 * Called by the screen server when it starts sending the screen to a technician.
	 */
	public void screenServerStarted() {
		// Listeners run on the calling thread while the list lock is held, so a listener that
		// blocks here also delays any other thread that tries to register.
		synchronized (sessionStateListeners) {
			for (SessionStateListener l : sessionStateListeners)
				l.screenServerStarted();
		}
	}

	/**
	 * Pauses or resumes sending this machine's screen to every technician.
	 */
	@Override
	public void setScreenSharingEnabled(boolean enabled) {
		// Instances whose screenserver is still null are skipped, so only screen servers that
		// already exist are paused or resumed.
		synchronized (instances_lock) {
			for (SDesktopServerInstance instance : instances) {
				if (instance.screenserver != null)
					instance.screenserver.setPaused(!enabled);
			}
		}
	}

	@Override
	public void setTechnicianDetails(byte[] image, BasicTechUser invoker) {
		// Passes straight to the GUI, so setGUI must have been called first.
		gui.setAvatar(image, invoker);
	}

	/**
	 * A remote access connection of a machine set up for remote work.
	 */
	@Override
	public boolean isRemoteWorkConnection() {
		// A null customer gives false instead of throwing, because the null check comes before
		// isSG.
		return RemoteWorkKeyset.isRemoteWorkEnabled() && currentCustomer != null && currentCustomer.isSG();
	}

	/**
	 * Counts connection attempts that are waiting in the live-test exchange of
	 * newBackwardsConnection; checkConnections marks the GUI finished only while it is zero.
	 */
	private int waitingCount = 0;

	private final Object instances_lock = new Object();

	/**
	 * One entry per connected technician; SocketSetup.run appends to it and removeAndCleanup
	 * removes from it.
	 */
	private final ArrayList<SDesktopServerInstance> instances = new ArrayList<>();

	/**
	 * regusers keeps the order in which users registered, and userhosts maps each name to its host
	 * for the user list in checkConnections.
	 */
	private final ArrayList<String> regusers = new ArrayList<>();

	private final HashMap<String, String> userhosts = new HashMap<>();

	@Override
	public int getFirstAccessiblePort() {
		return last_valid_port;
	}

	@Override
	public Image[] getWhiteboards() {
		synchronized (instances_lock) {
			// Both arrays follow the order of instances, as getUsers does, so entry i of each
			// belongs to the same technician if no connection changed between the two calls.
			Image[] images = new Image[instances.size()];
			for (int i = 0; i < images.length; i++)
				images[i] = instances.get(i).getWhiteboard();
			return images;
		}
	}

	@Override
	public String[] getUsers() {
		synchronized (instances_lock) {
			String[] users = new String[instances.size()];
			for (int i = 0; i < users.length; i++)
				users[i] = instances.get(i).getUser();
			return users;
		}
	}

	@Override
	public BufferedImage getUserWhiteboard(String user) {
		// Returns the whiteboard of the first instance whose user equals the argument, or null if
		// none does; a null argument throws NullPointerException.
		synchronized (instances_lock) {
			for (SDesktopServerInstance instance : instances) {
				if (user.equals(instance.getUser()))
					return instance.getWhiteboard();

			}
			return null;
		}
	}

	@Override
	public int getLiveConnectionCount(ServerConnection notIncluding) {
		int live = 0;
		synchronized (instances_lock) {
			for (SDesktopServerInstance instance : instances) {
				ServerConnection gsc = instance;
				if (gsc.isAlive() && gsc != notIncluding) {
					live++;
				}
			}
		}
		return live;

	}

	// checks to see if connections are still alive, and removes them if
	// necessary
	// if there are no more connections and there are no waiting connections
	// (as dictated by waitingCount) it sets the server as being "finished"
	@Override
	public void checkConnections() {
		synchronized (instances_lock) {
			try {
				// Builds entries such as "alice (host1)", with "serveruser (server)" always last;
				// any failure here is swallowed so the liveness sweep below still runs.
				Object[] users = getRegisteredUsers();
				String[] usernames = new String[users.length];
				for (int i = 0; i < users.length; i++) {
					String cuser = "" + users[i];
					usernames[i] = cuser + " (" + getUserHost(cuser) + ")";
				}
				gui.setUserList(usernames);
			} catch (Exception e) {
			}
			// The size is taken before the sweep so that a GUI refresh happens only when at least
			// one connection was removed.
			int siz = instances.size();
			for (int i = 0; i < instances.size(); i++) {
				ServerConnection gsc = instances.get(i);
				if (!gsc.isAlive()) {
					gui.printToConnectionLog(gsc, System.currentTimeMillis(),
							"connection to technician terminated");
					removeAndCleanup(gsc);
					// Removing index i shifts the next instance into slot i, so the index steps
					// back to check that slot again.
					i--;
				}
			}
			// The GUI is marked finished only when no instance remains and no attempt is waiting
			// in its live test.
			if ((instances.size() == 0) && (waitingCount == 0)) {
				if (waitingCount == 0) {
					gui.setFinished();
				} else {
					gui.setWaiting();
				}
			}
			if (instances.size() != siz) {
				gui.setCurrentConnections(instances);
			}
		}
	}

	// removes the given connection from the list and cleans it up
	private void removeAndCleanup(ServerConnection gsc) {
		// The lock is reentrant, so callers that already hold instances_lock can call this; a null
		// connection is ignored, and the whiteboard is cleared before cleanUp runs.
		synchronized (instances_lock) {
			if (gsc != null) {
				instances.remove(gsc);
				gsc.setWhiteboard(null);
				gsc.cleanUp();
				gui.setTechnicianConnectedStatus(false, gsc.getUser(),
						gsc.getHost(), gsc.getConnectionTime());
			}
		}
	}

	@Override
	public void broadcastMessage(String msg, String username, String hostname) {
		Message m = new Message(MESSAGE_SEND);
		m.append(msg);
		m.append(username);
		m.append(hostname);
		broadcastMessage(m);
	}

	/**
	 * Shows the message in the local chat panel first and then sends it to every instance; any
	 * Throwable from an instance counts as a dead connection, which is then removed.
	 */
	public void broadcastMessage(Message m) {
		if (CentralDebugging.CHAT_VERBOSE)
			System.out.println("[Chat] Incoming chat message received ("
					+ m.toString() + ")");
		synchronized (instances_lock) {
			int siz = instances.size();
			try {
				if (CentralDebugging.CHAT_VERBOSE)
					System.out.println("[Chat] Adding to GUI");
				// A failure in the GUI is only logged, so the message still reaches the
				// technicians.
				gui.receiveMessage((String) m.get(0), (String) m.get(1),
						(String) m.get(2));
			} catch (Exception e) {
				Debugger.error("could not send message to server chat panel", e);
			}
			for (int i = 0; i < instances.size(); i++) {
				SDesktopServerInstance instance = instances.get(i);
				try {
					if (CentralDebugging.CHAT_VERBOSE)
						System.out.println("[Chat] Notifying instance " + i);
					instance.broadcastMessage(m);
				} catch (Throwable t) {
					if (CentralDebugging.CHAT_VERBOSE)
						System.out.println("[Chat] Something bad happened: "
								+ t.getMessage());
					gui.printToConnectionLog(instance,
							System.currentTimeMillis(), "connection terminated");
					removeAndCleanup(instance);
					// The failed instance has just been removed, so the index steps back to reach
					// the instance that moved into its slot.
					i--;
				}
			}
			if (instances.size() != siz) {
				if (CentralDebugging.CHAT_VERBOSE)
					System.out.println("[Chat] Updating current connections");
				gui.setCurrentConnections(instances);
			}
			if (CentralDebugging.CHAT_VERBOSE)
				System.out.println("[Chat] Done broadcast");
		}
	}

	/**
	 * Registering the same name twice adds two list entries but only one map entry, so a later
	 * unregisterUser leaves one list entry whose host is shown as "null".
	 */
	public void registerUser(String user, String host) {
		regusers.add(user);
		userhosts.put(user, host);
	}

	public void unregisterUser(String user) {
		regusers.remove(user);
		userhosts.remove(user);
	}

	private String getUserHost(String user) {
		// "serveruser" is the pseudo-entry added by getRegisteredUsers; it maps to "server"
		// without a lookup.
		if (user.equals("serveruser")) {
			return "server";
		}
		// A user with no host entry gives the text "null" because of the string concatenation,
		// never a null reference.
		return "" + userhosts.get(user);
	}

	private Object[] getRegisteredUsers() {
		// The array is one slot longer than the list, so toArray fills the array in place and the
		// last slot is then set to "serveruser"; for example [a, b] becomes [a, b, serveruser].
		Object[] tmp = new Object[regusers.size() + 1];
		regusers.toArray(tmp);
		tmp[tmp.length - 1] = "serveruser";
		return tmp;
	}

	public void setGUI(ServerUserInterface gui) {
		this.gui = gui;
	}

	public void setMouseMoverFailed(boolean b) {
		mmoveRequiredButFailed = b;
	}

	public void setSimpleDemoConnection(boolean b) {
		sdemoConnection = b;
	}

	/**
	 * Sorts the ranges and then folds each range into the one before it when they overlap; for
	 * example (1,5),(3,8),(10,12) becomes (1,8),(10,12). Ranges that only touch, such as (1,5) and
	 * (6,8), are kept apart because 5 >= 6 is false.
	 */
	private void collapsePortRanges() {
		synchronized (DATA_LOCK) {
			if (port_ranges.size() == 0) {
				return;
			}
			Collections.sort(port_ranges, new RangeComparator());
			Pair curr;
			Pair prev = port_ranges.get(0);
			for (int i = 1; i < port_ranges.size(); i++) {
				curr = port_ranges.get(i);
				if (((Integer) prev.last).intValue() >= ((Integer) curr.first)
						.intValue()) {
					prev.last = Math.max(((Integer) prev.last).intValue(),
							((Integer) curr.last).intValue());
					port_ranges.remove(i--);
				}
				prev = curr;
			}
		}
	}

	/**
	 * Switches off and on again only when the server is running, so every listener is closed and
	 * rebound, because serverOFF empties the pool.
	 */
	public void serverRestart() {
		if (gui != null) {
			gui.printToLog("Restarting server");
		}
		if (ON) {
			serverOFF();
			serverON();
		}
	}

	/**
	 * Applies the current port ranges without a full stop: serverON keeps listeners whose port is
	 * still in range, starts missing ones and stops the rest.
	 */
	public void serverUpdate() {
		if (ON) {
			serverON();
		}
	}

	public boolean isServerON() {
		return ON;
	}

	public ArrayList<Integer> getServedSockets() {
		ArrayList<Integer> list = new ArrayList<>();
		synchronized (POOL_LOCK) {
			synchronized (DATA_LOCK) {
				for (SocketServer server : server_pool) {
					list.add(server.sport);
				}
			}
		}
		return list;
	}

	private final Object backSock_LOCK = new Object();
	/**
	 * Links kept so that stopBackwardsConnection can stop them; that method replaces the list with
	 * a new one after stopping its links.
	 */
	private ArrayList<NodeLink> backSocks = new ArrayList<>();

	/**
	 * Copied from the settings on every newBackwardsConnection and passed to the instance that the
	 * following setup creates.
	 */
	private boolean FTP;
	private boolean RDP;
	private boolean CHAT;

	@Override
	public void stopBackwardsConnection() {
		synchronized (backSock_LOCK) {
			System.out.println("[SDServerController] " + backSocks.size()
					+ " NL connections to stop");
			// Each stop runs in its own try, so one failing link does not stop the others from
			// being closed.
			for (NodeLink bs : backSocks) {
				System.out.println("[SDServerController] Stopping NL: " + bs);
				try {
					bs.stop("SDServerController stop session");
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
			backSocks = new ArrayList<>();
		}
	}

	/**
	 * One aggregator shared by all links of every session; it forwards combined events to
	 * previousStatus and, while a consent popup is open, to popupStatus.
	 */
	private final MultipleSocketLinkListener multistatus = new MultipleSocketLinkListener();

	/**
	 * Kept by newBackwardsConnection so that duplicateBackwardsConnection can open a further
	 * connection with the same settings and listener.
	 */
	private ConnectionSettings previousConnectionSettings;
	private NodeLinkStatusListener previousStatus;
	/**
	 * Set only while the consent popup is shown, so link events also reach the popup during that
	 * time; cleared in a finally block.
	 */
	private NodeLinkStatusListener popupStatus;

	public ConnectionSettings getPreviousConnectionSettings() {
		return previousConnectionSettings;
	}

	public NodeLinkStatusListener getPreviousStatusListener() {
		return previousStatus;
	}

	@Override
	public void backwardsConnection(ConnectionSettings settings,
			NodeLinkStatusListener status) throws Exception {
		// Stops all existing links before connecting, whereas duplicateBackwardsConnection keeps
		// them and adds another connection.
		stopBackwardsConnection();
		newBackwardsConnection(settings, status);
	}

	/**
	 * Filled from the proxy reply in newBackwardsConnection and handed to the GUI once the session
	 * instance exists.
	 */
	public class ServerOptions extends com.syrorio.sdesktop.interfaces.ServerOptions {
	}

	@Override
	public void duplicateBackwardsConnection() throws Exception {
		// Only valid after a backwardsConnection call; with no stored settings,
		// newBackwardsConnection throws NullPointerException when it reads the customer.
		newBackwardsConnection(previousConnectionSettings, previousStatus);
	}

	/**
	 * started holds the links treated as live and down holds those of them last reported down;
	 * both maps are used as sets with key equal to value. Upstream gets linkDown for each tracked
	 * link that drops, linkOK only once no tracked link is down, and linkDead only once none is
	 * left.
	 */
	class MultipleSocketLinkListener implements NodeLinkStatusListener {
		final Object LOCK = new Object();
		final HashMap<NodeLink, NodeLink> started = new HashMap<>();
		final HashMap<NodeLink, NodeLink> down = new HashMap<>();

		/**
		 * Iterates over a copy of the keys so that entries can be removed during the loop; a link
		 * that is no longer alive leaves both maps.
		 */
		public void updateStatus() {
			synchronized (LOCK) {
				Object[] nls = started.keySet().toArray();
				for (Object o : nls) {
					NodeLink nl = (NodeLink) o;
					if (!nl.isAlive()) {
						started.remove(nl);
						down.remove(nl);
						System.out.println("[SDServerStatus] "
								+ started.size()
								+ " connections remaining alive");
					}
				}
			}
		}

		/**
		 * A null link is ignored, and adding the same link twice leaves one entry because it is a
		 * map key.
		 */
		public void addNodeLink(NodeLink link) {
			if (link == null)
				return;
			synchronized (LOCK) {
				System.out.println("[SDServerStatus] Connection started: "
						+ link);
				started.put(link, link);
			}
		}

		@Override
		public void linkDown(NodeLink link, Throwable reason) {
			if (link == null)
				return;
			updateStatus();

			synchronized (LOCK) {
				if (!started.containsKey(link)) {
					System.out
							.println("[SDServerStatus] Ignoring downed connection "
									+ link);
					if (down.size() > 0) {
						System.out.println("[SDServerStatus] " + down.size()
								+ " out of " + started.size()
								+ " connections are DOWN: " + link);
					}
					return;
				}

				down.put(link, link);
				if (down.size() > 0) {
					System.out.println("[SDServerStatus] " + down.size()
							+ " out of " + started.size()
							+ " connections are DOWN: " + link);
				}
			}
			System.out
					.println("[SDServerStatus] Notifying upstream that connection is DOWN: "
							+ link);
			// Upstream is called outside LOCK and once for each down link, even when other links
			// are still up.
			if (previousStatus != null)
				previousStatus.linkDown(link, reason);
			if (popupStatus != null)
				popupStatus.linkDown(link, reason);
		}

		@Override
		public void linkOK(NodeLink link) {
			if (link == null)
				return;
			updateStatus();

			boolean allOK;
			synchronized (LOCK) {
				addNodeLink(link);
				down.remove(link);
				allOK = down.isEmpty();
				if (down.size() > 0) {
					System.out.println("[SDServerStatus] " + down.size()
							+ " out of " + started.size()
							+ " connections are DOWN: " + link);
				}
			}

			if (allOK) {
				System.out
						.println("[SDServerStatus] Notifying upstream that all connections are OK: "
								+ link);
				if (previousStatus != null)
					previousStatus.linkOK(link);
				if (popupStatus != null)
					popupStatus.linkOK(link);
			}
		}

		@Override
		public void linkDead(NodeLink link, String reason) {
			if (link == null)
				return;
			updateStatus();

			boolean allDead;
			synchronized (LOCK) {
				started.remove(link);
				down.remove(link);
				System.out.println("[SDServerStatus] " + started.size()
						+ " connections remaining alive: " + link);
				allDead = started.size() == 0;
			}
			if (allDead) {
				System.out
						.println("[SDServerStatus] Notifying upstream that all connections are DEAD: "
								+ link);
				if (previousStatus != null)
					previousStatus.linkDead(link, reason);
				if (popupStatus != null)
					popupStatus.linkDead(link, reason);
			}
		}
	}

	/**
	 * Runs the whole session start on the calling thread: connect, optional proxy negotiation,
	 * live test, central switches, two patchers, then SocketSetup. It returns only after
	 * SocketSetup.run has finished.
	 */
	private void newBackwardsConnection(ConnectionSettings settings,
			NodeLinkStatusListener status) throws Exception,
			ConnectionTerminatedException {
		previousConnectionSettings = settings;
		previousStatus = status;
		// These values are overwritten on every call and are read again by the instance that this
		// setup creates.
		currentCustomer = settings.getCustomer();
		RDP = settings.rdp;
		FTP = settings.ftp;
		CHAT = settings.chat;

		System.out
				.println("[SDesktopServerController] Trying to connect to host "
						+ settings.host + ", port " + settings.port);
		// The aggregator is passed to the connector so that status events during the connect also
		// reach it.
		NodeLink sock = SHelpNodelinkConnector.getConnection(settings.host,
				settings.port, multistatus);
		multistatus.addNodeLink(sock);
		sock.setFriendlyName("InitialUnpatchedNonUdp-ClosedEarly");
		sock.addLinkStatusListener(multistatus);
		// Out-of-band events reach the aggregator through a ChainedLinkStatusListener that carries
		// the localized TECHNICIAN_LINK_DOWN text.
		sock.addOutOfBandListener(new ChainedLinkStatusListener(multistatus,
				Language.get("TECHNICIAN_LINK_DOWN")));

		ServerOptions serverOptions = new ServerOptions();

		System.out
				.println("[SDesktopServerController] Connected OK ("
						+ SimpleDesktopServer.callback_via_proxy_server + ")");
		BCUtil bcu = null;
		// Proxy negotiation happens only in callback-via-proxy mode; otherwise bcu stays null and
		// SocketSetup gets no handshake object.
		if (SimpleDesktopServer.callback_via_proxy_server) {

			gui.printToLog("Connected OK");

			OutputStream out = sock.getOutputStream();
			// Both sides send their build magic; a different value or a failed read becomes an
			// IOException that reports an incompatible server.
			StreamUtils.writeLong(out, BuildDateUtil.getCustMagicBuildDate());
			InputStream in = sock.getInputStream();
			try {
				if (BuildDateUtil.getCustMagicBuildDate() != StreamUtils
						.readLong(in)) {
					throw new Exception();
				}
			} catch (Exception e) {
				throw new IOException(
						"Server does not appear to be a QuaneVik server or is an incompatible version");
			}

			System.out
					.println("[SDesktopServerController] Setting up encryption (BCU)");
			// The expected key hash comes from launch properties and is used only when
			// JWLaunchProperties reports its setup check as true; a missing or empty value turns
			// hash checking off.
			String pkhash = JWLaunchProperties.getProperty("shpkhash");
			if (!JWLaunchProperties.isDortaNixSetup())
				pkhash = null;
			if (pkhash != null && pkhash.length() == 0)
				pkhash = null;

			System.out
					.println("[SDesktopServerController] Expected server pkhash: "
							+ pkhash);

			bcu = new BCUtil();

			if (pkhash == null) {
				bcu.setValidHashRequired(false);
			} else {
				bcu.setClientRsaKeyPairHashNoRecovery(new SingleStringKeyHashProvider(
						pkhash));
			}

			bcu.handshake(sock.getInputStream(), sock.getOutputStream(), true,
					null);
			System.out
					.println("[SDesktopServerController] Encryption set up OK");

			// The type is 60000 with no invitation ID and 61000 followed by the ID otherwise; the
			// remaining fields always follow in this fixed order.
			Message m = new Message();
			if (settings.invitationID == null
					|| settings.invitationID.length() == 0)
				m.setType(60000);
			else {
				m.setType(61000);
				m.append(settings.invitationID);
			}
			m.append(settings.getCustomer().toMessage());
			m.append(settings.host);
			m.append(settings.port);
			m.append(settings.url);
			m.append(settings.queuePassword);
			m.append(settings.technicianFilter);
			m.append(settings.technicianGroupFilter);
			m.append(settings.remoteAccessMustRequestConnection);
			m.append(settings.remoteAccessMustRequestConnectionTimeout);
			System.out
					.println("[SDesktopServerController] Sending connect request message");
			BCUtilMessenger.writeMsg(bcu, out, m);
			out.flush();
			Message serv_info = BCUtilMessenger.readMsg(bcu, in);
			System.out
					.println("[SDesktopServerController] Got response to connect request");

			// Types 62000, 63000 and 64000 abort with the matching exception, while 64100 asks the
			// local user to consent before the options arrive.
			if (serv_info.getType() == 62000)
				throw new BadInvitationException();
			else if (serv_info.getType() == 63000)
				throw new ExpiredInvitationException();
			else if (serv_info.getType() == 64000)
				throw new IncorrectPasswordException();
			else if (serv_info.getType() == 64100) {
				System.out
						.println("[SDesktopServerController] Connection request received");
				String technicianUsername = serv_info.getAsString(0);
				long timeout = serv_info.getAsLong(1);
				System.out
						.println("[SDesktopServerController] Technician name is "
								+ technicianUsername + " Timeout:" + timeout);

				PopupNotificationWindow.ClosablePopupNotificationWindow popup = new PopupNotificationWindow.ClosablePopupNotificationWindow();
				boolean ok = false;
				popupStatus = popup;
				try {
					ok = popup.showMessage(technicianUsername + " "
							+ Language.get("REQUESTING_ACCESS"), timeout);
				} catch (PopupNotificationWindow.NotificationTimedOut nto) {
					// When the popup times out, a timeout above zero grants access and zero or a
					// negative timeout denies it; for example 30 grants and 0 denies.
					ok = timeout > 0;
				} finally {
					popupStatus = null;
				}

				if (ok) {
					// On consent 64100 is echoed back and a second reply replaces serv_info, so
					// the options read below come from that second message.
					Message responseOK = new Message(64100);
					BCUtilMessenger.writeMsg(bcu, out, responseOK);
					serv_info = BCUtilMessenger.readMsg(bcu, in);
				} else {
					Message responseError = new Message(-1);
					BCUtilMessenger.writeMsg(bcu, out, responseError);
					Thread.sleep(1000);
					throw new AccessDeniedException();
				}
			}

			// Options are read in sequence: presence-dialog flag, failover override flag and
			// failover URL. The URL is read even when not applied so that the cursor stays aligned
			// for the fields after it.
			serverOptions.showTechPresenceDialog = serv_info.getNextBoolean();
			boolean applyFailoverUrlOverride = serv_info.getNextBoolean();
			String failoverUrl = serv_info.getNextString();
			if (applyFailoverUrlOverride) {
				FailoverMonitor.overrideFailoverURL(failoverUrl);
				// Errors from the failover check after an override are printed and do not abort
				// the connection.
				try {
					if (Switches.SH_failoverCheckAfterOverride)
						FailoverMonitor.checkSetup(true);
				} catch (Throwable x) {
					x.printStackTrace();
				}
			}

			// An invitation message is present only when the reply type is 61000; its filters
			// replace the requested ones only when the invitation defines them.
			if (serv_info.getType() == 61000) {
				Invitation invitation = Invitation.fromMessage(serv_info
						.getNextMessage());

				settings.copySettingsFrom(invitation);

				if (invitation.hasTechnicianFilter())
					settings.technicianFilter = invitation
							.getTechnicianFilter();
				if (invitation.hasTechnicianGroupFilter())
					settings.technicianGroupFilter = invitation
							.getTechnicianGroupFilter();

			}

			// When the option is "URL", three more fields follow: the URL and two flags for
			// support and access sessions.
			serverOptions.endOfSessionOption = serv_info.getNextString();
			if (serverOptions.endOfSessionOption != null
					&& serverOptions.endOfSessionOption.equals("URL")) {
				serverOptions.endOfSessionURL = serv_info.getNextString();
				serverOptions.endOfSessionURLSupport = serv_info
						.getNextBoolean();
				serverOptions.endOfSessionURLAccess = serv_info
						.getNextBoolean();
				System.out
						.println("[SDesktopServerController] End of session option is to open a browser to "
								+ serverOptions.endOfSessionURL
								+ " ("
								+ serverOptions.endOfSessionURLSupport
								+ ","
								+ serverOptions.endOfSessionURLAccess + ")");
			}
			System.out
					.println("[SDesktopServerController] Done checking tech presence dialog");

			gui.printToLog("Sent ID to Proxy Server");
		}

		// Callback has connected; keep the link so it can be stopped later
		if (Switches.SH_1767_remoteSupportCloseGracefullyOnQueueExit) {
			synchronized (backSock_LOCK) {
				backSocks.add(sock);
			}
		}

		try {
			int insts = 0;
			// The GUI shows waiting only when no technician session is live yet.
			synchronized (instances_lock) {
				insts = instances.size();
			}
			if (insts < 1) {
				gui.setWaiting();
			}
			// The count stays raised during the live test so that checkConnections does not mark
			// the GUI finished; the finally block lowers it even when the exchange fails.
			waitingCount++;

			InputStream in = sock.getInputStream();
			OutputStream out = sock.getOutputStream();
			
			long test = StreamUtils.readLong(in);
			// Each value other than the expected terminator is answered with a fixed reply until
			// the terminator arrives, and the terminator is then echoed once.
			while (test != 825885312420231l) {
				StreamUtils.writeLong(out, 158865753896782215l);
				out.flush();
				test = StreamUtils.readLong(in);
			}
			System.out
					.println("Read live tests done, writing live tests done response");
			StreamUtils.writeLong(out, 825885312420231l);
			out.flush();
			
			System.out.println("Reading centralised switches");
			// The switches are read from the raw link stream, without BCUtil, and loaded before
			// SocketSetup reads CentralDebugging flags such as USE_BCU_FOR_SESSION.
			Message cdbgProps = MessageUtils.readMessage(in);
			Properties unencryptedDebugProps = PropertiesToMessage
					.toProperties(cdbgProps);
			CentralDebugging
					.loadCentralisedSwitchesFromProperties(unencryptedDebugProps);
			System.out.println("Ready");

		} catch (IOException ex) {
			// Only an IOException in this block becomes ConnectionTerminatedException; other
			// exceptions pass through unchanged.
			throw new ConnectionTerminatedException();
		} finally {
			waitingCount--;
		}

		// Both patchers connect to the same host and port before setup, because SocketSetup
		// finishes them only if the peer later asks for patched links.
		final SHelpNodelinkPatcher patcherDirect = SHelpNodelinkPatcher
				.establishConnection(settings.host, settings.port);

		final SHelpNodelinkPatcher patcherReplace = SHelpNodelinkPatcher
				.establishConnection(settings.host, settings.port);

		// set up the session on the current thread
		SocketSetup setup = new SocketSetup(patcherDirect, patcherReplace,
				sock, settings.port, settings.host, settings.port,
				serverOptions, bcu, multistatus);
		// run() is called directly, not start(), so setup is synchronous; its failures are caught
		// and printed inside run and never reach this method's caller.
		setup.run();

	}

	public static class ConnectionTerminatedException extends Exception {
	}

	// bring the server online
	@Override
	public void serverON() {
		if (gui != null) {
			gui.printToLog("Starting server");
		}
		Debugger.info("Server ON");
		synchronized (POOL_LOCK) {
			synchronized (DATA_LOCK) {
				// establish which server_pool members need to die
				ArrayList old_pool = new ArrayList();
				old_pool.addAll(server_pool);
				// for each range, check existance of servers and turn on as
				// necessary
				for (int i = 0; i < port_ranges.size(); i++) {
					Pair range = port_ranges.get(i);
					int lower = ((Integer) range.first).intValue();
					int higher = ((Integer) range.last).intValue();
					for (int k = lower; k <= higher; k++) {
						boolean found = false;
						for (int z = 0; z < old_pool.size(); z++) {
							SocketServer ssock = (SocketServer) old_pool
									.get(z);
							if (ssock.serv.getLocalPort() == k) {
								found = true;
								// this socket need not die
								old_pool.remove(z--);
								break;
							}
						}
						if (!found) {
							// create new server
							try {
								// A port that fails to bind is logged and skipped, and
								// last_valid_port moves only on success.
								SocketServer ss = new SocketServer(k, sstg,
										"Socket Server (PORT:" + k + ")");
								ss.start();
								server_pool.add(ss);
								last_valid_port = k;
								if (gui != null) {
									gui.printToLog("Server on port " + k
											+ " started");
								}
							} catch (Exception e) {
								if (gui != null) {
									gui.printToLog("Server on port " + k
											+ " failed!");
								}
								Debugger.warning("SocketServer failed " + e);
							}
						}
					}
					gui.setLivePortRange(true, range);
				}
				// kill off old servers
				for (int i = 0; i < old_pool.size(); i++) {
					SocketServer ss = (SocketServer) old_pool.get(i);
					// All die flags are set before any join, so the old servers shut down in
					// parallel rather than one after another.
					ss.die = true;
				}
				// join on all of them
				for (int i = 0; i < old_pool.size(); i++) {
					SocketServer ss = (SocketServer) old_pool.get(i);
					try {
						// Each join waits until that server's loop sees die, which can take up to
						// its one-second sleep.
						ss.join();
						Debugger.info("Shutdown SocketServer " + ss.getName());
						if (gui != null) {
							gui.printToLog("Server on port "
									+ ss.serv.getLocalPort() + " shut down");
						}
					} catch (Exception e) {
						System.out.println("Error joining to " + ss.getName());
						if (gui != null) {
							gui.printToLog("Server on port " + i
									+ " failed to shut down!");
						}
						e.printStackTrace();
					}
				}
			}
		}
		if (gui != null) {
			gui.printToLog("Server is ON");
		}
		ON = true;
	}

	// shut down the server
	@Override
	public void serverOFF() {
		if (gui != null) {
			gui.printToLog("Stopping server");
		}
		Debugger.info("Server OFF");
		// Stops and joins every server only when the server is running, then empties the pool and
		// the GUI's live ports; ON becomes false either way.
		if (ON) {
			synchronized (POOL_LOCK) {
				// kill off old servers
				for (int i = 0; i < server_pool.size(); i++) {
					SocketServer ss = server_pool.get(i);
					ss.die = true;
				}
				// join on all of them
				for (int i = 0; i < server_pool.size(); i++) {
					SocketServer ss = server_pool.get(i);
					try {
						ss.join();
						Debugger.info("Shutdown SocketServer " + ss.getName());
						if (gui != null) {
							gui.printToLog("Server on port "
									+ ss.serv.getLocalPort() + " shut down");
						}
					} catch (Exception e) {
						System.out.println("Error joining to " + ss.getName());
						if (gui != null) {
							gui.printToLog("Server on port " + i
									+ " failed to shut down!");
						}
						e.printStackTrace();
					}
				}
				server_pool.clear();
				if (gui != null) {
					gui.clearLivePorts();
				}
			}
		}
		if (gui != null) {
			gui.printToLog("Server is OFF");
		}
		ON = false;
	}

	@Override
	public boolean isRemoteControlON() {
		return REMOTE_CONTROL;
	}

	@Override
	public boolean isRemoteServerControlON() {
		return REMOTE_SERVER_CONTROL;
	}

	// turn on remote control
	@Override
	public void remoteControlON() {
		if (gui != null) {
			gui.printToLog("Remote control is ON");
		}
		Debugger.info("Server remote control ON");
		REMOTE_CONTROL = true;
	}

	// turn off remote control
	@Override
	public void remoteControlOFF() {
		if (gui != null) {
			gui.printToLog("Remote control is OFF");
		}
		Debugger.info("Server remote control OFF");
		REMOTE_CONTROL = false;
	}

	// turn on remote server control
	@Override
	public void remoteServerControlON() {
		if (gui != null) {
			gui.printToLog("Remote server control is ON");
		}
		Debugger.info("Server remote server control ON");
		REMOTE_SERVER_CONTROL = true;
	}

	// turn off remote server control
	@Override
	public void remoteServerControlOFF() {
		if (gui != null) {
			gui.printToLog("Remote server control is OFF");
		}
		Debugger.info("Server remote server control OFF");
		REMOTE_SERVER_CONTROL = false;
	}

	// performs a ban/allow test of the host against the host rules as
	// determined by ban_mentioned and specified rules
	@Override
	public boolean verifyHost(String hostname, String hostip,
			boolean ban_mentioned, Iterator rules) {
		// The default is ban_mentioned, and the first rule that matches flips it and ends the
		// scan; rules that do not match are skipped with continue.
		boolean result = false;
		if (ban_mentioned) {
			result = true;
		} else {
			result = false;
		}
		while (rules.hasNext()) {
			String host = (String) rules.next();
			if (host.endsWith("*")) {
				host = host.substring(0, host.length() - 1);
				host = host.toLowerCase();
				if (hostname.startsWith(host) || hostip.startsWith(host)) {
					result = !result;
				} else {
					continue;
				}
			} else if (hostname.equalsIgnoreCase(host)
					|| hostip.equalsIgnoreCase(host)) {
				result = !result;
			} else {
				continue;
			}
			break;
		}
		return result;
	}

	private static class SecurityConfig {
		boolean encrypted_sockets;
		int pubpriv_keysize;
		int sym_keysize;
		GenericRandom cprng;
		EntropyGatherer ent;
		boolean gather_at_start;
	}

	private static class User {
		String name;
		boolean connect;
		boolean control;
		boolean scontrol;
		boolean execute;
		boolean vwboard;
		boolean swboard;
		boolean vchat;
		boolean schat;
		boolean clipb;
		boolean vscreen;
	}

	static class SocketServerThreadGroup extends ThreadGroup {

		public SocketServerThreadGroup() {
			super("Socket Server Thread Group");
		}

		/**
		 * Prints the stack trace of any uncaught exception from a server thread; the group does
		 * nothing else with it.
		 */
		public void uncaughtException(Thread t, Throwable e) {
			e.printStackTrace();
		}

	}

	/**
	 * Applies the technician's desired tool states and then starts the screen grabber; each tool
	 * message is processed with false as its second argument.
	 */
	class PreSessionLoaderThread extends Thread {

		private final ScreenServer preloadedScreenServer;
		private final Message toolsDesiredInitialState;
		private final ToolServer toolServer;

		public PreSessionLoaderThread(ToolServer ts,
				ScreenServer preloadedScreenServer,
				Message toolsDesiredInitialState) {
			this.toolServer = ts;
			this.preloadedScreenServer = preloadedScreenServer;
			this.toolsDesiredInitialState = toolsDesiredInitialState;
		}

		public void run() {

			if (toolsDesiredInitialState != null) {
				System.out.println("[PreSessionLoader] Preloading tool desired states");
				for (int i = 0; i < toolsDesiredInitialState.length(); i++) {
					try {
						Message toolMessage = (Message) toolsDesiredInitialState
								.get(i);
						toolServer.processToolMessage(toolMessage, false);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}

			System.out.println("[PreSessionLoader] Done preloading tools.");

			System.out.println("[PreSessionLoader] Cranking ScreenGrabber");
			preloadedScreenServer.initMK1_ScreenGrabber();
			System.out.println("[PreSessionLoader] ScreenGrabber running");
		}
	}

	Object banned_lock = new Object();
	HashMap banned_hosts = new HashMap();

	/**
	 * Although it extends Thread, newBackwardsConnection calls run directly. It moves the session
	 * through ordered stages: encryption, unique ID, optional session settings, optional patching,
	 * optional UDP, multiplexer, acceptance, user and password, then instance creation.
	 */
	class SocketSetup extends Thread {
		/**
		 * Channel counts outside 0..MAX_SOCKET_COUNT are refused, and MIN_RESPONSE_SLEEP is the
		 * pause in milliseconds after each refusal.
		 */
		final int MAX_SOCKET_COUNT = 100;
		final int MIN_RESPONSE_SLEEP = 1500;
		Node assocNode;

		NodeLink sock;

		NodeLink directSocket;
		String user;
		/**
		 * Set only on the non-BCU path by setupStaticEncryption; verifyUser and verifyPassword
		 * decrypt with blowfish on that path.
		 */
		byte[] blowfish_key;
		Blowfish blowfish;
		final int locport;
		final String connected_host;
		final int connected_port;
		final ServerOptions serverOptions;
		final BCUtil bcu;
		final SHelpNodelinkPatcher patcherDirect, patcherReplace;
		final MultipleSocketLinkListener status;

		public SocketSetup(SHelpNodelinkPatcher patcherDirect,
				SHelpNodelinkPatcher patcherReplace, NodeLink s, int locport,
				String connected_host, int connected_port,
				ServerOptions serverOptions, BCUtil bcu,
				MultipleSocketLinkListener status) {
			this.patcherDirect = patcherDirect;
			this.patcherReplace = patcherReplace;
			this.connected_host = connected_host;
			this.connected_port = connected_port;
			sock = s;
			this.locport = locport;
			this.serverOptions = serverOptions;
			this.bcu = bcu;
			this.status = status;
		}

		public void run() {
			try {
				// fin and fout are replaced several times as each stage wraps or swaps the link;
				// every later stage uses the latest pair.
				OutputStream fout = sock.getOutputStream();
				InputStream fin = sock.getInputStream();
				System.out.println("[SDServer] Establishing session encryption");

				byte[][] secKeys = (byte[][]) null;
				Object[] streams = null;
				// In BCU mode the existing streams are wrapped with the proxy handshake's bcu.
				// Otherwise a static blowfish key is exchanged and four session keys follow: 1 and
				// 0 secure this link, 3 and 2 are kept for patched or UDP links.
				if (CentralDebugging.USE_BCU_FOR_SESSION) {
					fin = new BCUtilInputStream(fin, bcu);
					fout = new BCUtilOutputStream(fout, bcu);
					System.out.println("[SDServer] Streams created");
					fout.write(8);
					fout.flush();
					// The byte read back is only printed, and its value is not checked.
					System.out.println("[SDServer] Read Check: " + fin.read());
				} else {
					// set up endpoints
					// data output stream will do blowfish encryption in
					// background
					setupStaticEncryption(fin, fout);
					// generate secure session keys to be used
					secKeys = createMoreSecureKeys(fin, fout, 4);
					// assign secure session keys to output streams
					streams = secureStreams(fin, fout, secKeys[1], secKeys[0]);
					fin = (InputStream) streams[0];
					fout = (OutputStream) streams[1];
				}

				// The screen and tool servers are created before negotiation so that the optional
				// settings stage can hand them to a preloading thread.
				final ScreenServer preloadedScreenServer = new ScreenServer();
				ToolServer toolServer = new ToolServer(sdemoConnection);

				// Fields sent are the unique ID, the OS type index and the OS variant, in that
				// order.
				Message uniqueIDMessage = new Message();
				String id = UniqueIDUtil.generateOrLoadUniqueID();
				uniqueIDMessage.append(id);
				OS.isWindows();
				uniqueIDMessage.append(OS.detect().getType().getIndex());
				uniqueIDMessage.append(OS.detect().getVariant());

				MessageUtils.writeMessage(fout, uniqueIDMessage);
				System.out
						.println("[SDesktopServerController] Sent unique ID ("
								+ id + ")");

				// Each optional stage reads one code and, if it matches, reads the next code when
				// it ends, so stages are only recognised in this order.
				int ret = StreamUtils.readInt(fin);
				// Stays -1 unless the settings stage supplies a limit.
				long maxFileTransferSize = -1;
				if (ret == 1195447384) {

					// Settings arrive in order: session mode, maximum transfer size, bit rate
					// (stored globally in OpusConfig), tool states, then two packet-loss debug
					// flags.
					Message bits = MessageUtils.readMessage(fin);
					int sessionMode = bits.getNextInt();

					maxFileTransferSize = bits.getNextLong();
					OpusConfig.bitRate = bits.getNextInt();
					Message toolsDesiredInitialState = bits.getNextMessage();

					CentralDebugging.DEBUG_NL_PACKET_LOSS_LONG = bits
							.getNextBoolean();
					CentralDebugging.DEBUG_NL_PACKET_LOSS_VERY_LONG = bits
							.getNextBoolean();
					// The very-long flag wins over the long one: 300 is passed instead of 60 when
					// both are set.
					if (CentralDebugging.DEBUG_NL_PACKET_LOSS_VERY_LONG)
						NodeLink.setDebugPacketLoss(300);
					else if (CentralDebugging.DEBUG_NL_PACKET_LOSS_LONG)
						NodeLink.setDebugPacketLoss(60);

					PreSessionLoaderThread pt = new PreSessionLoaderThread(
							toolServer, preloadedScreenServer,
							toolsDesiredInitialState);

					// Mode 0 starts preloading at once; any other mode hands the thread to the
					// screen server through setInitialisationThread instead of starting it.
					if (sessionMode == 0)
						pt.start();
					else
						preloadedScreenServer.setInitialisationThread(pt);

					ret = StreamUtils.readInt(fin);
				}

				final TransportCommsLine transport_line = new TransportCommsLine();
				// transport_line starts on the current streams, so without this stage the
				// transport stays on the initial link.
				if (ret == 1195447392) {
					assocNode = sock.getMyNode();
					transport_line.in = fin;
					transport_line.out = fout;

					// The peer's forward ID is echoed back before finishPatch uses it for the
					// direct link.
					int fwdID = StreamUtils.readInt(fin);
					StreamUtils.writeInt(fout, fwdID);
					fout.flush();
					System.out
							.println("[Controller] Trying to establish basic patched connection under fwdID "
									+ fwdID);

					// The direct patched link takes over fin and fout; on the non-BCU path it is
					// secured with session keys 3 and 2.
					directSocket = patcherDirect.finishPatch(true, fwdID, null,
							fin, fout, assocNode, false);
					directSocket.setFriendlyName("PatchedDirectDataLine");
					fin = directSocket.getInputStream();
					fout = directSocket.getOutputStream();

					if (CentralDebugging.USE_BCU_FOR_SESSION) {
						fin = new BCUtilInputStream(fin, bcu);
						fout = new BCUtilOutputStream(fout, bcu);
					} else {
						streams = secureStreams(fin, fout, secKeys[3],
								secKeys[2]);
						fin = (InputStream) streams[0];
						fout = (OutputStream) streams[1];
					}

					// The second forward ID is exchanged over the new direct link, not over the
					// initial one.
					fwdID = StreamUtils.readInt(fin);
					StreamUtils.writeInt(fout, fwdID);
					fout.flush();
					System.out
							.println("[Controller] Trying to establish replacement patched connection under fwdID "
									+ fwdID);
					final NodeLink sockReplace = patcherReplace.finishPatch(
							true, fwdID, null, fin, fout, assocNode, true);

					// The replacement transport line is always wrapped with the proxy handshake's
					// bcu, whatever USE_BCU_FOR_SESSION says.
					transport_line.in = new BCUtilInputStream(
							sockReplace.getInputStream(), bcu);
					transport_line.out = new BCUtilOutputStream(
							sockReplace.getOutputStream(), bcu);
					sockReplace
							.setFriendlyName("PatchedNonUdpTransportLine");
					sockReplace.addLinkStatusListener(status);

					// exchange a greeting to check the replacement transport
					// line works
					StreamUtils.writeStringUTF8(transport_line.out,
							"Hello Controller");
					transport_line.out.flush();
					System.out.println(StreamUtils
							.readStringUTF8(transport_line.in));

					// The initial link loses its listeners before stopImmediate, so its shutdown
					// is not reported to the aggregator as a drop; sock then refers to the
					// replacement.
					sock.setFriendlyName("InitialSetupNonPatchedTransportLine");
					sock.removeAllLinkStatusListeners();
					sock.stopImmediate("replace transport line with patched");
					sock = sockReplace;
					// The direct link is tied to the replacement so that both end together, and it
					// reports its status to the aggregator.
					directSocket.terminateInTandem(sock);
					directSocket.addLinkStatusListener(status);

					// Both patched links are recorded so that stopBackwardsConnection stops them
					// later.
					backSocks.add(sockReplace);
					backSocks.add(directSocket);
					System.out.println("[Controller] Got basic connections");

					ret = StreamUtils.readInt(fin);
				}

				if (ret == 1195447382) {
					// UDP is tried only when the peer's code asks for it and ATTEMPT_UDP_DIRECT is
					// set. On success the streams move to the UDP link, which is tied to sock; a
					// null result leaves the streams as they are.
					if (CentralDebugging.ATTEMPT_UDP_DIRECT) {
						final NodeLink direct = SHelpUdpNlNatHpMk2.establishProxiedUDP(null,
								connected_host, connected_port, fin, fout);
						
						if (direct != null) {
							System.out.println("Switching to Proxied UDP NL");
							fin = direct.getInputStream();
							fout = direct.getOutputStream();
							if (CentralDebugging.USE_BCU_FOR_SESSION) {
								fin = new BCUtilInputStream(fin, bcu);
								fout = new BCUtilOutputStream(fout, bcu);
							} else {
								// The UDP link reuses session keys 3 and 2, the same pair as the
								// direct patched link.
								streams = secureStreams(fin, fout, secKeys[3],
										secKeys[2]);
								fin = (InputStream) streams[0];
								fout = (OutputStream) streams[1];
							}

							direct.terminateInTandem(sock);
						} else {
							System.out
									.println("[SDServerController] Unable to switch to Direct NL");
						}
					}
				} else if (ret == 1195447383) {
					System.out
							.println("[SDServerController] Told to not attempt Direct NL");
				}

				// re-wire using demultiplexer
				// decrypt input stream and place into demultiplexer
				// encrypt output stream before placing into multiplexer
				MultiplexingInput mxin = new MultiplexerInputStream(fin,
						"SDServerController-SessionDemultiplexer");
				MultiplexingOutput mxout = new MultiplexerOutputStream(fout);

				// controller is on channel zero
				fin = mxin.getInputStream((short) 0, "Socket Setup");
				fout = mxout.getOutputStream((short) 0);

				System.out
						.println("[SDServerController] Sending acceptance on mxout:0 ("
								+ fout + ")");
				// The first code on channel 0 tells the peer whether a machine password is stored.
				if (PasswordStorage.PASSWORD != null) {
					System.out
							.println("[SDServerController] Requiring machine password");
					StreamUtils.writeInt(fout, -572662307);
				} else {
					System.out.println("[SDServerController] OK to proceed");
					StreamUtils.writeInt(fout, -4517462);
				}
				fout.flush();

				// //////////////////////////////////////////////////////////////////
				boolean encryption_on = true;
				// //////////////////////////////////////////////////////////////////

				int REAL_SOCKET_COUNT = StreamUtils.readInt(fin);

				System.out
						.println("[SDServerController] Building channels ("
								+ REAL_SOCKET_COUNT + ")");
				// For example, a count of 101 or -1 is refused, while 0 to 100 is accepted. A
				// refusal sends an error code, waits, stops the link and throws, which the outer
				// catch prints.
				if (REAL_SOCKET_COUNT < 0
						|| REAL_SOCKET_COUNT > MAX_SOCKET_COUNT) {
					StreamUtils.writeInt(fout, 287502062);
					fout.flush();
					gui.printToLog("Connection attempt denied! Bad socket count!");
					try {
						Thread.sleep(MIN_RESPONSE_SLEEP);
					} catch (Exception e) {
					}
					sock.stop("bad multiplexer socket count in connection attempt");
					throw new SocketTimeoutException("bad socket count");
				}
				StreamUtils.writeInt(fout, -286348613);
				fout.flush();
				// encryption_on is always true here, so the encryption code is the one sent.
				if (encryption_on) {
					System.out
							.println("[SDServerController] Setting up encryption");
					StreamUtils.writeInt(fout, -17895697);
					fout.flush();
				} else {
					StreamUtils.writeInt(fout, 178956960);
					fout.flush();
				}
				gui.printToLog("Connection attempt, checking user");
				// With doAuth false, verifyUser only reads the user name into user and returns
				// true.
				if (!verifyUser(fout, fin, false)) {
					StreamUtils.writeInt(fout, -1146478063);
					fout.flush();
					gui.printToLog("Connection attempt denied! Invalid user!");
					try {
						Thread.sleep(MIN_RESPONSE_SLEEP);
					} catch (Exception e) {
					}
					sock.stop("invalid user in connection attempt");
					throw new SocketTimeoutException("user not allowed");
				}
				StreamUtils.writeInt(fout, 287484603);
				fout.flush();
				gui.printToLog("Connection attempt, verifying password");
				// /////////////////////////////////////////////////////////////////
				// a password challenge and response
				// reads a password hash and answers with a denial until it
				// matches
				// /////////////////////////////////////////////////////////////////
				while (!verifyPassword(fout, fin)) {
					StreamUtils.writeInt(fout, 1126292666);
					fout.flush();
					gui.printToLog("Connection attempt denied! Invalid password!");
					try {
						Thread.sleep(MIN_RESPONSE_SLEEP);
					} catch (Exception e) {
					}
				}
				StreamUtils.writeInt(fout, -1412623820);
				fout.flush();
				System.out.println("[SDServerController] Encryption OK");

				gui.printToLog("Connection attempt complete (accepted)");

				// licensed is always true here, so the accepted code is sent with 100 and 1,
				// followed by the same code again.
				boolean licensed = true;
				int eval_uses = 100;
				int eval_wait = 1;
				if (licensed) {
					StreamUtils.writeInt(fout, 516824782);
					StreamUtils.writeInt(fout, eval_uses);
					StreamUtils.writeInt(fout, eval_wait);
					fout.flush();
				} else {
					StreamUtils.writeInt(fout, 513875617);
					StreamUtils.writeInt(fout, eval_uses);
					StreamUtils.writeInt(fout, eval_wait);
					fout.flush();
					try {
						Thread.sleep(eval_uses * eval_wait);
					} catch (Exception e) {
					}
				}
				StreamUtils.writeInt(fout, 516824782);
				fout.flush();

				System.out.println("[SDServerController] Building channels");

				// ///////////////////////////////////////////////////////////////////
				// begin the client servers
				// ///////////////////////////////////////////////////////////////////
				System.out.println("[SDServerController] Starting all servers");
				// The instance takes the multiplexer streams, the final sock, the direct link, the
				// decoded user, the connected host as both host arguments and the feature flags
				// copied at connect time.
				SDesktopServerInstance instance = new SDesktopServerInstance(
						gui, SDesktopServerController.this, sock, directSocket,
						encryption_on, mxin, mxout, user, connected_host, FTP,
						RDP, CHAT, connected_host, connected_port,
						mmoveRequiredButFailed, preloadedScreenServer,
						transport_line, assocNode, maxFileTransferSize,
						sdemoConnection, mobSession);
				toolServer.setServerInstance(instance);
				// Once added, the instance is visible to broadcasts, whiteboard queries and the
				// checkConnections sweep.
				instances.add(instance);
				gui.setCurrentConnections(instances);
				gui.setTechnicianConnectedStatus(true, instance.getUser(),
						instance.getHost(), instance.getConnectionTime());
				gui.setServerOptions(serverOptions);

				try {
					// A failure while removing the launcher is printed and does not affect the
					// session that has just started.
					technicianConnected();
				} catch (Throwable t) {
					t.printStackTrace();
				}

			} catch (Throwable t) {
				System.out.println("Attempted connection failed:");
				t.printStackTrace();
			}
		}

		private void technicianConnected() {
			String deleteLauncher = JWSystem.getAppLaunchProperty("delete");
			// Boolean.parseBoolean ignores case, so for example "TRUE", "Yes" and "on" all enable
			// deletion while "1" does not.
			boolean doDelete = deleteLauncher != null
					&& (Boolean.parseBoolean(deleteLauncher)
							|| deleteLauncher.equalsIgnoreCase("yes") || deleteLauncher
								.equalsIgnoreCase("on"));

			if (doDelete) {
				String launcherPath = JWSystem
						.getAppLaunchProperty("launched_from_dynprops");
				if (launcherPath != null && launcherPath.length() > 0) {
					File launcher = new File(launcherPath);
					if (launcher.exists()) {
						System.out
								.println("[SDesktopServerController] Asked to delete launcher '"
										+ launcher + "'");

						// On macOS the .app bundle is removed instead of the launcher file. A
						// launch path under /Volumes unmounts the volume holding the .app through
						// hdiutil; any other path deletes the .app directory.
						if (OS.isMacOS()) {
							File dotApp = JWMacOS.getDotAppLauncher();
							if (dotApp == null) {
								System.out
										.println("[SDesktopServerController] Unable to identify .app.");
								return;
							}

							if (dotApp.exists()) {
								if (launcherPath.startsWith("/Volumes")) {
									File volume = dotApp.getParentFile();

									RunCommandGetOutput.runCommandGetOutput(new String[] {
											"hdiutil",
											"unmount",
											volume.getAbsolutePath() });
									System.out
											.println("[SDesktopServerController] Unmounted parent DMG");
								} else {
									FileUtil.deleteDir(dotApp);
									System.out
											.println("[SDesktopServerController] Launcher deleted succesfully.");
								}
							}
						} else {
							try {
								// On other systems the single launcher file is deleted, and a
								// false result is only logged.
								boolean ok = launcher.delete();
								if (ok)
									System.out
											.println("[SDesktopServerController] Launcher deleted succesfully.");
								else
									System.out
											.println("[SDesktopServerController] [WARNING] Launcher delete failed");
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}
					}
				}
			}
		}

		public boolean verifyPassword(OutputStream fout, InputStream fin)
				throws IOException {
			// The attempt is always read before the REQUIRED check, so the stream stays aligned
			// even when no password is needed; 100000 is passed to readNBytes as its limit.
			byte[] enc_passhash = StreamUtils.readNBytes(fin, 100000);
			if (!PasswordStorage.REQUIRED) {
				return true;
			}
			byte[] dec_passhash;
			if (CentralDebugging.USE_BCU_FOR_SESSION) {
				dec_passhash = enc_passhash;
			} else {
				dec_passhash = blowfish.decryptSecure(enc_passhash, 0, true);
			}
			// The decrypted bytes are decoded as UTF-8 and must equal PasswordStorage.PASSWORD
			// exactly, case included.
			String dec_hash = new String(dec_passhash, "UTF8");
			return dec_hash.equals(PasswordStorage.PASSWORD);
		}

		public boolean verifyUser(OutputStream fout, InputStream fin,
				boolean doAuth) throws IOException {
			// The name is decoded under DATA_LOCK; BCU mode uses the bytes as they are, otherwise
			// they are first decrypted with the static blowfish key.
			synchronized (DATA_LOCK) {
				byte[] enc_user = StreamUtils.readNBytes(fin, 100000);
				if (CentralDebugging.USE_BCU_FOR_SESSION) {
					user = new String(enc_user, "UTF8");
				} else {
					user = new String(blowfish.decryptSecure(enc_user, 0, true),
							"UTF8");
				}
			}
			// Returns true whenever doAuth is false, and false otherwise.
			if (!doAuth)
				return true;
			return false;
		}

		public boolean verifyHost(InetAddress addr, boolean doAuth) {
			if (!doAuth) {
				return true;
			}
			// Name and IP are lowercased to match the lowercased prefixes that the outer
			// verifyHost builds from wildcard rules.
			String hostname = addr.getHostName().toLowerCase();
			String hostip = addr.getHostAddress().toLowerCase();
			boolean allowed;
			synchronized (DATA_LOCK) {
				allowed = SDesktopServerController.this.verifyHost(hostname,
						hostip, ban_hosts, hosts.iterator());
			}
			return allowed;

		}

		public boolean setupStaticEncryption(InputStream fin, OutputStream fout)
				throws IOException {
			System.out
					.println("[SDServerController] Setting up static encryption");
			// Generates a symmetric key, reads the peer's two-part RSA public key and sends the
			// key back encrypted with it.
			byte[] keyb = SecurityUtil.generateSymmetricKey();
			String[] theirpub = new String[2];
			theirpub[0] = StreamUtils.readNStringUTF8(fin, 100000);
			theirpub[1] = StreamUtils.readNStringUTF8(fin, 100000);
			RSAEncryptor rsa_enc = SecurityUtil.getRSAEncryptor(theirpub);
			// store key
			blowfish_key = new byte[keyb.length];
			System.arraycopy(keyb, 0, blowfish_key, 0, keyb.length);
			blowfish = new Blowfish();
			blowfish.init(blowfish_key);
			// encrypt data
			keyb = rsa_enc.encrypt(keyb);
			StreamUtils.writeBytes(fout, keyb);
			fout.flush();
			return true;
		}

		public byte[][] createMoreSecureKeys(InputStream in, OutputStream out,
				int count) throws IOException {
			// Each key is sent encrypted with the static blowfish key and kept in plain form; the
			// caller picks keys by index, so count must be at least 4.
			byte[][] keys = new byte[count][];
			for (int i = 0; i < keys.length; i++) {
				byte[] key = SecurityUtil.generateSymmetricKey();
				StreamUtils.writeBytes(out, blowfish.encryptSecure(key, true));
				keys[i] = key;
			}
			out.flush();
			return keys;
		}

		// inkey is used for decrypting information coming in on the input
		// stream, outkey is used for encrypting information going out on the
		// output stream
		public Object[] secureStreams(InputStream in, OutputStream out,
				byte[] inkey, byte[] outkey) throws IOException {
			// Both directions are buffered around the cipher stream, so output reaches the link
			// only when the outer stream is flushed.
			Object[] tmp = new Object[2];
			tmp[0] = new BufferedInputStream(
					new BlowfishDecryptionStream(
							new BufferedInputStream(in), inkey));
			tmp[1] = new BufferedOutputStream(
					new BlowfishEncryptionStream(new BufferedOutputStream(out),
							outkey));
			System.out.println("[Controller] Streams secured");
			return tmp;
		}
	}

	// defines a socket server
	// when activated goes into a loop waiting for connections
	class SocketServer extends Thread {
		// defines the port for which this server is scanning
		int sport = 0;
		// the threadgroup for whcih this server belong.
		// used to report uncaught errors
		final ThreadGroup tg;
		// used to terminate the server
		boolean die;
		// the server being run
		ServerSocket serv;

		// create a new socketserver at the specified port
		// in the specified threadgroup under the specified name
		public SocketServer(int port, ThreadGroup tg, String name)
				throws Exception {
			super(tg, name);
			this.tg = tg;
			this.sport = port;
			try {
				// Opens the listener with a backlog of 10; a failed bind is logged and rethrown so
				// that serverON counts that port as failed.
				serv = new ServerSocket(port, 10);
			} catch (Exception e) {
				System.out.println("Error listening on port " + port);
				throw e;
			}
		}

		// cleanup: make sure that all streams/etc. are closed
		public void cleanup() {
			// Close errors are ignored, so cleanup can run more than once; run calls it again
			// after the error paths.
			try {
				serv.close();
			} catch (Exception e) {
			}
		}

		public void run() {
			// die is reset when the thread starts, so a die set before start has no effect.
			die = false;
			try {
				serv.setSoTimeout(2000);
				Debugger.info("listening on " + serv.getLocalPort());
				// accepting connections is not implemented; idle until told
				// to die
				while (!die) {
					try {
						throw new IOException("NOT IMPLEMENTED");
					} catch (SocketTimeoutException e) {
					} catch (IOException e) {
						// Each pass sleeps one second and then checks die, so a join in serverON
						// or serverOFF waits up to about a second.
						Thread.sleep(1000);
						continue;
					}
				}
				System.out
						.println("Server on socket " + serv.getLocalPort()
								+ " told to shut down gracefully");
			} catch (SecurityException e) {
				System.out.println("Server on socket " + serv.getLocalPort()
						+ " failed with following security exception");
				e.printStackTrace();
				gui.printToLog("Server on socket " + serv.getLocalPort()
						+ " failed due to security exception");
				// Caught errors are also passed to the thread group, which prints them again.
				tg.uncaughtException(this, e);
				cleanup();
			} catch (Throwable e) {
				System.out.println("Server on socket " + serv.getLocalPort()
						+ " failed with following exception");
				e.printStackTrace();
				gui.printToLog("Server on socket " + serv.getLocalPort()
						+ " failed due to unknown exception");
				tg.uncaughtException(this, e);
				cleanup();
			}
			cleanup();
		}
	}

	private class RangeComparator implements Comparator<Pair> {
		/**
		 * Orders by first bound, then by last bound; for example (3,8) comes before (3,9), which
		 * comes before (5,6).
		 */
		public int compare(Pair p1, Pair p2) {
			int i = ((Integer) p1.first).compareTo((Integer) p2.first);
			if (i == 0) {
				i = ((Integer) p1.last).compareTo((Integer) p2.last);
			}
			return i;
		}

		public boolean equals(Object obj) {
			return false;
		}
	}

	/**
	 * Thrown by newBackwardsConnection when the reply type is 63000.
	 */
	public class ExpiredInvitationException extends Exception {

	}

	/**
	 * Thrown by newBackwardsConnection when the reply type is 62000.
	 */
	public class BadInvitationException extends Exception {

	}

	/**
	 * Thrown by newBackwardsConnection when the reply type is 64000.
	 */
	public class IncorrectPasswordException extends Exception {

	}

	/**
	 * Thrown when the local user refuses consent, or when the popup times out with a timeout of
	 * zero or less.
	 */
	public class AccessDeniedException extends Exception {

	}

	@Override
	public void disableTechnicianReconnects() {
		synchronized (instances_lock) {
			System.out
					.println("[SDesktopServerController] Disabling technician reconnects.");
			for (SDesktopServerInstance instance : instances) {
				if (instance != null) {
					// Starts one ReconnectStopper thread per instance and does not wait for any of
					// them to finish.
					instance.new ReconnectStopper().start();
				}
			}
		}
	}

	@Override
	public void notifyTechnicianCustomerDisconnect() {
		// Goes through instances without instances_lock; an IOException from one instance is
		// printed and the rest are still notified.
		for (SDesktopServerInstance instance : instances) {
			if (instance != null) {
				try {
					instance.asyncserver.notifyTechnicianCustomerDisconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// give the notifications a moment to go out
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
		}
	}

	@Override
	public boolean userRequestedEndSession() {
		return requestedEndSession;
	}

	@Override
	public void disconnect(boolean andDie) {
		System.out.println("[SDesktopServerController] Disconnecting now.");
		System.out.flush();
		try {
			// Order matters: mark the end as requested, block reconnects, notify, pause, then stop
			// the links, so that the stopped links are not treated as drops to reconnect.
			requestedEndSession = true;
			System.out
				.println("[SDesktopServerController] Disabling technician reconnects");
			disableTechnicianReconnects();
			System.out
				.println("[SDesktopServerController] Notifying technician customer of disconnect");
			notifyTechnicianCustomerDisconnect();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			System.out
				.println("[SDesktopServerController] Stopping backwards connection");
			stopBackwardsConnection();
		} finally {
			System.out
				.println("[SDesktopServerController] Finishing shutdown (" + andDie + ")");
			// Runs in finally, so with andDie the process exits after two seconds even when an
			// earlier step threw.
			if (andDie) {
				try {
					Thread.sleep(2000);
				} catch (Throwable t) {
				}
				System.exit(0);
			}
		}
	}

	@Override
	public void notifyThatUserIsTyping(String displayName) {
		// Errors from any instance are ignored, so the typing notice reaches every other
		// technician.
		for (SDesktopServerInstance instance : instances) {
			if (instance != null) {
				try {
					instance.asyncserver.notifyThatUserIsTyping(displayName);
				} catch (Throwable t) {
				}
			}
		}
	}

}
