package com.syrorio.nodelink.fec;

/**
 * A packet too long to fit in a parity shard.
 */
public class ShardDataTooLongException extends Exception {

	public ShardDataTooLongException() {
		super("Data does not fit in a shard");
	}
}
