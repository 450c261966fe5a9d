package com.syrorio.shelp.proxy.techclient;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.ServerInstall;

/**
 * A technician logs in to a running server with the technician app's client, as TechUi does: the default admin
 * account with the config's password is accepted, a wrong password is refused.
 */
public class TechClientLoginTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static ServerInstall install;

	@BeforeClass
	public static void startServer() throws Exception {
		install = new ServerInstall(tmp.getRoot());
		install.start();
		// A fresh install refuses technicians until the admin takes "set up as a new server" on the first-launch page.
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());
	}

	@AfterClass
	public static void stopServer() throws Exception {
		install.kill();
	}

	static TechClient login(String password) throws Exception {
		return new TechClient("en", null, "127.0.0.1", install.port,
				new TechCredentials(OemBranding.OEM_ADMIN_USERNAME, password, TechClient.NULL_SESSION_ID), false,
				new TechClientAdapter(), null, null);
	}

	@Test(timeout = 120000)
	public void defaultAdminIsAccepted() throws Exception {
		TechClient client = login(ServerInstall.PASSWORD);
		try {
			assertEquals(OemBranding.OEM_ADMIN_USERNAME, client.getTechUser().username);
			assertTrue(client.getTechUser().canAdministerServer());
			assertTrue(client.getTechCredentials().hasSessionToken());
		} finally {
			client.disconnect("test done");
		}
	}

	@Test(timeout = 120000, expected = TechClient.WrongPasswordException.class)
	public void wrongPasswordIsRefused() throws Exception {
		login("not-the-password");
	}
}
