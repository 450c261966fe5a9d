package com.syrorio.sgateway;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syrorio.shelp.mdupload.LossyTest;
import com.syrorio.shelp.mdupload.fs.GFile;
import com.syrorio.shelp.mdupload.fs.LocalFS;
import com.syrorio.shelp.mdupload.fs.TechClientFS;
import com.syrorio.shelp.proxy.ServerInstall;
import com.syrorio.shelp.proxy.techclient.RAClient;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TechClientAdapter;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.tests.AccessLoad;

import dortanix.jwutils.JWGenericOS;
import utils.multiplex.FastBoutBuffer;
import utils.osstats.ip.IpStats;
import utils.osstats.types.BasicInfo;
import utils.stream.OpenBoutPool;
import utils.stream.OpenByteArrayOutputStream;

/**
 * The remote access service started against a server registers its machine under the name and group of its
 * serviceconfig.xml, the technician sees it, and the stop command takes it offline; a machine the technician
 * blocks is dropped, and a service whose server is not up yet registers once it is. A machine shows its details (OS,
 * host name, hardware) once registered, and its load (CPU, memory, disks) once a technician switches its monitoring on.
 * It reaches a udp:// server, an empty name is the host name; it answers what technicians send the machine: its
 * files, a wake request for an offline machine, its configuration behind the machine password. AccessLoad's simulated
 * machine and LossyTest's two ends, built on the service's message code and UDP transport, do their jobs.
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
		return startService(nameWithGroup, "http");
	}

	/** A service named nameWithGroup for the server reached over protocol (http or udp) */
	File startService(String nameWithGroup, String protocol) throws Exception {
		File dir = tmp.newFolder();
		File config = new File(dir, "serviceconfig.xml");
		Files.write(config.toPath(), ("<ServiceConfig><Name>" + nameWithGroup + "</Name><Server>" + protocol + "://127.0.0.1:" + install.port
				+ "</Server></ServiceConfig>").getBytes(StandardCharsets.UTF_8));
		processes.add(ServerInstall.java(dir, options(dir), SimpleGatewayService.class.getName(), config.getPath()));
		return dir;
	}

	static String output(File dir, Class<?> mainClass) throws Exception {
		File out = new File(dir, mainClass.getName() + ".out");
		return out.exists() ? new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8) : "";
	}

	static String[] options(File dir) {
		return new String[] { "-Djw_home=" + new File(dir, "jw"), "-Duser.home=" + dir };
	}

	/** The machine the server sends the technician under that name and group, or null */
	Machine machine(String name, String group) throws Exception {
		String[] path = group == null ? new String[0] : new String[] { group };
		for (Machine m : tech.getEntireMachineList_Expensive()) {
			String[] listed = m.getMachineName().getGroup();
			if (name.equals(m.getMachineName().getName()) && Arrays.equals(listed == null ? new String[0] : listed, path)) {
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

	@Test(timeout = 240000)
	public void technicianListsAFolderOfTheMachineAndCopiesAFileEachWay() throws Exception {
		install = new ServerInstall(tmp.newFolder());
		startServer();
		startService("Office/Files PC");
		Machine machine = awaitMachine("Files PC", "Office", true);
		assertNotNull(machine);
		File folder = tmp.newFolder();
		Files.write(new File(folder, "report.txt").toPath(), "on the machine".getBytes(StandardCharsets.UTF_8));

		// the Access tab's file browser lists through the server (TechClientFS)
		TechClientFS fs = new TechClientFS(tech, machine.getMachineID());
		assertTrue(fs.listRoots().length > 0);
		GFile[] listed = fs.listDir(LocalFS.getFile(folder));
		assertEquals(1, listed.length);
		assertEquals("report.txt", listed[0].name);

		// and copies over a machine stream patched through the server (RAClient), as it does before a copy
		RAClient copies = tech.getRAClient(machine.getMachineID());
		try {
			File upload = new File(tmp.newFolder(), "from the technician.bin");
			byte[] data = new byte[300000];
			new Random(1).nextBytes(data);
			Files.write(upload.toPath(), data);
			copies.uploadIntoDir(upload, LocalFS.getFile(folder), null);
			assertArrayEquals(data, Files.readAllBytes(new File(folder, upload.getName()).toPath()));

			File downloaded = copies.downloadIntoDir(tmp.newFolder(), listed[0], null);
			assertEquals("on the machine", new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));
		} finally {
			copies.shutdown("test done");
		}
	}

	@Test(timeout = 240000)
	public void wakeRequestForAnOfflineMachineIsSentByAnOnlineOne() throws Exception {
		assumeTrue("this machine has a network adapter to wake", Arrays.stream(IpStats.getIpStats()).anyMatch(a -> a.macAddress.length() > 0));
		install = new ServerInstall(tmp.newFolder());
		startServer();
		File awake = startService("Office/Awake PC");
		File asleep = startService("Office/Asleep PC");
		Machine online = awaitMachine("Awake PC", "Office", true);
		// the machine reported its network adapters while online
		assertNotNull(ServerInstall.await(60000, () -> {
			Machine m = machine("Asleep PC", "Office");
			return m != null && m.getMachineInfo().getLocalIpMacs().length > 0 ? m : null;
		}));
		Process stop = ServerInstall.java(asleep, options(asleep), SimpleGatewayServiceStop.class.getName());
		processes.add(stop);
		assertTrue(stop.waitFor(60, TimeUnit.SECONDS));
		Machine offline = awaitMachine("Asleep PC", "Office", false);
		assertNotNull(offline);

		// as the Access tab's wake button asks a machine on the offline one's network
		tech.bufferWolRequest(online, offline.getMachineInfo().getNetAdapters());
		tech.doBufferedWolsNow();
		String sent = "[WOL] WOL sent to /" + Arrays.stream(offline.getMachineInfo().getNetAdapters()).filter(a -> a.mac.length() > 0).findFirst().get().ip;
		assertNotNull("magic packet sent", ServerInstall.await(60000, () -> output(awake, SimpleGatewayService.class).contains(sent) ? true : null));
	}

	@Test(timeout = 240000)
	public void udpServerIsReachedAndAnEmptyNameIsTheHostName() throws Exception {
		install = new ServerInstall(tmp.newFolder());
		startServer();
		// the configure window's defaults: a udp:// server, and an empty name saved as AUTODETECT
		startService("Office/AUTODETECT", "udp");
		startService("", "http");
		String host = JWGenericOS.getInstance().getHostname();
		Machine overUdp = awaitMachine(host, "Office", true);
		assertNotNull("registered over UDP under the host name", overUdp);
		assertEquals(Machine.PROTOCOL_UDP, overUdp.getPollingProtocol());
		assertNotNull("no group, the host name", awaitMachine(host, null, true));
	}

	@Test(timeout = 240000)
	public void technicianReadsAndReplacesTheConfigurationBehindTheMachinePassword() throws Exception {
		install = new ServerInstall(tmp.newFolder());
		startServer();
		File service = startService("Office/Configured PC");
		Machine machine = awaitMachine("Configured PC", "Office", true);
		assertNotNull(machine);

		// as the Access tab's configure panel: no password is set yet
		SimpleGatewayConfig config = tech.getServiceConfigViaSecMsg(machine.getMachineID(), null);
		assertEquals("Office/Configured PC", config.getName());
		config.setName("Office/Renamed PC");
		config.setPassword("machine password");
		tech.storeServiceConfigViaSecMsg(machine.getMachineID(), null, config);
		assertNotNull("renamed", awaitMachine("Renamed PC", "Office", true));
		assertTrue(new String(Files.readAllBytes(new File(service, "serviceconfig.xml").toPath()), StandardCharsets.UTF_8)
				.contains("<Name>Office/Renamed PC</Name>"));
		try {
			tech.getServiceConfigViaSecMsg(machine.getMachineID(), null);
			fail("the machine password is wanted");
		} catch (TechClient.PasswordRequiredException expected) {
		}
		assertEquals("Office/Renamed PC", tech.getServiceConfigViaSecMsg(machine.getMachineID(), "machine password").getName());
	}

	@Test(timeout = 240000)
	public void accessLoadsSimulatedMachineClaimsItsIdAndSendsItsName() throws Exception {
		install = new ServerInstall(tmp.newFolder());
		startServer();
		File dir = tmp.newFolder();
		processes.add(ServerInstall.java(dir, new String[0], AccessLoadMachine.class.getName(), "http://127.0.0.1:" + install.port));
		// the first simulated machine's name, from AccessLoad's seeded identities
		String name = "Thin RA Service " + Math.abs(new Random(0).nextLong());
		Machine named = awaitMachine(name, null, true);
		assertNotNull("named machine listed:\n" + output(dir, AccessLoadMachine.class), named);
	}

	/** AccessLoad with one simulated machine for the server at the URL given */
	public static class AccessLoadMachine {
		public static void main(String[] args) throws Exception {
			AccessLoad.startup(args[0]);
			AccessLoad.addSim(false);
			Thread.sleep(Long.MAX_VALUE);
		}
	}

	@Test(timeout = 120000)
	public void lossyTestsReceivingEndStaysAndReceivesWhatTheOtherSends() throws Exception {
		int low, high;
		try (DatagramSocket a = new DatagramSocket(0); DatagramSocket b = new DatagramSocket(0)) {
			low = Math.min(a.getLocalPort(), b.getLocalPort());
			high = Math.max(a.getLocalPort(), b.getLocalPort());
		}
		// the end with the higher port receives, the other sends
		File receiverDir = tmp.newFolder(), senderDir = tmp.newFolder();
		Process receiver = ServerInstall.java(receiverDir, new String[0], LossyTest.class.getName(), "" + high, "127.0.0.1", "" + low);
		processes.add(receiver);
		processes.add(ServerInstall.java(senderDir, new String[0], LossyTest.class.getName(), "" + low, "127.0.0.1", "" + high));
		assertNotNull("received", ServerInstall.await(60000, () -> output(receiverDir, LossyTest.class).contains("Lossy: 20000") ? true : null));
		assertTrue("receiver still listening", receiver.isAlive());
	}

	/** The machine stream's buffer of a feather: what arrived before the link ended is still read after it */
	@Test
	public void dataThatArrivedBeforeTheLinkEndedIsStillRead() throws Exception {
		FastBoutBuffer feather = new FastBoutBuffer(FastBoutBuffer.DEFAULT_BUFFER, new OpenBoutPool(10, 1024));
		OpenByteArrayOutputStream last = new OpenByteArrayOutputStream();
		last.write("last block of the file".getBytes(StandardCharsets.UTF_8));
		feather.add(last);
		feather.setClosed();
		assertEquals("last block of the file", new String(feather.readAllBytes(), StandardCharsets.UTF_8));
	}
}
