/*
 * A map whose entries expire at a clock time fixed by put, or refreshed by the two-argument get. A
 * repeating cleanup action removes expired entries under LOCK and then calls their listeners after
 * the lock is released. The action runs on the shared threadManager unless
 * SimulationSwitches.CENTRALISE_CLEANUP_THREADS hands it to CentralisedCleaner. When the map
 * empties the action dies, and a put into an empty map reschedules it. TimeoutSet stores values
 * under random generated keys.
 */
package utils.progtools.collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import utils.progtools.clock.ClockProvider;
import utils.progtools.clock.TimingClockProvider;
import utils.progtools.threads.ThreadManager;
import utils.progtools.threads.WeakReferenceKillableRepeatAction;
import utils.switches.SimulationSwitches;

/**
 * Object stored in the map will vanish after a certain time.
 */
public class TimeoutMap<K, V> extends WeakReferenceKillableRepeatAction {

	/**
	 * One manager is shared by every instance.
	 */
	private final static ThreadManager threadManager = new ThreadManager("TimeoutMap", 5, 10, TimeUnit.SECONDS);

	public static class TimeoutSet<V> extends TimeoutMap<String, V> {
		protected final Random random = new Random();

		public TimeoutSet(String name, int cleanupMS) {
			super(name, cleanupMS);
		}

		public void add(V value, long timeout, TimeoutMapListener<String, V> listener) {
			synchronized (LOCK) {
				// The key is two random longs. Because check and put both happen under LOCK, no
				// other add can take the same key in between, and the nested locking on the same
				// monitor is reentrant.
				String key = random.nextLong() + "_" + random.nextLong();
				while (contains(key)) {
					key = random.nextLong() + "_" + random.nextLong();
				}
				put(key, value, timeout, listener);
			}
		}
	}

	protected final Object LOCK = new Object();
	private final HashMap<K, TimeoutMap< K,  V >.TimedValueWrapper > map = new HashMap<K, TimeoutMap<K, V>.TimedValueWrapper > ();
	private final ClockProvider clock;

	private final int cleanupThreadPollingTimeMS;

	public TimeoutMap() {
		this("TimeoutMap");
	}

	public TimeoutMap(int cleanupThreadPollingTimeMS) {
		this("TimeoutMap", cleanupThreadPollingTimeMS);
	}

	public TimeoutMap(String name) {
		this(name, new TimingClockProvider());
	}

	public TimeoutMap(String name, int cleanupThreadPollingTimeMS) {
		this(name, new TimingClockProvider(), cleanupThreadPollingTimeMS);
	}

	public TimeoutMap(String name, ClockProvider clock){
		// Polls for expired entries every 30000 ms by default.
		this(name, clock, 30000);
	}

	public TimeoutMap(String name, ClockProvider clock, int cleanupThreadPollingTimeMS){
		super(cleanupThreadPollingTimeMS, TimeUnit.MILLISECONDS, threadManager);
		this.cleanupThreadPollingTimeMS = cleanupThreadPollingTimeMS;
		this.clock = clock;

		if (SimulationSwitches.CENTRALISE_CLEANUP_THREADS){
			CentralisedCleaner.addToCentralCleanup(this);
		}
	}

	@Override
	public void pastDeathAction(){
		if (SimulationSwitches.CENTRALISE_CLEANUP_THREADS){
			CentralisedCleaner.removeFromCentralCleanup(this);
		}
	}

	class TimedValueWrapper {

		V value;
		long timeout;
		TimeoutMapListener<K, V> listener;

	}


	@Override
	public void action() {
		try {
			cleanup();
		} catch ( Throwable t ) {
			t.printStackTrace();

		}
	}




	public int size() {
		synchronized (LOCK) {
			return map.size();
		}
	}

	public K[] keySetArray(K[] array) {
		synchronized (LOCK) {
			return map.keySet().toArray(array);
		}
	}

	/**
	 * A timed-out entry whose listener is notified outside the lock.
	 */
	private class Cleanup {
		private final K key;
		private final V value;
		private final TimeoutMapListener<K, V> listener;

		public Cleanup(K key, V value, TimeoutMapListener<K, V> listener) {
			this.key = key;
			this.value = value;
			this.listener = listener;
		}
	}

	protected void cleanup() {
		ArrayList<Cleanup> cleanups = null;

		synchronized (LOCK) {

			if (map.size() > 0) {

				Set<K> keys = new HashSet<K>(map.keySet());
				// The clock is read once, so every entry in the pass is judged against the same
				// time.
				long T = clock.getTime();

				for (K key : keys) {
					TimedValueWrapper t = map.get(key);
					if (t == null) {
						map.remove(key);
					} else {
						// Expiry is strict: an entry with timeout 1000 survives a pass at T=1000
						// and is removed at T=1001.
						if (T > t.timeout) {

							TimedValueWrapper val = map.remove(key);

							if (t.listener != null){
								if (cleanups == null) cleanups = new ArrayList<Cleanup>();
								cleanups.add(new Cleanup(key, val.value, t.listener));
							}
						}
					}
				}
			}

			// Stops the repeat action when nothing is left; the next put restarts it.
			if (map.size() == 0){
				die();
			}


		}


		// Listeners run outside LOCK, so they may call back into this map without deadlock, and
		// one that throws does not stop the others.
		if (cleanups != null){
			for (Cleanup cleanup: cleanups){
				try{
					cleanup.listener.objectTimedOut(cleanup.key,  cleanup.value);
				}catch (Throwable t){
					t.printStackTrace();
				}
			}
		}
	}

	public V remove(K key){
		synchronized (LOCK) {
			TimedValueWrapper t = map.remove(key);
			// The action dies whenever the map is empty afterwards, even if the key was absent.
			if (map.isEmpty()){
				die();
			}
			if (t == null) return null;
			return t.value;
		}
	}

	/**
	 * Expiry is not checked here, so an expired entry stays readable until the next cleanup pass
	 * removes it.
	 */
	public V get(K key) {

		synchronized (LOCK) {
			TimedValueWrapper t = map.get(key);
			if (t == null) return null;
			return t.value;
		}
	}

	public V get(K key, long newTimeoutDuration) {
		synchronized (LOCK) {
			TimedValueWrapper t = map.get(key);
			if (t == null) return null;
			// Resets the deadline to now + newTimeoutDuration.
			t.timeout = clock.getTime() + newTimeoutDuration;
			return t.value;
		}
	}



	public boolean contains(K key) {
		synchronized(LOCK){
			return map.containsKey(key);
		}
	}

	public void put(K key, V value, long timeout){
		put(key, value, timeout, null);
	}

	public void put(K key, V value, long timeout, TimeoutMapListener<K, V> listener) {
		synchronized (LOCK){
			// Restarts only on an empty map, the only state in which cleanup or remove would have
			// called die.
			if (map.isEmpty() && !SimulationSwitches.CENTRALISE_CLEANUP_THREADS) {
				reschedule(cleanupThreadPollingTimeMS, TimeUnit.MILLISECONDS, threadManager);
			}
			TimedValueWrapper t = map.get(key);
			if (t == null) {
				t = new TimedValueWrapper();
				t.value = value;
				t.timeout = clock.getTime() + timeout;
				t.listener = listener;
				map.put(key, t);
			} else {
				// Overwriting replaces value, deadline and listener, so the three-argument put
				// clears a listener set earlier.
				t.value = value;
				t.timeout = clock.getTime() + timeout;
				t.listener = listener;
			}
		}

	}
}
