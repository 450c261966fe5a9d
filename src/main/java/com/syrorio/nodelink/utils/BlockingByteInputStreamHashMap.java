package com.syrorio.nodelink.utils;

import com.syrorio.nodelink.InfiniteLoop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import utils.switches.Switches;

/**
 * Holds a queue of waiting objects per key; get() blocks until data is put
 * for its key.
 */
public class BlockingByteInputStreamHashMap {

	/**
	 * How often, in minutes, we should do checks on our items, to see if any of
	 * them are unused and have been floating around for too long a time. -1
	 * turns the checks off.
	 */
	private int CHECK_MINS = -1;

	/**
	 * How long, in minutes, since the last access you must wait before we clean
	 * out the messages and notifiers you've had waiting. This stops unreceived
	 * objects hanging around forever.
	 */
	private int TIMEOUT_MINS = -1;

	/**
	 * Call this to turn on the cleanup functionality
	 * 
	 * @param timeout_mins
	 *            After how long we clean up
	 * @param check_mins
	 *            How oftern we clean up 
	 */
	public void setUseTimeout(int timeout_mins, int check_mins) {
		// Cleanup runs only when the cleanup switch is on and check_mins is not -1. Entries unused
		// for longer than timeout_mins are dropped, checked at most every check_mins.
		this.TIMEOUT_MINS = timeout_mins;
		this.CHECK_MINS = check_mins;
	}

	/**
	 * An arraylist of objects we must keep open, forever!
	 */
	ArrayList keepOpen = new ArrayList();

	/**
	 * Call this on a key to stop the timeout cleanup from ever removing its
	 * entry.
	 * 
	 * @param key
	 */
	public void keepOpen(Object key) {
		// If waiting for the lock is interrupted, the key is still added, but without the lock.
		try {

			general_LOCK();
			keepOpen.add(key);
			general_RELEASE();

		} catch (Exception x) {
			keepOpen.add(key);
		}
	}

	/**
	 * The first maintenance pass cannot happen sooner than 10 seconds after construction.
	 */
	private long nextCheck = SafeClock.currentTimeMillis() + 10000;

	/**
	 * Sync lock object for semaphore operations
	 */
	private Object sem_LOCK = new Object();

	/**
	 * Value of our general purpose lock, which guards the map.
	 */
	private int sem_val = 1;

	/**
	 * Number of wakeups granted by general_RELEASE and not yet taken by a waiter.
	 */
	private int sem_wakeups = 0;

	/**
	 * Obtain our general lock, waiting if another thread holds it.
	 * 
	 * @throws InterruptedException
	 *             If the thread is interrupted while waiting for the lock
	 */
	private void general_LOCK() throws InterruptedException {
		// A counting semaphore starting at 1, used as a mutex. 1 means free, 0 means held, and -n
		// means n threads are waiting.
		synchronized (sem_LOCK) {
			sem_val = sem_val - 1;
			// If we should block
			if (sem_val < 0) {
				// Wait
				try {
					// Only a wakeup granted by general_RELEASE lets this thread in
					do {
						sem_LOCK.wait();
					} while (sem_wakeups == 0);
					sem_wakeups--;
				} catch (InterruptedException i) {
					// Undoes this thread's decrement so the count still matches the number of
					// waiters.
					sem_val++;
					// A granted wakeup passes to another waiter, or lapses if none is left
					if (sem_wakeups > 0) {
						if (sem_val > 0)
							sem_wakeups--;
						else
							sem_LOCK.notify();
					}
					throw i;
				}
			}
		}
	}

	/**
	 * Release our general lock, waking one waiting thread if there is one
	 */
	private void general_RELEASE() {
		synchronized (sem_LOCK) {
			// Add one to our count
			sem_val = sem_val + 1;

			// Capped at 1 so an extra release can never let two holders in.
			if (sem_val > 1)
				// Don't let the value go over 1
				sem_val = 1;
			// If there could be someone waiting
			if (sem_val <= 0) {
				// Wake up the guy who is waiting
				sem_wakeups++;
				sem_LOCK.notify();
			}
		}
	}

