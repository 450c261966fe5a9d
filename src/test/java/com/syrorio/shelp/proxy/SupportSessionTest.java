package com.syrorio.shelp.proxy;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syrorio.sdesktop.interfaces.ClientUserInterfaceAdapter;
import com.syrorio.shelp.customer.StandaloneCustomer;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Customer;

/**
 * Remote support through the server: the logged-in technician takes a customer waiting in the queue, the way its
 * session window joins. A server without a licence runs in its evaluation mode, which allows no connected session:
 * the take is refused with the server's licence note and the customer keeps waiting. Needs a display (Xvfb).
 */
public class SupportSessionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ServerInstall install;
	final String jwHome = System.getProperty("jw_home");
	TechClient tech;
	Process customer;

	@Before
	public void tempLauncherFolders() throws Exception {
		System.setProperty("jw_home", tmp.newFolder().getPath());
	}

	@After
	public void stopAll() throws Exception {
		if (tech != null) {
			tech.disconnect("test done");
		}
		if (customer != null) {
			customer.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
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

	Customer waiting(String name) throws Exception {
		for (Customer c : tech.getAdvancedCustomerList()) {
			if (name.equals(c.getValue("name", true))) {
				return c;
			}
		}
		return null;
	}

	@Test(timeout = 240000)
	public void takingWaitingCustomerIsRefusedInEvaluationModeAndCustomerKeepsWaiting() throws Exception {
		install = new ServerInstall(tmp.newFolder());
		install.start();
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());
		tech = install.technician();

		File dir = tmp.newFolder();
		File translations = new File(dir, "jw/app/translations");
		translations.mkdirs();
		Files.copy(new File(ServerInstall.INSTALL_FILES, "lib/translations/en.txt").toPath(), new File(translations, "en.txt").toPath());
		customer = ServerInstall.java(dir, new String[] { "-Djw_home=" + new File(dir, "jw"), "-Duser.home=" + dir,
				"-Dupdate_url=http://127.0.0.1:" + install.port + "/customer/", "-Dconnectnow=on,name=Alice" },
				StandaloneCustomer.class.getName());
		Customer alice = ServerInstall.await(90000, () -> waiting("Alice"));
		assertNotNull("Alice waits in the queue", alice);

		try {
			install.session(tech, alice.getCustomerID(), false, new ClientUserInterfaceAdapter());
			fail("a server without a licence ran a support session");
		} catch (SessionLimitExceededException x) {
			assertEquals("No valid license installed", x.getMessage());
		}
		assertNotNull("Alice still waits", waiting("Alice"));
	}
}
