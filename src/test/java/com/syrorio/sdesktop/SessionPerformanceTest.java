package com.syrorio.sdesktop;

import static org.junit.Assert.*;

import org.junit.Test;

import com.syrorio.nodelink.utils.BandwidthBuckets;
import com.syrorio.nodelink.utils.RTTBuckets;
import com.syrorio.shelp.proxy.logging.sessions.SessionPerformanceEvent;
import com.syrorio.shelp.proxy.types.SupportSession;

import utils.loggingframework.targets.httppost.HTTPPostTarget;

/**
 * A session's performance sample as the technician's app sends it (SimpleDesktop.reportStats) and the server reads
 * it back and writes it as XML (SessionPerformanceEvent, ServerStats). The event posted by an HTTP post action
 * carries its session's start, duration, mobile flag and mode.
 */
public class SessionPerformanceTest {

	@Test
	public void sampleSentWithoutTheTechniciansLinkStatsIsWrittenAsXml() {
		// the link had no stats yet, so the app leaves them out
		SessionPerformance sent = new SessionPerformance();
		sent.techLogin = "bob";
		sent.remoteID = "SG_1";
		sent.techNetID = "1";
		sent.custNetID = "2";
		sent.nlSessionID = "NL1";
		sent.apprtt = new RTTBuckets();
		sent.apprtt.rtts[0] = 4;
		sent.screentimes = new RTTBuckets();
		sent.screensizes = new BandwidthBuckets();

		String xml = new SessionPerformance(sent.toMessage()).toXML(0);

		assertTrue(xml, xml.contains("<SessionPerformance"));
		assertFalse(xml, xml.contains("<TechSide"));
		assertTrue(xml, xml.contains("App=\"99%\" Transport=\"0%\""));
	}

	@Test
	public void performanceEventPostedWithItsSessionCarriesTheSessionsTimes() throws Exception {
		SessionPerformance sent = new SessionPerformance();
		sent.techLogin = "bob";
		sent.apprtt = new RTTBuckets();
		sent.screentimes = new RTTBuckets();
		sent.screensizes = new BandwidthBuckets();
		SupportSession session = SupportSession.createTestSession();
		session.setStartTime(1700000000000L);

		String post = HTTPPostTarget.getURLEncodingOfEvent(SessionPerformanceEvent.createEvent(session, new SessionPerformance(sent.toMessage())));

		assertTrue(post, post.contains("startTime=1700000000000"));
		assertTrue(post, post.contains("duration=" + session.getDuration()));
		assertTrue(post, post.contains("mobile=" + session.isMobile()));
		assertTrue(post, post.contains("mode="));
	}
}
