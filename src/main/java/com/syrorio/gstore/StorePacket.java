/*
 * Wraps a byte payload with a random id and a creation time. GenStore sets packetIndex, and split
 * then cuts the payload into DataBlocks that share the uid and packetIndex.
 */
package com.syrorio.gstore;

import bcutil.BCUtil;

import com.syrorio.CentralDebugging;

import java.util.ArrayList;
import java.util.Date;

import valriza.message.Message;
import utils.message.MessageUtils;

public class StorePacket {

	long uid = Math.abs(BCUtil.getSecureRandom().nextLong());
	long sent = System.currentTimeMillis();

	/**
	 * this.packetIndex is set in (GenStore).addPacket
	 */
	long packetIndex;

	byte[] data;

	/**
	 * @param allData
	 */
	public StorePacket(byte[] allData) {
		this.data = allData;
		if (CentralDebugging.PX_GENSTORE_UPLOAD) {
			System.out.println("[GenStore] StorePacket created " + allData.length);
		}
	}

	/**
	 * @param m
	 */
	public StorePacket(Message m) {
		// The Message is turned into bytes with MessageUtils, and the byte-array constructor then
		// takes over.
		this(MessageUtils.messageToBytes(m));
	}

	/**
	 * Should only be called from GenStore.
	 *
	 * @param index
	 */
	void setPacketUID(long uid) {
		this.uid = uid;
	}

	public byte[] getData() {
		return this.data;
	}

	public long size() {
		return this.data.length;
	}

	void setPacketIndex(long index) {
		this.packetIndex = index;
	}

	@Override
	public String toString() {
		return ("Packet-P" + uid + " @" + this.packetIndex + " +" + this.data.length + " (" + new Date(this.sent) + ")");
	}

	/**
	 * Create blocks not more than maxPacketSize long.
	 *
	 * @param maxPacketSize
	 * @return
	 */
	public ArrayList<DataBlock> split(long maxPacketSize) {
		ArrayList<DataBlock> list = new ArrayList<>();

		for (long pos = 0; pos < this.data.length;) {
			// maxPacketSize must be positive, because a zero size makes empty blocks and pos never
			// advances. For example, 2500 bytes with a size of 1000 give blocks at positions 0,
			// 1000 and 2000, with lengths 1000, 1000 and 500.
			byte[] blockdat = new byte[(int) (Math.min(maxPacketSize, (this.data.length - pos)))];
			DataBlock db = new DataBlock(uid, this.packetIndex, pos, blockdat);
			System.arraycopy(this.data, (int) pos, blockdat, 0, blockdat.length);

			if (CentralDebugging.PX_GENSTORE_UPDATES) {
				System.out.println("[GenStore] " + db);
			}

			list.add(db);
			pos += db.getLength();
		}

		// An empty payload gives an empty list, with no block marked as last.
		if (list.size() > 0) {
			list.get(list.size() - 1).lastBlock = true;
		}

		return list;
	}

}
