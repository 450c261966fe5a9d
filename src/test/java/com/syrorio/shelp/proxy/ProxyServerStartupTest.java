package com.syrorio.shelp.proxy;

import static org.junit.Assert.*;

import java.net.HttpURLConnection;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server started from a fresh install folder binds the configured 127.0.0.1 port, serves its web page there and
 * stops when its stop command asks it to.
 */
public class ProxyServerStartupTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ServerInstall install;

	@After
	public void kill() throws Exception {
		if (install != null) {
			install.kill();
		}
	}

	@Test(timeout = 180000)
	public void startsServesItsPageAndStopsWhenAsked() throws Exception {
		install = new ServerInstall(tmp.getRoot());
		install.start();
		HttpURLConnection page = install.get("/");
		assertEquals(200, page.getResponseCode());
		assertTrue(page.getContentType().startsWith("text/html"));
		assertTrue("server stopped on request", install.stop());
	}
}
