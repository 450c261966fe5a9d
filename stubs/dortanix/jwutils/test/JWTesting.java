package dortanix.jwutils.test;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dortanix.updater.JWLaunchProperties;

/**
 * Stand-in for the launcher test framework's reporting. A test driver runs a report server
 * (createReportServer: HTTP on 127.0.0.1) and gives the apps it starts its port (prepareTestInstance
 * sets the JWAutomation.ReportPort launch property). Those apps report attempts, successes,
 * failures, statuses and screenshots to it; its page lists them. An attempt without its success
 * in time counts as failed. An app started with JWAutomation.ReportBarrier waits after each
 * success it reports until the driver releases the barrier. Without a report server reports are
 * printed.
 */
public class JWTesting {

	public static final String JWA_REPORT_BARRIER = "JWAutomation.ReportBarrier";
	public static final String BARRIER_SET_COMPLETE = "BARRIER_SET_COMPLETE";
	public static final String JWA_REPORT_PORT = "JWAutomation.ReportPort";

	/** The report server of this JVM, if it has one */
	private static JWTesting server;

	private final HttpServer http;
	private final List<String[]> records = new ArrayList<String[]>();
	private final Map<String, Long> attempts = new HashMap<String, Long>();
	private long lastReport = System.currentTimeMillis();
	private long inactivityTimeout;
	private int barrierCount;
	private int barrierRound;
	private String latestBarrier;

