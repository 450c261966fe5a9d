/*
 * Process-wide registry, keyed by network link ID, holding one lock object per link and the last
 * LossyTransmissionControl used on that link. Both are stored in TimeoutMaps with an 8-hour period
 * (28,800,000 ms), guarded by one static LOCK.
 */
package com.syrorio.shelp.mdupload;

import utils.progtools.collections.TimeoutMap;

public class LossyTransmissionPool {
	static final Object LOCK = new Object();
	static TimeoutMap<String, LossyTransmissionControl> map = new TimeoutMap<String, LossyTransmissionControl>("LossyTransmissionControls");
	static TimeoutMap<String, Object> lockMap = new TimeoutMap<>("LossyTransmissionLinkLocks");
	
	/**
	 * Creating the lock inside LOCK means concurrent first callers for one link ID receive the
	 * same object.
	 */
	public static Object getNetworkLinkLock(String linkID) {
		synchronized (LOCK) {
			Object lock = lockMap.get(linkID, 8 * 3600 * 1000L);
			if (lock == null) {
				lock = new Object();
				lockMap.put(linkID, lock, 8 * 3600 * 1000L);
			}
			return lock;
		}
	}

	/**
	 * Returns null when no control is stored for the link.
	 */
	public static LossyTransmissionControl getPreviousTcFor(String linkID) {
		synchronized (LOCK) {
			LossyTransmissionControl ltc = map.get(linkID, 8 * 3600 * 1000L);
			if (ltc != null) {
				return ltc;
			}
			return null;
		}
	}

	public static void setPreviousTcFor(String linkID, LossyTransmissionControl ltc) {
		synchronized (LOCK) {
			map.put(linkID, ltc, 8 * 3600 * 1000L);
		}
	}
}
