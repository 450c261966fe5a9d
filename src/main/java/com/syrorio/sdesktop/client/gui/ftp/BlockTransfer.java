/*
 * Keeps timed samples of transferred bytes for speed measurement. addBlockTransfer appends a
 * sample whose msTaken is the gap since the previous sample, then drops samples older than 20
 * seconds. The first sample in an empty list gets zero bytes and the unknown-time marker, so it
 * only serves as a starting point.
 */
package com.syrorio.sdesktop.client.gui.ftp;

import java.util.LinkedList;

public class BlockTransfer {
	public long bytesTransferred;
	private BlockTransfer() {}
	long timestamp;
	public long msTaken;
	public static final long CALCULATE_SPEED_OVER_MS = 20000;
	public static final long BLOCK_TIME_UNKNOWN = 99999999;
	
	public static void addBlockTransfer(long b, long tstamp, LinkedList<BlockTransfer> bts) {
		BlockTransfer bt = new BlockTransfer();
		bt.timestamp = tstamp;
		bt.bytesTransferred = b;
		if ( !bts.isEmpty() ) { 
			BlockTransfer bt2 = bts.getLast();
			bt.msTaken = (tstamp-bt2.timestamp);
		}
		else {
			bt.msTaken = BLOCK_TIME_UNKNOWN;
			bt.bytesTransferred = 0;
		}
		bts.addLast(bt);
		while ( !bts.isEmpty() ) {
			BlockTransfer first = bts.getFirst();
			// Age is measured against the current clock, not tstamp. A stale tstamp can therefore
			// remove even the sample just added.
			if ( System.currentTimeMillis()-CALCULATE_SPEED_OVER_MS > first.timestamp )
				bts.removeFirst();
			else
				break;
		}
	}
}
