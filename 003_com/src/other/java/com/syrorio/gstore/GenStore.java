/*
 * Keeps a size-bounded tail of a packet stream in memory, addressed by absolute byte positions
 * from begin to end. addPacket stamps each packet with the current end, splits it into blocks,
 * appends them and drops old blocks from the front. getBlocksFrom hands back the blocks after a
 * given position. Both hold stored_LOCK, and end is written to the optional state file so
 * positions carry on across restarts.
 */
package com.syrorio.gstore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

import utils.message.TypedMap;

public class GenStore {

	public static boolean DEBUG_GENSTORE_UPDATES = false;
	public static boolean DEBUG_COLLATION_TIMEOUTS = false;
	public static boolean DEBUG_COLLATION_CONCURRENCY = false;
	long begin = 0;
	long end = 0;

	long maxStored = 0;
	long maxPacketSize = 0;
	Object stored_LOCK = new Object();
	LinkedList<DataBlock> stored = new LinkedList<>();
	private static final String TM_LONG_LAST = "lastPoint";
	File stateFile;
	TypedMap state;

	/**
	 * After a restart begin and end both start at the saved point with no blocks held. An
	 * IOException while loading leaves both at 0 with an empty map, and a null stateFile turns
	 * saving off.
	 */
	public GenStore(long maxStoredBytes, long maxPacketSize, File stateFile) {
		maxStored = maxStoredBytes;
		this.maxPacketSize = maxPacketSize;
		this.stateFile = stateFile;
		if (stateFile != null) {
			try {
				state = TypedMap.fromFile(stateFile);
				begin = state.getLong(TM_LONG_LAST);
				end = begin;
				System.out.println("[GenStore] Loaded, last data point initialised to " + end);
			} catch (IOException x) {
				state = new TypedMap();
			} catch (Exception x) {
				System.out.println("Unable to load genstore: " + x);
				x.printStackTrace();
				state = new TypedMap();
			}
		}
	}

	/**
	 * Runs once per appended block, and a failed write is ignored.
	 */
	private void saveLastPoint() {
		if (state != null) {
			try {
				state.setLong(TM_LONG_LAST, end);
				state.toFile(stateFile);
			} catch (IOException x) {
			}
		}
	}

	private long length() {
		long total = 0;
		for (DataBlock block : stored) {
			total += block.getLength();
		}
		return total;
	}

	public long getEarliestDataPoint() {
		return begin;
	}

	public long getLatestDataPoint() {
		return end;
	}

	public void addPacket(StorePacket packet) {
		synchronized (stored_LOCK) {
			packet.setPacketIndex(end);

			if (DEBUG_GENSTORE_UPDATES) {
				System.out.println("[GenStore] Adding " + packet);
			}

			ArrayList<DataBlock> list = packet.split(maxPacketSize);
			for (DataBlock block : list) {
				stored.add(block);
				end += block.getLength();

				saveLastPoint();

				// Dropping goes on past the size limit until the head block has position 0, so the
				// store never starts mid-packet; each drop moves begin forward by that block's
				// length.
				while (length() > maxStored || (stored.size() > 0 && stored.getFirst().position != 0)) {
					boolean trimming = false;
					if (stored.size() > 0 && stored.getFirst().position != 0) {
						// The first block is the remainder of a packet whose start has been dropped
						trimming = true;
					}
					DataBlock removed = stored.removeFirst();
					System.out
							.println("[GenStore] ...dropped " + removed + " (" + (trimming ? "trimming partial packet" : "making space") + ")");
					begin += removed.getLength();
				}
			}
		}
	}

	/**
	 * The first block, blocks before any packet start and every block of the first packet start
	 * seen are taken regardless of maxBytes, so the result can exceed it. With maxBytes 100 and
	 * 60-byte blocks, both blocks of packet A go in (120 bytes) and the first block of packet B
	 * ends the loop.
	 */
	public ArrayList<DataBlock> getBlocksFrom(long from, long maxBytes) {
		synchronized (stored_LOCK) {
			long cumulativeLength = 0;
			ArrayList<DataBlock> list = new ArrayList<>();
			boolean havePacketStart = false;
			long firstFullPacketUID = -1;
			for (int i = 0; i < stored.size(); i++) {
				DataBlock block = stored.get(i);
				
				if (DEBUG_GENSTORE_UPDATES) {
					System.out.println("[GenStore] " + i + " Our scope is " + begin + " to " + end + " vs block " + block);					
				}
				
				if (block.getOverallEnd() >= begin && block.getOverallStart() <= end) {
					if (i == 0) {
						block.setEarliestBlock(true);
					}
					if (block.getOverallEnd() > from) {
						if (block.isFirstInPacket() && !havePacketStart) {
							havePacketStart = true;
							firstFullPacketUID = block.getPacketUID();
						}
						if (list.size() == 0 || !havePacketStart || block.getPacketUID() == firstFullPacketUID
								|| cumulativeLength + block.getLength() <= maxBytes) {
							block.setNoMoreBlocks(false);
							list.add(block);
							cumulativeLength += block.getLength();
						} else {
							break; // No more data
						}
					}
				} else {
					// Removing at i and then decrementing keeps the loop on the block that slid
					// into this index; at index 0 that block is then flagged earliest.
					stored.remove(i--);
					System.out.println("[GenStore] Dropped out of scope (" + begin + " to " + end + ") block " + block);
				}
			}
			if (list.size() > 0) {
				list.get(list.size() - 1).setNoMoreBlocks(true);
			}
			return list;
		}
	}
}
