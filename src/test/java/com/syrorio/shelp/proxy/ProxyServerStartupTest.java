package com.syrorio.shelp.proxy;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkFactoryServer;
import com.syrorio.nodelink.tcp.TcpEndpoint;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;

import bcutil.BCUtil;
import utils.files.FileLockUtil;
import utils.stream.StreamUtils;

/**
 * The server started from a fresh install folder binds the configured 127.0.0.1 port, serves its web pages there (over
 * HTTP and HTTPS) and stops when its stop command asks it to; it keeps its install folder to itself, and comes back
 * when the administrator restarts it.
 */
public class ProxyServerStartupTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ServerInstall install;
	Process service;
	TechClient tech;

	@After
	public void kill() throws Exception {
		if (tech != null) {
			tech.disconnect("test done");
		}
		if (service != null) {
			service.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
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

	/** A second server started on the same install folder finds its lock held and leaves the running one be. */
	@Test(timeout = 180000)
	public void secondServerOnTheSameFolderIsRefused() throws Exception {
		install = new ServerInstall(tmp.getRoot());
		install.start();
		File lock = new File(install.dir, "lib/server.lock");
		assertTrue("held while the server runs (ProxyServerStartup.isServerRunning)", FileLockUtil.isFileCurrentlyLocked(lock));
		List<String> logFolders = Arrays.asList(new File(install.dir, "logs").list());

		Process second = ServerInstall.java(install.dir, new String[0], ProxyServerStartup.class.getName(), new File(install.dir, "second.out"));
		assertTrue("the second server ends", second.waitFor(60, TimeUnit.SECONDS));
		assertNotEquals(0, second.exitValue());
		assertTrue(install.tail("launch.log"), install.tail("launch.log").contains("another instance is already running"));
		assertEquals("the running server's log stays in place", logFolders, Arrays.asList(new File(install.dir, "logs").list()));
		assertEquals(200, install.get("/version").getResponseCode());

		assertTrue("server stopped on request", install.stop());
		assertFalse("released when the server stops", FileLockUtil.isFileCurrentlyLocked(lock));
	}

	String body(HttpURLConnection c) throws IOException {
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("UTF-8");
		}
	}

	/** The page at path, which must be HTML */
	String page(String path) throws IOException {
		HttpURLConnection c = install.get(path);
		assertEquals(path, 200, c.getResponseCode());
		assertTrue(path, c.getContentType().startsWith("text/html"));
		return body(c);
	}

	String file(String path) throws IOException {
		return new String(Files.readAllBytes(new File(install.dir, path).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * The pages the install folder ships: the maintenance page in setup mode, then the technician, remote access and
	 * welcome pages, with the parameters and name the server fills in; the ports list and the mobile page's redirect
	 * script from the config's IpPort. Connections the browser closes leave no error in the log.
	 */
	@Test(timeout = 180000)
	public void servesItsPagesBeforeAndAfterSetUp() throws Exception {
		install = new ServerInstall(tmp.getRoot());
		install.start();
		for (String path : new String[] { "/customer", "/access", "/demo", "/mobile" }) {
			assertEquals(path, file("lib/html/maintenance.html"), page(path));
		}
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());

		String technician = page("/technician?machine=Reception");
		assertTrue(technician, technician.contains("<script src=\"embed.js?language=en&machine=Reception\">"));
		assertFalse("the server's name filled in: " + technician, technician.contains("QuaneVik"));
		String access = page("/access");
		assertTrue(access, access.contains("<script src=\"embed.js?language=en\">"));
		assertEquals(file("lib/html/welcome.html"), page("/welcome"));

		assertEquals("" + install.port, body(install.get("/availableports")));
		assertTrue("redirects to https", page("/mobile").contains("hpsRedirLoc"));

		// a browser that closes its connection after the answer
		try (Socket browser = new Socket("127.0.0.1", install.port)) {
			browser.getOutputStream().write("GET /version HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			assertTrue(browser.getInputStream().read(new byte[1000]) > 0);
		}
		Thread.sleep(2000);
		assertFalse(install.tail("server.log"), file("server.log").contains("NullPointerException"));
	}

	/** HTTPS with a certificate for 127.0.0.1 that the clients trust (as an administrator installs one) */
	File keystore() throws Exception {
		File keystore = new File(install.dir, "configuration/sslconfig/keystore");
		keystore.getParentFile().mkdirs();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA",
				"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-keystore", keystore.getPath(), "-storetype", "JKS", "-storepass",
				"changeit", "-keypass", "changeit").redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "keytool.out")).start();
		assertTrue(keytool.waitFor(60, TimeUnit.SECONDS));
		return keystore;
	}

	/** TLS that trusts the server's certificate in keystore */
	static SSLContext trusting(File keystore) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, "changeit".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext trust = SSLContext.getInstance("TLS");
		trust.init(null, tmf.getTrustManagers(), null);
		return trust;
	}

	HttpsURLConnection https(SSLContext trust, String path) throws IOException {
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + install.port + path).openConnection();
		c.setSSLSocketFactory(trust.getSocketFactory());
		c.setConnectTimeout(5000);
		c.setReadTimeout(10000);
		c.setInstanceFollowRedirects(false);
		return c;
	}

	/** The status page switched on and open to this address answers in JSON, with what the config leaves out as null */
	@Test(timeout = 180000)
	public void statusPageAnswersInJson() throws Exception {
		install = new ServerInstall(tmp.getRoot(), "<StatusPage>true</StatusPage><StatusPageRestriction>*</StatusPageRestriction>");
		install.start();
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());
		HttpURLConnection c = install.get("/statuspage.json");
		assertEquals(200, c.getResponseCode());
		String json = body(c);
		JsonObject status = new Gson().getAdapter(JsonElement.class).fromJson(json).getAsJsonObject();
		assertTrue(json, status.get("machines").isJsonNull());
	}

	/**
	 * HTTPS on the server's port answers each request at once: the version, the mobile pages (login, the machine list
	 * with the machine a remote access service registered, that machine's page), and the admin console's check.
	 */
	@Test(timeout = 240000)
	public void answersOverHttpsOnItsPort() throws Exception {
		install = new ServerInstall(tmp.newFolder());
		File keystore = keystore();
		install.start();
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());
		SSLContext trust = trusting(keystore);

		assertTrue(body(https(trust, "/version")).startsWith("SSuite-"));

		service = install.service(tmp.newFolder(), "Office/Reception PC");
		tech = install.technician();
		Machine machine = ServerInstall.onlineMachine(tech);
		assertNotNull("machine registered", machine);
		HttpsURLConnection login = https(trust, "/mobile");
		login.setDoOutput(true);
		try (OutputStream out = login.getOutputStream()) {
			out.write(("techuser=" + OemBranding.OEM_ADMIN_USERNAME + "&techpass=" + ServerInstall.PASSWORD + "&language=en")
					.getBytes(StandardCharsets.US_ASCII));
		}
		assertEquals(200, login.getResponseCode());
		String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
		String list = body(login);
		assertTrue(list, list.contains("Reception PC") && list.contains("mach=" + machine.getMachineID()));
		HttpsURLConnection open = https(trust, "/mobile?mach=" + machine.getMachineID());
		open.setRequestProperty("Cookie", cookie);
		assertEquals(302, open.getResponseCode());
		assertTrue(open.getHeaderField("Location").startsWith("/mobile?mach=" + machine.getMachineID()));

		// Admin option 4, run in the install folder, asks https://127.0.0.1:<port>/version
		Process admin = ServerInstall.java(install.dir, new String[] { "-Djavax.net.ssl.trustStore=" + keystore, "-Djavax.net.ssl.trustStorePassword=changeit" },
				"com.syrorio.admin.Admin");
		try (OutputStream in = admin.getOutputStream()) {
			in.write("4\n\n".getBytes(StandardCharsets.US_ASCII));
		}
		assertTrue(admin.waitFor(120, TimeUnit.SECONDS));
		String output = file("com.syrorio.admin.Admin.out");
		assertTrue(output, output.contains("Server is running with version SSuite-"));
	}

	/** A mobile files link followed while logged out (a customer session's: no machine in it) brings the login page, which leads on to the files */
	@Test(timeout = 180000)
	public void mobileLoginPageKeepsAFilesLinkWithoutAMachine() throws Exception {
		install = new ServerInstall(tmp.newFolder());
		File keystore = keystore();
		install.start();
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());
		SSLContext trust = trusting(keystore);

		HttpsURLConnection login = https(trust, "/mobile?language=en&ftp=%2F");
		assertEquals(200, login.getResponseCode());
		String page = body(login);
		assertTrue(page, page.contains("<form id='sh_loginform' method='post' action='/mobile?ftp=%2F'>"));
	}

	/**
	 * The administrator's restart (request 68006): the server exits, and the helper it forked starts it again from its
	 * install folder (serverstart.sh) once no other launcher has.
	 */
	@Test(timeout = 420000)
	public void comesBackAfterTheAdministratorsRestart() throws Exception {
		install = new ServerInstall(tmp.getRoot());
		install.start();
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());
		tech = install.technician();
		Thread restart = new Thread(() -> {
			try {
				tech.restartServer();
			} catch (Exception ended) {
				// the server goes down while it answers
			}
		});
		restart.setDaemon(true);
		restart.start();
		assertTrue("the server exits", install.server.waitFor(90, TimeUnit.SECONDS));
		tech.disconnect("server restarting");
		tech = null;

		Integer back = ServerInstall.await(240000, () -> {
			try {
				return install.get("/version").getResponseCode() == 200 ? 200 : null;
			} catch (IOException down) {
				return null;
			}
		});
		try {
			assertNotNull("the server came back\n" + install.tail("restore.log"), back);
			assertTrue(install.tail("restore.log"), file("restore.log").contains("Launching server now"));
		} finally {
			if (back != null) {
				Process stop = ServerInstall.java(install.dir, new String[0], ProxyServerStop.class.getName());
				stop.waitFor(30, TimeUnit.SECONDS);
				assertEquals("stopped", "down", ServerInstall.await(30000, () -> {
					try {
						install.get("/version").getResponseCode();
						return null;
					} catch (IOException down) {
						return "down";
					}
				}));
			}
		}
	}

	/**
	 * A server joining Central (its clustering client, which startup retries every 10 s) that finds Central of another
	 * version stops the link it opened, in a child JVM (Aux); Central is a link server here that echoes the pings.
	 */
	@Test(timeout = 120000)
	public void clusteringClientStopsItsLinkToCentralOfAnotherVersion() throws Exception {
		int port = ServerInstall.freePort();
		Node central = new Node();
		TcpEndpoint listen = new TcpEndpoint("127.0.0.1", port);
		listen.setBindIp("127.0.0.1");
		central.acceptIncomingOn(listen);
		LinkedBlockingQueue<NodeLink> bigPipe = new LinkedBlockingQueue<NodeLink>();
		new NodeLinkFactoryServer(central, nl -> {
			try {
				while (StreamUtils.readLong(nl.getInputStream()) == PC.PINGTEST_CONNECTION_MAGIC_v1) {
					StreamUtils.writeLong(nl.getOutputStream(), PC.PINGTEST_CONNECTION_MAGIC_v1);
					nl.getOutputStream().flush();
				}
				StreamUtils.writeLong(nl.getOutputStream(), 1L);
				nl.getOutputStream().flush();
				bigPipe.add(nl);
			} catch (IOException x) {
			}
		}, NodeLink.DEFAULT_RECONNECT_TIMEOUT);
		service = ServerInstall.java(tmp.getRoot(), new String[0], Aux.class.getName(), "" + port);
		NodeLink link = bigPipe.poll(60, TimeUnit.SECONDS);
		assertNotNull("the client sent its version", link);
		ServerInstall.await(20000, () -> link.isAlive() ? null : link);
		assertFalse(new String(Files.readAllBytes(new File(tmp.getRoot(), Aux.class.getName() + ".out").toPath())), link.isAlive());
	}

	/** The clustering client of a server with keys of its own (saved as the server saves them) joining Central */
	public static class Aux {
		public static void main(String[] args) throws Exception {
			new File("configuration").mkdirs();
			new BCUtil().saveServerRsaKeys(BCUtil.generateRsaKeyPair(), new File("configuration/serverkeys.dat"), new byte[64]);
			ServerConfig.set(new ServerConfig());
			try {
				new BigPipeClient("127.0.0.1", Integer.parseInt(args[0]));
			} catch (Exception refused) {
				System.out.println("refused: " + refused);
			}
			Thread.sleep(120000);
		}
	}
}
