/*
 * Reassembles DataBlocks into whole packets and passes them on strictly in stream order. Each
 * block is routed by packet UID to a PartialPacket, which appends in-order bytes and parks
 * out-of-order ones until the gap fills. The field acked holds the next overall offset needed, and
 * only a finished packet starting exactly there is handed to the StoreProcessor. After that, acked
 * moves past the packet, and any other finished packet that now starts at acked is handled in
 * turn. packets_LOCK guards the packet list, and processing_LOCK serialises calls into the
 * processor.
 */
package com.syrorio.gstore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class GenCollator {

	StoreProcessor processor = null;
	Object userObject;
	long acked = 0;
	boolean transientWillClose = false;
	int MAX_PACKETS = 50; // May want to be higher for large packet sizes and/or extremely fast networks
	ArrayList<PartialPacket> packets = null;

	Object packets_LOCK = new Object();
	Object processing_LOCK = new Object();

	public GenCollator(StoreProcessor processor, Object userObject) {
		packets = new ArrayList<>();
		this.processor = processor;
		this.userObject = userObject;
	}

	public boolean isEmpty() {
		synchronized (packets_LOCK) {
			return packets.size() == 0;
		}
	}

	public int unfinishedPackets() {
		synchronized (packets_LOCK) {
			return packets.size();
		}
	}

	public void receivedBlock(DataBlock db) {

		if (db.isEarliestBlock()) {
			// The earliest available block moves our starting point forward
			trimUpTo(db.getOverallStart());
		}

		// findOrCreatePacket returns null once MAX_PACKETS partial packets are open and the UID is
		// new; in that case the block is dropped without any notice.
		PartialPacket packet = findOrCreatePacket(db.getPacketUID(), db.getPacketStart());
		if (packet != null) {
			packet.addBlock(db);
			if (packet.isFinished() && acked == packet.getPacketStart()) {
				processFinishedPacket(packet);
				synchronized (packets_LOCK) {
					boolean processed = false;
					do {
						processed = false;
						// If a packet is now finished, we may need to just repeatedly process others
						for (PartialPacket check : packets) {
							if (check.isFinished() && acked == check.getPacketStart()) {
								processFinishedPacket(check);
								processed = true;
								break; // Break immediately out of the for() loop, but around in do{}while() before clearing packets
							}
						}
					} while (processed);
				}
			}
		}
	}

	private void processFinishedPacket(PartialPacket packet) {
		synchronized (packets_LOCK) {
			packets.remove(packet);
		}
		StorePacket sp = new StorePacket(packet.getData());
		sp.setPacketIndex(packet.getPacketStart());
		sp.setPacketUID(packet.packetUID);
		// Moves acked to the end of this packet, so a start of 100 with 50 bytes gives 150, and
		// discards partial packets that end before that point.
		trimUpTo(packet.getPacketStart() + sp.size());
		synchronized (processing_LOCK) {
			processor.processStorePacket(sp, this, userObject);
		}
	}

	private PartialPacket findOrCreatePacket(long packetID, long packetIndex) {
		synchronized (packets_LOCK) {
			for (PartialPacket packet : packets) {
				if (packet.packetUID == packetID) {
					return packet;
				}
			}
			if (packets.size() < MAX_PACKETS) {
				PartialPacket storePacket = new PartialPacket(packetID, packetIndex);
				packets.add(storePacket);
				return storePacket;
			}
			return null;
		}
	}

	void trimUpTo(long overallStart) {
		// Math.max keeps acked from moving backwards. A packet is dropped when its next needed
		// byte lies before the new start: a packet starting at 40 with 30 bytes buffered gives 70,
		// which is below 100.
		acked = Math.max(acked, overallStart);
		int dropped = 0;
		// Drop packets that have no data beyond the new starting marker
		synchronized (packets_LOCK) {
			for (int i = 0; i < packets.size(); i++) {
				PartialPacket packet = packets.get(i);
				if (packet.getLatestValidDataPoint() < overallStart) {
					packets.remove(i--);
					dropped++;
				}
			}
		}
		if (GenStore.DEBUG_GENSTORE_UPDATES) {
			System.out.println("[GenCollator] Trimmed up to " + acked + " (dropped " + dropped + ")");
		}
	}

	public long getNextRequiredIndex() {
		return acked;
	}

	void restoreNextRequiredIndex(long acked) {
		this.acked = acked;
	}

	/**
	 * Accumulates one packet's bytes in order; pos counts the contiguous bytes written so far, and
	 * blocks holds early arrivals keyed by their position.
	 */
	class PartialPacket {
		long packetIndex;
		long packetUID;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		long pos = 0;
		boolean finished = false;
		HashMap<Long, DataBlock> blocks = new HashMap<>();

		public PartialPacket(long packetUID, long packetIndex) {
			this.packetUID = packetUID;
			this.packetIndex = packetIndex;
		}

		public long getPacketStart() {
			return packetIndex;
		}

		public long getLatestValidDataPoint() {
			// The next byte required
			return packetIndex + pos;
		}

		public boolean isFinished() {
			return finished;
		}

		public byte[] getData() {
			return bout.toByteArray();
		}

		private void write(DataBlock block) {
			try {
				bout.write(block.data);
				pos += block.data.length;
				if (block.isLastBlock()) {
					finished = true;
				}
			} catch (IOException x) {
				// An IOException from the buffer is rethrown as an unchecked exception, so it
				// propagates out of receivedBlock.
				throw new ArrayIndexOutOfBoundsException("Unable to write data for incoming DataBlock - " + x);
			}
		}

		private void addBlock(DataBlock block) {
			if (GenStore.DEBUG_GENSTORE_UPDATES) {
				System.out.println("[GenCollator] Adding block " + block + ", current pos is " + pos);
			}
			// With pos at 0, a block at position 100 is parked. A 100-byte block at 0 is then
			// written, pos becomes 100, and the loop below drains the parked block. A second block
			// for an already parked position replaces the first.
			if (block.position == pos) {
				// Great, block being written.
				write(block);
			} else {
				// Block needs to wait longer
				blocks.put(block.position, block);
			}
			// Any blocks ready to be written?
			while (blocks.containsKey(pos)) {
				write(blocks.remove(pos));
			}
		}
	}
}
