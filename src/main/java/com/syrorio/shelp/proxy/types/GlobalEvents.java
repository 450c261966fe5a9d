/*
 * Process-wide singleton that relays statistics, alert trigger and reset events, and a periodic
 * tick to a list of AlertInput listeners. setAllAlerts installs the list and starts one background
 * timer thread on first use. Every GRANULARITY_MS milliseconds that thread calls timePassed on the
 * singleton. Each dispatch method is synchronized on the instance, so replacing the list cannot
 * overlap a dispatch.
 */
package com.syrorio.shelp.proxy.types;

import com.syrorio.CentralDebugging;

import java.util.ArrayList;
import java.util.Date;

import utils.osstats.Stats;
import utils.osstats.av.SecurityProduct;

public class GlobalEvents implements AlertInput {

    private static GlobalEvents INSTANCE = new GlobalEvents();

    private ArrayList<AlertInput> alerts = new ArrayList<AlertInput>();
    public static int GRANULARITY_MS = 3000;

    public synchronized void setAllAlerts(ArrayList<AlertInput> alerts) {
        // Keeps the caller's list itself rather than a copy; getAllAlerts returns a copy.
        this.alerts = alerts;
        initTimer();
    }

    public synchronized ArrayList<AlertInput> getAllAlerts() {
        ArrayList<AlertInput> tmp = new ArrayList<AlertInput>();
        for (AlertInput input : alerts) {
            tmp.add(input);
        }

        return tmp;
    }

    public synchronized boolean hasAlerts() {
        return alerts.size() > 0;
    }

    void initTimer() {
        // This lock is separate from the instance monitor, and the null check means repeated
        // setAllAlerts calls start only one thread.
        synchronized (thread_LOCK) {
            if (thread == null) {
                thread = new TimerThread();
                thread.start();
            }
        }
    }

    Object thread_LOCK = new Object();
    TimerThread thread;

    class TimerThread extends Thread {

        public TimerThread() {
            setName("GlobalEvents-Timer");
        }

        public void run() {
            // The interval is read again on each pass, so a change to GRANULARITY_MS takes effect
            // from the next sleep. An interrupted sleep is logged and the loop goes on.
            while (true) {
                try {
                    Thread.sleep(GRANULARITY_MS);
                } catch (Exception x) {
                    x.printStackTrace();
                }

                try {
                    get().timePassed();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    public static GlobalEvents get() {
        return INSTANCE;
    }

    public synchronized void timePassed() {
        for (AlertInput alert : alerts) {
            // Each listener is guarded on its own, so one failing listener does not stop later
            // ones from getting the tick. The other dispatch methods do not catch, so an exception
            // there stops delivery to the remaining listeners.
            try {
                alert.timePassed();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public synchronized void machineStats(Stats stats) {
        if (CentralDebugging.SG_ALERTS_DUMP_STATS) {
            System.out.println("[StatsDump] " + stats);
        }

        for (AlertInput alert : alerts) {
            alert.machineStats(stats);
        }
    }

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

    public synchronized void alertTriggered(Alert triggeredAlert) {
        System.out.println("[GlobalEvents] " + triggeredAlert.getName() + " triggered " + new Date());
        for (AlertInput alert : alerts) {
            alert.alertTriggered(triggeredAlert);
        }
    }

    public synchronized void alertReset(Alert resetAlert) {
        System.out.println("[GlobalEvents] " + resetAlert.getName() + " reset " + new Date());
        for (AlertInput alert : alerts) {
            alert.alertReset(resetAlert);
        }
    }

}
