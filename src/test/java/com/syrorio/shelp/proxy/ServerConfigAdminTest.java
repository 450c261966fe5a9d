package com.syrorio.shelp.proxy;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.licence.License;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.config.LazyEncryptedPassword;
import com.syrorio.shelp.proxy.config.LazyHashPassword;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TechClientAdapter;
import com.syrorio.shelp.tech.TechServerConfig;
import com.syrorio.shelp.tech.admin.BrandingSettings;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.tech.admin.subsections.dataexport.AdminEnterprise;
import com.syrorio.shelp.tech.admin.subsections.gettingstarted.AdminBranding;
import com.syrorio.shelp.tech.admin.subsections.sessions.AdminEndOfSession;
import com.syrorio.shelp.tech.admin.subsections.simulation.SimulationStepConfigPanel;
import com.syrorio.shelp.tech.admin.subsections.simulation.steps.SessionsStep;
import com.syrorio.shelp.tech.admin.subsections.technicians.AdminAuthentication;
import com.syrorio.shelp.tech.admin.subsections.technicians.AdminRadius;
import com.syrorio.shelp.tech.authentication.TwoTierCodeEntryGlassDialog;

import utils.swing.dialog.glassdialog.GlassDialog;

/**
 * The administrator's changes in the technician console's admin screens: the console fetches the server
 * configuration, the Technicians section edits its technician list, and the whole configuration is sent back
 * (TechServerConfig: fetchServerConfiguration, then storeServerConfiguration). The server saves it in
 * configuration/serverconfig.xml and it holds after a restart; a technician the admin deletes can no longer log in. A
 * fetch that fails ends the screens' wait for the configuration. The RADIUS section writes the authentication mode
 * picked in its combo into the configuration. The Branding section shows the server's favicon.
 */
