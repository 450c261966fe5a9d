/*
 * Counts events and, on the first count after more than measurementPeriodMs has passed since the
 * period began, stores the count scaled to one measurement period.
 */
package utils.progtools.ratelimiter;

import utils.progtools.clock.TimingClock;

public class RateCounter
  {
  final long measurementPeriodMs;
  
  public RateCounter(long measurementPeriodMs)
    {
    this.measurementPeriodMs = measurementPeriodMs;
    }
  
  public boolean isValid()
    {
    return rateLastPeriod != -1;
    }
  
  public double getRateLastPeriod() { return rateLastPeriod; }
  
  double rateLastPeriod = -1;
  long lastPeriodStart = -1;
  long total;
  
  private void assessAndStore()
    {
    long tc = TimingClock.currentTimeMillis();
    if (lastPeriodStart==-1)
      lastPeriodStart = tc;
    else
      {
      // Example: with a 1000 ms period, 1250 ms elapsed and 500 counted gives 500 × 1000 / 1250 =
      // 400; the event that closes a period is counted in the next one.
      if (tc - lastPeriodStart > measurementPeriodMs)
        {
        double totalMs = tc - lastPeriodStart;
        double totalCount = total;
        System.out.println("Total ms: "+totalMs);
        System.out.println("Total count: "+totalCount);
        double rate = totalCount;
        rate *= ((double)measurementPeriodMs/totalMs);
        System.out.println("Adjusted rate: "+rate);
        rateLastPeriod = rate;
        lastPeriodStart = tc;
        total = 0;
        }
      }
    }
  
  public synchronized void count()
    {
    assessAndStore();
    ++total;
    }
  }