	/**
	 * Our main HashMap, which holds onto all our locks and notifiers. Public so
	 * we can dump the contents at any time.
	 */
	public HashMap map = new HashMap();

	/**
	 * Returns the queued messages of every key. Waiting recipients are not included.
	 */
	public ArrayList getDataAsList() throws Exception {
		// Ask for a lock
		general_LOCK();
		// Create a list
		ArrayList stuff = new ArrayList();
		// Go through each, adding messages
		Iterator ww = map.values().iterator();
		InfiniteLoop x = new InfiniteLoop();
		while (ww.hasNext()) {
			x.LOOP();
			ObjLock b = (ObjLock) ww.next();
			// Add these messages
			stuff.addAll(b.messages);
		}
		// release our lock
		general_RELEASE();
		// Return the list
		return stuff;
	}

	/**
	 * Removes the entry for key from the map.
	 * 
	 * @param key
	 *            Key who we wanted to delete
	 */
	private void deleteLock(Object key) {
		map.remove(key);
	}

	/**
	 * Creates or retrieves the notifier of $key from the hashmap of locks.
	 * 
	 * @param key
	 *            Key to return a notifier for
	 * @return A new or existing notifier for your key. Always.
	 */
	private ObjLock fetchLockFor(Object key) {
		// Runs on every fetch, while the caller holds the general lock.
		if (Switches.SH_1582_blockingByteInputStreamHashMapCleanup) {
			// Do the maintenance (time permitting)
			doMaintenance();
		}
		// Retrieve the notifier for this key
		ObjLock no = (ObjLock) map.get(key);
		// If the notifier doesn't exist, we should create it
		if (no == null) {
			// Every fetch refreshes lastUsed, so gets, puts and even getBuffered keep an entry
			// alive. They also create one for an unknown key.
			no = new ObjLock();
			no.lastUsed = SafeClock.currentTimeMillis();
			// Put this into our map
			map.put(key, no);
		} else
			no.lastUsed = SafeClock.currentTimeMillis();

		return no;
	}

	/**
	 * The caller must hold the general lock. The fetch recreates the entry if it was already
	 * removed.
	 */
	private void deleteRecipient(ObjRecipient rec) {
		// Retrieve the key
		Object key = rec.key;
		// Retrieve data for this key
		ObjLock tmp = fetchLockFor(key);
		// End it
		tmp.recipients.remove(rec);
		// If this thing is empty...
		if (tmp.isEmpty()) {
			// Remove it totally from our map
			deleteLock(key);
		}
	}

	/**
	 * Return the amout of bufferred data for $key
	 * 
	 * @param key
	 * @return The number of queued messages, or 0 if recipients are waiting
	 */
	public long getBuffered(String key) throws InterruptedException {
		// Get access
		general_LOCK();
		// Get a locker for this
		ObjLock p2 = fetchLockFor(key);
		long length;
		// If there are recipents we want 0
		if (p2.recipients.size() > 0)
			length = 0;
		else
			length = p2.messages.size();
		// Release our access
		general_RELEASE();
		return length;
	}

