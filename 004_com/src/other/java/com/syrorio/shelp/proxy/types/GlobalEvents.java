package com.syrorio.shelp.proxy.types;

import com.syrorio.CentralDebugging;

import java.util.ArrayList;
import java.util.Date;

import utils.osstats.Stats;
import utils.osstats.av.SecurityProduct;

/**
 * Proxy for the many {@link AlertInput} instances created by the program.<br>
 * <br>
 * Input events are sent by way of this dispatcher.
 *
 */
public class GlobalEvents implements AlertInput {

  /**
   * Singleton instance.
   */
  private static GlobalEvents INSTANCE = new GlobalEvents();

  /**
   * Complete collection of alerts to proxy.
   */
  private ArrayList<AlertInput> alerts = new ArrayList<AlertInput>();

  /**
   * Set complete list of all known alerts in the program.
   */
  public synchronized void setAllAlerts(ArrayList<AlertInput> alerts) {
    // The list is held as given and walked under this object's monitor on every dispatch.
    this.alerts = alerts;

    // Only the first call starts the timer thread; later calls reuse the one already running.
    initTimer();
  }

  /**
   * Get complete list of all known alerts in the program.
   */
  public synchronized ArrayList<AlertInput> getAllAlerts() {
    // Returns a snapshot, so callers can iterate without holding this object's monitor.
    ArrayList<AlertInput> tmp = new ArrayList<AlertInput>();
    for (AlertInput input : alerts) {
      tmp.add(input);
    }

    return tmp;
  }

  /**
   * Whether there are any alerts at all.
   */
  public synchronized boolean hasAlerts() {
    return alerts.size() > 0;
  }

  /**
   * Set up the timer thread that regularly sends out {@link #timePassed()} messages.
   */
  void initTimer() {
    // Guarded by its own lock so that at most one timer thread is ever created.
    synchronized (thread_LOCK) {
      if (thread == null) {
        thread = new TimerThread();
        thread.start();
      }
    }
  }

  Object thread_LOCK = new Object();
  TimerThread thread;

  /**
   * Thread to send out an event every {@link GlobalEvents#GRANULARITY_MS} milliseconds.
   *
   */
  class TimerThread extends Thread {
    public TimerThread() {
      setName("GlobalEvents-Timer");
    }

    /**
     * @see java.lang.Thread#run()
     */
    public void run() {
      while (true) {
        try {
          // GRANULARITY_MS is read on every pass, so a change takes effect at the next sleep. If
          // interrupted, the tick just fires early.
          Thread.sleep(GRANULARITY_MS);
        } catch (Exception x) {
          x.printStackTrace();
        }

        // Any error is printed and swallowed so that one bad pass never ends the timer loop.
        try {
          get().timePassed();
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
    }
  }

  /**
   * How often the {@link AlertInput#timePassed()} of {@link AlertInput} instances will be notified.
   */
  public static int GRANULARITY_MS = 3000;

  /**
   * Singleton access method.
   */
  public static GlobalEvents get() {
    return INSTANCE;
  }

  /**
   * 
   * {@link AlertInput#timePassed()}
   * 
   */
  @Override
  public synchronized void timePassed() {
    // Each alert is isolated, so one failing alert does not stop the rest from being notified.
    for (AlertInput alert : alerts) {
      try {
        alert.timePassed();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }

  // CENTRAL STATS PROXY

  /**
   * 
   * {@link AlertInput#machineStats(Stats)}
   * 
   */
  @Override
  public synchronized void machineStats(Stats stats) {
    if (CentralDebugging.SG_ALERTS_DUMP_STATS) {
      System.out.println("[StatsDump] " + stats);
    }

    // Unlike timePassed, an exception here stops delivery to the remaining alerts and reaches the
    // caller.
    for (AlertInput alert : alerts) {
      alert.machineStats(stats);
    }
  }

  /**
   * 
   * {@link AlertInput#securityStats(java.util.ArrayList)}
   * 
   */
  @Override
  public synchronized void securityStats(ArrayList<SecurityProduct> stats) {
    if (CentralDebugging.SG_ALERTS_DUMP_STATS) {
      for (SecurityProduct prod : stats) {
        System.out.println("[SecurityDump] " + prod);
      }
    }

    for (AlertInput alert : alerts) {
      alert.securityStats(stats);
    }
  }

  /**
   * 
   * {@link AlertInput#alertTriggered(Alert)}
   * 
   */
  @Override
  public synchronized void alertTriggered(Alert triggeredAlert) {
    // triggeredAlert must be non-null, because its name is read before the loop.
    System.out.println("[GlobalEvents] " + triggeredAlert.getName() + " triggered " + new Date());

    for (AlertInput alert : alerts) {
      System.out.println("[OK] " + alert.getClass());
      alert.alertTriggered(triggeredAlert);
    }
  }

  /**
   * 
   * {@link AlertInput#alertReset(Alert)}
   * 
   */
  @Override
  public synchronized void alertReset(Alert resetAlert) {
    System.out.println("[GlobalEvents] " + resetAlert.getName() + " reset " + new Date());

    for (AlertInput alert : alerts) {
      alert.alertReset(resetAlert);
    }
  }
}
