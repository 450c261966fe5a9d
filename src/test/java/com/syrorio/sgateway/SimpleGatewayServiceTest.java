package com.syrorio.sgateway;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syrorio.shelp.proxy.ServerInstall;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TechClientAdapter;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;

import dortanix.jwutils.JWGenericOS;
import utils.osstats.types.BasicInfo;

/**
 * The remote access service started against a server registers its machine under the name and group of its
 * serviceconfig.xml, the technician sees it, and the stop command takes it offline; a machine the technician
 * blocks is dropped, and a service whose server is not up yet registers once it is. A machine shows its details (OS,
 * host name, hardware) once registered, and its load (CPU, memory, disks) once a technician switches its monitoring on.
 */
public class SimpleGatewayServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ServerInstall install;
	/** The launcher folders of the technician client in this JVM are a temp folder */
	final String jwHome = System.getProperty("jw_home");
	TechClient tech;
	final List<Process> processes = new ArrayList<Process>();

	@Before
	public void tempLauncherFolders() throws Exception {
		System.setProperty("jw_home", tmp.newFolder().getPath());
	}

	@After
	public void stopAll() throws Exception {
		if (tech != null) {
			tech.disconnect("test done");
		}
		for (Process p : processes) {
			p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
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

	/** The machines as the server last pushed them to the technician (the Access tab's subscribed machines) */
	final Map<String, Machine> pushed = Collections.synchronizedMap(new HashMap<String, Machine>());

	void startServer() throws Exception {
		install.start();
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());
		tech = install.technician(new TechClientAdapter() {
			@Override
			public void machineDataChanged(Machine machine) {
				pushed.put(machine.getMachineID(), machine);
			}
		});
	}

	/** A service in a folder of its own (its launcher folders under jw_home there), named nameWithGroup */
	File startService(String nameWithGroup) throws Exception {
		File dir = tmp.newFolder();
		File config = new File(dir, "serviceconfig.xml");
		Files.write(config.toPath(), ("<ServiceConfig><Name>" + nameWithGroup + "</Name><Server>http://127.0.0.1:" + install.port
				+ "</Server></ServiceConfig>").getBytes(StandardCharsets.UTF_8));
		processes.add(ServerInstall.java(dir, options(dir), SimpleGatewayService.class.getName(), config.getPath()));
		return dir;
	}

	static String[] options(File dir) {
		return new String[] { "-Djw_home=" + new File(dir, "jw"), "-Duser.home=" + dir };
	}

	/** The machine the server sends the technician under that name and group, or null */
	Machine machine(String name, String group) throws Exception {
		for (Machine m : tech.getEntireMachineList_Expensive()) {
			if (name.equals(m.getMachineName().getName()) && Arrays.equals(m.getMachineName().getGroup(), new String[] { group })) {
				return m;
			}
		}
		return null;
	}

	Machine awaitMachine(String name, String group, boolean online) throws Exception {
		return ServerInstall.await(60000, () -> {
			Machine m = machine(name, group);
			return m != null && m.isAvailable() == online ? m : null;
		});
	}

	@Test(timeout = 240000)
	public void registersItsMachineWhichTheTechnicianSeesAndStopTakesItOffline() throws Exception {
		install = new ServerInstall(tmp.newFolder());
		startServer();
		File service = startService("Office/Reception PC");
		assertNotNull("machine listed online", awaitMachine("Reception PC", "Office", true));
		assertTrue(Arrays.asList(tech.getEntireMachineGroupList()).stream().anyMatch(g -> Arrays.equals(g, new String[] { "Office" })));

		Process stop = ServerInstall.java(service, options(service), SimpleGatewayServiceStop.class.getName());
		processes.add(stop);
		assertTrue("stop command ended", stop.waitFor(60, TimeUnit.SECONDS));
		assertTrue("service ended", processes.get(0).waitFor(30, TimeUnit.SECONDS));
		assertNotNull("machine listed offline", awaitMachine("Reception PC", "Office", false));
	}

	@Test(timeout = 240000)
	public void machineShowsItsDetailsAndOnceMonitoredItsLoadToTheTechnician() throws Exception {
		install = new ServerInstall(tmp.newFolder());
		startServer();
		startService("Office/Details PC");
		Machine machine = awaitMachine("Details PC", "Office", true);
		assertNotNull(machine);
		MachineInfo details = ServerInstall.await(60000, () -> {
			MachineInfo info = machine("Details PC", "Office").getMachineInfo();
			return info.getHostname() != null && info.getHardwareDetails() != null ? info : null;
		});
		assertNotNull("details sent on registering", details);
		assertEquals(JWGenericOS.getInstance().getHostname(), details.getHostname());
		assertEquals(JWGenericOS.getInstance().getOSDescription().getFullName(), details.getOsNameWithBitness());
		assertEquals(BasicInfo.getBasicInfo().memoryTotalBytes, details.getHardwareDetails().memoryTotalBytes);
		assertTrue(details.getNetAdapters().length > 0);

		// the Access tab subscribes to the machine and switches its monitoring on
		tech.addMachinesToSubscribeList(List.of(machine));
		tech.sendSubscribeList();
		tech.subscribeToMachinesExpensive(List.of(machine), null);
		tech.switchMonitoring(true, List.of(machine.getMachineID()));
		MachineInfo load = ServerInstall.await(120000, () -> {
			Machine m = pushed.get(machine.getMachineID());
			MachineInfo info = m == null ? null : m.getMachineInfo();
			// the newest samples are last; memory in use is never 0 %
			return info != null && info.isMonitoring() && info.getMem()[9] > 0 && info.getDiskInfo() != null && info.getDiskInfo().length > 0
					&& info.getProcessInfo().length > 0 ? info : null;
		});
		assertNotNull("load shown", load);
		assertTrue(load.getDiskInfo()[0].name.startsWith("/"));
		assertTrue(load.getDiskInfo()[0].percentage > 0 && load.getDiskInfo()[0].percentage <= 100);
		assertTrue(load.getCpu()[9] >= 0 && load.getMem()[9] <= 100);
	}

	@Test(timeout = 240000)
	public void machineBlockedByTechnicianIsDroppedAndTheBlockKept() throws Exception {
		install = new ServerInstall(tmp.newFolder());
		startServer();
		startService("Office/Blocked PC");
		Machine machine = awaitMachine("Blocked PC", "Office", true);
		assertNotNull(machine);

		tech.addBlockedMachines(new Machine[] { machine });
		assertNotNull("dropped from the list", ServerInstall.await(60000, () -> machine("Blocked PC", "Office") == null ? true : null));
		String config = new String(Files.readAllBytes(new File(install.dir, "configuration/serverconfig.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue("block saved", config.contains("<BlockedMachine id=\"" + machine.getMachineID() + "\""));
	}

	@Test(timeout = 240000)
	public void serviceStartedBeforeItsServerRegistersOnceTheServerIsUp() throws Exception {
		install = new ServerInstall(tmp.newFolder());
		File service = startService("Office/Early PC");
		File out = new File(service, SimpleGatewayService.class.getName() + ".out");
		assertNotNull("poll refused while the server is down", ServerInstall.await(60000,
				() -> out.exists() && new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).contains("Unable to poll") ? true : null));
		startServer();
		// its poll registers it at once; its name follows over the secure messenger, whose first try waits a minute
		Machine[] machines = ServerInstall.await(60000, () -> {
			Machine[] listed = tech.getEntireMachineList_Expensive();
			return listed.length == 1 && listed[0].isAvailable() ? listed : null;
		});
		assertNotNull("machine listed online", machines);
	}
}
