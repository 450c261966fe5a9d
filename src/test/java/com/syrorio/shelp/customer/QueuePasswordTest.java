package com.syrorio.shelp.customer;

import static org.junit.Assert.*;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syrorio.sdesktop.server.SimpleDesktopServer;
import com.syrorio.sdesktop.server.controller.SDesktopServerController;
import com.syrorio.sdesktop.server.gui.ConnectionSettings;
import com.syrorio.sdesktop.server.gui.ServerNoGUI;
import com.syrorio.shelp.proxy.ServerInstall;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.util.BasicInfoCache;

/**
 * With the queue password on, the server turns away a customer who gives none or a wrong one, and queues the one who
 * gives it; the customer side is the call the customer app's connector makes, with its connectnow details.
 */
public class QueuePasswordTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ServerInstall install;
	TechClient tech;
	SDesktopServerController queued;
	/** The launcher folders of what runs in this JVM (technician client, customer side) are a temp folder */
	final String jwHome = System.getProperty("jw_home");
	final boolean callbackOnly = SimpleDesktopServer.callback_only, viaServer = SimpleDesktopServer.callback_via_proxy_server;

	@Before
	public void tempLauncherFolders() throws Exception {
		System.setProperty("jw_home", tmp.newFolder().getPath());
	}

	@After
	public void stopAll() throws Exception {
		if (queued != null) {
			queued.disconnect(false);
		}
		if (tech != null) {
			tech.disconnect("test done");
		}
		if (install != null) {
			install.kill();
		}
		SimpleDesktopServer.callback_only = callbackOnly;
		SimpleDesktopServer.callback_via_proxy_server = viaServer;
		if (jwHome == null) {
			System.clearProperty("jw_home");
		} else {
			System.setProperty("jw_home", jwHome);
		}
	}

	/** The customer side without a window; the server's "wrong queue password" makes it ask for another */
	static class Asked extends ServerNoGUI {
		int times;

		Asked() {
			super(false, false);
		}

		@Override
		public String getNewQueuePassword() {
			times++;
			return null; // the customer gives up
		}
	}

	/** Connects as the customer app's connector does with connectnow details; true when the session was set up */
	boolean connect(SDesktopServerController con, Asked ui, String name, String password) {
		HashMap<String, String> connectnow = new HashMap<String, String>();
		connectnow.put("name", name);
		if (password != null) {
			connectnow.put("password", password);
		}
		ConnectionSettings settings = new ConnectionSettings(new Customer((byte) 0, BasicInfoCache.getBasicInfo()));
		settings.parseAutoConnectInformation(connectnow);
		settings.host = "127.0.0.1";
		settings.port = install.port;
		settings.url = "http://127.0.0.1:" + install.port + "/technician";
		return ServerNoGUI.requestCallbackConnection(con, () -> ui, false, settings, null);
	}

	@Test(timeout = 120000)
	public void onlyTheCustomerWithTheQueuePasswordIsQueued() throws Exception {
		install = new ServerInstall(tmp.newFolder(), "<EnabledQueuePassword>true</EnabledQueuePassword><QueuePassword>letmein</QueuePassword>");
		install.start();
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());
		tech = install.technician();
		// as the customer app's connector sets them: the customer calls the server, which passes the session on
		SimpleDesktopServer.callback_only = true;
		SimpleDesktopServer.callback_via_proxy_server = true;

		Asked none = new Asked();
		assertFalse(connect(new SDesktopServerController(), none, "Nobody", null));
		assertEquals("no password: asked for it", 1, none.times);
		Asked wrong = new Asked();
		assertFalse(connect(new SDesktopServerController(), wrong, "Guesser", "guess"));
		assertEquals("wrong password: asked again", 1, wrong.times);
		// a queued customer's call returns only once a technician takes the session
		Asked right = new Asked();
		queued = new SDesktopServerController();
		Thread bob = new Thread(() -> connect(queued, right, "Bob", "letmein"));
		bob.setDaemon(true);
		bob.start();

		Customer[] waiting = ServerInstall.await(30000, () -> {
			Customer[] list = tech.getAdvancedCustomerList();
			return list.length > 0 ? list : null;
		});
		assertNotNull(waiting);
		assertEquals(1, waiting.length);
		assertEquals("right password", "Bob", waiting[0].getValue("name", true));
		assertEquals(0, right.times);
	}
}
