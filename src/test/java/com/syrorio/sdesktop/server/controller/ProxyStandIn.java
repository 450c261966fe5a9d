package com.syrorio.sdesktop.server.controller;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;

import bcutil.BCUtil;

import com.syrorio.BuildDateUtil;
import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkFactoryServer;
import com.syrorio.nodelink.tcp.TcpEndpoint;
import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.sdesktop.client.controller.Controller;
import com.syrorio.sdesktop.client.gui.GUI;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.server.SimpleDesktopServer;
import com.syrorio.sdesktop.server.gui.ServerNoGUI;
import com.syrorio.shelp.common.CommonHelpUIInterface;
import com.syrorio.shelp.common.CommonHelpUtil;
import com.syrorio.shelp.common.ConnectedTarget;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.common.ProxyConnectSettings;
import com.syrorio.shelp.customer.CustomerHelpUI;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.SupportSession;
import com.syrorio.shelp.util.BCUtilMessenger;
import com.syrorio.shelp.util.PropertiesToMessage;

import utils.message.MessageUtils;
import utils.stream.StreamUtils;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.cui.types.ResultPair;
import valriza.message.Message;

/**
 * The support server's part of a session, on 127.0.0.1: the customer app calls it back
 * (SDesktopServerController.newBackwardsConnection), it does what ProxyServer.customerConnected and
 * CustomerRegistry do with that link (build date echo, key exchange as the server, answer to the
 * connect request, live tests, centralised switches), and a technician then takes the queued
 * customer the way ProxyServer hands it over: the session's key as TechClient.connect gets it, and
 * the customer's link. The server itself (sign-in, queues, piping the link through the technician's
 * own connection) is left out.
 */
class ProxyStandIn {

	final int port;
	final AsymmetricCipherKeyPair keys = BCUtil.generateRsaKeyPair();
	/** The queue password the server asks for (null: none), as its connect request check does. */
	volatile String queuePassword;
	/** Customers that passed the connect request, waiting for a technician. */
	final LinkedBlockingQueue<Queued> queued = new LinkedBlockingQueue<Queued>();

	static class Queued {
		NodeLink link;
		BCUtil bcu;
		Customer customer;
	}

