package com.syrorio.shelp.proxy;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syrorio.shelp.common.history.SearchConfig;
import com.syrorio.shelp.proxy.history.HistoryMetrics;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.SupportSession;
import com.syrorio.shelp.tech.history.HistoryListener;

/**
 * The session history: the server indexes the session records it keeps under configuration/history (with
 * LuceneIndexer, at start), and the technician's History tab search (requestNewHistorySearch for a month, answered
 * to its HistoryListener) returns the sessions of the searched months only. Unlicensed, the server starts no session
 * of its own, so the records are those a server leaves (e.g. from before an update or a restore): one from now and
 * one from an earlier month.
 */
public class SessionHistoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ServerInstall install;
	TechClient tech;
	final String jwHome = System.getProperty("jw_home");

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

	/** A support session record as SessionHistoryRepository.registerSession saves it */
	void record(String id, long start) throws Exception {
		record(id, start, SupportSession.createTestSession());
	}

	void record(String id, long start, SupportSession session) throws Exception {
		session.setSessionID(id);
		session.setStartTime(start);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(start);
		File month = new File(install.dir, SessionHistoryRepository.getFolderFor(c.get(Calendar.YEAR), c.get(Calendar.MONTH)).getPath());
		month.mkdirs();
		String name = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS").format(start) + "-S_" + id + SessionHistoryRepository.EXTENSION;
		Files.write(new File(month, name).toPath(), session.toXML().getBytes(StandardCharsets.UTF_8));
	}

	/** The History tab's listener: the IDs of the sessions of the last answer */
	final ArrayList<String> ids = new ArrayList<String>();
	boolean answered;

	void listen() {
		tech.addHistoryListener(new HistoryListener() {
			public byte getHistoryID() {
				return 0;
			}

			public void searchResults(ArrayList<AbstractSession> results, boolean addAll) {
				synchronized (ids) {
					for (AbstractSession s : results) {
						ids.add(s.getSessionID());
					}
					answered = true;
					ids.notifyAll();
				}
			}

			public void metricResults(HistoryMetrics metrics) {
			}
		});
	}

	/** The IDs the History tab's search for the month holding time gets, or null when none */
	ArrayList<String> search(long time) throws Exception {
		return search(time, null);
	}

	/** As search(time), with the words typed in the search field */
	ArrayList<String> search(long time, String text) throws Exception {
		// as HistoryPanel's timeline and NewSearchThread make it
		SearchConfig query = new SearchConfig();
		query.setTextFilter(text);
		query.setStartTime(time);
		query.setEndTime(time);
		query.roundStartAndEndTimesToStartAndEndOfMonth();
		query.setDescendingOrder();
		query.setMaxReturnedResults(100);
		synchronized (ids) {
			ids.clear();
			answered = false;
			tech.requestNewHistorySearch((byte) 0, query);
			long deadline = System.currentTimeMillis() + 20000;
			while (!answered && System.currentTimeMillis() < deadline) {
				ids.wait(1000);
			}
			assertTrue("the search was answered", answered);
			return ids.isEmpty() ? null : new ArrayList<String>(ids);
		}
	}

	/** The History tab's metrics (HistoryPanel's metrics search, asked at each login) of a server with no sessions */
	@Test(timeout = 180000)
	public void metricsOfAMonthWithNoSessionsAreAnswered() throws Exception {
		install = new ServerInstall(tmp.newFolder());
		install.start();
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());
		tech = install.technician();
		HistoryMetrics[] answer = new HistoryMetrics[1];
		tech.addHistoryListener(new HistoryListener() {
			public byte getHistoryID() {
				return 0;
			}

			public void searchResults(ArrayList<AbstractSession> results, boolean addAll) {
			}

			public void metricResults(HistoryMetrics metrics) {
				synchronized (answer) {
					answer[0] = metrics;
					answer.notifyAll();
				}
			}
		});
		SearchConfig query = new SearchConfig();
		query.setStartTime(System.currentTimeMillis());
		query.setEndTime(System.currentTimeMillis());
		query.setReturnMetricsOnly(true);
		query.roundStartAndEndTimesToStartAndEndOfMonth();
		query.setDescendingOrder();
		synchronized (answer) {
			tech.requestNewHistorySearch((byte) 0, query);
			long deadline = System.currentTimeMillis() + 30000;
			while (answer[0] == null && System.currentTimeMillis() < deadline) {
				answer.wait(1000);
			}
		}
		assertNotNull("metrics answered", answer[0]);
		assertEquals(0, java.util.Arrays.stream(answer[0].getAllSupportSessionCounts()).sum());
	}

	@Test(timeout = 240000)
	public void historySearchFindsTheSessionsOfTheSearchedMonthOnly() throws Exception {
		install = new ServerInstall(tmp.newFolder());
		long now = System.currentTimeMillis();
		// the first second of an earlier month (the first day of the oldest month on record is searched too)
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now - 40L * 24 * 3600 * 1000);
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1, 0, 0, 1);
		c.set(Calendar.MILLISECOND, 0);
		long earlier = c.getTimeInMillis();
		record("now-1", now);
		record("earlier-1", earlier);
		install.start();
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());
		tech = install.technician();
		listen();

		// the index is built in the background at start: asked again until it answers
		ArrayList<String> thisMonth = ServerInstall.await(60000, () -> search(now));
		assertNotNull("this month's session found", thisMonth);
		assertEquals("[now-1]", thisMonth.toString());
		assertEquals("[earlier-1]", String.valueOf(search(earlier)));
	}

	/** A search for two words finds the sessions that hold both of them, not those that hold one */
	@Test(timeout = 240000)
	public void historySearchForTwoWordsFindsTheSessionsHoldingBoth() throws Exception {
		install = new ServerInstall(tmp.newFolder());
		long now = System.currentTimeMillis();
		SupportSession both = SupportSession.createTestSession();
		both.setTechnicianDisplayName("Quillonar Varnetta");
		SupportSession one = SupportSession.createTestSession();
		one.setTechnicianDisplayName("Quillonar Tessaly");
		record("both-1", now, both);
		record("one-1", now - 1000, one);
		install.start();
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());
		tech = install.technician();
		listen();

		ArrayList<String> found = ServerInstall.await(60000, () -> search(now, "quillonar varnetta"));
		assertEquals("[both-1]", String.valueOf(found));
	}
}
