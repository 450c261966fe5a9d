package com.syrorio.shelp.customer;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syrorio.sdesktop.interfaces.ServerUserInterface;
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
 * gives it; the customer side is the call the customer app's connector makes, with its connectnow details. A refused
 * invitation code is asked for as such, and the customer app's prompts are drawn over its chat view (needs a display).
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
		int times, invitations;

		Asked() {
			super(false, false);
		}

		@Override
		public String getNewQueuePassword() {
			times++;
			return null; // the customer gives up
		}

		@Override
		public String getInvitationID(ConnectionSettings settings) {
			invitations++;
			return null; // the customer has no other code
		}
	}

	/** Connects as the customer app's connector does with connectnow details; true when the session was set up */
	boolean connect(SDesktopServerController con, Asked ui, String name, String password) {
		return connect(con, ui, name, password, null);
	}

	boolean connect(SDesktopServerController con, Asked ui, String name, String password, String invitation) {
		HashMap<String, String> connectnow = new HashMap<String, String>();
		connectnow.put("name", name);
		if (password != null) {
			connectnow.put("password", password);
		}
		ConnectionSettings settings = new ConnectionSettings(new Customer(Customer.TYPE_SH, BasicInfoCache.getBasicInfo()));
		settings.parseAutoConnectInformation(connectnow);
		settings.host = "127.0.0.1";
		settings.port = install.port;
		settings.url = "http://127.0.0.1:" + install.port + "/technician";
		settings.invitationID = invitation;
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

	@Test(timeout = 120000)
	public void customerWithARefusedInvitationCodeIsAskedForTheCodeAndThenQueued() throws Exception {
		install = new ServerInstall(tmp.newFolder());
		install.start();
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());
		tech = install.technician();
		SimpleDesktopServer.callback_only = true;
		SimpleDesktopServer.callback_via_proxy_server = true;

		Asked ui = new Asked();
		queued = new SDesktopServerController();
		Thread dave = new Thread(() -> connect(queued, ui, "Dave", null, "zz-zz-zz"));
		dave.setDaemon(true);
		dave.start();

		Customer[] waiting = ServerInstall.await(30000, () -> {
			Customer[] list = tech.getAdvancedCustomerList();
			return list.length > 0 ? list : null;
		});
		assertNotNull("without another code the customer waits in the queue", waiting);
		assertEquals("Dave", waiting[0].getValue("name", true));
		assertEquals("asked for the invitation code", 1, ui.invitations);
		assertEquals("not for a queue password", 0, ui.times);
	}

	@Test(timeout = 60000)
	public void wrongQueuePasswordPromptIsDrawnOverTheChatView() throws Exception {
		JFrame[] frame = new JFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			frame[0] = new JFrame("Remote support");
			frame[0].setBounds(200, 100, 600, 500);
			frame[0].setVisible(true);
		});
		try {
			// the chat view the customer app shows once it calls the server, and its prompt
			CustomerHelpUI ui = new CustomerHelpUI(frame[0]);
			ui.startConnector(false, null);
			ServerUserInterface gui = ui.getServerUserInterface();
			Thread asking = new Thread(gui::getNewQueuePassword, "connector");
			asking.setDaemon(true);
			asking.start();

			JInternalFrame prompt = ServerInstall.await(20000, () -> CustomerFormTest.onEDT(() -> CustomerFormTest.find(frame[0].getLayeredPane(), JInternalFrame.class)));
			assertNotNull("the prompt is shown", prompt);
			Thread.sleep(1500);
			JLabel message = CustomerFormTest.onEDT(() -> (JLabel) components(prompt, c -> c instanceof JLabel && String.valueOf(((JLabel) c).getText()).startsWith("<html>")).get(0));
			Rectangle at = CustomerFormTest.onEDT(() -> new Rectangle(message.getLocationOnScreen(), message.getSize()));
			BufferedImage screen = new Robot().createScreenCapture(at);
			boolean text = false;
			for (int x = 0; x < screen.getWidth(); x++) {
				for (int y = 0; y < screen.getHeight(); y++) {
					Color c = new Color(screen.getRGB(x, y));
					text |= c.getRed() + c.getGreen() + c.getBlue() < 300;
				}
			}
			assertTrue("the prompt's message is drawn on the screen", text);

			for (Component button : CustomerFormTest.onEDT(() -> components(prompt.getContentPane(), c -> c instanceof JButton && c.isEnabled()))) {
				CustomerFormTest.click((JButton) button); // cancel: nothing typed yet
			}
			asking.join(10000);
			assertFalse(asking.isAlive());
		} finally {
			SwingUtilities.invokeAndWait(frame[0]::dispose);
		}
	}

	static ArrayList<Component> components(Component c, Predicate<Component> which) {
		ArrayList<Component> found = new ArrayList<Component>();
		if (which.test(c)) {
			found.add(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				found.addAll(components(child, which));
			}
		}
		return found;
	}
}
