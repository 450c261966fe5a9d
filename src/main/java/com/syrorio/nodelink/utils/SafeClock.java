/*
 * Gives a millisecond clock that hides sudden system clock jumps. A daemon thread and every caller
 * sample the system time under one shared lock. A sample that goes backward, or leaps more than
 * 10000 ms past the last one, is replaced by an assumed step, and the gap becomes a drift that is
 * subtracted from all later readings. The sampling thread starts on the first currentTimeMillis
 * call.
 */
package com.syrorio.nodelink.utils;

// SafeClock - safely tracks time and retains relative time accuracy with system clock drift
public class SafeClock extends Thread {
	static long lastWarn=0;
	static class WarningThread extends Thread {
		long amount;
		public WarningThread(long amount) {
			this.amount = amount;
		}
		public void run() {
			System.out.println("*******************************************");
			System.out.println("* System Clock Changed - "+amount+"ms");
			System.out.println("*");
			System.out.println("* WARNING: It appears that your server is losing time. ");
			System.out.println("* Time loss > 10000ms will cause session instability and dropped connections.");
			System.out.println("*******************************************");
		}
	}
	public static void main(String[] argv) throws Exception {
		while(true) {
			Thread.sleep(1000);
			System.out.println(currentTimeMillis());
		}
	}
	private static Object LOCK = new Object();
	private static SafeClock INSTANCE;
	private static long unchangingT = System.currentTimeMillis(); // drift-corrected time
	private static long driftingT = System.currentTimeMillis(); // last seen system time
	private static long drift = 0;
	
	private static long FREQ = 100;
	private static long FREQdiv2 = FREQ/2;
	private static void startup() {
		// The null test runs before taking the lock, so later calls skip locking here and only pay
		// for the lock inside checkAndUpdateTime.
		if (INSTANCE == null) synchronized(LOCK) {
			INSTANCE = new SafeClock();
			INSTANCE.start();
		}
	}
	private SafeClock() {
		super("SafeClock");
		setDaemon(true);
	}
	public static long currentTimeMillis() {
		startup();
		return checkAndUpdateTime(FREQdiv2);
	}
	private static long checkAndUpdateTime(long assumedWait) {
		synchronized(LOCK) {
			long T = System.currentTimeMillis();
			// Example: with unchangingT 1000, drift 0, and the daemon seeing 61000, the 60000 jump
			// counts as a 100 ms step. unchangingT becomes 1100 and drift becomes 59900, so the
			// returned time is 1100.
			if (T - driftingT > 10000 || T < driftingT) {
				// The warning prints on its own thread, at most once per 20000 ms, so a clock that
				// keeps jumping does not flood the output.
				if (System.currentTimeMillis() > lastWarn + 20000) {
					lastWarn = System.currentTimeMillis();
					new WarningThread(T-driftingT).start();	
				}
				unchangingT += assumedWait;
				drift = T-unchangingT;
				driftingT = T;
			} else {
				driftingT = T;
				unchangingT = driftingT - drift;
			}
			return T-drift;
		}
	}
	public void run() {
		while(true) {
			try {
				Thread.sleep(FREQ);
			} catch (Exception x) {}
			checkAndUpdateTime(FREQ); 
		}
	}
}
