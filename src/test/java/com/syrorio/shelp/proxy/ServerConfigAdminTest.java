package com.syrorio.shelp.proxy;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syrorio.shelp.licence.License;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.config.LazyHashPassword;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.techclient.TechClient;

/**
 * The administrator's changes in the technician console's admin screens: the console fetches the server
 * configuration, the Technicians section edits its technician list, and the whole configuration is sent back
 * (TechServerConfig: fetchServerConfiguration, then storeServerConfiguration). The server saves it in
 * configuration/serverconfig.xml and it holds after a restart; a technician the admin deletes can no longer log in.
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
}
