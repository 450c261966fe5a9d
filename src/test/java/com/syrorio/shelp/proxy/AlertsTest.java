package com.syrorio.shelp.proxy;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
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
import com.syrorio.shelp.proxy.logging.access.RemoteMachineOffline;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.proxy.types.ServerEvent;
import com.syrorio.shelp.proxy.types.alertlocs.StaticListAloc;
import com.syrorio.shelp.proxy.types.alerts.BasicAlert;

import utils.loggingframework.filters.LogFilter;
import utils.loggingframework.targets.httppost.HTTPPostTarget;

/**
 * Monitoring alerts, defined as the Alerts screen does it (newAlert, then updateAlerts with the details): an alert
 * on the machine is allocated to it and reaches its remote access service, which acknowledges the alert set (the
 * machine's alert clock); a "machine offline" server event, filtered to the machine by name, fires its action (an
 * HTTP post of the event) once the service dies and the machine times out, while the same event for another machine
 * stays quiet. The technician notification action is switched off in this version (Switches.TECH_NOTIFY_ACTION),
 * and the service evaluates no machine-side thresholds, so the post is the observable action.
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
		ServerEvent event = new ServerEvent();
		event.setName(new MachineName(machineName + " offline"));
		tech.newAlert(event);
		event.setLogEventIDs(new String[] { RemoteMachineOffline.ID });
		event.setFilters(new LogFilter[] { new LogFilter(RemoteMachineOffline.ID, false, "machineName", LogFilter.EQUALS, machineName) });
		HTTPPostTarget post = new HTTPPostTarget();
		post.postURL = "http://127.0.0.1:" + receiver.getAddress().getPort() + path;
		event.setTarget(post);
		tech.updateAlerts(new ResourceContainer[] { event });
		return event;
	}

	@Test(timeout = 300000)
	public void alertsReachTheMachineAndMachineOfflineActsForThatMachineOnly() throws Exception {
		receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/", x -> {
			posts.add(x.getRequestURI().getPath() + "?" + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		receiver.start();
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
