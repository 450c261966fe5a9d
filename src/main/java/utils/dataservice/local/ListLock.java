package utils.dataservice.local;

import java.util.HashMap;

/**
 * One lock object per list file path, so that every list open on a file writes to it in turn.
 */
public class ListLock {

	public static final ListLock INSTANCE = new ListLock();

	private final HashMap<String, Object> locks = new HashMap<>();

	public synchronized Object getListLock(String canonicalPath) {
		return locks.computeIfAbsent(canonicalPath, p -> new Object());
	}

}
