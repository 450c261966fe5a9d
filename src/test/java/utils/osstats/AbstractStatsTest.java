package utils.osstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import utils.osstats.linux.LinuxBasicInfo;
import valriza.message.Message;

/**
 * Stats sent as a message (the diagnostics panel's COMMAND_STATS).
 */
public class AbstractStatsTest {

	@Test
	public void olderMessageWithoutProcessArgumentsLoadsEveryProcess() {
		Message m = new Message();
		m.append((byte) 0);
		m.append(new LinuxBasicInfo(true).toMessage());
		m.append(1000L);
		m.append(1.0);
		m.append(0.0);
		m.append(0.0);
		m.append(50);
		m.append(0);
		m.append(2);
		for (String id : new String[] { "11", "22" }) {
			m.append(id);
			m.append("proc" + id);
			m.append("/bin/proc" + id);
			m.append(5);
			m.append(6);
			m.append("root");
		}
		Stats.ProcessStatistic[] processes = new LinuxStats(m).getProcessStatistics();
		assertEquals(2, processes.length);
		assertEquals("22", processes[1].id);
		assertEquals("proc22", processes[1].name);
		assertNull(processes[0].cmdLineArgs);
	}
}
