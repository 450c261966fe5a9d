package com.syrorio.shelp.proxy;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResult;
import com.syrorio.shelp.proxy.alerts.AlertRegistry;
import com.syrorio.shelp.proxy.logging.access.RemoteMachineOffline;
import com.syrorio.shelp.proxy.logging.alerts.LocatedAlertLogEvent;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.proxy.types.ServerEvent;
import com.syrorio.shelp.proxy.types.alertlocs.StaticListAloc;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.alerts.BasicAlert;
import com.syrorio.shelp.proxy.types.alerts.threshold.MemoryUsageThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.ToolboxDatapointThreshold;

import utils.loggingframework.filters.LogFilter;
import utils.loggingframework.targets.email.EmailTarget;
import utils.loggingframework.targets.email.EventEmailTemplate;
import utils.loggingframework.targets.httppost.HTTPPostTarget;

/**
 * Monitoring alerts, defined as the Alerts screen does it (newAlert, then updateAlerts with the details): an alert
 * on the machine is allocated to it and reaches its remote access service, which acknowledges the alert set (the
 * machine's alert clock); a "machine offline" server event, filtered to the machine by name, fires its action (an
 * HTTP post of the event) once the service dies and the machine times out, while the same event for another machine
 * stays quiet. The technician notification action is switched off in this version (Switches.TECH_NOTIFY_ACTION),
 * so the post is the observable action. An alert on a machine is raised from that machine's own stats: its
 * service's monitoring evaluates the alert's threshold and reports the trigger, on which the server runs the server
 * event of alert triggers (a post) and the alert's own trigger action, an e-mail through the server's SMTP settings.
 * The first alert added after the registry starts is saved, and a restarted registry loads it.
 */
