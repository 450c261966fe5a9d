/*
 * Tracks user inactivity and notifies a listener when a lock timeout or a logout timeout has
 * passed since the last recorded activity. Callers call touch to record activity; it resets
 * lastActivity and wakes a background ActivityTrackerThread, which then works out how long it can
 * wait before the nearest timeout. All timing state is guarded by LOCK, and setTimeouts, touch and
 * die all wake the thread so it re-reads that state. Once the logout timeout fires, the thread
 * ends, and setTimeouts or start must run again to resume tracking.
 */
package com.syrorio.shelp.tech;

import com.syrorio.CentralDebugging;

public class ActivityTracker {

	/**
	 * The tracker thread calls these after releasing LOCK: lockSession when lockTimeout passes and
	 * timeoutSession when logoutTimeout passes.
	 */
	public interface ActivityTimeoutListener {
		void timeoutSession();
		void lockSession();
	}
	private final String name;
	private final Object LOCK = new Object();
	private final ActivityTimeoutListener timeoutListener;
	/**
	 * Each touch on this tracker is passed on to dependentTracker, so activity here also counts as
	 * activity there.
	 */
	private final ActivityTracker dependentTracker;
	private ActivityTrackerThread currentThread = null;
	private long lockTimeout;
	private long logoutTimeout;
	/**
	 * Millisecond timestamp that both timeouts are measured from; it stays fixed while lock is
	 * true.
	 */
	private long lastActivity=System.currentTimeMillis();
	/**
	 * While this is true, touches do not move lastActivity; unlock, which start also calls, clears
	 * it.
	 */
	private boolean lock=false;
	
	public ActivityTracker(String name, ActivityTimeoutListener timeoutListener, boolean start) {
		this(name, null, timeoutListener, start);
	}
	
	public ActivityTracker(String name,
			ActivityTracker dependentTracker,
			ActivityTimeoutListener timeoutListener,
			boolean start) {
		this.name = name;
		this.dependentTracker = dependentTracker;
		this.timeoutListener = timeoutListener;
		// With both timeouts at zero, the thread waits until setTimeouts supplies a positive one.
		logoutTimeout = 0l;
		if (start)
			start();
	}
	
	public void setTimeouts(long lockTimeout, long logoutTimeout) {
		synchronized (LOCK) {
			if (lockTimeout != this.lockTimeout ||
					logoutTimeout != this.logoutTimeout) {
				System.out.println("[ActivityTracker-" + name +
						"] Set timeouts: lock:" + lockTimeout + " logout:" + logoutTimeout);
				this.lockTimeout = lockTimeout;
				this.logoutTimeout = logoutTimeout;
			}
			// This starts a new thread if the old one ended after a logout timeout, and notifyAll
			// makes a waiting thread recompute its wait with the new values.
			if (lockTimeout > 0 || logoutTimeout > 0) {
				start();
			}
			LOCK.notifyAll();
		}
	}
	
	public void start() {
		unlock();
		synchronized (LOCK) {
			// A running thread is kept, while one already flagged die is replaced by a new thread.
			if (currentThread != null && !currentThread.die)
				return;
			String threadName = "ActivityTracker-" + name + "-" + this.timeoutListener.hashCode();
			System.out.println("[ActivityTracker] Creating new activity tracker thread: " + threadName);
			currentThread = new ActivityTrackerThread(threadName);
			currentThread.start();
		}
	}

	@SuppressWarnings("static-access")
	public void touch(String reason) {
		if (CentralDebugging.ACTIVITY_TRACKER_DEBUG_TOUCHES) {
			System.out.println("[ActivityTracker-" + name + "] Touched: " + reason);
		}
		synchronized (LOCK) {
			// Waking the thread makes it measure the remaining time again from the updated
			// lastActivity.
			LOCK.notifyAll();
		}
		touchTime();
		if (dependentTracker != null) {
			dependentTracker.touch("Touching dependent tracker, " + reason);
		}
	}
	
