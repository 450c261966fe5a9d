package com.syrorio.sdesktop.server.controller;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import bcutil.BCUtil;

import com.syrorio.sdesktop.server.SimpleDesktopServer;
import com.syrorio.sdesktop.server.gui.ConnectionSettings;
import com.syrorio.sdesktop.server.gui.ServerNoGUI;
import com.syrorio.shelp.proxy.types.Customer;

import dortanix.updater.JWLaunchProperties;

import utils.files.FileUtil;

/**
 * What a customer's call to the support server refuses or is refused, before any technician joins
 * (ServerNoGUI.requestCallbackConnection, as the customer app and the remote access service call it).
 */
public class SessionRefusalTest {

	@Rule
	public final Timeout timeout = Timeout.seconds(120);

	String oldHome;
	File home;
	ProxyStandIn server;

	@Before
	public void startServer() throws Exception {
		oldHome = System.getProperty("user.home");
		home = Files.createTempDirectory("sdesktop-home").toFile();
		System.setProperty("user.home", home.getPath());
		SimpleDesktopServer.callback_via_proxy_server = true; // as the customer app sets it
		server = new ProxyStandIn();
	}

	@After
	public void restore() {
		SimpleDesktopServer.callback_via_proxy_server = false;
		System.setProperty("user.home", oldHome);
		FileUtil.deleteDir(home);
	}

	/** Calls the server back on a thread of an app launched with the given launch properties. */
	static Thread call(ConnectionSettings settings, ServerNoGUI gui, Properties launch, AtomicBoolean result) {
		ThreadGroup app = new ThreadGroup("customer app");
		JWLaunchProperties.setPropertyMapFor(app, launch);
		Thread t = new Thread(app, () -> result.set(ServerNoGUI.requestCallbackConnection(new SDesktopServerController(), () -> gui, false,
				settings, null)), "customer");
		t.setDaemon(true);
		t.start();
		return t;
	}

	ConnectionSettings settings() {
		ConnectionSettings settings = new ConnectionSettings(new Customer(Customer.TYPE_SH));
		settings.host = "127.0.0.1";
		settings.port = server.port;
		return settings;
	}

	@Test
	public void customerTrustsOnlyTheServerKeyItWasLaunchedWith() throws Exception {
		Properties launch = new Properties();
		launch.setProperty("shpkhash", BCUtil.getHashOfRsaPublicKey(BCUtil.generateRsaKeyPair()));
		AtomicBoolean result = new AtomicBoolean(true);
		call(settings(), new ServerNoGUI(false, false), launch, result).join(30000);
		assertFalse("the call to a server with another key is given up", result.get());
		assertNull("no session was offered to technicians", server.queued.poll(1, TimeUnit.SECONDS));

		launch.setProperty("shpkhash", BCUtil.getHashOfRsaPublicKey(server.keys));
		call(settings(), new ServerNoGUI(false, false), launch, new AtomicBoolean());
		ProxyStandIn.Queued q = server.queued.poll(30, TimeUnit.SECONDS);
		assertNotNull("the server with the pinned key gets the customer", q);
		q.link.stop("test done");
	}

	@Test
	public void wrongQueuePasswordIsAskedForAgain() throws Exception {
		server.queuePassword = "secret";
		AtomicInteger asked = new AtomicInteger();
		ServerNoGUI gui = new ServerNoGUI(false, false) {
			public String getNewQueuePassword() {
				asked.incrementAndGet();
				return "secret"; // what the customer types in
			}
		};
		ConnectionSettings settings = settings();
		settings.queuePassword = "wrong";
		call(settings, gui, new Properties(), new AtomicBoolean());
		ProxyStandIn.Queued q = server.queued.poll(30, TimeUnit.SECONDS);
		assertNotNull("the customer gets in with the password given when asked", q);
		assertEquals(1, asked.get());
		q.link.stop("test done");
	}
}
