package utils.progtools;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Hands out one lock object per key (for example a File), so code can lock on a key's lock with
 * synchronized. Locks not asked for within timeoutMs are forgotten once no thread holds them.
 */
public class AccessLockManager {
	private final long timeoutMs;
	private final HashMap<Object, Object> locks = new HashMap<Object, Object>();
	private final HashMap<Object, Long> lastUsed = new HashMap<Object, Long>();

	public AccessLockManager(long timeoutMs) {
		this.timeoutMs = timeoutMs;
	}

	public synchronized Object getOnDemandLock(Object key) {
		long now = System.currentTimeMillis();
		for (Iterator<Object> it = lastUsed.keySet().iterator(); it.hasNext();) {
			Object k = it.next();
			if (now - lastUsed.get(k) > timeoutMs) {
				it.remove();
				locks.put(k, new WeakReference<Object>(locks.get(k)));
			}
		}
		for (Iterator<Object> it = locks.values().iterator(); it.hasNext();) {
			Object v = it.next();
			if (v instanceof WeakReference && ((WeakReference<?>) v).get() == null) {
				it.remove();
			}
		}
		Object lock = locks.get(key);
		if (lock instanceof WeakReference) {
			lock = ((WeakReference<?>) lock).get();
		}
		if (lock == null) {
			lock = new Object();
		}
		locks.put(key, lock);
		lastUsed.put(key, now);
		return lock;
	}
}
