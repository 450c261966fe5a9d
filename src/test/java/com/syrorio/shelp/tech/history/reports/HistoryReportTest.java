package com.syrorio.shelp.tech.history.reports;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syrorio.shelp.common.history.SearchConfig;
import com.syrorio.shelp.proxy.ServerInstall;
import com.syrorio.shelp.proxy.SessionHistoryRepository;
import com.syrorio.shelp.proxy.config.LazyHashPassword;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.SupportSession;
import com.syrorio.shelp.tech.reporting.ReportRequest;

/**
 * The History tab's reports (HistorySearchPanel: the month's search, then requestReport), built by the server from
 * the session history it keeps: the session report is a CSV row per session, the technicians report in PDF
 * (TechnicianActivityReport through PdfReportUtil) and CSV totals the sessions per technician. Unlicensed, the server
 * starts no session of its own, so the record is one a server leaves, of a support session bob took this month.
 */
public class HistoryReportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ServerInstall install;
	final String jwHome = System.getProperty("jw_home");
	TechClient tech;

	@Before
	public void tempLauncherFolders() throws Exception {
		System.setProperty("jw_home", tmp.newFolder().getPath());
	}

	@After
	public void stopAll() throws Exception {
		if (tech != null) {
			tech.disconnect("test done");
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

	/** The report of the given type (and PDF or not) on this month's history, as the History tab asks for it */
	String report(long now, int type, boolean pdf) throws Exception {
		SearchConfig search = new SearchConfig();
		search.setStartTime(now);
		search.setEndTime(now);
		search.roundStartAndEndTimesToStartAndEndOfMonth();
		search.setDescendingOrder();
		ReportRequest request = new ReportRequest();
		request.reportOnHistory(search);
		request.reportType = type;
		if (pdf) {
			request.setPDF();
		}
		File file = new File(tmp.getRoot(), request.getReportFileName(0));
		tech.requestReport(request).exportTo(file);
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
	}

	/** With no technician's session on record the technicians report still charts them: a PDF, not an empty file */
	@Test(timeout = 180000)
	public void technicianReportWithNoSessionsIsAPdf() throws Exception {
		install = new ServerInstall(tmp.newFolder());
		install.start();
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());
		tech = install.technician();
		assertTrue(report(System.currentTimeMillis(), ReportRequest.TYPE_HISTORY_TECH_ACTIVITY, true).startsWith("%PDF-"));
	}

	@Test(timeout = 240000)
	public void sessionAndTechnicianReportsListTheSessionOnRecord() throws Exception {
		install = new ServerInstall(tmp.newFolder(), "<Technician id=\"3\"><Login>bob</Login><TechHashedPassword>"
				+ LazyHashPassword.createWithNewPassword("bobs password").getHashedPassword() + "</TechHashedPassword></Technician>");
		// bob's support session of 90 minutes, saved as SessionHistoryRepository.registerSession saves it
		long now = System.currentTimeMillis();
		SupportSession session = SupportSession.createTestSession();
		session.setSessionID("support-1");
		session.setStartTime(now);
		session.setDuration(90 * 60000L);
		session.setTechnicianUsername("bob");
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		File month = new File(install.dir, SessionHistoryRepository.getFolderFor(c.get(Calendar.YEAR), c.get(Calendar.MONTH)).getPath());
		month.mkdirs();
		Files.write(new File(month, new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS").format(now) + "-S_support-1"
				+ SessionHistoryRepository.EXTENSION).toPath(), session.toXML().getBytes(StandardCharsets.UTF_8));
		install.start();
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());
		tech = install.technician();

		// the history is indexed in the background at start: asked again until the row is there
		String sessions = ServerInstall.await(60000, () -> {
			String csv = report(now, ReportRequest.TYPE_HISTORY_SESSIONS, false);
			return csv.contains("\nSupport,") ? csv : null;
		});
		assertNotNull("session row", sessions);
		String[] lines = sessions.trim().split("\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0].startsWith("Session Type,Remote Entity,Group,Technician Username"));
		String[] row = lines[1].split(",");
		assertEquals("bob", row[3]);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS").format(now), row[5]);
		assertEquals("90", row[6]);

		assertTrue(report(now, ReportRequest.TYPE_HISTORY_TECH_ACTIVITY, true).startsWith("%PDF-"));
		String technicians = report(now, ReportRequest.TYPE_HISTORY_TECH_ACTIVITY, false);
		assertTrue(technicians, technicians.startsWith(",bob,"));
		assertTrue(technicians, technicians.contains("\nSupport Sessions,1,"));
		assertTrue(technicians, technicians.contains("\nTotal Support mins,90,"));
	}
}
