package com.syrorio.shelp.customer;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syrorio.shelp.proxy.ServerInstall;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.util.ParamsParser;

import utils.progtools.URIUtil;

/**
 * The customer app started with connectnow joins the support queue: the logged-in technician is sent the waiting
 * customer with the name given, read as the launcher encodes it. Needs a display (Xvfb).
 */
public class StandaloneCustomerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ServerInstall install;
	/** The launcher folders of the technician client in this JVM are a temp folder */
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

	@Test(timeout = 240000)
	public void customerWhoConnectsIsInTheTechniciansQueue() throws Exception {
		install = new ServerInstall(tmp.newFolder());
		install.start();
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());
		tech = install.technician();

		// the launcher lays the app's files (its translations among them) in the app folder under jw_home
		File dir = tmp.newFolder();
		File translations = new File(dir, "jw/app/translations");
		translations.mkdirs();
		Files.copy(new File(ServerInstall.INSTALL_FILES, "lib/translations/en.txt").toPath(), new File(translations, "en.txt").toPath());
		customer = ServerInstall.java(dir, new String[] { "-Djw_home=" + new File(dir, "jw"), "-Duser.home=" + dir,
				"-Dupdate_url=http://127.0.0.1:" + install.port + "/customer/", "-Dconnectnow=on,name=Alice" },
				StandaloneCustomer.class.getName());

		Customer waiting = ServerInstall.await(90000, () -> {
			for (Customer c : tech.getAdvancedCustomerList()) {
				if ("Alice".equals(c.getValue("name", true))) {
					return c;
				}
			}
			return null;
		});
		assertNotNull("Alice waits in the queue", waiting);
		assertTrue(waiting.isSH());
	}

	@Test
	public void connectnowNameWithAnAccentIsReadAsGiven() {
		// the details as the launcher's setConnectNow encodes them, after the "on," that the customer app drops
		String name = "Ren\u00e9e";
		assertEquals(name, ParamsParser.parseParams("name=" + URIUtil.urlEncodeSingleURLQueryKeyValue(name)).get("name"));
	}
}
