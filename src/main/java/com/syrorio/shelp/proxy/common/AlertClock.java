/*
 * Keeps a shared counter used to order alert updates. In the server JVM, updateClock returns the
 * current value and then advances it under clock_LOCK, so two callers never get the same number.
 * In other JVMs it only reports the value. setGlobalClock stores the time when the value equals
 * AlertRegistry.CLOCK_RESET, which lets wasResetRecently report a reset made within the configured
 * number of minutes.
 */
package com.syrorio.shelp.proxy.common;

import com.syrorio.ServerManagement;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.proxy.alerts.AlertRegistry;

import utils.progtools.time.Times;
import utils.switches.Switches;

public class AlertClock {

	public Object clock_LOCK = new Object();
	public long globalClock = 1;

	public long updateClock() {
		if (ServerManagement.IS_SERVER_JVM) {
			long tmp;
			synchronized (clock_LOCK) {
				tmp = globalClock;
				globalClock++;
			}
			return tmp;
		} else {
			// outside the server JVM the clock is only read, never advanced
			return globalClock;
		}
	}

	public long getCurrentClock() {
		synchronized (clock_LOCK) {
			return globalClock;
		}
	}

	public long lastReset = 0;

	public void setGlobalClock(long clock) {
		globalClock = clock;

		// Any other value clears lastReset to 0, so wasResetRecently then compares against the
		// epoch and in practice returns false.
		if (globalClock == AlertRegistry.CLOCK_RESET)
			lastReset = SafeClock.currentTimeMillis();
		else
			lastReset = 0;

	}

	public boolean wasResetRecently() {
		return SafeClock.currentTimeMillis() - lastReset < Times.ONE_MINUTE * Switches.SH_2210_waitForResetMinutes;
	}

}
