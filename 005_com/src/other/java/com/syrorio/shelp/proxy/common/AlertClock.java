package com.syrorio.shelp.proxy.common;

import com.syrorio.ServerManagement;
import com.syrorio.shelp.proxy.alerts.AlertRegistry;

import utils.progtools.clock.TimingClock;

/**
 * Global alert clock handing out increasing timestamps for alert updates.
 */
public class AlertClock {

    public final Object clock_LOCK = new Object();

    //starts at 1
    public long globalClock = 1;

    public long lastReset = 0;

    /**
     * Returns the next clock timestamp. Only the server JVM advances the clock;
     * elsewhere the current value is returned unchanged.
     */
    public long updateClock() {
        // Off the server JVM the clock is never advanced, so repeated calls return the same value.
        if (ServerManagement.IS_SERVER_JVM) {
            long tmp = 0;
            synchronized (clock_LOCK) {
                tmp = globalClock;
                // Post-increment under the lock gives each caller a distinct value; the first call
                // returns 1.
                globalClock++;
            }
            return tmp;
        } else {
            return globalClock;
        }
    }

    /**
     * Returns the current clock value.
     */
    public long getCurrentClock() {
        synchronized (clock_LOCK) {
            return globalClock;
        }
    }


    public void setGlobalClock(long clock) {
        this.globalClock = clock;
        if (this.globalClock == AlertRegistry.CLOCK_RESET) {
            this.lastReset = TimingClock.currentTimeMillis();
        } else {
            this.lastReset = 0;
        }
    }

    public boolean wasResetRecently() {
        // Recent means within 600000 ms (10 * 60 * 1000, ten minutes) of lastReset.
        return (TimingClock.currentTimeMillis() - lastReset) < (10 * 60 * 1000);
    }
}
