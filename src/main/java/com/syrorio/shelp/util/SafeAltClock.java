package com.syrorio.shelp.util;

import com.syrorio.nodelink.utils.SafeClock;

import utils.progtools.clock.AltClock;

/**
 * Supplies AltClock users with time from SafeClock.currentTimeMillis.
 */
public class SafeAltClock implements AltClock {

	@Override
	public long getTime() {
		return SafeClock.currentTimeMillis();
	}

}
