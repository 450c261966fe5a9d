package com.syrorio.shelp.proxy;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syrorio.sdesktop.interfaces.ClientUserInterfaceAdapter;
import com.syrorio.sgateway.SimpleGatewayService;
import com.syrorio.shelp.proxy.config.LazyHashPassword;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;

/**
 * Remote access through the server: a technician connects to the machine the remote access service registered, the
 * way its session window joins. The server has the service call back and only then applies its rules: a technician
 * whose group may not see the machine is refused it, and a server without a licence (evaluation mode) allows no
 * connected session, so the admin is refused with the licence note.
 */
public class RemoteAccessSessionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ServerInstall install;
	final String jwHome = System.getProperty("jw_home");
	TechClient tech, bob;
	Process service;

	@Before
	public void tempLauncherFolders() throws Exception {
		System.setProperty("jw_home", tmp.newFolder().getPath());
	}

	@After
	public void stopAll() throws Exception {
		for (TechClient t : new TechClient[] { tech, bob }) {
			if (t != null) {
				t.disconnect("test done");
			}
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

	/** The server with moreConfig, the admin logged in, and a service registered as Office/Reception PC; its machine */
	Machine startWithMachine(String moreConfig) throws Exception {
		install = new ServerInstall(tmp.newFolder(), moreConfig);
		install.start();
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());
		tech = install.technician();
		File dir = tmp.newFolder();
		File config = new File(dir, "serviceconfig.xml");
		Files.write(config.toPath(), ("<ServiceConfig><Name>Office/Reception PC</Name><Server>http://127.0.0.1:" + install.port
				+ "</Server></ServiceConfig>").getBytes(StandardCharsets.UTF_8));
		service = ServerInstall.java(dir, new String[] { "-Djw_home=" + new File(dir, "jw"), "-Duser.home=" + dir },
				SimpleGatewayService.class.getName(), config.getPath());
		Machine machine = ServerInstall.await(60000, () -> {
			Machine[] listed = tech.getEntireMachineList_Expensive();
			return listed.length == 1 && listed[0].isAvailable() ? listed[0] : null;
		});
		assertNotNull("machine listed online", machine);
		return machine;
	}

	@Test(timeout = 240000)
	public void serviceCallsBackAndEvaluationModeRefusesTheSession() throws Exception {
		Machine machine = startWithMachine("");
		// the licence note comes only with the machine's call-back link in hand (without it: "did not respond")
		try {
			install.session(tech, machine.getMachineID(), true, new ClientUserInterfaceAdapter());
			fail("a server without a licence ran a remote access session");
		} catch (SessionLimitExceededException x) {
			assertEquals("No valid license installed", x.getMessage());
		}
	}

	@Test(timeout = 240000)
	public void technicianWhoseGroupMayNotSeeTheMachineIsRefusedIt() throws Exception {
		// group Helpdesk sees only machines in group "Lab"; bob is in it
		Machine machine = startWithMachine("<TechGroup id=\"2\" name=\"Helpdesk\"><MachineFilter><RemoteAccess>true</RemoteAccess>"
				+ "<IsShow>true</IsShow><FieldNameToFilter>Filter_Group</FieldNameToFilter><CheckAction>0</CheckAction>"
				+ "<CheckActionText>Lab</CheckActionText></MachineFilter></TechGroup><Technician id=\"3\"><Login>bob</Login>"
				+ "<TechHashedPassword>" + LazyHashPassword.createWithNewPassword("bobs password").getHashedPassword()
				+ "</TechHashedPassword><InGroup>2</InGroup></Technician>");
		bob = install.technician("bob", "bobs password");
		assertEquals(0, bob.getEntireMachineList_Expensive().length);
		try {
			install.session(bob, machine.getMachineID(), true, new ClientUserInterfaceAdapter());
			fail("bob was given a machine his group may not see");
		} catch (Exception x) {
			assertEquals("Machine is not visible to this user", x.getMessage());
		}
	}
}
