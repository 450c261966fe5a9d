package com.syrorio.sdesktop;

import static org.junit.Assert.*;

import org.junit.Test;

import com.syrorio.nodelink.utils.BandwidthBuckets;
import com.syrorio.nodelink.utils.RTTBuckets;

/**
 * A session's performance sample as the technician's app sends it (SimpleDesktop.reportStats) and the server reads
 * it back and writes it as XML (SessionPerformanceEvent, ServerStats).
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
}
