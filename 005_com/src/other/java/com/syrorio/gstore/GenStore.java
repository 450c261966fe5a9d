/*
 * Keeps a bounded in-memory queue of DataBlocks cut from StorePackets. begin and end are running
 * byte offsets for the oldest and newest data held, and end is written to a state file so offsets
 * carry on after a restart. addPacket stamps each packet with the current end, splits it into
 * blocks, appends them and drops old blocks. getBlocksFrom returns blocks that end after a given
 * offset, capped by a byte budget. Both methods synchronise on stored_LOCK, but the begin and end
 * getters do not take the lock.
 */
package com.syrorio.gstore;

import com.syrorio.CentralDebugging;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

import utils.message.typedmap.TypedMap;

/**
 * Stores packets as blocks up to a size limit, tracking the range of data
 * points currently held.
 */
public class GenStore {

	/**
	 * The earliest data point
	 */
	long begin = 0;

	/**
	 * The latest data point
	 */
	long end = 0;

	long maxStored;
	long maxPacketSize;

	final Object stored_LOCK = new Object();
	LinkedList<DataBlock> stored = new LinkedList<>();

	File stateFile;
	TypedMap state;

	/**
	 * @param maxStoredBytes
	 * @param maxPacketSize
	 * @param stateFile
	 */
	public GenStore(long maxStoredBytes, long maxPacketSize, File stateFile) {
		this.maxStored = maxStoredBytes;
		this.maxPacketSize = maxPacketSize;

		this.stateFile = stateFile;
		if (stateFile != null) {
			try {
				// After a reload, begin and end are both set to the saved point, so the store
				// starts empty and new offsets continue from where they left off.
				state = TypedMap.fromFile(stateFile);
				long lastPoint = state.getLong("lastPoint");
				this.begin = lastPoint;
				this.end = lastPoint;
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

	private void saveLastPoint() {
		if (this.state != null) {
			try {
				// Write failures are ignored, so the persisted point can fall behind end.
				this.state.setLong("lastPoint", this.end);
				this.state.toFile(stateFile);
			} catch (IOException x) {

			}
		}
	}

	/**
	 * The bytes held in the stored blocks
	 */
	private long length() {
		// Adds up every block on each call, and the trim loop in addPacket calls it on every pass.
		long total = 0;
		for (DataBlock block : this.stored) {
			total += block.getLength();
		}
		return total;
	}

	public long getEarliestDataPoint() {
		return this.begin;
	}

	public long getLatestDataPoint() {
		return this.end;
	}

	/**
	 *
	 * @param packet
	 */
	public void addPacket(StorePacket packet) {
		synchronized (this.stored_LOCK) {
			// Block offsets are packetIndex plus position. With end 1000 and a 2500-byte packet
			// split at 1000 bytes, the blocks start at 1000, 2000 and 3000, and end becomes 3500.
			packet.setPacketIndex(this.end);
			if (CentralDebugging.PX_GENSTORE_UPDATES) {
				System.out.println("[GenStore] Adding " + packet);
			}

			ArrayList<DataBlock> list = packet.split(this.maxPacketSize);
			for (DataBlock block : list) {
				this.stored.add(block);
				this.end += block.getLength();
				// The last point is saved after each block, not once per packet.
				saveLastPoint();

				//Maintain at packet boundaries
				while ((this.length() > this.maxStored) ||
					((this.stored.size() > 0) && (this.stored.getFirst().position != 0))) {
					// Blocks are dropped until the total fits maxStored and the head block starts
					// a packet. Leftover pieces of a partly dropped packet are therefore removed
					// too, and begin moves past every removed byte.
					boolean trimming = false;
					if ((this.stored.size() > 0) && (this.stored.getFirst().position != 0)) {
						trimming = true;
					}

					DataBlock removed = this.stored.removeFirst();
					System.out.println("[GenStore] ...dropped " + removed + " (" + (trimming ? "trimming partial packet" : "making space") + ")");
					this.begin += removed.getLength();
				}
			}
		} //Sync
	}

	/**
	 *
	 * @param from
	 * @param maxBytes
	 * @return
	 */
	public ArrayList<DataBlock> getBlocksFrom(long from, long maxBytes) {
		synchronized (this.stored_LOCK) {
			long cumulativeLength = 0;
			ArrayList<DataBlock> list = new ArrayList<>();
			boolean havePacketStart = false;
			long firstFullPacketUID = -1;
			for (int i = 0; i < this.stored.size(); i++) {
				DataBlock block = this.stored.get(i);
				if (CentralDebugging.PX_GENSTORE_UPDATES) {
					System.out.println("[GenStore] " + i + " Our scope is " + this.begin + " to " + this.end + " vs block " + block);
				}

				// Blocks outside begin..end are removed in place, and i-- keeps the loop from
				// skipping the next block.
				if (
								(block.getOverallEnd() >= this.begin)
								&& (block.getOverallStart() <= this.end)) {
					if (i == 0) {
						block.setEarliestBlock(true);
					}
					// A block that straddles from is returned whole.
					if (block.getOverallEnd() > from) {
						//We will include this block
						if (block.isFirstInPacket() && !havePacketStart) {
							havePacketStart = true;
							firstFullPacketUID = block.packetUID;
						}
						// The byte budget is checked only once a packet start has been seen, and
						// only for blocks of a later packet. With maxBytes 500 and a first packet
						// of three 1000-byte blocks, all three are returned and the loop stops at
						// the next packet.
						if ((list.size() > 0) && havePacketStart) {
							if (block.getPacketUID() != firstFullPacketUID) {
								if ((cumulativeLength + block.getLength()) > maxBytes) {
									break;
								}
							}
						}
						// Blocks are shared between calls, so a flag left set by an earlier result
						// is cleared here.
						block.setNoMoreBlocks(false);
						list.add(block);
						cumulativeLength += block.getLength();
					}
				} else {
					//Expire from main list
					this.stored.remove(i--);
					System.out.println("[GenStore] Dropped out of scope (" + this.begin + " to " + this.end + ") block " + block);
				}
			} //For boundary

			if (list.size() > 0) {
				list.get(list.size() - 1).setNoMoreBlocks(true);
			}

			return list;
		}
	}

}
