package com.syrorio.shelp.proxy;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import bcutil.BCUtil;

import com.syrorio.sdesktop.client.controller.Controller;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.ProxyConnectSettings;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TechClientAdapter;
import com.syrorio.shelp.proxy.techclient.TechClientListener;
import com.syrorio.shelp.proxy.types.Machine;

/**
 * A fresh server install folder (the shipped install files, a config binding 127.0.0.1 on a free port, the ssport the
 * shutdown listener reuses) and the server started in it as its own process, with this JVM's java and classpath.
 */
public class ServerInstall {

	public static final String PASSWORD = "password";
	/** The files the server's install folder ships with (the first-launch page and the translations among them) */
	public static final File INSTALL_FILES = new File("src/main/install");

	public final File dir;
	public final int port;
	Process server;

	public ServerInstall(File dir) throws IOException {
		this(dir, "");
	}

	/** With more settings in serverconfig.xml, e.g. "<EnabledQueuePassword>true</EnabledQueuePassword>" */
	public ServerInstall(File dir, String moreConfig) throws IOException {
		this.dir = dir;
		port = freePort();
		try (Stream<Path> files = Files.walk(INSTALL_FILES.toPath())) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = dir.toPath().resolve(INSTALL_FILES.toPath().relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to);
				}
			}
		}
		new File(dir, "configuration").mkdirs();
		write("configuration/serverconfig.xml", "<SimpleSuite><Password>" + PASSWORD + "</Password><IpPort>127.0.0.1:" + port
				+ "</IpPort>" + moreConfig + "</SimpleSuite>");
		write("ssport", "" + freePort());
	}

	String tail(String path) throws IOException {
		File f = new File(dir, path);
		String text = f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
		return path + ":\n" + text.substring(Math.max(0, text.length() - 3000)) + "\n";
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
		return java(dir, new String[0], mainClass);
	}

	/** Starts mainClass in dir with this JVM's java and classpath, the JVM options and the arguments; output in dir/mainClass.out */
	public static Process java(File dir, String[] options, String mainClass, String... args) throws IOException {
		return java(dir, options, mainClass, new File(dir, mainClass + ".out"), args);
	}

	/**
	 * As above, output in the given file. The classpath is in CLASSPATH too, as the README has it for the server's
	 * restart (serverstart.sh starts the server with it).
	 */
	public static Process java(File dir, String[] options, String mainClass, File output, String... args) throws IOException {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.addAll(Arrays.asList(options));
		cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(output);
		builder.environment().put("CLASSPATH", System.getProperty("java.class.path"));
		return builder.start();
	}

	/** The administrator logged in with the technician app's client, as TechUi does (after setup mode is left) */
	public TechClient technician() throws Exception {
		return technician(new TechClientAdapter());
	}

	/** The administrator logged in as technician() does, the server's notifications going to listener */
	public TechClient technician(TechClientListener listener) throws Exception {
		return new TechClient("en", null, "127.0.0.1", port,
				new TechCredentials(OemBranding.OEM_ADMIN_USERNAME, PASSWORD, TechClient.NULL_SESSION_ID), false, listener, null, null);
	}

	/** A technician logged in under login and password with the technician app's client, as technician() does */
	public TechClient technician(String login, String password) throws Exception {
		return new TechClient("en", null, "127.0.0.1", port, new TechCredentials(login, password, TechClient.NULL_SESSION_ID), false,
				new TechClientAdapter(), null, null);
	}

	/**
	 * The session window of tech's app taking the customer or machine id, joined as TechClient.startClient hands it
	 * over and the session UI joins it (SimpleDesktop.connect): a TechClient of its own in session mode on tech's
	 * session token, the connect request, and the remote desktop controller on that link, showing to ui.
	 */
	public Controller session(TechClient tech, String id, boolean isMachine, ClientUserInterface ui) throws Exception {
		ProxyConnectSettings settings = new ProxyConnectSettings();
		settings.host = "127.0.0.1";
		settings.port = port;
		TechCredentials own = tech.getTechCredentials();
		settings.credentials = new TechCredentials(tech.getTechUser().isServerAdmin() ? null : own.getUsername(), own.getPassword(),
				tech.getSessionID());
		settings.customerOrMachineID = id;
		settings.isMachine = isMachine;
		settings.retry = true;
		TechClient tc = new TechClient("NO LANGFILE NEEDED", Language.DEFLANG, settings.host, settings.port, settings.credentials, true,
				new TechClientAdapter(), null);
		BCUtil sessionBCU;
		try {
			sessionBCU = tc.connect(System.currentTimeMillis(), settings);
		} catch (Exception refused) {
			tc.disconnect("session refused");
			throw refused;
		}
		Controller con = new Controller(false);
		con.setGUI(ui);
		con.connectToProxy(settings, null, null, tc.getConnectedSocketAndInvalidateTC(), tc.getConnectedInputStream(),
				tc.getConnectedOutputStream(), null, sessionBCU, tc.getTechUser());
		return con;
	}

	/** The remote access service started in dir (its launcher folders and home there) for this server, named "group/name" */
	public Process service(File dir, String nameWithGroup) throws IOException {
		File config = new File(dir, "serviceconfig.xml");
		Files.write(config.toPath(), ("<ServiceConfig><Name>" + nameWithGroup + "</Name><Server>http://127.0.0.1:" + port
				+ "</Server></ServiceConfig>").getBytes(StandardCharsets.UTF_8));
		return java(dir, new String[] { "-Djw_home=" + new File(dir, "jw"), "-Duser.home=" + dir }, "com.syrorio.sgateway.SimpleGatewayService",
				config.getPath());
	}

	/** The one machine tech is shown, once it is online and named (waits up to a minute), or null */
	public static Machine onlineMachine(TechClient tech) throws Exception {
		return await(60000, () -> {
			Machine[] listed = tech.getEntireMachineList_Expensive();
			// named once the service has sent its name and group, after it first polled
			String[] group = listed.length == 1 ? listed[0].getMachineName().getGroup() : null;
			return group != null && group.length > 0 && listed[0].isAvailable() ? listed[0] : null;
		});
	}

	/** Asks every half second until the answer is not null or the time is up; returns the last answer */
	public static <T> T await(long millis, Callable<T> ask) throws Exception {
		long deadline = System.currentTimeMillis() + millis;
		while (true) {
			T answer = ask.call();
			if (answer != null || System.currentTimeMillis() > deadline) {
				return answer;
			}
			Thread.sleep(500);
		}
	}

	/** Starts the server and waits (bounded) until its web side answers GET / with 200. */
	public void start() throws Exception {
		server = java(dir, new String[] { "-Duser.home=" + new File(dir, "home") }, ProxyServerStartup.class.getName());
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
				throw new IllegalStateException("server did not serve its web page:\n" + tail("launch.log") + tail("server.log"));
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
