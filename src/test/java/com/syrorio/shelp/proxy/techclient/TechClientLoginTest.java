package com.syrorio.shelp.proxy.techclient;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

	@Test(timeout = 120000)
	public void listsKeepRefreshingAfterAReconnect() throws Exception {
		// the periodic refresh of the customer lists, before and after the link is lost and the app reconnects
		final List<Thread> refreshes = Collections.synchronizedList(new ArrayList<Thread>());
		TechClient client = install.technician(new TechClientAdapter() {
			public void customerListChanged() {
				if ("TechClientPoller".equals(Thread.currentThread().getName())) refreshes.add(Thread.currentThread());
			}
		});
		try {
			ServerInstall.await(20000, () -> refreshes.isEmpty() ? null : true);
			assertFalse("the lists refresh while connected", refreshes.isEmpty());
			Thread before = refreshes.get(0);
			client.getConnectedSocketAndInvalidateTC().stop("link lost");
			before.join(20000);
			refreshes.clear();
			client.reconnect(false, null);
			ServerInstall.await(20000, () -> refreshes.isEmpty() ? null : true);
			assertFalse("the lists refresh after the reconnect", refreshes.isEmpty());
		} finally {
			client.disconnect("test done");
		}
	}

	@Test(timeout = 120000, expected = TechClient.WrongPasswordException.class)
	public void wrongPasswordIsRefused() throws Exception {
		login("not-the-password");
	}
}
