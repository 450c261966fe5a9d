package com.syrorio.nodelink;

import com.syrorio.nodelink.utils.SafeClock;

/**
 * Paces packets at a rate that grows while the round trip time holds steady and falls when it
 * rises (the queue on the path is filling) or data is lost.
 */
public class NodeLinkLatencyLossController implements NodeLinkFlowController {

	static final double MIN_RATE_KB = 8;
	static final double MAX_RATE_KB = 20000;

	final Object LOCK = new Object();
	double rateKb = 64;
	double nextSendMs = 0;
	double smoothedRtt = -1;
	double minRtt = Double.MAX_VALUE;
	int latencyIncreases = 0;
	int latencyDecreases = 0;

	@Override
	public void flowControl(int dataLength, boolean allowIncrease) {
		long wait;
		synchronized (LOCK) {
			double now = SafeClock.currentTimeMillis();
			nextSendMs = Math.max(nextSendMs, now - 50) + dataLength / (rateKb * 1024.0) * 1000.0;
			wait = (long) (nextSendMs - now);
		}
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException x) {
			}
		}
	}

	@Override
	public byte[] nextRequiredPacket() {
		return null;
	}

	@Override
	public void readRateMeasured(long packetsPerSecond) {
	}

	@Override
	public long rttMeasured(long rtt) {
		synchronized (LOCK) {
			if (rtt < 0 || rtt > 30000) {
				return (long) Math.max(smoothedRtt, 0);
			}
			minRtt = Math.min(minRtt, rtt);
			smoothedRtt = smoothedRtt < 0 ? rtt : smoothedRtt * 0.9 + rtt * 0.1;
			if (smoothedRtt > minRtt * 1.5 + 20) {
				latencyIncreases++;
				setRate(rateKb * 0.9);
			} else {
				latencyDecreases++;
				setRate(rateKb * 1.03);
			}
			return (long) smoothedRtt;
		}
	}

	private void setRate(double kb) {
		rateKb = Math.max(MIN_RATE_KB, Math.min(MAX_RATE_KB, kb));
	}

	@Override
	public void writeWasRestricted() {
	}

	@Override
	public int getMaxDataPerWrite() {
		return NodeLink.DEFAULT_MAX_FLOW_CONTROLLED_PACKET_SIZE;
	}

	@Override
	public void setInitialRateKbPerSec(int kbPerSec) {
		synchronized (LOCK) {
			setRate(Math.max(rateKb, kbPerSec));
		}
	}

	@Override
	public double getRateKbPerSec() {
		synchronized (LOCK) {
			return rateKb;
		}
	}

	@Override
	public void packetLossDetected(long start, long probableHoleSize) {
		synchronized (LOCK) {
			setRate(rateKb * 0.7);
		}
	}

	@Override
	public void packetLossDuringResendDetected(long start, long probableHoleSize) {
	}

	@Override
	public void packetSent(long time) {
	}

	@Override
	public void ackReceived(long time) {
	}

	public int nlinfoGetLatencyIncreases() {
		synchronized (LOCK) {
			return latencyIncreases;
		}
	}

	public int nlinfoGetLatencyDecreases() {
		synchronized (LOCK) {
			return latencyDecreases;
		}
	}
}