	/**
	 * Puts data associated with $key into this class. If something is waiting
	 * it will be attributed immediately.
	 * 
	 * @param key
	 *            The key for this data.
	 * @param data
	 *            The data you want to attribute to this key.
	 * @return 0 if the data was handed to a waiting recipient, otherwise the
	 *         number of messages now queued for the key
	 * @throws InterruptedException
	 *             If interrupted while waiting for the lock
	 */
	public long put(String key, Object data) throws InterruptedException {
		general_LOCK();
		// Retrieve the notifier entry for this key (If one does not already
		// exist, it is created here)
		ObjLock n = fetchLockFor(key);
		// If there are people waiting, we should give our data to the first one
		// on the list
		if (n.recipients.size() > 0) {
			// Handed out in FIFO order: the longest-waiting get() receives the data.
			ObjRecipient rc = (ObjRecipient) n.recipients.getFirst();
			// We should synchronize lock on the waiting element (else
			// we can get some bad actions between get() and put)
			synchronized (rc) {
				// Hand the data over
				rc.value = data;
				// Take this recipient off the list, he is getting his data
				deleteRecipient(rc);
				// Locks are always taken as the general lock first, then the recipient's monitor,
				// the same order get() uses.
				general_RELEASE();
				// Wake up the waiting recipient
				rc.notify();
			}
			// And we are done
			return 0;
		}

		// Just add the data to the list of backed up messages for this key
		n.messages.addLast(data);
		long length = n.messages.size();
		general_RELEASE();

		return length;

	}

	/**
	 * Clears all waiting data for $me's data and removes its entry
	 * 
	 * @param me
	 *            Key of data to delete
	 * @throws InterruptedException
	 *             If died
	 */
	public void clear(String me) throws InterruptedException {
		// Queued messages are dropped; the entry is removed unless recipients are still waiting in it.
		general_LOCK();
		// Retrieve the notifier for this
		ObjLock no = fetchLockFor(me);
		// If we have some waiting, delete them.
		if (no.messages.size() > 0)
			no.messages.clear();
		if (no.isEmpty())
			this.deleteLock(me);
		general_RELEASE();

	}

	/**
	 * A get() call for $key data, waiting without a timeout.
	 * 
	 * @param me
	 *            Key to fetch
	 * @return The object called
	 * @throws InterruptedException
	 */
	public Object get(String me) throws InterruptedException {
		// A timeout of 0 makes Object.wait wait with no time limit.
		return get(me, 0);
	}

	/**
	 * A get() call for $key data. Optional $timeout specified if you don't
	 * want to wait forever for something that is never going to happen.
	 * 
	 * @param me
	 *            Key to fetch
	 * @param timeout
	 *            The amount of time (in milliseconds) to wait for data.
	 * @return The object called
	 * @throws InterruptedException
	 *             If interrupted, or if the timeout passed with no data.
	 */
	public Object get(String me, long timeout) throws InterruptedException {
		// Create a recipient to hold the data for us
		ObjRecipient rec = new ObjRecipient();
		rec.key = me;
		rec.value = null;
		// Set when the wait ended without any data arriving
		boolean timeout_throw = false;

		general_LOCK();

		ObjLock n2 = fetchLockFor(me);
		// If we have messages waiting, take the first one
		if (n2.messages.size() > 0) {
			// Oldest message first. A queued null is removed here, but null means no data, so the
			// call still goes on to wait.
			rec.value = n2.messages.removeFirst();
			// If the entry is now unused, get rid of it
			if (n2.isEmpty())
				deleteLock(me);
		}
		// If we have no premade data specified
		if (rec.value == null) {
			try {
				// Then we have to wait for data to be put. We hold the
				// recipient's monitor before releasing the general lock so
				// that put() cannot notify us before we wait.
				synchronized (rec) {

					// Fetched again because the entry may have been removed just above.
					n2 = fetchLockFor(me);

					// Add ourselves to the list of people waiting
					n2.recipients.add(rec);
					// The general lock is released while this thread still holds rec's monitor.
					// put() needs that monitor to hand data over, so it cannot finish until wait()
					// releases it.
					general_RELEASE();
					// If we get an interrupted exception, it will bubble up
					// back to the user who will have to deal with the
					// consequences
					rec.wait(timeout);
				}
			} catch (InterruptedException i) {
				// Remove our recipient so that nobody hands data to a
				// thread that has stopped waiting
				general_LOCK();
				synchronized (rec) {
					deleteRecipient(rec);
					general_RELEASE();
					throw i;
				}
			}
			// Lock whilst we check our value; if it didn't get put there
			// yet, we waited too long
			general_LOCK();
			// Any wakeup without a value counts as a timeout. The recipient is removed so later
			// put() calls queue their data instead.
			synchronized (rec) {
				// If we still have no data, we timed out
				if (rec.value == null) {
					timeout_throw = true;
					// Delete this recipient
					deleteRecipient(rec);
				}
			}
			general_RELEASE();
		} else {
			// release
			general_RELEASE();
		}
		// A timeout is reported as the same exception type as a real interrupt, with the timeout
		// in its message.
		if (timeout_throw)
			throw new InterruptedException("Timed out (" + timeout + "ms)");
		// Give the data back home
		return rec.value;
	}

