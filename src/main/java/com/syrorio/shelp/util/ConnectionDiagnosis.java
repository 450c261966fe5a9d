package com.syrorio.shelp.util;

import java.util.Date;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.attempt.NodelinkAttempt;
import com.syrorio.shelp.common.PC;

import utils.stream.StreamUtils;

/**
 * Tests one kind of connection to the server over some minutes: the client connects, says it
 * wants a diagnosis, and then sends a timestamp once a second that the server echoes back. A link
 * that dies is made again, and each death is counted.
 *
 * The client's result is {summary line, detail, "OK" or "FAIL"}; the summary says "died" when the
 * link failed after it had been made.
 */
public class ConnectionDiagnosis {
	private static final long END = -1L;

	/** Also makes a second connection of the same kind alongside the first. */
	public static boolean PERFORM_PARALLEL_CONNECTIONS_IN_DIAGNOSE = true;

	private NodeLink connect(NodelinkAttempt attempt) throws Exception {
		attempt.attemptNow();
		NodeLink nl = attempt.getNodeLink();
		StreamUtils.writeLong(nl.getOutputStream(), PC.DIAGNOSE_CONNECTION_MAGIC_v1);
		nl.getOutputStream().flush();
		StreamUtils.readInt(nl.getInputStream());
		return nl;
	}

	public String[] diagnoseFromClient(NodelinkAttempt attempt, boolean extended, boolean liveConnection, StringBuffer sb) {
		String name = attempt.getName();
		long duration = (extended ? 330 : 90) * 1000L;
		NodeLink nl;
		try {
			nl = connect(attempt);
		} catch (Throwable t) {
			sb.append(new Date() + ": - Failed to connect: " + t + "\n");
			return new String[] { " - " + name + ": FAILED (" + t + ")\n", "" + t, "FAIL" };
		}
		sb.append(new Date() + ": - Connected\n");

		if (PERFORM_PARALLEL_CONNECTIONS_IN_DIAGNOSE) {
			try {
				connect(attempt.cloneNew()).stop("diagnosis parallel connection done");
				sb.append(new Date() + ": - A parallel connection was made OK\n");
			} catch (Throwable t) {
				sb.append(new Date() + ": - A parallel connection failed: " + t + "\n");
			}
		}

		int pings = 0, deaths = 0;
		long totalRtt = 0, maxRtt = 0;
		long quit = System.currentTimeMillis() + duration;
		while (System.currentTimeMillis() < quit) {
			try {
				long sent = System.currentTimeMillis();
				StreamUtils.writeLong(nl.getOutputStream(), sent);
				nl.getOutputStream().flush();
				if (StreamUtils.readLong(nl.getInputStream()) != sent) throw new java.io.IOException("bad echo");
				long rtt = System.currentTimeMillis() - sent;
				pings++;
				totalRtt += rtt;
				maxRtt = Math.max(maxRtt, rtt);
				Thread.sleep(1000);
			} catch (Throwable t) {
				deaths++;
				sb.append(new Date() + ": - Connection died (" + t + "), reconnecting\n");
				nl.stopImmediate("diagnosis link died");
				try {
					nl = connect(attempt.cloneNew());
				} catch (Throwable t2) {
					sb.append(new Date() + ": - Reconnecting failed: " + t2 + "\n");
					return new String[] { " - " + name + ": connected, then died and could not reconnect (" + t2 + ")\n", "" + t2, pings > 0 ? "OK" : "FAIL" };
				}
			}
		}
		try {
			StreamUtils.writeLong(nl.getOutputStream(), END);
			nl.getOutputStream().flush();
		} catch (Throwable t) {
		}
		nl.stop("diagnosis complete");

		String detail = pings + " round trips, average " + (pings == 0 ? 0 : totalRtt / pings) + " ms, max " + maxRtt + " ms";
		sb.append(new Date() + ": - " + detail + "\n");
		String summary = deaths == 0 ? " - " + name + ": OK (" + detail + ")\n" : " - " + name + ": connected but died " + deaths + " time(s) (" + detail + ")\n";
		return new String[] { summary, detail, "OK" };
	}

	/** The server side: echoes each timestamp back until the client ends the test. */
	public void serveDiagnosis(NodeLink sock) throws Exception {
		try {
			while (true) {
				long v = StreamUtils.readLong(sock.getInputStream());
				if (v == END) break;
				StreamUtils.writeLong(sock.getOutputStream(), v);
				sock.getOutputStream().flush();
			}
		} finally {
			sock.stop("diagnosis complete");
		}
	}
}
