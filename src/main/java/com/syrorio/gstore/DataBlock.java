/*
 * Holds one slice of a packet. packetIndex is where the packet starts in the store's byte offsets,
 * and position is the slice's offset inside that packet, so the overall range follows from both.
 * The flags are set by StorePacket.split and GenStore, and toStream and fromStream write and read
 * three variable-length longs, the bytes and a flag mask.
 */
package com.syrorio.gstore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import utils.stream.StreamUtils;
import utils.stream.VariableLengthStreamUtils;

public class DataBlock {

	boolean earliestBlock = false;
	/**
	 * Set on the final block that StorePacket.split produces.
	 */
	boolean lastBlock = false;
	/**
	 * Marks the final block of a GenStore.getBlocksFrom result.
	 */
	boolean noMoreBlocks = false;

	long packetUID;
	long packetIndex;
	long position;
	byte[] data;

	/**
	 *
	 * @param packetIndex The index of the packet start (not the block) (data point counting)
	 * @param position Offset within the packet
	 * @param data
	 */
	public DataBlock(long packetUID, long packetIndex, long position, byte[] data) {
		this.packetUID = packetUID;
		this.packetIndex = packetIndex;
		this.position = position;
		this.data = data;
	}

	/**
	 * The ID (tag) of the packet this came from
	 */
	public long getPacketUID() {
		return this.packetUID;
	}

	public boolean isLastBlock() {
		return this.lastBlock;
	}

	void setLastBlock(boolean b) {
		this.lastBlock = b;
	}

	public long getPacketStart() {
		return this.packetIndex;
	}

	void setEarliestBlock(boolean b) {
		this.earliestBlock = b;
	}

	void setNoMoreBlocks(boolean b) {
		this.noMoreBlocks = b;
	}

	public boolean isEarliestBlock() {
		return this.earliestBlock;
	}

	public boolean isFirstInPacket() {
		return this.position == 0;
	}

	/**
	 * For example, packetIndex 1000 and position 2000 give a start of 3000. With 500 bytes, the
	 * end is 3500, which is exclusive.
	 */
	public long getOverallStart() {
		return this.packetIndex + this.position;
	}

	public long getOverallEnd() {
		return this.getOverallStart() + data.length;
	}

	public int getLength() {
		return this.data.length;
	}

	@Override
	public String toString() {
		String suffix = "";
		if (this.lastBlock) {
			suffix = " (End of packet)";
		}

		if (this.isEarliestBlock()) {
			return "Block-P-" + packetUID + " (@" + packetIndex + "), i" + position + ", +" + data.length
				+ " (Earliest Available)" + suffix;
		}

		return "Block-P-" + packetUID + " (@" + packetIndex + "), i" + position + ", +" + data.length + suffix;
	}

	public void toStream(OutputStream out) throws IOException {
		VariableLengthStreamUtils.writeLong(out, packetUID);
		VariableLengthStreamUtils.writeLong(out, packetIndex);
		VariableLengthStreamUtils.writeLong(out, position);

		StreamUtils.writeBytes(out, data);

		// Only the first three of the eight slots are used. fromStream expects them as one byte
		// with bit values 1, 2 and 4, in this order.
		boolean[] statii = new boolean[8];
		statii[0] = earliestBlock;
		statii[1] = lastBlock;
		statii[2] = noMoreBlocks;

		VariableLengthStreamUtils.writeMasked(out, statii);
	}

	public byte[] toBytes() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		this.toStream(out);
		return out.toByteArray();
	}

	public static DataBlock fromBytes(byte[] data) throws IOException {
		return fromStream(new ByteArrayInputStream(data));
	}

	/**
	 * Reads what toStream wrote.
	 */
	public static DataBlock fromStream(InputStream in) throws IOException {
		long uid = VariableLengthStreamUtils.readLong(in);
		long index = VariableLengthStreamUtils.readLong(in);
		long pos = VariableLengthStreamUtils.readLong(in);
		byte[] dat = StreamUtils.readNBytes(in, 1000000000);
		// A -1 here means the stream ended, which is rejected rather than read as no flags set.
		int mask = in.read();
		if (mask < 0) {
			throw new IOException("End of stream before the block flags");
		}

		DataBlock block = new DataBlock(uid, index, pos, dat);
		block.setEarliestBlock((mask & 1) != 0);
		block.setLastBlock((mask & 2) != 0);
		block.setNoMoreBlocks((mask & 4) != 0);
		return block;
	}

}
