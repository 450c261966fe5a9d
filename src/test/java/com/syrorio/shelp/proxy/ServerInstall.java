package com.syrorio.shelp.proxy;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * A fresh server install folder (the shipped install files, a config binding 127.0.0.1 on a free port, the ssport the
 * shutdown listener reuses) and the server started in it as its own process, with this JVM's java and classpath.
 */
public class ServerInstall {

	public static final String PASSWORD = "password";
	/** The files the server's install folder ships with (the first-launch page among them) */
	static final File INSTALL_FILES = new File("004_com/src/main/install");

	public final File dir;
	public final int port;
	Process server;

	public ServerInstall(File dir) throws IOException {
		this.dir = dir;
		port = freePort();
		new File(dir, "lib/html").mkdirs();
		new File(dir, "configuration").mkdirs();
		write("configuration/serverconfig.xml",
				"<SimpleSuite><Password>" + PASSWORD + "</Password><IpPort>127.0.0.1:" + port + "</IpPort></SimpleSuite>");
		Files.copy(new File(INSTALL_FILES, "lib/html/firstlaunch.html").toPath(), new File(dir, "lib/html/firstlaunch.html").toPath());
		write("ssport", "" + freePort());
	}

	void write(String path, String text) throws IOException {
		Files.write(new File(dir, path).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	Process java(String mainClass) throws IOException {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), mainClass).directory(dir)
				.redirectErrorStream(true).redirectOutput(new File(dir, mainClass + ".out")).start();
	}

	/** Starts the server and waits (bounded) until its web side answers GET / with 200. */
	public void start() throws Exception {
		server = java(ProxyServerStartup.class.getName());
		long deadline = System.currentTimeMillis() + 90000;
		while (true) {
			try {
				if (get("/").getResponseCode() == 200) {
					return;
				}
			} catch (IOException x) {
				// not listening yet
			}
			if (!server.isAlive() || System.currentTimeMillis() > deadline) {
				throw new IllegalStateException("server did not serve its web page; see " + dir + "/server.log");
			}
			Thread.sleep(500);
		}
	}

	public HttpURLConnection get(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(10000);
		c.setInstanceFollowRedirects(false);
		return c;
	}

	/** Asks the server to stop the way its own stop command does; true when both processes ended in time. */
	public boolean stop() throws Exception {
		Process stop = java(ProxyServerStop.class.getName());
		boolean stopped = stop.waitFor(30, TimeUnit.SECONDS) && server.waitFor(30, TimeUnit.SECONDS);
		stop.destroyForcibly();
		return stopped;
	}

	public void kill() throws InterruptedException {
		if (server != null && server.isAlive()) {
			server.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
	}
}
