package com.syrorio.sgateway;

import bcutil.BCUtil;
import bcutil.BCUtilInputStream;
import bcutil.BCUtilOutputStream;

import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;

import com.syrorio.sdesktop.server.SimpleDesktopServer;
import com.syrorio.sdesktop.server.controller.MiniController;
import com.syrorio.sdesktop.server.controller.SDesktopServerController;
import com.syrorio.sdesktop.server.gui.ConnectionSettings;
import com.syrorio.sdesktop.server.gui.ServerNoGUI;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.sgateway.common.SGPortUtil;
import com.syrorio.sgateway.mdupload.MonitoringSettings;
import com.syrorio.sgateway.mdupload.MonitoringState;
import com.syrorio.sgateway.mdupload.SimpleGatewayMonitoring;
import com.syrorio.sgateway.mdupload.SimpleGatewayMonitoringClient;
import com.syrorio.shelp.common.toolbox.ToolResourceLocator;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResult;
import com.syrorio.shelp.common.toolbox.server.ToolBoxRunner;
import com.syrorio.shelp.mdupload.LossyClient;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.LossyTransport;
import com.syrorio.shelp.mdupload.LossyUtils;
import com.syrorio.shelp.mdupload.SecureMessenger;
import com.syrorio.shelp.mdupload.SecureMessengerDB;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.SecureMessengerTransportProvider;
import com.syrorio.shelp.mdupload.fs.LocalFS;
import com.syrorio.shelp.mdupload.fs.RemoteFSHandler;
import com.syrorio.shelp.mdupload.transports.HttpClientLossyTransport;
import com.syrorio.shelp.mdupload.transports.UdpClientLossyTransport;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;
import com.syrorio.shelp.util.MachineStream;
import com.syrorio.shelp.util.OneClock;
import com.syrorio.shelp.util.P2PSock;
import com.syrorio.shelp.util.SHelpNodelinkPatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import dortanix.jwutils.JWGenericOS;
import dortanix.jwutils.JWSystem;
import utils.message.MessageUtils;
import utils.message.transaction.multi.BasicMTTransactionServer;
import utils.multiplex.FastMxInputStream;
import utils.multiplex.FastMxOutputStream;
import utils.progtools.net.URLParser;
import utils.stream.StreamUtils;
import utils.string.HexData;
import utils.udp.WakeOnLan;
import utils.udp.bidirectional.UDPClient;
import valriza.message.Message;

/**
 * The remote access service. It registers this machine with each server of its configuration by
 * polling it over the transport the server's URL names: HTTP (GET /machine-...?ping=...) for
 * http:// and https:// servers, datagrams for udp:// servers. With each server it keeps a secure
 * messenger for the machine's identity claim and name and for what the server and technicians send
 * the machine, and it answers the server's connection requests by calling the server back with a
 * remote desktop session (or a service session for technician maintenance). One instance of this
 * class serves one server; the shutdown port and the secure messenger store serve them all. It
 * sends each server the machine's details, and runs the machine's one monitoring process
 * (SimpleGatewayMonitoringClient) for the alerts of all its servers and for their technicians.
 *
 * Started as the "Remote Access Service" app; the configuration is serviceconfig.xml in the shared
 * folder, or the file given as the first argument. A local socket, whose port is kept in the
 * SGPort file, answers "SimpleGatewayService:Shutdown" as SimpleGatewayServiceStop sends it.
 */
public class SimpleGatewayService implements LossyMessageHandler, SecureMessengerListener, SecureMessengerTransportProvider {

	public static SimpleGatewayService INSTANCE;

	/** The service of each configured server, in the configuration's order */
	private static final List<SimpleGatewayService> SERVICES = new CopyOnWriteArrayList<SimpleGatewayService>();
	/** Where the configuration is kept; changes a technician makes are saved there */
	private static File configFile;
	private static boolean machineWideStarted = false;
	/** How often a udp:// server is polled; the server drops a machine it has not heard from in 90s */
	private static final long UDP_POLL_MS = 20000;

	private static volatile SimpleGatewayConfig config;
	private final SimpleGatewayID sgid;
	private final long transientId = Math.abs(BCUtil.getSecureRandom().nextLong());
	/** The server as the configuration names it */
	private final String rawURL;
	/** The server's web address (that of a udp:// server is http:// on the same host and port) */
	private final String serverURL;
	private final String host;
	private final int port;
	private final boolean udp;
	private final String messengerID;

	private final LossyClient lossyClient = new LossyClient();
	private final LossyTransport lossyTransport;
	private volatile SecureMessenger secmsg;
	private volatile UDPClient udpClient;
	private final Object pollWake = new Object();
	/** Set when the server is taken off the configuration: the loops end */
	private volatile boolean stopped = false;

	// highest timestamp seen per poll reply type; older or repeated replies are dropped
	private final HashMap<Integer, Long> timestamps = new HashMap<Integer, Long>();
	private volatile long pollDelayMS = 0;
	private volatile int sessionsRunning = 0;

	/** Toolbox runs a technician cancelled (by response ID) */
	private static final Set<Long> cancelledRuns = Collections.synchronizedSet(new HashSet<Long>());

	/** The technicians' file requests are answered by this machine's own file system */
	private static final RemoteFSHandler fsHandler = new RemoteFSHandler(new LocalFS());