	public void unlock() {
		if (CentralDebugging.ACTIVITY_TRACKER_DEBUG) {
			System.out.println("[ActivityTracker-" + name + "] Unlocked");
		}
		this.lock=false;
		touchTime();
	}
	
	private void touchTime() {
		if (lock) {
			return;
		} else {
			if (CentralDebugging.ACTIVITY_TRACKER_DEBUG) {
				System.out.println("[ActivityTracker-" + name + "] Reset");
			}
			lastActivity=System.currentTimeMillis();
		}
	}
	
	public void timeoutExceeded() {
		System.out.println("[ActivityTracker-" + name + "] Inactivity session timeout exceeded");
		timeoutListener.timeoutSession();
	}

	public void lockTimeoutExceeded() {
		System.out.println("[ActivityTracker-" + name + "] Lock session timeout exceeded");
		timeoutListener.lockSession();
	}
	
	public void die() {
		synchronized(LOCK) {
			if (currentThread != null) {
				currentThread.die();
				currentThread = null;
			}
		}
	}
	
	
	
	class ActivityTrackerThread extends Thread {
		
		boolean die=false;

		public ActivityTrackerThread(String name) {
			super(name);
		}
		
		public void die() {
			synchronized (LOCK) {
				if (!die) {
					System.out.println("[ActivityTracker-" + getName() + "] Terminating tracker thread...");
					die = true;
				}
				LOCK.notifyAll();
			}
		}

		@Override
		public void run() {
			touch("Initial touch");
			try {
				while (!die) {
					boolean fireTimeout=false;
					boolean fireLock = false;
					synchronized(LOCK) {
						if (die)
							return;
						else {
							if (logoutTimeout <=0 && lockTimeout <= 0 ||
									logoutTimeout <= 0 && lock) {
								//Nothing left to time out, so just wait...
								try {
									LOCK.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								long nextTimeout;
								// Once locked, only the logout timeout remains; otherwise the
								// nearer positive timeout wins, e.g. lock 300000 and logout 900000
								// give 300000.
								if (lock) {
									nextTimeout = logoutTimeout;
								} else {
									if (lockTimeout <= 0)
										nextTimeout = logoutTimeout;
									else if (logoutTimeout <= 0)
										nextTimeout = lockTimeout;
									else if (lockTimeout >= logoutTimeout)
										nextTimeout = logoutTimeout;
									else
										nextTimeout = Math.min(logoutTimeout, lockTimeout);
								}
								try {
									// Remaining wait is nextTimeout minus elapsed time, e.g.
									// 300000 - 120000 = 180000 ms; a non-positive result skips the
									// wait and checks immediately.
									long diff = System.currentTimeMillis() - lastActivity;
									diff = nextTimeout - diff;
									if (diff > 0) {
										if (CentralDebugging.ACTIVITY_TRACKER_DEBUG) {
											System.out.println("[ActivityTracker-" + name + "] Sleeping " + diff);
										}
										LOCK.wait(diff);
									}
								} catch (Throwable t) {
									t.printStackTrace();
								}
								if (die) {
									if (currentThread == this)
										currentThread = null;
									return;
								}
								long timed = System.currentTimeMillis() - lastActivity;
								// Logout takes priority over lock, and it also ends the loop
								// through die.
								if (logoutTimeout > 0 && timed >= logoutTimeout) {
									die = true;
									fireTimeout = true;
								} else if (lockTimeout > 0 && timed >= lockTimeout && !lock){
									// Setting lock means later waits use only logoutTimeout, still
									// counted from the same lastActivity.
									lock = true;
									fireLock = true;
								}
							}
						}
					}
					// The callbacks run after LOCK is released, so listener code does not hold the
					// tracker's monitor.
					if (fireTimeout) {
						timeoutExceeded();
					} else if (fireLock) {
						lockTimeoutExceeded();
					}
				}
			} finally {
				if (CentralDebugging.ACTIVITY_TRACKER_DEBUG) {
					System.out.println("[ActivityTracker-" + getName() + "] Dead...");
				}
			}
		}
	}

}
