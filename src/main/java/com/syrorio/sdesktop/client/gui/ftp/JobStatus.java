/*
 * Mutable progress record for one job. It holds public counters updated by transfer code, a
 * rolling window of block samples from which speed and remaining time are derived, and a list of
 * failures shown as tree children. status holds one of the five constants and starts at WAITING,
 * and a totalBytes of -1 means the size is unknown.
 */
package com.syrorio.sdesktop.client.gui.ftp;

import java.util.LinkedList;

public class JobStatus {
	
	/**
	 * ErrorMessage is a non-static inner class, so each instance is tied to its JobStatus and is
	 * created through addFailure.
	 */
	public class ErrorMessage {
		private FileTransferJob parent;
		private String message;
		public ErrorMessage(FileTransferJob parent, String message) {
			this.message = message;
			this.parent = parent;
		}
		public FileTransferJob getFileTransferJob() {
			return parent;
		}
		public String getMessage() {
			return message;
		}
	}
	
	public LinkedList<BlockTransfer> btransfers = new LinkedList<BlockTransfer>();
	public LinkedList<ErrorMessage> failures = new LinkedList<ErrorMessage>();
	
	public int files;
	public String previousFile;
	public long transferredBytes;
	public long totalBytes=-1;
	public static final int WAITING = 0;
	public static final int TRANSFERRING = 1;
	public static final int DONE = 2;
	public static final int STOPPED = 3; 
	public static final int MIRRORING = 4;
	public int status=WAITING; 
	
	public long getBytesLeftToGo() {
		if ( totalBytes == -1 ) return -1;
		else return (totalBytes-transferredBytes);
	}
	
	/**
	 * Returns milliseconds: -1 when there is no speed or the total is unknown, 0 when nothing is
	 * left, and otherwise at least 1000. For example, 5,000,000 bytes left at 1,000,000 B/s gives
	 * 5000.
	 */
	public long getEstimatedTimeRemaining() {
		double bytesPerSecond = getBytesPerSecond();
		long total = getBytesLeftToGo();
		if ( bytesPerSecond == 0 ||
			 total == -1 ) return -1;
		else if ( total == 0 ) return 0;
		return Math.max((long) (1000*total/bytesPerSecond),1000);
	}
	
	public double getKBsec() {
		return getBytesPerSecond()/1024;
	}
	
	/**
	 * The unknown-time start sample is skipped. For example, samples of 0 (unknown), 500000 B in
	 * 500 ms and 500000 B in 500 ms sum to 1,000,000 B over 1 s.
	 */
	public double getBytesPerSecond() {
		double bytes = 0;
		double ms = 0;
		for ( BlockTransfer bt : btransfers ) {
			if ( bt.msTaken != BlockTransfer.BLOCK_TIME_UNKNOWN ) {
				bytes += bt.bytesTransferred;
				ms += bt.msTaken;
			}
		}
		if ( bytes == 0 || ms == 0 ) return 0;
		return bytes/(ms/1000);
	}
	
	/**
	 * The failure is appended last, which is the index fireErrorAdded reports for it.
	 */
	public ErrorMessage addFailure(FileTransferJob parent, String message) {
		ErrorMessage eMessage = new ErrorMessage(parent,message);
		failures.add(eMessage);
		return eMessage;
	}
	public int getFailureCount() {
		return failures.size();
	}

	public boolean isDone() {
       return status == JobStatus.DONE;
	}
}