public class ServerConfigAdminTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ServerInstall install;
	final String jwHome = System.getProperty("jw_home");
	final ArrayList<TechClient> clients = new ArrayList<TechClient>();

	@Before
	public void tempLauncherFolders() throws Exception {
		System.setProperty("jw_home", tmp.newFolder().getPath());
	}

	@After
	public void stopAll() throws Exception {
		for (TechClient c : clients) {
			c.disconnect("test done");
		}
		if (install != null) {
			install.kill();
		}
		if (jwHome == null) {
			System.clearProperty("jw_home");
		} else {
			System.setProperty("jw_home", jwHome);
		}
	}

	TechClient login(String login, String password) throws Exception {
		TechClient c = install.technician(login, password);
		clients.add(c);
		return c;
	}

	TechClient admin() throws Exception {
		return login(OemBranding.OEM_ADMIN_USERNAME, ServerInstall.PASSWORD);
	}

	/** The configuration as the admin screens get it */
	static ServerConfig fetch(TechClient admin) throws Exception {
		ServerConfig config = new ServerConfig();
		admin.fetchServerConfiguration(config, new ArrayList<License>());
		return config;
	}

	ServerConfig savedConfig() throws Exception {
		ServerConfig saved = new ServerConfig();
		saved.loadConfig(new File(install.dir, "configuration/serverconfig.xml"));
		return saved;
	}

	@Test(timeout = 120000)
	public void adminScreensStopWaitingWhenTheConfigFetchFails() throws Exception {
		install = new ServerInstall(tmp.newFolder());
		install.start();
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());
		// the console's fetch breaks off, as on a network error while it loads
		TechClient admin = new TechClient(admin(), false, new TechClientAdapter()) {
			@Override
			public boolean fetchServerConfiguration(ServerConfig serverConfig, ArrayList<License> licenseList) throws Exception {
				throw new IOException("connection lost");
			}
		};
		clients.add(admin);
		TechServerConfig before = TechServerConfig.INSTANCE;
		try {
			// the admin tab's please-wait dialog waits for this
			new TechServerConfig(admin).blockUntilLoaded();
		} finally {
			TechServerConfig.INSTANCE = before;
		}
	}

	@Test(timeout = 240000)
	public void technicianAddedByTheAdminIsSavedAndLogsInAfterARestartUntilDeleted() throws Exception {
		install = new ServerInstall(tmp.newFolder());
		install.start();
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());
		TechClient admin = admin();

		// AdminTechnicians: "new technician", then its login, name and password set in its fields
		ServerConfig config = fetch(admin);
		TechUser alice = new TechUser(config.getTechnicianID(), "New Technician", "newtechnician",
				LazyHashPassword.createWithNewPassword("random"), "", false, true, true);
		alice.setLogin("alice");
		alice.setDefaultName("Alice Smith");
		alice.getPassword().setOriginalPassword("alice-pw");
		ArrayList<TechUser> techs = config.getAllTechnicians(false);
		techs.add(alice);
		config.setTechnicians(techs);
		admin.storeServerConfiguration(config);
		assertNotNull("saved in serverconfig.xml", savedConfig().getTechUserByUsername("alice"));

		admin.disconnect("restart");
		assertTrue("stopped", install.stop());
		install.start();
		assertEquals("Alice Smith", login("alice", "alice-pw").getTechUser().getDisplayName());

		// the admin deletes her (the table without her row is saved)
		admin = admin();
		config = fetch(admin);
		assertNotNull("listed to the admin after the restart", config.getTechUserByUsername("alice"));
		techs = config.getAllTechnicians(false);
		techs.removeIf(t -> "alice".equals(t.getLogin()));
		config.setTechnicians(techs);
		admin.storeServerConfiguration(config);
		try {
			login("alice", "alice-pw");
			fail("a deleted technician logged in");
		} catch (TechClient.WrongPasswordException expected) {
		}
	}

	/**
	 * The administrator's sign-in with an authenticator app, turned on in the console, is asked for at the next login;
	 * the admin console (com.syrorio.admin.Admin, run in the install folder) option 2 turns it off again.
	 */
	@Test(timeout = 300000)
	public void adminConsoleTurnsOffTheAdministratorsTwoFactorSignIn() throws Exception {
		install = new ServerInstall(tmp.newFolder());
		install.start();
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());
		TechClient admin = admin();
		// AdminAuthentication: app authentication on, the key registered with the app
		ServerConfig config = fetch(admin);
		config.serverAdminGroup.setMultiTierApp(true);
		config.serverAdmin.setTOTPKey(new LazyEncryptedPassword(admin.requestNewTOTPKey().key));
		admin.storeServerConfiguration(config);
		boolean[] asked = new boolean[1];
		TechClientAdapter app = new TechClientAdapter() {
			public TwoTierResponse requestTwoTierCode(boolean showIncorrectWarning, String techEmailAddress, boolean allowRemember)
					throws TwoTierCodeEntryGlassDialog.SwitchUserException {
				asked[0] = true;
				throw new TwoTierCodeEntryGlassDialog.SwitchUserException(); // the administrator gives up
			}
		};
		try {
			clients.add(new TechClient("en", null, "127.0.0.1", install.port,
					new TechCredentials(OemBranding.OEM_ADMIN_USERNAME, ServerInstall.PASSWORD, TechClient.NULL_SESSION_ID), false, app, null, null));
			fail("logged in without the app's code");
		} catch (TwoTierCodeEntryGlassDialog.SwitchUserException expected) {
		}
		assertTrue("the app's code asked for", asked[0]);

		admin.disconnect("console option 2");
		assertTrue("stopped", install.stop());
		Process console = ServerInstall.java(install.dir, new String[0], "com.syrorio.admin.Admin");
		try (OutputStream in = console.getOutputStream()) {
			in.write("2\n\n".getBytes(StandardCharsets.US_ASCII));
		}
		assertTrue(console.waitFor(60, TimeUnit.SECONDS));
		assertTrue(install.tail("com.syrorio.admin.Admin.out"), install.tail("com.syrorio.admin.Admin.out").contains("MFA is now disabled"));
		install.start();
		assertNotNull("logged in with the password alone", admin().getTechUser());
	}

	/** The Enterprise screen's save of the peer settings failing, here on a dropped connection, is shown to the admin */
	@Test(timeout = 120000)
	public void enterpriseSettingsSaveThatFailsIsShownToTheAdmin() throws Exception {
		install = new ServerInstall(tmp.newFolder());
		install.start();
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());
		TechClient admin = admin();
		AdminEnterprise screen = new AdminEnterprise();
		screen.setTechClient(admin);
		JFrame frame = new JFrame();
		frame.add(screen.getRootComponent());
		frame.setSize(600, 400);
		frame.setVisible(true);
		try {
			admin.disconnect("connection lost");
			screen.saveTo(new ServerConfig());
			for (int i = 0; i < 300 && GlassDialog.currentlyShowingGlassDialog == null; i++) {
				Thread.sleep(100);
			}
			assertNotNull("the failed save shown", GlassDialog.currentlyShowingGlassDialog);
			GlassDialog.currentlyShowingGlassDialog.setVisible(false);
		} finally {
			frame.dispose();
		}
	}

	/** The Branding screen's save failing, here on a dropped connection, is shown to the admin */
	@Test(timeout = 120000)
	public void brandingSaveThatFailsIsShownToTheAdmin() throws Exception {
		install = new ServerInstall(tmp.newFolder());
		install.start();
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());
		TechClient admin = admin();
		AdminBranding screen = new AdminBranding();
		screen.setTechClient(admin);
		JFrame frame = new JFrame();
		frame.add(screen.getRootComponent());
		frame.setSize(600, 400);
		frame.setVisible(true);
		try {
			admin.disconnect("connection lost");
			// ticking a support name option saves the branding at once
			firstCheckBox(screen.getRootComponent()).doClick();
			for (int i = 0; i < 300 && GlassDialog.currentlyShowingGlassDialog == null; i++) {
				Thread.sleep(100);
			}
			assertNotNull("the failed save shown", GlassDialog.currentlyShowingGlassDialog);
			GlassDialog.currentlyShowingGlassDialog.setVisible(false);
		} finally {
			frame.dispose();
		}
	}

	static JCheckBox firstCheckBox(Container c) {
		for (Component k : c.getComponents()) {
			JCheckBox box = k instanceof JCheckBox ? (JCheckBox) k : k instanceof Container ? firstCheckBox((Container) k) : null;
			if (box != null) {
				return box;
			}
		}
		return null;
	}

	/**
	 * The config is saved with an AtomicFileOutputStream: written aside, renamed to .afos_complete, then copied over
	 * serverconfig.xml. A server stopped during that copy leaves the file cut short; the next start completes it.
	 */
	@Test(timeout = 240000)
	public void configCutShortByAnInterruptedSaveIsCompletedAtStart() throws Exception {
		install = new ServerInstall(tmp.newFolder());
		File config = new File(install.dir, "configuration/serverconfig.xml");
		File complete = new File(install.dir, "configuration/serverconfig.xml.afos_complete");
		byte[] saved = Files.readAllBytes(config.toPath());
		Files.write(complete.toPath(), saved);
		Files.write(config.toPath(), Arrays.copyOf(saved, saved.length / 2));

		install.start();
		assertArrayEquals(saved, Files.readAllBytes(config.toPath()));
		assertFalse(complete.exists());
	}

	/** A technician the admin put in the Server Administrators group is still in it when the configuration is read again */
	@Test
	public void technicianInTheServerAdministratorsGroupStaysInItAfterAReload() throws Exception {
		install = new ServerInstall(tmp.newFolder(), "<Technician id=\"3\"><Login>bob</Login><InGroup>" + TechUser.QUANEVIK_ADMIN_GROUP_ID
				+ "</InGroup></Technician>");
		assertEquals(1, savedConfig().getTechUserByUsername("bob").getGroups().length);
	}

	/** A group administrator's Technicians section gets the technicians of their groups, not the server's password */
	@Test
	public void groupAdministratorGetsTheTechniciansOfTheirGroupsWithoutTheServerPassword() throws Exception {
		install = new ServerInstall(tmp.newFolder(), "<TechGroup id=\"2\" name=\"Helpdesk\"></TechGroup><Technician id=\"3\"><Login>bob</Login>"
				+ "<InGroup>2</InGroup></Technician>");
		ServerConfig config = savedConfig();
		ServerConfig before = ServerConfig.get();
		ServerConfig.set(config);
		try {
			String xml = config.getXMLForTechniciansIn(new TechGroup[] { config.getGroupByID(2) });
			assertTrue(xml, xml.contains("<Technician id=\"3\">"));
			assertFalse(xml, xml.contains("<Password"));
		} finally {
			ServerConfig.set(before);
		}
	}

	@Test
	public void radiusModePickedInTheAdminScreenIsKeptInTheServersConfiguration() {
		ServerConfig.RadiusConfig radius = new ServerConfig.RadiusConfig();
		AdminRadius.RadiusEditPanel panel = new AdminRadius.RadiusEditPanel(null, radius, enabled -> {
		});
		for (Component c : panel.getComponents()) {
			if (c instanceof JComboBox) {
				((JComboBox<?>) c).setSelectedItem("chap");
			}
		}
		assertEquals("chap", radius.radiusAuthProtocol);
	}

	/** The admin's e-mailed code settings, kept while e-mail codes are off, survive a save of the Authentication screen */
	@Test
	public void adminEmailCodeSettingsKeptWhileEmailCodesAreOffSurviveASave() throws Exception {
		ServerConfig config = new ServerConfig();
		config.serverAdminGroup.setTwoTierCodeLength(8);
		config.serverAdminGroup.setTwoTierEmail("Your code", "Code: ${code}");
		config.serverAdmin.setEmail("admin@example.com");
		AdminAuthentication screen = new AdminAuthentication(null);
		screen.loadFrom(config);
		SwingUtilities.invokeAndWait(() -> {
		});
		screen.saveTo(config);
		assertEquals("admin@example.com", config.serverAdmin.getEmail());
		assertEquals("Your code", config.serverAdminGroup.getTwoTierSubject());
		assertEquals(8, config.serverAdminGroup.getTwoTierCodeLength());
	}

	/** The end-of-session rating, the fourth choice, is stored when saved and picked again when the screen loads */
	@Test
	public void endOfSessionRatingPickedIsSavedAndShownWhenTheScreenLoadsAgain() {
		ServerConfig config = new ServerConfig();
		config.endOfSessionOption = "URL";
		AdminEndOfSession screen = new AdminEndOfSession();
		quietCombo(screen).setSelectedIndex(3);
		screen.saveTo(config);
		AdminEndOfSession again = new AdminEndOfSession();
		JComboBox<?> combo = quietCombo(again);
		again.loadFrom(config);
		assertEquals(3, combo.getSelectedIndex());
	}

	/** The screen's first combo, without the listeners that need the screen shown in its section */
	static JComboBox<?> quietCombo(SubSection screen) {
		ArrayList<Component> fields = new ArrayList<Component>();
		collect(screen.getRootComponent(), fields);
		JComboBox<?> combo = (JComboBox<?>) fields.get(0);
		for (ActionListener l : combo.getActionListeners()) {
			combo.removeActionListener(l);
		}
		return combo;
	}

	@Test
	public void brandingScreenShowsTheServersFaviconWhenThereIsNoSplashImage() throws Exception {
		// a favicon of one 16 pixel PNG image, and no splash image
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", png);
		ByteBuffer ico = ByteBuffer.allocate(22 + png.size()).order(ByteOrder.LITTLE_ENDIAN);
		ico.putShort((short) 0).putShort((short) 1).putShort((short) 1);
		ico.put((byte) 16).put((byte) 16).put((byte) 0).put((byte) 0).putShort((short) 1).putShort((short) 32).putInt(png.size()).putInt(22);
		ico.put(png.toByteArray());
		BrandingSettings settings = new BrandingSettings();
		settings.favico = ico.array();
		AdminBranding branding = new AdminBranding();
		branding.setBrandingSettings(settings);
		ArrayList<String> labels = new ArrayList<String>();
		labelTexts(branding.getRootComponent(), labels);
		assertTrue(labels.toString(), labels.contains("16 x 16 " + Language.get("PIXELS")));
	}

	static void labelTexts(Component c, ArrayList<String> texts) {
		if (c instanceof JLabel) {
			texts.add(((JLabel) c).getText());
		}
		if (c instanceof Container) {
			for (Component k : ((Container) c).getComponents()) {
				labelTexts(k, texts);
			}
		}
	}

	/** A simulation's sessions step saved with minutes that are not a number keeps the connection type picked with it */
	@Test
	public void sessionsStepSavedWithMinutesNotANumberKeepsTheConnectionTypePicked() {
		SessionsStep step = new SessionsStep();
		SimulationStepConfigPanel<?> panel = step.getTypeConfigurationPanel();
		ArrayList<Component> fields = new ArrayList<Component>();
		collect(panel, fields);
		// count, minutes, quit minutes, match; then activity, colours, update rate, connection type
		((JTextField) fields.get(1)).setText("two");
		((JComboBox<?>) fields.get(7)).setSelectedIndex(3);
		panel.finishAndSave();
		assertEquals(1, step.getTransportType());
		assertEquals(1.0, step.getMins(), 0);
	}

	static void collect(Container c, ArrayList<Component> fields) {
		for (Component k : c.getComponents()) {
			if (k instanceof JTextField || k instanceof JComboBox) {
				fields.add(k);
			} else if (k instanceof Container) {
				collect((Container) k, fields);
			}
		}
	}
}