	public SimpleGatewayService(SimpleGatewayConfig config, SimpleGatewayID sgid) {
		this(config, sgid, config.getRawURLs()[0]);
	}

	public SimpleGatewayService(SimpleGatewayConfig config, SimpleGatewayID sgid, String url) {
		SimpleGatewayService.config = config;
		this.sgid = sgid;
		rawURL = url;
		URLParser parser = new URLParser(url);
		udp = "udp".equalsIgnoreCase(parser.getProtocol(true));
		if (udp) {
			url = "http://" + parser.getHostname() + ":" + parser.getPort(true);
		}
		if (!url.endsWith("/")) {
			url = url + "/";
		}
		serverURL = url;
		parser = new URLParser(url);
		host = parser.getHostname();
		port = parser.getPort(true);
		if (udp) {
			lossyTransport = new UdpClientLossyTransport(lossyClient::lossyMessageReceived);
		} else {
			lossyTransport = new HttpClientLossyTransport(serverURL, sgid.getID());
		}
		// one messenger per server; the first keeps the name a single-server service has always had
		messengerID = "sgservice-" + sgid.getID() + (SERVICES.isEmpty() ? "" : "-" + host + "-" + port);
		SERVICES.add(this);
		if (INSTANCE == null) {
			INSTANCE = this;
		}
	}

	public static void main(String[] args) throws Exception {
		File configFile = args.length > 0 ? new File(args[0]) : SimpleGatewayConfig.getConfigLocation();
		if (!configFile.exists()) {
			System.out.println("[SimpleGatewayService] No service configuration at " + configFile.getAbsolutePath());
			System.exit(1);
		}
		SimpleGatewayService.configFile = configFile;
		SimpleGatewayConfig config = new SimpleGatewayConfig(configFile);
		if (config.getRawURLs().length == 0) {
			System.out.println("[SimpleGatewayService] The service configuration names no server");
			System.exit(1);
		}
		SimpleGatewayConfig.setJavaUrlProxyFromConfig(config);
		SimpleGatewayID sgid = SimpleGatewayID.loadOrCreate(false);
		String[] urls = config.getRawURLs();
		SimpleGatewayService first = new SimpleGatewayService(config, sgid, urls[0]);
		for (int i = 1; i < urls.length; i++) {
			new SimpleGatewayService(config, sgid, urls[i]).startInBackground();
		}
		first.start();
	}

	/**
	 * Starts the shutdown listener and the secure messenger store (once for all servers), then this
	 * server's secure messenger and poll loop; the poll loop runs on the calling thread.
	 */
	public void start() throws Exception {
		startMachineWide();
		lossyClient.init(this, BCUtil.getSecureRandom());
		if (udp) {
			// the server's replies and what it sends this machine come back to the socket the polls leave from
			udpClient = new UDPClient(host, port, (dat, uid, respond, ip) -> handlePollReply(dat));
			((UdpClientLossyTransport) lossyTransport).init(udpClient);
		}
		System.out.println("[SimpleGatewayService] " + config.getName() + " (" + sgid.getID() + ") registering with " + rawURL);
		SimpleGatewayThreadPool.INSTANCE.runImmediately(this::secureMessengerLoop);
		if (udp) {
			udpPollLoop();
		} else {
			pollLoop();
		}
	}

	private void startInBackground() {
		new Thread("SimpleGatewayService " + rawURL) {
			@Override
			public void run() {
				try {
					SimpleGatewayService.this.start();
				} catch (Exception x) {
					System.out.println("[SimpleGatewayService] Unable to start for " + rawURL + " (" + x + ")");
				}
			}
		}.start();
	}

	private static synchronized void startMachineWide() throws Exception {
		if (machineWideStarted) {
			return;
		}
		machineWideStarted = true;
		listenForShutdown();
		SimpleDesktopServer.callback_only = true;
		SimpleDesktopServer.callback_via_proxy_server = true;
		SecureMessengerDB.setDatabaseFolder(new File(JWSystem.getAllAppVersionsSharedFolder(), "secmsg"), null, 1000);
	}

	// ---- local shutdown port ----

