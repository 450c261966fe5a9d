/*
 * Represents one slice of a packet within a continuous byte stream: the packet's UID, the packet's
 * start offset in the stream, this slice's offset inside the packet, its bytes, and three status
 * flags. Overall offsets are sums of these fields, so a block with packetIndex 1000, position 200
 * and 50 bytes covers 1200 up to 1250. toStream and fromStream write and read the fields in one
 * fixed order through VariableLengthStreamUtils, and toBytes and fromBytes wrap them around
 * in-memory streams.
 */
package com.syrorio.gstore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import utils.stream.VariableLengthStreamUtils;

public class DataBlock {

	long packetUID;
	long packetIndex; // also the offset
	long position; // Offset of THIS data AFTER packetIndex
	byte data[];

	/**
	 * The three flags start false and are set after construction through the setters; fromStream
	 * restores them from the serialized mask.
	 */
	boolean earliestBlock = false;
	boolean noMoreBlocks = false;
	boolean lastBlock = false;

	public DataBlock(long packetUID, long packetIndex, long position, byte[] data) {
		this.packetUID = packetUID;
		this.packetIndex = packetIndex;
		this.position = position;
		this.data = data;
	}

	public long getPacketUID() {
		return packetUID;
	}

	public boolean isLastBlock() {
		return lastBlock;
	}

	void setEarliestBlock(boolean b) {
		this.earliestBlock = b;
	}

	void setNoMoreBlocks(boolean b) {
		this.noMoreBlocks = b;
	}

	void setLastBlock(boolean b) {
		this.lastBlock = b;
	}

	public boolean noMoreBlocks() {
		return noMoreBlocks;
	}

	public boolean isEarliestBlock() {
		return earliestBlock;
	}

	public long getPacketStart() {
		return packetIndex;
	}

	public boolean isFirstInPacket() {
		return position == 0;
	}

	public long getOverallStart() {
		return packetIndex + position;
	}

	public long getOverallEnd() {
		return getOverallStart() + data.length;
	}

	public int getLength() {
		return data.length;
	}

	@Override
	public String toString() {
		String suffix = "";
		if (lastBlock) {
			suffix = " (End of packet)";
		}
		if (isEarliestBlock()) {
			return "Block-P-" + packetUID + " (@" + packetIndex + "), i" + position + ", +" + data.length
					+ " (Earliest Available)" + suffix;
		}
		return "Block-P-" + packetUID + " (@" + packetIndex + "), i" + position + ", +" + data.length + suffix;
	}

	public void toStream(OutputStream out) throws IOException {
		new VariableLengthStreamUtils();
		VariableLengthStreamUtils.writeLong(out, packetUID);
		VariableLengthStreamUtils.writeLong(out, packetIndex);
		VariableLengthStreamUtils.writeLong(out, position);
		VariableLengthStreamUtils.writeBytes(out, data);
		// Flags go into an eight-slot mask, with earliest, last and no-more in slots 0, 1 and 2;
		// fromStream reads the same slots, so the two orders must match.
		boolean statii[] = new boolean[8];
		statii[0] = earliestBlock;
		statii[1] = lastBlock;
		statii[2] = noMoreBlocks;
		VariableLengthStreamUtils.writeMasked(out, statii);
	}

	public byte[] toBytes() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		toStream(out);
		return out.toByteArray();
	}

	public static DataBlock fromBytes(byte[] data) throws IOException {
		return fromBytes(data, 0, data.length);
	}

	public static DataBlock fromBytes(byte[] data, int off, int len) throws IOException {
		return fromStream(new ByteArrayInputStream(data, off, len));
	}

	public static DataBlock fromStream(InputStream in) throws IOException {
		new VariableLengthStreamUtils();
		long uid = VariableLengthStreamUtils.readLong(in);
		long index = VariableLengthStreamUtils.readLong(in);
		long pos = VariableLengthStreamUtils.readLong(in);
		// The read order must mirror toStream: UID, packet index, position, data, then the flag
		// mask.
		byte dat[] = VariableLengthStreamUtils.readNBytes(in, 1000000000);
		boolean statii[] = VariableLengthStreamUtils.readMasked(in);
		boolean earliestBlock = statii[0];
		boolean lastBlock = statii[1];
		boolean noMoreBlocks = statii[2];

		// The constructor sets only the offsets and data, so the decoded flags are applied
		// afterwards.
		DataBlock block = new DataBlock(uid, index, pos, dat);
		block.setLastBlock(lastBlock);
		block.setEarliestBlock(earliestBlock);
		block.setNoMoreBlocks(noMoreBlocks);
		return block;
	}
}