	/**
	 * Called only from fetchLockFor, so the general lock is held here.
	 */
	private void doMaintenance() {
		// Do nothing because we haven't selected this maintenace option
		if (CHECK_MINS == -1)
			return;

		try {
			long Tsafe = SafeClock.currentTimeMillis();
			// Check if it is time to clean up unused entries
			if (Tsafe > nextCheck) {
				// Say after how much time we should check the future
				nextCheck = Tsafe + (CHECK_MINS * 60 * 1000);
				// Go through and get keys
				Object[] keys = map.keySet().toArray();
				if (Switches.SH_1582_blockingByteInputStreamHashMapCleanupDebugging)
					System.out.println("[NodeBBIN] " + keys.length + " total entries");
				// Go through each key
				for (Object key : keys) {
					ObjLock tmp = (ObjLock) map.get(key);

					if (tmp == null) {
						continue;
					}

					if (Switches.SH_1582_blockingByteInputStreamHashMapCleanupDebugging)
						System.out.println("[NodeBBIN] Listed: " + key + " - " + tmp.recipients.size() + " recs, "
								+ tmp.messages.size() + " msgs, used: " + (Tsafe - tmp.lastUsed) + "ms");
					// If the timeout has been exceeded, remove the entry
					if ((Tsafe - tmp.lastUsed) > (TIMEOUT_MINS * 60 * 1000)) {

						// Keys equal to an entry in keepOpen are never removed, however long they
						// go unused.
						boolean dontRemove = tmp.recipients.size() > 0;
						// If we have to keep it open (even if the client does
						// not)
						for (Object keepAlive : keepOpen) {
							if (keepAlive != null && key != null && keepAlive.equals(key))
								dontRemove = true;

						}
						if (!dontRemove) {
							map.remove(key);
							if (Switches.SH_1582_blockingByteInputStreamHashMapCleanupDebugging)
								System.out.println("[NodeBBIN] Cleared BBIN " + key + " (" + tmp.messages.size() + " msg)");
							// Queued messages are discarded; entries with waiting recipients are
							// never removed here.
							tmp.messages.clear();
							tmp.recipients.clear();
						} else if (Switches.SH_1582_blockingByteInputStreamHashMapCleanupDebugging) {
							System.out.println("[NodeBBIN] Ignoring permanent BBIN " + key + " (" + tmp.messages.size()
									+ " msg)");
						}
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * The queued messages and waiting recipients for one key.
	 */
	class ObjLock {
		/**
		 * Time() stamp that shows the last time this lock was used, so that
		 * unused entries can be cleaned up.
		 */
		long lastUsed;
		/**
		 * Messages put for this key that nobody has received yet.
		 */
		LinkedList messages = new LinkedList();

		/**
		 * Recipients waiting for data on this key, each with its own thread.
		 */
		LinkedList recipients = new LinkedList();

		/**
		 * @return True if there are no messages or recipents waiting on this
		 *         key
		 */
		public boolean isEmpty() {
			// An entry with neither messages nor recipients can be dropped from the map.
			return (messages.size() == 0 && recipients.size() == 0);
		}
	}

	/**
	 * A waiting get() call, holding its key and the data handed to it.
	 */
	class ObjRecipient {
		/**
		 * The key that this recipient is waiting for
		 */
		Object key;
		/**
		 * The data handed to this recipient by put().
		 */
		Object value;
	}
}
