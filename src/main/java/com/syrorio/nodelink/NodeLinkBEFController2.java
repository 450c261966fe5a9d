package com.syrorio.nodelink;

import com.syrorio.nodelink.utils.ByteArrayUtils;
import com.syrorio.nodelink.utils.SafeClock;

import utils.switches.Switches;

/**
 * Same pacing as NodeLinkBEFController, except the window length is configurable and the
 * conversions use TperSec and typicalPacketSizeB.
 */
public class NodeLinkBEFController2 implements NodeLinkFlowController
{
	static int		ADJUST_EVERY_MS		= 1000;		// 1 second
	
	static final double DESIRED_UTILISATION	= 0.75;	// 75%.
	
	static final double	DECREASE_ADJUST_FACTOR = 0.3;
	static final double	INCREASE_ADJUST_FACTOR = 0.7;
	
	static final double	MAX_INCREASE_FACTOR = 1.7;  // New value will be at most 70% larger than existing
	
	
	double		packetsPerT = 4;	// initial rate
	
	long		msT			= 40;		// Exchange packet every 40ms, 25 times per second
	
	/**
	 * Computed from the default msT of 40, giving 25.
	 */
	long		TperSec		= 1000/msT;
	
	long		nextT		= 0;	 // Send a packet now
	
	int			packetsInCurrentT = 0;

	
	int	typicalPacketSizeB = 512;
	

	public boolean maySlowFlow()
	{
		return false;
	}
	
	//			Start of a new tranche		New tranche now permitted
	//  [WAIT WAIT WAIT WAIT WAIT WAIT WAIT WAIT][X|X|X|X]
	//
	
	int		burstForMs	= 125;
	
	byte	burstPacket[] = new byte[380];

	
	public NodeLinkBEFController2(int T_ms)
	{
		// A T_ms of 0 leaves msT at 40 and TperSec at 25. The division is integer, so 30 ms gives 33.
		if (T_ms != 0)
		{
			this.msT = T_ms;
			this.TperSec = 1000 / T_ms;
		}
		
		ByteArrayUtils.writeShort(burstPacket, 0, (short)(0x4446));
	}
	
	public NodeLinkBEFController2()
	{
		ByteArrayUtils.writeShort(burstPacket, 0, (short)(0x4446));
	}
	
	
	@Override
	public byte[] nextRequiredPacket()
	{
		ByteArrayUtils.writeInt(burstPacket, 2, (int)(burstForMs*0.80));
		
		if (burstFor>0)
			return burstPacket;
		
		return null;
	}
	
	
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
			// With msT 40, burstT = 125/40 = 3 and normalT = 875/40 = 21.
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

		return packetsInCurrentT <= windowPacketsPerT;
	}
	
	
	// Block flow until it's our turn to send...
	@Override
	public void flowControl(int dataLength, boolean allowIncrease)
	{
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
		double kbps = packetsPerSecond;		
		// multiply by packet size to get average kb per second
		kbps *= typicalPacketSizeB;
		kbps /= 1024;

		System.out.println("[NL BEF] Send rate is " + packetsPerSecond +" packets/s, approx "+(int)kbps+" k/s");
		
		synchronized (LOCK)
		{
			// Converts to packets per window. With TperSec 25, 1000 packets/s gives 40.
			double maxMeasuredPerT		= (double)packetsPerSecond / TperSec;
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
					// The 1.7x cap limits each step. For example, rate 4 with max 40 blends to 1.2
					// + 21 = 22.2, but is held to 6.8.
					packetsPerT = Math.min(packetsPerT * MAX_INCREASE_FACTOR,
										  (packetsPerT * (1 - INCREASE_ADJUST_FACTOR)) + ((desiredMeasuredPerT*INCREASE_ADJUST_FACTOR)));
				}
			}
			else
			{
				packetsPerT = (packetsPerT * INCREASE_ADJUST_FACTOR) + ((desiredMeasuredPerT * DECREASE_ADJUST_FACTOR));
			}

			// 20000 * 1024 / 512 / 25 gives 1600 packets per window at the defaults.
			int maxPacketsPerT = kbPerSec_to_PacketsPerT(20_000);	// 20MB/s max
			
			// At this point, can't go any lower..
			if (packetsPerT < 1)
				packetsPerT = 1;
			
			// Out the top please...
			if (packetsPerT > maxPacketsPerT)
				packetsPerT = maxPacketsPerT;

			System.out.println("[NL BEF] New send rate is " + (int)(TperSec*packetsPerT) + " packets/s (max "+ (int)(TperSec*maxMeasuredPerT)+"), approx "+(int)packetsPerT_to_KBperSec(packetsPerT)+" k/s (max "+ (int)packetsPerT_to_KBperSec(maxMeasuredPerT)+" k/s)");
		}
	}

	/**
	 * For example, 8 packets per window * 25 * 512 / 1024 = 100 k/s.
	 */
	double packetsPerT_to_KBperSec(double pPerT) { return pPerT * TperSec * typicalPacketSizeB / 1024; }
	
	int		kbPerSec_to_PacketsPerT(int kbPerSec)
	{
		if (kbPerSec>0)
		{
			// Truncates, so 10 k/s gives 20/25 = 0. kbPerSec must stay below 2097152 for
			// kbPerSec*1024 to fit in an int.
			int calculatedPacketsPerT = (int)((kbPerSec*1024) / typicalPacketSizeB / TperSec);

			return calculatedPacketsPerT;
		}
		
		return 1;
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
			burstForMs = (int)bounded(Math.max(20,msT), lastRTTsmooth/5d, 150);

			
			// Burst for a multiple of T....
			if (burstForMs % (int)msT > 0) burstForMs = burstForMs - (burstForMs%(int)msT)+(int)msT;
			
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
			int calculatedPacketsPerT = kbPerSec_to_PacketsPerT(kbPerSec);
			
			if (calculatedPacketsPerT > packetsPerT)
				packetsPerT = calculatedPacketsPerT;
		}
	}
	
	/**
	 * Unlike setInitialRateKbPerSec this can lower the rate, even to 0 for small inputs, until
	 * readRateMeasured clamps it back to 1.
	 */
	public void resetRateKbPerSec(int kbPerSec)
	{
		if (kbPerSec>0)
		{
			int calculatedPacketsPerT = kbPerSec_to_PacketsPerT(kbPerSec);
			
			packetsPerT = calculatedPacketsPerT;
		}
	}

	@Override
	public double getRateKbPerSec()
	{
		return this.packetsPerT_to_KBperSec(packetsPerT);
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
