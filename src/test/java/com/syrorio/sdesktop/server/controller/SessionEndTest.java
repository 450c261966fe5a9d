package com.syrorio.sdesktop.server.controller;

import static com.syrorio.sdesktop.server.controller.ProxyStandIn.waitFor;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.sdesktop.server.gui.ServerGUI;

import utils.files.FileUtil;

/**
 * How a support session ends: each side learns when the other one leaves.
 */
public class SessionEndTest {

	@Rule
	public final Timeout timeout = Timeout.seconds(120);

	String oldHome;
	File home;
	JFrame customerFrame;
	ProxyStandIn.Session session;

	@Before
	public void startSession() throws Exception {
		oldHome = System.getProperty("user.home");
		home = Files.createTempDirectory("sdesktop-home").toFile();
		System.setProperty("user.home", home.getPath());
		SwingUtilities.invokeAndWait(() -> {
			customerFrame = new JFrame("Remote support");
			customerFrame.setBounds(380, 280, 240, 180);
		});
		session = new ProxyStandIn().startSessionWindow(customerFrame);
	}

	@After
	public void endSession() throws Exception {
		if (session != null)
			session.end();
		SwingUtilities.invokeAndWait(customerFrame::dispose);
		System.setProperty("user.home", oldHome);
		FileUtil.deleteDir(home);
	}

	@Test
	public void customerEndingTheSessionIsShownInTheSessionWindowAndCloses() throws Exception {
		// what the customer's Close session button does once confirmed
		session.customer.controller.disconnect(false);
		String shown = Language.get("CONNECTION_REMOTE_TERMINATE_TITLE");
		waitFor("the session window shows the customer ended the session", 20000,
				() -> SessionWindowTest.find(session.window.getParentFrame().getRootPane(), JLabel.class, l -> shown.equals(l.getText())) != null);
		waitFor("the session's link closes", 10000, () -> !session.queued.link.isAlive());
	}

	@Test
	public void endOfSessionPageKeepsAParameterWithoutValueBesideTheTechniciansName() throws Exception {
		// the end-of-session URL's query as the customer's window fills it in when the session ends
		assertEquals("kiosk=&t=George",
				ServerGUI.substituteQueryValues("?kiosk&t=${Technician}", new String[] { "Technician" }, new String[] { "George" }));
	}

	@Test
	public void lostLinkToTheTechnicianEndsTheSessionInTheCustomersWindow() throws Exception {
		session.queued.link.stop("technician gone");
		waitFor("the customer's window shows the session finished", 20000, () -> !session.customer.gui().isConnected());
	}
}
