package utils.progtools;

import utils.progtools.clock.TimingClock;

public class Stopwatch
{
	long started = TimingClock.currentTimeMillis();
	long maxMs;
	
	/** How far away is a maximum */
	public Stopwatch(double maxMins)
	{
		// Fractional minutes are allowed: 0.5 gives 30000 ms.
		maxMs = (long)(maxMins*60*1000);
	}
	
	/** Reset elapsed to zero */
	public void reset() {started = TimingClock.currentTimeMillis();};
	
	public long getElapsed() {return TimingClock.currentTimeMillis() - started;}
	
	/** Reset if maximum is reached */
	public boolean resetIfMaxed()
	{
		// Strictly greater, so an elapsed time equal to the maximum does not reset.
		if (getElapsed() > this.maxMs) 
		{
			reset(); return true;
		}
		return false;
	}

}