	private JWTesting(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/report", ex -> {
			Map<String, String> f = form(ex);
			record(f.get("type"), f.get("name"), f.get("details"));
			reply(ex, "text/plain", "OK");
		});
		http.createContext("/barrier", ex -> {
			waitAtBarrier(form(ex).get("name"));
			reply(ex, "text/plain", "released");
		});
		http.createContext("/", ex -> reply(ex, "text/html", page()));
		http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		http.start();
		Thread checker = new Thread("JWTesting checker") {
			public void run() {
				while (true) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException x) {
						return;
					}
					check();
				}
			}
		};
		checker.setDaemon(true);
		checker.start();
	}

	public static JWTesting createReportServer() throws IOException {
		return createReportServer(0);
	}

	public static synchronized JWTesting createReportServer(int port) throws IOException {
		server = new JWTesting(port);
		System.out.println("[JWTesting] Report server on http://127.0.0.1:" + server.http.getAddress().getPort() + "/");
		return server;
	}

	/* ---------------- the report server ---------------- */

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> f = new HashMap<String, String>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				f.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return f;
	}

	private static void reply(HttpExchange ex, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	private synchronized void record(String type, String name, String details) {
		lastReport = System.currentTimeMillis();
		records.add(new String[] { new Date().toString(), type, name, details == null ? "" : details });
		if (type.equals("attempt"))
			attempts.put(name, lastReport + Long.parseLong(details.substring(0, details.indexOf(' '))));
		else if (type.equals("success") || type.equals("fail"))
			attempts.remove(name);
		System.out.println("[JWTesting] " + type + " " + name);
	}

	private void check() {
		List<String> expired = new ArrayList<String>();
		long now = System.currentTimeMillis();
		synchronized (this) {
			for (Iterator<Map.Entry<String, Long>> it = attempts.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, Long> e = it.next();
				if (e.getValue() < now) {
					expired.add(e.getKey());
					it.remove();
				}
			}
		}
		for (String name : expired)
			record("fail", name, "Timed out");
		if (inactivityTimeout > 0 && now - lastReport > inactivityTimeout)
			record("fail", "Inactivity", "No reports for " + inactivityTimeout + " ms");
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private synchronized String page() {
		StringBuilder sb = new StringBuilder("<html><body><h1>Test reports</h1><table border=1>");
		for (String[] r : records) {
			String details = r[1].equals("screenshot") ? "<img src=\"data:image/png;base64," + r[3] + "\">" : "<pre>" + html(r[3]) + "</pre>";
			sb.append("<tr><td>").append(r[0]).append("</td><td>").append(r[1]).append("</td><td>").append(html(r[2]))
					.append("</td><td>").append(details).append("</td></tr>");
		}
		return sb.append("</table></body></html>").toString();
	}

	private synchronized void waitAtBarrier(String name) {
		int round = barrierRound;
		barrierCount++;
		latestBarrier = name;
		while (round == barrierRound)
			try {
				wait();
			} catch (InterruptedException x) {
				return;
			}
	}

	/** Sets the launch properties of an app to be tested so that it reports here */
	public void prepareTestInstance(Properties props) {
		props.setProperty(JWA_REPORT_PORT, "" + http.getAddress().getPort());
	}

	public void openBrowser() throws IOException {
		Desktop.getDesktop().browse(URI.create("http://127.0.0.1:" + http.getAddress().getPort() + "/"));
	}

	/** Counts it as a failure when no report comes for that long */
	public void setInactivityTimeout(long ms) {
		inactivityTimeout = ms;
	}

	public void noMoreTestcases() {
		inactivityTimeout = 0;
		record("status", "Testing", "No more testcases");
	}

	public static int getBarrierCount() {
		synchronized (server) {
			return server.barrierCount;
		}
	}

	public static String getLatestBarrierReached() {
		synchronized (server) {
			return server.latestBarrier;
		}
	}

	public static void releaseAllAtBarrier() {
		synchronized (server) {
			server.barrierCount = 0;
			server.barrierRound++;
			server.notifyAll();
		}
	}

	/* ---------------- reporting ---------------- */

	public static boolean amTesting() {
		return JWLaunchProperties.getProperty(JWA_REPORT_PORT).length() > 0;
	}

	private static String post(String path, String type, String name, String details) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + JWLaunchProperties.getProperty(JWA_REPORT_PORT) + path).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(("type=" + URLEncoder.encode(type, StandardCharsets.UTF_8) + "&name=" + URLEncoder.encode(name, StandardCharsets.UTF_8)
						+ "&details=" + URLEncoder.encode(details, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
			}
			return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException x) {
			System.out.println("[JWTesting] Unable to report " + type + " " + name + ": " + x);
			return null;
		}
	}

	private static void report(String type, String name, String details) {
		JWTesting local;
		synchronized (JWTesting.class) {
			local = server;
		}
		if (local != null)
			local.record(type, name, details);
		else if (amTesting())
			post("/report", type, name, details);
		else
			System.out.println("[JWTesting] " + type + " " + name + " " + details);
	}

	public static void reportAttempt(String name, String details, long timeoutMS) {
		report("attempt", name, timeoutMS + " " + details);
	}

	public static void reportSuccess(String name) {
		report("success", name, "");
		if (amTesting() && JWLaunchProperties.getProperty(JWA_REPORT_BARRIER).length() > 0)
			post("/barrier", "barrier", name, "");
	}

	public static void reportFail(String name, String details) {
		report("fail", name, details);
	}

	public static void reportStandaloneSuccess(String name) {
		reportStandaloneSuccess(name, "");
	}

	public static void reportStandaloneSuccess(String name, String details) {
		report("success", name, details);
	}

	public static void reportStandaloneFail(String name) {
		reportFail(name, "");
	}

	public static void reportStandaloneFail(String name, Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		reportFail(name, sw.toString());
	}

	public static void reportStatus(String name, String status) {
		report("status", name, status);
	}

	/** Reports the status with the seconds left, each second until they are over */
	public static void countdownStatus(String name, String status, int seconds) {
		for (int s = seconds; s > 0; s--) {
			reportStatus(name, status + " (" + s + ")");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException x) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Reports a picture of the component.
	 *
	 * @param async report it from another thread, so the caller goes on at once
	 */
	public static void reportScreenshot(final String name, final Component c, boolean async) {
		Runnable r = () -> {
			try {
				BufferedImage img = new BufferedImage(Math.max(1, c.getWidth()), Math.max(1, c.getHeight()), BufferedImage.TYPE_INT_RGB);
				c.paintAll(img.getGraphics());
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(img, "PNG", png);
				report("screenshot", name, Base64.getEncoder().encodeToString(png.toByteArray()));
			} catch (IOException x) {
				x.printStackTrace();
			}
		};
		if (async)
			new Thread(r, "JWTesting screenshot").start();
		else
			r.run();
	}
}
