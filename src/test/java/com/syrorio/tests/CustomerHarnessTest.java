package com.syrorio.tests;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syrorio.shelp.customer.StandaloneCustomer;
import com.syrorio.shelp.proxy.ServerInstall;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Customer;

import dortanix.jwutils.test.JWTesting;
import dortanix.updater.JWLaunchProperties;

/**
 * The customer test harness (CustomerTest) starts a customer app that waits in the queue of the server the harness
 * names, under the name the harness gives it, without stopping at the details form. Needs a display (Xvfb).
 */
public class CustomerHarnessTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ServerInstall install;
	TechClient tech;
	File jw;
	/** The launcher folders of the technician client in this JVM are a temp folder */
	final String jwHome = System.getProperty("jw_home");

	@Before
	public void tempLauncherFolders() throws Exception {
		jw = tmp.newFolder();
		System.setProperty("jw_home", jw.getPath());
		// the launcher lays the app's files (its translations among them) in the app folder
		File translations = new File(jw, "app/translations");
		translations.mkdirs();
		Files.copy(new File(ServerInstall.INSTALL_FILES, "lib/translations/en.txt").toPath(), new File(translations, "en.txt").toPath());
	}

	@After
	public void stopAll() throws Exception {
		ProcessHandle.current().children().filter(p -> p.info().commandLine().orElse("").contains(StandaloneCustomer.class.getName()))
				.forEach(ProcessHandle::destroyForcibly);
		if (tech != null) {
			tech.disconnect("test done");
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
	public void customerTheHarnessStartsWaitsInTheQueueOfItsServer() throws Exception {
		install = new ServerInstall(tmp.newFolder());
		install.start();
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());
		tech = install.technician();

		// the harness as its launcher starts it (from another server), with this server in its Server URL field
		Properties launch = new Properties();
		launch.setProperty("jw_home", jw.getPath());
		try (ServerSocket other = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			launch.setProperty("update_url", "http://127.0.0.1:" + other.getLocalPort() + "/customer/");
		}
		CustomerTest.r = new Random();
		CustomerTest.baseurl = "http://127.0.0.1:" + install.port + "/";
		CustomerTest.tests.add(CustomerTest.class.getMethod("testCustomer", Properties.class));
		ThreadGroup harness = new ThreadGroup("CustomerTest");
		JWLaunchProperties.setPropertyMapFor(harness, launch);
		AtomicReference<Exception> failed = new AtomicReference<Exception>();
		Thread run = new Thread(harness, () -> {
			try {
				CustomerTest.runOneTestcase(JWTesting.createReportServer(0), "testCustomer");
			} catch (Exception x) {
				failed.set(x);
			}
		}, "testCustomer");
		run.start();
		run.join(30000);
		assertNull(failed.get());

		Customer waiting = ServerInstall.await(120000, () -> {
			for (Customer c : tech.getAdvancedCustomerList()) {
				if (String.valueOf(c.getValue("name", true)).startsWith("Test Customer ")) {
					return c;
				}
			}
			return null;
		});
		assertNotNull("the harness's customer waits in the queue", waiting);
	}
}