	private static void listenForShutdown() throws Exception {
		final ServerSocket ssock = new ServerSocket(0, 0, InetAddress.getByName("localhost"));
		File portFile = SGPortUtil.getSGPortFile(true);
		try (FileOutputStream fout = new FileOutputStream(portFile)) {
			fout.write(Integer.toString(ssock.getLocalPort()).getBytes(StandardCharsets.ISO_8859_1));
		}
		Thread t = new Thread("SGShutdownListener") {
			@Override
			public void run() {
				while (true) {
					try (Socket sock = ssock.accept()) {
						String s = StreamUtils.readNStringISO88591(sock.getInputStream(), 10000);
						if (s.equalsIgnoreCase("SimpleGatewayService:Shutdown")) {
							OutputStream out = sock.getOutputStream();
							StreamUtils.writeStringISO88591(out, "SimpleGatewayService:OK");
							out.flush();
							shutdown();
						}
					} catch (Exception x) {
						x.printStackTrace();
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private static void shutdown() {
		System.out.println("[SimpleGatewayService] Shutting down");
		for (SimpleGatewayService service : SERVICES) {
			service.goOffline();
		}
		monitoringClient.terminateMonitoringConnection();
		SGPortUtil.getSGPortFile(true).delete();
		SimpleGatewayThreadPool.INSTANCE.runAfterSecondsDelay(() -> System.exit(0), 2);
	}

	/** Tells this server the machine is going offline; no poll follows to bring it back online */
	private void goOffline() {
		stopped = true;
		SecureMessenger sm = secmsg;
		if (sm != null) {
			sm.secureSendNoBlock(testing_createMessage(1589727251, sgid));
		}
	}

	// ---- polling ----

	/** The poll message; the server reads its fields by position. */
	private Message getPingMessage() {
		Message m = new Message(55430000);
		m.append(sgid.getID());
		m.append(sessionsRunning > 0 ? "2" : "1");
		m.append(Version.get());
		m.append(false); // no logs attached
		m.append(System.currentTimeMillis());
		m.append(Version.getSsuiteFullBuildVersion());
		m.append("");
		m.append((byte) 0);
		return m;
	}

	private void pollLoop() {
		while (!stopped) {
			try {
				String hex = HexData.byteArrayToHexString(MessageUtils.messageToBytes(getPingMessage()));
				HttpURLConnection con = (HttpURLConnection) new URL(serverURL + "machine-" + System.currentTimeMillis() + "?ping=" + hex).openConnection();
				con.setConnectTimeout(30000);
				con.setReadTimeout(120000);
				byte[] reply;
				try (InputStream in = con.getInputStream()) {
					reply = StreamUtils.readAll(in);
				}
				if (reply.length > 0) {
					handlePollReply(reply);
				}
				long delay = pollDelayMS;
				pollDelayMS = 0;
				if (delay > 0) {
					Thread.sleep(Math.min(delay, 60000));
				}
			} catch (Exception x) {
				System.out.println("[SimpleGatewayService] Unable to poll " + serverURL + " (" + x + "), retrying in 10s");
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Polls a udp:// server with the same poll message, as a datagram; the server answers each poll
	 * (55430008) and sends what it has for the machine to the address the polls come from.
	 */
	private void udpPollLoop() {
		while (!stopped) {
			try {
				udpClient.send(MessageUtils.messageToBytes(getPingMessage()));
			} catch (Exception x) {
				System.out.println("[SimpleGatewayService] Unable to poll " + rawURL + " (" + x + ")");
			}
			try {
				synchronized (pollWake) {
					pollWake.wait(UDP_POLL_MS);
				}
			} catch (InterruptedException e) {
			}
		}
		udpClient.die();
	}

	private void handlePollReply(byte[] data) {
		Message m = MessageUtils.bytesToMessage(data);
		if (m == null) {
			return;
		}
		if (m.getType() == 3002000) {
			lossyClient.lossyMessageReceived(lossyTransport, (Message) m.pop(), null);
			return;
		}
		// Reliable messages for this machine may be carried at the end of the reply.
		while (m.length() > 0 && m.peek() instanceof Message) {
			Message carried = (Message) m.pop();
			if (carried.getType() == 3005000) {
				for (int i = 0; i < carried.length(); i++) {
					lossyClient.lossyMessageReceived(lossyTransport, (Message) carried.get(i), null);
				}
			}
		}
		long timestamp = m.getAsLong(0);
		Long latest = timestamps.get(m.getType());
		if (latest != null && timestamp <= latest) {
			return;
		}
		timestamps.put(m.getType(), timestamp);

		switch (m.getType()) {
			case 55430001:
				connectionRequested(m.getAsString(1));
				break;
			case 55430006:
				pollDelayMS = m.getAsLong(2);
				break;
			case 55430009:
				pollDelayMS = 0;
				break;
			case 55430002:
				// a udp:// server checks the machine is there: poll at once
				synchronized (pollWake) {
					pollWake.notifyAll();
				}
				break;
			case 55430008:
				// a udp:// server's answer to a poll
				break;
			default:
				System.out.println("[SimpleGatewayService] Ignoring poll reply " + m.getType());
		}
	}

	// ---- sessions ----

	/**
	 * The server wants this machine: a connection ID (optionally ":::" and the windows session)
	 * asks for a remote desktop session, ACTIVITY_SERVICE_SESSION... for a service session, and
	 * the other activities ask the service to stop.
	 */
	private void connectionRequested(String id) {
		System.out.println("[SimpleGatewayService] Server requested " + id);
		if (id.startsWith("ACTIVITY_SERVICE_SESSION")) {
			SimpleGatewayThreadPool.INSTANCE.runImmediately(() -> {
				try {
					new MiniController().backwardsConnection(id, settingsFor(new Customer(Customer.TYPE_SG, id)), null, false);
				} catch (Exception x) {
					x.printStackTrace();
				}
			});
		} else if (id.startsWith("ACTIVITY_STOP")) {
			shutdown();
		} else if (id.startsWith("ACTIVITY_")) {
			System.out.println("[SimpleGatewayService] Activity " + id + " is not carried out by this service");
		} else {
			final String connectionID = id.contains(":::") ? id.substring(0, id.indexOf(":::")) : id;
			SimpleGatewayThreadPool.INSTANCE.runImmediately(() -> runSession(connectionID));
		}
	}

	private ConnectionSettings settingsFor(Customer customer) {
		ConnectionSettings settings = new ConnectionSettings(customer);
		settings.host = host;
		settings.port = port;
		settings.url = serverURL + "technician";
		settings.remoteAccessMustRequestConnection = config.getRequireSessionConfirmation();
		settings.remoteAccessMustRequestConnectionTimeout = config.getRequirePermissionTimeoutMS();
		return settings;
	}

	/** Calls the server back as the machine it asked for, under the connection ID it gave. */
	private void runSession(String connectionID) {
		synchronized (this) {
			sessionsRunning++;
		}
		try {
			Customer customer = new Customer(Customer.TYPE_SG, connectionID);
			SDesktopServerController con = new SDesktopServerController();
			if (!ServerNoGUI.requestCallbackConnection(con, null, false, settingsFor(customer), null)) {
				System.out.println("[SimpleGatewayService] Session " + connectionID + " was refused");
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			synchronized (this) {
				sessionsRunning--;
			}
		}
	}

	// ---- secure messaging ----

	/**
	 * A message from this machine over the secure messenger: the type, then the machine's ID and
	 * its two authentication values, as the server reads them. Uses no service state, so it serves
	 * without a running service too (AccessLoad's simulated machines).
	 */
	public static Message testing_createMessage(int type, SimpleGatewayID id) {
		Message m = new Message(type);
		m.append(id.id);
		m.append(id.auth1);
		m.append(id.auth2);
		return m;
	}

	private void secureMessengerLoop() {
		while (!stopped) {
			try {
				if (secmsg == null) {
					BCUtil bcu = new BCUtil();
					bcu.setValidHashRequired(false);
					secmsg = SecureMessenger.createSecureMessengerAsClient(bcu, lossyClient, lossyTransport, messengerID, this, sgid.getID());
				}
				claimID();
				Thread.sleep(60000);
			} catch (Exception x) {
				System.out.println("[SimpleGatewayService] Secure messaging with the server failed (" + x + "), retrying in 10s");
				secmsg = null;
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Claims (or re-verifies) this machine's ID with the server. The answer may carry the server's
	 * central time and this machine's recovery key for the server (with the server's public key hash).
	 */
	private void claimID() throws Exception {
		Message claim = testing_createMessage(1589706771, sgid);
		claim.append(transientId);
		claim.append(monitoringSettings().toMessage());
		Message reply = secmsg.transactSecure(claim);
		if (reply != null && reply.getType() == 1589706754) {
			// the server knows this ID as another machine's
			reRegister(sgid.getID());
			return;
		} else if (reply != null && reply.getType() != 1589706755) {
			System.out.println("[SimpleGatewayService] ID claim answered with " + reply.getType());
		} else if (reply != null) {
			registered();
		}
		while (reply != null && reply.getType() == 1589706755 && reply.hasNext()) {
			Message sub = reply.getNextMessage();
			if (sub.getType() == 1589706782) {
				OneClock.print(sub.getNextLong());
			} else if (sub.getType() == 1589706774) {
				String key = sub.getNextString();
				if (sub.hasNext()) {
					new PKHashRepository().addHash(sub.getNextString(), "recovery key of " + rawURL);
				}
				if (!key.equals(config.getUrlRecoveryKey(rawURL))) {
					config.setUrlRecoveryKey(rawURL, key);
					applyConfig(config);
				}
			}
		}
	}

	/** Sends the server this machine's name and builds */
	private void sendName(SecureMessenger sm) {
		Message m = testing_createMessage(1589706757, sgid);
		m.append(nameWithGroup(config.getName()));
		m.append(Version.getSsuiteFullBuildVersion());
		m.append(Version.getSsuiteFullBuildVersion());
		sm.secureSendNoBlock(m);
	}

	/**
	 * The machine's name with its group as configured; an empty name (saved by the configure
	 * window as AUTODETECT) is the host name.
	 */
	static String nameWithGroup(String configured) {
		MachineName name = MachineName.extractFromNameWithGroup(configured);
		if (name.getName().trim().length() == 0 || name.getName().equals("AUTODETECT")) {
			name = new MachineName(JWGenericOS.getInstance().getHostname(), name.getGroup());
		}
		return name.toString();
	}

	// ---- what technicians ask of the machine ----

	/** Sends a magic packet for each address and MAC pair */
	private static void wakeOnLan(Message request) {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setBroadcast(true);
			while (request.hasNext()) {
				WakeOnLan.doWOL(socket, request.getNextByteArray(), request.getNextByteArray());
			}
		} catch (Exception x) {
			System.out.println("[SimpleGatewayService] Unable to wake machines (" + x + ")");
		}
	}

	/**
	 * A technician's request for the configuration (1589706760), to replace it (1589706761) or for the
	 * service log (1589706772), each with the machine password: answered with whether the password
	 * is wanted (and was not given), then the configuration or log.
	 */
	private static Message configRequest(Message request) {
		Message reply = new Message(request.getType());
		String password = config.getPassword(), given = request.getNextString();
		boolean refused = password != null && password.length() > 0 && !password.equals(given);
		reply.append(refused);
		try {
			if (refused) {
				System.out.println("[SimpleGatewayService] A technician's request " + request.getType() + " did not give the machine password");
			} else if (request.getType() == 1589706760) {
				reply.append(config.save(true));
			} else if (request.getType() == 1589706761) {
				applyConfig(new SimpleGatewayConfig(request.getNextByteArray()));
			} else {
				File log = JWSystem.getMyLogFile();
				reply.append(log.exists() ? StreamUtils.readAll(new java.io.FileInputStream(log)) : new byte[0]);
			}
		} catch (Exception x) {
			System.out.println("[SimpleGatewayService] Unable to answer request " + request.getType() + " (" + x + ")");
		}
		return reply;
	}

	/** Adds the server add names (trusting the public key hash that follows it) and leaves the one remove names */
	private void migrate(Message add, Message remove) {
		String addURL = add.getNextString(), removeURL = remove.getNextString();
		List<String> urls = new ArrayList<String>(Arrays.asList(config.getRawURLs()));
		urls.removeIf(url -> url.equalsIgnoreCase(removeURL));
		if (addURL.length() > 0 && urls.stream().noneMatch(url -> url.equalsIgnoreCase(addURL))) {
			urls.add(addURL);
			if (add.hasNext()) {
				new PKHashRepository().addHash(add.getNextString(), "moved to " + addURL);
			}
		}
		System.out.println("[SimpleGatewayService] Moving from " + removeURL + " to " + addURL);
		config.setURLs(urls.toArray(new String[0]));
		applyConfig(config);
	}

	/**
	 * Saves a changed configuration and follows it: each server it no longer names is left, each new
	 * one is registered with, and the others are sent the machine's name again.
	 */
	private static synchronized void applyConfig(SimpleGatewayConfig updated) {
		try {
			if (configFile != null) {
				updated.save(configFile, true);
			}
		} catch (IOException x) {
			System.out.println("[SimpleGatewayService] Unable to save the configuration (" + x + ")");
		}
		config = updated;
		List<String> urls = Arrays.asList(updated.getRawURLs());
		SimpleGatewayID sgid = INSTANCE.sgid;
		for (SimpleGatewayService service : SERVICES) {
			if (!urls.contains(service.rawURL)) {
				System.out.println("[SimpleGatewayService] Leaving " + service.rawURL);
				service.goOffline();
				SERVICES.remove(service);
				synchronized (service.pollWake) {
					service.pollWake.notifyAll();
				}
			} else if (service.secmsg != null) {
				service.sendName(service.secmsg);
			}
		}
		for (String url : urls) {
			if (SERVICES.stream().noneMatch(service -> service.rawURL.equals(url))) {
				new SimpleGatewayService(updated, sgid, url).startInBackground();
			}
		}
		if (!SERVICES.isEmpty()) {
			INSTANCE = SERVICES.get(0);
		}
		// the alerts of a server left are evaluated no more
		INSTANCE.updateMonitoring(true);
	}

	/**
	 * Takes a new machine ID, as the server asks when the ID (refusedID) is another machine's, and
	 * registers with each server again under it.
	 */
	private static synchronized void reRegister(String refusedID) {
		SimpleGatewayID sgid = INSTANCE.sgid;
		if (!sgid.getID().equals(refusedID)) {
			return;
		}
		try {
			sgid.resetToNewID();
		} catch (IOException x) {
			System.out.println("[SimpleGatewayService] Unable to take a new ID (" + x + ")");
			return;
		}
		for (SimpleGatewayService service : SERVICES) {
			service.stopped = true;
			SERVICES.remove(service);
			synchronized (service.pollWake) {
				service.pollWake.notifyAll();
			}
		}
		INSTANCE = null;
		for (String url : config.getRawURLs()) {
			new SimpleGatewayService(config, sgid, url).startInBackground();
		}
	}

	// ---- machine streams: a technician's file browser reaching this machine's files over a link of its own ----

	/** For each patch ID: this end has reached the reconnect point, the technician's end has */
	private static final HashMap<Integer, CountDownLatch[]> patchSyncs = new HashMap<Integer, CountDownLatch[]>();

	private static CountDownLatch[] patchSync(int patchID) {
		synchronized (patchSyncs) {
			return patchSyncs.computeIfAbsent(patchID, id -> new CountDownLatch[] { new CountDownLatch(1), new CountDownLatch(1) });
		}
	}

	/** Joins the technician's patch through the server (TechClient.getRAClient) and serves the stream it gives */
	private void patchMachineStream(int patchID, String salt, String secret) {
		CountDownLatch[] sync = patchSync(patchID);
		try {
			SHelpNodelinkPatcher patcher = SHelpNodelinkPatcher.establishConnection(host, port);
			NodeLink link = patcher.finishPatch(false, patchID, null, () -> {
				sync[0].countDown();
				try {
					sync[1].await(40, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}, new Node(), true);
			serveMachineStream(link, salt, secret);
		} catch (Exception x) {
			System.out.println("[SimpleGatewayService] Unable to patch machine stream " + patchID + " (" + x + ")");
		} finally {
			synchronized (patchSyncs) {
				patchSyncs.remove(patchID);
			}
		}
	}

	/** Answers with this machine's addresses and the port it listens on, then joins the technician (TechClient.getDirectRAClient) */
	private static void directMachineStream(SecureMessenger sm, Long conversationID, Message techHosts, int techPort, String salt, String secret) {
		try {
			P2PSock p2p = new P2PSock();
			int port;
			try (ServerSocket free = new ServerSocket(0)) {
				port = free.getLocalPort();
			}
			Message reply = new Message(1589727271);
			reply.append(P2PSock.getMyHostsList());
			reply.append(p2p.listenOn(port, port));
			sm.secureSendNoBlock(reply, conversationID);
			p2p.connect(techHosts, techPort, 30000);
			BCUtil bcu = new BCUtil();
			bcu.initFromSecret(salt, secret, 1);
			p2p.switchToSecureNL(bcu);
			serveMachineStream(new MachineStream(p2p.getRawNL(), p2p.getSecureXin(), p2p.getSecureXout()));
		} catch (Exception x) {
			System.out.println("[SimpleGatewayService] Unable to open a direct machine stream (" + x + ")");
		}
	}

	private static void serveMachineStream(NodeLink link, String salt, String secret) throws Exception {
		BCUtil bcu = new BCUtil();
		bcu.initFromSecret(salt, secret, 1);
		FastMxInputStream xin = new FastMxInputStream(new BCUtilInputStream(link.getInputStream(), bcu), "SGMachineStream");
		FastMxOutputStream xout = new FastMxOutputStream(new BCUtilOutputStream(link.getOutputStream(), bcu));
		serveMachineStream(new MachineStream(link, xin, xout));
	}

	/**
	 * Answers the technician's file requests on channel 7770 of the stream (RAClient); file copies run
	 * over channels of their own, so they are answered apart from the rest.
	 */
	private static void serveMachineStream(MachineStream ms) {
		System.out.println("[SimpleGatewayService] Serving machine stream " + ms);
		BasicMTTransactionServer server = new BasicMTTransactionServer("SGMachineStream", ms.getIn((short) 7770), ms.getOut((short) 7770),
				request -> fsHandler.handle(request, ms), 10, 100, false);
		server.setSingleMessageListener(request -> {
			if (request.getType() == 1589723191 || request.getType() == 1589723192) {
				SimpleGatewayThreadPool.INSTANCE.runImmediately(() -> fsHandler.handle(request, ms));
			} else {
				fsHandler.handle(request, ms);
			}
		});
	}

	@Override
	public void incomingSecureMessage(SecureMessenger sm, String clientID, Message message, Long conversationID, Object source) {
		if (message.getType() == 1589706756) {
			// the server asks for this machine's name and builds
			sendName(sm);
		} else if (message.getType() == 1589706777) {
			alertsReceived(sm, message, conversationID);
		} else if (message.getType() == 1589706786) {
			alertStructureReceived(message);
		} else if (message.getType() == 1589706758) {
			// a technician switches this machine's monitoring on or off
			monitoringRequested = message.getNextBoolean() && config.getAllowMonitoring();
			updateMonitoring(false);
		} else if (message.getType() == 1589727237) {
			// a technician asks for this machine's details
			toServer(SimpleGatewayMonitoring.details());
		} else if (message.getType() == 1589706780) {
			// a technician's run of a toolbox item (1589727253), answered with its result, the response ID and the technician;
			// or a technician's cancelling of a run (1589727273, the run's response ID), whose result is then not sent
			Message proxied = message.getNextMessage();
			final long responseID = message.getNextLong(), techID = message.getNextLong();
			if (proxied.getType() == 1589727273) {
				cancelledRuns.add(proxied.getNextLong());
				return;
			}
			ToolBoxItem item = new ToolBoxItem();
			item.fromMessage(proxied.getNextMessage());
			SimpleGatewayThreadPool.INSTANCE.runImmediately(() -> {
				ToolBoxResult result = runTool(item);
				if (cancelledRuns.remove(responseID)) {
					return;
				}
				Message answer = new Message(1589706781);
				answer.append(result.toMessage());
				answer.append(responseID);
				answer.append(techID);
				Message m = testing_createMessage(1589706781, sgid);
				m.append(answer);
				sm.secureSendNoBlock(m);
			});
		} else if (message.getType() == 1589706773) {
			// the server sees this ID used by two services at once (a copied machine) and asks this one to split off
			System.out.println("[SimpleGatewayService] The server reports this ID in use twice");
			SimpleGatewayThreadPool.INSTANCE.runImmediately(() -> reRegister(sgid.getID()));
		} else if (message.getType() > 1589723136 && message.getType() < 1589727231) {
			// a technician's file request (TechClientFS through the server), answered from this machine's files
			SimpleGatewayThreadPool.INSTANCE.runImmediately(() -> sm.secureSendNoBlock(fsHandler.handle(message, null), conversationID));
		} else if (message.getType() == 1589706769) {
			// a technician's wake-on-LAN request for machines on this machine's network: address and MAC pairs
			SimpleGatewayThreadPool.INSTANCE.runImmediately(() -> wakeOnLan(message));
		} else if (message.getType() == 1589706760 || message.getType() == 1589706761 || message.getType() == 1589706772) {
			// a technician reads or replaces the service configuration, or reads the service log
			SimpleGatewayThreadPool.INSTANCE.runImmediately(() -> sm.secureSendNoBlock(configRequest(message), conversationID));
		} else if (message.getType() == 1589706776) {
			// a technician moves the machine to another server: the server to add, then the one to leave
			SimpleGatewayThreadPool.INSTANCE.runImmediately(() -> {
				migrate(message.getNextMessage(), message.getNextMessage());
				sm.secureSendNoBlock(new Message(1589706776), conversationID);
			});
		} else if (message.getType() == 1589706770) {
			// a technician renamed the machine or moved it to another group
			config.setName(MachineName.fromMessage(message).toString());
			SimpleGatewayThreadPool.INSTANCE.runImmediately(() -> applyConfig(config));
		} else if (message.getType() == 1589727253) {
			// a toolbox item to run (an event's action, or a run queued until the machine was online)
			ToolBoxItem item = new ToolBoxItem();
			item.fromMessage(message.getNextMessage());
			SimpleGatewayThreadPool.INSTANCE.runImmediately(() -> {
				Message m = testing_createMessage(1589727253, sgid);
				m.append(runTool(item).toMessage());
				sm.secureSendNoBlock(m, conversationID);
			});
		} else if (message.getType() == 1589727270) {
			// a technician's file browser asks for a machine stream patched through the server: patch ID, salt, secret
			final int patchID = message.getNextInt();
			final String salt = message.getNextString(), secret = message.getNextString();
			SimpleGatewayThreadPool.INSTANCE.runImmediately(() -> patchMachineStream(patchID, salt, secret));
		} else if (message.getType() == 1589727272) {
			// the technician's end of a patched machine stream has reached the point where both ends reconnect
			final int patchID = message.getNextInt();
			SimpleGatewayThreadPool.INSTANCE.runImmediately(() -> {
				CountDownLatch[] sync = patchSync(patchID);
				sync[1].countDown();
				try {
					sync[0].await(40, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				sm.secureSendNoBlock(new Message(1589727272), conversationID);
			});
		} else if (message.getType() == 1589727271) {
			// a machine stream straight to the technician: its addresses and port, salt, secret; answered with ours
			final Message hosts = message.getNextMessage();
			final int techPort = message.getNextInt();
			final String salt = message.getNextString(), secret = message.getNextString();
			SimpleGatewayThreadPool.INSTANCE.runImmediately(() -> directMachineStream(sm, conversationID, hosts, techPort, salt, secret));
		} else if (message.getType() == 1589706784) {
			// has the Windows console session a technician's session showed changed? Only Windows switches console sessions
			Message m = new Message(1589706784);
			m.append(false);
			sm.secureSendNoBlock(m, conversationID);
		} else {
			System.out.println("[SimpleGatewayService] Ignoring secure message " + message.getType());
		}
	}

	/** A toolbox item run, or the error that it was not, where this machine's configuration disallows commands */
	private ToolBoxResult runTool(ToolBoxItem item) {
		if (!config.getAllowScripting()) {
			return ToolBoxResult.createErrorResult(new IllegalStateException("Running commands is not allowed on this machine"));
		}
		return ToolBoxRunner.runToolBoxItem(item, host, port, null);
	}

	// ---- monitoring and alerts ----

	/** The machine's one monitoring process, for the alerts and technicians of all its servers */
	private static final SimpleGatewayMonitoringClient monitoringClient = new SimpleGatewayMonitoringClient(false);
	/** The alerts this server set on this machine, by ID */
	private final LinkedHashMap<String, Alert> alerts = new LinkedHashMap<String, Alert>();
	/** A technician of this server switched this machine's monitoring on */
	private volatile boolean monitoringRequested = false;
	private boolean registeredThisRun = false;

	/** What the ID claim tells the server of this machine's monitoring */
	private MonitoringSettings monitoringSettings() {
		MonitoringSettings settings = new MonitoringSettings();
		settings.state = monitoringRequested ? MonitoringState.ON_FULL : MonitoringState.OFF;
		settings.allowMonitoring = config.getAllowMonitoring();
		settings.allowScripting = config.getAllowScripting();
		return settings;
	}

	/**
	 * After each verified claim. The first of a run sends the server this machine's details, and its alert clock 0:
	 * a service starts with no alerts, so the server sends it the full set.
	 */
	private void registered() {
		if (!registeredThisRun) {
			registeredThisRun = true;
			toServer(SimpleGatewayMonitoring.details());
			Message clock = testing_createMessage(1589706778, sgid);
			clock.append(0L);
			clock.append(0L);
			secmsg.secureSendNoBlock(clock);
		}
		updateMonitoring(false);
	}

	/** A message for the server (from the monitoring process, or this machine's details), sent as this machine's */
	private void toServer(Message m) {
		SecureMessenger sm = secmsg;
		if (sm != null) {
			Message out = testing_createMessage(m.getType(), sgid);
			out.appendAll(m);
			sm.secureSendNoBlock(out);
		}
	}

	/**
	 * What the monitoring process broadcasts: an alert's trigger or reset (its ID first) goes to the server that set
	 * the alert, the machine's stats to each server whose technician has its monitoring on or that set alerts on it.
	 */
	private static void fromMonitoring(Message m) {
		boolean alertEvent = m.getType() == 1589731350 || m.getType() == 1589731351;
		for (SimpleGatewayService service : SERVICES) {
			boolean to;
			synchronized (service.alerts) {
				to = alertEvent ? service.alerts.containsKey(m.getAsString(0)) : service.monitoringRequested || !service.alerts.isEmpty();
			}
			if (to) {
				service.toServer(m);
			}
		}
	}

	/**
	 * The server's alert set for this machine (1589706777: whether it is the full list, the set's clock and hash, then
	 * the alerts that changed): kept and handed to the monitoring, and its clock and hash echoed back, else the server
	 * sends it again.
	 */
	private void alertsReceived(SecureMessenger sm, Message message, Long conversationID) {
		boolean fullList = message.getNextBoolean();
		long clock = message.getNextLong(), hash = message.getNextLong();
		message.getNextMessage();
		synchronized (alerts) {
			if (fullList) {
				alerts.clear();
			}
			while (message.hasNext()) {
				Alert alert = ResourceSerialiser.alertFromMessage(message.getNextMessage());
				alerts.put(alert.getID(), alert);
			}
		}
		Message echo = testing_createMessage(1589706778, sgid);
		echo.append(clock);
		echo.append(hash);
		sm.secureSendNoBlock(echo, conversationID);
		updateMonitoring(true);
	}

	/** The IDs of all the alerts the server has for this machine (1589706786); any other was taken off it. */
	private void alertStructureReceived(Message message) {
		ArrayList<Long> ids = new ArrayList<Long>();
		while (message.hasNext()) {
			ids.add(message.getNextLong());
		}
		synchronized (alerts) {
			alerts.keySet().removeIf(id -> !ids.contains(Alert.alertIDtoLong(id)));
		}
		updateMonitoring(true);
	}

	/**
	 * Monitoring runs while a technician of any server wants it or the machine has alerts to evaluate. The machine's
	 * monitoring process is started or ended to match, and told the alerts of all the servers (each mapped to its
	 * server) when they changed or it started.
	 */
	private void updateMonitoring(final boolean alertsChanged) {
		SimpleGatewayThreadPool.INSTANCE.runImmediately(() -> {
			synchronized (monitoringClient) {
				ArrayList<Alert> set = new ArrayList<Alert>();
				ToolResourceLocator locator = new ToolResourceLocator();
				boolean requested = false;
				for (SimpleGatewayService service : SERVICES) {
					synchronized (service.alerts) {
						for (Alert alert : service.alerts.values()) {
							set.add(alert);
							locator.addMapping(alert, service.serverURL);
						}
					}
					requested |= service.monitoringRequested;
				}
				MonitoringState required = requested || !set.isEmpty() ? MonitoringState.ON_FULL : MonitoringState.OFF;
				try {
					boolean start = required.isOn() && !monitoringClient.isOnAndConnected();
					if (start || required != monitoringClient.getRequestedMonitoringState()) {
						monitoringClient.setOn(sgid.getID(), required, SimpleGatewayService::fromMonitoring, sgid, true);
					}
					if (monitoringClient.isOnAndConnected() && (start || alertsChanged)) {
						monitoringClient.sendAlerts(set, locator);
					}
				} catch (Exception x) {
					System.out.println("[SimpleGatewayService] Unable to set monitoring " + required + " (" + x + ")");
				}
			}
		});
	}

	/**
	 * Starts the monitoring app for SimpleGatewayMonitoringClient once it is handed this service. A session launcher
	 * starts it in the user's session where the service runs in a session of its own (Windows); the launcher here
	 * starts apps in the service's own session, so it is forked as the client would.
	 */
	public void launchMonitoringProcessViaSessionLauncher(boolean launchInSession, Properties lprops) throws Exception {
		SimpleGatewayMonitoringClient.forkMonitoringProcess(lprops);
	}

	@Override
	public void handleAsyncMessage(byte[] data, LossyTransport respond, Long respondConversation, Object source) {
		Message m = MessageUtils.bytesToMessage(data);
		if (m == null || !LossyUtils.isCurrentProtocol(m.getType())) {
			return;
		}
		if (m.getType() == 274596444 || m.getType() == 274596432) {
			try {
				SecureMessenger.handleIncomingSecureMessage(data, respond, respondConversation, false, source);
			} catch (Exception x) {
				System.out.println("[SimpleGatewayService] Unable to process incoming secure message (" + x + ")");
				secmsg = null;
			}
		}
	}

	@Override
	public LossyClient getLossyClient() {
		return lossyClient;
	}

	@Override
	public LossyTransport getLossyTransportFor(String clientID) {
		return lossyTransport;
	}

	@Override
	public SecureMessengerListener getListener() {
		return this;
	}

	/**
	 * The launch properties of the installed service's start launcher, or null when the service
	 * is not installed for this machine.
	 */
	public static Properties sessionGetAccessServiceLaunchPropsOrNull(boolean verbose) {
		File launcher = JWSystem.getLauncherLocationForVirtualApp(new File(JWSystem.getAllAppVersionsSharedFolder(), "SimpleGatewayService"), "SimpleGatewayService");
		if (!launcher.exists()) {
			if (verbose) {
				System.out.println("[SimpleGatewayService] No service launcher at " + launcher);
			}
			return null;
		}
		try {
			Properties props = new Properties();
			for (String part : new String(StreamUtils.readAll(new java.io.FileInputStream(launcher)), StandardCharsets.UTF_8).split("'")) {
				if (part.startsWith("-D") && part.indexOf('=') > 2) {
					props.setProperty(part.substring(2, part.indexOf('=')), part.substring(part.indexOf('=') + 1));
				}
			}
			return props;
		} catch (Exception x) {
			if (verbose) {
				x.printStackTrace();
			}
			return null;
		}
	}
}
