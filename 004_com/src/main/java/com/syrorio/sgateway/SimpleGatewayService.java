package com.syrorio.sgateway;

import bcutil.BCUtil;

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
import com.syrorio.shelp.common.toolbox.server.ToolBoxRunner;
import com.syrorio.shelp.mdupload.LossyClient;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.LossyTransport;
import com.syrorio.shelp.mdupload.LossyUtils;
import com.syrorio.shelp.mdupload.SecureMessenger;
import com.syrorio.shelp.mdupload.SecureMessengerDB;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.SecureMessengerTransportProvider;
import com.syrorio.shelp.mdupload.transports.HttpClientLossyTransport;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;

import dortanix.jwutils.JWSystem;
import utils.message.MessageUtils;
import utils.progtools.net.URLParser;
import utils.stream.StreamUtils;
import utils.string.HexData;
import valriza.message.Message;

/**
 * The remote access service. It registers this machine with its server by polling it over HTTP
 * (GET /machine-...?ping=...), keeps a secure messenger to the server for the machine's identity
 * claim and name, and answers the server's connection requests by calling the server back with a
 * remote desktop session (or a service session for technician maintenance). It sends the server the machine's
 * details, and runs the machine's monitoring (SimpleGatewayMonitoringClient) for its alerts and for technicians.
 *
 * Started as the "Remote Access Service" app; the configuration is serviceconfig.xml in the shared
 * folder, or the file given as the first argument. A local socket, whose port is kept in the
 * SGPort file, answers "SimpleGatewayService:Shutdown" as SimpleGatewayServiceStop sends it.
 */
public class SimpleGatewayService implements LossyMessageHandler, SecureMessengerListener, SecureMessengerTransportProvider {

	public static SimpleGatewayService INSTANCE;

	private final SimpleGatewayConfig config;
	private final SimpleGatewayID sgid;
	private final long transientId = Math.abs(BCUtil.getSecureRandom().nextLong());
	private final String serverURL;
	private final String host;
	private final int port;

	private final LossyClient lossyClient = new LossyClient();
	private final LossyTransport lossyTransport;
	private volatile SecureMessenger secmsg;

	// highest timestamp seen per poll reply type; older or repeated replies are dropped
	private final HashMap<Integer, Long> timestamps = new HashMap<Integer, Long>();
	private volatile long pollDelayMS = 0;
	private volatile int sessionsRunning = 0;

	public SimpleGatewayService(SimpleGatewayConfig config, SimpleGatewayID sgid) {
		this.config = config;
		this.sgid = sgid;
		String url = config.getRawURLs()[0];
		if (!url.endsWith("/")) {
			url = url + "/";
		}
		serverURL = url;
		URLParser parser = new URLParser(url);
		host = parser.getHostname();
		port = parser.getPort(true);
		lossyTransport = new HttpClientLossyTransport(serverURL, sgid.getID());
		INSTANCE = this;
	}

	public static void main(String[] args) throws Exception {
		File configFile = args.length > 0 ? new File(args[0]) : SimpleGatewayConfig.getConfigLocation();
		if (!configFile.exists()) {
			System.out.println("[SimpleGatewayService] No service configuration at " + configFile.getAbsolutePath());
			System.exit(1);
		}
		SimpleGatewayConfig config = new SimpleGatewayConfig(configFile);
		if (config.getRawURLs().length == 0) {
			System.out.println("[SimpleGatewayService] The service configuration names no server");
			System.exit(1);
		}
		SimpleGatewayConfig.setJavaUrlProxyFromConfig(config);
		new SimpleGatewayService(config, SimpleGatewayID.loadOrCreate(false)).start();
	}

	/**
	 * Starts the shutdown listener, the secure messenger and the poll loop; the poll loop runs on
	 * the calling thread.
	 */
	public void start() throws Exception {
		listenForShutdown();
		SimpleDesktopServer.callback_only = true;
		SimpleDesktopServer.callback_via_proxy_server = true;
		SecureMessengerDB.setDatabaseFolder(new File(JWSystem.getAllAppVersionsSharedFolder(), "secmsg"), null, 1000);
		lossyClient.init(this, BCUtil.getSecureRandom());
		System.out.println("[SimpleGatewayService] " + config.getName() + " (" + sgid.getID() + ") registering with " + serverURL);
		SimpleGatewayThreadPool.INSTANCE.runImmediately(this::secureMessengerLoop);
		pollLoop();
	}

	// ---- local shutdown port ----

