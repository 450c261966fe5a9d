package com.syrorio.shelp.proxy.reporting;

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

import com.syrorio.shelp.proxy.ServerInstall;
import com.syrorio.shelp.proxy.config.LazyHashPassword;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.reporting.ReportRequest;

/**
 * The Access tab's machine report (ReportingClient: requestReport of an inventory report on all machines), which the
 * server builds as a CSV from its machine registry: the machine a remote access service registered is a row, with its
 * name, group, ID and state, before the service has sent any hardware or network details; a technician whose group
 * may not see the machine gets a report without it.
 */
public class AccessReportTest {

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

	/** The inventory report on all machines, as the Access tab's report dialog asks for it */
	String report(TechClient client) throws Exception {
		ReportRequest request = new ReportRequest();
		request.reportOnAllMachines();
		request.reportType = ReportRequest.TYPE_ACCESS_HARDWARE;
		File file = tmp.newFile();
		client.requestReport(request).exportTo(file);
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test(timeout = 240000)
	public void inventoryReportListsTheMachinesTheTechnicianMaySee() throws Exception {
		// group Helpdesk sees only machines in group "Lab"; bob is in it
		install = new ServerInstall(tmp.newFolder(), "<TechGroup id=\"2\" name=\"Helpdesk\"><MachineFilter><RemoteAccess>true</RemoteAccess>"
				+ "<IsShow>true</IsShow><FieldNameToFilter>Filter_Group</FieldNameToFilter><CheckAction>0</CheckAction>"
				+ "<CheckActionText>Lab</CheckActionText></MachineFilter></TechGroup><Technician id=\"3\"><Login>bob</Login>"
				+ "<TechHashedPassword>" + LazyHashPassword.createWithNewPassword("bobs password").getHashedPassword()
				+ "</TechHashedPassword><InGroup>2</InGroup></Technician>");
		install.start();
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());
		tech = install.technician();
		service = install.service(tmp.newFolder(), "Office/Reception PC");
		Machine machine = ServerInstall.onlineMachine(tech);
		assertNotNull("machine listed online", machine);

		String csv = report(tech);
		assertTrue(csv, csv.startsWith("CSV Remote Access Service Hardware Report\n"));
		assertTrue(csv, csv.contains("\nName, Group, ID, Availability,"));
		assertTrue(csv, csv.contains("\nReception PC, Office, " + machine.getMachineID() + ", Online, "));

		bob = install.technician("bob", "bobs password");
		// with no machine to list, the report is empty
		assertEquals("", report(bob));
	}
}
