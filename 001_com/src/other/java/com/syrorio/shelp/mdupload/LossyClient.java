/*
 * Static settings and shared state for a lossy message client. The fields hold integer
 * message-type identifiers, a resend interval and several timeouts, and a timeout-based set named
 * "resends". Two lock objects are each declared beside the fields their names pair them with. A
 * nested logger class keeps a lock, a type label, per-integer-key counters and the time of the
 * last log. Two logger instances exist, labelled "ack" and "message".
 */
package com.syrorio.shelp.mdupload;

import java.util.HashMap;

import utils.progtools.collections.TimeoutMap;
import utils.progtools.mutable.MutableInteger;

public class LossyClient {

	public static int LOSSY_SINGLE_MESSAGE_X = 22217216;
	public static int LOSSY_SINGLE_GUARANTEED_MESSAGE_X = 22217217;
	public static int LOSSY_GUARANTEED_MESSAGE_PART_X = 22217219;
	public static int GUARANTEEED_MESSAGE_RESEND = 300;
	public static int STD_TIMEOUT = 25000;

	public static int LARGE_MESSAGE_GIVE_UP_TIMEOUT = 30000;
	/**
	 * Copied from LARGE_MESSAGE_GIVE_UP_TIMEOUT once, at class initialisation; both fields are
	 * non-final, so a later change to one does not carry over to the other.
	 */
	public static int MAINTENANCE_TIMEOUT = LARGE_MESSAGE_GIVE_UP_TIMEOUT;
	public static int RESPONSE_TIMEOUT = 180000;

	static TimeoutMap.TimeoutSet<Object> resends = new TimeoutMap.TimeoutSet<Object>("LossyClient", 100);

	final static Object pool_LOCK = new Object();
	static long pool_checked = 0;

	final static Object queries_LOCK = new Object();
	static HashMap<Object, Object> queries = new HashMap<Object, Object>();

	static long checkPoolAfter = 500;
	static long lastPoolCheck = 0;
	static int dumpNo = 1;

	static long lastCountPrint = 0;
	

	/**
	 * Counts are kept per integer key in MutableInteger holders. lastLogTime and nextStackdump
	 * both start at 0.
	 */
	static class LossyClientLogger {
		
		 private final Object LOCK = new Object();
		 private final String type;
		 private final HashMap<Integer, MutableInteger> messageTypeMap = new HashMap<Integer, MutableInteger>();
		 private long lastLogTime = 0;
		 
		 public LossyClientLogger(String type) {
			 
			 this.type = type;
		 }
		 
		 long nextStackdump = 0;
	}
	
	private static final LossyClientLogger ackLogger = new LossyClientLogger("ack");
	private static final LossyClientLogger incomingMessageLogger = new LossyClientLogger("message");

	
}
