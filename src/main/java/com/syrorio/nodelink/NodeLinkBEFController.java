package com.syrorio.nodelink;

import com.syrorio.nodelink.utils.ByteArrayUtils;
import com.syrorio.nodelink.utils.SafeClock;

import utils.switches.Switches;

/**
 * Paces sends in windows of msT ms, allowing about packetsPerT packets per window. About once per
 * ADJUST_EVERY_MS it doubles the allowance for a short burst.
 */
public class NodeLinkBEFController implements NodeLinkFlowController
{
	static int		ADJUST_EVERY_MS		= 1000;		// 1 second
	
	static final double DESIRED_UTILISATION	= 0.75;	// 75%.
	
	static final double	DECREASE_ADJUST_FACTOR = 0.3;
	static final double	INCREASE_ADJUST_FACTOR = 0.7;
	
	
	double		packetsPerT = 4;	// initial rate
	
	long		msT			= 10;		// Exchange packet every 10ms, 100 times per second
	/**
	 * 100 windows per second. readRateMeasured divides by 100 directly, so it relies on msT
	 * staying 10.
	 */
	long		TperSec		= 1000/msT;
	
	long		nextT		= 0;	 // Send a packet now
	
	int			packetsInCurrentT = 0;

	public boolean maySlowFlow()
	{
		return false;
	}
	
	//			Start of a new tranche		New tranche now permitted
	//  [WAIT WAIT WAIT WAIT WAIT WAIT WAIT WAIT][X|X|X|X]
	//
	
	int		burstForMs	= 125;
	
	byte	burstPacket[] = new byte[380];

	
	public NodeLinkBEFController()
	{
		ByteArrayUtils.writeShort(burstPacket, 0, (short)(0x4446));
	}
	
	
	@Override
	public byte[] nextRequiredPacket()
	{
		// Writes 80% of the burst length after the two-byte marker at offset 0, so 130 ms is
		// written as 104.
		ByteArrayUtils.writeInt(burstPacket, 2, (int)(burstForMs*0.80));
		
		if (burstFor>0)
			return burstPacket;
		
		return null;
	}
	
	
	/**
	 * Counts windows. A positive value is the number of windows left in the burst. Zero or below
	 * is minus the number of windows since the burst ended.
	 */
	int		burstFor	= 0;
	
	// Send in bursts according to current speed
	private boolean maySend()
	{
		long Tnow = SafeClock.currentTimeMillis();


		// Work out the rate Per T window; double if bursting...
		double	windowPacketsPerT = packetsPerT;
		if (burstFor>0)
			windowPacketsPerT *= 2;

		
		if (Tnow > nextT)
		{
			// With the defaults, burstT = 125/10 = 12 and normalT = (1000-125)/10 = 87. A new
			// burst needs a full previous window and burstFor at or below -87.
			int burstT =(int) (burstForMs/msT);
			int	normalT	=(int) ((ADJUST_EVERY_MS - burstForMs) / msT);  // How long should pause be BEFORE bursts?

			// If stabilising (regular in flow of packets) and we haven't triggered a burst in some time,
			// then it's time to trigger a burst
			if ( packetsInCurrentT >= packetsPerT &&  burstFor <= -normalT)
			{
				burstFor = burstT;
				
				System.out.println("[NL BEF] Bursting now for " + burstT + " ("+ (burstT*msT)+")");
			}
			else
			{
				burstFor--;
				if (burstFor==0)
					System.out.println("[NL BEF] Burst done");
			}
			
			nextT = Tnow + msT;
			
			packetsInCurrentT=0;
		}

		// The count is checked before it is incremented, so floor(window)+1 packets pass per
		// window. A rate of 4 lets 5 through.
		return packetsInCurrentT <= windowPacketsPerT;
	}
	
	
	// Block flow until it's our turn to send...
	@Override
	public void flowControl(int dataLength, boolean allowIncrease)
	{
		// maySend() sleeps while holding LOCK, so rate and RTT updates wait for the next send
		// slot.
		synchronized (LOCK)
		{
			// Wait until we may send...
			while (!maySend())
			{
				try	{ Thread.sleep(	2); }
				catch (Exception x) { }
			}
			
			packetsInCurrentT++;
		}
	}
	
	
	// From sender, since last measurement; opportunity to tune.
	// If we are using most of the bandwidth, then increase flow here.
	// If we are using less bandwidth, decrease flow here.
	@Override
	public void readRateMeasured(long packetsPerSecond)
	{
		// Assumes 512-byte packets, so 1000 packets/s is about 500 k/s.
		double kbps = packetsPerSecond;		
		// multiply by packet size to get average kb per second
		kbps *= 512;
		kbps /= 1024;

		System.out.println("[NL BEF] Send rate is " + packetsPerSecond +" packets/s, approx "+(int)kbps+" k/s");
		
		
		synchronized (LOCK)
		{
			double maxMeasuredPerT		= packetsPerSecond / 100d;
			double desiredMeasuredPerT	= maxMeasuredPerT * DESIRED_UTILISATION;

			boolean	increase			= maxMeasuredPerT > packetsPerT;
			
			if (increase)
			{
				if (Switches.SH_1555_nlBefAdjustUp100)
				{
					packetsPerT = desiredMeasuredPerT;
				}
				else
				{
					// Moves 70% of the way to the target. For example, rate 4 and 1000 packets/s
					// give max 10, desired 7.5, and a new rate of 1.2 + 5.25 = 6.45.
					packetsPerT = (packetsPerT * (1 - INCREASE_ADJUST_FACTOR)) + ((desiredMeasuredPerT*INCREASE_ADJUST_FACTOR));
				}
			}
			else
			{
				// Keeps 70% of the old rate and adds 30% of the target. The two weights sum to 1.
				packetsPerT = (packetsPerT * INCREASE_ADJUST_FACTOR) + ((desiredMeasuredPerT * DECREASE_ADJUST_FACTOR));
			}

			// At this point, can't go any lower..
			if (packetsPerT<1)
				packetsPerT = 1;
			
			// 100 packets per 10 ms window is 10000 packets/s.
			if (packetsPerT>100)
				packetsPerT = 100;

			// 51 approximates 512 * 100 / 1024 = 50 k/s per packet per window.
			System.out.println("[NL BEF] New send rate is " + (int)(100*packetsPerT) + " packets/s (max "+ (int)(100*maxMeasuredPerT)+"), approx "+(int)(51*packetsPerT)+" k/s (max "+ (int)(51*maxMeasuredPerT)+" k/s)");
		}
	}
	
	
	Object	LOCK		= new Object();
	
