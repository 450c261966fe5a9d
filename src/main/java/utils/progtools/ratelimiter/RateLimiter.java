/*
 * Limits how often each key may act within fixed time windows: allow counts one call per key, and
 * the public calls run setupRange first, which clears every counter once the current window has
 * ended. Windows start at multiples of durationMS on the millisecond clock, and reads and writes
 * of counters hold the map's lock.
 */
package utils.progtools.ratelimiter;

import utils.progtools.collections.FixedSizeMap;
import utils.progtools.mutable.MutableInteger;

public class RateLimiter<T>
  {
  private int maxInDuration;
  private long durationMS;
  private long start, end; //time range start and end.

  private final FixedSizeMap<T, MutableInteger> keyToCounterMap;

  public RateLimiter(long durationMS, int maxInDuration, int initialCapacity, int maxCapacity)
    {
    keyToCounterMap = new FixedSizeMap<T, MutableInteger>(initialCapacity, maxCapacity);
    configure(durationMS, maxInDuration);
    }

  public void configure(long durationMS, int maxInDuration)
    {
    if (this.durationMS == durationMS && this.maxInDuration == maxInDuration)
      return;
    if (durationMS == 0 || maxInDuration == 0)
      {
      System.out.println("[RateLimiter] Incorrectly configured rate limiter (" + durationMS + "," + maxInDuration +
                                 ")");
      return;
      }
    this.maxInDuration = maxInDuration;
    this.durationMS = durationMS;
    // Zeroing end makes setupRange open a new window and clear every count under the new settings.
    end = 0;
    setupRange();
    }

  public boolean isRateLimiting(T key)
    {
    synchronized (keyToCounterMap)
      {
      setupRange();
      MutableInteger counter = keyToCounterMap.get(key);
      // True only after a refused call, because allow leaves the count at exactly the maximum on
      // its last permitted call.
      if (counter != null && counter.value > maxInDuration)
        return true;
      return false;
      }
    }

  public boolean allow(T key)
    {
    synchronized (keyToCounterMap)
      {
      setupRange();
      MutableInteger counter = keyToCounterMap.get(key);
      if (counter == null)
        {
        counter = new MutableInteger(1);
        keyToCounterMap.put(key, counter);
        return true;
        }
      else
        {
        counter.increment();
        // With maxInDuration 3, the first three calls in a window are allowed and the fourth is
        // refused; refused calls still increment the count.
        if (counter.value > maxInDuration)
          return false;
        }
      return true;
      }
    }
  
  public int getCountFor(T key)
    {
    synchronized (keyToCounterMap)
      {
      setupRange();
      MutableInteger counter = keyToCounterMap.get(key);
      if (counter == null)
        return 0;
      return counter.getValue();
      }
    }

  private void setupRange()
    {
    if (System.currentTimeMillis() > end)
      {
      keyToCounterMap.clear();
      long time = System.currentTimeMillis();
      long diff = time % durationMS;
      // snap range start to a multiple of the duration so it is consistent
      if (diff > 0)
        start = time - (time % durationMS);
      else
        start = time;
      end = start + durationMS;
      }
    }

  public void resetRateLimitFor(T key)
    {
    synchronized (keyToCounterMap)
      {
      MutableInteger counter = keyToCounterMap.get(key);
      if (counter != null)
        counter.value = 0;
      }
    }
  }
