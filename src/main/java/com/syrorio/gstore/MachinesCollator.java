/*
 * Tracks one GenCollator per machine ID in a TimeoutMap, capped at MAX_CONCURRENT open collators,
 * and forwards each completed packet to the MachinesProcessor together with its machine ID.
 * nextreqs records each machine's next required offset after every block. A collator created after
 * an earlier one has timed out therefore resumes from that offset. A new collator first gets the
 * upload timeout, and each received block renews its entry with the shorter stream timeout.
 */
package com.syrorio.gstore;

import java.util.HashMap;

import utils.progtools.collections.TimeoutMap;
import utils.progtools.collections.TimeoutMapListener;

public class MachinesCollator implements StoreProcessor, TimeoutMapListener<Long, GenCollator> {

	int MAX_CONCURRENT = 50;
	int TIMEOUT = 30 * 1000;
	final static boolean alwaysTimeoutOnPacket = true;
	final static boolean timeoutToAllowStreamToFinish = true;
	/**
	 * Both flags are true, so this evaluates to 250 ms, which is also the map's default timeout.
	 */
	final static int streamTimeoutMs = alwaysTimeoutOnPacket ? (timeoutToAllowStreamToFinish ? 250 : 30 * 1000)
			: (timeoutToAllowStreamToFinish ? 250 : 30 * 1000);

	Object map_LOCK = new Object();
	HashMap<Long, Long> nextreqs = new HashMap<>();

	TimeoutMap<Long, GenCollator> map = new TimeoutMap<>(streamTimeoutMs);

	MachinesProcessor mproc;

	public MachinesCollator(MachinesProcessor proc, int maxConcurrentUploads, int uploadTimeoutMs) {
		this.MAX_CONCURRENT = maxConcurrentUploads;
		this.TIMEOUT = uploadTimeoutMs;
		this.mproc = proc;
	}

	private long getNextReqFor(Long machineID) {
		synchronized (map_LOCK) {
			Long last = nextreqs.get(machineID);
			if (last == null) {
				return 0;
			}
			return last;
		}
	}

	/**
	 * Removing the live collator makes the next block start a fresh collator from the forced
	 * index, not from the old collator's acked.
	 */
	public void initialiseNextReqFor(Long machineID, long lastValid) {
		synchronized (map_LOCK) {
			// Force it
			nextreqs.put(machineID, lastValid);
			map.remove(machineID);
		}
	}

	private void updateNextReqFor(Long machineID, long lastValid) {
		synchronized (map_LOCK) {
			// Force it
			nextreqs.put(machineID, lastValid);
		}
	}

	public boolean claimDataTransferTicket(Long machineID) { // Caller must ensure this is good for their device
		// Reuses an existing collator or starts a new one if there is room
		return collatorForMachine(machineID) != null;
	}

	/**
	 * Returns null when the machine has no collator and MAX_CONCURRENT are already open. The
	 * machine ID doubles as the collator's userObject, which processStorePacket casts back to
	 * Long.
	 */
	private GenCollator collatorForMachine(Long machineID) {
		synchronized (map_LOCK) {
			GenCollator collator = map.get(machineID);
			if (collator == null) {
				if (map.size() < MAX_CONCURRENT) {
					// Start a new ticket
					collator = new GenCollator(MachinesCollator.this, machineID);
					// Auto-recovery of last UL'd store pt
					collator.restoreNextRequiredIndex(getNextReqFor(machineID));
					map.put(machineID, collator, TIMEOUT, MachinesCollator.this);
					if (GenStore.DEBUG_COLLATION_CONCURRENCY) {
						System.out.println("[GenStoreCollators] GenStore concurrency tickets v" + map.size() + " for SG_" + machineID);
					}
				} else {
					if (GenStore.DEBUG_COLLATION_CONCURRENCY) {
						System.out.println("[GenStoreCollators] GenStore concurrency limited (" + map.size() + ")");
					}
				}
			}
			return collator;
		}
	}

	public long getNextRequiredIndex(Long machineID) {
		synchronized (map_LOCK) {
			// Do we have a collator going?
			GenCollator collator = map.get(machineID);
			if (collator != null) {
				// Ask it what it wants
				return collator.getNextRequiredIndex();
			}
			// Falls back to the remembered offset, or to 0 for a machine never seen before.
			return getNextReqFor(machineID);
		}
	}

	public void receivedBlock(Long machineID, DataBlock db) {
		GenCollator collator = collatorForMachine(machineID);
		// May be null
		if (collator != null) {
			collator.receivedBlock(db);
			// Marker
			updateNextReqFor(machineID, collator.getNextRequiredIndex());
			if (GenStore.DEBUG_GENSTORE_UPDATES) {
				System.out.println("[GenStoreServer] Collator for " + machineID + " received " + db + " now at "
						+ collator.getNextRequiredIndex() + " / " + getNextRequiredIndex(machineID));
			}
			// Time it out AFTER sorting it out with the packet index
			// Bumps the timeout of the object to the stream timeout
			synchronized (map_LOCK) {
				// Putting the same collator again restarts its timer at streamTimeoutMs, in place
				// of the longer TIMEOUT set when it was created.
				map.put(machineID, collator, streamTimeoutMs, MachinesCollator.this);
			}
		}
	}

	@Override
	public void processStorePacket(StorePacket packet, GenCollator collator, Object userObject) {
		Long machineID = (Long) userObject;
		if (collator.isEmpty()) {
			synchronized (map_LOCK) {
			}
		}
		mproc.processStorePacket(packet, machineID);
	}

	@Override
	public void objectTimedOut(Long key, GenCollator val) {
		if (GenStore.DEBUG_COLLATION_TIMEOUTS) {
			System.out.println("[GenStoreCollators] Collation timed out for " + key + " has " + val.unfinishedPackets());
		}
		if (GenStore.DEBUG_COLLATION_CONCURRENCY) {
			System.out.println("[GenStoreCollators] GenStore concurrency tickets ^" + map.size() + "");
		}
	}

}