public class AlertsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ServerInstall install;
	final String jwHome = System.getProperty("jw_home");
	TechClient tech;
	Process service;
	HttpServer receiver;
	/** The paths and bodies of the posts the alert actions made */
	final List<String> posts = Collections.synchronizedList(new ArrayList<String>());

	ServerSocket smtp;
	/** The mails the SMTP listener took */
	final List<String> mails = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void tempLauncherFolders() throws Exception {
		System.setProperty("jw_home", tmp.newFolder().getPath());
	}

	@After
	public void stopAll() throws Exception {
		if (tech != null) {
			tech.disconnect("test done");
		}
		if (receiver != null) {
			receiver.stop(0);
		}
		if (smtp != null) {
			smtp.close();
		}
		if (service != null) {
			service.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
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

	/** The Server Events pane's new event, then its details: machine offline for machineName, posted to path */
	ServerEvent offlineEvent(String machineName, String path) {
		return serverEvent(machineName + " offline", RemoteMachineOffline.ID,
				new LogFilter[] { new LogFilter(RemoteMachineOffline.ID, false, "machineName", LogFilter.EQUALS, machineName) }, path);
	}

	/** The Server Events pane's new event, then its details: on the log event with those filters, posted to path */
	ServerEvent serverEvent(String name, String logEventID, LogFilter[] filters, String path) {
		ServerEvent event = new ServerEvent();
		event.setName(new MachineName(name));
		tech.newAlert(event);
		event.setLogEventIDs(new String[] { logEventID });
		event.setFilters(filters);
		HTTPPostTarget post = new HTTPPostTarget();
		post.postURL = "http://127.0.0.1:" + receiver.getAddress().getPort() + path;
		event.setTarget(post);
		tech.updateAlerts(new ResourceContainer[] { event });
		return event;
	}

	void startReceiver() throws Exception {
		receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/", x -> {
			posts.add(x.getRequestURI().getPath() + "?" + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		receiver.start();
	}

	/** A local SMTP listener that takes every mail, keeping its envelope and text */
	void startSmtp() throws Exception {
		smtp = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (!smtp.isClosed()) {
				try (Socket sock = smtp.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
					OutputStream out = sock.getOutputStream();
					StringBuilder mail = new StringBuilder();
					out.write("220 127.0.0.1\r\n".getBytes(StandardCharsets.UTF_8));
					for (String line; (line = in.readLine()) != null;) {
						String command = line.toUpperCase();
						String reply = "250 OK";
						if (command.startsWith("DATA")) {
							out.write("354 go on\r\n".getBytes(StandardCharsets.UTF_8));
							for (String data; (data = in.readLine()) != null && !data.equals(".");) {
								mail.append(data).append('\n');
							}
							mails.add(mail.toString());
						} else if (command.startsWith("MAIL") || command.startsWith("RCPT")) {
							mail.append(line).append('\n');
						} else if (command.startsWith("QUIT")) {
							out.write("221 bye\r\n".getBytes(StandardCharsets.UTF_8));
							break;
						}
						out.write((reply + "\r\n").getBytes(StandardCharsets.UTF_8));
					}
				} catch (Exception x) {
					// closed
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@Test(timeout = 300000)
	public void alertsReachTheMachineAndMachineOfflineActsForThatMachineOnly() throws Exception {
		startReceiver();
		install = new ServerInstall(tmp.newFolder(), "<DefaultMachineTimeoutMS>10000</DefaultMachineTimeoutMS>");
		install.start();
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());
		tech = install.technician();
		service = install.service(tmp.newFolder(), "Office/Reception PC");
		Machine machine = ServerInstall.onlineMachine(tech);
		assertNotNull("machine listed online", machine);

		// the Alerts pane's new alert, then located on the machine and switched on
		LocatedAlert alert = new LocatedAlert(new BasicAlert());
		alert.setName(new MachineName("Reception PC watch"));
		tech.newAlert(alert);
		alert.setLocation(new StaticListAloc(new String[] { machine.getMachineID() }), null);
		alert.setActive(true);
		tech.updateAlerts(new ResourceContainer[] { alert });
		ServerEvent offline = offlineEvent("Reception PC", "/reception");
		ServerEvent other = offlineEvent("Other PC", "/other");

		ArrayList<String> stored = new ArrayList<String>();
		for (ResourceContainer rc : tech.getEntireAlertList_Expensive()) {
			stored.add(rc.getID() + (rc instanceof ServerEvent ? " " + ((ServerEvent) rc).getTarget().getID() : ""));
		}
		Collections.sort(stored);
		ArrayList<String> expected = new ArrayList<String>(List.of(alert.getID(), offline.getID() + " " + HTTPPostTarget.ID,
				other.getID() + " " + HTTPPostTarget.ID));
		Collections.sort(expected);
		assertEquals("stored with their actions", expected, stored);
		assertArrayEquals(new String[] { alert.getID() }, tech.getAllAlertIDsForMachine(machine));
		// the service echoes the alert clock of the set it got; the alert's own clock is at most that
		long alertClock = ((LocatedAlert) alertOf(alert.getID())).getAlert().getModifiedClock();
		assertTrue(alertClock > 0);
		assertNotNull("the service acknowledged the alert", ServerInstall.await(60000,
				() -> ServerInstall.onlineMachine(tech).getMachineInfo().getAlertModtime() >= alertClock ? true : null));

		service.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		// offline once its last poll's 10 s (the config's machine time-out) have run out, and 20 s more, on the registry's next 10 s check
		assertNotNull("the offline action ran", ServerInstall.await(180000, () -> posts.isEmpty() ? null : true));
		Thread.sleep(2000);
		assertEquals(1, posts.size());
		assertTrue(posts.get(0), posts.get(0).startsWith("/reception?"));
		assertTrue(posts.get(0), posts.get(0).contains("machineName=Reception+PC"));
		assertTrue(posts.get(0), posts.get(0).contains("machineGroups=Office"));
	}

	@Test(timeout = 300000)
	public void alertRaisedFromTheMachinesOwnStatsRunsItsEventActionAndMails() throws Exception {
		startReceiver();
		startSmtp();
		install = new ServerInstall(tmp.newFolder(), "<EmailSettingsEnabled>true</EmailSettingsEnabled><SmtpHost>127.0.0.1</SmtpHost><SmtpPort>"
				+ smtp.getLocalPort() + "</SmtpPort><SmtpFromName>Server</SmtpFromName><SmtpFromEmail>server@example.com</SmtpFromEmail>");
		install.start();
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());
		tech = install.technician();
		service = install.service(tmp.newFolder(), "Office/Reception PC");
		Machine machine = ServerInstall.onlineMachine(tech);
		assertNotNull("machine listed online", machine);
		ServerEvent triggers = serverEvent("Alert triggers", LocatedAlertLogEvent.ID, new LogFilter[0], "/triggered");

		// the Alerts pane's new alert: triggered once the machine's memory in use has been over 1 % for 2 s, mailing
		MemoryUsageThreshold memory = new MemoryUsageThreshold();
		memory.setTriggerPercent(1);
		memory.setTriggerOnOver(true);
		BasicAlert basic = new BasicAlert();
		ArrayList<ArrayList<Alert>> group = new ArrayList<ArrayList<Alert>>(List.of(new ArrayList<Alert>(List.of(memory))));
		basic.setTrigger(false, group, 2000);
		basic.setReset(false, new ArrayList<ArrayList<Alert>>(), 2000);
		LocatedAlert alert = new LocatedAlert(basic);
		alert.setName(new MachineName("Reception PC memory"));
		tech.newAlert(alert);
		alert.setLocation(new StaticListAloc(new String[] { machine.getMachineID() }), null);
		EventEmailTemplate template = new EventEmailTemplate();
		template.eventType = LocatedAlertLogEvent.ID;
		template.subject = "Alert ${alertName}";
		template.body = "${alertName} triggered on ${machineName}";
		EmailTarget mail = new EmailTarget();
		mail.toEmailAddresses = new String[] { "tech@example.com" };
		mail.storedEmailTemplates = new EventEmailTemplate[] { template };
		alert.setTriggerTarget(mail);
		alert.setActive(true);
		tech.updateAlerts(new ResourceContainer[] { alert });

		assertNotNull("raised on the server", ServerInstall.await(120000,
				() -> ((LocatedAlert) alertOf(alert.getID())).getTriggeredMachines().contains(machine.getMachineID()) ? true : null));
		assertArrayEquals(new String[] { alert.getID() }, ServerInstall.onlineMachine(tech).getMachineInfo().getTriggeredAlertIDs().toArray());
		assertNotNull("the server event's action ran", ServerInstall.await(30000, () -> posts.isEmpty() ? null : true));
		assertTrue(posts.get(0), posts.get(0).startsWith("/triggered?"));
		assertTrue(posts.get(0), posts.get(0).contains("machineName=Reception+PC"));
		assertNotNull("the alert's e-mail sent", ServerInstall.await(30000, () -> mails.isEmpty() ? null : true));
		assertTrue(mails.get(0), mails.get(0).contains("tech@example.com"));
		assertTrue(mails.get(0), mails.get(0).contains("Reception PC memory triggered on Reception PC"));
	}

	@Test(timeout = 60000)
	public void firstAlertAddedAfterStartIsSavedAndLoadedAgain() throws Exception {
		File dir = tmp.newFolder();
		AlertRegistry registry = new AlertRegistry();
		registry.setAlertDbDir(dir);
		registry.loadAllFromDisk();
		LocatedAlert alert = new LocatedAlert(new BasicAlert());
		alert.setName(new MachineName("Reception PC watch"));
		registry.add(alert);

		// the registry's save thread writes changes 10 s after they are asked
		assertNotNull("saved", ServerInstall.await(30000, () -> new File(dir, "alertsdb").exists() ? true : null));
		AlertRegistry restarted = new AlertRegistry();
		restarted.setAlertDbDir(dir);
		restarted.loadAllFromDisk();
		assertNotNull("loaded after a restart", restarted.get(alert.getID()));
	}

	@Test(timeout = 60000)
	public void toolCorollaryTakesItsPartnersResultOfTheSameSlot() throws Exception {
		ToolboxDatapointThreshold master = new ToolboxDatapointThreshold();
		master.setBlockCount(1);
		master.setBlockUnit(1);
		ToolboxDatapointThreshold corollary = (ToolboxDatapointThreshold) master.createCorollary();
		corollary.setIsCorollaryFor(master.getID());
		ToolBoxItem tool = new ToolBoxItem();
		tool.setID("corollary-tool");
		master.setMyLastRun(60000);
		master.setResult(tool, new ToolBoxResult(0, "", ""));
		// both reach the next slot together; the master's tool run ends a little later
		master.setMyLastRun(120000);
		corollary.setMyLastRun(120000);
		new Thread(() -> {
			try {
				Thread.sleep(500);
			} catch (InterruptedException x) {
			}
			master.setResult(tool, new ToolBoxResult(3, "", ""));
		}).start();
		assertEquals("this slot's return code", 3, corollary.getResult(tool).returnCode);
	}

	/** The alert with that ID as the server keeps it */
	ResourceContainer alertOf(String id) throws Exception {
		for (ResourceContainer rc : tech.getEntireAlertList_Expensive()) {
			if (rc.getID().equals(id)) {
				return rc;
			}
		}
		return null;
	}
}
