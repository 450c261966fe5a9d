package com.syrorio.nodelink;

import com.syrorio.nodelink.utils.ByteArrayUtils;
import com.syrorio.nodelink.utils.SafeClock;

import utils.stream.FixedBandwidthLimiter;
import utils.switches.Switches;

/**
 * Limits by kB/s through a FixedBandwidthLimiter. Bursts are timed by the clock rather than by
 * counting windows.
 */
public class NodeLinkBEFController3 implements NodeLinkFlowController
{
	static int		ADJUST_EVERY_MS		= 1000;		// 1 second
	
	static final double DESIRED_UTILISATION	= 0.75;	// 75%.
	
	static final double	DECREASE_ADJUST_FACTOR = 0.3;
	static final double	INCREASE_ADJUST_FACTOR = 0.7;
	
	
	double		limitKPS = 200;	// initial rate, kB per second
	
	int	typicalPacketSizeB = 512;
	

	public boolean maySlowFlow()
	{
		return false;
	}
	
	//			Start of a new tranche		New tranche now permitted
	//  [WAIT WAIT WAIT WAIT WAIT WAIT WAIT WAIT][X|X|X|X]
	//
	
	long	minBurstMs	= 25;
	int		burstForMs	= 125;
	
	byte	burstPacket[] = new byte[380];

	
	public NodeLinkBEFController3()
	{
		ByteArrayUtils.writeShort(burstPacket, 0, (short)(0x4446));
	}
	
	
	@Override
	public byte[] nextRequiredPacket()
	{
		long sfc = SafeClock.currentTimeMillis();
		
		// Time to burst? Grab time...
		if (sfc > lastBurst + ADJUST_EVERY_MS)
		{
			System.out.println("[NL BEF] Bursting now for " + burstForMs );
			// Writes 80% of the burst length after the marker at offset 0.
			ByteArrayUtils.writeInt(burstPacket, 2, (int)(burstForMs*0.80));

			// This is when it starts...
			lastBurst = SafeClock.currentTimeMillis();
			
			// This is when it ends...
			burstUntil = lastBurst + burstForMs;
		}
			
		
		// During burst?
		if (burstUntil>0)
		{
			if (sfc > burstUntil)
			{
				burstUntil = 0;
				System.out.println("[NL BEF] Burst done");
			}
			
			// The burst packet is still returned on the call that detects the end. Calls after
			// that return null.
			return burstPacket;
		}
		
		return null;
	}
	
	
	long	lastBurst	= 0;
	long	burstUntil	= 0;
	
	
	FixedBandwidthLimiter fbl = new FixedBandwidthLimiter();
	
	
	// Block flow until it's our turn to send...
	@Override
	public void flowControl(int dataLength, boolean allowIncrease)
	{
		synchronized (LOCK)
		{
			// Set the flow limit...		
			if (burstUntil > 0)
				fbl.setKBsec(Math.max(2, (int)(limitKPS*2)));
			else
				fbl.setKBsec(Math.max(2, (int)(limitKPS)));

			
			// Wait until we have that in our 'bucket' to send...
			fbl.didWrite(0, dataLength);
		}
	}
	
	
	// From sender, since last measurement; opportunity to tune.
	// If we are using most of the bandwidth, then increase flow here.
	// If we are using less bandwidth, decrease flow here.
	@Override
	public void readRateMeasured(long packetsPerSecond)
	{
		// Assumes 512-byte packets, so 1000 packets/s is 500 k/s.
		double maxMeasuredKps = packetsPerSecond;		
		// multiply by packet size to get average kb per second
		maxMeasuredKps *= typicalPacketSizeB;
		maxMeasuredKps /= 1024;

		System.out.println("[NL BEF] Send rate is " + packetsPerSecond +" packets/s, approx "+(int)maxMeasuredKps+" k/s");
		
		synchronized (LOCK)
		{
			double desiredKPS	= maxMeasuredKps * DESIRED_UTILISATION;

			boolean	increase			= maxMeasuredKps > limitKPS;
			
			if (increase)
			{
				if (Switches.SH_1555_nlBefAdjustUp100)
				{
					limitKPS = desiredKPS;
				}
				else
				{
					// For example, limit 200 and a measured 500 give desired 375 and a new limit
					// of 60 + 262.5 = 322.5.
					limitKPS = (limitKPS * (1 - INCREASE_ADJUST_FACTOR)) + ((desiredKPS *INCREASE_ADJUST_FACTOR));
				}
			}
			else
			{
				// For example, limit 200 and a measured 100 give 140 + 22.5 = 162.5. There is no
				// lower bound here beyond the 2 kB/s floor in flowControl.
				limitKPS = (limitKPS * INCREASE_ADJUST_FACTOR) + ((desiredKPS * DECREASE_ADJUST_FACTOR));
			}

			System.out.println("[NL BEF] New send rate is " + (int)(limitKPS) + " k/s (max "+ (int)(maxMeasuredKps)+" k/s)");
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
					return 30_000;
				}
				else if (rtt>30_000)
				{
					System.out.println("[NL BEF] System clock changed produced erroneous RTT, ignoring");
					return 30_000;
				}
			}
			
			
			lastRTTraw		= rtt;
			lastRTTsmooth	= ( 0.90d*lastRTTsmooth) + (lastRTTraw*0.10d);
		
			// Limit max bursts to 20% of RTT's... 
			burstForMs = (int)bounded(minBurstMs, lastRTTsmooth/5d, 150);

			if (Switches.SH_1555_nlBefLongerAdjustPeriods)
			{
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
			// Only raises the limit. Use resetRateKbPerSec to lower it.
			if (kbPerSec > limitKPS)
				limitKPS = kbPerSec;
		}
	}
	
	public void resetRateKbPerSec(int kbPerSec)
	{
		if (kbPerSec>0)
		{
			limitKPS = kbPerSec;
		}
	}

	@Override
	public double getRateKbPerSec()
	{
		return limitKPS;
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
