/*
 * Paces outgoing bytes on a lossy link with a token-bucket style allowance and adjusts the send
 * rate from loss and ack timing. Senders call waitForNextSend before each block; it may raise or
 * cut the rate, then blocks until enough allowance exists. ackReceived marks a block acked,
 * records the ack time and wakes threads in waitForNextAck. importFrom carries the rate and
 * increase mode over to a new instance.
 */
package com.syrorio.shelp.mdupload;

import java.util.ArrayList;

import utils.progtools.PrintingUtil;
import utils.progtools.clock.TimingClock;

/* ==============  transmission control ============== */
public class LossyTransmissionControl {
	public boolean VERBOSE = false;
	public boolean VERBOSE_RATE = false;
	public boolean VERBOSE_RESEND = false;

	private final Object send_LOCK = new Object();
	private final Object ack_LOCK = new Object();
	private final Object allowance_LOCK = new Object();
	
	private long nextIncreaseAt = TimingClock.currentTimeMillis();
	private long nextDecreaseAt = TimingClock.currentTimeMillis() + 1000;
	/**
	 * bpersec is the current rate in bytes per second, and every update here keeps it at or above
	 * bpersecMin.
	 */
	private double bpersec = 10000;
	private double bpersecMin = 5000;
	private boolean additiveIncrease = false;

	/**
	 * Zero means nothing has been sent yet; the first waitForNextSend sets it one resend timeout
	 * into the future.
	 */
	long lastAckReceived = 0;
	ArrayList<BlockSend> blocks;
	
	private void newAllowance() {
		if (bpersec < bpersecMin) bpersec = bpersecMin;
		// Slices come every 50 ms, so one slice is a twentieth of the rate. The min caps a
		// positive balance at one slice, so idle time builds no burst, while a negative balance is
		// paid down by one slice. Example: at 10000 b/s the slice is 500, and a balance of -700
		// becomes -200.
		long allowanceSlice = (long)(bpersec / 20);
		this.allowanceBytes = Math.min(allowanceSlice, this.allowanceBytes + allowanceSlice);
		this.nextAllowance = TimingClock.currentTimeMillis() + allowanceMs;
	}

	private void claimAllowance(long bytes) {
		synchronized (allowance_LOCK) {
			this.allowanceBytes -= bytes;
			if (TimingClock.currentTimeMillis() > this.nextAllowance) {
				newAllowance();
			}
			// A send larger than the balance leaves a debt repaid slice by slice. With a 500-byte
			// slice and 500 bytes left, claiming 1200 gives -700, then -200 after one wait, then
			// 300, so the caller sleeps for about two slices. Holding allowance_LOCK while
			// sleeping makes concurrent claimants queue.
			while (this.allowanceBytes <= 0) {
				long tWait = this.nextAllowance - TimingClock.currentTimeMillis();
				try {
					Thread.sleep(Math.max(1, tWait));
				} catch (Exception e) {}
				newAllowance();
			}
		}
	}	

	final long allowanceMs = 50;
	long allowanceBytes = (long)(bpersec / 20);
	long nextAllowance = TimingClock.currentTimeMillis() + allowanceMs;

	public LossyTransmissionControl(ArrayList<BlockSend> blocks) {
		this.blocks = blocks;
	}

	public void importFrom(LossyTransmissionControl tcm) {
		bpersec = tcm.bpersec;
		if (bpersec < bpersecMin) bpersec = bpersecMin;
		additiveIncrease = tcm.additiveIncrease;
	}

	public boolean waitForNextSend(double bytes, long rttSmooth, long resendTimeout, int packetsLost) {
		synchronized (send_LOCK) {
			if (resendTimeout < 20) resendTimeout = 20;
			boolean rescanBlocks = false;
			
			long Tnow = TimingClock.currentTimeMillis();
			
			if (this.lastAckReceived == 0) {
				this.lastAckReceived = Tnow + resendTimeout;
			}
			else if (packetsLost > 1) {
				if (VERBOSE_RESEND) System.out.println("[LossyTC] Resending (lastAckMs: " + (Tnow - lastAckReceived) + ") (timeout: "+resendTimeout+") (ploss: "+packetsLost+")");
				this.lastAckReceived = Tnow;
				rescanBlocks = true;
				
				if (Tnow > this.nextDecreaseAt) {
					bpersec = bpersec * 0.5;
					if (bpersec < bpersecMin) bpersec = bpersecMin;
					this.additiveIncrease = true;
					if (VERBOSE_RATE) System.out.println("[LossyTC] --Rate " + PrintingUtil.df0(bpersec) + "b/s (ploss: "+packetsLost+")");
					this.nextDecreaseAt = Tnow + resendTimeout;
					this.nextIncreaseAt = Tnow + resendTimeout;
				}
			}
			else {
				// An increase needs the last ack within one resend timeout and happens at most
				// once per smoothed RTT. Additive mode adds the smaller of 15% of the rate and
				// min(5000, rtt*10): at 20000 b/s with rtt 100 that is 1000, giving 21000.
				// Otherwise the rate grows by 15%.
				if (Tnow > this.nextIncreaseAt) {
					if (Tnow - lastAckReceived < resendTimeout) {
						if (additiveIncrease) {
							double add = Math.min(5000, rttSmooth * 10);
							bpersec += Math.min(bpersec * 0.15, add);
							if (bpersec < bpersecMin) bpersec = bpersecMin;
						}
						else {
							bpersec = bpersec * 1.15;
							if (bpersec < bpersecMin) bpersec = bpersecMin;
						}
						if (VERBOSE_RATE) System.out.println("[LossyTC] ++Rate " + PrintingUtil.df0(bpersec) + "b/s (rtt: " + rttSmooth + ") (ploss: "+packetsLost+")");
						this.nextIncreaseAt = Tnow + rttSmooth;
					}
				}
			}
			
			// Allowance is claimed after the rate update and still inside send_LOCK, so senders
			// pass one at a time.
			claimAllowance((long)bytes);
			if (VERBOSE) System.out.print(".");

			return rescanBlocks;
		}
	}

	public void waitForNextAck() {
		synchronized (this.ack_LOCK) {
			try {
				// Waits at most 20 ms and returns early when ackReceived notifies.
				this.ack_LOCK.wait(20);
			} catch (InterruptedException e) {
			}
		}
	}

	public void ackReceived(int blockIndex) {
		// blockIndex must be a valid index into the shared blocks list, or ArrayList.get throws;
		// repeated acks for the same block change nothing but the ack time.
		BlockSend block = blocks.get(blockIndex);
		if (!block.acked) {
			block.acked = true;
		}
		lastAckReceived = TimingClock.currentTimeMillis();
		if (this.VERBOSE) {
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			for (BlockSend blockSend : blocks) {
				if (blockSend.acked)
					sb.append("O");
				else
					sb.append(".");
			}
			sb.append("]");
			System.out.println("[LossyTC] Ack " + blockIndex + " " + sb);
		}
		synchronized (ack_LOCK) {
			ack_LOCK.notifyAll();
		}
	}
}