	ProxyStandIn() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Node node = new Node();
		TcpEndpoint listen = new TcpEndpoint("127.0.0.1", port);
		listen.setBindIp("127.0.0.1");
		node.acceptIncomingOn(listen);
		new NodeLinkFactoryServer(node, nl -> {
			Thread t = new Thread(() -> serve(nl), "ProxyStandIn");
			t.setDaemon(true);
			t.start();
		}, NodeLink.DEFAULT_RECONNECT_TIMEOUT);
	}

	private void serve(NodeLink nl) {
		try {
			InputStream in = nl.getInputStream();
			OutputStream out = nl.getOutputStream();
			long magic = StreamUtils.readLong(in);
			while (magic == PC.PINGTEST_CONNECTION_MAGIC_v1) {
				StreamUtils.writeLong(out, PC.PINGTEST_CONNECTION_MAGIC_v1);
				out.flush();
				magic = StreamUtils.readLong(in);
			}
			// the build date goes back; the session's patch links get no more than that
			StreamUtils.writeLong(out, magic);
			out.flush();
			if (magic != BuildDateUtil.getCustMagicBuildDate())
				return;
			BCUtil bcu = new BCUtil();
			bcu.setServerRsaKeyPair(keys, null);
			bcu.handshake(in, out, false, null);

			Message request = BCUtilMessenger.readMsg(bcu, in);
			Customer customer = new Customer(request.getNextMessage());
			if (customer.getCustomerID() == null || customer.getCustomerID().length() == 0)
				customer.setCustomerID(Long.toString(System.nanoTime())); // as CustomerRegistry.customerWaiting
			request.getNextString();
			request.getNextInt();
			request.getNextString();
			String password = request.getNextString();
			if (queuePassword != null && !queuePassword.equals(password)) {
				BCUtilMessenger.writeMsg(bcu, out, new Message(64000));
				out.flush();
				return;
			}
			Message info = new Message(request.getType());
			info.append(false); // no technician presence dialog
			info.append(false); // no failover URL
			info.append("");
			info.append("None"); // nothing to do at the end of the session
			BCUtilMessenger.writeMsg(bcu, out, info);
			out.flush();

			StreamUtils.writeLong(out, PC.LIVE_TEST);
			out.flush();
			if (StreamUtils.readLong(in) != PC.LIVE_TEST)
				throw new IllegalStateException("customer link out of sync");
			StreamUtils.writeLong(out, PC.LIVE_TESTS_DONE);
			out.flush();
			if (StreamUtils.readLong(in) != PC.LIVE_TESTS_DONE)
				throw new IllegalStateException("customer link out of sync");
			Properties switches = new Properties();
			CentralDebugging.saveCentralisedSwitchesToProperties(switches);
			MessageUtils.writeMessage(out, PropertiesToMessage.toMessage(switches));
			out.flush();

			Queued q = new Queued();
			q.link = nl;
			q.bcu = bcu;
			q.customer = customer;
			queued.offer(q);
		} catch (Exception x) {
			System.out.println("[ProxyStandIn] " + x);
		}
	}

	/**
	 * A technician takes the queued customer: the viewer side of the session on the customer's link,
	 * through the session window's controller (its GUI set).
	 */
	Controller join(Queued q, Controller viewer) throws Exception {
		ConnectedTarget.TARGET = AbstractSession.fromMessage(new SupportSession(q.customer).toMessage());
		BCUtil sessionBCU = new BCUtil();
		sessionBCU.readFromBytes(q.bcu.writeToBytes());
		ProxyConnectSettings settings = new ProxyConnectSettings();
		settings.host = "127.0.0.1";
		settings.port = port;
		settings.techname = "tech";
		viewer.connectToProxy(settings, null, null, q.link, q.link.getInputStream(), q.link.getOutputStream(), null, sessionBCU, null);
		return viewer;
	}

	/** A support session: the customer app, its place in the queue, and the technician's viewer (and window). */
	static class Session {
		CustomerApp customer;
		Queued queued;
		Controller viewer;
		GUI window;

		void end() throws Exception {
			if (viewer != null)
				viewer.terminate();
			if (customer.controller != null)
				customer.controller.stopBackwardsConnection();
			SimpleDesktopServer.callback_only = SimpleDesktopServer.callback_via_proxy_server = false;
			if (window != null)
				SwingUtilities.invokeAndWait(window.getParentFrame()::dispose);
		}
	}

	/**
	 * The technician's session window, built as TechHelpUi builds it (SimpleDesktop), takes the
	 * session as SimpleDesktop.connect does.
	 */
	Session startSessionWindow(JFrame frame) throws Exception {
		QuaneVikFrame.setLnf();
		SimpleDesktop sd = new SimpleDesktop(false, false);
		GUI gui = (GUI) field(sd, "gui");
		ProxyConnectSettings settings = new ProxyConnectSettings();
		gui.startup(settings);
		Session s = startSession(frame, (Controller) field(sd, "con"));
		s.window = gui;
		s.queued.link.addLinkStatusListener(gui.getNodeLinkStatusListener()); // as TechClient.setLinkStatusListener
		gui.setTechnicianPermissions(new TechGroupPermissions(), settings.shouldRequestControl);
		return s;
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The customer app (window: frame) calls this server back, and a technician (window: ui) takes the session. */
	Session startSession(JFrame frame, ClientUserInterface ui) throws Exception {
		Controller viewer = new Controller(false);
		viewer.setGUI(ui);
		return startSession(frame, viewer);
	}

	Session startSession(JFrame frame, Controller viewer) throws Exception {
		Session s = new Session();
		s.customer = new CustomerApp(frame, "127.0.0.1", port);
		s.customer.start();
		s.queued = queued.poll(60, TimeUnit.SECONDS);
		assertNotNull("the customer joined the server's queue", s.queued);
		s.viewer = join(s.queued, viewer);
		waitFor("the customer app shows the session", 30000, () -> s.customer.gui() != null && s.customer.gui().isConnected());
		return s;
	}

	static void waitFor(String what, long ms, BooleanSupplier done) throws InterruptedException {
		long until = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > until)
				fail("timed out waiting: " + what);
			Thread.sleep(100);
		}
	}

	/**
	 * The customer app (StandaloneCustomer's help util) pointed at this server, with the details form
	 * filled in and accepted; its window is the given frame. The session starts on its own thread.
	 */
	static class CustomerApp extends CommonHelpUtil {
		final String host;
		final int port;
		CustomerHelpUI ui;

		CustomerApp(JFrame frame, String host, int port) {
			super(frame, false, false);
			this.host = host;
			this.port = port;
		}

		protected CommonHelpUIInterface initialiseUI(JFrame mainFrame) {
			return ui = new CustomerHelpUI(mainFrame);
		}

		public String getHost() {
			return host;
		}

		public int getPort() {
			return port;
		}

		public String getConnectURL() {
			return host + ":" + port;
		}

		public String getCodeBase() {
			return "http://" + host + ":" + port + "/";
		}

		public Customer getDemoCustomerType() {
			return null;
		}

		void start() {
			processParameters();
			detailsAccepted(new ResultPair[] { new ResultPair("Name", "Test customer") }, null);
		}

		/** The customer's session window (shelp.sdesktop.server.gui.ServerGUI), once the session starts. */
		ServerNoGUI gui() {
			return (ServerNoGUI) ui.getServerUserInterface();
		}
	}
}
