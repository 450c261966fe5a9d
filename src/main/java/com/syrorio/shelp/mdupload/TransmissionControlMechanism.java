package com.syrorio.shelp.mdupload;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.utils.SafeClock;

//
// TCM protocol. The idea is to include the sequence number when sending the message
// and have the other side acknowledge the message by echoing the sequence number.
//
// Once a window's worth of acks has come in, we increase the speed by 10%. When we see an ack lost (wrong seqnum in ack
// received) we fall off by 20%, and when we see a timeout we fall off by 20%. Timeout is set by the calling party.
//
// The window starts at 20 items and is pushed up by one whenever senders had to wait on it.
//
public class TransmissionControlMechanism {

	//
	// This is a min-time mechanism to avoid flooding.
	//
	private Object	send_LOCK = new Object();

	//
	// The window itself.
	//
	private Object	ack_LOCK	= new Object();
	/**
	 * sent is the next sequence number to hand out and acked is the next ack expected. sent -
	 * acked is the number outstanding, and the loop below keeps it under window.
	 */
	private long	sent		= 0;
	private long	acked		= 0;
	private long	window		= 20;

	//
	// The auto-adjusting speed.
	//
	private double	bpersec		= 10000;
	
	//
	// Adjustment timings.
	//
	private long	increaseOnAck= 0;
	private long	fellOffAt	= 0;

	//
	// If we see that we are throttling on the window for a while then we pull it up.
	//
	private boolean	pushedWindow = false;

	//
	// Lets you copy speed state from elsewhere, otherwise it starts from scratch.
	//
	public void importFrom ( TransmissionControlMechanism tcm ) {
		this.window = tcm.window;
		this.bpersec = tcm.bpersec;
		pushNextIncrease();
	}

	//
	// Responds with a sequence number. Decides speed and window by itself. This may throttle!
	// Returns ack number if timed out, in which case we know where to resume from.
	//
	private double nextSendAt = 0;
	/**
	 * Returns the sequence number to send next, and counts it as sent. On timeout it returns the
	 * current acked value, the point to resume from. The timeout is measured from T, which is read
	 * before the pacing sleep, so that sleep counts against it.
	 */
	public long nextToSend ( double bytes, long timeout ) {
		synchronized ( send_LOCK ) {
			//
			// Wait at least a little bit between sends.
			//
			double msAdd = ( bytes / bpersec ) * 1000;
			double T = SafeClock.currentTimeMillis();
			double mustWait = nextSendAt - T;

			// Pacing example: 500 bytes at 10000 bytes/sec adds 50 ms. The schedule restarts from
			// now when it has fallen behind, so idle time never builds up credit for a burst.
			nextSendAt = Math.max ( T, nextSendAt ) + msAdd;

			try {
				if ( mustWait < 1 ) {
					//
					// If we must wait for say 0.4ms, 40% of the time we must wait 1ms.
					//
					if ( Math.random() < mustWait ) {
						Thread.sleep ( 1 + 0 );
					}
				} else
					Thread.sleep ( ( long ) mustWait );
			} catch ( Exception x ) {
			}

			//
			// Wait if needs be for the window to clear up.
			//
			synchronized ( ack_LOCK ) {
				while ( ( sent - acked ) >= window ) {
					pushedWindow = true;
					if ( SafeClock.currentTimeMillis() > T + timeout ) {
						falloff ( true );
						return acked;
					}
					try {
						ack_LOCK.wait ( 20 );
					} catch ( InterruptedException ix ) {
					}
				}
			}

			return sent++;
		}
	}

	//
	// If we see a seq# lost then we drop the whole thing and fall off.
	//
	public void ackReceived ( long n ) {
		synchronized ( ack_LOCK ) {
			// Acks must arrive strictly in order. Any other number rewinds sent to acked, so the
			// next nextToSend call hands out acked again and the sender resends from there.
			if ( n != acked ) {
				sent = acked;
				increaseOnAck = sent;
				falloff ( false );
				ack_LOCK.notifyAll();
			} else {
				// n equals acked here, so this always advances acked by exactly one.
				acked = Math.max ( acked, n + 1 );
				ack_LOCK.notifyAll();
				// increaseOnAck sits one window past sent, so the speed rises once per window's
				// worth of in-order acks.
				if ( acked >= increaseOnAck ) {
					increase();
					pushNextIncrease();
				}
			}
		}
	}

	
	boolean	ADJUST_WINDOW_UP = true;
	/**
	 * With this false the window never shrinks. It only grows, by one per increase, and only after
	 * senders blocked on it.
	 */
	boolean	ADJUST_WINDOW_DOWN = false;
	
	private void increase () {

		//
		// Adjust bytes/sec
		//
		bpersec *= 1.1;
		// Speed stays between 1000 and 50e6 bytes/sec.
		if ( bpersec > 50e6 )
			bpersec = 50e6;
		
		//
		// Push the window One.
		//
		if ( ADJUST_WINDOW_UP )
			if ( pushedWindow ) {
				window++;
				pushedWindow = false;
			}

		if ( CentralDebugging.MUPLOAD_TCM_VERBOSE ) System.out.println ( "[TCM] " + sent + " ++" + ( long ) bpersec + " [" + window + "] " );
	}
	private void pushNextIncrease () {
		increaseOnAck = sent + window;
	}
	
	private void pushNextFalloff () {
		// Skipped-ack falloffs are ignored until sent passes this mark. Timeouts pass force and
		// always fall off.
		fellOffAt = sent + 1;
	}
	private void falloff ( boolean force ) {
		//
		// Avoid falling off twice, or more, when one packet is outstanding.
		//
		if ( fellOffAt < sent || force ) {
			bpersec = bpersec * 0.80;
			if ( bpersec < 1000 )
				bpersec = 1000;
			if ( ADJUST_WINDOW_DOWN )
				window = Math.max ( 10, window - 1 );
			if ( CentralDebugging.MUPLOAD_TCM_VERBOSE ) System.out.println ( "[TCM] " + sent + " --" + ( long ) bpersec + " [" + window + "] <" + ( force ? "timeout" : "skipped ack" ) + ">" );
			
			pushNextIncrease( );
			pushNextFalloff();
		}
	}
	
	
	/**
	 * Self-test. It drops about 1% of acks, plus all acks for 100 ms whenever the measured rate
	 * tops 100k/sec, and stops after 50000 packets.
	 */
	public static void main ( String[] args ) throws Exception {
		TransmissionControlMechanism tcm = new TransmissionControlMechanism();
		long	L2S = System.currentTimeMillis() + 2000;
		long	T = System.currentTimeMillis();
		long	bytes = 500;
		long	tot = 0;
		int		packets = 50000;
		long lossUntil = 0; 
		while ( true ) {
			long mustSend = tcm.nextToSend ( bytes, 1000 );
			System.out.println ( "" + System.currentTimeMillis() + " Must send " + mustSend );
			tot += bytes;
			if ( tot % ( bytes * 10 ) == 0 ) {
				double secs = ( System.currentTimeMillis() - T ) / 1000.0;
				double k = tot / 1000;
				System.out.println ( "" + ( int ) ( k / secs ) + "k/sec" );
				if ( k / secs > 100 ) {
					lossUntil = System.currentTimeMillis() + 100;
				}
			}

			if ( Math.random() < .99 && System.currentTimeMillis() > lossUntil )
				tcm.ackReceived ( mustSend );
			
			if ( System.currentTimeMillis() > L2S ) {
			}
			if ( mustSend >= packets )
				break;
		}
	}
	
	
}
