package com.syrorio.nodelink;

/**
 * Paces the packets of a flow controlled link and adapts the rate to what the remote reports.
 */
public interface NodeLinkFlowController {

	/**
	 * Blocks until a packet of dataLength bytes may be sent.
	 */
	public void flowControl(int dataLength, boolean allowIncrease);

	/**
	 * A packet the controller needs sent now (a rate measuring burst), or null.
	 */
	public byte[] nextRequiredPacket();

	public void readRateMeasured(long packetsPerSecond);

	/**
	 * Takes a new round trip time and returns the one to show.
	 */
	public long rttMeasured(long rtt);

	public void writeWasRestricted();

	public int getMaxDataPerWrite();

	public void setInitialRateKbPerSec(int kbPerSec);

	public double getRateKbPerSec();

	public void packetLossDetected(long start, long probableHoleSize);

	public void packetLossDuringResendDetected(long start, long probableHoleSize);

	public void packetSent(long time);

	public void ackReceived(long time);

}