	private void listenForShutdown() throws Exception {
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

	private void shutdown() {
		System.out.println("[SimpleGatewayService] Shutting down");
		SecureMessenger sm = secmsg;
		if (sm != null) {
			// tells the server this machine is going offline
			sm.secureSendNoBlock(testing_createMessage(1589727251, sgid));
		}
		monitoringClient.terminateMonitoringConnection();
		SGPortUtil.getSGPortFile(true).delete();
		SimpleGatewayThreadPool.INSTANCE.runAfterSecondsDelay(() -> System.exit(0), 2);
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
		while (true) {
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
	 * its two authentication values, as the server reads them.
	 */
	public Message testing_createMessage(int type, SimpleGatewayID id) {
		Message m = new Message(type);
		m.append(id.id);
		m.append(id.auth1);
		m.append(id.auth2);
		return m;
	}

	private void secureMessengerLoop() {
		while (true) {
			try {
				if (secmsg == null) {
					BCUtil bcu = new BCUtil();
					bcu.setValidHashRequired(false);
					secmsg = SecureMessenger.createSecureMessengerAsClient(bcu, lossyClient, lossyTransport, "sgservice-" + sgid.getID(), this, sgid.getID());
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

	/** Claims (or re-verifies) this machine's ID with the server. */
	private void claimID() throws Exception {
		Message claim = testing_createMessage(1589706771, sgid);
		claim.append(transientId);
		claim.append(monitoringSettings().toMessage());
		Message reply = secmsg.transactSecure(claim);
		if (reply != null && reply.getType() != 1589706755) {
			System.out.println("[SimpleGatewayService] ID claim answered with " + reply.getType());
		} else if (reply != null) {
			registered();
		}
	}

	@Override
	public void incomingSecureMessage(SecureMessenger sm, String clientID, Message message, Long conversationID, Object source) {
		if (message.getType() == 1589706756) {
			// the server asks for this machine's name and builds
			Message m = testing_createMessage(1589706757, sgid);
			m.append(config.getName());
			m.append(Version.getSsuiteFullBuildVersion());
			m.append(Version.getSsuiteFullBuildVersion());
			sm.secureSendNoBlock(m);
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
			// a technician's run of a toolbox item (1589727253), answered with its result, the response ID and the technician
			ToolBoxItem item = new ToolBoxItem();
			item.fromMessage(message.getNextMessage().getNextMessage());
			final long responseID = message.getNextLong(), techID = message.getNextLong();
			SimpleGatewayThreadPool.INSTANCE.runImmediately(() -> {
				Message answer = new Message(1589706781);
				answer.append(ToolBoxRunner.runToolBoxItem(item, host, port, null).toMessage());
				answer.append(responseID);
				answer.append(techID);
				Message m = testing_createMessage(1589706781, sgid);
				m.append(answer);
				sm.secureSendNoBlock(m);
			});
		} else if (message.getType() == 1589706773) {
			System.out.println("[SimpleGatewayService] The server reports this ID in use twice; run one service per ID");
		} else {
			System.out.println("[SimpleGatewayService] Ignoring secure message " + message.getType());
		}
	}

	// ---- monitoring and alerts ----

	private final SimpleGatewayMonitoringClient monitoringClient = new SimpleGatewayMonitoringClient(false);
	/** The alerts the server set on this machine, by ID */
	private final LinkedHashMap<String, Alert> alerts = new LinkedHashMap<String, Alert>();
	/** A technician switched this machine's monitoring on */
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
	 * Monitoring runs while a technician wants it or the machine has alerts to evaluate. The monitoring process is
	 * started or ended to match, and told the alerts (each for this server) when they changed or it started.
	 */
	private void updateMonitoring(final boolean alertsChanged) {
		SimpleGatewayThreadPool.INSTANCE.runImmediately(() -> {
			synchronized (monitoringClient) {
				ArrayList<Alert> set;
				synchronized (alerts) {
					set = new ArrayList<Alert>(alerts.values());
				}
				MonitoringState required = monitoringRequested || !set.isEmpty() ? MonitoringState.ON_FULL : MonitoringState.OFF;
				try {
					boolean start = required.isOn() && !monitoringClient.isOnAndConnected();
					if (start || required != monitoringClient.getRequestedMonitoringState()) {
						monitoringClient.setOn(sgid.getID(), required, this::toServer, sgid, true);
					}
					if (monitoringClient.isOnAndConnected() && (start || alertsChanged)) {
						ToolResourceLocator locator = new ToolResourceLocator();
						for (Alert alert : set) {
							locator.addMapping(alert, serverURL);
						}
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