	long	lastRTTraw;
	double	lastRTTsmooth;
	
	@Override
	public long rttMeasured(long rtt)
	{
		synchronized (LOCK)
		{
			// Patch for silly system clock changes on things like smartphones...
			if (NodeLink.FIX_SYSTEM_CLOCK_CHANGES)
			{
				if (rtt<0)
				{
					System.out.println("[NL BEF] System clock changed produced erroneous RTT, ignoring");
					// An out-of-range sample is reported as 30000 and leaves the smoothed RTT
					// untouched.
					return 30000;
				}
				else if (rtt>30000)
				{
					System.out.println("[NL BEF] System clock changed produced erroneous RTT, ignoring");
					return 30000;
				}
			}
			
			
			lastRTTraw		= rtt;
			// Smoothing starts from 0, so the first sample contributes only a tenth of its value.
			lastRTTsmooth	= ( 0.90d*lastRTTsmooth) + (lastRTTraw*0.10d);
		
			// A burst lasts a fifth of the smoothed RTT, clamped to 20..150 ms.
			burstForMs = (int)bounded(20, lastRTTsmooth/5d, 150);
			
			
			// Rounds up to whole 10 ms windows, so 47 becomes 50.
			if (burstForMs % 10 > 0) burstForMs = burstForMs - (burstForMs%10)+10;
			
			if (Switches.SH_1555_nlBefLongerAdjustPeriods)
			{
				// ADJUST_EVERY_MS is static, so this changes it for every controller instance.
				ADJUST_EVERY_MS = 2500;
			}
		}
		
		return (long)lastRTTsmooth;
	}
	
	
	private double bounded(double min, double val, double max)
	{
		return Math.max(min,Math.min(max,val));
	}


	@Override
	public void writeWasRestricted()
	{
	}

	
	@Override
	public int getMaxDataPerWrite()
	{
		return 999999;
	}

	public void setFlexibleFlowRate()
	{
	}


	@Override
	public void setInitialRateKbPerSec(int kbPerSec)
	{
		if (kbPerSec>0)
		{
			// One packet per window is 50 k/s. The rate is only ever raised here, never lowered.
			int calculatedPacketsPerT = (kbPerSec / 50);		// Assume 512 byte packets
			
			if (calculatedPacketsPerT > packetsPerT)
				packetsPerT = calculatedPacketsPerT;
		}
	}


	@Override
	public double getRateKbPerSec()
	{
		// 512 * 100 / 1024
		// 50 * n
		return packetsPerT * 50;
	}


	public void setLowLatencyRequired(boolean b)
	{
	}

	public void setFixedFlowRate(double kbps)
	{
	}
	
	@Override
	public void packetLossDetected(long start, long probableHoleSize)
	{
	}
	

	@Override
	public void packetLossDuringResendDetected(long start, long probableHoleSize)
	{
	}

	@Override
	public void packetSent(long time)
	{
	}

	@Override
	public void ackReceived(long time)
	{
	}
}
